package unnamed;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.deser.BeanDeserializerBase;
import com.fasterxml.jackson.databind.deser.SettableBeanProperty;
import com.fasterxml.jackson.databind.deser.impl.BeanPropertyMap;
import com.fasterxml.jackson.databind.deser.impl.ObjectIdReader;
import com.fasterxml.jackson.databind.deser.impl.PropertyBasedCreator;
import com.fasterxml.jackson.databind.deser.impl.PropertyValueBuffer;
import com.fasterxml.jackson.databind.util.NameTransformer;

import java.io.IOException;
import java.util.Set;

/**
 * Deserializer that reads bean objects from a JSON Array ("array-style
 * representation"), where each element is bound to the property at the
 * same position.
 */
public class ArrayBeanDeserializer
        extends BeanDeserializerBase
{
    /**
     * Underlying bean deserializer; reconfigured variants are built from it.
     */
    public final BeanDeserializerBase delegate;

    /**
     * These are properties that correspond to POJO properties in the
     * bean type, in order they are to be encountered in Array.
     * A null entry means the matching element is skipped.
     */
    public final SettableBeanProperty[] properties;

    /* Life-cycle
    /**********************************************************************
     */

    public ArrayBeanDeserializer(BeanDeserializerBase delegate,
                                 SettableBeanProperty[] props)
    {
        // The delegate is kept so withBeanProperties, withIgnorableProperties and
        // withObjectIdReader can rebuild a reconfigured delegate and wrap it again with the same
        // positional properties array.
        super(delegate);
        this.delegate = delegate;
        properties = props;
    }

    /* Overridden methods
    /**********************************************************************
     */

    @Override
    public BeanDeserializerBase asArrayDeserializer() { return this; }

    @Override
    public Object deserializeFromObject(JsonParser p, DeserializationContext ctxt) throws IOException
    {
        // Any input that reaches this method is reported as non-Array input; this class only binds
        // from a JSON Array.
        return reportNonArrayInput(p, ctxt);
    }

    @SuppressWarnings("resource")
    @Override
    public Object deserialize(JsonParser p, DeserializationContext ctxt) throws IOException
    {
        // The Array check comes before anything else, so non-Array input fails before the value
        // instantiator creates an instance.
        if (!p.isExpectedStartArrayToken()) {
            return reportNonArrayInput(p, ctxt);
        }
        // When _vanillaProcessing is false, deserializeWithActiveView reads the whole Array instead
        // of the loop below.
        if (!_vanillaProcessing) {
            return deserializeWithActiveView(p, ctxt);
        }

        final Object bean = _valueInstantiator.createUsingDefault(ctxt);
        p.setCurrentValue(bean);

        final SettableBeanProperty[] props = properties;
        final int propCount = props.length;
        int ix = 0;

        // Element i always binds to props[i] because ix advances after every element, bound or
        // skipped. With props [a, null, c] and input [1, 2, 3], 1 goes to a, 2 is skipped and 3
        // goes to c. If the Array is shorter than props, the remaining properties are left
        // untouched.
        while (true) {
            JsonToken t = p.nextToken();
            if (t == JsonToken.END_ARRAY) {
                return bean;
            }
            // Extra elements raise an error only when _ignoreAllUnknown is false and
            // FAIL_ON_UNKNOWN_PROPERTIES is enabled. Otherwise the rest is consumed up to
            // END_ARRAY, so the parser ends after the Array. With 2 properties and [1, 2, 3, 4],
            // the values 3 and 4 are skipped.
            if (ix == propCount) {
                if (!_ignoreAllUnknown && ctxt.isEnabled(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)) {
                    ctxt.reportWrongTokenException(this, JsonToken.END_ARRAY,
                            "Unexpected JSON values; expected at most %d properties (in JSON Array)",
                            propCount);
                }
                // Let's skip any excess content
                p.skipChildren();
                while (p.nextToken() != JsonToken.END_ARRAY) {
                    p.skipChildren();
                }
                return bean;
            }
            SettableBeanProperty prop = props[ix];
            if (prop != null) { // might have null, indicating "skip"
                // A failure in one property goes to wrapAndThrow with the bean and the property
                // name. If wrapAndThrow returns, the loop carries on with the next element.
                try {
                    prop.deserializeAndSet(p, ctxt, bean);
                } catch (Exception e) {
                    wrapAndThrow(e, bean, prop.getName(), ctxt);
                }
            } else { // should be skipped
                p.skipChildren();
            }
            ix++;
        }
    }

    @Override
    public BeanDeserializerBase withBeanProperties(BeanPropertyMap props) {
        // Only the delegate is reconfigured; the positional properties array is reused unchanged.
        return new ArrayBeanDeserializer(delegate.withBeanProperties(props), properties);
    }

    /**
     * Deserializes the Array elements into the given bean instance.
     */
    @SuppressWarnings("resource")
    @Override
    public Object deserialize(JsonParser p, DeserializationContext ctxt, Object bean) throws IOException
    {
        // Register the bean as the parser's current value
        p.setCurrentValue(bean);

        // Unlike deserialize(p, ctxt), this method registers the bean as the current value before
        // the Array check.
        if (!p.isExpectedStartArrayToken()) {
            return reportNonArrayInput(p, ctxt);
        }
        if (_injectables != null) {
            injectValues(ctxt, bean);
        }

        final SettableBeanProperty[] props = properties;
        final int propCount = props.length;
        int ix = 0;

        while (true) {
            JsonToken t = p.nextToken();
            if (t == JsonToken.END_ARRAY) {
                return bean;
            }
            if (ix == propCount) {
                if (!_ignoreAllUnknown && ctxt.isEnabled(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)) {
                    ctxt.reportWrongTokenException(this, JsonToken.END_ARRAY,
                            "Unexpected JSON values; expected at most %d properties (in JSON Array)",
                            propCount);
                }
                // Let's skip any excess content
                p.skipChildren();
                while (p.nextToken() != JsonToken.END_ARRAY) {
                    p.skipChildren();
                }
                return bean;
            }
            SettableBeanProperty prop = props[ix];
            if (prop != null) { // might have null, indicating "skip"
                try {
                    prop.deserializeAndSet(p, ctxt, bean);
                } catch (Exception e) {
                    wrapAndThrow(e, bean, prop.getName(), ctxt);
                }
            } else { // should be skipped
                p.skipChildren();
            }
            ix++;
        }
    }

    /* Overrides of non-Array methods
    /**********************************************************************
     */

    @Override
    public BeanDeserializerBase withIgnorableProperties(Set ignorableProps) {
        return new ArrayBeanDeserializer(delegate.withIgnorableProperties(ignorableProps), properties);
    }

    @Override
    public BeanDeserializerBase withObjectIdReader(ObjectIdReader oir) {
        return new ArrayBeanDeserializer(delegate.withObjectIdReader(oir), properties);
    }

    /* Internal methods
    /**********************************************************************
     */

    public Object reportNonArrayInput(JsonParser p, DeserializationContext ctxt) throws IOException
    {
        return ctxt.handleUnexpectedToken(getValueType(ctxt), p.currentToken(), p,
                "Cannot deserialize a POJO (of type %s) from non-Array representation (token: %s): "
                        +"type/property designed to be serialized as JSON Array",
                _beanType.getRawClass().getName(), p.currentToken());
    }

    public Object deserializeWithActiveView(JsonParser p, DeserializationContext ctxt) throws IOException
    {
        // When _nonStandardCreation is true, deserializeFromObjectUsingNonDefault handles the whole
        // input and this loop is not used.
        if (_nonStandardCreation) {
            return deserializeFromObjectUsingNonDefault(p, ctxt);
        }
        final Object bean = _valueInstantiator.createUsingDefault(ctxt);
        p.setCurrentValue(bean);

        if (_injectables != null) {
            injectValues(ctxt, bean);
        }
        final SettableBeanProperty[] props = properties;
        // When _needViewProcesing is false, activeView stays null and every non-null property is
        // bound regardless of view.
        final Class<?> activeView = _needViewProcesing ? ctxt.getActiveView() : null;

        final int propCount = props.length;
        int ix = 0;

        while (true) {
            JsonToken t = p.nextToken();
            if (t == JsonToken.END_ARRAY) {
                return bean;
            }
            if (ix == propCount) {
                // On this path, extra elements are reported whenever _ignoreAllUnknown is false,
                // without checking FAIL_ON_UNKNOWN_PROPERTIES.
                if (!_ignoreAllUnknown) {
                    ctxt.reportWrongTokenException(this, JsonToken.END_ARRAY,
                            "Unexpected JSON values; expected at most %d properties (in JSON Array)",
                            propCount);
                }
                // Let's skip any excess content
                p.skipChildren();
                while (p.nextToken() != JsonToken.END_ARRAY) {
                    p.skipChildren();
                }
                return bean;
            }
            // ix is incremented on read, so the skip branches below can continue without shifting
            // positions.
            SettableBeanProperty prop = props[ix++];
            if (prop == null) { // might have null, indicating "skip"
                p.skipChildren();
                continue;
            }
            // A property outside the active view is skipped but still uses up its position in the
            // Array.
            if ((activeView != null) && !prop.visibleInView(activeView)) {
                // Not included in active view, so consider skipped
                p.skipChildren();
                continue;
            }
            try {
                prop.deserializeAndSet(p, ctxt, bean);
            } catch (Exception e) {
                wrapAndThrow(e, bean, prop.getName(), ctxt);
            }
        }
    }
    @Override
    public JsonDeserializer<Object> unwrappingDeserializer(NameTransformer unwrapper) {
        return delegate.unwrappingDeserializer(unwrapper);
    }
    @SuppressWarnings("resource")
    @Override
    public final Object _deserializeUsingPropertyBased(JsonParser p, DeserializationContext ctxt) throws IOException
    {
        // Elements read before the bean exists are buffered in buffer. Once assignParameter returns
        // true for a creator property, creator.build builds the bean, and later elements are set
        // directly on it.
        final PropertyBasedCreator creator = _propertyBasedCreator;
        final PropertyValueBuffer buffer = creator.startBuilding(p, ctxt, _objectIdReader);
        SettableBeanProperty[] properties = this.properties;
        final int propCount = properties.length;
        final Class<?> activeView = _needViewProcesing ? ctxt.getActiveView() : null;

        Object bean = null;
        int i = 0;
        for (; p.nextToken() != JsonToken.END_ARRAY; ++i) {
            // Positions at or past propCount are treated as skipped elements, not errors, until
            // END_ARRAY.
            SettableBeanProperty prop = (i < propCount) ? properties[i] : null;
            if (prop == null) {
                p.skipChildren();
                continue;
            }
            if ((activeView != null) && !prop.visibleInView(activeView)) {
                p.skipChildren();
                continue;
            }
            if (bean != null) {
                try {
                    prop.deserializeAndSet(p, ctxt, bean);
                } catch (Exception e) {
                    wrapAndThrow(e, bean, prop.getName(), ctxt);
                }
                continue;
            }
            final String propName = prop.getName();
            final SettableBeanProperty creatorProp = creator.findCreatorProperty(propName);
            if (creatorProp != null) {
                Object value = creatorProp.deserialize(p, ctxt);

                if (buffer.assignParameter(creatorProp, value)) {
                    try {
                        bean = creator.build(ctxt, buffer);
                    } catch (Exception e) {
                        // If construction fails, wrapAndThrow gets the nominal type in place of a
                        // bean. bean stays null, so later elements are buffered again.
                        wrapAndThrow(e, this._beanType.getRawClass(), propName, ctxt);
                        continue;
                    }
                    p.setCurrentValue(bean);
                    // Only the exact nominal class is accepted; a subclass instance is reported
                    // through ctxt.reportBadDefinition.
                    if (bean.getClass() != this._beanType.getRawClass()) {
                        JavaType bt = this._beanType;
                        ctxt.reportBadDefinition(bt,
                                String.format("Cannot support implicit polymorphic deserialization for POJOs-as-Arrays style: nominal type %s, actual type %s",
                                        bt.getRawClass().getName(), bean.getClass().getName()));
                    }
                }
                continue;
            }
            // Before the bean exists, values for non-creator properties are held in buffer
            // and applied when the bean is built.
            if (!buffer.readIdProperty(propName)) {
                buffer.bufferProperty(prop, prop.deserialize(p, ctxt));
            }
        }

        // If the Array ends before a bean was built, it is built from whatever was buffered. A
        // failure here returns the result of wrapInstantiationProblem.
        if (bean == null) {
            try {
                bean = creator.build(ctxt, buffer);
            } catch (Exception e) {
                return wrapInstantiationProblem(e, ctxt);
            }
        }

        return bean;
    }
}
