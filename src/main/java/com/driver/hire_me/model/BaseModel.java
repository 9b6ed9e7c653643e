package com.driver.hire_me.model;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the server models: Gson parsing of server replies into model objects. Server replies
 * are {"status":..,"message":..,"response":<object or array>}.
 */
public class BaseModel implements Serializable {

    /**
     * The models in the reply's "response" (an array, or one object); an empty list when there is
     * none or the JSON is malformed, never null.
     */
    public static <T> List<T> parseResponseModelList(String json, Class<T> tClass) {
        try {
            // get returns null when the key is absent. A JSON null is neither object nor array, so
            // it also ends in an empty list.
            JsonElement response = new JsonParser().parse(json).getAsJsonObject().get("response");
            if (response != null && response.isJsonObject()) {
                // A single object is wrapped into a one-element array, so both reply shapes go
                // through parseModelList.
                JsonArray array = new JsonArray();
                array.add(response);
                response = array;
            }
            return response != null && response.isJsonArray() ? parseModelList(response.toString(), tClass) : new ArrayList<>();
        } catch (RuntimeException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /**
     * The models of a JSON array; an empty list when the text is empty or malformed, never null.
     */
    public static <T> List<T> parseModelList(String json, Class<T> tClass) {
        List<T> list = new ArrayList<>();
        try {
            for (JsonElement element : new JsonParser().parse(json).getAsJsonArray()) {
                // The catch sits outside the loop. A failing element stops parsing, and the
                // elements before it stay in the list.
                list.add(new Gson().fromJson(element, tClass));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * The model in the reply's "response" (an object, or the first element of an array); null
     * when there is none or the JSON is malformed.
     */
    public static <T> T parseResponseModel(String json, Class<T> tClass) {
        List<T> list = parseResponseModelList(json, tClass);
        // For an array reply every element is parsed, but only the first is returned.
        return list.isEmpty() ? null : list.get(0);
    }

    /** null for null, "" and the text "null"; else the value. */
    static String nullIfEmpty(String value) {
        // "null" is matched ignoring case, so "NULL" counts as empty too.
        return value == null || value.isEmpty() || value.equalsIgnoreCase("null") ? null : value;
    }

    /** "0" for null, "" and the text "null"; else the value. */
    static String zeroIfEmpty(String value) {
        // Any other value comes back unchanged, e.g. " " stays " ".
        return nullIfEmpty(value) == null ? "0" : value;
    }
}
