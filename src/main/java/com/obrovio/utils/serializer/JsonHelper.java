/*
 * Gson-backed JSON conversion. Each call builds a fresh Gson: a plain one for toJson and the typed
 * fromJson overloads, or one from a GsonBuilder when custom deserializers come in as
 * JsonTypeAdapter pairs.
 */
package com.obrovio.utils.serializer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;

import java.lang.reflect.Type;

public class JsonHelper {

    public static String toJson(Object object) {
        Gson gson = new Gson();

        return gson.toJson(object);
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        Gson gson = new Gson();

        return gson.fromJson(json, clazz);
    }

    /**
     * Takes a Type instead of a Class so that generic targets, such as a parameterised list, can
     * be described.
     */
    public static <T> T fromJson(String json, Type typeOf) {
        Gson gson = new Gson();

        return gson.fromJson(json, typeOf);
    }

    /**
     * Registers each adapter's deserializer for its type before parsing; a null or empty array
     * gives plain Gson behaviour. The result is untyped, so callers must cast it.
     */
    public static Object fromJson(String json, Class<?> clazz, JsonTypeAdapter[] adapters) {
        GsonBuilder builder = new GsonBuilder();

        if (adapters != null && adapters.length > 0) {
            for (JsonTypeAdapter adapter : adapters) {
                builder.registerTypeAdapter(adapter.getType(), adapter.getDeserializer());
            }
        }

        Gson gson = builder.create();

        return gson.fromJson(json, clazz);
    }

    /**
     * Pairs a target type with the deserializer that fromJson registers for it.
     */
    public static class JsonTypeAdapter {

        private Type type;
        private JsonDeserializer deserializer;

        public JsonTypeAdapter(Type type, JsonDeserializer deserializer) {
            this.type = type;
            this.deserializer = deserializer;
        }

        public Type getType() {
            return type;
        }

        public void setType(Type type) {
            this.type = type;
        }

        public JsonDeserializer getDeserializer() {
            return deserializer;
        }

        public void setDeserializer(JsonDeserializer deserializer) {
            this.deserializer = deserializer;
        }

    }

}
