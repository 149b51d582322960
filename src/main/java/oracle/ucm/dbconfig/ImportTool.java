/*
 * Imports configuration files into the RunTimeConfigData table or, when no import source is given,
 * writes name/value pairs into RunTimeConfigOptions. main builds the tool, lets setup parse the
 * arguments, then calls run, which picks a mode. A single-file option yields one ImportSource,
 * written inline with an update followed by an insert if needed. A directory option yields one
 * ImportSource per matched file, each handed to an ImportThread worker on a fixed-size pool.
 * Column values come from explicit options or are derived from the path text after the
 * UCM_CS_PATH_COMPONENTS marker. main's finally block releases the shared database connection and
 * the log whether run succeeds or fails.
 */
package oracle.ucm.dbconfig;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.ucm.dbconfig.bulk.ExecutorMonitor;
import oracle.ucm.dbconfig.bulk.ImportException;
import oracle.ucm.dbconfig.bulk.ImportThread;
import oracle.ucm.dbconfig.i18n.ClientMessages;
import oracle.ucm.dbconfig.model.ImportExtractedDefaults;
import oracle.ucm.dbconfig.model.ImportResponse;
import oracle.ucm.dbconfig.model.ImportSource;
import oracle.ucm.dbconfig.utils.ClientUtils;
import oracle.ucm.dbconfig.utils.ProgramOptionsProcessor;

/**
 * Command-line tool built on AbstractTool; the overrides near the end supply the usage text,
 * header, default options resource name and revision label that the base class asks for.
 */
public class ImportTool extends AbstractTool {
    private static final String TOOL = "Oracle WebCenter Content DB Config Import Utility";
    /**
     * Returned by getToolDefaultOptionsResource.
     */
    private static final String TOOL_DEFAULT_OPTIONS_RESOURCE = "ImportTool.properties";
    /**
     * Marker that extractDefaultsFromSourceAbsoluteFilePath searches for; only text after its
     * first occurrence feeds the derived column values, and the slashes on both sides stop it from
     * matching inside a longer directory name.
     */
    private static final String UCM_CS_PATH_COMPONENTS = "/ucm/cs/";
    
    public static void main(String[] args) {
        // tool executes, with a 1 or 0 exit code based on exceptions encountered by Java
        try {
            ImportTool tool = new ImportTool();
            try {
                // setup parses the arguments and reports whether the tool should stop before run.
                boolean terminateEarly = tool.setup(args);
                // Returns without calling System.exit, though the finally block below still
                // releases the connection and the log.
                if (terminateEarly) return;
                tool.run();
            } 
            catch (Exception e) {
                tool.log();
                // The message is always logged; the full stack trace is added only when neither
                // silent nor quiet is set.
                tool.log("Error - " + e.getMessage());
                if (!(tool.isSilent() || tool.isQuiet()))
                    tool.log(e);
                // Rethrown only so the outer catch can pick exit code 1, after the finally block
                // has run.
                throw e;
            }
            finally {
                // close connection if needed
                tool.releaseDefaultConnection();
                // close log if needed
                tool.closeLog();
            }
            System.exit(0);
        }
        catch (Exception e) {
            System.exit(1);
        }

    }
    
