package unnamed;

import java.util.Set;

/**
 * Deserializer that reads bean objects from a JSON Array ("array-style
 * representation"), where each element is bound to the property at the
 * same position.
 */
public class ArrayBeanDeserializer
        extends i7
{
    /**
     * Underlying bean deserializer; reconfigured variants are built from it.
     */
    public final i7 delegate;

    /**
     * These are properties that correspond to POJO properties in the
     * bean type, in order they are to be encountered in Array.
     * A null entry means the matching element is skipped.
     */
    public final of0[] properties;

    /* Life-cycle
    /**********************************************************************
     */

    public ArrayBeanDeserializer(i7 delegate,
                                 of0[] props)
    {
        // The delegate is kept so d1, e1 and f1 can rebuild a reconfigured delegate and wrap it
        // again with the same positional properties array.
        super(delegate);
        this.delegate = delegate;
        properties = props;
    }

    /* Overridden methods
    /**********************************************************************
     */

    @Override
    public i7 I0() { return this; }

    @Override
    public Object O0(fw p, rh ctxt)
    {
        // Any input that reaches this method is reported as non-Array input; this class only binds
        // from a JSON Array.
        return reportNonArrayInput(p, ctxt);
    }

    @SuppressWarnings("resource")
    @Override
    public Object d(fw p, rh ctxt)
    {
        // The Array check comes before anything else, so non-Array input fails before n.t creates
        // an instance.
        if (!p.l0()) {
            return reportNonArrayInput(p, ctxt);
        }
        // When s is false, deserializeWithActiveView reads the whole Array instead of the loop
        // below.
        if (!s) {
            return deserializeWithActiveView(p, ctxt);
        }

        final Object bean = n.t(ctxt);
        p.w0(bean);

        final of0[] props = properties;
        final int propCount = props.length;
        int ix = 0;

        // Element i always binds to props[i] because ix advances after every element, bound or
        // skipped. With props [a, null, c] and input [1, 2, 3], 1 goes to a, 2 is skipped and 3
        // goes to c. If the Array is shorter than props, the remaining properties are left
        // untouched.
        while (true) {
            zw t = p.q0();
            if (t == zw.END_ARRAY) {
                return bean;
            }
            // Extra elements raise an error only when x is false and FAIL_ON_UNKNOWN_PROPERTIES is
            // enabled. Otherwise the rest is consumed up to END_ARRAY, so the parser ends after
            // the Array. With 2 properties and [1, 2, 3, 4], the values 3 and 4 are skipped.
            if (ix == propCount) {
                if (!x && ctxt.k0(sh.FAIL_ON_UNKNOWN_PROPERTIES)) {
                    ctxt.B0(this, zw.END_ARRAY,
                            "Unexpected JSON values; expected at most %d properties (in JSON Array)",
                            propCount);
                }
                // Let's skip any excess content
                p.y0();
                while (p.q0() != zw.END_ARRAY) {
                    p.y0();
                }
                return bean;
            }
            of0 prop = props[ix];
            if (prop != null) { // might have null, indicating "skip"
                // A failure in one property goes to g1 with the bean and the property name. If g1
                // returns, the loop carries on with the next element.
                try {
                    prop.n(p, ctxt, bean);
                } catch (Exception e) {
                    g1(e, bean, prop.getName(), ctxt);
                }
            } else { // should be skipped
                p.y0();
            }
            ix++;
        }
    }

    @Override
    public i7 d1(o7 unwrapper) {
        // Only the delegate is reconfigured; the positional properties array is reused unchanged.
        return new ArrayBeanDeserializer(delegate.d1(unwrapper), properties);
    }

    /**
     * Deserializes the Array elements into the given bean instance.
     */
    @SuppressWarnings("resource")
    @Override
    public Object e(fw p, rh ctxt, Object bean)
    {
        // Register the bean as the parser's current value
        p.w0(bean);

        // Unlike d, this method registers the bean as the current value before the Array check.
        if (!p.l0()) {
            return reportNonArrayInput(p, ctxt);
        }
        if (u != null) {
            b1(ctxt, bean);
        }

        final of0[] props = properties;
        final int propCount = props.length;
        int ix = 0;

        while (true) {
            zw t = p.q0();
            if (t == zw.END_ARRAY) {
                return bean;
            }
            if (ix == propCount) {
                if (!x && ctxt.k0(sh.FAIL_ON_UNKNOWN_PROPERTIES)) {
                    ctxt.B0(this, zw.END_ARRAY,
                            "Unexpected JSON values; expected at most %d properties (in JSON Array)",
                            propCount);
                }
                // Let's skip any excess content
                p.y0();
                while (p.q0() != zw.END_ARRAY) {
                    p.y0();
                }
                return bean;
            }
            of0 prop = props[ix];
            if (prop != null) { // might have null, indicating "skip"
                try {
                    prop.n(p, ctxt, bean);
                } catch (Exception e) {
                    g1(e, bean, prop.getName(), ctxt);
                }
            } else { // should be skipped
                p.y0();
            }
            ix++;
        }
    }

    /* Overrides of non-Array methods
    /**********************************************************************
     */

    @Override
    public i7 e1(Set ignorableProps) {
        return new ArrayBeanDeserializer(delegate.e1(ignorableProps), properties);
    }

    @Override
    public i7 f1(i60 oir) {
        return new ArrayBeanDeserializer(delegate.f1(oir), properties);
    }

    /* Internal methods
    /**********************************************************************
     */

    public Object reportNonArrayInput(fw p, rh ctxt)
    {
        return ctxt.Y(q0(ctxt), p.K(), p,
                "Cannot deserialize a POJO (of type %s) from non-Array representation (token: %s): "
                        +"type/property designed to be serialized as JSON Array",
                i.q().getName(), p.K());
    }

    public Object deserializeWithActiveView(fw p, rh ctxt)
    {
        // When r is true, Q0 handles the whole input and this loop is not used.
        if (r) {
            return Q0(p, ctxt);
        }
        final Object bean = n.t(ctxt);
        p.w0(bean);

        if (u != null) {
            b1(ctxt, bean);
        }
        final of0[] props = properties;
        // When y is false, activeView stays null and every non-null property is bound regardless
        // of view.
        final Class<?> activeView = y ? ctxt.F() : null;

        final int propCount = props.length;
        int ix = 0;

        while (true) {
            zw t = p.q0();
            if (t == zw.END_ARRAY) {
                return bean;
            }
            if (ix == propCount) {
                // On this path, extra elements are reported whenever x is false, without checking
                // FAIL_ON_UNKNOWN_PROPERTIES.
                if (!x) {
                    ctxt.B0(this, zw.END_ARRAY,
                            "Unexpected JSON values; expected at most %d properties (in JSON Array)",
                            propCount);
                }
                // Let's skip any excess content
                p.y0();
                while (p.q0() != zw.END_ARRAY) {
                    p.y0();
                }
                return bean;
            }
            // ix is incremented on read, so the skip branches below can continue without shifting
            // positions.
            of0 prop = props[ix++];
            if (prop == null) { // might have null, indicating "skip"
                p.y0();
                continue;
            }
            // A property outside the active view is skipped but still uses up its position in the
            // Array.
            if ((activeView != null) && !prop.I(activeView)) {
                // Not included in active view, so consider skipped
                p.y0();
                continue;
            }
            try {
                prop.n(p, ctxt, bean);
            } catch (Exception e) {
                g1(e, bean, prop.getName(), ctxt);
            }
        }
    }
    @Override
    public tu q(v40 baseType) {
        return delegate.q(baseType);
    }
    @SuppressWarnings("resource")
    @Override
    public final Object y0(fw p, rh ctxt)
    {
        // Elements read before the bean exists are buffered in renameBuffer. Once b returns true
        // for a creator property, creator.a builds the bean, and later elements are set directly
        // on it.
        final m90 creator = q;
        final x90 renameBuffer = creator.e(p, ctxt, D);
        of0[] properties = this.properties;
        final int propCount = properties.length;
        final Class<?> activeView = y ? ctxt.F() : null;

        Object bean = null;
        int i = 0;
        for (; p.q0() != zw.END_ARRAY; ++i) {
            // Positions at or past propCount are treated as skipped elements, not errors, until
            // END_ARRAY.
            of0 prop = (i < propCount) ? properties[i] : null;
            if (prop == null) {
                p.y0();
                continue;
            }
            if ((activeView != null) && !prop.I(activeView)) {
                p.y0();
                continue;
            }
            if (bean != null) {
                try {
                    prop.n(p, ctxt, bean);
                } catch (Exception e) {
                    g1(e, bean, prop.getName(), ctxt);
                }
                continue;
            }
            final String propName = prop.getName();
            final of0 creatorProp = creator.d(propName);
            if (creatorProp != null) {
                Object value = creatorProp.m(p, ctxt);

                if (renameBuffer.b(creatorProp, value)) {
                    try {
                        bean = creator.a(ctxt, renameBuffer);
                    } catch (Exception e) {
                        // If construction fails, g1 gets the nominal type in place of a bean. bean
                        // stays null, so later elements are buffered again.
                        g1(e, this.i.q(), propName, ctxt);
                        continue;
                    }
                    p.w0(bean);
                    // Only the exact nominal class is accepted; a subclass instance is reported
                    // through ctxt.q.
                    if (bean.getClass() != this.i.q()) {
                        vt bt = this.i;
                        ctxt.q(bt,
                                String.format("Cannot support implicit polymorphic deserialization for POJOs-as-Arrays style: nominal type %s, actual type %s",
                                        bt.q().getName(), bean.getClass().getName()));
                    }
                }
                continue;
            }
            // Before the bean exists, values for non-creator properties are held in renameBuffer
            // and applied when the bean is built.
            if (!renameBuffer.i(propName)) {
                renameBuffer.e(prop, prop.m(p, ctxt));
            }
        }

        // If the Array ends before a bean was built, it is built from whatever was buffered. A
        // failure here returns the result of h1.
        if (bean == null) {
            try {
                bean = creator.a(ctxt, renameBuffer);
            } catch (Exception e) {
                return h1(e, ctxt);
            }
        }

        return bean;
    }
}
