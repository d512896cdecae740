/*
 * Reports, for each tracked sequence, the lowest and highest value in its column, the next value,
 * and how much of the 32-bit signed integer range the highest value uses. preProcessing loads the
 * sequence list from the SQLite metadata database, keyed by database type and version. For
 * PostgreSQL it also adds columns whose default draws from a surr_key_seq sequence. run builds and
 * executes one statistics query per entry and stores all returned rows under Sequence Issues.
 */
package com.vmware.dbcc.vcdb;

import com.vmware.dbcc.core.DatabaseCheckerInstance;
import com.vmware.dbcc.exception.DBCCException;
import com.vmware.dbcc.exception.EncryptException;
import com.vmware.dbcc.exception.ParsingException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import liquibase.exception.DatabaseException;

import org.apache.log4j.Logger;

public class DatabaseSeqIssue extends VCDBOperations {

   /**
    * Each row must supply TABLENAME, SEQNAME and SEQCOL, the keys run reads.
    */
   private List<Map<String, ?>> mQueries = null;

   private final static Logger logger = Logger.getLogger(DatabaseSeqIssue.class);


   public DatabaseSeqIssue() throws Exception {
      super();
   }

   @Override
   protected void preProcessing() throws Exception {
      try {
         super.preProcessing();
         DatabaseCheckerInstance inst = DatabaseCheckerInstance.getInstance();
         // Type postgresql and version 650 select the rows whose VCDB is postgresql_650.
         String seqQuery = String.format("SELECT * FROM DBCC_VCDB_SEQ_TABLES A ,DBCC_VCDB_SEQ_MAP  B WHERE  "
            + "A.TABLENAME = B.TABLENAME AND B.VCDB  = \'%s\'", inst.getDbType() + "_" + getDbVersion());

         if (logger.isDebugEnabled()) {
            logger.debug("SQLite query:" + seqQuery);
         }

         mQueries = inst.getDBCC().executeSQL(inst.getSqliteDb(), seqQuery);
         if (inst.getDbType().toLowerCase().equals("postgresql")) {
            // Pairs each sequence with any column whose default contains its name, by cutting the
            // name's length out of the default where it occurs. The aliases give these rows the
            // same keys as the metadata rows.
            List<Map<String, ?>> serialSeq = inst.getDBCC().
               executeSQL(inst.getDatabase(),
                  "SELECT A.sequence_name as SEQNAME,B.table_name "
                     + "as TABLENAME, B.column_name as SEQCOL FROM information_schema.sequences A, "
                     + "information_schema.columns B WHERE substring(B.column_default,position"
                     + "(A.sequence_name in B.column_default),length(A.sequence_name))=A.sequence_name "
                     + "AND B.column_default LIKE 'nextval%surr_key_seq%'");
            mQueries.addAll(serialSeq);

         }
      } catch (Exception e) {
         throw new DBCCException("Preprocessing is failed for Database sequenes operation ", e);
      }
   }

   @Override
   protected void run() throws Exception {
      try {

         DatabaseCheckerInstance inst = DatabaseCheckerInstance.getInstance();
         Map<String, Object> totalData = new HashMap<>();
         List<Map<String, ?>> totalRows = new ArrayList<>();

         for (Map<String, ?> row: mQueries) {

            // A next value is only looked up for sqlserver and postgresql. For other types seqVal
            // stays NULL.
            String seqVal = getNextSequence(row.get("SEQNAME"));
            // Names go in as string literals and the column and table as identifiers, while seqVal
            // goes in unquoted so NULL stays a SQL null. The .0 on 2147483647, the largest 32-bit
            // signed integer, prevents integer division, so a MAX of 1073741824 gives about 50.0.
            String queryText = String.format("SELECT '%s' AS TABLE_NAME, '%s' "
                  + "AS SEQENCE_NAME,MIN(%s) AS FIRSTSEQ,MAX(" + "%s) "
                  + "AS CURRENTSEQ, %s  AS NEXTSEQ,(MAX(%s)/2147483647.0)*100 as "
                  + "PERCENTUSED FROM %s", row.get("TABLENAME"), row.get("SEQNAME"),
               row.get("SEQCOL"), row.get("SEQCOL"), seqVal, row.get("SEQCOL"), row.get("TABLENAME"));

            if (logger.isDebugEnabled()) {
               logger.debug("Next Sequence info query : " + queryText);
            }

            List<Map<String, ?>> rows = inst.getDBCC().executeSQL(inst.getDatabase(), queryText);
            // Each query aggregates the whole table without GROUP BY, so it returns one row even
            // for an empty table. totalRows is therefore empty only when mQueries is.
            totalRows.addAll(rows);
         }

         if (totalRows.isEmpty()) {
            logger.warn("Database sequence operaton results are empty");
            totalData.put("Sequence Issues", "Database sequence operaton results are empty."
               + "Please check the logs for more information");
            setResults(totalData);
            super.postProcessing();
            // The message is recorded and postProcessing done before the throw; the catch below
            // then wraps it in a second DBCCException.
            throw new DBCCException("Database sequence operaton results are empty");
         } else {
            totalData.put("Sequence Issues", totalRows);
            setResults(totalData);
         }
      } catch (Exception e) {
         throw new DBCCException("Exception occurred during Database seqeunce ", e);
      }
   }

   /**
    * For SQL Server this returns the ID stored under the name in VPX_SEQUENCE. For PostgreSQL it
    * returns nextval, which advances the sequence each time the check runs. An empty result makes
    * get(0) throw IndexOutOfBoundsException, which run wraps in a DBCCException.
    */
   private String getNextSequence(Object seqName) throws DatabaseException, IOException, DBCCException,
      EncryptException, ParsingException {
      DatabaseCheckerInstance inst = DatabaseCheckerInstance.getInstance();
      String seqVal = "NULL";
      if (inst.getDbType().toLowerCase().equals("sqlserver")) {
         String seqQuery = String.format("select ID from VPX_SEQUENCE where NAME = \'%s\'", seqName);
         if (logger.isDebugEnabled()) {
            logger.debug("Next Sequence value query : " + seqQuery);
         }
         List<Map<String, ?>> seqinfo = inst.getDBCC().executeSQL(inst.getDatabase(), seqQuery);
         seqVal = seqinfo.get(0).get("ID").toString();
      } else if (inst.getDbType().toLowerCase().equals("postgresql")) {
         String seqQuery = String.format("SELECT NEXTVAL( \'%s\') AS NEXTVAL", seqName);
         if (logger.isDebugEnabled()) {
            logger.debug("Next Sequence value query : " + seqQuery);
         }
         List<Map<String, ?>> seqinfo = inst.getDBCC().executeSQL(inst.getDatabase(), seqQuery);
         seqVal = seqinfo.get(0).get("NEXTVAL").toString();
      }
      return seqVal;
   }

}