    /**
     * A single-file option wins over a directory option. When neither yields a list, the call
     * becomes a runtime-option update and returns. A directory that matches no files still counts
     * as bulk mode and ends as a logged skip.
     */
    public void run() throws Exception {
    	ProgramOptionsProcessor op = getOptionsProcessor();
    	
    	boolean multiUpload = false;
    	List<ImportSource> importItems = null;
    	// checkin specified file as import?
    	ImportSource item = processLocalFileIfSpecified();
    	if (item != null) {
    		multiUpload = false;
    		importItems = new ArrayList<ImportSource>(1);
    		importItems.add(item);
    	}
    	else {// multiUpload?
    		// checkin specified directory contents as imports?
            List<ImportSource> items = processLocalDirectoryIfSpecified();
            if (items != null) {
            	multiUpload = true;
            	importItems = items;
            }
    	}
        
        // If import processing didn't happen, assume a runtime config update was requested
    	if (importItems == null) {
            setRuntimeConfigOptionsIfPresent(op);
            return;
        }
        
        // Outcomes are recorded by task number and by identifier; LinkedHashMap keeps insertion
        // order, which is task order. In single-file mode the only task number used is 0.
        Map<Integer, ImportResponse> successfulImportsKeyedByTaskNum = new LinkedHashMap<Integer, ImportResponse>();
        Map<String, ImportResponse> successfulImportsKeyedByIdentifier = new LinkedHashMap<String, ImportResponse>();
        // This map gets every ExecutionException. The two ImportException maps below get only
        // failures whose cause is an ImportException.
        Map<Integer, Exception> allFailedImportsKeyedByTaskNum = new LinkedHashMap<Integer, Exception >();
        Map<Integer, ImportException> failedImportsKeyedByTaskNum = new LinkedHashMap<Integer, ImportException>();
        Map<String, ImportException> failedImportsKeyedByIdentifier = new LinkedHashMap<String, ImportException >();

        if (!multiUpload) {
        	ImportSource source = importItems.get(0);
        	final String srcFileAbsolutePath = source.getSrcFileAbsolutePath();
        	final String dRTFileID = source.getDRTFileID();
        	
            long initial = System.currentTimeMillis();

            // primary display processing - in non silent mode, display what's happening 
            if (!isSilent() && !isQuiet())
                this.log(ClientMessages.dbconfig_performing_import().toString());

            // The shared connection from getDefaultConnection is not closed here; main releases
            // it.
            Connection connection = getDefaultConnection();
            PreparedStatement pstmt = null;
            Reader reader = null;
            try {
                // The reader streams the file into the CLOB parameter, so FileReader reads the
                // file as text in the platform default charset.
                reader = new FileReader(srcFileAbsolutePath);

                // try to update first
                String updateQuerySQL = 
                    "UPDATE RunTimeConfigData " + 
                    "SET DRTFEATURE = ?, DRTROOT = ?, DRTDIR = ?, DRTFILENAME = ?, DRTTEXTOBJECT = ?, DRTLASTMODIFIED = SYSDATE " + 
                    "WHERE DRTFILEID = ?";
                // Updating first and inserting only on a miss gives an upsert keyed on DRTFILEID.
                // An existing row keeps its DRTCREATEDATE, and only its other columns and
                // DRTLASTMODIFIED change.
                pstmt = connection.prepareStatement(updateQuerySQL);
                pstmt.setString(1, source.getDRTFeature());
                pstmt.setString(2, source.getDRTRoot());
                pstmt.setString(3, source.getDRTDir());
                pstmt.setString(4, source.getDRTFileName());
                pstmt.setClob(5, reader);
                pstmt.setString(6, dRTFileID);
                int rowCount = pstmt.executeUpdate();
                // Zero updated rows means no row with this DRTFILEID exists yet.
                if (rowCount == 0) {
                    // close out update's statement, reader
                    pstmt.close();
                    reader.close();
                    
                    // then try to insert
                    reader = new FileReader(srcFileAbsolutePath);
                    String insertQuerySQL = 
                        "INSERT INTO RunTimeConfigData (DRTFEATURE, DRTROOT, DRTDIR, DRTFILENAME, DRTTEXTOBJECT, DRTCREATEDATE, DRTLASTMODIFIED, DRTFILEID) " + 
                        "VALUES (?,?,?,?,?,SYSDATE,SYSDATE,?)";
                    pstmt = connection.prepareStatement(insertQuerySQL);
                    pstmt.setString(1, source.getDRTFeature());
                    pstmt.setString(2, source.getDRTRoot());
                    pstmt.setString(3, source.getDRTDir());
                    pstmt.setString(4, source.getDRTFileName());
                    pstmt.setClob(5, reader);
                    pstmt.setString(6, dRTFileID);
                    rowCount = pstmt.executeUpdate();
                    // Any count other than exactly one inserted row is treated as a failed import.
                    if (rowCount != 1) 
                        throw new IllegalStateException(ClientMessages.dbconfig_import_response_invalid_error().toExceptionString());
                }

            }
            catch (SQLException e) {
                // Callers see an IllegalStateException with the SQLException kept as its cause.
                throw new IllegalStateException(ClientMessages.dbconfig_sql_exception().toExceptionString(), e);
            }
            finally {
                // Close errors are swallowed so they cannot hide the real outcome. Either variable
                // may be null when opening the file or preparing the statement failed.
                try { if (reader != null) { reader.close(); reader = null; } } catch (IOException e) {}
                try { if (pstmt != null) { pstmt.close(); pstmt = null; } } catch (SQLException e) {}
            }
            
            // Integer division truncates to whole seconds: 2500 ms elapsed gives 2.
            long duration = (System.currentTimeMillis() - initial) / 1000; 
            
            // primary display processing - in verbose mode, display what worked
            if (!isSilent()) {
                log(ClientMessages.dbconfig_import_successful().toString());
                this.log("[dRTFileID=" + dRTFileID + " | source file=" + srcFileAbsolutePath + "]");
            }
            
            ImportResponse importResponse = 
            	new ImportResponse(source.getIdentifier(), 0, dRTFileID, duration);
            successfulImportsKeyedByTaskNum.put(0, importResponse);
            successfulImportsKeyedByIdentifier.put(source.getIdentifier(), importResponse);
        }
        else if (multiUpload) {
            // Number of files; it sizes both the work queue and the futures list, and it is the
            // total in the failure summary.
            int queueSize = importItems.size();
            // Reached when a directory was given but none of its files passed the filters.
            if (queueSize == 0) {
                if (!isSilent())
                    log(ClientMessages.dbconfig_import_skipped().toString());
                return;
            }
            
            // Worker count comes from the threads or workers option, with 4 as the default.
            int workers = 
                ClientUtils.getPositiveIntValue(op.get("threads","workers"), 4);
            
            // Defaults to true, so any failed task makes run throw once all results have been
            // reported; when false, the summary is only logged.
            boolean throwAtCompletionOnThreadException = 
            		ClientUtils.getBooleanValue(op.get("throwOnThreadException","throwAtCompletionOnThreadException"), true, true);
            
            ThreadFactory threadFactory = Executors.defaultThreadFactory();
            // Core and maximum size are both set to workers, and the queue can hold every task, so
            // submission never overflows it. With 10 files and 4 workers, 4 tasks start threads
            // and 6 wait in a queue of capacity 10.
            ThreadPoolExecutor pool = 
                new ThreadPoolExecutor(workers, workers, 1, TimeUnit.SECONDS, 
                                       new ArrayBlockingQueue<Runnable>(queueSize), threadFactory);
            List<Future<ImportResponse>> futures = new ArrayList<Future<ImportResponse>>(queueSize);
            ExecutorMonitor monitor = null;
            Thread monitorThread = null;
            // Only in verbose mode, an ExecutorMonitor on the pool runs in its own thread with a
            // 60-second interval.
            if (isVerbose()) {
                int monitorInterval = 60; // seconds
                monitor = new ExecutorMonitor(pool, monitorInterval, getLogger());
                monitorThread = new Thread(monitor);
                monitorThread.start();
            }
            long initial = System.currentTimeMillis();
            
            // Pass each importSource to a worker thread
            int taskNumber = 0;
            // Task numbers follow list order starting at 0, and futures keeps that same order; the
            // result loop below relies on this to check each response.
            for (ImportSource source : importItems) {
                Callable<ImportResponse> worker = new ImportThread(taskNumber++, this, source);
                futures.add(pool.submit(worker));
            }
            // After shutdown, queued tasks still finish but nothing new is accepted, which lets
            // awaitTermination return true once the work is done.
            pool.shutdown();

            try {
                // Waits up to 90 minutes for all imports. If they are not done, it interrupts the
                // running workers and waits another 60 seconds, then only logs if the pool is
                // still alive.
                if (!pool.awaitTermination(90, TimeUnit.MINUTES)) {
                    pool.shutdownNow();
                    if (!pool.awaitTermination(60, TimeUnit.SECONDS)) {
                        this.log();
                        this.log("Error - Pool did not terminate");
                    }
                }
            }
            catch (InterruptedException ie) {
                // Restores the interrupt flag after cancelling workers so code further up can
                // still see the interruption.
                pool.shutdownNow();
                Thread.currentThread().interrupt();
            }
            
            // Same isVerbose test as at startup, so monitor and monitorThread are non-null here.
            if (isVerbose()) {
                monitorThread.interrupt();
                monitor.shutdown();
            }
            
            long duration = (System.currentTimeMillis() - initial) / 1000; 
            
            // primary display processing - in non-quiet mode, display what happened
            if (!(isSilent() || isQuiet()))
                log("");

            // keep track of the number of exceptions encountered during execution
            int exceptionsEncountered = 0;
            // Reset so that it counts futures in order, matching the numbers assigned at
            // submission.
            taskNumber = 0;
            for (Future<ImportResponse> future : futures) {
                try {
                    // A task drained or left running after the pool timed out never completes.
                    if (!future.isDone()) future.cancel(true);
                    ImportResponse r = future.get(); // throws if a thread threw an exception
                    final int taskNum = r.getTaskNumber();
                    // A mismatch is thrown inside the try block, but it is not an
                    // ExecutionException, so it escapes run instead of being counted as a failed
                    // task.
                    if (taskNum != taskNumber)
                        throw new IllegalStateException("Task number associated with ImportResponse \"" + taskNum + "\" out of sync with expected task number \"" + taskNumber + "\".");
                    final String identifier = r.getIdentifier();
                    
                    successfulImportsKeyedByIdentifier.put(identifier, r);
                    successfulImportsKeyedByTaskNum.put(taskNumber, r);
            
                    final String dRTFileID = r.getDRTFileID();
                    final long seconds = r.getDuration();
                    // primary display processing - in verbose mode, display what worked
                    if (isVerbose())
                        this.log(String.format("[task=%d" + 
                        					   " | dRTFileID=%s" + 
                                               " | duration=%d" + 
                        					   "]", 
                                               taskNum, 
                        					   dRTFileID,
                        					   seconds));
                    else if (!isSilent())
                        this.log(String.format("[dRTFileID=%s]", dRTFileID));
                } 
                catch (ExecutionException wrappedException) { // throws if a thread threw an exception
                    // Failures are counted and logged but do not end the loop, so every task's
                    // outcome is reported before the summary.
                    exceptionsEncountered++;
                    
                    allFailedImportsKeyedByTaskNum.put(taskNumber, wrappedException);
                    // Only an ImportException cause carries an identifier, so only those failures
                    // reach the identifier-keyed map.
                    if (wrappedException.getCause() != null) {
                        Throwable cause = wrappedException.getCause();
                        if (cause instanceof ImportException) {
                            ImportException ie = (ImportException)cause;
                            failedImportsKeyedByTaskNum.put(taskNumber, ie);
                            failedImportsKeyedByIdentifier.put(ie.getIdentifier(), ie);
                        }
                    }
                    
                    this.log();
                    this.log("Error - " + wrappedException.getMessage());
                    if (isVerbose())
                        this.log(wrappedException);
                } 
                catch (CancellationException ce) {
                    exceptionsEncountered++;
                    allFailedImportsKeyedByTaskNum.put(taskNumber, ce);
                    this.log();
                    this.log("Error - Task " + taskNumber + " did not complete before the pool terminated");
                }
                finally {
                    // Incremented in finally so a failed task still advances the expected task
                    // number.
                    taskNumber++;
                }
            }
            
            // With 2 of 10 tasks failing, the message reports 2 of 10; whether it is thrown or
            // only logged depends on throwAtCompletionOnThreadException.
            if (exceptionsEncountered > 0) {
            	final String msg = String.format("Exceptions encountered during bulk import. %d of %d checkin tasks failed.", 
            		                             exceptionsEncountered, 
            		                             queueSize);
            	if (throwAtCompletionOnThreadException) {
            		throw new Exception(msg);
            	}
            	else {
            		this.log();
            		this.log("Error - " + msg);
            	}
            }
        }
    }

