/*
 * Reads connection details from standard input, stores them in reqArgs and initializes the shared
 * DatabaseCheckerInstance, then runs two checks against that database. The first check runs
 * CheckKeyNamingConstraints over every table. The second picks a catalog query by database type,
 * lists each stored routine with its parameter types, and builds a call string for it: the routine
 * name followed by random literal values matched to those types. Each call string goes to
 * ValidateSprocExec. setDbParameters must run first, because the later steps read reqArgs "type"
 * and the initialized instance.
 */
import com.vmware.dbcc.core.DatabaseCheckerInstance;
import com.vmware.dbcc.exception.DBCCException;
import com.vmware.dbcc.exception.EncryptException;
import com.vmware.dbcc.util.Constants;
import com.vmware.dbcc.util.Encrypt;
import com.vmware.dbcc.vcdb.CheckKeyNamingConstraints;
import com.vmware.dbcc.vcdb.ValidateSprocExec;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Scanner;

/*Functional test to validate DBCC */
public class FunctionalTests {

	private static final String ALL = "all";

	/**
	 * Wraps generated varchar and timestamp values in single quotes so they can be used as SQL
	 * string literals.
	 */
	private static String quote = "'";

	/**
	 * Returns one row per procedure or function, with its parameter type names joined by ", "
	 * through FOR XML PATH; STUFF drops the leading separator.
	 */
	private final String SPROC_SQLSERVER = "SELECT *, STUFF((SELECT ', ' + TYPE_NAME(P.user_type_id) "
			+ " FROM sys.objects AS SO FULL JOIN sys.parameters AS P ON SO.OBJECT_ID = P.OBJECT_ID "
			+ " WHERE SO.OBJECT_ID IN ( SELECT OBJECT_ID  FROM sys.objects WHERE TYPE IN ('P','FN'))"
			+ " AND SO.name = t.name  FOR XML PATH('')), 1, 2,'') AS PARAMETERS FROM (SELECT "
			+ " DISTINCT SO.name  FROM sys.objects AS SO FULL JOIN sys.parameters AS P "
			+ "ON SO.OBJECT_ID = P.OBJECT_ID WHERE SO.OBJECT_ID IN ( SELECT OBJECT_ID  FROM "
			+ "sys.objects WHERE TYPE IN ('P','FN')) ) t";

	/**
	 * Limited to the vc schema; the LEFT JOIN keeps routines without parameters, and for those
	 * string_agg yields null PARAMETERS.
	 */
	private final String SPROC_POSTGRES = "SELECT routines.routine_name as NAME, string_agg(parameters.data_type, ',') as PARAMETERS "
			+ " FROM information_schema.routines "
			+ " LEFT JOIN information_schema.parameters "
			+ " ON routines.specific_name=parameters.specific_name "
			+ " WHERE routines.specific_schema='vc' group by routines.routine_name";

	/**
	 * listagg orders types by argument position, so the generated values line up with the call's
	 * argument order.
	 */
	private final String SPROC_ORACLE = "select P.object_name as NAME, "
			+ " listagg(data_type ,',') within group (order by A.position) as  PARAMETERS"
			+ " from User_procedures P full join user_arguments A on P.object_name=A.object_name "
			+ " group by P.object_name";

	private Map<String, String> reqArgs = new HashMap<String, String>();

	private String generateRandomNumeric() {

		Random r = new Random();
		// nextInt(Integer.MAX_VALUE) yields 0 to MAX_VALUE-1, so adding 1 gives 1 to MAX_VALUE
		// without overflow.
		int randomNumeric = r.nextInt(Integer.MAX_VALUE) + 1;
		return Integer.toString(randomNumeric);
	}

	private String generateRandomVarchar() {

		String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
		StringBuilder varchar = new StringBuilder();
		Random rnd = new Random();
		// The length ranges from 1 to 256 characters.
		int randomLength = rnd.nextInt(256) + 1;
		while (varchar.length() < randomLength) { // length of the random string.
			// nextFloat is in [0,1), so the index stays within 0 to 35; for example, 0.5 * 36 = 18
			// picks 'S'.
			int index = (int) (rnd.nextFloat() * CHARS.length());
			varchar.append(CHARS.charAt(index));
		}

		return quote.concat(varchar.toString()).concat(quote);
	}

	private String generateRandomTimestamp() {

		long offset = Timestamp.valueOf("2000-01-01 00:00:00").getTime();
		long end = System.currentTimeMillis();
		// The +1 makes the current millisecond reachable, so the result falls anywhere from
		// 2000-01-01 up to now.
		long diff = end - offset + 1;
		Timestamp rand = new Timestamp(offset + (long) (Math.random() * diff));
		Date date = new Date(rand.getTime());
		DateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy");
		String randomTimestamp = "";

		// Requires reqArgs "type" to be set. Oracle gets a dd-MMM-yyyy date literal; other types
		// get Timestamp.toString's yyyy-mm-dd hh:mm:ss.fffffffff form.
		if (reqArgs.get("type").equalsIgnoreCase("oracle")) {
			randomTimestamp = quote.concat(dateFormat.format(date)).concat(quote);
		} else {
			randomTimestamp = "'" + rand + "'";
		}
		return randomTimestamp;

	}

