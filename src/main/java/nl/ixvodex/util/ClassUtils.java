package nl.ixvodex.util;

public final class ClassUtils {
    private ClassUtils() {
    }

    /**
     * Loads and initializes the named class through classLoader.
     */
    public static Class<?> loadClass(ClassLoader classLoader, String name) throws ClassNotFoundException {
        return Class.forName(name, true, classLoader);
    }
}
