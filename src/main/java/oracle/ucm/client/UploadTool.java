/*
 * Checks local files in to a Content Server through the remote client library, one
 * CHECKIN_UNIVERSAL request a file: the primaryFile option names one file (with an optional
 * alternateFile), the directory option every file of a local directory. With dDocName the file
 * becomes the next revision of that item. run returns the dID of each checked-in file; main exits
 * with 0 when every file was checked in, else 1.
 */
package oracle.ucm.client;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.stellent.ridc.model.DataBinder;
import oracle.stellent.ridc.protocol.ServiceResponse;
import oracle.ucm.client.i18n.ClientMessages;
import oracle.ucm.client.model.content.CheckinSource;
import oracle.ucm.client.model.content.impl.LocalFileCheckinSource;
import oracle.ucm.dbconfig.utils.ClientUtils;
import oracle.ucm.dbconfig.utils.ProgramOptionsProcessor;

/**
 * Checks files in one request at a time. main calls setup, then run, which reads the options,
 * turns the primary file or each file of the directory into a LocalFileCheckinSource, and hands
 * each source, with one shared metadata map, to checkin. checkin builds a CHECKIN_UNIVERSAL
 * request, sends it and reads dID from the response binder. run records a failed file as null and
 * moves on to the next. main maps that list to the exit status and logs out and closes the log in
 * a finally block. The overridden getters supply the usage text, the header and the option
 * resource names to the base class.
 */
public class UploadTool extends AbstractTool {
    private static final String TOOL = "Oracle WebCenter Content Document Transfer Utility";
    private static final String TOOL_RESTRICTIONS_OPTIONS_RESOURCE = "oracle/ucm/client/UploadTool.properties";
    private static final String TOOL_DEFAULT_OPTIONS_RESOURCE = "UploadTool.properties";

    public static void main(String[] args) {
        UploadTool tool = new UploadTool();
        // status starts at 1, so an exception from setup or run leaves exit code 1.
        int status = 1;
        try {
            // When setup returns true, main returns without calling System.exit, but the finally
            // block still logs out and closes the log.
            if (tool.setup(args)) {
                return;
            }
            List<String> ids = tool.run();
            // A null list (connection test only) and a list with no null entry both give 0. One
            // failed file among three, e.g. [101, null, 103], gives 1. An empty list from an empty
            // directory also gives 0.
            status = (ids == null || !ids.contains(null)) ? 0 : 1;
        } catch (Exception e) {
            tool.log("Error - " + e.getMessage());
            // The one-line error is logged in every case; the stack trace only when the tool is
            // neither silent nor quiet.
            if (!tool.isSilent() && !tool.isQuiet()) {
                tool.log(e);
            }
        } finally {
            tool.logout();
            tool.closeLog();
        }
        System.exit(status);
    }

    /** The dID of each file in order (null for a failed one); null when only the connection was tested. */
    public List<String> run() throws Exception {
        ProgramOptionsProcessor op = getOptionsProcessor();
        String primary = ClientUtils.getStringIfPostTrimNonEmpty(op.get("primaryFile"));
        String directory = ClientUtils.getStringIfPostTrimNonEmpty(op.get("directory"));
        // The connection test runs when ping or testConnection asks for it, and also when no file
        // source is named, so a run with only connection options checks nothing in.
        if (ClientUtils.getBooleanValue(op.get("ping", "testConnection"), false, true) || (primary == null && directory == null)) {
            ping();
            return null;
        }
        String dDocName = ClientUtils.getStringIfPostTrimNonEmpty(op.get("dDocName"));
        String dDocTitle = ClientUtils.getStringIfPostTrimNonEmpty(op.get("dDocTitle"));
        String dDocType = ClientUtils.getStringIfPostTrimNonEmpty(op.get("dDocType"));
        String dSecurityGroup = ClientUtils.getStringIfPostTrimNonEmpty(op.get("dSecurityGroup"));
        String dDocAccount = ClientUtils.getStringIfPostTrimNonEmpty(op.get("dDocAccount"));
        // Both required fields are checked before any file is opened, so a missing dDocType or
        // dSecurityGroup throws to main before any request is sent.
        for (String[] required : new String[][] {{"dDocType", dDocType}, {"dSecurityGroup", dSecurityGroup}}) {
            if (required[1] == null) {
                throw new IllegalStateException(ClientMessages.ucmclient_required_option_error(required[0]).toExceptionString());
            }
        }
        // The same map is passed to every checkin call, so each file gets the same custom fields.
        Map<String, String> metadata = getCustomMetadataIfPresent(op);

        List<CheckinSource> sources = new ArrayList<CheckinSource>();
        // primaryFile takes precedence, so when both options are set the directory option is not
        // used.
        if (primary != null) {
            File file = ClientUtils.getReadableFile(primary);
            String alternate = ClientUtils.getStringIfPostTrimNonEmpty(op.get("alternateFile"));
            // Without dDocTitle the title is the bare file name, e.g. report.pdf for
            // /tmp/in/report.pdf.
            String title = dDocTitle == null ? file.getName() : dDocTitle;
            // Only this branch passes dDocName, so only single-file mode can target an existing
            // item. The second constructor also carries the alternate file, which getReadableFile
            // checks the same way as the primary.
            sources.add(alternate == null
                ? new LocalFileCheckinSource(file.getPath(), dDocName, title, dSecurityGroup, dDocAccount, dDocType,
                    file, null, null, null, null)
                : new LocalFileCheckinSource(file.getPath(), dDocName, title, dSecurityGroup, dDocAccount, dDocType,
                    file, null, null, null, null, ClientUtils.getReadableFile(alternate), null, null, null, null));
        } else {
            // The return value is discarded; the call only checks the directory before it is
            // listed.
            ClientUtils.getReadableDirectory(directory);
            // Each listed file becomes its own source with a null dDocName. A dDocTitle, when set,
            // is shared by all of them.
            for (File file : ClientUtils.getDirectoryFiles(directory)) {
                sources.add(new LocalFileCheckinSource(file.getPath(), null, dDocTitle == null ? file.getName() : dDocTitle,
                    dSecurityGroup, dDocAccount, dDocType, file, null, null, null, null));
            }
            // An empty directory only logs a warning; the loop below then sends nothing, and run
            // returns an empty list.
            if (sources.isEmpty()) {
                log(ClientMessages.ucmclient_upload_no_files_in_local_directory_warning(directory).toString());
            }
        }

        List<String> ids = new ArrayList<String>();
        for (CheckinSource source : sources) {
            // A failure of one file is caught here so later files are still checked in. Its slot
            // holds null, which keeps each list index equal to its source index.
            try {
                ids.add(checkin(source, metadata));
            } catch (Exception e) {
                ids.add(null);
                log("Error - " + e.getMessage());
            } finally {
                // Closing in finally releases each source's files whether checkin returned or
                // threw.
                source.closePrimaryFile();
                source.closeAlternateFile();
            }
        }
        // The success message needs every entry to be non-null, and an empty list also meets that.
        if (!isSilent() && !ids.contains(null)) {
            log(ClientMessages.ucmclient_upload_successful().toString());
        }
        return ids;
    }

