/*
 * Runs one stored procedure whose name and arguments come from a list, against the database type
 * held by the DatabaseCheckerInstance singleton, and records the outcome as results. The list must
 * be set with setsproc before run, which builds the statement with checkStoredProc, executes it,
 * and passes setResults a map saying whether it succeeded.
 */
package com.vmware.dbcc.vcdb;

import com.vmware.dbcc.core.DatabaseCheckerInstance;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ValidateSprocExec extends VCDBOperations {
    /**
     * Element zero is the procedure name; the remaining elements are inserted into the statement
     * as written, joined by commas.
     */
    List<String> input;
    private List<Map<String, ?>> sproc_output;
    final static Logger logger = Logger.getLogger(ValidateSprocExec.class);

    public void setsproc (List<String> sproc) {
        this.input = sproc;
    }

    public List<String> getsproc() {
        return input;
    }

    public ValidateSprocExec() throws Exception {
    }

    // Builds the call statement for the procedure name (first element) and its arguments (the rest)
    private String checkStoredProc(List<String> input, String dbType) {
        // Any other database type leaves the statement empty.
        String query = "";
        if (dbType.equalsIgnoreCase("oracle") || dbType.equalsIgnoreCase("postgresql")) {
            if (dbType.equalsIgnoreCase("postgresql")) {
                query = "select ";
            } else {
                query =  "call ";
            }
            // For input [p, 1, 2] this gives "call p(1,2)" on Oracle and "select p(1,2)" on
            // PostgreSQL.
            query = query.concat(input.get(0)).concat("(");
            // Only the local parameter is narrowed, so run can still read the procedure name from
            // the field.
            input = input.subList(1,input.size());
            query = query.concat(String.join(",",input));
            query = query.concat(")");
        } else if (dbType.equalsIgnoreCase("sqlserver")) {
            query = "execute ";
            query = query.concat(input.get(0)).concat(" ");
            input = input.subList(1,input.size());
            // For input [p, 1, 2] this gives "execute p 1,2".
            query = query.concat(String.join(",",input));
        }
        logger.debug("Query: " + query);
        return query;
    }

    @Override
    protected void preProcessing() throws Exception {
        super.preProcessing();
    }

    @Override
    protected void run() throws Exception {
        Map<String, Object> totalData = new HashMap<>();
        String query = "";
        try {
            DatabaseCheckerInstance dbInst = DatabaseCheckerInstance.getInstance();
            query = checkStoredProc(input,dbInst.getDbType());
            // PostgreSQL goes through executeSQL; the other types go through updateSql.
            if (dbInst.getDbType().equalsIgnoreCase("postgresql")) {
                dbInst.getDBCC().executeSQL(dbInst.getDatabase(),query);
            } else {
                dbInst.getDBCC().updateSql(dbInst.getDatabase(), query);
            }
            logger.info("Stored procedure executed successfully");
            totalData.put("Stored procedure", input.get(0) + " EXECUTED SUCCESSFULLY");
            setResults(totalData);
        } catch (Exception e) {
            logger.info("Stored procedure execution FAILS!!!");
            totalData.put("Stored Procedure ", input.get(0) + " EXECUTION FAILED");
            // This second key includes the procedure name and holds the exception text.
            totalData.put("Stored Procedure " + input.get(0), e.toString());
            setResults(totalData);
            logger.info("Exception occurred during prerequisites", e);
        }
    }
}
