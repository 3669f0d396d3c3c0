package com.cyridor.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Reads a whole text file or class path resource into a string.
 */
public class StringLoader {

    /**
     * Throws IOException if the file is missing or unreadable, or if the encoding is unknown.
     */
    public static String fromFile(String path, String encoding) throws IOException {
        return new String(Files.readAllBytes(Paths.get(path)), encoding);
    }

    /**
     * Looks the path up on the context class loader, as PropertiesLoader does. A missing resource
     * throws IOException.
     */
    public static String fromResource(String path, String encoding) throws IOException {
        InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream(path);
        if (is == null) {
            throw new IOException("Resource not found: " + path);
        }
        try {
            return new String(is.readAllBytes(), encoding);
        } finally {
            is.close();
        }
    }
}
