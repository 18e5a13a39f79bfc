/*
 * Looks up a method by name and parameter types on the target's runtime class or any superclass,
 * private and protected ones included, makes it accessible and calls it. callWithDefault and both
 * tryInvoke overloads go through the same private find. Any lookup or invocation failure turns
 * into the default value or into nothing.
 */
package com.garlavo.android.common.components.view;

import java.lang.reflect.Method;

/**
 * Calls methods that may be missing or hidden on some platform versions; failures are swallowed.
 */
final class ReflectionUtils {

    private ReflectionUtils() {
    }

    /**
     * @return the int that the no-argument method returns, or def when it cannot be called.
     */
    static int callWithDefault(Object target, String method, int def) {
        try {
            // The cast and unboxing through Integer send a void method (null) or a non-int result
            // into the catch, so those give def.
            return (Integer) find(target, method, new Class<?>[0]).invoke(target);
        } catch (Exception e) {
            return def;
        }
    }

    static void tryInvoke(Object target, String method) {
        tryInvoke(target, method, new Class<?>[0], new Object[0]);
    }

    static void tryInvoke(Object target, String method, Class<?>[] types, Object[] args) {
        try {
            find(target, method, types).invoke(target, args);
        } catch (Exception e) {
            // not available here
        }
    }

    /**
     * Looks the method up in the target's class and its superclasses.
     */
    private static Method find(Object target, String name, Class<?>[] types) throws NoSuchMethodException {
        // getDeclaredMethod sees only a class's own methods, so the walk goes upward; the match
        // nearest the runtime class wins.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod(name, types);
                // Needed to call non-public methods.
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException e) {
                // try the superclass
            }
        }
        throw new NoSuchMethodException(name);
    }
}