    /**
     * Returns null when none of the file option aliases is set, which tells run to try the
     * directory option. Otherwise each column value is an explicit option if given, else the value
     * derived from the path. Each getter throws IllegalStateException when neither source supplies
     * a value.
     */
    protected ImportSource processLocalFileIfSpecified() throws IOException {
        ImportSource item = null;

        ProgramOptionsProcessor op = getOptionsProcessor();
        String importFile = 
            ClientUtils.getStringIfPostTrimNonEmpty(op.get("file","importFile","source", "sourceFile"));
        if (importFile != null) {
            File file = ClientUtils.getReadableFile(importFile);
            String srcFileAbsolutePath = file.getAbsolutePath();
            String unixStyleAbsolutePath = srcFileAbsolutePath;
            // Backslash paths without a leading slash are rewritten so the marker search can
            // match: C:\data\f.cfg becomes /C:/data/f.cfg. The unmodified path is still the one
            // read and used as the default identifier.
            if (!(srcFileAbsolutePath.startsWith("/")) && srcFileAbsolutePath.contains("\\")) {
                unixStyleAbsolutePath = "/" + srcFileAbsolutePath.replace('\\', '/');
            }
            // With no identifier option, the absolute source path becomes the identifier.
            String identifier = ClientUtils.getStringIfPostTrimNonEmpty(op.get("identifier","importIdentifier"));
            if (identifier == null)
                identifier = srcFileAbsolutePath;
            
            // The server name only affects files whose derived root is bin; a built-in default
            // name is used when no server option is set.
            String defaultServer = ClientUtils.getStringIfPostTrimNonEmpty(op.get("server","serverName","defaultServer","defaultServerName"));
            if (defaultServer == null)
                defaultServer = "UCM_server1";
            // May return null when the path lacks the marker; the getters then depend entirely on
            // explicit options.
            ImportExtractedDefaults defaults = extractDefaultsFromSourceAbsoluteFilePath(unixStyleAbsolutePath, defaultServer);
            
            // required
            String dRTFileID = getDRTFileID(op, defaults);
            
            // required
            String dRTFeature = getDRTFeature(op, defaults);
            String dRTRoot = getDRTRoot(op, defaults);
            String dRTDir = getDRTDir(op, defaults);
            String dRTFileName = getDRTFileName(op, defaults);
            
            item = 
                new ImportSource(identifier, 
                                 dRTFileID, 
                                 dRTFeature, 
                                 dRTRoot, 
                                 dRTDir, 
                                 dRTFileName, 
                                 srcFileAbsolutePath);
        }
        
        return item;
    }
    
