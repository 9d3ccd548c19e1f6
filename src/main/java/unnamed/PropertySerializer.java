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
    public final static Object NON_EMPTY_MARKER = JsonInclude.Include.NON_EMPTY;

    /**
     * Type of the referenced value.
     */
    public final JavaType member;

    public final BeanProperty property;

    public final TypeSerializer typeSerializer;

    public final JsonSerializer serializer;

    public final NameTransformer suppressableValue;

    public final Object suppressNulls;
    public final boolean suppressableValueFlag;

    /**
     * Serializers resolved so far, keyed by runtime class.
     */
    public transient PropertySerializerMap dynamicSerializers;

    /**
     * Starts with no property, no unwrapper and no inclusion settings. Value serializers resolved
     * later are cached per runtime class.
     */
    public PropertySerializer(ReferenceType base,
                              boolean staticTyping, TypeSerializer typeSer, JsonSerializer<?> ser)
    {
        super(base);
        member = base.getReferencedType();
        property =  null;
        typeSerializer = typeSer;
        serializer = ser;
        suppressableValue = null;
        suppressNulls = null;
        suppressableValueFlag = false;
        dynamicSerializers = PropertySerializerMap.emptyForProperties();
    }

    public PropertySerializer(PropertySerializer src,
                                      BeanProperty property, TypeSerializer typeSerializer,
                                      JsonSerializer<?> ser,
                                      NameTransformer _suppressableValue, Object suppressNulls, boolean suppressableValueFlag)
    {
        // Keeps the member type but starts an empty serializer cache. The old cache entries were
        // resolved against the previous property.
        super(src);
        member = src.member;
        dynamicSerializers = PropertySerializerMap.emptyForProperties();

        this.property = property;
        this.typeSerializer = typeSerializer;
        serializer = ser;
        suppressableValue = _suppressableValue;
        this.suppressNulls = suppressNulls;
        this.suppressableValueFlag = suppressableValueFlag;
    }

    /**
     * Returns the referenced value that emptiness checks look at.
     */
    public abstract Object getValue(Object bean) ;

    /**
     * Returns the referenced value to serialize, or null if there is none.
     */
    public abstract Object getAccessedValue(Object bean);

    /**
     * If this returns false, the value is always treated as empty.
     */
    public abstract boolean isDefaultValue(Object v);

    public abstract PropertySerializer withConfig(BeanProperty prop,
                                                     TypeSerializer typeSer, JsonSerializer<?> ser,
                                                     NameTransformer suppressValuesUsing);

    public abstract PropertySerializer withValueSetting(Object suppressNulls, boolean suppressableValueFlag);

    /**
     * Checks the cache first. On a miss, member.w() decides whether to resolve for a type
     * specialized from member or for the raw runtime class. The result is wrapped with the
     * unwrapper when one is set, then stored by replacing the cache map.
     */
    public final JsonSerializer findValueSerializer(SerializerProvider serializers, Class runtimeType) throws JsonMappingException {
        JsonSerializer propertySerializer = dynamicSerializers.serializerFor(runtimeType);
        JsonSerializer result;

        if (propertySerializer == null) {
            if (member.hasGenericTypes()) {
                JavaType arrayType = serializers.constructSpecializedType(member, runtimeType);
                propertySerializer = serializers.findPrimaryPropertySerializer(arrayType, property);
            } else {
                propertySerializer = serializers.findPrimaryPropertySerializer(runtimeType, property);
            }

            result = (suppressableValue != null)
                    ? propertySerializer.unwrappingSerializer(suppressableValue)
                    : propertySerializer;
            dynamicSerializers = dynamicSerializers.newWith(runtimeType, result);
        } else {
            result = propertySerializer;
        }
        return result;
    }

    public final JsonSerializer findSerializer(SerializerProvider serializers, JavaType member, BeanProperty property) throws JsonMappingException {
        return serializers.findPrimaryPropertySerializer(member, property);
    }

    /**
     * Checks run in a fixed order. H() forces dynamic typing, F() and O() force static typing,
     * then an annotation on the property decides, and the USE_STATIC_TYPING feature is the
     * fallback.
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
        if (typeSerializer != null) {
            typeSerializer = typeSerializer.forProperty(property);
        }
        // Second: find contextual value serializer, if it is not yet resolved
        JsonSerializer<?> propertySerializer = findAnnotatedContentSerializer(serializers, property);
        // An annotated content serializer wins. A configured serializer is made contextual
        // instead. With neither, a serializer is resolved here only under static typing; otherwise
        // it stays null and is looked up per value.
        if (propertySerializer == null) {
            propertySerializer = serializer;
            if (propertySerializer == null) {
                if (isSerializationTypeStatic(serializers, property, member)) {
                    propertySerializer = findSerializer(serializers, member, property);
                }
            } else { // defined, need to make contextual
                propertySerializer = serializers.handlePrimaryContextualization(propertySerializer, property);
            }
        }
        PropertySerializer newProperty;
        // Returns this unchanged when property, type serializer and value serializer are all the
        // same objects.
        if ((property == this.property)
                && (this.typeSerializer == typeSerializer)
                && (serializer == propertySerializer)
                ) {
            newProperty = this;
        } else {
            newProperty = this.withConfig(property, typeSerializer, propertySerializer, suppressableValue);
        }
        // Apply the property's inclusion settings, if any
        if (property != null) {
            JsonInclude.Value inclV = property.findPropertyInclusion(serializers.getConfig(), handledType());
            if (inclV != null) {
                JsonInclude.Include incl = inclV.getContentInclusion();

                if (incl != JsonInclude.Include.USE_DEFAULTS) {
                    Object newSuppressableValue;
                    boolean newSuppressableValueFlag;

                    switch (incl) {
                        // Values are compared against the type's default. An array default is
                        // wrapped so that equality compares contents.
                        case NON_DEFAULT:
                            newSuppressableValue = BeanUtil.getDefaultValue(member);
                            if ((newSuppressableValue != null) && newSuppressableValue.getClass().isArray()) {
                                newSuppressableValue = ArrayBuilders.getArrayComparator(newSuppressableValue);
                            }
                            newSuppressableValueFlag = true;
                            break;
                        case NON_ABSENT:
                            newSuppressableValue = null;
                            newSuppressableValueFlag = true;
                            // When member.d() holds, this case behaves like NON_EMPTY.
                            if (member.isReferenceType()) newSuppressableValue = NON_EMPTY_MARKER;
                            break;
                        case NON_EMPTY:
                            newSuppressableValue = NON_EMPTY_MARKER;
                            newSuppressableValueFlag = true;
                            break;
                        case CUSTOM:
                            // With no filter instance, only nulls are suppressed. Otherwise the
                            // provider decides whether nulls are suppressed.
                            newSuppressableValue = serializers.includeFilterInstance(null, inclV.getContentFilter());
                            if (newSuppressableValue == null) {
                                newSuppressableValue = null;
                                newSuppressableValueFlag = true;
                            } else {
                                newSuppressableValueFlag = serializers.includeFilterSuppressNulls(newSuppressableValue);
                            }
                            break;
                        case NON_NULL:
                            newSuppressableValue = null;
                            newSuppressableValueFlag = true;
                            break;

                        case ALWAYS:
                        default:
                            newSuppressableValue = null;
                            newSuppressableValueFlag = false;
                            break;
                    }
                    // Compared by reference, so a new instance is made only when the value object
                    // or the flag changes.
                    if ((suppressNulls != newSuppressableValue)
                            || (suppressableValueFlag != newSuppressableValueFlag)) {
                        newProperty = newProperty.withValueSetting(newSuppressableValue, newSuppressableValueFlag);
                    }
                }
            }
        }
        return newProperty;
    }

    @Override
    public void acceptJsonFormatVisitor(JsonFormatVisitorWrapper program, JavaType typeHint) throws JsonMappingException
    {
        JsonSerializer ser = this.serializer;
        if (ser == null) {
            ser = findSerializer(program.getProvider(), member, property);
            if (suppressableValue != null) {
                ser = ser.unwrappingSerializer(suppressableValue);
            }
        }
        ser.acceptJsonFormatVisitor(program, member);
    }

    /**
     * isDefaultValue returning false means empty. A null referenced value is empty only when
     * suppressableValueFlag is set. With suppressNulls null, nothing else is empty.
     * NON_EMPTY_MARKER defers to the value serializer; any other value is compared with equals.
     */
    @Override
    public boolean isEmpty(SerializerProvider serializers, Object request) {
        if (!isDefaultValue(request)) {
            return true;
        }

        Object propertyValue = getValue(request);
        if (propertyValue == null) {
            return suppressableValueFlag;
        }
        if (suppressNulls == null) {
            return false;
        }
        JsonSerializer ser = serializer;
        if (ser == null) {
            try {
                ser = findValueSerializer(serializers,  propertyValue.getClass());
            } catch (JsonMappingException e) {
                // isEmpty cannot throw the checked exception, so it is rethrown unchecked.
                throw new RuntimeJsonMappingException(e);
            }
        }
        if (suppressNulls == NON_EMPTY_MARKER) {
            return ser.isEmpty(serializers, propertyValue);
        }
        return suppressNulls.equals(propertyValue);
    }

    @Override
    public boolean isUnwrappingSerializer() {
        return suppressableValue != null;
    }

    @Override
    public void serialize(Object bean, JsonGenerator generator, SerializerProvider serializers) throws IOException {
        Object propertyValue = getAccessedValue(bean);
        // Null handling is bit different, check that first
        if (propertyValue == null) {
            // When an unwrapper is set, a null value writes nothing at all. Otherwise it writes
            // JSON null.
            if (suppressableValue == null) {
                serializers.defaultSerializeNull(generator);
            }
            return;
        }
        JsonSerializer ser = this.serializer;
        if (ser == null) {
            Class cls = propertyValue.getClass();
            ser = findValueSerializer(serializers, cls);
        }
        // When a type serializer is configured, it takes precedence over plain serialization.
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
        Object propertyValue = getAccessedValue(bean);

        if (propertyValue == null) {
            if (suppressableValue == null) {
                serializers.defaultSerializeNull(generator);
            }
            return;
        }
        JsonSerializer ser = this.serializer;
        if (ser == null) {
            Class t = propertyValue.getClass();
            ser = findValueSerializer(serializers, t);
        }
        // Uses the typeSer passed in, not the configured type serializer.
        ser.serializeWithType(propertyValue, generator, serializers, typeSer);
    }

    @Override
    public JsonSerializer<Object> unwrappingSerializer(NameTransformer unwrapper) {
        JsonSerializer<?> ser = this.serializer;
        if (ser != null) {
            ser = ser.unwrappingSerializer(unwrapper);
        }
        // The new unwrapper is chained with the existing one. Returns this when neither the
        // serializer nor the unwrapper object changed.
        NameTransformer chainedTransformer = this.suppressableValue;
        if (chainedTransformer != null) {
            unwrapper = NameTransformer.chainedTransformer(unwrapper, chainedTransformer);
        }
        if ((this.serializer == ser) && (this.suppressableValue == unwrapper)) {
            return this;
        }
        return withConfig(property, typeSerializer, ser, unwrapper);
    }
}