	private String getRandomValue(String param) {

		if (param == null) {
			return null;
		}
		// TO DO: Handle arg types like bigint, clob etc.
		if (param.toLowerCase().contains("timestamp") || param.toLowerCase().contains("date")) {
			return generateRandomTimestamp();
		} else if (param.toLowerCase().contains("numeric")) {
			return generateRandomNumeric();
		} else if (param.toLowerCase().contains("character") || param.toLowerCase().contains("varchar")) {
			return generateRandomVarchar();
		}

		return null;
	}

	private void setDbInstance(Map<String, String> reqArgs) {
		try {
			DatabaseCheckerInstance.initialize(reqArgs);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (DBCCException e) {
			e.printStackTrace();
		}
		System.out.println("DB Initialized");
	}

	private void setDbParameters() {
		Scanner sc = new Scanner(System.in);
		System.out.println("Enter Database Type(postgresql/sqlserver/oracle)");
		String dbType = sc.nextLine();
		System.out.println("Enter Database IP");
		String host = sc.nextLine();
		System.out.println("Enter Port No.");
		String port = sc.nextLine();
		System.out.println("Enter user name");
		String user = sc.nextLine();
		System.out.println("Enter password");
		String pwd = sc.nextLine();
		String password = "";

		try {
			// Stores the password as Base64 ciphertext under Constants.PASSWORD, the form
			// createDatabase decrypts with the same key.
			password = Encrypt.encryptReturnBase64(pwd.getBytes(), Constants.PASSWORD);
		} catch (EncryptException e) {
			e.printStackTrace();
		}

		reqArgs.put("host", host);
		reqArgs.put("user", user);
		reqArgs.put("port", port);
		reqArgs.put("pwd", password);
		reqArgs.put("type", dbType);
		reqArgs.put("name", "VCDB");

		setDbInstance(reqArgs);

	}

	/**
	 * Returns null when the query or the instance lookup fails, since the exception is only
	 * printed.
	 */
	private List<Map<String, ?>> constructInput(String query) {

		List<Map<String, ?>> sprocInfo = null;
		try {
			DatabaseCheckerInstance dbInst = DatabaseCheckerInstance.getInstance();
			sprocInfo = dbInst.getDBCC().executeSQL(dbInst.getDatabase(), query);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return sprocInfo;

	}

	public void generateInputForKeyConstraintCheck() {

		CheckKeyNamingConstraints cknc = null;

		try {
			cknc = new CheckKeyNamingConstraints();
			// Getting the instance of the app you want to test
			cknc.setAppName("checkkey");
			// Creating sample input
			String input = ALL;
			// Splits on commas and any surrounding whitespace; "all" gives a one-element list.
			List<String> result = Arrays.asList(input.split("\\s*,\\s*"));
			cknc.setTables(result);
			cknc.execute();

		} catch (Exception e1) {
			e1.printStackTrace();
		}

	}

	public void generateInputForValidatingStoredProc() {
		String query = "";
		// Compares case-insensitively; any type other than sqlserver or oracle, postgresql
		// included, uses the PostgreSQL catalog query.
		if (reqArgs.get("type").equalsIgnoreCase("SQLSERVER")) {
			query = SPROC_SQLSERVER;
		} else if (reqArgs.get("type").equalsIgnoreCase("ORACLE")) {
			query = SPROC_ORACLE;
		} else {
			query = SPROC_POSTGRES;
		}

		List<Map<String, ?>> sproc_map = constructInput(query);

		ValidateSprocExec vse = null;

		try {

			vse = new ValidateSprocExec();
			// Getting the instance of the app you want to test
			vse.setAppName("ValidateSprocExec");

			String input = "";

			for (Map<String, ?> row : sproc_map) {

				if (row.get("PARAMETERS") != null) {
					input = (String) row.get("NAME");
					// For example, NAME "foo" with PARAMETERS "numeric,character varying" becomes
					// "foo,123,'AB7'".
					String[] ParamList = ((String) row.get("PARAMETERS")).split(",");
					for (String paramType : ParamList) {
						input = input + "," + getRandomValue(paramType);
					}
				} else {
					input = (String) row.get("NAME");
				}

				// TO DO- find a way to handle these corner cases
				if (((String) row.get("NAME")).equalsIgnoreCase("cleanup_events_tasks_proc")
						|| ((String) row.get("NAME")).equalsIgnoreCase("nuke")
						|| ((String) row.get("NAME")).equalsIgnoreCase("sessionlock_func")) {
					// These three routines are skipped before execute, so they are never run with
					// random arguments.
					continue;
				}

				// Generated values contain no commas, so this split gives back the name followed
				// by one literal per parameter.
				List<String> result = Arrays.asList(input.split("\\s*,\\s*"));

				// The same ValidateSprocExec is reused for every row; only its argument list is
				// replaced before each execute.
				vse.setsproc(result);
				vse.execute();
				System.out.println("Validating : " + input);
			}

		} catch (Exception e1) {
			e1.printStackTrace();
		}

	}

	public static void main(String[] args) {

		FunctionalTests ft = new FunctionalTests();
		// Initializing Database instance
		ft.setDbParameters();

		ft.generateInputForKeyConstraintCheck();
		System.out.println("Key Naming Constraint Checking done");
		ft.generateInputForValidatingStoredProc();
		System.out.println("Stored Procedure validation completed");

	}

}
