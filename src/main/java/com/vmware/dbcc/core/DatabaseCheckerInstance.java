package com.vmware.dbcc.core;

import com.vmware.dbcc.DatabaseConsistencyChecker;
import com.vmware.dbcc.exception.DBCCException;
import com.vmware.dbcc.exception.DBException;
import com.vmware.dbcc.exception.EncryptException;
import com.vmware.dbcc.exception.ParsingException;
import com.vmware.dbcc.util.Constants;
import com.vmware.dbcc.util.Encrypt;
import com.vmware.dbcc.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import liquibase.database.Database;
import liquibase.exception.DatabaseException;

import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;

/**
 * This class represents the database instance of DBCC tool.
 *
 */
public class DatabaseCheckerInstance {

   private Database        m_database;              // Database that needs to be checked/fixed
   /**
    * These connection settings are static, so every instance shares them and the setters below
    * change them for all holders.
    */
   private static String   m_host;
   private static String   m_port;
   private static String   m_dbtype;
   private static String   m_user;
   private static String   m_pwd;
   private DatabaseConsistencyChecker  m_dbc;       // Database consistency checker
   private static String   m_dbName;
   private Database        m_sqllitedb;             // sqlite database
   private File            m_workingDir;
   private static volatile DatabaseCheckerInstance m_dbinstance = null;

   // Logger
   private static final Logger logger = Logger.getLogger(DatabaseCheckerInstance.class);

   public Database getDatabase() {
      return m_database;
   }

   public void setDatabase(Database p_database) {
      m_database = p_database;
   }

   public String getHost() {
      return m_host;
   }

   public void setHost(String p_host) {
      m_host = p_host;
   }

   public String getPort() {
      return m_port;
   }

   public void setPort(String p_port) {
      m_port = p_port;
   }

   public String getDbType() {
      return m_dbtype;
   }

   public void setDbType(String p_dbType) {
      m_dbtype = p_dbType;
   }

   public String getUser() {
      return m_user;
   }

   public void setUser(String p_user) {
      m_user = p_user;
   }

   public String getPwd() {
      return m_pwd;
   }

   public void setPwd(String p_pwd) {
      m_pwd = p_pwd;
   }

   public String getDbName() {
      return m_dbName;
   }

   public void setDbName(String p_dbName) {
      m_dbName = p_dbName;
   }

   public DatabaseConsistencyChecker getDBCC() {
      return m_dbc;
   }

   public void setDBCC(DatabaseConsistencyChecker p_dbc) {
      m_dbc = p_dbc;
   }

   public void setSqliteDb(Database p_db) {
      m_sqllitedb = p_db;
   }

   public Database getSqliteDb() {
      return m_sqllitedb;
   }

   public void setWorkingDir(File p_dirs) {
      m_workingDir = p_dirs;
   }

   public File getWorkingDir() {
      return m_workingDir;
   }

   /**
    * Create the working directory if it doesn't exist.
    */
   private void createWorkingDir() {
      // The path is fixed, and mkdirs also creates any missing parent directories.
      String workingDir = "/usr/lib/vmware-dbcc" + File.separator + "dbcc_work";
      File dirs = new File(workingDir);
      // create new dir
      if (!dirs.exists()) {
         dirs.mkdirs();
      }
      setWorkingDir(dirs);
   }

   /**
    * Instances come only from getInstance().
    */
   private DatabaseCheckerInstance() {
   }

