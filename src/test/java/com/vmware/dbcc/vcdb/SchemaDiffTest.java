/*
 * Checks the three sections of schemadiff's result, then that running removedup and removeorphan
 * clears the missing keys it reported. Also checks that each health-check command returns results
 * and writes its own HTML report under StandIn.REPORTS.
 */
package com.vmware.dbcc.vcdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vmware.dbcc.StandIn;

import java.io.File;
import java.util.Map;

import org.junit.Test;

/**
 * Schema differences against the reference schema, and the health check.
 */
public class SchemaDiffTest extends StandIn {

   /**
    * Each of these commands must return a non-empty result map and leave a report file named after
    * the command.
    */
   private static final String[] HEALTH_CHECK = {
      "schemadiff", "findorphans", "finddup", "space", "sequence", "eventstats", "inventory" };

   @Test
   public void schemaDiffReportsMissingKeysUntilRepaired() throws Exception {
      Map<String, Object> results = run("schemadiff", null);
      String missing = results.get("Missing Objects").toString();
      assertTrue(missing, missing.contains("pk_vpx_nw_assignment on vc.vpx_nw_assignment(nw_id, entity_id)"));
      assertTrue(missing, missing.contains("fk_vpx_ds_assign_ref_ds(vpx_ds_assignment[ds_id] -> vpx_datastore[id])"));
      assertEquals("No differences found", results.get("Unexpected Objects"));
      assertEquals("No differences found", results.get("Changed Objects"));
      assertTrue(StandIn.report("schemadiff").contains("fk_vpx_ds_assign_ref_ds"));

      // Both repairs run with Y before the schema is diffed again; only the state after both is
      // checked.
      run("removedup", "Y");
      run("removeorphan", "Y");
      assertEquals("No differences found", run("schemadiff", null).get("Missing Objects"));
   }

   @Test
   public void healthCheckWritesEachReport() throws Exception {
      for (String name : HEALTH_CHECK) {
         // Deleting any earlier report first means the isFile check proves this run wrote the
         // file.
         new File(StandIn.REPORTS, name + ".html").delete();
         assertTrue(name, !run(name, null).isEmpty());
         assertTrue(name, new File(StandIn.REPORTS, name + ".html").isFile());
      }
   }
}
