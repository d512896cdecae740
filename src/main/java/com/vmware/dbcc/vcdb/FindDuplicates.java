/*
 * Finds key values shared by more than one row in the tables that the SQLite metadata database
 * lists for this database type and version, and proposes primary-key statements. preProcessing
 * loads one metadata row per key column. run groups them per table, counts repeated key values
 * with GROUP BY and HAVING COUNT(*) > 1, then reports the duplicates with statements from
 * prepareDbRepairQueries. The getters return null until run fills the fields.
 */
package com.vmware.dbcc.vcdb;

import com.vmware.dbcc.core.DatabaseCheckerInstance;
import com.vmware.dbcc.exception.DBCCException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import liquibase.exception.DatabaseException;

public class FindDuplicates extends VCDBOperations {

   private List<Map<String, ?>> mPrimarykeyInfo;

   /**
    * Table name mapped to its PK_NAME and its key columns joined by commas.
    */
   private Map<String, Map<String, String>> mPrimarykeyTabCols;

   private List<Map<String, ?>> mDupRecords;

   private List<Map<String, ?>> mRepairQueries;

   public FindDuplicates() throws Exception {
      super();
   }

   public List<Map<String, ?>> getDuplicateRecords() {
      return mDupRecords;
   }

   public Map<String, Map<String, String>> getPrimaryKeyInfo() {
      return mPrimarykeyTabCols;
   }

   public List<Map<String, ?>> getRepairQueries() {
      return mRepairQueries;
   }

   @Override
   protected void preProcessing() throws Exception {
      try {
         super.preProcessing();
         DatabaseCheckerInstance dbInst = DatabaseCheckerInstance.getInstance();
         // DBCC_PK_POSTGRESQL for PostgreSQL; %% yields a literal %, so version 650 gives LIKE
         // '%650%', matching any VC_VERSION text containing 650.
         String primaryKeyQuery = String.format("SELECT PK_NAME,PK_TABLE,PK_COLUMN FROM DBCC_PK_%s WHERE "
            + "VC_VERSION  LIKE '%%%s%%'", dbInst.getDbType().toUpperCase(), getDbVersion());
         mPrimarykeyInfo = dbInst.getDBCC().executeSQL(dbInst.getSqliteDb(), primaryKeyQuery);
      } catch (DatabaseException e) {
         throw new DatabaseException("Database Exception occurred during preprocessing of FindDuplicates ", e);
      } catch (Exception e) {
         throw new DBCCException("Exception occurred during preprocessing of FindDuplicates ", e);
      }
   }

   @Override
   protected void run() throws Exception {
      try {
         DatabaseCheckerInstance dbInst = DatabaseCheckerInstance.getInstance();
         mPrimarykeyTabCols = new HashMap<>();
         mDupRecords = new ArrayList<>();
         Map<String, Object> totalData = new HashMap<>();

         for (Map<String, ?> row: mPrimarykeyInfo) {
            Map<String, String> record = null;
            // Rows (T, ID) then (T, NAME) merge into PK_COLUMN ID,NAME in arrival order, and
            // PK_NAME comes from the first row.
            if (mPrimarykeyTabCols.containsKey(row.get("PK_TABLE").toString())) {
               record = mPrimarykeyTabCols.get(row.get("PK_TABLE").toString());
               record.put("PK_COLUMN", record.get("PK_COLUMN")
                  + "," + row.get("PK_COLUMN").toString());
            } else {
               record = new HashMap<>();
               record.put("PK_COLUMN", row.get("PK_COLUMN").toString());
               record.put("PK_NAME", row.get("PK_NAME").toString());
            }

            mPrimarykeyTabCols.put(row.get("PK_TABLE").toString(), record);
         }

         // HashMap iteration order is unspecified, so duplicates come out in no fixed table order.
         for (Map.Entry<String, Map<String, String>> records : mPrimarykeyTabCols.entrySet()) {
            // Returns one row per repeated key value with the table name and how many rows share
            // it, so three repeated keys add three rows.
            String query = String.format("SELECT \'%s\' as TableName ,count(*) as DUPCOUNT FROM %s  GROUP BY %s "
                  + "HAVING ( COUNT(*) > 1 )", records.getKey(), records.getKey(),
               records.getValue().get("PK_COLUMN"));
            logger.debug("Duplicate Query : "+ query);
            List<Map<String, ?>> duplicates = dbInst.getDBCC().executeSQL(dbInst.getDatabase(), query);
            if (!duplicates.isEmpty()) {
               mDupRecords.addAll(duplicates);
            }
         }

         if (mDupRecords.isEmpty()) {
            logger.info("No Duplicate records found in the database");
            totalData.put("Duplicate Records", "Duplicate records not Found");
            totalData.put("Repair Queries", "Not required");
         } else {
            totalData.put("Duplicate Records", mDupRecords);
            totalData.put("Repair Queries", prepareDbRepairQueries());
         }

         setResults(totalData);
      } catch (DatabaseException e) {
         throw new DatabaseException("Database Exception occurred during preprocessing of FindDuplicates ", e);
      } catch (Exception e) {
         throw new DBCCException("Exception occurred during execution of FindDuplicates ", e);
      }
   }

   private List<Map<String, ?>> prepareDbRepairQueries() {
      mRepairQueries = new ArrayList<>();
      for (Map<String, ?> record : mDupRecords) {
         Map<String, String> repairQueries = new HashMap<>();
         // Adding a primary key succeeds only once the duplicates are gone. Each duplicate row
         // yields its own statement, so a table with several repeated keys gets the same statement
         // several times. The row's TABLENAME must equal a PK_TABLE key exactly for the lookup.
         String query = String.format("ALTER TABLE %s  ADD CONSTRAINT %s PRIMARY KEY "
               + "(%s)", record.get("TABLENAME"),
            mPrimarykeyTabCols.get(record.get("TABLENAME")).get("PK_NAME"),
            mPrimarykeyTabCols.get(record.get("TABLENAME")).get("PK_COLUMN"));
         repairQueries.put("TABLENAME", record.get("TABLENAME").toString());
         repairQueries.put("QUERY", query);
         mRepairQueries.add(repairQueries);
      }
      return mRepairQueries;
   }
}
