package nl.ixvodex.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Driver;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Loads classes from the jar files in one directory. Drivers created from its classes are cached
 * per loader in {@link #getLoadedDrivers()}.
 */
public class BinDirClassLoader extends URLClassLoader {
    private final Map<Class<? extends Driver>, Driver> loadedDrivers = new ConcurrentHashMap<>();

    public BinDirClassLoader(File dir, ClassLoader parent) throws MalformedURLException {
        super(getJarUrls(dir), parent);
    }

    private static URL[] getJarUrls(File dir) throws MalformedURLException {
        File[] jars = dir.listFiles((d, name) -> name.toLowerCase().endsWith(".jar"));
        if (jars == null) return new URL[0];
        URL[] urls = new URL[jars.length];
        for (int i = 0; i < jars.length; i++)
            urls[i] = jars[i].toURI().toURL();
        return urls;
    }

    /**
     * The mutable driver cache of this loader.
     */
    public Map<Class<? extends Driver>, Driver> getLoadedDrivers() {
        return loadedDrivers;
    }
}
