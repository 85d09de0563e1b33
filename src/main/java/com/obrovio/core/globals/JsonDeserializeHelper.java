package com.obrovio.core.globals;

import com.obrovio.utils.serializer.JsonHelper;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;

public class JsonDeserializeHelper
{
    /**
     * Se utiliza para convertir una cadena JSON a HashMap&lt;String, String&gt;
     * @param json
     *            Cadena JSON a deserializar como HashMap&lt;String, String&gt;
     * @return HashMap<String,String> objeto HashMap&lt;String, String&gt; con los datos deserializados
     */
    public static HashMap<String, String> deserializeHashMapStringString(String json)
    {
        return (HashMap<String, String>) JsonHelper.fromJson(json, new TypeToken<HashMap<String, String>>()
        {
        }.getType());
    }

    /**
     * Se utiliza para convertir una cadena JSON a HashMap&lt;String, String&gt;[]
     * @param json
     *            Cadena JSON a deserializar como HashMap&lt;String, String&gt;[]
     * @return objeto HashMap&lt;String, String&gt;[] con los datos deserializados
     */
    public static HashMap<String, String>[] deserializeHashMapArrrayStringString(String json)
    {
        return (HashMap<String, String>[]) JsonHelper.fromJson(json, new TypeToken<HashMap<String, String>[]>()
        {
        }.getType());
    }

    /**
     * Se utiliza para convertir una cadena JSON a un objeto con campo HashMap&lt;String, String&gt;
     * @param json
     *            Cadena JSON a deserializar
     * @param type
     *            Clase a deserializar
     * @return Object objeto con los datos deserializados
     */
    public static Object deserializeObjectWithHashMapStringString(String json, Class<?> type)
    {
        Type paramType = new TypeToken<HashMap<String, String>>()
        {
        }.getType();

        return JsonHelper.fromJson(json, type,
                new JsonHelper.JsonTypeAdapter[] { new JsonHelper.JsonTypeAdapter(paramType, new HashMapTypeAdapter()) });
    }

    /**
     * Se utiliza para convertir una cadena JSON a un objeto con campo HashMap&lt;String, String&gt;[]
     * @param json
     *            Cadena JSON a deserializar
     * @param type
     *            Clase a deserializar
     * @return Object objeto con los datos deserializados
     */
    public static Object deserializeObjectWithHashMapArrayStringString(String json, Class<?> type)
    {
        Type paramType = new TypeToken<HashMap<String, String>[]>()
        {
        }.getType();

        return JsonHelper.fromJson(json, type,
                new JsonHelper.JsonTypeAdapter[] { new JsonHelper.JsonTypeAdapter(paramType, new HashMapArrayTypeAdapter()) });
    }

    private static class HashMapTypeAdapter implements JsonDeserializer<HashMap<String, String>>
    {
        @Override
        public HashMap<String, String> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException
        {
            Type paramType = new TypeToken<HashMap<String, String>>()
            {
            }.getType();
            return (HashMap<String, String>) JsonHelper.fromJson(json.toString(), paramType);
        }
    }

    private static class HashMapArrayTypeAdapter implements JsonDeserializer<HashMap<String, String>[]>
    {
        @Override
        public HashMap<String, String>[] deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException
        {
            Type paramType = new TypeToken<HashMap<String, String>[]>()
            {
            }.getType();
            return (HashMap<String, String>[]) JsonHelper.fromJson(json.toString(), paramType);
        }
    }
}
