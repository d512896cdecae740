/*
 * SQL text templates for checking and repairing a VC database, plus the column names and aliases
 * that callers use to read their results. Most contain %s slots that are filled by position when
 * formatted. Inside a template, %% yields a literal percent sign. Templates without slots write
 * SQL wildcards as a plain %.
 */
package com.vmware.dbcc.util;

public class QueryConstants {
    
    /**
     * These three names are also entries of Constants.DBCC_SUPPORTED_DB_TYPES.
     */
    public static final String DBCC_DB_SQLSERVER = "sqlserver";
    public static final String DBCC_DB_POSTGRES = "postgresql";
    public static final String DBCC_DB_ORACLE = "oracle";
    
    public static final String DBCC_APP_QUERIES = "QUERIES";
    public static final String DBCC_APP_INFO = "INFO";
    public static final String DBCC_APP_QUERY = "QUERY";
    
    /**
     * SEQNAME, TABLENAME and SEQCOL match the aliases in DBCC_POSTGRES_SERIAL_SEQ.
     */
    public static final String DBCC_SEQ_TABLE_NAME = "TABLENAME";
    public static final String DBCC_SEQ_SEQCOL = "SEQCOL";
    public static final String DBCC_SEQ_SEQNAME = "SEQNAME";
    public static final String DBCC_SEQ_VERSION = "VERSION";
    public static final String DBCC_SEQ_DBTYPE = "DBTYPE";
    
    public static final String DBCC_COL_ID = "ID";
    
    public static final String DBCC_PK_TABLE = "PK_TABLE";
    public static final String DBCC_PK_COLUMN = "PK_COLUMN";
    public static final String DBCC_PK_NAME = "PK_NAME";
    
    
    /**
     * The slots take a label echoed as TableName, the table, and the group-by column list. The
     * query yields one row per key value that occurs more than once, and no rows if the key is
     * unique.
     */
    public static final String DBCC_FIND_DUPLICATES = "SELECT '%s' as TableName ,count(*) as DUPCOUNT FROM %s  GROUP BY %s HAVING ( COUNT(*) > 1 )";
    public static final String DBCC_FIND_BAD_TOAST = "SELECT %s FROM %s ";
    public static final String DBCC_COUNT_QUERY = "Select count(*) as COUNT from %s";
    /**
     * Uses LIMIT/OFFSET syntax, so the offset slot picks a single row by its position.
     */
    public static final String DBCC_OFFSET_QUERY = "SELECT %s FROM %s LIMIT 1 offset %s"; 
    /**
     * The slots take two label parts joined by '#', then the child table, the parent table, and a
     * join condition that must refer to the aliases child and parent. Because of HAVING COUNT(*)
     * >= 1, the query returns no row when there are no orphans.
     */
    public static final String DBCC_FIND_ORPHANS = "SELECT '%s#%s' as Tablename , COUNT(*) AS  ORACOUNT FROM %s child WHERE NOT EXISTS( SELECT 1 FROM %s parent WHERE %s)  HAVING COUNT(*) >=1";
    public static final String DBCC_DELETE_ORPHANS = "DELETE FROM %s child WHERE NOT EXISTS( SELECT 1 FROM %s parent WHERE %s)";
    /**
     * These must run in order: copy the distinct rows into DBCC_TEMP, empty the table, copy the
     * rows back, then drop DBCC_TEMP. Only rows identical in every column collapse. If a step
     * fails after the truncate, the rows exist only in DBCC_TEMP, and a leftover DBCC_TEMP makes
     * the first step fail on the next run.
     */
    public static final String[] DBCC_DELETE_DUPLICATES = new String[] {"CREATE TABLE DBCC_TEMP AS (SELECT DISTINCT * FROM %s)", "TRUNCATE TABLE %s", "INSERT INTO %s (SELECT * FROM DBCC_TEMP)", "DROP TABLE DBCC_TEMP"};
    public static final String DBCC_PK_REPAIR_DUPLICATES = "ALTER TABLE %s  ADD CONSTRAINT %s PRIMARY KEY (%s)";
    public static final String DBCC_FK_REPAIR_DUPLICATES = "ALTER TABLE %s  ADD CONSTRAINT %s FOREIGN KEY (%s) REFERENCES %s (%s) ";
    