    /**
     * Returns null only when no directory option is set. A directory with no matching files gives
     * an empty list, which run reports as skipped.
     */
    protected List<ImportSource> processLocalDirectoryIfSpecified() throws IOException {
    	List<ImportSource> items = null;
    	
        ProgramOptionsProcessor op = getOptionsProcessor();
        String localDir = 
            ClientUtils.getStringIfPostTrimNonEmpty(op.get("directory","localDirectory","uploadDirectory", "sourceDirectory"));
        if (localDir != null) {
            String recurseValue = op.get("recurse", "recursive");
            // Recursion is off unless the recurse or recursive option turns it on.
            boolean isRecursive = ClientUtils.getBooleanValue(recurseValue, false, true);
            // Each filter list is null when none of its numbered options is set; see getRegExList.
            List<String> excludedFiles = 
                getRegExList(op, "excludedFilesRegex");
            List<String> includedFiles = 
                getRegExList(op, "includedFilesRegex");
            List<String> excludedDirs = 
                getRegExList(op, "excludedDirsRegex");
            List<String> includedDirs = 
                getRegExList(op, "includedDirsRegex");
            List<File> files = new ArrayList<File>();
            // Fills the files list in place with the files that pass the filters.
            ClientUtils.getNormalizedDirectoryFiles(localDir, isRecursive, files, excludedFiles, includedFiles, excludedDirs, includedDirs);
            if (files != null && files.size() > 0) {
            	items = new ArrayList<ImportSource>(files.size());
                String defaultServer = ClientUtils.getStringIfPostTrimNonEmpty(op.get("server","serverName","defaultServer","defaultServerName"));
                if (defaultServer == null)
                    defaultServer = "UCM_server1";
                for (File file : files) {
                    String srcFileAbsolutePath = file.getAbsolutePath();
                    String unixStyleAbsolutePath = srcFileAbsolutePath;
                    if (!(srcFileAbsolutePath.startsWith("/")) && srcFileAbsolutePath.contains("\\")) {
                        unixStyleAbsolutePath = "/" + srcFileAbsolutePath.replace('\\', '/');
                    }
                    // There is no identifier option in directory mode; each file's absolute path
                    // identifies its task.
                    final String identifier = srcFileAbsolutePath;

                    ImportExtractedDefaults defaults = extractDefaultsFromSourceAbsoluteFilePath(unixStyleAbsolutePath, defaultServer);
                    // Unlike single-file mode, there is no fallback to explicit options, so one
                    // file outside the marker structure aborts the whole directory import before
                    // any task is submitted.
                    if (defaults == null) 
                        throw new IllegalStateException(ClientMessages.dbconfig_import_cannot_obtain_defaults(unixStyleAbsolutePath).toExceptionString());
                    
                    // Derived values are used as they are. Only dRTFeature can be overridden by an
                    // option, and that override then applies to every file.
                    final String dRTFileID = defaults.getDRTFileID();

                    final String dRTFileName = defaults.getDRTFileName();

                    // required
                    final String dRTRoot = defaults.getDRTRoot();

                    final String dRTDir = defaults.getDRTDir();

                    // required
                    String dRTFeature = getDRTFeature(op, defaults);

                    ImportSource item = 
                        new ImportSource(identifier, 
                                         dRTFileID, 
                                         dRTFeature, 
                                         dRTRoot, 
                                         dRTDir, 
                                         dRTFileName, 
                                         srcFileAbsolutePath);
                    items.add(item);
                }
            }
            else {
            	items = new ArrayList<ImportSource>(0);
            }
        }

        return items;
    }
    
