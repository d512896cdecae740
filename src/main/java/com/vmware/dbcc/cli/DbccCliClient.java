/*
 * Runs an interactive shell that checks a vCenter database for consistency problems and writes
 * each result as an HTML report. main prints an image-derived banner and then hands control to
 * startDBCC. startDBCC can connect once from start-up arguments, then loops forever: it reads a
 * line, splits it into tokens and dispatches each recognised option in parseCommandArgs. The
 * connect command gathers connection settings, either from a local properties file (embedded) or
 * from prompts (external), and passes them to connectDBCC. connectDBCC sets up the shared checker
 * instance, the operation factory, a timestamped output folder and the HTML builder. Every other
 * command relies on that state and runs through callVcenterDatabaseOperations, so a connection
 * must succeed before any operation can run.
 */
package com.vmware.dbcc.cli;

import com.vmware.dbcc.core.DatabaseCheckerInstance;
import com.vmware.dbcc.exception.CommandException;
import com.vmware.dbcc.exception.DBCCException;
import com.vmware.dbcc.exception.DBException;
import com.vmware.dbcc.exception.EncryptException;
import com.vmware.dbcc.output.builder.HTMLBuilder;
import com.vmware.dbcc.util.Constants;
import com.vmware.dbcc.util.Encrypt;
import com.vmware.dbcc.util.Utils;
import com.vmware.dbcc.vcdb.VCDBOperationFactory;
import com.vmware.dbcc.vcdb.VCDBOperations;

import java.awt.image.BufferedImage;
import java.io.Console;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;

import javax.imageio.ImageIO;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.log4j.Logger;
import org.apache.tools.ant.types.Commandline;
import org.fusesource.jansi.Ansi;
import org.fusesource.jansi.AnsiConsole;

/**
 * DbccCliClient CLI client class which accepts user inputs
 * and provides easy the access to invoke dbcc operations
 * 
 */
public class DbccCliClient {
    
    /**
     * Holds the tokens of the most recent input line; startDBCC overwrites it on every pass of its
     * loop.
     */
    private String[] args = null;
    
    /**
     * Base folder for reports; createOutputDirectory appends a per-connection timestamp folder to
     * it.
     */
    private final String DBCC_OUTPUT_DIRECTORY = "/opt/vmware/dbcc/";

    private static final Logger logger = Logger.getLogger(DbccCliClient.class);

    // Connection prompt
    private String printInfo = "DBCC#";

    //Database connection status
    private boolean isVCDBConnected = false;
    
    /**
     * Options accepted on the program's own command line, read only by parseConnectArgs.
     */
    private Options connectOptions = null;

    /**
     * Options accepted at the interactive prompt; parseCommandArgs maps each short name to an
     * operation name.
     */
    private Options commandOptions = null;

    /**
     * Stays null until connectDBCC succeeds; callVcenterDatabaseOperations looks up every
     * operation through it.
     */
    private VCDBOperationFactory appFactory = null;

    /**
     * Replaced on each connection so that reports land in the new outputLocation.
     */
    private HTMLBuilder htmlBuilder = null;

    // Output directory of a dbcc session
    private String outputLocation = "/opt/vmware/dbcc/";

    /**
     * Both option sets must exist before startDBCC parses anything, so they are built here.
     */
    public DbccCliClient() {
        buildConnectOptions();
        buildCommandOptions();
    }

    /**
     * Each option takes one value; the defaults (vc, postgresql, VCDB, 5432) are applied in
     * parseConnectArgs, not here.
     */
    private void buildConnectOptions() {
        connectOptions = new Options();
        connectOptions.addOption("s", "server", true,
                "VC database DNS name or IP");
        connectOptions.addOption("u", "user", true,
                "VC database user name [default:vc]");
        connectOptions.addOption("t", "type", true,
                "VC database type postgresql|sqlserver[default:postgresql]");
        connectOptions.addOption("n", "dbname", true,
                "VC Database name[default:VCDB]");
        connectOptions.addOption("p", "port", true, "VC Database Port");
    }

