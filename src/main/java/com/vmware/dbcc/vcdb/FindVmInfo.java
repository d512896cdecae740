package com.vmware.dbcc.vcdb;

import com.vmware.dbcc.core.DatabaseCheckerInstance;
import com.vmware.dbcc.exception.DBCCException;
import com.vmware.dbcc.util.Constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import liquibase.exception.DatabaseException;
import liquibase.util.StringUtils;

import org.apache.log4j.Logger;

public class FindVmInfo extends VCDBOperations {
	private List<Map<String, ?>> mQueries = null;
	private List<String> mVms;
	private List<String> mVmIds;
	private Map<String, Object> mResults = null;
	private static final Logger logger = Logger.getLogger(FindVmInfo.class);

	/**
	 * set vm name for findvminfo
	 * 
	 * @param vms
	 */
	public void setVMs(List<String> vms) {
		this.mVms = vms;
	}

	/**
	 * get vm name for findvminfo
	 * 
	 * @return
	 */
	public List<String> getVMs() {
		return mVms;
	}

	/**
	 * Set vm ids to find the details of vm
	 * 
	 * @param ids
	 */
	public void setVMIDs(List<String> ids) {
		this.mVmIds = ids;
	}

	/**
	 * Get vm ids to find the details of vm
	 * 
	 * @return
	 */
	public List<String> getVMIDs() {
		return mVmIds;
	}

	/**
	 * Get results of find vm info
	 * 
	 * @return
	 */
	public Map<String, Object> getVmResults() {
		return mResults;
	}

	/**
	 * constructor find vm
	 * 
	 * @throws Exception
	 */
	public FindVmInfo() throws Exception {
		mResults = new HashMap<String, Object>();
	}

	/**
	 * Get only IDs from query result
	 * 
	 * @param records
	 * @return
	 */
	private List<String> getIDsFromDB(List<Map<String, ?>> records) {
		// Blank IDs are dropped, so the list can be shorter than the records.
		List<String> Ids = new ArrayList<>();
		for (Map<String, ?> record : records) {
			String id = record.get("ID").toString();
			if (id != null && !id.isEmpty()) {
				Ids.add(id);
			}
		}
		return Ids;
	}

	/**
	 * Doubles single quotes so the values can be placed inside SQL string literals
	 * 
	 * @param values
	 * @return
	 */
	private static List<String> escapeQuotes(List<String> values) {
		if (values == null) {
			return null;
		}
		List<String> escaped = new ArrayList<>();
		for (String value : values) {
			escaped.add(value == null ? null : value.replace("'", "''"));
		}
		return escaped;
	}

	/**
	 * preprocessing for find vm operation
	 */
	@Override
	protected void preProcessing() throws Exception {
		try {
			super.preProcessing();
			DatabaseCheckerInstance inst = DatabaseCheckerInstance.getInstance();
			String app_format = getAppName() + "_" + inst.getDbType() + "_" + getDbVersion();
			String querytext = String.format(
					"SELECT  SUB_QUERY_VAL AS INFO, QUERIES FROM DBCC_APP_QUERIES A, DBCC_APP_MAP B WHERE B.APP_NAME='%s' and A.QUERY_VAL = B.QUERY_VAl ORDER BY query_order",
					app_format);
			mQueries = inst.getDBCC().executeSQL(inst.getSqliteDb(), querytext);

			for (Map<String, ?> row : mQueries) {
				// Case-insensitive substring test on INFO.
				if (row.get("INFO").toString().toUpperCase().contains("FIND VM")) {
					String sqlqueries[] = row.get("QUERIES").toString().split(getDelimiter());
					for (String query : sqlqueries) {
						if (query.toLowerCase().matches(Constants.DBCC_SELECT_QUERY_PATTERN)) {
							// VM names [vm1, o'vm] become 'vm1','o''vm' for an IN list.
							String vmIds = "'" + StringUtils.join(escapeQuotes(this.getVMs()), "','") + "'";
							String vmquery = String.format(query, vmIds);
							if (logger.isDebugEnabled()) {
								logger.debug("Find VM ID Query : " + vmquery);
							}
							List<Map<String, ?>> records = DatabaseCheckerInstance.getInstance().getDBCC()
									.executeSQL(DatabaseCheckerInstance.getInstance().getDatabase(), vmquery);
							// Overwrites any ids given through setVMIDs whenever a FIND VM SELECT
							// runs.
							mVmIds = getIDsFromDB(records);
							mResults.put("VM IDS", records);
						}
					}
				}
			}

		} catch (DatabaseException e) {
			logger.fatal("Database Exception occurred during RemoveVM ", e);
			throw new DatabaseException("Database Exception occurred during preprocessing of RemoveVM ", e);
		} catch (Exception e) {
			logger.error("Exception occurred during RemoveVM ", e);
			throw new DBCCException("Exception occurred during preProcessing of RemoveVM ", e);
		}

	}

	@Override
	protected void run() throws Exception {
		try {
			DatabaseCheckerInstance inst = DatabaseCheckerInstance.getInstance();
			// Uses the catalog rows and VM ids from preProcessing, so preProcessing must run
			// first.
			List<Map<String, ?>> vmInfo = new ArrayList<>();
			for (Map<String, ?> row : mQueries) {
				if (row.get("INFO").toString().toUpperCase().contains("VM INFO")) {
					String sqlqueries[] = row.get("QUERIES").toString().split(getDelimiter());
					for (String query : sqlqueries) {
						if (query.toLowerCase().matches(Constants.DBCC_SELECT_QUERY_PATTERN)) {
							// Filled from mVmIds, the ids found by preProcessing or set through
							// setVMIDs.
							String vmIds = "'" + StringUtils.join(escapeQuotes(this.getVMIDs()), "','") + "'";
							String vmquery = String.format(query, vmIds);
							List<Map<String, ?>> records = inst.getDBCC().executeSQL(inst.getDatabase(), vmquery);
							// The records of every SELECT are joined under the same key.
							vmInfo.addAll(records);
							mResults.put("VM's Information", vmInfo);
						}
					}
				}
			}
			setResults(mResults);
		} catch (Exception e) {
			throw new DBCCException("Exception occurred during Find VM operation execute", e);
		}
	}
}
