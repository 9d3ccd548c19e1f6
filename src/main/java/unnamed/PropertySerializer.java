/*
 * Serializes the value held inside a reference wrapper by extracting it through abstract accessors
 * that subclasses implement, then delegating to a value serializer. Jackson calls createContextual
 * per property, which returns this instance or a copy, built through withResolved and
 * withContentInclusion, carrying the property, type serializer, value serializer and
 * content-inclusion settings. When no value serializer is fixed, findValueSerializer resolves one
 * per runtime class and caches it in dynamicSerializers, which each copy starts empty. isEmpty
 * applies the inclusion settings, while serialize and serializeWithType write null or delegate to
 * the value serializer.
 */
package unnamed;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.AnnotationIntrospector;
import com.fasterxml.jackson.databind.BeanProperty;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.RuntimeJsonMappingException;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.jsonFormatVisitors.JsonFormatVisitorWrapper;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;
import com.fasterxml.jackson.databind.ser.ContextualSerializer;
import com.fasterxml.jackson.databind.ser.impl.PropertySerializerMap;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.fasterxml.jackson.databind.type.ReferenceType;
import com.fasterxml.jackson.databind.util.ArrayBuilders;
import com.fasterxml.jackson.databind.util.BeanUtil;
import com.fasterxml.jackson.databind.util.NameTransformer;

import java.io.IOException;

/**
 * Serializer for the value a reference type points to; the value serializer
 * is resolved per runtime class when none was given.
 */
