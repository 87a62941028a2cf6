package nl.ixvodex.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public final class FileUtils {
    private FileUtils() {
    }

    /**
     * The text after the last '.', e.g. "dbz" for "a.dbz"; null when there is none.
     */
    public static String getFileExt(String name) {
        int i = name.lastIndexOf('.');
        return i == -1 ? null : name.substring(i + 1);
    }

    /**
     * The size of a file, or the total size of the files below a directory.
     */
    public static long size(File file) throws IOException {
        if (!file.isDirectory()) return Files.size(file.toPath());
        File[] files = file.listFiles();
        if (files == null) throw new IOException("Cannot list " + file);
        long total = 0;
        for (File f : files)
            total += size(f);
        return total;
    }
}