    /**
     * Given a full absolute path to a file with name and extension, extract a guess as to what 
     * the DRTFileID, DRTFileName, DRTRoot, DRTDir, and DRTFeature might be if the file is 
     * in a particular structure, with "/ucm/cs/" in it. 
     * @param srcFileAbsolutePath
     * @param defaultServer
     * @return null or a DB config import defaults object populated with any default values
     *      that were discovered
     */
    protected ImportExtractedDefaults extractDefaultsFromSourceAbsoluteFilePath(String srcFileAbsolutePath,
    	                                                                        String defaultServer) {
        ImportExtractedDefaults defaults = null;

        if (srcFileAbsolutePath != null && srcFileAbsolutePath.indexOf(UCM_CS_PATH_COMPONENTS) != -1) {
            int index = srcFileAbsolutePath.indexOf(UCM_CS_PATH_COMPONENTS);
            // Example: if the text after the marker is bin/config/a.cfg, path holds exactly that.
            // When the marker appears more than once, its first occurrence is used.
            String path = srcFileAbsolutePath.substring(index + UCM_CS_PATH_COMPONENTS.length());

            // The greedy group 1 takes everything through the last slash, giving dRTDir
            // bin/config/ and dRTFileName a.cfg. A path with no slash after the marker fails to
            // match, and the method returns null.
            String regex = "^(.*/)(.*)$"; 
            Pattern p = Pattern.compile(regex);
            Matcher m = p.matcher(path);
            if (m.matches()) {
                String dRTDir = m.group(1);
                String dRTFileName = m.group(2);

                // The lazy group 1 stops at the first slash, giving dRTRoot bin and remainder
                // config/. Because group 1 needs at least one character, a dRTDir of just a slash
                // fails and the method returns null.
                regex = "^(.+?)/(.*)$"; 
                p = Pattern.compile(regex);
                m = p.matcher(dRTDir);
                if (m.matches()) {
                    String dRTRoot = m.group(1);
                    String remainder = m.group(2);

                    String dRTFeature = null;
                    if ("lockwait.dat".equals(dRTFileName)) {
                        dRTFeature = "Lock";
                    }
                    else {
                        // The feature is the first directory below the root, config in the
                        // example. For data/x.dat the remainder is empty, so the feature falls
                        // back to the root, data.
                        index = remainder.indexOf('/');
                        dRTFeature = (index != -1) ? remainder.substring(0, index) : dRTRoot;
                    }

                    // files under "bin" belong to the given server, everything else is shared
                    String server = "-shared-";
                    if ("bin".equals(dRTRoot)) {
                        server = defaultServer;
                    }
                    // Joins the idccs scheme prefix, the server and the path after the marker. The
                    // bin example uses the server argument followed by /bin/config/a.cfg, while
                    // any other root uses -shared-.
                    final String dRTFileID = "idccs://" + server + "/" + path;
                    
                    defaults = new ImportExtractedDefaults(dRTFileID, dRTFeature, dRTRoot, dRTDir, dRTFileName);
                }
            }
        }

        return defaults;
    }