    /**
     * Options built with the boolean constructor take no value when false, and parseCommandArgs
     * then passes null to the operation. Options built step by step call setArgs(1) and take
     * exactly one token.
     */
    private void buildCommandOptions() {
        commandOptions = new Options();
        commandOptions.addOption(new Option("h", "help", false,
                "Database Consistency Checker Help"));
        commandOptions.addOption(new Option("cls", "clear", false,
                "Clear Screen.."));
        commandOptions.addOption(new Option("q", "quit", false,
                "Quit Database Consistency Checker"));
        commandOptions.addOption(new Option("conn", "connect", true,
                "Connects to vCenter Database[external/embedded]"));
        commandOptions.addOption(new Option("sq", "sequence", false,
                "Display DB sequence issues"));
        commandOptions.addOption(new Option("ss", "snapshot", false,
                "Creates vCenter Database schema snapshot in JSON format"));
        commandOptions.addOption(new Option("sp", "space", false,
                "Table row counts and space usage"));
        commandOptions.addOption(new Option("estat", "eventstats", false,
                "Display the events in VC DB"));
        commandOptions.addOption(new Option("dp", "finddup", false,
                "Find Duplicate records in VC DB"));
        // The value is a single token, so a list of hostnames must be comma-separated without
        // spaces, or quoted, because translateCommandline splits input on whitespace outside
        // quotes.
        Option findhost = new Option("fnht", "Finds Host information from the VCDB");
        findhost.setLongOpt("findhost");
        findhost.setArgName("hostnames");
        findhost.setArgs(1);
        findhost.setDescription(
                "Finds Host information from the VCDB."
                + "[args :Comma separated hostnames]");
        commandOptions.addOption(findhost);
        commandOptions.addOption(new Option("for", "findorphans", false,
                "Finds orphan records in VC DB"));
        Option findtoast = new Option("toast", "Finds toast records in VC DB. Only for postgres");
        findtoast.setLongOpt("pgtoast");
        findtoast.setArgName("tablenames");
        findtoast.setArgs(1);
        findtoast.setDescription(
                "Finds toast records in VC DB. Only for postgres"
                + "[args :Comma separated tablenames or 'all' represents all tables]");
        commandOptions.addOption(findtoast);
        Option findvm = new Option("fnvm", "Finds Vm information from the VCDB");
        findvm.setLongOpt("findvm");
        findvm.setArgName("vmnames");
        findvm.setArgs(1);
        findvm.setDescription(
                "Finds Vms information from the VCDB."
                + "[args :Comma separated vms]");
        commandOptions.addOption(findvm);
        commandOptions.addOption(new Option("in", "inventory", false,
                "Gets the inventory information from VC DB"));
        // The Y or N value is not checked here; it is handed unchanged to the removedup operation.
        Option removeDup = new Option("rdp", "Remove duplicate records from the vCenter Database");
        removeDup.setLongOpt("removedup");
        removeDup.setArgName("repairDB");
        removeDup.setArgs(1);
        removeDup.setDescription(
                "Remove duplicate records from the vCenter Database."
                + "[args : Y : Remove Duplicates from DB, N : Only shows informatio");
        commandOptions.addOption(removeDup);
        Option removehost = new Option("rmht", "Remove Host information from the VCDB");
        removehost.setLongOpt("removehost");
        removehost.setArgName("hostnames");
        removehost.setArgs(1);
        removehost.setDescription(
                "Remove Host information from the VCDB."
                + "[args :Comma separated hostnames]");
        commandOptions.addOption(removehost);
        Option removeOrp = new Option("ror", "Remove Orphans records from the vCenter Database");
        removeOrp.setLongOpt("removeorphan");
        removeOrp.setArgName("repairDB");
        removeOrp.setArgs(1);
        removeOrp.setDescription(
                "Remove Orphans records from the vCenter Database."
                + "[args : Y : Remove Orphans from DB, N : Only shows informatio");
        commandOptions.addOption(removeOrp);
        Option removevm = new Option("rmvm", "Remove Vm information from the VCDB");
        removevm.setLongOpt("removevm");
        removevm.setArgName("vmnames");
        removevm.setArgs(1);
        removevm.setDescription(
                "Remove Vms information from the VCDB."
                + "[args :Comma separated vms]");
        commandOptions.addOption(removevm);
        commandOptions.addOption(new Option("sd", "schemadiff", false,
                "Finds schema differences between two databases"));
        commandOptions.addOption(new Option("hc", "healthcheck", false,
                "Runs schemadiff->orphans->duplicates->events->space->sequence"));
        Option checkkeyconstraints = new Option("ck", "Check whether key naming constraints are followed");
        checkkeyconstraints.setLongOpt("checkkey");
        checkkeyconstraints.setArgName("tablenames");
        checkkeyconstraints.setArgs(1);
        checkkeyconstraints.setDescription(
        				"Check for Key Naming constraint in VC DB."
                + "[args :Comma separated tablenames or 'all' represents all tables]");
        commandOptions.addOption(checkkeyconstraints);
        // Only one token is taken as the value, so a procedure name with parameters has to be
        // quoted to reach the operation as one string.
        Option validatesprocsExec = new Option("vsp", "Check whether stored procedure is being executed or not ");
        validatesprocsExec.setLongOpt("validatesproc");
        validatesprocsExec.setArgName("sprocs");
        validatesprocsExec.setArgs(1);
        validatesprocsExec.setDescription(
        				"Validate stored procedure execution in VC DB"
                + "[args : sproc_name param1 param2 .. ]");
        commandOptions.addOption(validatesprocsExec);
    }

