package com.vmware.dbcc.vcdb;

import com.vmware.dbcc.core.DatabaseCheckerInstance;
import com.vmware.dbcc.exception.DBCCException;
import com.vmware.dbcc.util.QueryConstants;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import liquibase.exception.DatabaseException;

import org.apache.log4j.Logger;

/**
 * The Class RemoveDuplicates is to find and delete the duplicate records in the VCDB.
 *
 */
public class RemoveDuplicates extends VCDBOperations {

	/** The Find duplicates instance. */
	private FindDuplicates mFindDuplicates;

	/** The m apply repair queries. */
	private boolean mApplyRepairQueries = false;

	/**
	 * The logger.
	 */
	static final Logger logger = Logger.getLogger(RemoveDuplicates.class);

	/**
	 * Set the flag for Apply Repair Queries on Database
	 */

	public void setApplyRepairQueries(boolean applyRepair) {
		// Defaults to false. It must be set before execute() for the repair queries to be applied
		// after the deletes.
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
	public RemoveDuplicates() throws Exception {
		super();
	}
	
	
	/**
	 * Implementing the VCDBOperations's preProcessing API
	 */
	@Override
	protected void preProcessing() throws Exception {
		try {

			// FindDuplicates instance created and execute is called
			super.preProcessing();
			// FindDuplicates runs fully here. run() depends on its duplicate records and repair
			// queries, so run() cannot work without this preprocessing.
			mFindDuplicates = new FindDuplicates();
			mFindDuplicates.execute();
		} catch (DatabaseException e) {
			throw new DatabaseException("Database Exception occurred during preprocessing of Remove Duplicates ", e);
		} catch (Exception e) {
			throw new DBCCException("Exception occurred during preprocessing of Remove Duplicates ", e);
		}
	}

	/**
	 * Reads from Sqlite DB for deleting Duplicates records.
	 */
	@Override
	protected void run() throws Exception {

		try {
			Map<String, Object> totalData = new HashMap<String, Object>();
			// Duplicate records retrieved from FindDuplicates
			List<Map<String, ?>> duplicates = mFindDuplicates.getDuplicateRecords();
			// A null list is treated as a failed lookup. An empty list means there is nothing to
			// delete.
			if (duplicates == null) {
				throw new DBCCException("Invlaid Duplicate information");
			}
			if (duplicates.isEmpty()) {
				logger.info("No Duplicate records found in the database");
				totalData.put("Duplicate Records", "Duplicate records not Found");
				totalData.put("Repair Queries", "Not required");
				totalData.put("Remove Duplicate", "Not required");
			} else {
				DatabaseCheckerInstance inst = DatabaseCheckerInstance.getInstance();

				for (Map<String, ?> record : duplicates) {
					// Retrieves TABLE NAME to delete duplicate records
					String key = record.get("TABLENAME").toString();
					if ((key == null) || key.isEmpty()) {
						logger.error("Invalid Table name");
						throw new DBCCException("Invalild Table name");
					}
					
					// Every statement in DBCC_DELETE_DUPLICATES is formatted with the table name
					// and run in order, once per record. A table that appears in two records has
					// the statements run twice.
					for (String query : QueryConstants.DBCC_DELETE_DUPLICATES) {
						query = String.format(query, key);
						inst.getDBCC().updateSql(inst.getDatabase(), query);
					}
				}
				// Repair queries run only after all deletes have finished, and only when the flag
				// is set.
				if (getApplyRepairQueries()) {
					applyRepairQueriesOnDatabase();
				}
				totalData.put("Duplicate Records", duplicates);
				totalData.put("Repair Queries", mFindDuplicates.getRepairQueries());
				totalData.put("Remove Duplicate", "Successfully Removed");

			}
			setResults(totalData);

		} catch (DatabaseException e) {
			throw new DatabaseException("Database Exception occurred during execution of remove Duplicates", e);
		} catch (Exception e) {
			throw new DBCCException("Exception occurred during execution of remove Duplicates ", e);
		}
	}

	/**
	 * Apply repair queries onto the database.
	 */
	private void applyRepairQueriesOnDatabase() {
		// Holds the statement being attempted, so the log names the one that failed. A failure is
		// logged and not rethrown. The remaining repair queries are skipped, and run() still
		// reports success.
		String query = "";
		try {
			List<Map<String, ?>> repairQueries = mFindDuplicates.getRepairQueries();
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
