package com.vmware.dbcc.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Copies a folder of class path resources, from the DBCC jar or from the classes folder, into a
 * folder on disk.
 */
public class ExtractResourcesFromJar {

    /**
     * Copies every file of the resource folder {@code folder} (such as Constants.DBCC_HTML_CSS_PATH) found beside
     * {@code clazz} into {@code destFolder}.
     *
     * @param clazz class whose jar or classes folder holds the resources
     * @param folder resource folder, ending with '/'
     * @param destFolder destination folder
     * @throws IOException
     * @throws URISyntaxException
     */
    public static void extractResources(Class<?> clazz, String folder, File destFolder)
            throws IOException, URISyntaxException {
        File source = new File(clazz.getProtectionDomain().getCodeSource().getLocation().toURI());
        if (source.isDirectory()) {
            File[] files = new File(source, folder).listFiles();
            if (files == null) {
                return;
            }
            for (File file : files) {
                if (file.isFile()) {
                    Files.copy(file.toPath(), new File(destFolder, file.getName()).toPath(),
                            StandardCopyOption.REPLACE_EXISTING);
                }
            }
            return;
        }
        try (JarFile jar = new JarFile(source)) {
            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                if (!entry.isDirectory() && entry.getName().startsWith(folder)) {
                    String name = entry.getName().substring(folder.length());
                    try (InputStream in = jar.getInputStream(entry)) {
                        Files.copy(in, new File(destFolder, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
    }
}
