/*
 * Finds public accessor methods by building "get" or "set" plus the capitalized attribute name,
 * and calls them on MappedEntity instances. Callers first get Method objects from the two lookup
 * methods, then pass them to invokeGetter or invokeSetter. Every failure is logged under TAG and
 * rethrown as the unchecked ReflectionException.
 */
package com.bralelio.util;

import android.util.Log;

import com.bralelio.persistence.mapping.MappedEntity;

import java.lang.reflect.Method;

/**
 * Provides helper methods for finding and invoking getters and setters on mapped entities.
 */
public class ReflectionHelper {

    private static final String TAG = "BralelioReflectionHelper";

    /**
     * For example, attribute "name" becomes "getName", looked up with no parameters among public
     * methods, inherited ones included.
     */
    public static Method getDeclaredGetter(Class<?> clazz, String attribute) {
        // The placeholder keeps the log message meaningful if capitalize throws before the real
        // name is assigned.
        String methodName = "unknown";

        try {
            methodName = "get" + StringUtils.capitalize(attribute);
            return clazz.getMethod(methodName);
        } catch (Exception ex) {
            Log.e(TAG, String.format("error finding %s on class %s", methodName, clazz.getName()), ex);
            throw new ReflectionException(ex);
        }
    }

    public static Method getDeclaredSetter(Class<?> clazz, String attribute) {
        String methodName = "unknown";
        Method[] allMethods;

        try {
            methodName = "set" + StringUtils.capitalize(attribute);

            allMethods = clazz.getMethods();
            Class<?> fieldClass = null;
            // The first public method with the matching name decides the parameter type, so later
            // overloads are never considered.
            for (Method method : allMethods) {
                if (method.getName().equals(methodName)) {
                    Class<?>[] parameterTypes = method.getParameterTypes();
                    // A same-named method with zero or several parameters aborts the lookup, and
                    // that failure is wrapped like any other.
                    if (parameterTypes == null || parameterTypes.length == 0 || parameterTypes.length > 1)
                        throw new Exception("MappedEntity setters can only take 1 parameter");

                    fieldClass = parameterTypes[0];
                    break;
                }
            }

            return clazz.getMethod(methodName, fieldClass);
        } catch (Exception ex) {
            Log.e(TAG, String.format("error finding %s on class %s", methodName, clazz.getName()), ex);
            throw new ReflectionException(ex);
        }
    }

    public static Object invokeGetter(MappedEntity mappedEntity, Method getter) {
        Object result = null;
        try {
            // A null argument array means the getter is called with no arguments.
            return getter.invoke(mappedEntity, (Object[]) null);
        } catch (Exception ex) {
            Log.e(TAG, String.format("error invoking %s on class %s", getter.getName(), mappedEntity.getClass().getName()), ex);
            throw new ReflectionException(ex);
        }
    }

    public static void invokeSetter(MappedEntity mappedEntity, Method setter, Object val) {
        // A null value leaves the entity untouched, and the setter is not invoked.
        if (val == null) {
            return;
        }
        try {
            Class<?>[] parameterTypes = setter.getParameterTypes();
            // The setter runs only if the value's runtime class equals the parameter type exactly,
            // otherwise nothing happens. An Integer for an int parameter is skipped this way, and
            // so is an ArrayList for a List parameter.
            if (parameterTypes[0] == val.getClass()) setter.invoke(mappedEntity, val);
        } catch (Exception ex) {
            Log.e(TAG, String.format("error setting %s with value %s on class %s", setter.getName(), val, mappedEntity.getClass().getName()),
                    ex);
            throw new ReflectionException(ex);
        }
    }

    public static class ReflectionException extends RuntimeException {

        public ReflectionException(Throwable throwable) {
            super(throwable);
        }
    }
}
