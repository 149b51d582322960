/*
 * Checks local files in to a Content Server through the generic web service. The primaryFile
 * option names one file (with an optional alternateFile); the directory option checks in every
 * file of a local directory. Each file becomes an UploadThread task on a pool of the given number
 * of threads; run waits for all of them and returns their check-in responses, failed tasks being
 * logged and counted. main exits with 0 when every file was checked in, else 1.
 */
package oracle.ucm.idcws.client;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import oracle.ucm.client.i18n.ClientMessages;
import oracle.ucm.dbconfig.utils.ClientUtils;
import oracle.ucm.dbconfig.utils.ProgramOptionsProcessor;
import oracle.ucm.idcws.client.bulk.UploadThread;
import oracle.ucm.idcws.client.model.content.CheckinSource;
import oracle.ucm.idcws.client.model.content.impl.LocalFileCheckinSource;
import oracle.ucm.idcws.client.model.response.CheckinResponse;

public class UploadTool extends AbstractTool {
    private static final String TOOL = "Oracle WebCenter Content Document Transfer Utility";
    private static final String TOOL_RESTRICTIONS_OPTIONS_RESOURCE = "oracle/ucm/idcws/client/UploadTool.properties";
    private static final String TOOL_DEFAULT_OPTIONS_RESOURCE = "UploadTool.properties";

    /**
     * When setup returns true, the return inside try still runs the finally block, but System.exit
     * is then skipped and main simply returns.
     */
    public static void main(String[] args) {
        UploadTool tool = new UploadTool();
        // Starts at 1, so an exception thrown by setup or run ends the process with status 1.
        int status = 1;
        try {
            if (tool.setup(args)) {
                return;
            }
            tool.run();
            // A connection-only run returns before m_failures is reset, so the field keeps its
            // default 0 and the status is 0.
            status = (tool.m_failures == 0) ? 0 : 1;
        } catch (Exception e) {
            tool.log("Error - " + e.getMessage());
            // The stack trace is logged only when the tool is neither silent nor quiet; the
            // message line above is always logged.
            if (!tool.isSilent() && !tool.isQuiet()) {
                tool.log(e);
            }
        } finally {
            // Logout and log closing happen on every path: after setup returns true, after a full
            // run, or after an exception.
            tool.logout();
            tool.closeLog();
        }
        System.exit(status);
    }

    /** The number of files whose check-in failed in the last run. */
    private int m_failures;

