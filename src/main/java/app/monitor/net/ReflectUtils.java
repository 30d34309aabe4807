package app.monitor.net;

import android.text.TextUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class ReflectUtils {

    /**
     * Tries a public getter first, then a public field, and any exception moves on to the next
     * step. If both fail, the result is 0 of the type for Integer, Float, Long and Double, "" for
     * String, and null for other types or when cls or object is null.
     */
    public static final <T> T reflectValue(Class<?> cls, Object object, Class<T> valueType, String getterMethod, String fieldName) {
        if (cls == null || object == null) {
            return null;
        }
        if (!TextUtils.isEmpty(getterMethod)) {
            try {
                // getMethod and getField see only public members, including inherited ones.
                Method method = cls.getMethod(getterMethod, new Class[0]);
                method.setAccessible(true);
                return valueType.cast(method.invoke(object, new Object[0]));
            } catch (Exception ignored) {
            }
        }
        if (!TextUtils.isEmpty(fieldName)) {
            try {
                Field field = cls.getField(fieldName);
                field.setAccessible(true);
                return valueType.cast(field.get(object));
            } catch (Exception ignored) {
            }
        }
        Object t = null;
        if (valueType == Integer.class) {
            t = 0;
        } else if (valueType == Float.class) {
            t = 0f;
        } else if (valueType == Long.class) {
            t = 0L;
        } else if (valueType == Double.class) {
            t = 0d;
        } else if (valueType == String.class) {
            t = "";
        }
        return valueType.cast(t);
    }
}
