/*
 * Wraps one shared Gson instance. Every method is synchronized on the class, so calls run one at a
 * time. Any exception is swallowed and null returned, so a null result can mean a failure or a
 * JSON null.
 */
package com.cn21.android.utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

public class JsonUtils {
    private static Gson gson = new Gson();

    public static synchronized <T> String toJson(Object src, TypeToken<T> typeOfSrc) {
        String json = null;
        try {
            json = gson.toJson(src, typeOfSrc.getType());
        } catch (Exception e) {
        }

        return json;
    }

    public static synchronized String toJson(Object src) {
        String json = null;
        try {
            json = gson.toJson(src);
        } catch (Exception e) {
        }

        return json;
    }

    /**
     * A TypeToken keeps generic element types, for example new TypeToken<List<String>>(){} for a
     * list of strings.
     */
    public static synchronized <T> T fromJson(String json, TypeToken<T> typeOfT) {
        T model = null;
        try {
            model = gson.fromJson(json, typeOfT.getType());
        } catch (Exception e) {
        }

        return model;
    }

    public static synchronized <T> T fromJson(String json, Class<T> classOfT) {
        T model = null;
        try {
            model = gson.fromJson(json, classOfT);
        } catch (Exception e) {
        }

        return model;
    }
}
