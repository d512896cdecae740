/*
 * Wraps Liquibase operations on a Database opened by createDatabase: snapshots of the default
 * schema, running SQL from a file or a string, row queries, deletes and updates with commit, and
 * schema diffs. The class holds no fields, so each method acts only on the Database passed in.
 * Passwords must arrive as Base64 ciphertext that Encrypt can decrypt with Constants.PASSWORD.
 * Query and update failures roll back the connection before rethrowing, which leaves it usable for
 * later calls.
 */
package com.vmware.dbcc;

import com.vmware.dbcc.exception.DBCCException;
import com.vmware.dbcc.exception.EncryptException;
import com.vmware.dbcc.util.Constants;
import com.vmware.dbcc.util.Encrypt;
import com.vmware.dbcc.util.Utils;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Map;

import liquibase.command.CommandExecutionException;
import liquibase.command.ExecuteSqlCommand;
import liquibase.command.SnapshotCommand;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.diff.DiffGeneratorFactory;
import liquibase.diff.DiffResult;
import liquibase.diff.compare.CompareControl;
import liquibase.exception.DatabaseException;
import liquibase.exception.LiquibaseException;
import liquibase.executor.Executor;
import liquibase.executor.ExecutorService;
import liquibase.integration.commandline.CommandLineResourceAccessor;
import liquibase.resource.CompositeResourceAccessor;
import liquibase.resource.FileSystemResourceAccessor;
import liquibase.statement.core.RawSqlStatement;

/**
 * Provides methods for performing database consistency checking operations used
 * internally by the VCDB Consistency Checker
 */
public class DatabaseConsistencyChecker {

  public Database createDatabase(String url, String user, String pwd,
      String driver) throws DatabaseException, DBCCException,
      EncryptException {
    FileSystemResourceAccessor fsOpener = new FileSystemResourceAccessor();
    // Lets Liquibase resolve resources from the file system and from the class loader built by
    // Utils.configureClassLoader.
    CommandLineResourceAccessor clOpener = new CommandLineResourceAccessor(
        Utils.configureClassLoader());
    CompositeResourceAccessor fileOpener = new CompositeResourceAccessor(
        fsOpener, clOpener);
    // A null or empty URL throws, with the value appended; a null URL yields a message ending in
    // "null".
    if (url == null || url.isEmpty()) {
      throw new DBCCException(
          "Invalid Database connection URL ".concat(String.valueOf(url)));
    } else {
      // The decrypted bytes become a String using the platform default charset.
      String decryptPwd = new String(
          Encrypt.decryptBase64Input(pwd, Constants.PASSWORD));
      // The three null arguments leave the remaining optional settings to Liquibase's defaults.
      return DatabaseFactory.getInstance()
          .openDatabase(url, user, decryptPwd, driver, null, null, null,
              fileOpener);
    }
  }

  public void createDatabaseSnapshot(Database database, String path,
      String format) throws CommandExecutionException, IOException,
      DBCCException {
    Writer outputWriter = null;
    try {
      // The check sits inside try, but outputWriter is still null at that point, so finally has
      // nothing to close.
      if (path == null || path.isEmpty()) {
        throw new DBCCException("Invalid snapshot output path");
      }
      outputWriter = Utils.getOutputWriter(path);
      SnapshotCommand command = new SnapshotCommand();
      command.setDatabase(database);
      // Only the database's default schema is captured.
      command.setSchemas(database.getDefaultSchema().getSchemaName());
      command.setSerializerFormat(format);
      outputWriter.write(command.execute().toString());
    } catch (IOException e) {
      // Rewraps the failure with a message and keeps the original as the cause.
      throw new IOException("Exception occurred during ouput file writer", e);
    } finally {
      // Flushes and closes even when the snapshot or write throws.
      if (outputWriter != null) {
        outputWriter.flush();
        outputWriter.close();
      }
    }
  }

  public String executeSQLFromFile(Database database, String sqlFile,
      String delimiter) throws CommandExecutionException, DBCCException {
    ExecuteSqlCommand command = new ExecuteSqlCommand();
    command.setDatabase(database);
    // Clears the inline SQL so the command reads only from the file.
    command.setSql(null);
    if (sqlFile == null || sqlFile.isEmpty()) {
      throw new DBCCException("Invalid SQL file path");
    }
    command.setSqlFile(sqlFile);
    command.setDelimiter(delimiter);
    return command.execute().toString();
  }

  public String executeSQL(Database database, String sqls, String delimiter)
      throws CommandExecutionException {
    ExecuteSqlCommand command = new ExecuteSqlCommand();
    command.setDatabase(database);
    command.setSql(sqls);
    // Clears the file path so the command runs only the inline SQL.
    command.setSqlFile(null);
    command.setDelimiter(delimiter);
    return command.execute().toString();
  }

  public List<Map<String, ?>> executeSQL(Database database, String query)
      throws DatabaseException, DBCCException {
    if (query == null || query.isEmpty()) {
      throw new DBCCException("Invalid SQL query");
    }
    Executor executor = ExecutorService.getInstance().getExecutor(database);
    try {
      // Each row comes back as a map from column name to value.
      return executor.queryForList(new RawSqlStatement(query));
    } catch (DatabaseException e) {
      // A failed statement aborts the open transaction (PostgreSQL refuses every later statement
      // in it), so it is rolled back to keep the connection usable.
      database.rollback();
      throw e;
    }
  }

  public void deleteSql(Database database, String query)
      throws DatabaseException, DBCCException {
    if (query == null || query.isEmpty()) {
      throw new DBCCException("Invalid SQL query");
    }
    Executor executor = ExecutorService.getInstance().getExecutor(database);
    executor.execute(new RawSqlStatement(query));
    // Commits right after the statement; a failure here propagates without a rollback.
    database.commit();
  }

  public int updateSql(Database database, String query)
      throws DatabaseException, DBCCException {
    if (query == null || query.isEmpty()) {
      throw new DBCCException("Invalid SQL query");
    }
    Executor executor = ExecutorService.getInstance().getExecutor(database);
    try {
      // Returns the affected row count once it is committed; on failure the transaction is rolled
      // back and the exception rethrown.
      int nRows = executor.update(new RawSqlStatement(query));
      database.commit();
      return nRows;
    } catch (DatabaseException e) {
      database.rollback();
      throw e;
    }
  }

  public DiffResult computeSchemaDifferences(Database referenceDatabase,
      Database targetDatabase, String difftypes)
      throws LiquibaseException, DatabaseException, DBCCException {
    // With every schema argument null, the schemas to compare are derived from targetDatabase
    // alone.
    CompareControl.ComputedSchemas computedSchemas = CompareControl.computeSchemas(
        null, null, null, null, null, null, null, targetDatabase);
    CompareControl.SchemaComparison[] finalcompar = computedSchemas.finalSchemaComparisons;
    // difftypes is passed through as the string that selects which object types the comparison
    // covers.
    CompareControl compareControl = new CompareControl(finalcompar,
        difftypes);
    // Compares referenceDatabase against targetDatabase under the computed schema mapping.
    return DiffGeneratorFactory.getInstance()
        .compare(referenceDatabase, targetDatabase, compareControl);
  }
}
