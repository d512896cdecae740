package com.vmware.dbcc.vcdb;

import com.vmware.dbcc.core.DatabaseCheckerInstance;
import com.vmware.dbcc.exception.DBCCException;
import com.vmware.dbcc.exception.EncryptException;
import com.vmware.dbcc.exception.ParsingException;
import com.vmware.dbcc.util.Constants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import liquibase.exception.DatabaseException;
import liquibase.util.StringUtils;

import org.apache.log4j.Logger;

/**
 * FindHostInfo operation is used to find information of host and tables related to host
 *
 */
public class FindHostInfo extends VCDBOperations {
	/**
	 * Rows from the SQLite query catalog, each with INFO and QUERIES columns; loaded once in
	 * preProcessing and read again by run.
	 */
	private List<Map<String, ?>> mQueries = null;
	private List<String> mHosts;
	private List<String> mHostIds = null;
	private Map<String, Object> mResults = null;
	/**
	 * These four maps are keyed by host id and hold the IDs returned for that host.
	 */
	private Map<String, List<String>> mVmIds = new HashMap<String, List<String>>();
	private Map<String, List<String>> mDataStoreIds = new HashMap<String, List<String>>();
	private Map<String, List<String>> mNetworkIds = new HashMap<String, List<String>>();
	private Map<String, List<String>> mCompResIds = new HashMap<String, List<String>>();
	final static Logger logger = Logger.getLogger(FindHostInfo.class);

	/**
	 * To set host list
	 * 
	 * @param hosts
	 */
	public void setHosts(List<String> hosts) {
		this.mHosts = hosts;
	}

	/**
	 * Get host names from user
	 * 
	 * @return
	 */
	public List<String> getHosts() {
		return mHosts;
	}

	/**
	 * Get vm ids
	 * 
	 * @return
	 */
	public Map<String, List<String>> getVMIds() {
		return mVmIds;
	}

	/**
	 * Get data store ids
	 * 
	 * @return
	 */
	public Map<String, List<String>> getDSIds() {
		return mDataStoreIds;
	}

	/**
	 * Get network ids
	 * 
	 * @return
	 */
	public Map<String, List<String>> getNWIds() {
		return mNetworkIds;
	}

	/**
	 * Get Compute resource ids
	 * 
	 * @return
	 */
	public Map<String, List<String>> getCRIds() {
		return mCompResIds;
	}

	/**
	 * Get host ids
	 * 
	 * @return
	 */
	public List<String> getHostIds() {
		return mHostIds;
	}

	/**
	 * Get host results
	 * 
	 * @return
	 */
	public Map<String, Object> getHostResults() {
		return mResults;
	}

	/**
	 * Find host info constructor
	 * 
	 * @throws Exception
	 */
	public FindHostInfo() throws Exception {
		mResults = new HashMap<String, Object>();
	}

