/*
 * Runs inventory commands through StandIn's run helper and checks the map it returns, keyed by
 * report heading, against the seeded data. Some checks also count rows left in the vpx tables or
 * read the HTML report StandIn writes. The lookups (space, eventstats, inventory, findhost,
 * findvm) only read, while removehost and removevm delete rows, so their checks count what
 * remains. The seeded data has three hosts and five VMs, and esx-01.example.com is host 101. One
 * test edits the DBCC_APP_QUERIES catalog and calls rollback in a finally block.
 */
package com.vmware.dbcc.vcdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.vmware.dbcc.StandIn;
import com.vmware.dbcc.core.DatabaseCheckerInstance;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;
import java.util.Map;

import liquibase.database.jvm.JdbcConnection;

import org.junit.Test;

/**
 * Space, event, inventory, host and VM commands on the stand-in, each through the factory, its
 * operation and its report.
 */
public class InventoryOperationsTest extends StandIn {

   @Test
   public void spaceReportsRowCountsAndSizes() throws Exception {
      Map<String, Object> results = run("space", null);
      // Three headings come back: the two read below, plus the database size that the HTML report
      // shows.
      assertEquals(3, results.size());
      assertTrue(rows(results, "TABLE ROW COUNTS").toString().contains("TABLE_NAME=vpx_vm, ROW_COUNT=5"));
      assertEquals(10, rows(results, "TABLE SIZES").size());
      assertTrue(StandIn.report("space").contains("<h2>DATABASE SIZE</h2>"));
   }

   @Test
   public void eventStatsReadEventView() throws Exception {
      Map<String, Object> results = run("eventstats", null);
      // Compared through toString so the check holds whatever numeric type the driver returns for
      // the count.
      assertEquals("6", rows(results, "EVENT TABLE").get(0).get("TOTAL_EVENTS").toString());
      assertEquals(3, rows(results, "EVENTS BY DAY").size());
      assertEquals("vim.event.VmPoweredOnEvent", rows(results, "EVENTS BY TYPE").get(0).get("EVENT_TYPE"));
   }

   @Test
   public void inventoryJoinsStatementsOfOneHeading() throws Exception {
      Map<String, Object> results = run("inventory", null);
      List<Map<String, ?>> counts = rows(results, "INVENTORY COUNTS");
      // Each of the five statements under this heading adds one row; row 1 totals 5, which matches
      // the five vpx_vm rows counted by the space command.
      assertEquals(5, counts.size());
      assertEquals("5", counts.get(1).get("TOTAL").toString());
      assertEquals(3, rows(results, "HOSTS").size());
   }

   @Test
   public void findHostReportsEachHostsRecords() throws Exception {
      Map<String, Object> one = run("findhost", "esx-01.example.com");
      assertEquals(1, rows(one, "HOST IDS").size());
      // Per-host headings end with the host id after "FOR HOST : :". Host 101 has two VMs, so
      // removing it later leaves 5 - 2 = 3 VMs.
      assertEquals(2, rows(one, "VM IDS FOR HOST : :101").size());
      // Shared datastores and networks are not the host's alone
      assertEquals("301", rows(one, "DATASTORE IDS FOR HOST : :101").get(0).get("ID").toString());
      assertEquals(1, rows(one, "DATASTORE IDS FOR HOST : :101").size());
      assertEquals("402", rows(one, "NETWORK IDS FOR HOST : :101").get(0).get("ID").toString());
      assertEquals("201", rows(one, "COMPUTERESOURCES FOR HOST : :101").get(0).get("ID").toString());

      // A comma-separated list is looked up name by name, giving one set of per-host headings for
      // each host, here 101 and 103.
      Map<String, Object> several = run("findhost", "esx-01.example.com,esx-03.example.com");
      assertEquals(2, rows(several, "HOST IDS").size());
      assertTrue(several.containsKey("VM IDS FOR HOST : :103"));
   }

   @Test
   public void findVmReportsVmInformation() throws Exception {
      List<Map<String, ?>> one = rows(run("findvm", "db-01"), "VM's Information");
      assertEquals("esx-02.example.com", one.get(0).get("HOST_NAME"));
      assertEquals(2, rows(run("findvm", "web-01,test-01"), "VM's Information").size());
      // A VM INFO row with two statements reports the records of both
      Connection catalog = ((JdbcConnection) DatabaseCheckerInstance.getInstance().getSqliteDb()
         .getConnection()).getUnderlyingConnection();
      // Appending the stored query to itself with ';' makes the PG650_VM_INFO row hold two
      // statements; each returns db-01's row, so two rows come back.
      try (PreparedStatement st = catalog.prepareStatement(
         "UPDATE DBCC_APP_QUERIES SET QUERIES = QUERIES || ';' || QUERIES WHERE QUERY_VAL = ?")) {
         st.setString(1, "PG650_VM_INFO");
         st.executeUpdate();
         assertEquals(2, rows(run("findvm", "db-01"), "VM's Information").size());
      } finally {
         // Calls rollback whether the assertion passes or fails.
         catalog.rollback();
      }
   }

   @Test
   public void unknownNamesFindNothing() throws Exception {
      assertTrue(rows(run("findhost", "no-such-host"), "HOST IDS").isEmpty());
      Map<String, Object> vm = run("findvm", "no-such-vm");
      // Both lookups give empty row lists when the name matches nothing.
      assertTrue(rows(vm, "VM IDS").isEmpty());
      assertTrue(rows(vm, "VM's Information").isEmpty());
   }

   @Test
   public void removeHostRemovesHostVmsAndItsOwnRecords() throws Exception {
      run("removehost", "esx-01.example.com");
      // Ids 301, 402 and 201 are the host's own datastore, network and compute resource that
      // findhost reported; 303 and 401 are used by other hosts.
      assertEquals(0, count("SELECT count(*) FROM vpx_host WHERE id = ?", 101));
      assertEquals(0, count("SELECT count(*) FROM vpx_vm WHERE host_id = ?", 101));
      assertEquals(0, count("SELECT count(*) FROM vpx_datastore WHERE id = ?", 301));
      assertEquals(0, count("SELECT count(*) FROM vpx_network WHERE id = ?", 402));
      assertEquals(0, count("SELECT count(*) FROM vpx_compute_resource WHERE id = ?", 201));
      // What other hosts use stays
      assertEquals(1, count("SELECT count(*) FROM vpx_datastore WHERE id = ?", 303));
      assertEquals(1, count("SELECT count(*) FROM vpx_network WHERE id = ?", 401));
      assertEquals(3, count("SELECT count(*) FROM vpx_vm"));
   }

   @Test
   public void removeVmRemovesNamedVms() throws Exception {
      Map<String, Object> results = run("removevm", "web-01,db-01");
      // Both names resolve to ids, and 5 - 2 leaves three VMs.
      assertEquals(2, rows(results, "VM IDS").size());
      assertEquals(3, count("SELECT count(*) FROM vpx_vm"));
      assertEquals(0, count("SELECT count(*) FROM vpx_vm WHERE name = ?", "db-01"));
   }

   @Test
   public void removeUnknownNamesRemovesNothing() throws Exception {
      run("removehost", "no-such-host");
      run("removevm", "no-such-vm");
      // Counts are still the seeded three hosts and five VMs.
      assertEquals(3, count("SELECT count(*) FROM vpx_host"));
      assertEquals(5, count("SELECT count(*) FROM vpx_vm"));
      assertFalse(StandIn.report("removevm").contains("<td>1001</td>"));
   }
}
