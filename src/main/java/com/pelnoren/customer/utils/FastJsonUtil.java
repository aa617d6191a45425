/*
 * Thin static wrappers that parse JSON text into one object, or into a list, of the given class
 * with fastjson.
 */
package com.pelnoren.customer.utils;

import com.alibaba.fastjson.JSON;

import java.util.List;

public class FastJsonUtil {
    public static <T> T fastJsonToBean(String json, Class<T> cls) {
        return JSON.parseObject(json, cls);
    }

    public static <T> List<T> fastJsonToList(String json, Class<T> cls) {
        return JSON.parseArray(json, cls);
    }
}