public abstract class PropertySerializer
    extends StdSerializer
    implements ContextualSerializer
{
    /**
     * Compared by identity in createContextual and isEmpty: when suppressableValue is this exact
     * object, emptiness is decided by the value serializer's own isEmpty rather than by equals.
     */
    public final static Object NON_EMPTY_MARKER = JsonInclude.Include.NON_EMPTY;

    /**
     * Type of the referenced value.
     */
    public final JavaType referredType;

    /**
     * Null in instances built by the first constructor; createContextual passes the property being
     * serialized into copies, and serializer lookups use it.
     */
    public final BeanProperty property;

    /**
     * When set, serialize writes the referenced value with type information through
     * serializeWithType; createContextual rebinds it to the property with forProperty.
     */
    public final TypeSerializer typeSerializer;

    /**
     * Null here means dynamic typing: the value serializer is then looked up from the runtime
     * class on each call through findValueSerializer.
     */
    public final JsonSerializer serializer;

    /**
     * Non-null marks this serializer as unwrapping; it also stops the null token for an absent
     * value and is applied to serializers found at runtime.
     */
    public final NameTransformer unwrapper;

    /**
     * Null means only null checks apply; NON_EMPTY_MARKER defers to the value serializer; any
     * other object is compared with equals against the referenced value.
     */
    public final Object suppressableValue;
    /**
     * When true, isEmpty reports a null referenced value as empty.
     */
    public final boolean suppressNulls;

    /**
     * Serializers resolved so far, keyed by runtime class.
     */
    public transient PropertySerializerMap dynamicSerializers;

    /**
     * Builds an unresolved serializer with no property, no unwrapper and no content suppression;
     * createContextual later supplies these through the copy constructor.
     */
    public PropertySerializer(ReferenceType base,
                              boolean staticTyping, TypeSerializer typeSer, JsonSerializer<?> ser)
    {
        super(base);
        referredType = base.getReferencedType();
        property =  null;
        typeSerializer = typeSer;
        serializer = ser;
        unwrapper = null;
        suppressableValue = null;
        suppressNulls = false;
        dynamicSerializers = PropertySerializerMap.emptyForProperties();
    }

    public PropertySerializer(PropertySerializer src,
                                      BeanProperty property, TypeSerializer typeSerializer,
                                      JsonSerializer<?> ser,
                                      NameTransformer unwrapper, Object suppressableValue, boolean suppressNulls)
    {
        // Keeps the referred type but starts an empty serializer cache. The old cache entries were
        // resolved against the previous property.
        super(src);
        referredType = src.referredType;
        dynamicSerializers = PropertySerializerMap.emptyForProperties();

        this.property = property;
        this.typeSerializer = typeSerializer;
        serializer = ser;
        this.unwrapper = unwrapper;
        this.suppressableValue = suppressableValue;
        this.suppressNulls = suppressNulls;
    }

    /**
     * Returns the referenced value that emptiness checks look at.
     */
    public abstract Object getReferencedIfPresent(Object bean) ;

    /**
     * Returns the referenced value to serialize, or null if there is none.
     */
    public abstract Object getReferenced(Object bean);

    /**
     * If this returns false, the value is always treated as empty.
     */
    public abstract boolean isValuePresent(Object v);

    /**
     * Subclasses return a copy carrying the given property, type serializer, value serializer and
     * unwrapper; createContextual and unwrappingSerializer rely on it.
     */
    public abstract PropertySerializer withResolved(BeanProperty prop,
                                                     TypeSerializer typeSer, JsonSerializer<?> ser,
                                                     NameTransformer unwrapper);

    /**
     * Subclasses return a copy with new content-inclusion settings; createContextual calls it only
     * when the settings differ from the current ones.
     */
    public abstract PropertySerializer withContentInclusion(Object suppressableValue, boolean suppressNulls);

    /**
     * Checks the cache first. On a miss, referredType.hasGenericTypes() decides whether to resolve
     * for a type specialized from referredType or for the raw runtime class. The result is wrapped
     * with the unwrapper when one is set, then stored by replacing the cache map.
     */
    public final JsonSerializer findValueSerializer(SerializerProvider serializers, Class runtimeType) throws JsonMappingException {
        JsonSerializer propertySerializer = dynamicSerializers.serializerFor(runtimeType);
        JsonSerializer result;

        if (propertySerializer == null) {
            // Example: a referredType of List<String> with runtime class ArrayList becomes
            // ArrayList<String>, so the element type is kept; a non-generic type resolves from the
            // class alone.
            if (referredType.hasGenericTypes()) {
                JavaType type = serializers.constructSpecializedType(referredType, runtimeType);
                propertySerializer = serializers.findPrimaryPropertySerializer(type, property);
            } else {
                propertySerializer = serializers.findPrimaryPropertySerializer(runtimeType, property);
            }

            // Wrapping happens before caching, so later hits for the same class already return the
            // unwrapping form.
            result = (unwrapper != null)
                    ? propertySerializer.unwrappingSerializer(unwrapper)
                    : propertySerializer;
            dynamicSerializers = dynamicSerializers.newWith(runtimeType, result);
        } else {
            result = propertySerializer;
        }
        return result;
    }

    /**
     * Resolves by declared type only, ignoring any runtime class; used when typing is static and
     * when describing the schema.
     */
    public final JsonSerializer findSerializer(SerializerProvider serializers, JavaType type, BeanProperty property) throws JsonMappingException {
        return serializers.findPrimaryPropertySerializer(type, property);
    }

    /**
     * Checks run in a fixed order. isJavaLangObject() forces dynamic typing, isFinal() and
     * useStaticType() force static typing, then an annotation on the property decides, and the
     * USE_STATIC_TYPING feature is the fallback.
     */
    public boolean isSerializationTypeStatic(SerializerProvider serializers, BeanProperty property, JavaType type) {
        if (type.isJavaLangObject()) {
            return false;
        }
        if (type.isFinal()) {
            return true;
        }
        if (type.useStaticType()) {
            return true;
        }
        // An annotation on the property may force static or dynamic typing
        AnnotationIntrospector introspector = serializers.getAnnotationIntrospector();
        // Without an introspector, a property or its member there is nothing to read, so the
        // decision falls through to the mapper feature.
        if (introspector != null && property != null && property.getMember() != null) {
            JsonSerialize.Typing typing = introspector.findSerializationTyping(property.getMember());
            if (typing == JsonSerialize.Typing.STATIC) {
                return true;
            }
            if (typing == JsonSerialize.Typing.DYNAMIC) {
                return false;
            }
        }
        return serializers.isEnabled(MapperFeature.USE_STATIC_TYPING);
    }

    @Override
    public JsonSerializer<?> createContextual(SerializerProvider serializers,
            BeanProperty property) throws JsonMappingException
    {
        // First: may have an override for type serializer?
        TypeSerializer typeSerializer = this.typeSerializer;
        // forProperty may return a new instance bound to this property; the identity check further
        // down notices that change.
        if (typeSerializer != null) {
            typeSerializer = typeSerializer.forProperty(property);
        }
        // Second: find contextual value serializer, if it is not yet resolved
        JsonSerializer<?> propertySerializer = findAnnotatedContentSerializer(serializers, property);
        if (propertySerializer == null) {
            propertySerializer = serializer;
            if (propertySerializer == null) {
                // Under dynamic typing the value serializer stays null, so each call resolves one
                // from the runtime class of the referenced value.
                if (isSerializationTypeStatic(serializers, property, referredType)) {
                    propertySerializer = findSerializer(serializers, referredType, property);
                }
            } else { // defined, need to make contextual
                // A serializer supplied at construction still has to be contextualized for this
                // property before use.
                propertySerializer = serializers.handlePrimaryContextualization(propertySerializer, property);
            }
        }
        PropertySerializer newProperty;
        // Reference comparisons: when nothing changed, this instance is reused instead of building
        // a copy.
        if ((property == this.property)
                && (this.typeSerializer == typeSerializer)
                && (serializer == propertySerializer)
                ) {
            newProperty = this;
        } else {
            newProperty = this.withResolved(property, typeSerializer, propertySerializer, unwrapper);
        }
        // Apply the property's inclusion settings, if any
        if (property != null) {
            // Inclusion is looked up for the handled type using the property's annotations and the
            // mapper config; a null property skips this block and keeps the current settings.
            JsonInclude.Value inclV = property.findPropertyInclusion(serializers.getConfig(), handledType());
            if (inclV != null) {
                JsonInclude.Include incl = inclV.getContentInclusion();

                // USE_DEFAULTS leaves suppressableValue and suppressNulls as they are.
                if (incl != JsonInclude.Include.USE_DEFAULTS) {
                    Object newSuppressableValue;
                    boolean newSuppressNulls;

                    switch (incl) {
                        case NON_DEFAULT:
                            // The referred type's default value becomes the value to suppress; an
                            // array default is wrapped in a comparator object whose equals
                            // compares array contents, since arrays otherwise compare by identity.
                            newSuppressableValue = BeanUtil.getDefaultValue(referredType);
                            if ((newSuppressableValue != null) && newSuppressableValue.getClass().isArray()) {
                                newSuppressableValue = ArrayBuilders.getArrayComparator(newSuppressableValue);
                            }
                            newSuppressNulls = true;
                            break;
                        case NON_ABSENT:
                            newSuppressableValue = null;
                            newSuppressNulls = true;
                            // When the referred type is itself a reference type, this case behaves
                            // like NON_EMPTY.
                            if (referredType.isReferenceType()) newSuppressableValue = NON_EMPTY_MARKER;
                            break;
                        case NON_EMPTY:
                            newSuppressableValue = NON_EMPTY_MARKER;
                            newSuppressNulls = true;
                            break;
                        // The filter object's equals decides emptiness; when no filter instance
                        // comes back, only nulls are suppressed.
                        case CUSTOM:
                            newSuppressableValue = serializers.includeFilterInstance(null, inclV.getContentFilter());
                            if (newSuppressableValue == null) {
                                newSuppressableValue = null;
                                newSuppressNulls = true;
                            } else {
                                // The provider decides from the filter whether nulls are
                                // suppressed as well.
                                newSuppressNulls = serializers.includeFilterSuppressNulls(newSuppressableValue);
                            }
                            break;
                        case NON_NULL:
                            newSuppressableValue = null;
                            newSuppressNulls = true;
                            break;

                        // ALWAYS and any other value suppress nothing.
                        case ALWAYS:
                        default:
                            newSuppressableValue = null;
                            newSuppressNulls = false;
                            break;
                    }
                    // A copy is built only when the suppress value differs by reference or the
                    // null flag differs.
                    if ((suppressableValue != newSuppressableValue)
                            || (suppressNulls != newSuppressNulls)) {
                        newProperty = newProperty.withContentInclusion(newSuppressableValue, newSuppressNulls);
                    }
                }
            }
        }
        return newProperty;
    }

    @Override
    public void acceptJsonFormatVisitor(JsonFormatVisitorWrapper visitor, JavaType typeHint) throws JsonMappingException
    {
        JsonSerializer ser = this.serializer;
        if (ser == null) {
            // Without a fixed serializer, the schema is described from the declared referred type,
            // since no runtime value exists here.
            ser = findSerializer(visitor.getProvider(), referredType, property);
            if (unwrapper != null) {
                ser = ser.unwrappingSerializer(unwrapper);
            }
        }
        ser.acceptJsonFormatVisitor(visitor, referredType);
    }

    /**
     * isDefaultValue returning false means empty. A null referenced value is empty only when
     * suppressNulls is set. With suppressableValue null, nothing else is empty.
     * NON_EMPTY_MARKER defers to the value serializer; any other value is compared with equals.
     */
    @Override
    public boolean isEmpty(SerializerProvider serializers, Object value) {
        if (!isValuePresent(value)) {
            return true;
        }

        Object propertyValue = getReferencedIfPresent(value);
        if (propertyValue == null) {
            return suppressNulls;
        }
        if (suppressableValue == null) {
            return false;
        }
        JsonSerializer ser = serializer;
        if (ser == null) {
            try {
                // isEmpty cannot throw the checked JsonMappingException, so a lookup failure is
                // rethrown as an unchecked exception.
                ser = findValueSerializer(serializers,  propertyValue.getClass());
            } catch (JsonMappingException e) {
                throw new RuntimeJsonMappingException(e);
            }
        }
        if (suppressableValue == NON_EMPTY_MARKER) {
            return ser.isEmpty(serializers, propertyValue);
        }
        return suppressableValue.equals(propertyValue);
    }

    @Override
    public boolean isUnwrappingSerializer() {
        return unwrapper != null;
    }

    @Override
    public void serialize(Object bean, JsonGenerator generator, SerializerProvider serializers) throws IOException {
        Object propertyValue = getReferenced(bean);
        // Null handling is bit different, check that first
        if (propertyValue == null) {
            // An unwrapping serializer writes nothing for a null value, leaving the enclosing
            // object without these fields; otherwise the provider writes the null.
            if (unwrapper == null) {
                serializers.defaultSerializeNull(generator);
            }
            return;
        }
        JsonSerializer ser = this.serializer;
        if (ser == null) {
            Class cls = propertyValue.getClass();
            ser = findValueSerializer(serializers, cls);
        }
        // The type serializer from construction or createContextual adds type information around
        // the value.
        if (typeSerializer != null) {
            ser.serializeWithType(propertyValue, generator, serializers, typeSerializer);
        } else {
            ser.serialize(propertyValue, generator, serializers);
        }

    }

    @Override
    public void serializeWithType(Object bean, JsonGenerator generator,
            SerializerProvider serializers, TypeSerializer typeSer) throws IOException
    {
        Object propertyValue = getReferenced(bean);

        if (propertyValue == null) {
            if (unwrapper == null) {
                serializers.defaultSerializeNull(generator);
            }
            return;
        }
        JsonSerializer ser = this.serializer;
        if (ser == null) {
            Class t = propertyValue.getClass();
            ser = findValueSerializer(serializers, t);
        }
        // The caller's type serializer is used here, not the stored one.
        ser.serializeWithType(propertyValue, generator, serializers, typeSer);
    }

    @Override
    public JsonSerializer<Object> unwrappingSerializer(NameTransformer unwrapper) {
        // The held value serializer, if any, is turned into its unwrapping form too, so fixed and
        // runtime-resolved serializers both unwrap.
        JsonSerializer<?> ser = this.serializer;
        if (ser != null) {
            ser = ser.unwrappingSerializer(unwrapper);
        }
        NameTransformer chainedTransformer = this.unwrapper;
        if (chainedTransformer != null) {
            // Chains the incoming transformer with the one already held, so both renamings apply.
            unwrapper = NameTransformer.chainedTransformer(unwrapper, chainedTransformer);
        }
        if ((this.serializer == ser) && (this.unwrapper == unwrapper)) {
            // Returns this when neither the serializer nor the transformer changed.
            return this;
        }
        return withResolved(property, typeSerializer, ser, unwrapper);
    }
}
