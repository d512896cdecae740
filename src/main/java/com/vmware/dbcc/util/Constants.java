/*
 * Shared string settings: resource paths for the HTML report templates and for the VC database SQL
 * and schema files, file-name patterns, JDBC and offline connection URL patterns, query-matching
 * regular expressions and the list of database type names.
 */
package com.vmware.dbcc.util;

public class Constants {

    public static String DBCC_HTML_JS_PATH = "dbcc/output/html/templates/template1/js/";
    public static String DBCC_HTML_CSS_PATH = "dbcc/output/html/templates/template1/css/";
    public static String DBCC_HTML_FONT_PATH = "dbcc/output/html/templates/template1/fonts/";
    public static String DBCC_HTML_TEMPLATE_VERSION = "2.3.23";
    public static String DBCC_HTML_TEMPLATE_ENCODING = "UTF-8";
    public static String DBCC_HTML_TEMPLATE_PATH = "/dbcc/output/html/templates/template1";
    public static String DBCC_HTML_TEMPLATE_NAME = "dbcc.ftl";
    public static String DBCC_RESOURCES_DB_PATH = "dbcc/vc/sql/vcdb";
    public static String DBCC_RESOURCES_SCHEMA_PATH = "dbcc/vc/schema";
 
    /**
     * The two %s slots are filled in order, and the GA and CU patterns differ only in their
     * suffix.
     */
    public static String DBCC_VCDB_GA_SCHEMA = "vc_%s_%s_GA.json";
    public static String DBCC_VCDB_CU_SCHEMA = "vc_%s_%s_CU.json";
    public static String DBCC_SQLLITE_DB_NAME = "vcdb.sqlite";
    public static String ORACLE_JDBC_CONNECTION_URL = "jdbc:oracle:thin:@%s:%s:%s";
    /**
     * Only host, port and database vary, because the instance name is fixed to SQLEXPRESS. The
     * doubled backslash becomes one backslash in the URL.
     */
    public static String MSSQL_JDBC_CONNECTION_URL = "jdbc:sqlserver://%s\\SQLEXPRESS:%s;database=%s";
    public static String POSTGRES_JDBC_CONNECTION_URL = "jdbc:postgresql://%s:%s/%s";
    public static String SQLITE_JDBC_CONNECTION_URL = "jdbc:sqlite:%s";
    public static String OFFLINE_DB_CONNECTION_URL = "offline:%s?snapshot=%s";
    
    /**
     * With default flags these match case-sensitively and need the keyword to be followed by a
     * space. Also, '.' does not cross line breaks.
     */
    public static String DBCC_SELECT_QUERY_PATTERN = "\\s*select .*" ;
    public static String DBCC_DELETE_QUERY_PATTERN = "\\s*delete from .*" ;
    
   
    
    /**
     * The list holds both "mssql" and "sqlserver" as names.
     */
    public static String[] DBCC_SUPPORTED_DB_TYPES = new String[]{"postgresql","oracle","mssql","sqlserver"};
    public static final String PASSWORD = "<PASSWORD_PLACEHOLDER>";

}