    /** Checks one source in; returns its dID. */
    protected String checkin(CheckinSource source, Map<String, String> metadata) throws Exception {
        DataBinder request = createServiceRequest("CHECKIN_UNIVERSAL");
        // dDocName is sent only when set; otherwise the request carries no dDocName at all.
        if (source.getDDocName() != null) {
            addRequestProperty(request, "dDocName", source.getDDocName());
        }
        addRequestProperty(request, "dDocTitle", source.getDDocTitle());
        addRequestProperty(request, "dDocType", source.getDDocType());
        addRequestProperty(request, "dSecurityGroup", source.getDSecurityGroup());
        // dDocAccount is optional and is left out when null.
        if (source.getDDocAccount() != null) {
            addRequestProperty(request, "dDocAccount", source.getDDocAccount());
        }
        request.addFile("primaryFile", source.getPrimaryFile());
        if (source.getAlternateFile() != null) {
            request.addFile("alternateFile", source.getAlternateFile());
        }
        // Custom metadata is added after the standard fields.
        for (Map.Entry<String, String> entry : metadata.entrySet()) {
            addRequestProperty(request, entry.getKey(), entry.getValue());
        }
        if (!isSilent() && !isQuiet()) {
            log(ClientMessages.ucmclient_performing_upload().toString());
        }
        // The clock starts after the request is built, so the time covers only sendRequest.
        long initial = System.currentTimeMillis();
        ServiceResponse response = sendRequest(request);
        if (response == null) {
            throw new IllegalStateException(ClientMessages.ucmclient_upload_response_null_error().toExceptionString());
        }
        DataBinder binder = response.getResponseAsBinder();
        if (isVerbose()) {
            // Elapsed milliseconds become seconds with two decimals: 1234 ms gives 123.4, rounded
            // to 123, then 1.23.
            log(ClientMessages.ucmclient_upload_stats(Math.round((System.currentTimeMillis() - initial) / 10.0) / 100.0).toString());
            log(ClientMessages.ucmclient_content_server_response_payload().toString());
            log(binder);
        }
        // This summary line is logged unless the tool is silent, so it still appears in quiet
        // mode.
        if (!isSilent()) {
            log("[dID=" + binder.getLocal("dID") + " | dDocName=" + binder.getLocal("dDocName") + " | source file="
                + source.getIdentifier() + "]");
        }
        // Whatever getLocal yields goes into run's list as is. A null here counts as a failure in
        // main's exit status, like an exception.
        return binder.getLocal("dID");
    }

    @Override
    protected String getToolClassAndRevision() {
        // The unqualified call resolves to this class's static idcVersionInfo, which hides the
        // base class's method. The qualified call on the next line reads the base class's, so the
        // text carries both the tool revision and the parent revision.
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
        return TOOL_DEFAULT_OPTIONS_RESOURCE;
    }

    /**
     * The argument is ignored; every call returns the same fixed string.
     */
    public static Object idcVersionInfo(Object arg) {
        return "releaseInfo=dev,releaseRevision=$Rev: 153616 $";
    }
}
