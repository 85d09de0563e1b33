/*
 * Passes a user id and custom keys to Firebase Crashlytics through reflection, so the library is
 * looked up only at run time. When its class is not on the classpath, the lookup prints the stack
 * trace and returns null, and both setters then do nothing. Other reflection failures reach the
 * caller as the declared checked exceptions.
 */
package com.obrovio.core.globals;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Crashlytics {
    public static void setUserId(String id)  throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Object instance = getFirebaseCrashlyticsInstance();
        if(instance != null) {
            Method method = instance.getClass().getMethod("setUserId", String.class);
            method.invoke(instance, id);
        }
    }

    public static void setCustomKey(String key, String value) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Object instance = getFirebaseCrashlyticsInstance();
        if(instance != null) {
            Method method = instance.getClass().getMethod("setCustomKey", String.class, String.class);
            method.invoke(instance, key, value);
        }
    }

    private static Object getFirebaseCrashlyticsInstance() throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        Object result = null;
        try {
            Class<?> crashlyticsClass = Class.forName("com.google.firebase.crashlytics.FirebaseCrashlytics");
            Method getInstanceMethod = crashlyticsClass.getMethod("getInstance");
            // getInstance is static, so invoke takes null as its target.
            result = getInstanceMethod.invoke(null);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        return result;
    }
}
