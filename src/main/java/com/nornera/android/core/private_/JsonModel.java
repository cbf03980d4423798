/*
 * Serializes subclasses to JSON and back by reflection over annotated fields. toJson() walks the
 * fields through toObject() and toValue(), and fromJson() rebuilds the model through fromObject()
 * and fromValue(); both recurse into nested models and collections. Reflection failures become
 * IllegalStateException, while malformed JSON in fromJson() surfaces as JSONException.
 */
package com.nornera.android.core.private_;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A model written to and read from JSON through its fields marked with {@link JsonKey}: numbers,
 * booleans, strings, nested models and collections of models. Null fields are left out; a
 * model is read back through its public no-argument constructor.
 */
public abstract class JsonModel {

    /**
     * RUNTIME retention is required because the annotation is read by reflection while the program
     * runs.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface JsonKey {
        String key();
    }

    public String toJson() {
        try {
            return toObject(this).toString();
        } catch (ReflectiveOperationException | JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static <T extends JsonModel> T fromJson(String json, Class<T> type) throws JSONException {
        try {
            return type.cast(fromObject(new JSONObject(json), type));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject toObject(JsonModel model) throws ReflectiveOperationException, JSONException {
        JSONObject json = new JSONObject();
        // Only fields declared on the model's own class are seen, so annotated fields of a
        // superclass are not written.
        for (Field field : model.getClass().getDeclaredFields()) {
            JsonKey key = field.getAnnotation(JsonKey.class);
            if (key != null) {
                field.setAccessible(true);
                // putOpt skips a null value, which is how null fields are kept out of the output.
                json.putOpt(key.key(), toValue(field.get(model)));
            }
        }
        return json;
    }

    private static Object toValue(Object value) throws ReflectiveOperationException, JSONException {
        if (value instanceof JsonModel) {
            return toObject((JsonModel) value);
        }
        // Each item goes through toValue() again, so a list of models becomes an array of objects,
        // while strings, numbers and booleans pass through unchanged.
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) value) {
                array.put(toValue(item));
            }
            return array;
        }
        return value;
    }

    private static Object fromObject(JSONObject json, Class<?> type) throws ReflectiveOperationException, JSONException {
        // getConstructor() finds only a public no-argument constructor; keys missing from the JSON
        // leave their fields at whatever that constructor set.
        Object model = type.getConstructor().newInstance();
        for (Field field : type.getDeclaredFields()) {
            JsonKey key = field.getAnnotation(JsonKey.class);
            if (key != null && json.has(key.key())) {
                field.setAccessible(true);
                field.set(model, fromValue(json.get(key.key()), field.getType(), field.getGenericType()));
            }
        }
        return model;
    }

    private static Object fromValue(Object value, Class<?> type, Type genericType) throws ReflectiveOperationException, JSONException {
        if (JsonModel.class.isAssignableFrom(type)) {
            return fromObject((JSONObject) value, type);
        }
        if (Collection.class.isAssignableFrom(type)) {
            // The element class is read from the field's declared type argument, so a List<Item>
            // field yields Item; the result is always an ArrayList.
            Class<?> itemType = (Class<?>) ((ParameterizedType) genericType).getActualTypeArguments()[0];
            JSONArray array = (JSONArray) value;
            List<Object> items = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                items.add(fromValue(array.get(i), itemType, itemType));
            }
            return items;
        }
        // A parsed JSON number may come back as a different Number class than the field's type, so
        // it is converted; for example, 3 into a long field becomes 3L, and 2.5 into an int field
        // becomes 2.
        if (value instanceof Number) {
            Number number = (Number) value;
            if (type == int.class || type == Integer.class) {
                return number.intValue();
            } else if (type == long.class || type == Long.class) {
                return number.longValue();
            } else if (type == float.class || type == Float.class) {
                return number.floatValue();
            } else if (type == double.class || type == Double.class) {
                return number.doubleValue();
            }
        }
        return value;
    }
}
