package com.vmware.dbcc.vcdb;

import com.vmware.dbcc.core.DatabaseCheckerInstance;
import com.vmware.dbcc.exception.DBCCException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import liquibase.exception.DatabaseException;

import org.apache.log4j.Logger;

/**
 * The Class RemoveOrphans to find and delete the orphan records in the VCDB..
 *
 */
public class RemoveOrphans extends VCDBOperations {

	/** The Find orphans instance. */
	private FindOrphans mFindOrphans;

	/** The m apply repair queries. */
	private boolean mApplyRepairQueries = false;

	/**
	 * The logger.
	 */
	static final Logger logger = Logger.getLogger(RemoveOrphans.class);

	/**
	 * Set the flag for Apply Repair Queries on Database
	 */

	public void setApplyRepairQueries(boolean applyRepair) {
		this.mApplyRepairQueries = applyRepair;
	}

	/**
	 * Get the flag to Apply Repair Queries on Database
	 */
	public boolean getApplyRepairQueries() {
		return mApplyRepairQueries;
	}

	/**
	 * Default Constructor function.
	 * 
	 */
	public RemoveOrphans() throws Exception {
		super();
	}

	@Override
	protected void preProcessing() throws Exception {
		try {
			// FindOrphans instance is created and execute() is called
			super.preProcessing();
			// FindOrphans runs fully here. run() depends on its orphan records, foreign key map
			// and repair queries.
			mFindOrphans = new FindOrphans();
			mFindOrphans.execute();
		} catch (DatabaseException e) {
			throw new DatabaseException("Database Exception occurred during preprocessing of Remove Orphans ", e);
		} catch (Exception e) {
			throw new DBCCException("Exception occurred during preprocessing of Remove Orphans ", e);
		}
	}

	/**
	 * Reads from Sqlite DB for deleting orphan records.
	 */
	@Override
	protected void run() throws Exception {
		try {
			Map<String, Object> totalData = new HashMap<String, Object>();
			// Orphan records retrieved from FindOrphans
			List<Map<String, ?>> orphans = mFindOrphans.getOrphansRecords();

			// With no orphans, nothing is deleted and the report marks every step as not required.
			if (orphans.isEmpty()) {
				logger.info("No Orphan records found in the database");
				totalData.put("Orphan Records", "Orphan records not Found");
				totalData.put("Repair Queries", "Not required");
				totalData.put("Remove Orphans", "Not required");
			} else {
				DatabaseCheckerInstance inst = DatabaseCheckerInstance.getInstance();

				// Contains Foreign Key Information
				Map<String, Map<String, String>> fkInfo = mFindOrphans.getForeignKeyInfo();

				// Records containing orphans
				for (Map<String, ?> record : orphans) {
					// Getting the table name to delete Orphan records
					String key = record.get("TABLENAME").toString().split("#")[1];
					if ((key == null) || key.isEmpty()) {
						logger.error("Invalid Table name");
						throw new DBCCException("Invalild Table name");
					}
					// Query building to delete orphan records
					String query = String.format("DELETE FROM %s child WHERE NOT EXISTS("
							+ " SELECT 1 FROM %s parent WHERE %s)", fkInfo.get(key).get("FK_TABLE"),
							fkInfo.get(key).get("PK_TABLE"), fkInfo.get(key).get("ORPHAN"));
					System.out.println(query);
					inst.getDBCC().deleteSql(inst.getDatabase(), query);
				}

				// Repair queries run only after every orphan delete, and only when the flag is
				// set.
				if (getApplyRepairQueries()) {
					applyRepairQueriesOnDatabase();
				}
				totalData.put("Orphan Records", orphans);
				totalData.put("Repair Queries", mFindOrphans.getRepairQueries());
				totalData.put("Remove Orphans", "Successfully Removed");
			}
			setResults(totalData);
		} catch (DatabaseException e) {
			throw new DatabaseException("Database Exception occurred during execution of remove orphans", e);
		} catch (Exception e) {
			throw new DBCCException("Exception occurred during execution of remove Orphans ", e);
		}
	}

	/**
	 * Apply repair queries onto the database.
	 */
	private void applyRepairQueriesOnDatabase() {
		// Holds the statement being attempted, so the log names the one that failed. A failure is
		// logged and not rethrown. Later repair queries are skipped, and success is still
		// reported.
		String query = "";
		try {
			List<Map<String, ?>> repairQueries = mFindOrphans.getRepairQueries();
			DatabaseCheckerInstance inst = DatabaseCheckerInstance.getInstance();
			for (Map<String, ?> queryInfo : repairQueries) {
				query = queryInfo.get("QUERY").toString();
				inst.getDBCC().updateSql(inst.getDatabase(), query);
			}
		} catch (Exception e) {
			logger.error("Exception occurred during Repair query :" + query + " Execution", e);
		}
	}

}
