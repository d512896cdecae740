/*
 * Writes a json snapshot of the checked database through createDatabaseSnapshot into the working
 * directory and reports the file path as its result.
 */
package com.vmware.dbcc.vcdb;

import com.vmware.dbcc.core.DatabaseCheckerInstance;
import com.vmware.dbcc.exception.DBCCException;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class DatabaseSnapshot extends VCDBOperations {

   public DatabaseSnapshot() throws Exception {
      super();
   }

   @Override
   protected void run() throws Exception {
      try {
         // Version 650 and type postgresql give vc_650_postgresql_CU.json under the working
         // directory.
         String cu_schema = getWorkingDir().toString() +
            File.separator + "vc_" + getDbVersion() + "_" + DatabaseCheckerInstance.getInstance().getDbType()
            + "_CU.json";
         DatabaseCheckerInstance.getInstance().getDBCC().createDatabaseSnapshot(DatabaseCheckerInstance
            .getInstance().getDatabase(), cu_schema, "json");
         Map<String, Object> totalData = new HashMap<>();
         totalData.put("SnapShot", "Successfully created snapshot of Database in " + cu_schema);
         setResults(totalData);
      } catch (Exception e) {
         throw new DBCCException("Exception occurred during snapshot creation", e);
      }
   }
}