	/**
	 * Get exact Id's based on the query result
	 * 
	 * @param records
	 * @return
	 */
	private List<String> getIDsFromDB(List<Map<String, ?>> records) {
		// Every record must carry an "ID" column; the order of IDs follows the order of the
		// records.
		List<String> Ids = new ArrayList<>();
		for (Map<String, ?> record : records) {
			Ids.add(record.get("ID").toString());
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
		// A null list returns null and null elements stay null; for example O'Brien becomes
		// O''Brien.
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
	 * Retrieve results based on the query
	 * 
	 * @param sqlQueries
	 * @param hostid
	 * @param info
	 * @return
	 * @throws DatabaseException
	 * @throws DBCCException
	 * @throws IOException
	 * @throws EncryptException
	 * @throws ParsingException
	 */
	private List<String> getQueryResults(String[] sqlQueries, String hostid, String info)
			throws DatabaseException, DBCCException, IOException, EncryptException, ParsingException {
		// Returns null when no entry is a SELECT; otherwise only the IDs of the last SELECT are
		// returned.
		List<String> Ids = null;
		for (String query : sqlQueries) {
			// Entries that do not match the SELECT pattern are skipped, not executed.
			if (query.toLowerCase().matches(Constants.DBCC_SELECT_QUERY_PATTERN)) {
				// The template's %s takes the raw host id, so any quoting must come from the
				// stored query.
				String hostquery = String.format(query, hostid);
				if (logger.isDebugEnabled()) {
					logger.debug("query information: " + hostquery);
				}
				List<Map<String, ?>> records = DatabaseCheckerInstance.getInstance().getDBCC()
						.executeSQL(DatabaseCheckerInstance.getInstance().getDatabase(), hostquery);
				// Empty results are not stored; the key looks like "VM IDS FOR HOST : :12" for
				// host id 12.
				if (!records.isEmpty())
					mResults.put(info + ":" + hostid, records);
				Ids = getIDsFromDB(records);
			}
		}
		return Ids;
	}

	/**
	 * Prerequisite for Find host info
	 * 
	 * @throws Exception
	 */
	@Override
	protected void preProcessing() throws Exception {
		try {
			super.preProcessing();
			DatabaseCheckerInstance inst = DatabaseCheckerInstance.getInstance();
			// Catalog key such as VCDB_postgresql_6.5, built from app name, db type and db
			// version.
			String app_format = getAppName() + "_" + inst.getDbType() + "_" + getDbVersion();
			String querytext = String.format(
					"SELECT  SUB_QUERY_VAL AS INFO, QUERIES FROM DBCC_APP_QUERIES A, DBCC_APP_MAP B WHERE B.APP_NAME='%s' and A.QUERY_VAL = B.QUERY_VAl ORDER BY query_order",
					app_format);
			mQueries = inst.getDBCC().executeSQL(inst.getSqliteDb(), querytext);
			for (Map<String, ?> row : mQueries) {
				// Case-insensitive substring test, so any INFO containing "find host" matches.
				if (row.get("INFO").toString().toUpperCase().contains("FIND HOST")) {
					// The stored QUERIES text holds several statements separated by the configured
					// delimiter.
					String sqlqueries[] = row.get("QUERIES").toString().split(getDelimiter());
					for (String query : sqlqueries) {
						/**
						 * If it is SELECT Query execute using DBCC instance
						 * **/
						if (query.toLowerCase().matches(Constants.DBCC_SELECT_QUERY_PATTERN)) {
							// Hosts [a, b'c] become 'a','b''c', ready for an IN list.
							String hostIds = "'" + StringUtils.join(escapeQuotes(this.getHosts()), "','") + "'";
							String hostquery = String.format(query, hostIds);
							List<Map<String, ?>> records = DatabaseCheckerInstance.getInstance().getDBCC()
									.executeSQL(DatabaseCheckerInstance.getInstance().getDatabase(), hostquery);
							// If more than one FIND HOST SELECT runs, the last one decides the
							// host ids.
							mHostIds = getIDsFromDB(records);
							mResults.put("HOST IDS", records);
						}
					}
				}
			}
			// Hosts that are not found are only logged; preProcessing does not fail for them.
			if (mHostIds == null || mHostIds.isEmpty())
				logger.info("Provided Hosts" + StringUtils.join(this.getHosts(), ",") + " not found in DB");
		} catch (Exception e) {
			throw new DBCCException("Exception occurred during prerequisites", e);
		}
	}

	/**
	 * Execute find host info
	 * 
	 * @throws Exception
	 */
	@Override
	protected void run() throws Exception {
		try {
			// Depends on mHostIds filled in preProcessing, so preProcessing must run first.
			for (String hostid : mHostIds) {
				for (Map<String, ?> row : mQueries) {
					/** Retrieve vm ids for given host **/
					if (row.get("INFO").toString().toUpperCase().contains("GET VMS FROM HOST")) {
						String sqlqueries[] = row.get("QUERIES").toString().split(getDelimiter());
						List<String> ids = getQueryResults(sqlqueries, hostid, "VM IDS FOR HOST : ");
						mVmIds.put(hostid, ids);
					}
					/** Retrieve datastore ids for given host **/
					if (row.get("INFO").toString().toUpperCase().contains("GET DATASTORE")) {
						String sqlqueries[] = row.get("QUERIES").toString().split(getDelimiter());
						List<String> ids = getQueryResults(sqlqueries, hostid, "DATASTORE IDS FOR HOST : ");
						mDataStoreIds.put(hostid, ids);
					}
					/** Retrieve network ids for given host **/
					if (row.get("INFO").toString().toUpperCase().contains("GET NETWORK")) {
						String sqlqueries[] = row.get("QUERIES").toString().split(getDelimiter());
						List<String> ids = getQueryResults(sqlqueries, hostid, "NETWORK IDS FOR HOST : ");
						mNetworkIds.put(hostid, ids);
					}
					/** Retrieve compute resource ids for given host **/
					if (row.get("INFO").toString().toUpperCase().contains("GET COMPUTERESOURCE")) {
						String sqlqueries[] = row.get("QUERIES").toString().split(getDelimiter());
						List<String> ids = getQueryResults(sqlqueries, hostid, "COMPUTERESOURCES FOR HOST : ");
						mCompResIds.put(hostid, ids);
					}
				}
			}
			setResults(mResults);
		} catch (Exception e) {
			throw new DBCCException("Exception occurred during Findhost operation execute", e);
		}
	}
}
