// Stand-in for the maker's com.ixravio.system library (reflection helpers).
package com.ixravio.system.util.lang;

/**
 * Loads and instantiates classes through their no-argument constructor.
 */
public final class ClassAssistant {
    private ClassAssistant() {
    }

    public static Object instantiateClass(String className, ClassLoader loader) throws Exception {
        return instantiateClass(Class.forName(className, true, loader));
    }

    public static Object instantiateClass(Class<?> type) throws Exception {
        return type.getDeclaredConstructor().newInstance();
    }
}
