/*
 * Collects event statistics by running SELECT templates, listed in the SQLite metadata database
 * for this application, database type and version, against the checked database. preProcessing
 * loads the templates. run picks the event table through getEventTable, fills it into each SELECT,
 * executes it and stores the rows by heading. Finding nothing yields a placeholder message rather
 * than an error.
 */
package com.vmware.dbcc.vcdb;

import com.vmware.dbcc.core.DatabaseCheckerInstance;
import com.vmware.dbcc.exception.DBCCException;
import com.vmware.dbcc.util.Constants;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import liquibase.exception.DatabaseException;

import org.apache.log4j.Logger;

public class EventStats extends VCDBOperations {

   private List<Map<String, ?>> mEventQueries;

   static final Logger logger = Logger.getLogger(EventStats.class);
   /**
    * Threshold that getEventTable compares with the database version parsed as an integer.
    */
   private static final int VC_VERSION = 650;

   public EventStats() throws Exception {
      super();
   }

   /**
    * Version 600 gives VPX_EVENT and 670 gives VPXV_EVENT_ALL. A version that is not a plain
    * integer makes Integer.parseInt throw NumberFormatException, which run wraps.
    */
   public String getEventTable() {
      String eventTable = "VPX_EVENT";
      if (Integer.parseInt(getDbVersion()) >= VC_VERSION) {
         eventTable = "VPXV_EVENT_ALL";
      }
      return eventTable;
   }

   @Override
   protected void preProcessing() throws Exception {
      try {
         DatabaseCheckerInstance inst = DatabaseCheckerInstance.getInstance();
         String app_format = getAppName() + "_" + inst.getDbType() + "_" + getDbVersion();
         String query = String.format("SELECT  SUB_QUERY_VAL AS INFO, QUERIES FROM DBCC_APP_QUERIES A, "
            + "DBCC_APP_MAP B WHERE B.APP_NAME='%s' and A.QUERY_VAL = B.QUERY_VAl ORDER BY query_order", app_format);

         if (logger.isDebugEnabled()) {
            logger.debug("Event stats query:" + query);
         }

         mEventQueries = inst.getDBCC().executeSQL(inst.getSqliteDb(), query);
      } catch (DatabaseException e) {
         logger.error("Database Exception occurred during EventStats ", e);
         // A DatabaseException keeps its type, and other failures become DBCCException; both are
         // logged first.
         throw new DatabaseException("Database Exception occurred during preprocessing of EventStats ", e);
      } catch (Exception e) {
         logger.error("Exception occurred during EventStats ", e);
         throw new DBCCException("Exception occurred during preProcessing of EventStats ", e);
      }
   }

   @Override
   protected void run() throws Exception {
      try {
         DatabaseCheckerInstance inst = DatabaseCheckerInstance.getInstance();
         Map<String, Object> total_rows = new HashMap<>();
         String eventTable = getEventTable();

         for (Map<String, ?> row: mEventQueries) {
            String[] sqlqueries = row.get("QUERIES").toString().split(getDelimiter());
            String heading = row.get("INFO").toString();
            for (String query: sqlqueries) {
               // Every %s in the template becomes the table name, and a literal percent sign must
               // be written %% or String.format throws.
               if (query.toLowerCase().matches(Constants.DBCC_SELECT_QUERY_PATTERN)) {
                  // Substitute the event table name into the query template
                  query = String.format(query, eventTable);
                  if (logger.isDebugEnabled()) {
                     logger.debug("Event query:" + query);
                  }
                  List<Map<String, ?>> records = inst.getDBCC().executeSQL(inst.getDatabase(), query);
                  // Statements of one row share its heading, so the last one's records win.
                  total_rows.put(heading, records);
               }
            }
         }

         // A query with no rows still stores an empty list, so this holds only when no statement
         // matched.
         if (total_rows.isEmpty()) {
            total_rows.put("Database Events", "Event tables are empty");
         }
         setResults(total_rows);
      } catch (Exception e) {
         throw new DBCCException("Exception occurred during Events stats collection", e);
      }
   }
}
