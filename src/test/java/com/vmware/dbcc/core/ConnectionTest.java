/*
 * Exercises the DatabaseCheckerInstance life cycle: connecting, reconnecting, a rejected password
 * and an unsupported type. The class does not extend StandIn, so each test calls StandIn.connect
 * itself, and the data is not reloaded between tests.
 */
package com.vmware.dbcc.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.vmware.dbcc.StandIn;
import com.vmware.dbcc.exception.DBCCException;
import com.vmware.dbcc.exception.DBException;

import java.io.File;

import org.junit.Test;

/**
 * Connecting to the VC database: the instance, its catalog and the report folder.
 */
public class ConnectionTest {

   @Test
   public void connectOpensDatabaseCatalogAndReportFolder() throws Exception {
      StandIn.connect();
      DatabaseCheckerInstance inst = DatabaseCheckerInstance.getInstance();
      // 650 is the version that also names the schema files, as in vc_650_postgresql_CU.json.
      assertEquals("650", inst.getDBCC().executeSQL(inst.getDatabase(), "SELECT VER_ID FROM VPX_VERSION")
         .get(0).get("VER_ID").toString());
      // Connecting creates the catalog as a SQLite file, vcdb.sqlite, in the working folder.
      assertTrue(new File(inst.getWorkingDir(), "vcdb.sqlite").isFile());
      // After connecting, the blank report already holds the database host, and the stylesheet has
      // been copied beside the reports.
      assertTrue(StandIn.report("blank").contains("<td>127.0.0.1</td>"));
      assertTrue(new File(StandIn.REPORTS, "css/dbcc.css").isFile());
   }

   @Test
   public void reconnectOpensNewInstance() throws Exception {
      StandIn.connect();
      DatabaseCheckerInstance first = DatabaseCheckerInstance.getInstance();
      // reInitialize replaces the shared instance; the old instance's database is null afterwards.
      DatabaseCheckerInstance.reInitialize(StandIn.args(StandIn.password(), "postgresql"));
      DatabaseCheckerInstance second = DatabaseCheckerInstance.getInstance();
      assertNotSame(first, second);
      assertEquals(null, first.getDatabase());
      assertEquals("VCDB", second.getDatabase().getConnection().getCatalog());
   }

   @Test
   public void wrongPasswordIsDatabaseException() throws Exception {
      StandIn.connect();
      DatabaseCheckerInstance.reInitialize(StandIn.args("wrong-password", "postgresql"));
      try {
         DatabaseCheckerInstance.getInstance();
         fail("connected with a wrong password");
      } catch (DBException e) {
         // DBException wraps the driver's failure, whose message carries the server's
         // authentication error.
         assertTrue(e.getCause().getMessage().contains("password authentication failed"));
      } finally {
         // Reconnecting in finally leaves a working instance for the following tests, even when an
         // assertion above fails.
         StandIn.connect();
      }
      // The failed connection is not kept: the next one is built afresh
      assertEquals("VCDB", DatabaseCheckerInstance.getInstance().getDatabase().getConnection().getCatalog());
   }

   @Test(expected = DBCCException.class)
   public void unknownTypeIsRefused() throws Exception {
      // "mysql" is not a supported type, so initialize throws before any connection is made.
      DatabaseCheckerInstance.initialize(StandIn.args(StandIn.password(), "mysql"));
   }
}
