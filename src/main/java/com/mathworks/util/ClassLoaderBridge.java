package com.mathworks.util;

/**
 * Finds classes by name through the context class loader, falling back to this library's own.
 */
public final class ClassLoaderBridge {

    private ClassLoaderBridge() {
    }

    public static Class<?> findClass(String className) throws ClassNotFoundException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {
            return Class.forName(className, true, loader != null ? loader : ClassLoaderBridge.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            return Class.forName(className);
        }
    }
}
