/*
 * Reports how the connected database differs from a reference schema for its VC version and
 * database type. preProcessing opens that reference from a JSON file on the class path, using the
 * version the base constructor read from VPX_VERSION. run compares the reference with the
 * connected database and stores three results, each a message or a list of rows, for the base
 * postProcessing to place under "results". run depends on preProcessing having set mReferenceDb
 * first.
 */
package com.vmware.dbcc.vcdb;

import com.vmware.dbcc.core.DatabaseCheckerInstance;
import com.vmware.dbcc.exception.DBCCException;
import com.vmware.dbcc.util.Constants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import liquibase.database.Database;
import liquibase.diff.DiffResult;
import liquibase.diff.ObjectDifferences;
import liquibase.structure.DatabaseObject;
import liquibase.util.StringUtils;

import org.apache.log4j.Logger;

/**
 * Compares the connected database with the reference (GA) schema of its VC version and database
 * type, and reports the missing, unexpected and changed objects.
 *
 */
public class DatabaseSchemaDiff extends VCDBOperations {

   /**
    * Null until preProcessing sets it; run passes it to the comparison as the reference side.
    */
   private Database mReferenceDb;   // Reference schema, opened as an offline database

   private static final Logger logger = Logger.getLogger(DatabaseSchemaDiff.class);

   public DatabaseSchemaDiff() throws Exception {
      super();
   }

   @Override
   protected void preProcessing() throws Exception {
      try {
         super.preProcessing();
         DatabaseCheckerInstance inst = DatabaseCheckerInstance.getInstance();
         // For version 650 on postgresql this is dbcc/vc/schema/vc_650_postgresql_GA.json, read
         // from the class path.
         String gaSchema = Constants.DBCC_RESOURCES_SCHEMA_PATH + "/"
            + String.format(Constants.DBCC_VCDB_GA_SCHEMA, getDbVersion(), inst.getDbType());
         // The offline URL names the database type and the resource path, so the reference is read
         // from the JSON snapshot rather than from a server.
         String url = String.format(Constants.OFFLINE_DB_CONNECTION_URL, inst.getDbType(), gaSchema);
         if (logger.isDebugEnabled()) {
            logger.debug("Reference schema:" + url);
         }
         mReferenceDb = inst.getDBCC().createDatabase(url, inst.getUser(), inst.getPwd(), "");
      } catch (Exception e) {
         // Every failure, including one while opening the reference schema, surfaces as a
         // DBCCException that keeps the original cause.
         throw new DBCCException("Preprocessing is failed for schema differences operation ", e);
      }
   }

   @Override
   protected void run() throws Exception {
      try {
         DatabaseCheckerInstance inst = DatabaseCheckerInstance.getInstance();
         // With the reference passed first, Liquibase reports objects found only in the reference
         // as missing and objects found only in the connected database as unexpected.
         DiffResult diff = inst.getDBCC().computeSchemaDifferences(mReferenceDb, inst.getDatabase(), null);
         // A HashMap, so the order of the three results in the report is not fixed.
         Map<String, Object> totalData = new HashMap<>();
         totalData.put("Missing Objects", describe(diff.getMissingObjects(), null));
         totalData.put("Unexpected Objects", describe(diff.getUnexpectedObjects(), null));
         // The changed objects are the map's keys, and the whole map is passed as well so each row
         // can look up its own differences.
         totalData.put("Changed Objects", describe(diff.getChangedObjects().keySet(), diff.getChangedObjects()));
         setResults(totalData);
      } catch (Exception e) {
         throw new DBCCException("Exception occurred during schema differences", e);
      }
   }

   /**
    * One row for each object: its type and name, and its differences when it has changed.
    */
   private Object describe(Collection<? extends DatabaseObject> objects,
      Map<DatabaseObject, ObjectDifferences> differences) {
      // An empty collection yields a message rather than an empty list, so each result value is
      // either a String or a list of rows.
      if (objects.isEmpty()) {
         return "No differences found";
      }
      List<Map<String, ?>> rows = new ArrayList<>();
      for (DatabaseObject object : objects) {
         // LinkedHashMap keeps the columns in the order TYPE, OBJECT, DIFFERENCES.
         Map<String, String> row = new LinkedHashMap<>();
         row.put("TYPE", object.getClass().getSimpleName());
         row.put("OBJECT", object.toString());
         if (differences != null) {
            // The lookup always finds an entry, because the objects are the keys of this same map;
            // two differences come out as "first; second".
            row.put("DIFFERENCES", StringUtils.join(differences.get(object).getDifferences(), "; ",
               new StringUtils.ToStringFormatter()));
         }
         rows.add(row);
      }
      return rows;
   }
}
