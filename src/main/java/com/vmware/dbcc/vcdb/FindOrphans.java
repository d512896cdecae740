package com.vmware.dbcc.vcdb;

import com.vmware.dbcc.core.DatabaseCheckerInstance;
import com.vmware.dbcc.exception.DBCCException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import liquibase.exception.DatabaseException;

/**
 * Checks each foreign key listed in DBCC_FK_<DBTYPE> for child rows that have no parent, and
 * builds ALTER TABLE statements for the keys that have orphans.
 */
public class FindOrphans extends VCDBOperations {
	private List<Map<String, ?>> mForeignkeyInfo;
	private Map<String, Map<String, String>> mForeignkeyTabCols;
	private List<Map<String, ?>> mOraphanRecords;

	private List<Map<String, ?>> mRepairQueries;

	public FindOrphans() throws Exception {
		super();
	}

	/**
	 * getOrphansRecords returns the orphan records found in the VC database
	 * 
	 * @return
	 */
	public List<Map<String, ?>> getOrphansRecords() {
		return mOraphanRecords;
	}

	/**
	 * Foreign key details grouped by foreign key name
	 * 
	 * @return
	 */
	public Map<String, Map<String, String>> getForeignKeyInfo() {
		return mForeignkeyTabCols;
	}

	/**
	 * Repair queries prepared for the orphan records
	 * 
	 * @return
	 */
	public List<Map<String, ?>> getRepairQueries() {
		return mRepairQueries;
	}

	/**
	 * preProcessing stage of FindOrphan operation
	 * 
	 * @throws Exception
	 */
	@Override
	protected void preProcessing() throws Exception {
		try {
			super.preProcessing();
			DatabaseCheckerInstance inst = DatabaseCheckerInstance.getInstance();
			// %% yields a literal %, so version 6.5 gives LIKE '%6.5%' and matches any VC_VERSION
			// containing it.
			String foreignKeyQuery = String.format("SELECT * FROM DBCC_FK_%s WHERE VC_VERSION  LIKE '%%%s%%'",
					inst.getDbType().toUpperCase(), getDbVersion());
			mForeignkeyInfo = inst.getDBCC().executeSQL(inst.getSqliteDb(), foreignKeyQuery);
		} catch (DatabaseException e) {
			throw new DatabaseException("Database Exception occurred during preprocessing of FindOrphan ", e);
		} catch (Exception e) {
			throw new DBCCException("Exception occurred during preprocessing of FindOrphan ", e);
		}
	}