    /**
     * '%%%s%%' formats to a LIKE '%<arg>%' substring match; e.g. version 6.5 gives LIKE '%6.5%'.
     * The first slot completes the table name DBCC_PK_<arg>.
     */
    public static final String DBCC_GET_PK_TABLES_COLS = "SELECT PK_NAME,PK_TABLE,PK_COLUMN FROM DBCC_PK_%s WHERE VC_VERSION  LIKE '%%%s%%'";
    /**
     * The IN slot takes a ready-made list of quoted table names.
     */
    public static final String DBCC_GET_PK_TABLES = "SELECT PK_NAME,PK_TABLE,PK_COLUMN FROM DBCC_PK_%s WHERE VC_VERSION  LIKE '%%%s%%' AND PK_TABLE IN(%s) ";
    public static final String DBCC_GET_FK_TABLES_COLS = "SELECT * FROM DBCC_FK_%s WHERE VC_VERSION  LIKE '%%%s%%'";
    
    public static final String DBCC_FK_TABLE = "FK_TABLE";
    public static final String DBCC_FK_COLUMN = "FK_COLUMN";
    public static final String DBCC_FK_NAME = "FK_NAME";
    public static final String DBCC_FK_DELETE_RULE = "DELETE_RULE";
    public static final String DBCC_FK_UPDATE_RULE = "UPDATE_RULE";
    
    /**
     * The aliases INFO and QUERIES match DBCC_APP_INFO and DBCC_APP_QUERIES, and rows come back in
     * query_order.
     */
    public static final String DBCC_GET_QUERIES = "SELECT  SUB_QUERY_VAL AS INFO, QUERIES FROM DBCC_APP_QUERIES A, DBCC_APP_MAP B WHERE B.APP_NAME='%s' and A.QUERY_VAL = B.QUERY_VAl ORDER BY query_order";
    
    public static final String DBCC_GET_SEQ_TABLES = "SELECT * FROM DBCC_VCDB_SEQ_TABLES A ,DBCC_VCDB_SEQ_MAP  B WHERE  A.TABLENAME = B.TABLENAME AND B.VCDB  = '%s'";
    
    /**
     * Pairs each sequence with the columns whose default contains its name, limited to defaults
     * like nextval...surr_key_seq.
     */
    public static final String DBCC_POSTGRES_SERIAL_SEQ = "SELECT A.sequence_name as SEQNAME,B.table_name as TABLENAME, B.column_name as SEQCOL FROM information_schema.sequences A, information_schema.columns B WHERE substring(B.column_default,position(A.sequence_name in B.column_default),length(A.sequence_name))=A.sequence_name AND B.column_default LIKE 'nextval%surr_key_seq%'";
    
    
    /**
     * The SQL Server query reads the stored ID without changing it. The Postgres NEXTVAL advances
     * the sequence, so each run uses up a value.
     */
    public static final String DBCC_NEXT_SEQUENCE_SQLSERVER = "select ID from VPX_SEQUENCE where NAME = '%s'";
    public static final String DBCC_NEXT_SEQUENCE_POSTGRES = "SELECT NEXTVAL( '%s') AS NEXTVAL";
    /**
     * The slots take a table label, a sequence label, the column for MIN, the column for MAX, a
     * next-value expression, the column again, and the table. PERCENTUSED divides by the int
     * maximum, and the .0 forces decimal division; e.g. a MAX of 1073741823 gives about 50.0.
     */
    public static final String DBCC_SEQUENCE_QUERY = "SELECT '%s' AS TABLE_NAME, '%s' AS SEQENCE_NAME,MIN(%s) AS FIRSTSEQ,MAX(%s) AS CURRENTSEQ, %s  AS NEXTSEQ,(MAX(%s)/2147483647.0)*100 as PERCENTUSED FROM %s";
    
    /**
     * The ANSI variants read information_schema, while the others read Oracle's all_constraints
     * using the codes P and F. The all-tables forms have no slot and match a lower-case or an
     * upper-case vpx prefix respectively.
     */
    public static final String DBCC_KEYS_TABLES_ANSI ="select constraint_name ,constraint_type , table_name  from information_schema.table_constraints where (constraint_type ='PRIMARY KEY' or constraint_type='FOREIGN KEY') and table_name in (%s) ";
    public static final String DBCC_KEYS_ALL_TABLES_ANSI = "select constraint_name,constraint_type, table_name  from information_schema.table_constraints where  (constraint_type='PRIMARY KEY' or constraint_type='FOREIGN KEY')   and table_name like 'vpx%'";
    public static final String DBCC_KEYS_TABLES_NON_ANSI = "SELECT constraint_name, constraint_type, table_name  FROM all_constraints WHERE (constraint_type = 'P'  OR constraint_type = 'F') and table_name in (%s) ";
    public static final String DBCC_KEYS_ALL_TABLES_NON_ANSI = "SELECT constraint_name, constraint_type, table_name  FROM all_constraints  WHERE (constraint_type = 'P' OR constraint_type = 'F')  AND table_name like 'VPX%' ";
}
