/*
 * Removes the stale rows of named hosts from the database. preProcessing loads the query rows for
 * the app key from SQLite. It then executes a FindHostInfo over the host list, which collects host
 * ids and, per host, the ids of its VMs, datastores, networks and compute resources. run walks
 * each host id across every query row. A row whose INFO mentions REMOVE HOST first executes a
 * RemoveVM for that host's VMs and then deletes by the single host id. The datastore, network and
 * compute resource rows delete by comma-joined id lists. The final result map is FindHostInfo's
 * host results plus a status entry.
 */
package com.vmware.dbcc.vcdb;

import com.vmware.dbcc.core.DatabaseCheckerInstance;
import com.vmware.dbcc.exception.DBCCException;
import com.vmware.dbcc.exception.EncryptException;
import com.vmware.dbcc.exception.ParsingException;
import com.vmware.dbcc.util.Constants;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import liquibase.exception.DatabaseException;
import liquibase.util.StringUtils;

import org.apache.log4j.Logger;

/**
 * Find Host information and clean the dirty records 
 * 
 *
 */
public class RemoveHost extends VCDBOperations {
	/** mRemoveHostQueries contains SqliteDb.RemoveHost_sqlite_X list**/
	private List<Map<String, ?>> mRemoveHostQueries;

	/** mHosts is a list with Host names **/
	private List<String> mHosts;
	
	/**
	 * Filled in preProcessing; run reads its per-host id maps and final results, so run depends on
	 * preProcessing having completed.
	 */
	private FindHostInfo mHostInfo;

	/**
	 * Set the list of Hosts
	 */
	public void setHosts(List<String> hosts) {
		this.mHosts = hosts;
	}

	/**
	 * Get list of Hosts..
	 */
	public List<String> getHosts() {
		return mHosts;
	}

	static final Logger logger = Logger.getLogger(RemoveHost.class);
	
	/**
	 * These are matched as substrings of the upper-cased INFO with independent checks. A single
	 * row whose INFO contains several of them runs each matching branch, in the order written.
	 */
	private static final String REMOVE_DATASTORE = "REMOVE DATASTORE";
	private static final String REMOVE_NETWORK = "REMOVE NETWORK";
	private static final String REMOVE_COMPUTERESOURCE = "REMOVE COMPUTERESOURCE";
	private static final String REMOVE_HOST = "REMOVE HOST";
	/**
	 * Default Constructor function.
	 * 
	 */
	public RemoveHost() throws Exception {
		super();
	}

	/**
	 * Every statement that matches the delete pattern gets all ids in its one %s, so ["11","12"]
	 * becomes "11,12" and one statement covers every record. Non-delete statements are skipped.
	 */
	private void deleteRecords(String[] sqlQueries, List<String> moIds) throws IOException, DBCCException, 
		DatabaseException, EncryptException, ParsingException {
		DatabaseCheckerInstance dbInst = DatabaseCheckerInstance.getInstance();
		for (String query : sqlQueries) {
			if (query.toLowerCase().matches(Constants.DBCC_DELETE_QUERY_PATTERN)) {
				String ids = StringUtils.join(moIds, ",");
				String queryText = String.format(query, ids);
				if (logger.isDebugEnabled()) {
					logger.debug("query information: " + queryText);
				}
				dbInst.getDBCC().deleteSql(dbInst.getDatabase(), queryText);
			}
		}
	}
	
