/*
 * Checks that the primary and foreign key constraints in the checked database are named with a pk_
 * or fk_ prefix. preProcessing quotes and joins the table list from setTables, then passes it with
 * the database type to getKeyConstraintName and stores the returned rows in constraint_info. run
 * walks those rows, collects those whose name lacks the matching prefix, and hands the outcome to
 * setResults. run reads constraint_info, so preProcessing has to complete first.
 */
package com.vmware.dbcc.vcdb;

import com.vmware.dbcc.core.DatabaseCheckerInstance;
import com.vmware.dbcc.exception.DBCCException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import liquibase.exception.DatabaseException;
import liquibase.util.StringUtils;

import org.apache.log4j.Logger;

/**
 * Validate constraints used for whether the Primary Key and Foreign Key constraints are named as per the standard. Significance of these constraints in database operations
 *
 */
public class CheckKeyNamingConstraints extends VCDBOperations {

   private List<String> table_names;

   /**
    * Matched against the start of the joined, quoted list, so only a first entry of exactly all
    * selects every table. 'all','vpx_host' matches, but 'ALL' and 'allx' do not.
    */
   private static final String ALL_TABLES = "\'all\'";

   private List<Map<String, ?>> constraint_info;

   /**
    * Created once per object and never cleared, so each call to run appends to what earlier calls
    * found.
    */
   private List<Map<String, ?>> constraint_voilation = new ArrayList<>();

   static final Logger logger = Logger.getLogger(CheckKeyNamingConstraints.class);

   public void setTables(List<String> tables) {
      this.table_names = tables;
   }

   public List<String> getTables() {
      return table_names;
   }

   public CheckKeyNamingConstraints() throws Exception {
      super();
   }

   /**
    * Method to get primary key and foreign key constraint name, type and table name of the database.
    */

   private List<Map<String, ?>> getKeyConstraintName(String tableNames, String dbType) throws Exception {

      // Picks the SQL by database type and by whether tableNames begins with ALL_TABLES, then runs
      // it on the checked database. tableNames goes into IN (...) unchanged, so it must already be
      // a quoted, comma-separated list such as 'VPX_HOST','VPX_VM'.
      try {
         DatabaseCheckerInstance dbInst = DatabaseCheckerInstance.getInstance();
         String query = "";
         // information_schema spells the types out as PRIMARY KEY and FOREIGN KEY, and the prefix
         // filter here is lower-case vpx%.
         if (dbType.equalsIgnoreCase("sqlserver") || dbType.equalsIgnoreCase("postgresql")) {
            if (tableNames.startsWith(ALL_TABLES)) {
               query = "select constraint_name,constraint_type, table_name "
                  + " from information_schema.table_constraints where " + " (constraint_type=\'PRIMARY KEY\' "
                  + "or constraint_type=\'FOREIGN KEY\')   and table_name like 'vpx%'";
            } else {
               query = String.format(
                  "select constraint_name ,constraint_type , table_name "
                     + " from information_schema.table_constraints where (constraint_type =\'PRIMARY KEY\' "
                     + "or constraint_type=\'FOREIGN KEY\') and table_name in (%s) ",
                  tableNames);

            }
         } else if (dbType.equalsIgnoreCase("oracle")) {
            // all_constraints codes the types as P and F, and the filter is upper-case VPX%, which
            // is why run accepts both spellings of each type.
            if (tableNames.startsWith(ALL_TABLES)) {
               query = "SELECT constraint_name, constraint_type, table_name "
                  + " FROM all_constraints " + " WHERE (constraint_type = \'P\' OR constraint_type = \'F\') "
                  + " AND table_name like \'VPX%\' ";

            } else {
               query = String.format(
                  "SELECT constraint_name, constraint_type, table_name "
                     + " FROM all_constraints WHERE (constraint_type = \'P\' "
                     + " OR constraint_type = \'F\') and table_name in (%s) ",
                  tableNames);

            }
         }
         return dbInst.getDBCC().executeSQL(dbInst.getDatabase(), query);

      }  catch (DatabaseException e) {
         logger.error("Database Exception occurred during Checking Key Constraints ", e);
         // A DatabaseException keeps its type here, and any other failure becomes a DBCCException;
         // preProcessing wraps both again as DBCCException.
         throw new DatabaseException("Database Exception occurred during preprocessing of Checking Key Constraints", e);
      } catch (Exception e) {
         logger.error("Exception occurred during Checking Key Constraints ", e);
         throw new DBCCException("Exception occurred during execution of Checking Key Constraints ", e);
      }
   }