    /**
     * If an option is explicitly specified, get it; if not, but there is 
     * a defaults coming in from extract a value
     * @param op
     * @param defaults
     * @return String value; throws IllegalStateException if none is found
     */
    protected String getDRTFileID(ProgramOptionsProcessor op, ImportExtractedDefaults defaults) {
        // Reads the option aliases id and dRTFileID; a blank value counts as absent. A derived
        // value is announced unless silent or quiet is set, and a null derived value still leads
        // to the exception below.
        String dRTFileID = ClientUtils.getStringIfPostTrimNonEmpty(op.get("id", "dRTFileID"));
        if (dRTFileID == null && defaults != null) {
            dRTFileID = defaults.getDRTFileID();
            if (!(isSilent() || isQuiet())) 
                this.log(" * " + ClientMessages.dbconfig_defaulting_value_for_option("dRTFileID", dRTFileID).toString());
        }
        if (dRTFileID == null)
            throw new IllegalStateException(ClientMessages.dbconfig_required_option_error("dRTFileID").toExceptionString());
        return dRTFileID;
    }
    
    /**
     * If an option is explicitly specified, get it; if not, but there is 
     * a defaults coming in from extract a value
     * @param op
     * @param defaults
     * @return String value; throws IllegalStateException if none is found
     */
    protected String getDRTFeature(ProgramOptionsProcessor op, ImportExtractedDefaults defaults) {
    	// Only the exact dRTFeature option is read. In directory mode this lookup runs once per
    	// file, so an explicit value wins for every file.
    	String dRTFeature = ClientUtils.getStringIfPostTrimNonEmpty(op.get("dRTFeature"));
        if (dRTFeature == null && defaults != null) {
            dRTFeature = defaults.getDRTFeature();
            if (!(isSilent() || isQuiet())) 
                this.log(" * " + ClientMessages.dbconfig_defaulting_value_for_option("dRTFeature", dRTFeature).toString());
        }
        if (dRTFeature == null)
            throw new IllegalStateException(ClientMessages.dbconfig_required_option_error("dRTFeature").toExceptionString());
        return dRTFeature;
    }
    
