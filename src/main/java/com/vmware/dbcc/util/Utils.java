package com.vmware.dbcc.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Helpers shared by the DBCC client and its operations: class loading, output files, resources
 * and connection URLs.
 */
public class Utils {

    /**
     * The loader through which Liquibase finds the JDBC drivers and the DBCC resources, all of
     * which sit on the DBCC class path.
     *
     * @return class loader of the DBCC classes
     */
    public static ClassLoader configureClassLoader() {
        return Utils.class.getClassLoader();
    }

    /**
     * Opens a UTF-8 writer on the given file, replacing its content.
     *
     * @param path output file
     * @return writer
     * @throws IOException
     */
    public static Writer getOutputWriter(String path) throws IOException {
        return new OutputStreamWriter(new FileOutputStream(path), Constants.DBCC_HTML_TEMPLATE_ENCODING);
    }

    /**
     * Builds the JDBC URL of the given database type from the Constants URL templates.
     *
     * @param host database host
     * @param port database port
     * @param name database name, or the database file for sqlite
     * @param type postgresql, oracle, mssql, sqlserver or sqlite
     * @return the URL, or null for any other type
     */
    public static String createDBUrl(String host, String port, String name, String type) {
        switch (type.toLowerCase()) {
            case QueryConstants.DBCC_DB_POSTGRES:
                return String.format(Constants.POSTGRES_JDBC_CONNECTION_URL, host, port, name);
            case QueryConstants.DBCC_DB_ORACLE:
                return String.format(Constants.ORACLE_JDBC_CONNECTION_URL, host, port, name);
            case "mssql":
            case QueryConstants.DBCC_DB_SQLSERVER:
                return String.format(Constants.MSSQL_JDBC_CONNECTION_URL, host, port, name);
            case "sqlite":
                return String.format(Constants.SQLITE_JDBC_CONNECTION_URL, name);
            default:
                return null;
        }
    }

    /**
     * Copies the class path resource {@code resourceFolder/fileName} into {@code destFolder},
     * replacing an older copy.
     *
     * @param resourceFolder resource folder on the class path
     * @param fileName resource file name
     * @param destFolder destination folder
     * @throws IOException
     */
    public static void copyFile(String resourceFolder, String fileName, File destFolder) throws IOException {
        String resource = resourceFolder + "/" + fileName;
        try (InputStream in = configureClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                throw new FileNotFoundException("Resource not found: " + resource);
            }
            Files.copy(in, new File(destFolder, fileName).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    public static boolean isWindows() {
        return System.getProperty("os.name").toLowerCase().startsWith("windows");
    }
}
