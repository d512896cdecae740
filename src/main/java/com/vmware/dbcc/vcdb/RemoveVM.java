package com.vmware.dbcc.vcdb;

import com.vmware.dbcc.core.DatabaseCheckerInstance;
import com.vmware.dbcc.exception.DBCCException;
import com.vmware.dbcc.util.Constants;

import java.util.List;
import java.util.Map;

import liquibase.exception.DatabaseException;
import liquibase.util.StringUtils;

import org.apache.log4j.Logger;

/**
 * Find VM information and clean the dirty records 
 * 
 *
 */
public class RemoveVM extends VCDBOperations {

	/** mRemoveVmQueries conatins SqliteDb.RemoveVm_sqlite_X list**/
	private List<Map<String, ?>> mRemoveVmQueries;
	
	/** mVmIds contains Vm ids **/
	private List<String> mVmIds;

	/** mVms is a list with Vm names **/
	private List<String> mVms;

	/**
	 * Set the list of VMs
	 */
	public void setVMs(List<String> vms) {
		// These VM names are passed to FindVmInfo when run() executes.
		this.mVms = vms;
	}

	/**
	 * Get list of VMs..
	 */
	public List<String> getVMs() {
		return mVms;
	}

	/**
	 * Set the list of VM ids
	 */
	public void setVmIds(List<String> ids) {
		this.mVmIds = ids;
	}

	/**
	 * Get list of VM ids..
	 */
	public List<String> getVmIds() {
		return mVmIds;
	}

	static final Logger logger = Logger.getLogger(RemoveVM.class);

	/**
	 * Default Constructor function.
	 * 
	 */
	public RemoveVM() throws Exception {
		super();
	}

	/**
	 * Implementing the VCDBOperations's preProcessing API
	 * @throw throws Exception
	 */
	@Override
	protected void preProcessing() throws Exception {
		try {
			DatabaseCheckerInstance inst = DatabaseCheckerInstance.getInstance();
			// Statements are loaded by the key "<appName>_<dbType>_<dbVersion>" and ordered by
			// query_order.
			String app_format = getAppName() + "_" + inst.getDbType() + "_" + getDbVersion();
			String querytext = String.format("SELECT  SUB_QUERY_VAL AS INFO, QUERIES FROM DBCC_APP_QUERIES A, "
					+ "DBCC_APP_MAP B WHERE B.APP_NAME='%s' and A.QUERY_VAL = B.QUERY_VAl ORDER BY query_order",
					app_format);

			if (logger.isDebugEnabled()) {
				logger.debug("RemoveVM Usage query:" + querytext);
			}
			// Querying sqlite db and storing results into mRemoveVmQueries to delete VMs
			mRemoveVmQueries = inst.getDBCC().executeSQL(inst.getSqliteDb(), querytext);

		} catch (Exception e) {
			logger.error("Exception occurred during preprocessing of RemoveVM ", e);
			throw new DBCCException("Preprocessing is failed for Remove Vm operation ", e);
		}
	}

	/**
	 * Implementing the VCDBOperations's run API
	 */
	@Override
	protected void run() throws Exception {
		try {
			DatabaseCheckerInstance dbInst = DatabaseCheckerInstance.getInstance();
			// The VM lookup runs here, inside run(), after preprocessing has loaded the
			// statements. It uses the names from setVMs.
			FindVmInfo findVM = new FindVmInfo();
			findVM.setAppName("findvm");
			findVM.setVMs(getVMs());
			findVM.execute();
			for (Map<String, ?> row : mRemoveVmQueries) {
				// Only rows whose INFO contains "REMOVE VM", compared case-insensitively, are
				// used.
				if (row.get("INFO").toString().toUpperCase().contains("REMOVE VM")) {
					
					String[] sqlqueries = row.get("QUERIES").toString().split(getDelimiter());
					
					for (String query : sqlqueries) {
						if (query.toLowerCase().matches(Constants.DBCC_DELETE_QUERY_PATTERN)) {
							// The ids given through setVmIds, else all found VM ids, are joined
							// into the single %s. For example, ["7","9"] becomes "7,9", so each
							// statement removes every VM at once.
							String vmIds = StringUtils.join(getVmIds() != null ? getVmIds() : findVM.getVMIDs(), ",");
							String vmQuery = String.format(query, vmIds);
							if (logger.isDebugEnabled()) {
								logger.debug("RemoveVM Query:" + vmQuery);
							}
							dbInst.getDBCC().deleteSql(dbInst.getDatabase(), vmQuery);
						}
					}
				}
			}
			// The report is FindVmInfo's result map with a status entry added.
			Map<String, Object> totalData = findVM.getVmResults();
			totalData.put("Remove VM Info", "Removed the stale VMs from the DB, To find VM information verify report");
			setResults(totalData);
			
		} catch (DatabaseException e) {
			logger.error("Database Exception occurred during RemoveVM ", e);
			throw new DatabaseException("Database Exception occurred during preprocessing of RemoveVM ", e);
		} catch (Exception e) {
			logger.error("Exception occurred during RemoveVM ", e);
			throw new DBCCException("Exception occurred during execution of RemoveVM ", e);
		}
	}
}