    /** Checks the files in; returns the responses, or null when only the connection was tested. */
    public List<CheckinResponse> run() throws Exception {
        ProgramOptionsProcessor op = getOptionsProcessor();
        String primary = ClientUtils.getStringIfPostTrimNonEmpty(op.get("primaryFile"));
        String directory = ClientUtils.getStringIfPostTrimNonEmpty(op.get("directory"));
        // When the ping option is true, or when neither primaryFile nor directory has a non-blank
        // value, no check-in happens and the caller gets null instead of a list.
        if (ClientUtils.getBooleanValue(op.get("ping", "testConnection"), false, true) || (primary == null && directory == null)) {
            ping();
            return null;
        }
        String dDocName = ClientUtils.getStringIfPostTrimNonEmpty(op.get("dDocName"));
        String dDocTitle = ClientUtils.getStringIfPostTrimNonEmpty(op.get("dDocTitle"));
        String dDocType = ClientUtils.getStringIfPostTrimNonEmpty(op.get("dDocType"));
        String dSecurityGroup = ClientUtils.getStringIfPostTrimNonEmpty(op.get("dSecurityGroup"));
        String dDocAccount = ClientUtils.getStringIfPostTrimNonEmpty(op.get("dDocAccount"));
        // Both options are checked before any file is looked at, so a missing one uploads nothing;
        // dDocType is checked first, so it is the one named when both are missing.
        for (String[] required : new String[][] {{"dDocType", dDocType}, {"dSecurityGroup", dSecurityGroup}}) {
            if (required[1] == null) {
                throw new IllegalStateException(ClientMessages.ucmclient_required_option_error(required[0]).toExceptionString());
            }
        }
        Map<String, String> metadata = getCustomMetadataIfPresent(op);

        List<CheckinSource> sources = new ArrayList<CheckinSource>();
        // primaryFile wins: when both options are given, directory is ignored.
        if (primary != null) {
            File file = ClientUtils.getReadableFile(primary);
            String alternate = ClientUtils.getStringIfPostTrimNonEmpty(op.get("alternateFile"));
            String title = dDocTitle == null ? file.getName() : dDocTitle;
            // Only this branch passes dDocName; items built from a directory get null there.
            sources.add(alternate == null
                ? new LocalFileCheckinSource(file.getPath(), dDocName, title, dSecurityGroup, dDocAccount, dDocType,
                    file, null, null, null, null)
                : new LocalFileCheckinSource(file.getPath(), dDocName, title, dSecurityGroup, dDocAccount, dDocType,
                    file, null, null, null, null, ClientUtils.getReadableFile(alternate), null, null, null, null));
        } else {
            ClientUtils.getReadableDirectory(directory);
            // Sources keep the order getDirectoryFiles gives, and that order sets the task numbers
            // and the order of the returned responses.
            for (File file : ClientUtils.getDirectoryFiles(directory)) {
                // each file is a new item, titled by its name unless a title is given
                sources.add(new LocalFileCheckinSource(file.getPath(), null, dDocTitle == null ? file.getName() : dDocTitle,
                    dSecurityGroup, dDocAccount, dDocType, file, null, null, null, null));
            }
            // An empty directory only logs a warning; run goes on with no tasks, returns an empty
            // list and leaves the exit status at 0.
            if (sources.isEmpty()) {
                log(ClientMessages.ucmclient_upload_no_files_in_local_directory_warning(directory).toString());
            }
        }

        // Defaults to 1 thread. Core and maximum size are equal and the queue is unbounded, so
        // every task is queued at once and at most that many run together.
        int threads = ClientUtils.getPositiveIntValue(op.get("threads"), 1);
        ThreadPoolExecutor executor = new ThreadPoolExecutor(threads, threads, 0L, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<Runnable>());
        List<Future<CheckinResponse>> futures = new ArrayList<Future<CheckinResponse>>();
        for (int i = 0; i < sources.size(); i++) {
            // Task numbers start at 1, so the third source runs as task 3.
            futures.add(executor.submit(new UploadThread(i + 1, this, sources.get(i), metadata)));
        }
        // Queued tasks still run after shutdown, but no new tasks are accepted; the pool threads
        // end after the last task.
        executor.shutdown();
        List<CheckinResponse> responses = new ArrayList<CheckinResponse>();
        // Reset on each run, so a second run on the same tool counts only its own failures.
        m_failures = 0;
        // Futures are read in submission order, each get blocking until its task ends, so
        // responses and log lines follow source order, not completion order.
        for (Future<CheckinResponse> future : futures) {
            try {
                CheckinResponse response = future.get();
                responses.add(response);
                if (!isSilent()) {
                    log("[dID=" + response.getDId() + " | dDocName=" + response.getDDocName() + " | source file="
                        + response.getIdentifier() + "]");
                }
            } catch (ExecutionException e) {
                m_failures++;
                log("Error - " + e.getCause().getMessage());
            }
        }
        // Also logged when the directory held no files, since no failure was counted.
        if (!isSilent() && m_failures == 0) {
            log(ClientMessages.ucmclient_upload_successful().toString());
        }
        return responses;
    }

    @Override
    protected String getToolClassAndRevision() {
        // The unqualified call resolves to this class's static idcVersionInfo, giving the r part;
        // the p part comes from AbstractTool's method of the same name.
        String revision = ClientUtils.getRevision(idcVersionInfo(null));
        return "UploadTool [r" + revision + "]/[p" + ClientUtils.getRevision(AbstractTool.idcVersionInfo(null)) + "]";
    }

    @Override
    protected String getUsage() {
        return ClientMessages.ucmclient_upload_usage().toString();
    }

    @Override
    protected String getToolHeader() {
        return TOOL;
    }

    @Override
    protected String getToolRestrictionsOptionsResource() {
        return TOOL_RESTRICTIONS_OPTIONS_RESOURCE;
    }

    @Override
    protected String getToolDefaultOptionsResource() {
        // A bare resource name, unlike the package path of the restrictions resource.
        return TOOL_DEFAULT_OPTIONS_RESOURCE;
    }

    public static Object idcVersionInfo(Object arg) {
        // The argument is ignored; the same string is returned every time.
        return "releaseInfo=dev,releaseRevision=$Rev: 153616 $";
    }
}
