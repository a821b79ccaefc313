package io.aether.utils;

import io.aether.logger.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * A generic utility to discover and execute static initializers for classes listed in resource files.
 * <p>
 * This mechanism is used to automatically register modules or components without requiring manual configuration.
 * A module can be activated simply by providing a resource file (e.g., "MyModule.autorun") containing
 * the fully qualified name of the class with the static initializer to be run.
 */
public class ModuleAutoRun {
    /**
     * Matched as a suffix on root-level names only; directory listings lowercase the file name
     * before matching.
     */
    private final static String AUTO_RUN_FILE_EXTENSION = ".autorun";
    /**
     * This class's own resource; its URL protocol tells whether the class was loaded from a JAR.
     */
    private static final String DUMMY_RESOURCE_NAME = "io/aether/utils/ModuleAutoRun.class";

    /**
     * This block is responsible for finding and executing all module autorun files on the classpath.
     * It uses a hybrid scanning strategy:
     * <ol>
     *     <li>It first tries a JAR-based scan, which is efficient for applications running from a single "fat JAR".</li>
     *     <li>If that finds nothing (e.g., during development in an IDE with `target/classes` on the classpath),
     *         it falls back to a full classpath scan using `System.getProperty("java.class.path")`.</li>
     * </ol>
     */
    static {
        // A set, so a URL found more than once is processed once. Iteration order is unspecified,
        // so modules start in no defined order.
        Set<URL> autorunUrls = new HashSet<>();

        // 1. Try to scan the running JAR, if applicable (for production/fat-jar builds).
        try {
            // Covers failures outside the scanner's own catch.
            autorunUrls.addAll(scanJarForAutorunFiles(AUTO_RUN_FILE_EXTENSION));
        } catch (Exception e) {
            Log.error("Error during JAR-based classpath scan.", e);
        }

        // 2. If the JAR scan yielded no results, fall back to the standard classpath scan.
        //    This is the primary mechanism for development environments like IDEs.
        if (autorunUrls.isEmpty()) {
            // Runs only when the JAR scan found nothing, so a single root autorun file in the JAR
            // suppresses this scan entirely.
            try {
                autorunUrls.addAll(scanClassPathForAutorunFiles(AUTO_RUN_FILE_EXTENSION));
            } catch (Exception e) {
                Log.error("Error during java.class.path fallback scan.", e);
            }
        }

        Log.info("Found $size module autorun resources.", "size", autorunUrls.size());

        // 3. Process the discovered autorun files by loading their specified classes.
        for (URL resourceUrl : autorunUrls) {
            // Declared outside the try so the catch can report it; still null if reading failed.
            String className = null;
            try (InputStream inputStream = resourceUrl.openStream();
                 BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
                // Only the first line is used; an empty or blank file is skipped without a log
                // entry.
                className = reader.readLine();
                if (className != null && !className.trim().isEmpty()) {
                    className = className.trim();
                    // Load the class by its name. This action itself is what causes the static
                    // initializer of the target class to be executed.
                    Log.info("Initializing auto-run module: $className", "className", className.substring(className.lastIndexOf('.') + 1), "uri", resourceUrl);
                    // Class.forName initializes the class, running its static initializer once; a
                    // failure is logged and the remaining files still load.
                    Class.forName(className);
                }
            } catch (Exception e) {
                Log.error("Failed to load autorun class $className from $resourceUrl", e, "className", className, "resourceUrl", resourceUrl);
            }
        }
    }

    /**
     * Scans a JAR file on the classpath for resources matching a given extension.
     * It works by locating this class's own dummy resource within a JAR.
     *
     * @param extension The file extension to search for (e.g., ".autorun").
     * @return A set of URLs pointing to the found resources.
     */
    private static Set<URL> scanJarForAutorunFiles(String extension) {
        final Set<URL> resultUrls = new HashSet<>();
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        URL classUrl = classLoader.getResource(DUMMY_RESOURCE_NAME);

        // Classes run from a directory have a "file" URL, so this returns empty and the class path
        // fallback runs.
        if (classUrl == null || !"jar".equals(classUrl.getProtocol())) {
            return resultUrls; // Not running from a JAR or the dummy class is missing.
        }

        try {
            JarURLConnection jarConnection = (JarURLConnection) classUrl.openConnection();
            JarFile jarFile = jarConnection.getJarFile();
            Enumeration<JarEntry> entries = jarFile.entries();

            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                String name = entry.getName();
                // Check if the entry matches our criteria: correct extension and is in the root.
                if (name.endsWith(extension) && name.indexOf('/') == -1) {
                    // Resolved by name through the class loader, which returns the first match on
                    // the class path; same-named files in later entries are not reached.
                    URL entryUrl = classLoader.getResource(name);
                    if (entryUrl != null) {
                        resultUrls.add(entryUrl);
                    }
                }
            }
        } catch (Exception e) {
            Log.warn("Failed to scan the running JAR for resources.", e);
        }
        return resultUrls;
    }

    /**
     * A fallback scanner that searches all paths in the `java.class.path`.
     * This is essential for running within IDEs or during development, where resources
     * are in directories (`target/classes`) instead of JARs.
     *
     * @param extension The file extension to search for (e.g., ".autorun").
     * @return A set of URLs pointing to the found resources.
     */
    private static Set<URL> scanClassPathForAutorunFiles(String extension) {
        final Set<URL> resultUrls = new HashSet<>();
        try {
            ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
            String classpath = System.getProperty("java.class.path");
            // Separator is ":" on Unix-like systems and ";" on Windows.
            String[] pathElements = classpath.split(System.getProperty("path.separator"));

            for (String element : pathElements) {
                File elementFile = new File(element);
                // Nonexistent class path entries are skipped.
                if (!elementFile.exists()) continue;

                // If the classpath element is a JAR, scan its contents.
                if (element.toLowerCase().endsWith(".jar")) {
                    try (JarFile jar = new JarFile(elementFile)) {
                        Enumeration<JarEntry> entries = jar.entries();
                        while (entries.hasMoreElements()) {
                            JarEntry entry = entries.nextElement();
                            String name = entry.getName();
                            if (name.endsWith(extension) && name.indexOf('/') == -1) {
                                URL entryUrl = classLoader.getResource(name);
                                if (entryUrl != null) {
                                    resultUrls.add(entryUrl);
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.warn("Failed to scan JAR file: " + element, e);
                    }
                    // If the classpath element is a directory, scan its files.
                } else if (elementFile.isDirectory()) {
                    // Lists only direct children, not subdirectories; listFiles returns null on
                    // I/O error.
                    File[] files = elementFile.listFiles((dir, name) -> name.toLowerCase().endsWith(extension));
                    if (files != null) {
                        for (File file : files) {
                            // Getting the resource name relative to the classpath root.
                            // For files in the root of `target/classes`, the name is just the file name.
                            URL fileUrl = classLoader.getResource(file.getName());
                            if (fileUrl != null) {
                                resultUrls.add(fileUrl);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.error("Error during full classpath scan for extension: " + extension, e);
            // Any failure here, such as an unset java.class.path, discards partial results.
            return Collections.emptySet();
        }
        return resultUrls;
    }

    /**
     * A dummy method that can be called from other modules to ensure that this class
     * is loaded, thereby triggering the static initializer that performs the scan.
     *
     * @param moduleName A name for the calling module; not used.
     */
    public static void initialize(String moduleName) {
        // This method is empty. Its only purpose is to be called
        // to force the static block above to execute.
    }
}
