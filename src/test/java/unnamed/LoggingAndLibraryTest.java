/*
 * Robolectric tests of the Logger with the logcat tree that the application plants, and of library
 * classes in this package, each reached through the caller it serves. A Jackson module finds the
 * reference serializer for AtomicReference fields. A hand-built deserialization context drives the
 * array deserializer. A CheckedTextView and an okio source sit behind the compat and response body
 * helpers. The Logger's tree list is static, so it outlives single tests.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.Log;
import android.widget.CheckedTextView;

import de.selvilor.mystone.MyStoneApplication;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.BeanProperty;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationConfig;
import com.fasterxml.jackson.databind.deser.BeanDeserializerBase;
import com.fasterxml.jackson.databind.deser.DefaultDeserializationContext;
import com.fasterxml.jackson.databind.deser.SettableBeanProperty;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.module.SimpleSerializers;
import com.fasterxml.jackson.databind.type.ReferenceType;
import com.fasterxml.jackson.databind.util.NameTransformer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.MediaType;
import okio.BufferedSource;
import okio.Okio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Logging through the planted tree, and the library pieces through their callers.
 */
@RunWith(RobolectricTestRunner.class)
public class LoggingAndLibraryTest {

    @Test
    public void onlyErrorsReachLogcatAtDebugLevel() {
        // Trees planted by other tests stay in the static list, so only the last one, the
        // application's LogcatTree, is planted again.
        Logger.Tree planted = Logger.trees.get(Logger.trees.size() - 1);
        assertTrue(planted instanceof MyStoneApplication.LogcatTree);
        Logger.trees.clear();
        Logger.plant(planted);
        ShadowLog.clear();
        // The debug and info messages are dropped; only the two errors reach the log.
        Logger.d("quiet %1$s", 1);
        Logger.info("quiet");
        Logger.error(new IOException("x"), "failed %1$s of %2$s", 2, 3);
        // With no arguments the message is not formatted, so "100% done" survives instead of "% d"
        // being read as a conversion that lacks its argument.
        Logger.error(null, "100% done");
        assertEquals(2, ShadowLog.getLogsForTag(Logger.TAG).size());
        ShadowLog.LogItem item = ShadowLog.getLogsForTag(Logger.TAG).get(0);
        // Errors are written at Log.DEBUG priority with their positional arguments filled in:
        // "failed %1$s of %2$s" with 2 and 3 gives "failed 2 of 3".
        assertEquals(Log.DEBUG, item.type);
        assertEquals("failed 2 of 3", item.msg);
        assertEquals("100% done", ShadowLog.getLogsForTag(Logger.TAG).get(1).msg);
    }

    /** A reference-type serializer for AtomicReference, as a module would add it. */
    public static class ReferenceSerializer extends PropertySerializer {
        /**
         * Built by the module's findReferenceSerializer for each AtomicReference property, before
         * Jackson resolves the property and the content serializer.
         */
        public ReferenceSerializer(ReferenceType type, TypeSerializer typeSerializer, JsonSerializer<Object> serializer) {
            super(type, false, typeSerializer, serializer);
        }

        /**
         * Copies source and swaps in the given parts. withResolved and withContentInclusion each
         * change only their own group of parts.
         */
        public ReferenceSerializer(ReferenceSerializer source, BeanProperty property, TypeSerializer typeSerializer,
                JsonSerializer<?> serializer, NameTransformer unwrapper, Object suppressed, boolean suppress) {
            super(source, property, typeSerializer, serializer, unwrapper, suppressed, suppress);
        }

        /**
         * All three read the wrapped value with get, and a null value counts as absent, which lets
         * NON_ABSENT drop the property.
         */
        @Override public Object getReferencedIfPresent(Object bean) { return ((AtomicReference<?>) bean).get(); }
        @Override public Object getReferenced(Object bean) { return ((AtomicReference<?>) bean).get(); }
        @Override public boolean isValuePresent(Object bean) { return ((AtomicReference<?>) bean).get() != null; }

        @Override
        public PropertySerializer withResolved(BeanProperty property, TypeSerializer typeSerializer, JsonSerializer<?> serializer, NameTransformer unwrapper) {
            // Keeps the current content inclusion and changes only the property, type serializer,
            // value serializer and unwrapper.
            return new ReferenceSerializer(this, property, typeSerializer, serializer, unwrapper, suppressableValue, suppressNulls);
        }

        @Override
        public PropertySerializer withContentInclusion(Object suppressed, boolean suppress) {
            // Keeps the resolved parts and changes only the content inclusion, which comes from
            // the content part of @JsonInclude.
            return new ReferenceSerializer(this, property, typeSerializer, serializer, unwrapper, suppressed, suppress);
        }
    }

    /**
     * One field per inclusion case; the expected JSON in the test below shows which of them are
     * written.
     */
    public static class Refs {
        public AtomicReference<Object> plain = new AtomicReference<>();
        @JsonInclude(JsonInclude.Include.NON_ABSENT) public AtomicReference<Object> absent = new AtomicReference<>();
        @JsonInclude(JsonInclude.Include.NON_ABSENT) public AtomicReference<Object> blank = new AtomicReference<Object>("");
        @JsonInclude(value = JsonInclude.Include.NON_ABSENT, content = JsonInclude.Include.NON_EMPTY)
        public AtomicReference<Object> emptyContent = new AtomicReference<Object>("");
        public AtomicReference<Object> number = new AtomicReference<Object>(7);
    }

