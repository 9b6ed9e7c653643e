// Stand-in for the Firebase Realtime Database client: the value of one node at one moment, read
// into a class the way the real client maps its Java classes (setters, public fields, or private
// fields that have a public getter; a property name is the member name without get/set/is and with
// its leading capitals lowered).
package com.google.firebase.database;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;

public class DataSnapshot {

    private final DatabaseReference ref;
    private final Object value;

    DataSnapshot(DatabaseReference ref, Object value) {
        this.ref = ref;
        this.value = value;
    }

    public DatabaseReference getRef() {
        return ref;
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> type) {
        return (T) convert(value, type);
    }

    private static Object convert(Object v, Class<?> type) {
        if (v == null) {
            return type == boolean.class ? Boolean.FALSE : type.isPrimitive() ? convert(0L, type) : null;
        }
        if (v instanceof Number) {
            Number n = (Number) v;
            if (type == long.class || type == Long.class) return n.longValue();
            // Unlike the real client, which throws DatabaseException for a number outside the int
            // range, this stub narrows it silently with intValue().
            if (type == int.class || type == Integer.class) return n.intValue();
            if (type == double.class || type == Double.class) return n.doubleValue();
            if (type == float.class || type == Float.class) return n.floatValue();
            if (type == Object.class || type == Number.class) return n;
        } else if (type == Object.class || type.isInstance(v) || type == boolean.class && v instanceof Boolean) {
            return v;
        } else if (v instanceof Map && !type.isPrimitive() && !type.getName().startsWith("java.")) {
            return toBean((Map<?, ?>) v, type);
        }
        // The real client throws DatabaseException when a conversion fails; this stub throws
        // IllegalArgumentException here and in toBean.
        throw new IllegalArgumentException("Failed to convert a value of type " + v.getClass().getName() + " to " + type.getName());
    }

    private static Object toBean(Map<?, ?> map, Class<?> type) {
        Object bean;
        try {
            bean = type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Class " + type.getName() + " does not define a no-argument constructor.", e);
        }
        for (Map.Entry<?, ?> e : map.entrySet()) {
            String property = String.valueOf(e.getKey());
            try {
                if (!set(bean, type, property, e.getValue())) {
                    android.util.Log.w("ClassMapper", "No setter/field for " + property + " found on class " + type.getName());
                }
            } catch (ReflectiveOperationException ex) {
                throw new IllegalArgumentException(ex);
            }
        }
        return bean;
    }

    private static boolean set(Object bean, Class<?> type, String property, Object v) throws ReflectiveOperationException {
        for (Method m : type.getMethods()) {
            if (m.getName().startsWith("set") && m.getParameterCount() == 1 && property.equals(propertyName(m.getName(), "set"))) {
                m.invoke(bean, convert(v, m.getParameterTypes()[0]));
                return true;
            }
        }
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (!f.getName().equals(property) || Modifier.isStatic(f.getModifiers())) {
                    continue;
                }
                if (Modifier.isPublic(f.getModifiers()) || hasGetter(type, property)) {
                    f.setAccessible(true);
                    f.set(bean, convert(v, f.getType()));
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean hasGetter(Class<?> type, String property) {
        for (Method m : type.getMethods()) {
            if (m.getParameterCount() == 0 && m.getDeclaringClass() != Object.class
                    && (property.equals(propertyName(m.getName(), "get")) || property.equals(propertyName(m.getName(), "is")))) {
                return true;
            }
        }
        return false;
    }

    private static String propertyName(String method, String prefix) {
        if (!method.startsWith(prefix) || method.length() == prefix.length()) {
            return null;
        }
        char[] chars = method.substring(prefix.length()).toCharArray();
        for (int i = 0; i < chars.length && Character.isUpperCase(chars[i]); i++) {
            chars[i] = Character.toLowerCase(chars[i]);
        }
        return new String(chars);
    }
}
