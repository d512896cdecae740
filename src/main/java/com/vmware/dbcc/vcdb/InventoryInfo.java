/*
 * Reads a list of inventory query batches from the local SQLite store and runs them against the
 * target database. preProcessing must run before run, since mQueries starts null. preProcessing
 * selects the rows for the key built from app name, database type and version, in query_order.
 * Each row supplies a heading (INFO) and a delimited batch of statements (QUERIES). run keeps only
 * the SELECT statements of each batch, pools their result rows under that row's heading, and hands
 * the map to setResults.
 */
package com.vmware.dbcc.vcdb;

import com.vmware.dbcc.core.DatabaseCheckerInstance;
import com.vmware.dbcc.exception.DBCCException;
import com.vmware.dbcc.util.Constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Class InventoryInfo is to find the inventory information of the given database
 * 
 * For Remove Orphan operation @see com.vmware.dbcc.vcdb.RemoveOrphans
 * 
 * For Remove Duplicate operation @see com.vmware.dbcc.vcdb.RemoveDuplicates
 * 
 */

public class InventoryInfo extends VCDBOperations {

	/** The mQueries conatins inventory queries */
	private List<Map<String, ?>> mQueries = null;

	/**
	 * Default Constructor function.
	 * 
	 */
	public InventoryInfo() throws Exception {
		super();
	}

	/**
	 * Implementing the VCDBOperations's preProcessing API
	 */
	@Override
	protected void preProcessing() throws Exception {
		try {
			DatabaseCheckerInstance inst = DatabaseCheckerInstance.getInstance();
			// The key joins three parts with underscores, so app "inv", type "pg" and version "1"
			// give "inv_pg_1".
			String app_format = getAppName() + "_" + inst.getDbType() + "_" + getDbVersion();
			String query = String.format("SELECT  SUB_QUERY_VAL AS INFO, QUERIES FROM DBCC_APP_QUERIES A, "
					+ "DBCC_APP_MAP B WHERE B.APP_NAME='%s' and A.QUERY_VAL = B.QUERY_VAl ORDER BY query_order", app_format);

			mQueries = inst.getDBCC().executeSQL(inst.getSqliteDb(), query);
		} catch (Exception e) {
			throw new DBCCException("Preprocessing is failed to get Inventory operation ", e);
		}
	}

	/**
	 * Implementing the VCDBOperations's run API
	 */
	@Override
	protected void run() throws Exception {
		try {
			Map<String, Object> results = new HashMap<String, Object>();

			for (Map<String, ?> row : mQueries) {
				String[] sqlqueries = row.get("QUERIES").toString().split(getDelimiter());
				String heading = row.get("INFO").toString();
				List<Map<String, ?>> total_data = new ArrayList<Map<String, ?>>();

				for (String query : sqlqueries) {
					// Matching is done on a lowercased copy, but the statement runs with its
					// original text. Statements that do not match are skipped without a log entry.
					if (query.toLowerCase().matches(Constants.DBCC_SELECT_QUERY_PATTERN)) {

						List<Map<String, ?>> records = DatabaseCheckerInstance.getInstance().getDBCC()
								.executeSQL(DatabaseCheckerInstance.getInstance().getDatabase(), query);
						total_data.addAll(records);

					}
				}
				// Each heading gets a list even when every statement in its batch was skipped, and
				// a later row with the same heading replaces the earlier list.
				results.put(heading, total_data);
			}

			// Because every row adds a key, this is empty only when the SQLite lookup returned no
			// rows.
			if (results.isEmpty()) {
				logger.warn("Database Inventory operaton results are empty");
				results.put("Inventory Info", "Database Inventory operaton results are empty."
						+ "Please check the logs for more information");
				setResults(results);
				// The results are stored and post-processing is called here because the throw
				// below leaves run early.
				super.postProcessing();
				throw new DBCCException("Database Inventory operation results are empty");
			}
			setResults(results);

		} catch (Exception e) {
			// This also catches the empty-result exception above and wraps it in a second
			// DBCCException.
			throw new DBCCException("Exception occurred during inventory operation", e);
		}
	}

}
