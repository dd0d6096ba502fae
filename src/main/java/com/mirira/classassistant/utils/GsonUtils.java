package com.mirira.classassistant.utils;

import com.google.gson.GsonBuilder;

import java.lang.reflect.Type;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能:解析json
 */
public final class GsonUtils {
    /**
     * The private constructor prevents instantiation; all members are static.
     */
    private GsonUtils() {
    }

    /**
     * 获取json中key对应的字符串，解析失败返回空串
     */
    public static String getJson(String jsonStr,String key){
        // Returns "" when the text is not valid JSON, when the key is missing, or when its value
        // cannot be read as a string.
        String data="";
        try {
            JSONObject json = new JSONObject(jsonStr);
            data = json.getString(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    public static int getIntJson(String jsonStr,String key){
        // Returns 0 on the same failures. A stored value of 0 and a failed read therefore cannot
        // be told apart.
        int data =0;
        try {
            JSONObject json = new JSONObject(jsonStr);
            data = json.getInt(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }
    /**
     * to json string
     */
    public static <T> String toJson(T object) {
        // Serialises only fields marked @Expose; the other fields are left out of the output.
        return new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .create()
                .toJson(object);
    }

    /**
     * json string to object
     */
    public static <T> T parseJSON(String json, Class<T> cls) {
        return new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .create()
                .fromJson(json, cls);
    }

    public static <T> T parseJSONArray(String json, Type type) {
        return new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .create()
                .fromJson(json, type);
    }

    public static <T> T parseJSONArrayNoAnnotation(String json, Type type) {
        return new GsonBuilder()
                .create()
                .fromJson(json, type);
    }

}