   @Override
   protected void preProcessing() throws Exception {
      try {
         super.preProcessing();
         DatabaseCheckerInstance dbInst = DatabaseCheckerInstance.getInstance();
         // Escape single quotes so table names cannot break out of the SQL string literals
         List<String> tables = getTables();
         List<String> escapedTables = null;
         if (tables != null) {
            escapedTables = new ArrayList<>();
            for (String table : tables) {
               // Doubling each quote keeps a name like O'Brien inside its literal as 'O''Brien';
               // null entries stay null.
               escapedTables.add(table == null ? null : table.replace("'", "''"));
            }
         }
         // [VPX_HOST, VPX_VM] becomes 'VPX_HOST','VPX_VM', the form both the IN clause and the
         // ALL_TABLES prefix test expect.
         String tableNames = "\'" + StringUtils.join(escapedTables, "\',\'") + "\'";
         logger.debug(tableNames);
         constraint_info =  getKeyConstraintName(tableNames, dbInst.getDbType());
      } catch (Exception e) {
         throw new DBCCException("Exception occurred during prerequisites", e);
      }
   }


   /**
    * Postgres standard for naming the primary key is pk_ and foreign key is fk_
    * If the constraint does not follow the standard naming, They will be
    * added to constraint_voilation and results will be printed.
    * oracle : primary key - type  "p", foreign key -  type = "f"
    *
    */

   @Override
   protected void run() throws Exception {
      // The results map always gets the one key Key Naming Constraint Voilation, holding either a
      // fixed message or the list of offending rows.
      Map<String, Object> totalData = new HashMap<>();

      try {

         for (Map<String, ?> row: constraint_info) {

            // PRIMARY KEY comes from information_schema and P from all_constraints. Rows of any
            // other type match neither branch and are skipped.
            if (((String) row.get("CONSTRAINT_TYPE")).equalsIgnoreCase("PRIMARY KEY")
               || ((String) row.get("CONSTRAINT_TYPE")).equalsIgnoreCase("P")) {
               // The name is lower-cased before the test, so PK_VPX_HOST and pk_vpx_host both pass
               // while VPX_HOST_PK is recorded.
               if (!((String) row.get("CONSTRAINT_NAME")).
                  toLowerCase().startsWith("pk_")) {
                  constraint_voilation.add(row);
               }
            } else if (((String) row.get("CONSTRAINT_TYPE"))
               .equalsIgnoreCase("FOREIGN KEY")
               || ((String) row.get("CONSTRAINT_TYPE")).equalsIgnoreCase("F")) {
               // Foreign keys get the same test with fk_, so FK_VM_HOST passes and VM_HOST_REF is
               // recorded.
               if (!((String) row.get("CONSTRAINT_NAME")).
                  toLowerCase().startsWith("fk_")) {
                  constraint_voilation.add(row);
               }

            }

         }
         if (constraint_voilation.isEmpty()) {
            logger.info("No Key Naming Constraint Voilation found in the database");
            totalData.put("Key Naming Constraint Voilation", "No Key Constraint Voilation Found");
         } else {
            logger.info("Key Naming Constraint Voilation found in the database");
            totalData.put("Key Naming Constraint Voilation", constraint_voilation);
         }
         setResults(totalData);
      } catch (Exception e) {
         logger.error("Exception occurred during Checking Key Constraints ",e);
         throw new DBCCException("Exception occurred during execution of Checking Key Constraints ", e);
      }
   }
}