	/**
	 * Implementing the VCDBOperations's preProcessing API
	 * @throw throws Exception
	 */
	@Override
	protected void preProcessing() throws Exception {
		try {
			DatabaseCheckerInstance inst = DatabaseCheckerInstance.getInstance();
			String app_format = getAppName() + "_" + inst.getDbType() + "_" + getDbVersion();
			String querytext = String.format("SELECT  SUB_QUERY_VAL AS INFO, QUERIES FROM DBCC_APP_QUERIES A, "
					+ "DBCC_APP_MAP B WHERE B.APP_NAME='%s' and A.QUERY_VAL = B.QUERY_VAl ORDER BY query_order",
					app_format);

			if (logger.isDebugEnabled()) {
				logger.debug("RemoveHOST query:" + querytext);
			}
			// Querying sqlite db and storing results into mRemoveHostQueries to delete Hosts
			mRemoveHostQueries = inst.getDBCC().executeSQL(inst.getSqliteDb(), querytext);
			// Host lookups run here, before any delete in run, so the ids reflect the database
			// before removal.
			mHostInfo = new FindHostInfo();
			mHostInfo.setAppName("findhost");
			mHostInfo.setHosts(getHosts());
			mHostInfo.execute();
		} catch (DatabaseException e) {
			logger.error("Database Exception occurred during RemoveHost ", e);
			throw new DatabaseException("Database Exception occurred during preprocessing of RemoveHost ", e);
		} catch (Exception e) {
			logger.error("Exception occurred during RemoveHost ", e);
			throw new DBCCException("Exception occurred during preProcessing of RemoveHost ", e);
		}
	}

	/**
	 * Implementing the VCDBOperations's run API
	 */
	@Override
	protected void run() throws Exception {
		
		try {			
			DatabaseCheckerInstance inst = DatabaseCheckerInstance.getInstance();
			
			//Iterate over host ids
			List<String> host_ids = mHostInfo.getHostIds();
			
			// The same host's ids are fetched from each map. A host missing from a map yields null
			// for that list.
			for (String hostid : host_ids) {
				//VM list for each host
				List<String> vmIds = mHostInfo.getVMIds().get(hostid);
				//Datastore list corresponds to each host
				List<String> dataStoreIds = mHostInfo.getDSIds().get(hostid);
				//Network list corresponds to each host
				List<String> networkIds = mHostInfo.getNWIds().get(hostid);
				//Compute resource list corresponds to each host
				List<String> computeResourceIds = mHostInfo.getCRIds().get(hostid);
				
				//Iterate over sql queries to execute
				for (Map<String, ?> row : mRemoveHostQueries) {
					if (row.get("INFO").toString().toUpperCase().contains(REMOVE_HOST)) {
						// A separate RemoveVM is executed for this host's VMs before the host's
						// own delete statements run. It repeats for every matching row, for every
						// host.
						RemoveVM rm = new RemoveVM();
						rm.setAppName("removevm");
						rm.setVmIds(vmIds);
						rm.execute();
						String[] sqlqueries = row.get("QUERIES").toString().split(getDelimiter());
						for (String query : sqlqueries) {
							if (query.toLowerCase().matches(Constants.DBCC_DELETE_QUERY_PATTERN)) {
								// Unlike the other branches, the %s here receives only the current
								// host id, not a joined list.
								String hostquery = String.format(query, hostid);
								logger.debug("query information" + hostquery);
								inst.getDBCC().deleteSql(inst.getDatabase(), hostquery);
							}
						}
					}
					if (row.get("INFO").toString().toUpperCase().contains(REMOVE_DATASTORE)) {
						String[] sqlqueries = row.get("QUERIES").toString().split(getDelimiter());
						deleteRecords(sqlqueries, dataStoreIds);
					}
					if (row.get("INFO").toString().toUpperCase().contains(REMOVE_NETWORK)) {
						String[] sqlqueries = row.get("QUERIES").toString().split(getDelimiter());
						deleteRecords(sqlqueries, networkIds);
					}
					if (row.get("INFO").toString().toUpperCase().contains(REMOVE_COMPUTERESOURCE)) {
						String[] sqlqueries = row.get("QUERIES").toString().split(getDelimiter());
						deleteRecords(sqlqueries, computeResourceIds);					
					}
				}
			}
			// The status entry is added into the map that FindHostInfo returned, rather than into
			// a copy.
			Map<String, Object> totalData = mHostInfo.getHostResults();
			totalData.put("Remove Host Info", "Removed the stale Hosts from the DB, To find Host information verify report");
			setResults(totalData);
		} catch (DatabaseException e) {
			logger.error("Database Exception occurred during RemoveHost ", e);
			throw new DatabaseException("Database Exception occurred during preprocessing of RemoveHost ", e);
		} catch (Exception e) {
			logger.error("Exception occurred during RemoveHost ", e);
			throw new DBCCException("Exception occurred during execution of RemoveHost ", e);
		}
	}
}
