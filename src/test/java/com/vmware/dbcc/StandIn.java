package com.vmware.dbcc;

import com.vmware.dbcc.core.DatabaseCheckerInstance;
import com.vmware.dbcc.output.builder.HTMLBuilder;
import com.vmware.dbcc.util.Constants;
import com.vmware.dbcc.util.Encrypt;
import com.vmware.dbcc.vcdb.VCDBOperationFactory;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;

import org.junit.Before;
import org.junit.BeforeClass;

/**
 * Joins the tests to the stand-in VC database that stubs/start-vcdb.sh started, the way the
 * program joins its parts: connection, operation factory, operation and HTML report. A test class
 * that extends it is connected once and has the stand-in loaded afresh before each test.
 */
public class StandIn {

   public static final File REPORTS = new File("target/test-reports-html");

   private static HTMLBuilder html;

   /** The connection settings of the stand-in, the password encrypted as the client does. */
   public static Map<String, String> args(String password, String type) throws Exception {
      Map<String, String> args = new HashMap<>();
      args.put("host", "127.0.0.1");
      args.put("port", "5432");
      args.put("user", "vc");
      args.put("name", "VCDB");
      args.put("type", type);
      args.put("pwd", Encrypt.encryptReturnBase64(password.getBytes(), Constants.PASSWORD));
      return args;
   }

   /** The stand-in's password, from the file that "-conn embedded" reads. */
   public static String password() throws Exception {
      Properties prop = new Properties();
      try (FileInputStream in = new FileInputStream("/etc/vmware-vpx/vcdb.properties")) {
         prop.load(in);
      }
      return prop.getProperty("password");
   }

   @BeforeClass
   public static void connectToStandIn() throws Exception {
      connect();
   }

   @Before
   public void loadStandIn() throws Exception {
      reload();
   }

   /** The rows of one result of a report. */
   @SuppressWarnings("unchecked")
   public static List<Map<String, ?>> rows(Map<String, Object> results, String key) {
      return (List<Map<String, ?>>) results.get(key);
   }

   /** Connects (again) to the stand-in and opens the report folder, as connectDBCC does. */
   public static void connect() throws Exception {
      DatabaseCheckerInstance.initialize(args(password(), "postgresql"));
      DatabaseCheckerInstance.getInstance();
      html = new HTMLBuilder(Constants.DBCC_HTML_TEMPLATE_PATH, Constants.DBCC_HTML_TEMPLATE_NAME,
         REPORTS.getPath());
   }

   /** Loads the stand-in afresh: schema vc dropped and re-created with its data. */
   public static void reload() throws Exception {
      Database db = DatabaseCheckerInstance.getInstance().getDatabase();
      db.rollback();
      Connection conn = ((JdbcConnection) db.getConnection()).getUnderlyingConnection();
      try (Statement st = conn.createStatement()) {
         st.execute(new String(Files.readAllBytes(Paths.get("stubs/vcdb.sql")), "UTF-8"));
      }
      db.commit();
   }

   /** Runs a command as callVcenterDatabaseOperations does and returns the report's results. */
   @SuppressWarnings("unchecked")
   public static Map<String, Object> run(String name, String value) throws Exception {
      List<Object> params = new ArrayList<>();
      if (value != null) {
         params.add(value);
      }
      Map<String, Object> model = new VCDBOperationFactory().getOperation(name, params).execute();
      html.process(name + ".html", model);
      return (Map<String, Object>) model.get("results");
   }

   /** Reads one number from the stand-in directly: the first column of the first row. */
   public static long count(String sql, Object... values) throws Exception {
      Database db = DatabaseCheckerInstance.getInstance().getDatabase();
      Connection conn = ((JdbcConnection) db.getConnection()).getUnderlyingConnection();
      try (PreparedStatement st = conn.prepareStatement(sql)) {
         for (int i = 0; i < values.length; i++) {
            st.setObject(i + 1, values[i]);
         }
         try (ResultSet rs = st.executeQuery()) {
            rs.next();
            return rs.getLong(1);
         }
      } finally {
         db.commit();
      }
   }

   public static String report(String name) throws Exception {
      return new String(Files.readAllBytes(new File(REPORTS, name + ".html").toPath()), "UTF-8");
   }
}
