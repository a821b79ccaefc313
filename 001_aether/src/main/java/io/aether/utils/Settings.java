/*
 * Looks up configuration by key, first in an in-memory map, then in system properties, then in
 * environment variables. The map is filled once at class load from each aether.config file found
 * in a classpath directory, and set can change it later, so values put there take precedence over
 * the JVM and process environment. The accessors differ only in how they treat a missing key: they
 * throw, return false, return null or return a default.
 */
package io.aether.utils;

import io.aether.logger.Log;
import io.aether.utils.interfaces.AFunction;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Loads all keys from "aether.config" files found on the classpath.
 */
public final class Settings {

    private static final Map<String, Object> data = new ConcurrentHashMap<>();

    static {
        String classpath = System.getProperty("java.class.path");
        // A JAR entry gives a File that is not a directory, so its aether.config never exists and
        // loadFile skips it; only directory entries contribute.
        String[] cps = classpath.split(File.pathSeparator);
        for (String s : cps) {
            File f = new File(s);
            loadFile(new File(f, "aether.config"));
        }
    }

    public static String getr(String k) {
        String val = getString(k);
        if (val == null) {
            throw new IllegalStateException("Key is not found: " + k);
        }
        return val;
    }

    public static boolean check(String k, Object checkValue) {
        String v = getString(k);
        if (v == null) {
            return false;
        }
        // The comparison is text-based and case-insensitive; for example, check("debug", true)
        // matches a stored "TRUE".
        String v2 = String.valueOf(checkValue);
        return v.equalsIgnoreCase(v2);
    }

    public static <T> T parse(String k, AFunction<String, T> parser) {
        String r = getString(k);
        // A missing key returns null without calling the parser.
        if (r == null) return null;
        return parser.apply(r);
    }

    /**
     * Retrieves a value as a String.
     *
     * @param key The key to retrieve the value for.
     * @return The string representation of the value, or null if the key is not found.
     */
    public static String getString(String key) {
        // Check in-memory data first
        Object val = data.get(key);
        if (val != null) return String.valueOf(val);

        // Check system properties
        val = System.getProperty(key);
        if (val != null) return String.valueOf(val);

        // Check environment variables
        val = System.getenv().get(key);
        return val == null ? null : String.valueOf(val);
    }

    public static <T> T get(String key) {
        Object val = data.get(key);
        // No conversion happens: the raw object is cast to the caller's type, so a value read from
        // a config file arrives as a String.
        if (val != null) return RU.cast(val);
        val = System.getProperty(key);
        if (val != null) return RU.cast(val);
        val = System.getenv().get(key);
        return RU.cast(val);
    }

    public static void set(String key, Object val) {
        data.put(key, val);
    }

    private static void loadFile(File f) {
        if (!f.exists()) {
            return;
        }
        try (BufferedReader br = new BufferedReader(new FileReader(f))) {
            for (String line; (line = br.readLine()) != null; ) {
                int i = line.indexOf("=");
                // Lines without a key/value separator (e.g. blank lines) are skipped
                if (i < 0) continue;
                // The line is split at the first '=' only, so "url=a=b" stores key "url" with
                // value "a=b", and neither side is trimmed.
                String key = line.substring(0, i);
                String value = line.substring(i + 1);
                // Later files and later lines override earlier ones for the same key, with a
                // warning.
                Object old = data.put(key, value);
                if (old != null) {
                    Log.warn("Already setting [$key]: new($value), old($oldValue)", "key", key, "value", value, "oldValue", old);
                }
            }
        } catch (IOException e) {
            RU.error(e);
        }
    }

    public static int getString(String key, int defaultValue) {
        try {
            String val = getString(key);
            if (val == null) return defaultValue;
            // An absent or non-numeric value falls back to defaultValue.
            return Integer.parseInt(val);
        } catch (Exception e) {
        }
        return defaultValue;
    }
}
