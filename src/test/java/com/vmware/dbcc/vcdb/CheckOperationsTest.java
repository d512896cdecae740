/*
 * Runs each check through StandIn.run, which builds the operation with the factory, executes it
 * and writes its HTML report, then checks the returned results and, through count, the data left
 * in the database. Extending StandIn connects once and reloads the data before each test, so rows
 * deleted and keys added by one repair do not carry into the next test. Results without findings
 * are message strings, and results with findings are lists of rows.
 */
package com.vmware.dbcc.vcdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vmware.dbcc.StandIn;
import com.vmware.dbcc.core.DatabaseCheckerInstance;
import com.vmware.dbcc.exception.DBCCException;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Duplicate, orphan, toast, sequence, key-name, stored-procedure and snapshot checks on the
 * stand-in, each through the factory, its operation and its report.
 */
public class CheckOperationsTest extends StandIn {

   /**
    * The constraint name is bound as the single parameter by count.
    */
   private static final String CONSTRAINT_COUNT =
      "SELECT count(*) FROM information_schema.table_constraints WHERE constraint_name = ?";

   @Test
   public void findDuplicatesReportsRowsAndRepairQuery() throws Exception {
      Map<String, Object> results = run("finddup", null);
      assertEquals("vpx_nw_assignment", rows(results, "Duplicate Records").get(0).get("TABLENAME"));
      assertEquals("ALTER TABLE vpx_nw_assignment  ADD CONSTRAINT pk_vpx_nw_assignment PRIMARY KEY (nw_id,entity_id)",
         rows(results, "Repair Queries").get(0).get("QUERY"));
      assertTrue(StandIn.report("finddup").contains("pk_vpx_nw_assignment"));
   }

   @Test
   public void removeDuplicatesYesRemovesThemAndAddsTheKey() throws Exception {
      run("removedup", "Y");
      // The table goes from the 6 rows seen in removeDuplicatesNoOnlyShowsThem to 5, the primary
      // key exists, and a second finddup returns the message instead of rows.
      assertEquals(5, count("SELECT count(*) FROM vpx_nw_assignment"));
      assertEquals(1, count(CONSTRAINT_COUNT, "pk_vpx_nw_assignment"));
      assertEquals("Duplicate records not Found", run("finddup", null).get("Duplicate Records"));
   }

   @Test
   public void removeDuplicatesNoOnlyShowsThem() throws Exception {
      // "N" builds FindDuplicates, so the row is only listed and the count stays at 6.
      Map<String, Object> results = run("removedup", "N");
      assertEquals(1, rows(results, "Duplicate Records").size());
      assertEquals(6, count("SELECT count(*) FROM vpx_nw_assignment"));
   }

   @Test
   public void findOrphansReportsForeignKeyAndRepairQuery() throws Exception {
      Map<String, Object> results = run("findorphans", null);
      // TABLENAME joins the table and foreign key names with '#'.
      assertEquals("vpx_ds_assignment#fk_vpx_ds_assign_ref_ds", rows(results, "Orphan Records").get(0).get("TABLENAME"));
      assertEquals(1, rows(results, "Repair Queries").size());
   }

   @Test
   public void removeOrphansYesDeletesThemAndAddsTheKey() throws Exception {
      run("removeorphan", "Y");
      // The single orphan with ds_id 999 is gone, 5 rows remain, and the foreign key now exists.
      assertEquals(0, count("SELECT count(*) FROM vpx_ds_assignment WHERE ds_id = ?", 999));
      assertEquals(5, count("SELECT count(*) FROM vpx_ds_assignment"));
      assertEquals(1, count(CONSTRAINT_COUNT, "fk_vpx_ds_assign_ref_ds"));
      assertEquals("Orphan records not Found", run("findorphans", null).get("Orphan Records"));
   }

   @Test
   public void removeOrphansNoOnlyShowsThem() throws Exception {
      assertEquals(1, rows(run("removeorphan", "N"), "Orphan Records").size());
      assertEquals(1, count("SELECT count(*) FROM vpx_ds_assignment WHERE ds_id = ?", 999));
   }