    @Test
    public void referenceSerializerWritesTheValueAndHonoursInclusion() throws IOException {
        SimpleModule module = new SimpleModule();
        module.setSerializers(new SimpleSerializers() {
            @Override
            public JsonSerializer<?> findReferenceSerializer(SerializationConfig config, ReferenceType type,
                    BeanDescription description, TypeSerializer typeSerializer, JsonSerializer<Object> serializer) {
                return new ReferenceSerializer(type, typeSerializer, serializer);
            }
        });
        ObjectMapper mapper = new ObjectMapper().registerModule(module);
        // plain is written as null under default inclusion. absent is dropped because its
        // reference is empty. blank keeps its empty string, since NON_ABSENT drops only absent
        // values. emptyContent is dropped by content NON_EMPTY. number writes 7.
        assertEquals("{\"plain\":null,\"blank\":\"\",\"number\":7}", mapper.writeValueAsString(new Refs()));
    }

    public static class Point {
        public int x;
        public int y;
    }

    /**
     * Builds by hand what ObjectMapper.readValue would build, so that ArrayBeanDeserializer can be
     * called directly. The array order, x then y, decides which element binds to which field.
     */
    public static Point readArray(String json, boolean failOnUnknown) throws IOException {
        ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, failOnUnknown);
        JsonParser parser = mapper.getFactory().createParser(json);
        // The deserializer starts on the current token, so the parser must already stand on the
        // opening bracket or brace.
        parser.nextToken();
        DefaultDeserializationContext context = ((DefaultDeserializationContext) mapper.getDeserializationContext())
                .createInstance(mapper.getDeserializationConfig(), parser, null);
        // The mapper's own bean deserializer for Point supplies the properties and creates the
        // instance.
        BeanDeserializerBase bean = (BeanDeserializerBase) context.findRootValueDeserializer(mapper.constructType(Point.class));
        ArrayBeanDeserializer deserializer = new ArrayBeanDeserializer(bean,
                new SettableBeanProperty[] {bean.findProperty("x"), bean.findProperty("y")});
        return (Point) deserializer.deserialize(parser, context);
    }

    @Test
    public void arrayDeserializerBindsByPosition() throws IOException {
        Point point = readArray("[3, 4]", true);
        assertEquals(3, point.x);
        assertEquals(4, point.y);
        // With unknown properties allowed, elements past the second are skipped, the nested array
        // included, so x is still 5.
        assertEquals(5, readArray("[5, 6, [7], 8]", false).x);
        try {
            // With unknown properties set to fail, a third element is an error.
            readArray("[5, 6, 7]", true);
            fail();
        } catch (JsonMappingException e) {
            assertTrue(e.getMessage().contains("expected at most 2 properties"));
        }
        try {
            // An object is refused even when unknown properties are allowed, since binding is by
            // position only.
            readArray("{\"x\": 1}", false);
            fail();
        } catch (JsonMappingException e) {
            assertTrue(e.getMessage().contains("from non-Array representation"));
        }
    }

    @Test
    public void responseBodyServesAndClosesItsSource() throws IOException {
        // The byte-array form reports its exact length and serves those bytes.
        ResponseBody body = ResponseBody.create(MediaType.parse("text/plain"), new byte[] {1, 2, 3});
        assertEquals(3, body.contentLength());
        assertArrayEquals(new byte[] {1, 2, 3}, body.source().readByteArray());

        BufferedSource source = Okio.buffer(Okio.source(new ByteArrayInputStream(new byte[] {4})));
        // The declared length is 1. Closing the body closes the source passed in, so a later read
        // throws IllegalStateException.
        ResponseBody streamed = ResponseBody.create(null, 1, source);
        streamed.close();
        try {
            source.readByte();
            fail();
        } catch (IllegalStateException e) {
            assertEquals("closed", e.getMessage());
        }
    }

    @Test
    public void checkMarkTintIsSetAndRead() {
        CheckedTextView view = new CheckedTextView(RuntimeEnvironment.getApplication());
        view.setCheckMarkDrawable(android.R.drawable.checkbox_on_background);
        // The tint set through the compat class is read back from the view's own getters. The
        // compat drawable getter returns the very same drawable.
        CheckedTextViewCompat.setCheckMarkTintList(view, ColorStateList.valueOf(Color.RED));
        CheckedTextViewCompat.setCheckMarkTintMode(view, PorterDuff.Mode.SRC_IN);
        assertEquals(Color.RED, view.getCheckMarkTintList().getDefaultColor());
        assertEquals(PorterDuff.Mode.SRC_IN, view.getCheckMarkTintMode());
        assertSame(view.getCheckMarkDrawable(), CheckedTextViewCompat.getCheckMarkDrawable(view));
    }

    @Test
    public void randomSourceGivesTheCallingThreadsGenerator() {
        // getRandom gives ThreadLocalRandom.current(), the instance for the calling thread, not a
        // new generator.
        assertSame(ThreadLocalRandom.current(), new ThreadLocalRandomSource().getRandom());
    }
}
