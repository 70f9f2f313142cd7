package com.obvifen.utils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

/**
 * Gson wrapper. toJson gives a tree, whose toString() is the JSON text; null fields are left out.
 */
public class Json {

    private static final Gson gson = new Gson();

    public static JsonElement toJson(Object object) {
        return gson.toJsonTree(object);
    }

    public static JsonElement parse(String json) {
        return new JsonParser().parse(json);
    }

    public static <T> T fromJson(JsonElement json, Class<T> classOfT) {
        return gson.fromJson(json, classOfT);
    }

    public static <T> T fromJson(String json, Class<T> classOfT) {
        return gson.fromJson(json, classOfT);
    }
}