   @Test
   public void toastReportsOnlyTablesWithUnreadableRows() throws Exception {
      // Before the column is renamed, every table reads without error.
      assertEquals("Toast records not Found", run("pgtoast", "all").get("Toast Records"));
      // Every read of a table whose key column is gone fails, as a toast row's read does
      DatabaseCheckerInstance inst = DatabaseCheckerInstance.getInstance();
      // This runs on the test's own connection; the reload before the next test restores the
      // column.
      inst.getDBCC().updateSql(inst.getDatabase(), "ALTER TABLE vpx_network RENAME COLUMN id TO network_id");
      List<Map<String, ?>> listed = rows(run("pgtoast", "vpx_host, vpx_network"), "Toast Records");
      assertEquals(1, listed.size());
      // Only vpx_network is listed, because vpx_host still reads; its unreadable rows are joined
      // with "','".
      assertEquals("0','1','2','3", listed.get(0).get("TOAST ROWS"));
      // A table the catalog does not list: nothing found, the report still written
      assertEquals("Toast records not Found", run("pgtoast", "no_such_table").get("Toast Records"));
      // The report is still written for the last run, even though that run found nothing.
      assertTrue(StandIn.report("pgtoast").contains("<td>pgtoast</td>"));
   }

   @Test
   public void sequenceReportsCatalogAndSerialSequences() throws Exception {
      List<Map<String, ?>> seq = rows(run("sequence", null), "Sequence Issues");
      // Three sequences are reported. For vpx_host_seq, NEXTSEQ is CURRENTSEQ plus one: 103 then
      // 104.
      assertEquals(3, seq.size());
      for (Map<String, ?> row : seq) {
         if ("vpx_host_seq".equals(row.get("SEQENCE_NAME"))) {
            assertEquals("101", row.get("FIRSTSEQ").toString());
            assertEquals("103", row.get("CURRENTSEQ").toString());
            assertEquals("104", row.get("NEXTSEQ").toString());
            assertTrue(Double.parseDouble(row.get("PERCENTUSED").toString()) > 0);
         }
      }
      assertTrue(seq.toString().contains("vpx_event_arg_surr_key_seq"));
   }

   @Test
   public void checkKeyFindsBadNamesOnAllOrListedTables() throws Exception {
      // "all" finds one badly named key, while the listed tables have none, so that second result
      // is the message.
      List<Map<String, ?>> all = rows(run("checkkey", "all"), "Key Naming Constraint Voilation");
      assertEquals(1, all.size());
      assertEquals("vpx_event_pkey", all.get(0).get("CONSTRAINT_NAME"));
      assertEquals("No Key Constraint Voilation Found",
         run("checkkey", "vpx_host,vpx_vm").get("Key Naming Constraint Voilation"));
   }

   @Test
   public void validateStoredProcedureAndKeepSessionAfterFailure() throws Exception {
      // The arguments 1 and 1003 come from splitting the value on whitespace.
      assertEquals("vpx_vm_count_between EXECUTED SUCCESSFULLY",
         run("validatesproc", "vpx_vm_count_between 1 1003").get("Stored procedure"));
      Map<String, Object> failed = run("validatesproc", "vpx_event_count_since not_a_time");
      // A failure fills two keys: "Stored Procedure " with the status, and "Stored Procedure "
      // plus the function name with an error that quotes the rejected argument.
      assertEquals("vpx_event_count_since EXECUTION FAILED", failed.get("Stored Procedure "));
      assertTrue(failed.get("Stored Procedure vpx_event_count_since").toString().contains("not_a_time"));
      // The failed call leaves the connection usable for the next command
      assertEquals(1, rows(run("finddup", null), "Duplicate Records").size());
   }

   @Test
   public void snapshotWritesSchemaJson() throws Exception {
      run("snapshot", null);
      // The snapshot file is named from the VC version and the database type, with a _CU suffix,
      // in the working folder.
      File json = new File(DatabaseCheckerInstance.getInstance().getWorkingDir(), "vc_650_postgresql_CU.json");
      String text = new String(Files.readAllBytes(json.toPath()), "UTF-8");
      assertTrue(text.contains("\"vpx_nw_assignment\""));
      assertTrue(text.contains("\"fk_vpx_vm_ref_host\""));
   }

   @Test(expected = DBCCException.class)
   public void unknownOperationIsRefused() throws Exception {
      // An empty parameter list is enough to reach the default case and its DBCCException.
      new VCDBOperationFactory().getOperation("nosuch", new ArrayList<Object>());
   }
}
