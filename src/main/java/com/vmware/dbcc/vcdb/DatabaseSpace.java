/*
 * Runs the space-usage queries that the SQLite metadata database lists for this application,
 * database type and version, and reports their rows by heading. preProcessing fetches the query
 * rows in query_order. run splits each row's QUERIES text into statements, executes only those
 * matching the SELECT pattern, and fails when none ran.
 */
package com.vmware.dbcc.vcdb;

import com.vmware.dbcc.core.DatabaseCheckerInstance;
import com.vmware.dbcc.exception.DBCCException;
import com.vmware.dbcc.util.Constants;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class DatabaseSpace extends VCDBOperations {

   private List<Map<String, ?>> mQueries = null;

   private final static Logger logger = Logger.getLogger(DatabaseSpace.class);

   public DatabaseSpace() throws Exception {
      super();
   }

   @Override
   protected void preProcessing() throws Exception {

      try {
         super.preProcessing();
         DatabaseCheckerInstance inst = DatabaseCheckerInstance.getInstance();
         // APP_NAME must equal application name, type and version joined by underscores.
         String appFormat = getAppName() + "_" + inst.getDbType() + "_" + getDbVersion();
         String query = String.format("SELECT  SUB_QUERY_VAL AS INFO, QUERIES FROM DBCC_APP_QUERIES A, DBCC_APP_MAP "
            + "B WHERE B.APP_NAME='%s' and A.QUERY_VAL = B.QUERY_VAl ORDER BY query_order", appFormat);

         if (logger.isDebugEnabled()) {
            logger.debug("DBSPACE Usage query:" + query);
         }

         mQueries = inst.getDBCC().executeSQL(inst.getSqliteDb(), query);
      } catch (Exception e) {
         throw new DBCCException("Preprocessing is failed for Database space usage operation ", e);
      }
   }

   @Override
   protected void run() throws Exception {
      try {
         DatabaseCheckerInstance inst = DatabaseCheckerInstance.getInstance();
         Map<String, Object> totalRows = new HashMap<>();

         for (Map<String, ?> row: mQueries) {
            // split treats getDelimiter() as a regular expression, so regex metacharacters in the
            // delimiter need escaping.
            String[] sqlqueries = row.get("QUERIES").toString().split(getDelimiter());
            String heading = row.get("INFO").toString();
            for (String query: sqlqueries) {
               if (query.toLowerCase().matches(Constants.DBCC_SELECT_QUERY_PATTERN)) {
                  List<Map<String, ?>> records = inst.getDBCC().executeSQL(inst.getDatabase(), query);
                  // All statements of a row share its heading, so only the last matching SELECT
                  // keeps its records. A SELECT that returns no rows still stores an empty list.
                  totalRows.put(heading, records);
               }
            }
         }

         // Empty only when no statement matched the SELECT pattern.
         if (totalRows.isEmpty()) {
            logger.warn("Database space operaton results are empty");
            totalRows.put("Database Space", "Database sequence operaton results are empty. "
               + "Please check the logs for more information");
            setResults(totalRows);
            super.postProcessing();
            // The results are recorded before the throw; the outer catch then wraps it again.
            throw new DBCCException("Database space operaton results are empty");
         } else {
            setResults(totalRows);
         }
      } catch (Exception e) {
         throw new DBCCException("Exception occurred during DBSpace usage", e);
      }
   }
}