    /**
     * If an option is explicitly specified, get it; if not, but there is 
     * a defaults coming in from extract a value
     * @param op
     * @param defaults
     * @return String value; throws IllegalStateException if none is found
     */
    protected String getDRTFileName(ProgramOptionsProcessor op, ImportExtractedDefaults defaults) {
        // Whitespace-only option values count as absent, so they fall through to the derived file
        // name, for example a.cfg.
        String dRTFileName = ClientUtils.getStringIfPostTrimNonEmpty(op.get("dRTFileName"));
        if (dRTFileName == null && defaults != null) {
            dRTFileName = defaults.getDRTFileName();
            if (!(isSilent() || isQuiet())) 
                this.log(" * " + ClientMessages.dbconfig_defaulting_value_for_option("dRTFileName", dRTFileName).toString());
        }
        if (dRTFileName == null)
            throw new IllegalStateException(ClientMessages.dbconfig_required_option_error("dRTFileName").toExceptionString());
        return dRTFileName;
    }

    /**
     * If an option is explicitly specified, get it; if not, but there is 
     * a defaults coming in from extract a value
     * @param op
     * @param defaults
     * @return String value; throws IllegalStateException if none is found
     */
    protected String getDRTDir(ProgramOptionsProcessor op, ImportExtractedDefaults defaults) {
        // A derived dRTDir includes the root and ends with a slash, for example bin/config/; an
        // explicit value is not reshaped here.
        String dRTDir = ClientUtils.getStringIfPostTrimNonEmpty(op.get("dRTDir"));
        if (dRTDir == null && defaults != null) {
            dRTDir = defaults.getDRTDir();
            if (!(isSilent() || isQuiet())) 
                this.log(" * " + ClientMessages.dbconfig_defaulting_value_for_option("dRTDir", dRTDir).toString());
        }
        if (dRTDir == null)
            throw new IllegalStateException(ClientMessages.dbconfig_required_option_error("dRTDir").toExceptionString());
        return dRTDir;
    }

    /**
     * If an option is explicitly specified, get it; if not, but there is 
     * a defaults coming in from extract a value
     * @param op
     * @param defaults
     * @return String value; throws IllegalStateException if none is found
     */
    protected String getDRTRoot(ProgramOptionsProcessor op, ImportExtractedDefaults defaults) {
        // The derived root is the first path segment after the marker, bin in the example, which
        // also decides the server part of the derived id.
        String dRTRoot = ClientUtils.getStringIfPostTrimNonEmpty(op.get("dRTRoot"));
        if (dRTRoot == null && defaults != null) {
            dRTRoot = defaults.getDRTRoot();
            if (!(isSilent() || isQuiet())) 
                this.log(" * " + ClientMessages.dbconfig_defaulting_value_for_option("dRTRoot", dRTRoot).toString());
        }
        if (dRTRoot == null)
            throw new IllegalStateException(ClientMessages.dbconfig_required_option_error("dRTRoot").toExceptionString());
        return dRTRoot;
    }