	/**
	 * Runs the verifications of Orphan records
	 * 
	 * @throws Exception
	 */
	@Override
	protected void run() throws Exception {
		try {
			DatabaseCheckerInstance inst = DatabaseCheckerInstance.getInstance();
			mForeignkeyTabCols = new HashMap<String, Map<String, String>>();

			mOraphanRecords = new ArrayList<Map<String, ?>>();
			Map<String, Object> totalData = new HashMap<String, Object>();
			for (Map<String, ?> row : mForeignkeyInfo) {
				// Rows sharing an FK_NAME are columns of one composite key. Columns A->X then B->Y
				// give FK_COLUMN "A,B", PK_COLUMN "X,Y" and ORPHAN "child.A = parent.X  AND
				// child.B = parent.Y", in row order.
				if (mForeignkeyTabCols.containsKey(row.get("FK_NAME").toString())) {
					Map<String, String> record = mForeignkeyTabCols.get(row.get("FK_NAME").toString());
					record.put("PK_COLUMN", record.get("PK_COLUMN") + "," + row.get("PK_COLUMN").toString());
					record.put("FK_COLUMN", record.get("FK_COLUMN") + "," + row.get("FK_COLUMN").toString());
					record.put("ORPHAN", record.get("ORPHAN") + "  AND  " + "child." + row.get("FK_COLUMN").toString()
							+ " = parent." + row.get("PK_COLUMN").toString());
					mForeignkeyTabCols.put(row.get("FK_NAME").toString(), record);
				} else {
					Map<String, String> record = new HashMap<String, String>();
					record.put("FK_TABLE", row.get("FK_TABLE").toString());
					record.put("FK_COLUMN", row.get("FK_COLUMN").toString());
					record.put("FK_NAME", row.get("FK_NAME").toString());
					record.put("PK_NAME", row.get("PK_NAME").toString());
					record.put("PK_TABLE", row.get("PK_TABLE").toString());
					record.put("DELETE_RULE", row.get("DELETE_RULE").toString());
					record.put("UPDATE_RULE", row.get("UPDATE_RULE").toString());
					record.put("PK_COLUMN", row.get("PK_COLUMN").toString());
					record.put("ORPHAN", "child." + row.get("FK_COLUMN").toString() + " = parent."
							+ row.get("PK_COLUMN").toString());
					mForeignkeyTabCols.put(row.get("FK_NAME").toString(), record);
				}

			}

			for (Map.Entry<String, Map<String, String>> records : mForeignkeyTabCols.entrySet()) {
				// The label "FK_TABLE#FK_NAME" is split later to find the key. HAVING drops the
				// row when the count is zero, so only keys with orphans return a row.
				String query = String.format(
						"SELECT '%s#%s' as Tablename , COUNT(*) AS  ORACOUNT FROM %s child WHERE NOT EXISTS( SELECT 1 FROM %s parent WHERE %s)  HAVING COUNT(*) >=1",
						records.getValue().get("FK_TABLE"), records.getKey(), records.getValue().get("FK_TABLE"),
						records.getValue().get("PK_TABLE"), records.getValue().get("ORPHAN"));

				/**
				 * Orphan query
				 * 
				 */
				if (logger.isDebugEnabled()) {
					logger.debug("Orphan Query : " + query);
				}

				List<Map<String, ?>> orphans = inst.getDBCC().executeSQL(inst.getDatabase(), query);
				if (!orphans.isEmpty()) {
					mOraphanRecords.addAll(orphans);
				}
			}
			if (mOraphanRecords.isEmpty()) {
				logger.info("No Orphan records found in the database");
				totalData.put("Orphan Records", "Orphan records not Found");
				totalData.put("Repair Queries", "Not required");
			} else {
				totalData.put("Orphan Records", mOraphanRecords);
				totalData.put("Repair Queries", this.prepareDbRepairQueries());
			}
			setResults(totalData);
		} catch (DatabaseException e) {
			throw new DatabaseException("Database Exception occurred during execution of FindOrphan ", e);
		} catch (Exception e) {
			throw new DBCCException("Exception occurred during execution of FindOrphan ", e);
		}
	}

	/**
	 * Repair queries to create foreign keys
	 * 
	 * @return
	 */
	private List<Map<String, ?>> prepareDbRepairQueries() {
		mRepairQueries = new ArrayList<Map<String, ?>>();
		for (Map<String, ?> record : mOraphanRecords) {
			Map<String, String> repairQueries = new HashMap<String, String>();
			// Index 1 after splitting on # is the FK name, the key into mForeignkeyTabCols.
			String key = record.get("TABLENAME").toString().split("#")[1];
			// For the example key this gives ALTER TABLE CHILD ADD CONSTRAINT FK_X FOREIGN KEY
			// (A,B) REFERENCES PARENT (X,Y).
			String query = String.format("ALTER TABLE %s  ADD CONSTRAINT %s FOREIGN KEY (%s) REFERENCES %s (%s) ",
					mForeignkeyTabCols.get(key).get("FK_TABLE"), mForeignkeyTabCols.get(key).get("FK_NAME"),
					mForeignkeyTabCols.get(key).get("FK_COLUMN"), mForeignkeyTabCols.get(key).get("PK_TABLE"),
					mForeignkeyTabCols.get(key).get("PK_COLUMN"));
			repairQueries.put("TABLENAME", record.get("TABLENAME").toString());
			repairQueries.put("QUERY", query);
			mRepairQueries.add(repairQueries);
		}
		return mRepairQueries;
	}

}
