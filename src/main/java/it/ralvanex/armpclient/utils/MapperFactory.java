/*
 * Keeps one ObjectMapper for the whole library and hands out readers, writers and the type factory
 * built from it, so every bean is read and written with the same settings.
 */
package it.ralvanex.armpclient.utils;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.type.TypeFactory;

/**
 * The one JSON mapper of the library. Unknown properties in a reply are ignored, and a bean with
 * no properties is written as {}.
 */
public class MapperFactory {

    /**
     * Configured once when the class loads; a configured ObjectMapper can be shared between
     * threads, and the readers and writers it hands out are immutable.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

    public static ObjectReader readerFor(Class<?> type) {
        return MAPPER.readerFor(type);
    }

    /**
     * Takes a JavaType built with getTypeFactory, for example a List<Module> from
     * constructCollectionType, where a plain Class cannot carry the element type.
     */
    public static ObjectReader readerFor(JavaType type) {
        return MAPPER.readerFor(type);
    }

    public static ObjectWriter writerFor(Class<?> type) {
        return MAPPER.writerFor(type);
    }

    public static TypeFactory getTypeFactory() {
        return MAPPER.getTypeFactory();
    }
}
