/*
 * Turns a command name into a new, configured VCDBOperations subclass, taking its argument from
 * the first parameter only. Each operation's constructor reads the VC version through the current
 * DatabaseCheckerInstance, so a connection must exist before this is called. The two remove
 * commands build a removal only when the argument is "Y"; otherwise they build the matching find
 * operation. Every operation returned carries the command name as its app name, and any name
 * without a case throws DBCCException.
 */
package com.vmware.dbcc.vcdb;

import com.vmware.dbcc.exception.DBCCException;

import java.util.Arrays;
import java.util.List;

/**
 * Creates the operation that runs a DBCC command, with the command's argument handed to it.
 *
 */
public class VCDBOperationFactory {

   /**
    * Compared with equalsIgnoreCase, so "y" repairs too; "N", any other value or no argument runs
    * only the matching find.
    */
   private static final String REPAIR = "Y";

   /**
    * Returns the operation of the given command.
    *
    * @param p_name command name, such as finddup
    * @param p_params the command's argument, if it takes one
    * @return the operation, ready to execute
    * @throws Exception
    */
   public VCDBOperations getOperation(String p_name, List<Object> p_params) throws Exception {
      // An empty list gives null. The list-taking commands (findhost, removehost, findvm,
      // removevm, pgtoast, checkkey, validatesproc) require a value here.
      String value = p_params.isEmpty() ? null : p_params.get(0).toString();
      VCDBOperations operation;
      switch (p_name) {
         case "sequence":
            operation = new DatabaseSeqIssue();
            break;
         case "snapshot":
            operation = new DatabaseSnapshot();
            break;
         case "space":
            operation = new DatabaseSpace();
            break;
         case "eventstats":
            operation = new EventStats();
            break;
         case "inventory":
            operation = new InventoryInfo();
            break;
         case "finddup":
            operation = new FindDuplicates();
            break;
         case "findorphans":
            operation = new FindOrphans();
            break;
         case "removedup":
            if (REPAIR.equalsIgnoreCase(value)) {
               RemoveDuplicates removeDuplicates = new RemoveDuplicates();
               // Without this flag, the removal operation does not apply its repair queries.
               removeDuplicates.setApplyRepairQueries(true);
               operation = removeDuplicates;
            } else {
               operation = new FindDuplicates();
            }
            break;
         case "removeorphan":
            if (REPAIR.equalsIgnoreCase(value)) {
               RemoveOrphans removeOrphans = new RemoveOrphans();
               removeOrphans.setApplyRepairQueries(true);
               operation = removeOrphans;
            } else {
               operation = new FindOrphans();
            }
            break;
         case "findhost":
            FindHostInfo findHost = new FindHostInfo();
            // "vpx_host, vpx_network" becomes the list [vpx_host, vpx_network].
            findHost.setHosts(split(value));
            operation = findHost;
            break;
         case "removehost":
            RemoveHost removeHost = new RemoveHost();
            removeHost.setHosts(split(value));
            operation = removeHost;
            break;
         case "findvm":
            FindVmInfo findVm = new FindVmInfo();
            findVm.setVMs(split(value));
            operation = findVm;
            break;
         case "removevm":
            RemoveVM removeVm = new RemoveVM();
            removeVm.setVMs(split(value));
            operation = removeVm;
            break;
         case "pgtoast":
            FindPostgresToast toast = new FindPostgresToast();
            toast.setTableNames(split(value));
            operation = toast;
            break;
         case "schemadiff":
            operation = new DatabaseSchemaDiff();
            break;
         case "checkkey":
            CheckKeyNamingConstraints checkKey = new CheckKeyNamingConstraints();
            checkKey.setTables(split(value));
            operation = checkKey;
            break;
         case "validatesproc":
            ValidateSprocExec sproc = new ValidateSprocExec();
            // "sproc_name param1 param2 ..."
            sproc.setsproc(Arrays.asList(value.trim().split("\\s+")));
            operation = sproc;
            break;
         default:
            throw new DBCCException("Unknown operation: " + p_name);
      }
      // postProcessing reports this name as "operation", so a report shows the command as typed,
      // such as removedup even when FindDuplicates ran.
      operation.setAppName(p_name);
      return operation;
   }

   /**
    * Splits a comma-separated list, trimming the names.
    */
   private static List<String> split(String p_value) {
      // Trimming the whole string first matters because the pattern only removes spaces around
      // commas: " a , b " becomes "a , b", then [a, b]. The result is a fixed-size list.
      return Arrays.asList(p_value.trim().split("\\s*,\\s*"));
   }
}