   /**
    * Returns the instance of Database checker and creates it if it doesn't exist
    *
    * This is getter method, whenever instance is required, it returns value if instance
    * exist else it creates Instance of Database checker using initialized parameters.
    * 
    * @throws IOException, EncryptException, DBCCException, DBException, ParsingException.
    * 
    * @return Instance of Database checker.
    * 
    */
   public static DatabaseCheckerInstance getInstance() throws DBException, IOException, DBCCException, EncryptException, ParsingException {

      // Fast path: once built, the instance is returned without taking the lock.
      if (m_dbinstance != null) {
         return m_dbinstance;
      }
      synchronized (DatabaseCheckerInstance.class) {
         // Checked again under the lock because another thread may have built the instance while
         // this one waited.
         if (m_dbinstance != null) {
            return m_dbinstance;
         }
         try {
            DatabaseCheckerInstance instance = new DatabaseCheckerInstance();
            instance.setDBCC(new DatabaseConsistencyChecker());
            // This uses the static values stored by initialize(), so initialize() must run before
            // the first getInstance().
            instance.setDatabase(instance.getDBCC().createDatabase(Utils.createDBUrl(m_host, m_port, m_dbName, m_dbtype), m_user, m_pwd, ""));
            // The working directory must exist before the sqlite file is copied into it. The
            // sqlite URL below is built from that copy's path.
            instance.createWorkingDir();
            Utils.copyFile(Constants.DBCC_RESOURCES_DB_PATH, Constants.DBCC_SQLLITE_DB_NAME, instance.getWorkingDir());
            // The sqlite password is the Base64 output of Encrypt.encryptReturnBase64 on a fixed
            // string, not the user's password.
            instance.setSqliteDb(instance.getDBCC().createDatabase(Utils.createDBUrl("", "", instance.getWorkingDir() + File.separator + Constants.DBCC_SQLLITE_DB_NAME, "sqlite"),
                  "sqlite", Encrypt.encryptReturnBase64("vcdb".getBytes(), Constants.PASSWORD), ""));
            instance.setHost(m_host);
            instance.setPort(m_port);
            instance.setUser(m_user);
            instance.setPwd(m_pwd);
            instance.setDbName(m_dbName);
            instance.setDbType(m_dbtype);
            // Stored only once fully built, so no caller gets a half-built instance.
            m_dbinstance = instance;
            return m_dbinstance;
         } catch (DatabaseException e) {
            // Only DatabaseException is wrapped here. IOException, EncryptException and the other
            // checked exceptions reach the caller unchanged.
            throw new DBException("Database Creation failed", e);
         }
      }

   }

   /**
    * This method will check for valid key and value
    * @param key
    * @param value
    * @throws IllegalArgumentException
    */
   private static void validateArgs(String key, String value) throws IllegalArgumentException {
      // A null value and an empty value get separate messages, and both throw
      // IllegalArgumentException.
      Validate.notNull(value, key + "cannot be null      , Please provide valid " + key + " value");
      Validate.notEmpty(value, key + "cannot be empty, Please provide valid " + key + " value");

   }

   /**
    * Initialize the static reference variables.
    *
    * @param reqArgs
    * @throws IllegalArgumentException
    * @throws DBCCException
    */
   public static void initialize(Map<String, String> reqArgs) throws IllegalArgumentException, DBCCException {

      String[] reqParam = { "host", "user", "pwd", "type", "name", "port" };
      // Only keys present in the map are validated. A missing key stores null in the matching
      // field below.
      for (String arg : reqParam) {
         if (reqArgs.containsKey(arg)) {
            DatabaseCheckerInstance.validateArgs(arg, reqArgs.get(arg));
         }
      }

      // Only the given type is lowercased, so an entry in DBCC_SUPPORTED_DB_TYPES matches only if
      // it is lowercase. m_dbtype keeps the case as given.
      if (!Arrays.asList(Constants.DBCC_SUPPORTED_DB_TYPES).contains(reqArgs.get("type").toLowerCase())) {
         throw new DBCCException("Unsupported database type :" + reqArgs.get("type"));
      }

      m_host = reqArgs.get("host");
      m_port = reqArgs.get("port");
      m_user = reqArgs.get("user");
      m_pwd = reqArgs.get("pwd");
      m_dbName = reqArgs.get("name");
      m_dbtype = reqArgs.get("type");
   }

   /**
    * Re-initialize the static reference variables.
    *
    * @param reqArgs
    * @throws IllegalArgumentException
    * @throws DBCCException
    */
   public static void reInitialize(Map<String, String> reqArgs) throws IllegalArgumentException, DBCCException {
      // Call this only after getInstance() has built an instance. It stores the new settings,
      // closes the old connections and then drops the instance, so the next getInstance() opens
      // fresh connections.
      DatabaseCheckerInstance.initialize(reqArgs);
      try {
         m_dbinstance.m_database.close();
         m_dbinstance.m_sqllitedb.close();
      } catch (DatabaseException e) {
         logger.warn("Closing the old database connections failed", e);
      }
      // These fields are cleared so that code still holding the old instance no longer reaches its
      // databases.
      m_dbinstance.m_database = null;
      m_dbinstance.m_dbc = null;
      m_dbinstance.m_sqllitedb = null;
      m_dbinstance = null;
   }
}