    private void showConnectHelp() {
        HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp("DBCC", connectOptions, true);
    }

    /**
     * The header is printed after the current prompt, so it also shows the connected database name
     * once one is set.
     */
    private void showCommandHelp() {
        printDBCCinfo("\nDatabase Consistency Checker Commands\n",
                Ansi.Color.GREEN);
        HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp("  ", commandOptions, true);
    }

    private void help() {
        showConnectHelp();
        showCommandHelp();
    }

    /**
     * Builds the path string only and does not create the folder. The name has one-second
     * resolution, so two connections made within the same second share a folder. The base already
     * ends with a slash, so on Unix the path contains a double slash.
     */
    private String createOutputDirectory() {
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH-mm-ss");
        return DBCC_OUTPUT_DIRECTORY + File.separator
                + dateFormat.format(new Date());
    }

    /**
     * Parses the start-up connection options and then prompts for the password. Returns a map with
     * the keys host (when given), user, type, name and port, plus pwd.
     */
    public Map<String, String> parseConnectArgs(String[] connectArgs) {
        CommandLineParser parser = new DefaultParser();
        Map<String, String> reqArgs = new HashMap<String, String>();
        try {
            CommandLine cmd = parser.parse(connectOptions, connectArgs);
            // Help is printed, but parsing carries on and the password is still requested. A -h
            // token is not among connectOptions, so DefaultParser rejects it, and the help then
            // comes from the ParseException branch.
            if (connectArgs.length <= 0 || (cmd.hasOption("h"))) {
                showConnectHelp();
            }
            // The host is added only when -s is given. An absent user, type, name or port
            // option takes its default.
            if (cmd.hasOption("s")) {
                // Without -s the map has no host key. Every other key is always filled, from the
                // option or its default.
                reqArgs.put("host", cmd.getOptionValue("s").trim());
            }
            reqArgs.put("user", cmd.getOptionValue("u", "vc").trim());
            reqArgs.put("type",
                    cmd.getOptionValue("t", "postgresql").trim());
            reqArgs.put("name", cmd.getOptionValue("n", "VCDB").trim());
            reqArgs.put("port", cmd.getOptionValue("p", "5432").trim());

            // Reading password from console
            Console console = System.console();
            // System.console() returns null when there is no interactive terminal, for example
            // with redirected input. The process then exits with status 0 rather than reading the
            // password some other way.
            if (console == null) {
                System.out.println("Couldn't get Console instance");
                System.exit(0);
            }
            // readPassword does not echo the typed characters.
            char passwordArray[] = console
                    .readPassword(printInfo + "> vCenter Database Password: ");
            // The map only ever carries the password in encrypted, Base64-encoded form, keyed with
            // Constants.PASSWORD. getBytes uses the platform default charset.
            String password = Encrypt.encryptReturnBase64(
                    new String(passwordArray).getBytes(),
                    Constants.PASSWORD);
            reqArgs.put("pwd", password);

        } catch (ParseException e) {
            formatPrint("Exception occurred during parsing input arguments",
                    Ansi.Color.RED);
            showConnectHelp();
        } catch (IllegalArgumentException e) {
            formatPrint(
                    "Recoverable illegal argument exception occurred..Please resolve and continue",
                    Ansi.Color.RED);
            showConnectHelp();
        } catch (EncryptException e) {
            formatPrint("Password encryption Failed", Ansi.Color.RED);
        } catch (Exception e) {
            formatPrint("Unknown Exception occurred", Ansi.Color.RED);
        }
        return reqArgs;
    }