    /**
     * Reads keys keyPrefix0 through keyPrefix9 in order, so gaps are allowed and higher indexes
     * are ignored. Blank values are skipped, and the method returns null rather than an empty list
     * when nothing is found.
     */
    protected List<String> getRegExList(ProgramOptionsProcessor op, 
                                        String keyPrefix) {
        List<String> regexList = null;
        for (int i = 0; i < 10; i++) {
            String key = keyPrefix + i;
            if (op.containsKey(key)) {
                String value = ClientUtils.getStringIfPostTrimNonEmpty(op.get(key));
                if (value != null) {
                    if (regexList == null)
                        regexList = new ArrayList<String>();
                    regexList.add(value);
                }
            }
        }
        
        return regexList;
    }

    /**
     * Handles up to ten pairs, runtimeconfigname0 to 9 with runtimeconfigvalue0 to 9. A pair is
     * used only when both keys are present and the name is non-blank. Each pair is upserted by
     * DRTNAME through the shared connection.
     */
    protected void setRuntimeConfigOptionsIfPresent(ProgramOptionsProcessor op) {
        Connection connection = getDefaultConnection();
        for (int i = 0; i < 10; i++) {
            String argkey = "runtimeconfigname" + i;
            String argval = "runtimeconfigvalue" + i;
            if (op.containsKey(argkey) && op.containsKey(argval)) {
                String key = ClientUtils.getStringIfPostTrimNonEmpty(op.get(argkey));
                if (key != null) {
                    String value = ClientUtils.getStringIfPostTrimNonEmpty(op.get(argval));
                    value = (value == null) ? "" : value; // a missing value is stored as empty

                    PreparedStatement pstmt = null;
                    try {
                        // try to update first
                        String updateQuerySQL = "UPDATE RunTimeConfigOptions SET DRTVALUE = ? WHERE DRTNAME = ?";
                        pstmt = connection.prepareStatement(updateQuerySQL);
                        pstmt.setString(1, value);
                        pstmt.setString(2, key);
                        int rowCount = pstmt.executeUpdate();
                        // No row has this DRTNAME, so an insert is tried instead.
                        if (rowCount == 0) {
                            // close out update's statement
                            pstmt.close();
                            
                            // then try to insert
                            String insertQuerySQL = "INSERT INTO RunTimeConfigOptions (DRTNAME, DRTVALUE) VALUES (?,?)";
                            pstmt = connection.prepareStatement(insertQuerySQL);
                            pstmt.setString(1, key);
                            pstmt.setString(2, value);
                            rowCount = pstmt.executeUpdate();
                            // Anything other than exactly one inserted row is treated as a
                            // failure.
                            if (rowCount != 1) 
                                throw new IllegalStateException(ClientMessages.dbconfig_import_response_invalid_error().toExceptionString());
                        }
                        // Logged even in silent or quiet mode.
                        this.log(ClientMessages.dbconfig_option_set(key, value).toString());
                    }
                    catch (SQLException e) {
                        // A failure ends the loop, so later pairs are never attempted, while
                        // earlier pairs have already been executed.
                        throw new IllegalStateException(ClientMessages.dbconfig_sql_exception().toExceptionString(), e);
                    }
                    finally {
                        // Close errors are swallowed so they cannot replace an exception already
                        // being thrown.
                        try { if (pstmt != null) { pstmt.close(); pstmt = null; } } catch (SQLException e) {}
                    }
                }
            }
        }
    }

    @Override
    protected String getToolClassAndRevision() {
        // The unqualified call resolves to this class's static idcVersionInfo, while the qualified
        // one below reaches AbstractTool's, giving the tool revision and the parent revision.
        String revision = ClientUtils.getRevision(idcVersionInfo(null));
        String parentRevision = ClientUtils.getRevision(AbstractTool.idcVersionInfo(null));
        // The bracketed revision suffix is appended only when this class's revision is non-empty.
        return "ImportTool" + ((revision != null && revision.length() > 0) ? " [r" + revision + "]/[p" + parentRevision + "]" : "");
    }

    @Override
    protected String getUsage() {
        return ClientMessages.dbconfig_import_usage().toString();
    }

    @Override
    protected String getToolHeader() {
        return TOOL;
    }

    @Override
    protected String getToolDefaultOptionsResource() {
        return TOOL_DEFAULT_OPTIONS_RESOURCE;
    }

    /**
     * Returns a fixed string that getToolClassAndRevision passes to ClientUtils.getRevision; the
     * argument is ignored.
     */
    public static Object idcVersionInfo(Object arg) {
        return "releaseInfo=dev,releaseRevision=$Rev: 142155 $";
    }

}
