/*
 * Shares one Jackson mapper that skips JSON fields the target class lacks. It uses that mapper to
 * read a JSON array into a typed collection.
 */
package com.galnovex.iuap.utils;

import java.io.IOException;
import java.util.Collection;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * json转换工具类，忽略dto中没有的属性
 *
 */
public class JsonUtils {

    public static final ObjectMapper OBJECT_MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * 将json数组转换为指定类型元素的集合
     * @param json
     * @param collectionClass
     * @param elementClass
     * @return
     */
    public static <C extends Collection<T>, T> C readJsonCollection(String json, Class<? extends Collection> collectionClass,
            Class<T> elementClass) throws IOException {
        // The collection type makes Jackson build each element as elementClass, so
        // readJsonCollection(json, ArrayList.class, ServiceDto.class) yields ServiceDto objects
        // rather than maps. Malformed JSON or a non-array surfaces as an IOException.
        return OBJECT_MAPPER.readValue(json, OBJECT_MAPPER.getTypeFactory().constructCollectionType(collectionClass, elementClass));
    }
}