    /* Method to get all arguments required for external database */
    private Map<String, String> getExternalDBArgs() {
        // Prompts in the order server, port, user, type, name. The lines are stored as typed, with
        // no trimming or defaults, so an empty answer becomes an empty string.
        Map<String, String> reqArgs = new HashMap<String, String>();
        try {
            printDBCCinfo("Please provide vCener Database information.\n",
                    Ansi.Color.GREEN);
            @SuppressWarnings("resource")
            Scanner in_nw = new Scanner(System.in);
            printDBCCinfo("vCenter Database Server:", Ansi.Color.YELLOW);
            reqArgs.put("host", in_nw.nextLine());
            printDBCCinfo("vCenter Database Port:", Ansi.Color.YELLOW);
            reqArgs.put("port", in_nw.nextLine());
            printDBCCinfo("vCenter Database User:", Ansi.Color.YELLOW);
            reqArgs.put("user", in_nw.nextLine());
            printDBCCinfo("vCenter Database Type:", Ansi.Color.YELLOW);
            reqArgs.put("type", in_nw.nextLine());
            printDBCCinfo("vCenter Database Name:", Ansi.Color.YELLOW);
            reqArgs.put("name", in_nw.nextLine());

            // Reading password from console
            Console console = System.console();
            // Exits with status 0 when no terminal is available, as parseConnectArgs does.
            if (console == null) {
                formatPrint("Couldn't get Console instance", Ansi.Color.RED);
                System.exit(0);
            }
            printDBCCinfo("vCenter Database Password:", Ansi.Color.YELLOW);
            char passwordArray[] = console.readPassword();
            String password = Encrypt.encryptReturnBase64(
                    new String(passwordArray).getBytes(),
                    Constants.PASSWORD);
            reqArgs.put("pwd", password);

        } catch (EncryptException e) {
            formatPrint("Password encryption Failed", Ansi.Color.RED);
        } catch (Exception e) {
            formatPrint("Unknown Exception occurred", Ansi.Color.RED);
        }
        return reqArgs;
    }


