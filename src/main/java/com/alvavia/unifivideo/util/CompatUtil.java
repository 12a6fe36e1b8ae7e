package com.alvavia.unifivideo.util;

import java.lang.reflect.Method;

import timber.log.Timber;

/**
 * Calls methods that older framework versions may lack.
 */
public class CompatUtil {

    /**
     * The public method without parameters of that name, or null when the class has none.
     */
    public static Method getMethod(Class<?> clazz, String name) {
        try {
            return clazz.getMethod(name);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    /**
     * The method's result, or null when the call failed.
     */
    public static Object invoke(Method method, Object receiver, Object... args) {
        try {
            return method.invoke(receiver, args);
        } catch (Exception e) {
            Timber.w(e, "Could not call %s.", method.getName());
            return null;
        }
    }

    private CompatUtil() {
    }
}
