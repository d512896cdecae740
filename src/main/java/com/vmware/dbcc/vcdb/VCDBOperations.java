package com.vmware.dbcc.vcdb;

import com.vmware.dbcc.core.DatabaseCheckerInstance;
import com.vmware.dbcc.core.DatabaseOperations;
import com.vmware.dbcc.exception.DBCCException;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Base of the operations on the VC database: it knows the VC version of the connected database
 * and turns the results of an operation into the data of its HTML report.
 *
 */
public abstract class VCDBOperations extends DatabaseOperations {

   /**
    * Separator of the statements held in one QUERIES cell of the catalog.
    */
   private static final String QUERY_DELIMITER = ";";

   private static final String VERSION_QUERY = "SELECT VER_ID FROM VPX_VERSION";

   private String              mAppName;
   private String              mDbVersion;   // VC version, such as 650
   private File                mWorkingDir;
   private Map<String, Object> mResults = new HashMap<String, Object>();

   protected static final Logger logger = Logger.getLogger(VCDBOperations.class);

   /**
    * Reads the VC version of the connected database.
    *
    * @throws Exception
    */
   public VCDBOperations() throws Exception {
      DatabaseCheckerInstance inst = DatabaseCheckerInstance.getInstance();
      List<Map<String, ?>> rows = inst.getDBCC().executeSQL(inst.getDatabase(), VERSION_QUERY);
      if (rows.isEmpty()) {
         throw new DBCCException("VC version not found in VPX_VERSION");
      }
      mDbVersion = rows.get(0).get("VER_ID").toString();
      mWorkingDir = inst.getWorkingDir();
   }

   public String getAppName() {
      return mAppName;
   }

   public void setAppName(String p_appName) {
      mAppName = p_appName;
   }

   public String getDbVersion() {
      return mDbVersion;
   }

   public String getDelimiter() {
      return QUERY_DELIMITER;
   }

   public File getWorkingDir() {
      return mWorkingDir;
   }

   public void setResults(Map<String, Object> p_results) {
      mResults = p_results;
   }

   @Override
   protected void preProcessing() throws Exception {
   }

   /**
    * Returns the data of the report: the connection, the operation and its results.
    */
   @Override
   protected Map<String, Object> postProcessing() throws Exception {
      DatabaseCheckerInstance inst = DatabaseCheckerInstance.getInstance();
      Map<String, Object> data = new HashMap<String, Object>();
      data.put("dbhost", inst.getHost());
      data.put("dbtype", inst.getDbType());
      data.put("dbuser", inst.getUser());
      data.put("operation", getAppName());
      data.put("results", mResults);
      return data;
   }
}