    /** Reads properties from the given file
     * @param path for the properties file to read
     * @return the loaded properties, empty if the file could not be read */
    private Properties readProperties(String path) {
        // A missing or unreadable file prints a message and yields empty Properties instead of
        // throwing, so callers must cope with absent keys.
        Properties prop = new Properties();
        InputStream input = null;

        try {
            input = new FileInputStream(path);
            prop.load(input);
        } catch (IOException ex) {
            System.out.println(
                    "Exception occurred during reading VCDB properties");
        } finally {
            // input stays null when the FileInputStream constructor fails, so it is only closed if
            // it was opened.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    System.out.println(
                            "Exception occurred during reading VCDB properties");
                }
            }
        }
        return prop;
    }


    /* Method to get all arguments required for embedded database */
    private Map<String, String> getEmbeddedDBArgs() {
        // Default location on non-Windows systems; on Windows the path is built from the
        // VMWARE_CFG_DIR environment variable.
        String vcdbPath = "/etc/vmware-vpx/vcdb.properties";

        // Windows
        if (Utils.isWindows()) {
            vcdbPath = System.getenv("VMWARE_CFG_DIR") + File.separator
                    + "vmware-vpx" + File.separator + "vcdb.properties";
        }

            // Reading database properties from local file system
            Properties prop = readProperties(vcdbPath);

            printDBCCinfo("\n Read vCenter Database properties from: "
                    + vcdbPath + "\n", Ansi.Color.YELLOW);

            Map<String, String> reqArgs = new HashMap<String, String>();

            try {
                // Only the password comes from the properties file. Host, port, user, type and
                // name are fixed to a local PostgreSQL VCDB.
                reqArgs.put("host", "127.0.0.1");
                reqArgs.put("port", "5432");
                reqArgs.put("user", "vc");
                reqArgs.put("type", "postgresql");
                reqArgs.put("name", "VCDB");
                // If the file lacks a password entry, getProperty returns null and getBytes throws
                // NullPointerException. The generic catch handles it, and the returned map then
                // has every key except pwd.
                String password = Encrypt.encryptReturnBase64(
                        prop.getProperty("password").getBytes(),
                        Constants.PASSWORD);
                reqArgs.put("pwd", password);

            } catch (EncryptException e) {
                formatPrint("Password encryption Failed", Ansi.Color.RED);
            } catch (Exception e) {
                formatPrint("Unknown Exception occurred", Ansi.Color.RED);
            }
            return reqArgs;
        }

    /**
     * Connects to VCDB
     * @param reqArgs - properties of Vcenter Database
     * @param reinitialize - specifies a re-connection
     */
    private void connectDBCC(Map<String, String> reqArgs, boolean reinitialize) {
        // The label is right-aligned to a width of printInfo.length()+10. With the prompt "DBCC#"
        // (5 characters) that gives %15s, and "Connecting  :  " is exactly 15 characters, so no
        // padding is added.
        ProgressBar pBar = new ProgressBar();
        pBar.displayText = String.format("%1$" + (printInfo.length() + 10) + "s","Connecting  :  ");

        // Start processing
        long startTime = 0;
        long endTime = 0;
        try {
            pBar.startProcess();
            startTime = System.currentTimeMillis();
            // A reconnect from parseCommandArgs sets reinitialize, so the existing checker
            // instance is re-initialised rather than initialised a second time.
            if (reinitialize)
                DatabaseCheckerInstance.reInitialize(reqArgs);
            else
                DatabaseCheckerInstance.initialize(reqArgs);
            // The returned instance is discarded, but any exception thrown here still falls into
            // the catches below before any connected state is set.
            DatabaseCheckerInstance.getInstance();
            // Appends the database name to the prompt, e.g. "DBCC#" becomes "DBCC#VCDB#". The
            // reconnect path resets printInfo first so that names do not pile up.
            printInfo = printInfo + reqArgs.get("name") + "#";
            isVCDBConnected = true;
            // The factory, output folder and builder are all created fresh, so each connection
            // writes its reports to its own timestamped folder.
            appFactory = new VCDBOperationFactory();
            outputLocation = createOutputDirectory();
            htmlBuilder = new HTMLBuilder(Constants.DBCC_HTML_TEMPLATE_PATH,Constants.DBCC_HTML_TEMPLATE_NAME ,outputLocation);
        } catch (DBException e) {
            logger.fatal("Unrecoverable Database exception occurred", e);
            formatPrint("Database Exception occurred. Exiting...",Ansi.Color.RED);
            System.exit(1);
        } catch (DBCCException e) {
            logger.error("Recoverable Database exception occurred", e);
            formatPrint("Exception occurred..Please resolve and continue",Ansi.Color.RED);
        } catch (IOException e) {
            logger.error("Recoverable IO exception occurred", e);
            formatPrint("Exception occurred..Please resolve and continue", Ansi.Color.RED);
        } catch (IllegalArgumentException e) {
            logger.error("Recoverable illegal argument exception occurred", e);
            formatPrint("Recoverable illegal argument exception occurred..Please resolve and continue",Ansi.Color.RED);
        } catch (EncryptException e) {
            logger.error("Password encryption Failed", e);
            formatPrint("Password encryption Failed", Ansi.Color.RED);
        } catch (Exception e) {
            logger.error("Unknown Exception occurred", e);
            formatPrint("Unknown Exception occurred", Ansi.Color.RED);
            System.exit(1);
        } finally {
            pBar.stopProcess();
            endTime = System.currentTimeMillis();
            formatPrint("\nTook " + ((endTime - startTime) / 1000) + " seconds", Ansi.Color.GREEN);
        }
    }

    /**
     * printDBCCinfo - print the dbcc string
     * @param info - prompt information
     * @param color - color of the info to be printed
     */
    private void printDBCCinfo(String info, Ansi.Color color) {
        // The prompt is written with Jansi's wrapper removed from System.out, then the wrapper is
        // reinstalled for the coloured text. The later fg(color) overrides the fg(YELLOW) before
        // it.
        AnsiConsole.systemUninstall();
        System.out.print("\n" + printInfo + "> ");
        AnsiConsole.systemInstall();
        System.out.print(Ansi.ansi().fg(Ansi.Color.YELLOW).fg(color).a(info).reset());
    }

    /**
     * Right-aligns the message to printInfo.length()+10 characters, e.g. width 20 for
     * "DBCC#VCDB#". Messages longer than that are printed unpadded.
     */
    private void formatPrint(String info, Ansi.Color color) {
        System.out.print(Ansi.ansi().fg(color).a(String.format("%1$" + (printInfo.length() + 10) + "s\n", info)).reset());
    }


    /**
     * callVcenterDatabaseOperations calls vcdb operations
     * 
     * @param appname application name
     * @param params application parameters
     */
    private void callVcenterDatabaseOperations(String appname, String params) {

        // The label shows the operation name in upper case, e.g. "Processing(SPACE)  :", aligned
        // the same way as in connectDBCC.
        ProgressBar pBar = new ProgressBar();
        pBar.displayText = String.format("%1$" + (printInfo.length() + 10) + "s","Processing(" + appname.toUpperCase() + ")  :");

        // Start processing
        long startTime = 0;
        long endTime = 0;
        try {
            pBar.startProcess();
            startTime = System.currentTimeMillis();
            // The list holds at most one element, the option's raw string; options that take no
            // value give an empty list.
            List<Object> app_params = new ArrayList<Object>();
            if (params != null)
                app_params.add(params);
            // Requires a successful connectDBCC first. While appFactory is still null, the
            // resulting NullPointerException reaches the generic catch and the process exits with
            // status 1.
            VCDBOperations vcdb_ops = appFactory.getOperation(appname, app_params);
            // The operation's result is rendered into a page named after the operation, e.g.
            // space.html, inside outputLocation.
            htmlBuilder.process(appname + ".html", vcdb_ops.execute());
        } catch (DBException e) {
            logger.fatal("Unrecoverable Database exception occurred", e);
            formatPrint("Database Exception occurred. Exiting...",Ansi.Color.RED);
            System.exit(1);
        } catch (IOException e) {
            logger.fatal("Recoverable IO exception occurred", e);
            formatPrint("Exception occurred..Please resolve and continue", Ansi.Color.RED);
        } catch (CommandException e) {
            logger.fatal("Unrecoverable command exception occurred", e);
            formatPrint("Command excecution exception occurred. Exiting...",Ansi.Color.RED);
            System.exit(1);
        } catch (DBCCException e) {
            logger.fatal("Recoverable Database consistency exception occurred", e);
            formatPrint("Exception occurred..Please resolve and continue",Ansi.Color.RED);
        }catch (Exception e) {
            logger.fatal("Unknown exception occurred", e);
            formatPrint("Exiting...", Ansi.Color.RED);
            System.exit(1);
        } finally {
            pBar.stopProcess();
            formatPrint("\nOutput Location : "+outputLocation+File.separator+appname + ".html",Ansi.Color.GREEN);
            endTime = System.currentTimeMillis();
            formatPrint("\nTook " + ((endTime - startTime) / 1000) + " seconds", Ansi.Color.GREEN);
        }
    }

    /** Method to parse the given commands
     * @param args */
    private void parseCommandArgs(String[] args) {
        // Options are tested in a fixed order, not in typed order, so one line can carry several
        // commands. For example, "-sp -sq" runs sequence before space.
        CommandLineParser parser = new DefaultParser();
        try {
            CommandLine cmd = parser.parse(commandOptions, args);
            // An empty line gives no tokens, so just the command help is shown.
            if (args.length <= 0 || (cmd.hasOption("h"))) {
                showCommandHelp();
            }
            // Quit is checked before every other command, so nothing else on the same line runs.
            if (cmd.hasOption("q")) {
                System.exit(0);
            }
            if (cmd.hasOption("cls")) {
                System.out.print(Ansi.ansi().eraseScreen());
                printDBCCinfo("", Ansi.Color.DEFAULT);
            }
            // With no value, -conn defaults to embedded. When a database is already connected, the
            // -conn value is ignored and the type is asked for instead.
            if (cmd.hasOption("conn")) {
                String dbInfo = "embedded";
                Map<String, String> reqArgs = new HashMap<String, String>();
                boolean reinitialize = false;
                // In case if VCDB is already connected ask for confirmation
                // (Reconnect)
                if (isVCDBConnected) {
                    printDBCCinfo("VCDB already connected. Do you need to reconnect another Database Server? ",Ansi.Color.GREEN);
                    Scanner in = new Scanner(System.in);
                    String input = in.nextLine();
                    // Only exactly "yes" or "y" proceed. Any other answer returns at once, which
                    // also skips every later command on the same line.
                    if (input.equals("yes") || input.equals("y")) {
                        isVCDBConnected = false;
                        reinitialize = true;
                        printInfo="DBCC#";
                        printDBCCinfo("Is VCDB extenal/embedded?", Ansi.Color.YELLOW);
                        dbInfo = in.nextLine();
                    } else
                        return;
                } else
                    dbInfo = cmd.getOptionValue("conn", "embedded");
                // Matching is case-insensitive. An unknown type prints an error and returns, so
                // later commands on the line do not run.
                if (dbInfo.toLowerCase().equals("embedded"))
                    reqArgs = getEmbeddedDBArgs();
                else if (dbInfo.toLowerCase().equals("external"))
                    reqArgs = getExternalDBArgs();
                else {
                    formatPrint("Invalid connection argument. Please provide external/embedded", Ansi.Color.RED);
                    return;
                }
                connectDBCC(reqArgs, reinitialize);
            }
            // This option takes no value, so getOptionValue returns null and the operation gets an
            // empty parameter list.
            if (cmd.hasOption("sq")) {
                callVcenterDatabaseOperations("sequence",cmd.getOptionValue("sq"));
            }
            if (cmd.hasOption("ss")) {
                callVcenterDatabaseOperations("snapshot",cmd.getOptionValue("ss"));
            }
            if (cmd.hasOption("sp")) {
                callVcenterDatabaseOperations("space",cmd.getOptionValue("sp"));
            }
            if (cmd.hasOption("estat")) {
                callVcenterDatabaseOperations("eventstats",cmd.getOptionValue("estat"));
            }
            if (cmd.hasOption("in")) {
                callVcenterDatabaseOperations("inventory",cmd.getOptionValue("in"));
            }
            if (cmd.hasOption("dp")) {
                callVcenterDatabaseOperations("finddup",cmd.getOptionValue("dp"));
            }
            if (cmd.hasOption("fnht")) {
            	callVcenterDatabaseOperations("findhost",cmd.getOptionValue("fnht"));
            }if (cmd.hasOption("for")) {
                callVcenterDatabaseOperations("findorphans",cmd.getOptionValue("for"));
            }if (cmd.hasOption("toast")) {
                callVcenterDatabaseOperations("pgtoast",cmd.getOptionValue("toast"));
            }
            if (cmd.hasOption("fnvm")) {
            	callVcenterDatabaseOperations("findvm",cmd.getOptionValue("fnvm"));
            }
            if (cmd.hasOption("rdp")) {
            	callVcenterDatabaseOperations("removedup",cmd.getOptionValue("rdp"));
            }
            if (cmd.hasOption("rmht")) {
            	callVcenterDatabaseOperations("removehost",cmd.getOptionValue("rmht"));
            }
            if (cmd.hasOption("ror")) {
            	callVcenterDatabaseOperations("removeorphan",cmd.getOptionValue("ror"));
            }
            if (cmd.hasOption("rmvm")) {
            	callVcenterDatabaseOperations("removevm",cmd.getOptionValue("rmvm"));
            }
            if (cmd.hasOption("sd")) {
            	callVcenterDatabaseOperations("schemadiff",cmd.getOptionValue("sd"));
            }
            // Health check runs seven operations in this order, each writing its own page:
            // schemadiff, findorphans, finddup, space, sequence, eventstats, inventory. hc takes
            // no value, so each receives null.
            if (cmd.hasOption("hc")) {
            	callVcenterDatabaseOperations("schemadiff",cmd.getOptionValue("hc"));
            	callVcenterDatabaseOperations("findorphans",cmd.getOptionValue("hc"));
            	callVcenterDatabaseOperations("finddup",cmd.getOptionValue("hc"));
            	callVcenterDatabaseOperations("space",cmd.getOptionValue("hc"));
            	callVcenterDatabaseOperations("sequence",cmd.getOptionValue("hc"));
            	callVcenterDatabaseOperations("eventstats",cmd.getOptionValue("hc"));
            	callVcenterDatabaseOperations("inventory",cmd.getOptionValue("hc"));
            }
            if (cmd.hasOption("ck")) {
                callVcenterDatabaseOperations("checkkey",cmd.getOptionValue("ck"));
            }
            // The single token, possibly quoted, holding a procedure name and its parameters is
            // passed to the operation as one string.
            if (cmd.hasOption("vsp")) {
                callVcenterDatabaseOperations("validatesproc",cmd.getOptionValue("vsp"));
            }
        } catch (ParseException e) {
            formatPrint("Exception occurred during parsing input arguments\n\n", Ansi.Color.RED);
            showCommandHelp();
        }
    }

    /**
     * Loops until a command or an error calls System.exit; the method never returns normally.
     */
    public void startDBCC(String[] args) {
    	
		// Connecting vCenter Database with input arguments
        if (args.length > 1) {
            connectDBCC(parseConnectArgs(args),false);
        }
        // Take inputs from user
        while (true) {
            // While disconnected, the command help is printed again before every prompt.
            if (!isVCDBConnected) {
                System.out.println("\n");
                printDBCCinfo("vCenter Database not Connected. Use Help more info(--help)\n",Ansi.Color.YELLOW);
                showCommandHelp();
            }
            printDBCCinfo("", Ansi.Color.YELLOW);
            @SuppressWarnings("resource")
            Scanner in = new Scanner(System.in);
            String input = in.nextLine();
            // Quoted text stays one token, so values containing spaces survive the split.
            args = Commandline.translateCommandline(input);
            parseCommandArgs(args);
        }
		
	}
	
	/**
	 * A failure while building the banner also stops the shell, because the client is only created
	 * after the banner is printed.
	 */
	public static void main(String[] args) {
        AnsiConsole.systemInstall();
        try {
            // A temporary file is created only to obtain a unique name. It is then deleted and
            // recreated as a directory with that name.
            File tempDir = File.createTempFile("DBCC", "");
            tempDir.delete();
            tempDir.mkdir();
            Utils.copyFile("dbcc", "dbcc.png", tempDir);
            // The banner image is read from the copy placed in the temporary directory.
            File f = new File(tempDir + File.separator + "dbcc.png");
            boolean negative = false;
			BufferedImage image = ImageIO.read(f);

			String banner = new ASCIIConversions().convert(image, negative);
			System.out.print(Ansi.ansi().fg(Ansi.Color.CYAN).a(banner).reset());
	    	DbccCliClient client = new DbccCliClient();
	    	client.startDBCC(args);
        } catch (Exception e) {
            e.printStackTrace();
            System.out.print(Ansi.ansi().fg(Ansi.Color.RED).a("Exception occurred in DBCC").reset());
        } finally {
            AnsiConsole.systemUninstall();
        }
	}
}
