package com.vmware.dbcc.vcdb;

import com.vmware.dbcc.core.DatabaseCheckerInstance;
import com.vmware.dbcc.exception.DBCCException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import liquibase.exception.DatabaseException;
import liquibase.util.StringUtils;

import org.apache.log4j.Logger;

/**
 * 
 * FindPostgresToast to find toast records for postgres tables
 *
 */
public class FindPostgresToast extends VCDBOperations {
	private List<Map<String, ?>> mPrimarykeyInfo;
	private Map<String, Map<String, String>> mPrimarykeyTabCols;
	private List<Map<String, ?>> mToastRecords;
	private List<String> mTables;
	/**
	 * Includes the quotes because it is compared against the quoted, joined table list.
	 */
	private static final String ALL_TABLES = "'all'";
	private static final Logger logger = Logger.getLogger(FindPostgresToast.class);

	public FindPostgresToast() throws Exception {
		super();
	}

	/**
	 * To set table names for Find Postgres Toast records of dedicated table
	 * 
	 * @param tables
	 */
	public void setTableNames(List<String> tables) {
		this.mTables = tables;
	}

	/**
	 * Get table names for Find Postgres Toast records of dedicated table
	 * 
	 * @return
	 */
	public List<String> getTableNames() {
		return mTables;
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
		List<String> escaped = new ArrayList<String>();
		for (String value : values) {
			escaped.add(value == null ? null : value.replace("'", "''"));
		}
		return escaped;
	}

	/**
	 * Only runs on database types whose name contains "postgresql"; others raise DBCCException.
	 */
	@Override
	protected void preProcessing() throws Exception {
		try {
			super.preProcessing();
			DatabaseCheckerInstance dbInst = DatabaseCheckerInstance.getInstance();
			/**
			 * Toast finder only works on postgres DB type
			 **/
			if (!dbInst.getDbType().contains("postgresql")) {
				logger.error("Unsupported Database Type: " + dbInst.getDbType()
						+ ".This functionality supports only for postgresql");
				throw new DBCCException("Unsupported Database Type: " + dbInst.getDbType()
						+ ".This functionality supports only for postgresql");
			}
			// Tables [vpx_vm, a'b] become 'vpx_vm','a''b'. A first name of exactly "all" selects
			// every table and ignores the rest; the match is case-sensitive.
			String tableNames = "'" + StringUtils.join(escapeQuotes(this.getTableNames()), "','") + "'";
			String pkQuery = "";
			if (tableNames.startsWith(ALL_TABLES)) {
				// To retrieve primary key records of all tables
				pkQuery = String.format("SELECT PK_NAME,PK_TABLE,PK_COLUMN FROM DBCC_PK_%s WHERE VC_VERSION  LIKE '%%%s%%'",
						dbInst.getDbType().toUpperCase(), getDbVersion());
			} else {
				// To retrieve primary key records of dedicated table
				pkQuery = String.format(
						"SELECT PK_NAME,PK_TABLE,PK_COLUMN FROM DBCC_PK_%s WHERE VC_VERSION  LIKE '%%%s%%' AND PK_TABLE IN(%s) ",
						dbInst.getDbType().toUpperCase(), getDbVersion(),tableNames);
			}
			mPrimarykeyInfo = dbInst.getDBCC().executeSQL(dbInst.getSqliteDb(), pkQuery);
		} catch (DatabaseException e) {
			logger.error("Database Exception occurred during preprocessing of finding Toast records ", e);
			throw new DatabaseException("Database Exception occurred during preprocessing of finding Toast records ", e);
		} catch (Exception e) {
			logger.error("Exception occurred during preprocessing of finding Toast records ", e);
			throw new DBCCException("Exception occurred during preprocessing of finding Toast records ", e);
		}
	}

	/**
	 * Reads every row of each table one at a time by offset. A read that throws marks that offset
	 * as a toast row.
	 */
	@Override
	protected void run() throws Exception {
		try {
			DatabaseCheckerInstance dbInst = DatabaseCheckerInstance.getInstance();

			mPrimarykeyTabCols = new HashMap<String, Map<String, String>>();
			Map<String, Object> totalData = new HashMap<String, Object>();
			mToastRecords = new ArrayList<Map<String, ?>>();

			/**
			 * Retrieve mapping values of all primary key records
			 **/
			for (Map<String, ?> row : mPrimarykeyInfo) {
				// Rows for the same PK_TABLE are columns of one composite key, merged into a comma
				// list such as "ID,NAME".
				if (mPrimarykeyTabCols.containsKey(row.get("PK_TABLE").toString())) {
					Map<String, String> record = mPrimarykeyTabCols.get(row.get("PK_TABLE").toString());
					record.put("PK_COLUMN", record.get("PK_COLUMN") + "," + row.get("PK_COLUMN").toString());
					mPrimarykeyTabCols.put(row.get("PK_TABLE").toString(), record);
				} else {
					Map<String, String> record = new HashMap<String, String>();
					record.put("PK_COLUMN", row.get("PK_COLUMN").toString());
					record.put("PK_NAME", row.get("PK_NAME").toString());
					mPrimarykeyTabCols.put(row.get("PK_TABLE").toString(), record);
				}
			}

			for (Map.Entry<String, Map<String, String>> records : mPrimarykeyTabCols.entrySet()) {
				// The row count bounds the offset scan below.
				String countQuery = String.format("Select count(*) as COUNT from %s", records.getKey());
				Map<String, String> toastTable = new HashMap<String, String>();

				List<Map<String, ?>> rowCounts = dbInst.getDBCC().executeSQL(dbInst.getDatabase(), countQuery);

				if (!rowCounts.isEmpty()) {
					List<String> toastRows = new ArrayList<String>();
					// The count's type depends on the driver, so it is parsed from its string
					// form.
					long rCount = Long.parseLong(rowCounts.get(0).get("COUNT").toString());

					// One query per offset; for 3 rows this runs offsets 0, 1, 2 and 3.
					for (long iCounter = 0; iCounter <= rCount; iCounter++) {
						try {
							String offsetQuery = String.format("SELECT %s FROM %s LIMIT 1 offset %s",
									records.getValue().get("PK_COLUMN"), records.getKey(), iCounter);
							// The result is discarded; only whether the read throws matters.
							dbInst.getDBCC().executeSQL(dbInst.getDatabase(), offsetQuery);
						} catch (Exception e) {
							logger.warn("Toast Round found for the table " + records.getKey() + " on rownumber "
									+ iCounter);
							toastRows.add(Long.toString(iCounter));
						}
					}
					// Only a table with unreadable rows is a toast finding.
					if (!toastRows.isEmpty()) {
						toastTable.put("TABLE", records.getKey());
						// Offsets 4 and 9 give 4','9, which becomes an IN list once wrapped in quotes.
						toastTable.put("TOAST ROWS", StringUtils.join(toastRows, "','"));
						mToastRecords.add(toastTable);
					}
				}
			}
			// Set once every table is scanned, also when no table was scanned.
			if (mToastRecords.isEmpty()) {
				logger.info("No Toast records found in the database");
				totalData.put("Toast Records", "Toast records not Found");
			} else {
				totalData.put("Toast Records", mToastRecords);
			}
			setResults(totalData);
		} catch (DatabaseException e) {
			logger.error("Database Exception occurred during FindDuplicates ", e);
			throw new DatabaseException("Database Exception occurred during preprocessing of FindDuplicates ", e);
		} catch (Exception e) {
			logger.error("Exception occurred during FindDuplicates ", e);
			throw new DBCCException("Exception occurred during execution of FindDuplicates ", e);
		}

	}

}
