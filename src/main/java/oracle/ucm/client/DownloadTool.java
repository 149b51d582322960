/*
 * Downloads one content item's file from a Content Server through the GET_FILE service. The item
 * is chosen by dID, or by dDocName plus a revision rule. As the bytes stream, the tool can write
 * them to a file, compute a SHA-256 digest, or both. main calls setup, then run, then always logs
 * out and closes the log. run reads the parsed options and resolves the output path. That can take
 * an extra DOC_INFO request to learn the stored file name. run then sends the request, copies the
 * response stream through an optional digest, and returns the counts, hash and path as a
 * DownloadResult. When neither dID nor dDocName is given, or a ping is requested, run only tests
 * the connection and returns null.
 */
package oracle.ucm.client;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.Map;

import oracle.stellent.ridc.IdcClientException;
import oracle.stellent.ridc.model.DataBinder;
import oracle.stellent.ridc.model.DataObject;
import oracle.stellent.ridc.model.DataResultSet;
import oracle.stellent.ridc.protocol.ServiceResponse;
import oracle.ucm.client.i18n.ClientMessages;
import oracle.ucm.dbconfig.utils.ClientUtils;
import oracle.ucm.dbconfig.utils.ProgramOptionsProcessor;

public class DownloadTool extends AbstractTool {
    private static final String TOOL = "Oracle WebCenter Content Document Transfer Utility";
    /**
     * Classpath resource handed to AbstractTool through getToolRestrictionsOptionsResource; the
     * unqualified name below comes back from getToolDefaultOptionsResource.
     */
    private static final String TOOL_RESTRICTIONS_OPTIONS_RESOURCE = "oracle/ucm/client/DownloadTool.properties";
    private static final String TOOL_DEFAULT_OPTIONS_RESOURCE = "DownloadTool.properties";

    /**
     * The exit status is 1 whenever setup or run throws. A completed run ends with System.exit(0).
     * An early return from setup skips the explicit exit, and the JVM then ends normally.
     */
    public static void main(String[] args) {
        try {
            DownloadTool tool = new DownloadTool();
            try {
                boolean terminateEarly = tool.setup(args);
                if (terminateEarly) {
                    return;
                }
                tool.run();
            } catch (Exception e) {
                tool.log();
                tool.log("Error - " + e.getMessage());
                if (!tool.isSilent() && !tool.isQuiet()) {
                    // The full stack trace is printed only when neither silent nor quiet is set;
                    // otherwise just the message line appears.
                    tool.log(e);
                }
                // Rethrown so the outer catch exits with status 1, after the finally block has
                // logged out and closed the log.
                throw e;
            } finally {
                tool.logout();
                tool.closeLog();
            }
            System.exit(0);
        } catch (Exception e) {
            System.exit(1);
        }
    }

    public DownloadResult run() throws Exception {
        ProgramOptionsProcessor op = getOptionsProcessor();
        String dID = ClientUtils.getStringIfPostTrimNonEmpty(op.get("dID"));
        String dDocName = ClientUtils.getStringIfPostTrimNonEmpty(op.get("dDocName"));
        String revisionSelectionMethod = ClientUtils.getStringIfPostTrimNonEmpty(op.get("RevisionSelectionMethod"));
        String rendition = ClientUtils.getStringIfPostTrimNonEmpty(op.get("rendition"));
        // The ping flag is accepted as either "ping" or "testConnection".
        boolean ping = ClientUtils.getBooleanValue(op.get("ping", "testConnection"), false, true);
        // With no item identifier there is nothing to fetch, so the call falls back to a
        // connection test and returns null instead of a result.
        if (ping || (dID == null && dDocName == null)) {
            ping();
            return null;
        }
        Map<String, String> metadata = getCustomMetadataIfPresent(op);
        // Any of the three sha2 flags turns hashing on. sha2uppercase only enables it, because
        // uppercase output is the default anyway (see the case choice near the end).
        boolean performSHA2 = ClientUtils.getBooleanValue(op.get("sha2"), false, true) || ClientUtils.getBooleanValue(op.get("sha2uppercase"), false, true) || ClientUtils.getBooleanValue(op.get("sha2lowercase"), false, true);
        boolean sha2Only = ClientUtils.getBooleanValue(op.get("sha2Only"), false, true);
        if (sha2Only) {
            performSHA2 = true;
        }
        String outputFile = null;
        // With sha2Only no file is written, so output-path resolution is skipped entirely and file
        // stays null.
        if (!sha2Only) {
            // An explicit output file under any of these names takes precedence over a directory.
            outputFile = ClientUtils.getStringIfPostTrimNonEmpty(op.get("outputFile", "output", "destinationFile", "destination"));
            if (outputFile == null) {
                // If no directory option is given, the process working directory is used.
                String outputDir = ClientUtils.getStringIfPostTrimNonEmpty(op.get("directory", "outputDir", "outputDirectory", "destinationDir", "destinationDirectory", "localDir", "localDirectory"));
                if (outputDir == null) {
                    outputDir = ClientUtils.getStringIfPostTrimNonEmpty(System.getProperty("user.dir"));
                }
                if (outputDir != null) {
                    File localDirectory = ClientUtils.getReadableDirectory(outputDir);
                    // Needs a separate DOC_INFO round trip so the downloaded file keeps the
                    // server's original name.
                    String originalName = getOriginalName(dID, dDocName, revisionSelectionMethod, rendition, metadata);
                    File targetFile = new File(localDirectory, originalName);
                    // Rejects names that resolve outside the target directory. For example,
                    // directory /tmp/out and name ../etc/x resolve to /tmp/etc/x, which is
                    // refused.
                    if (!isInsideDirectory(localDirectory, targetFile)) {
                        throw new IllegalStateException("Invalid original file name: " + originalName);
                    }
                    outputFile = targetFile.getAbsolutePath();
                } else if (!performSHA2) {
                    throw new IllegalStateException(ClientMessages.ucmclient_required_option_error("outputFile").toExceptionString());
                }
            }
        }
        // A null file means the bytes are read and counted, but discarded.
        File file = outputFile == null ? null : ClientUtils.getWriteableFile(outputFile);
        DataBinder request = createServiceRequest("GET_FILE");
        // dID wins when both identifiers are given; dDocName then needs a revision rule, which
        // defaults to "Latest".
        if (dID != null) {
            addRequestProperty(request, "dID", dID);
        } else {
            addRequestProperty(request, "dDocName", dDocName);
            addRequestProperty(request, "RevisionSelectionMethod", revisionSelectionMethod == null ? "Latest" : revisionSelectionMethod);
        }
        if (rendition != null) {
            addRequestProperty(request, "Rendition", rendition);
        }
        // Custom metadata options become extra request properties after the identifying ones.
        for (Map.Entry<String, String> entry : metadata.entrySet()) {
            addRequestProperty(request, entry.getKey(), entry.getValue());
        }
        if (isVerbose()) {
            log(ClientMessages.ucmclient_content_server_request_payload().toString());
            log(request);
        }
        long m_total = 0;
        long initial = System.currentTimeMillis();
        if (!isSilent() && !isQuiet()) {
            log(ClientMessages.ucmclient_performing_download().toString());
        }
        ServiceResponse response = sendRequest(request);
        if (response == null) {
            throw new IllegalStateException(ClientMessages.ucmclient_download_response_null_error().toExceptionString());
        }
        // A binder response means the server answered with a data payload instead of file content,
        // which counts as a failed download.
        if (response.getResponseType().equals(ServiceResponse.ResponseType.BINDER)) {
            DataBinder responseBinder = response.getResponseAsBinder(false);
            if (!isSilent() && !isQuiet()) {
                log();
                log(ClientMessages.ucmclient_download_response_not_a_stream_error().toString());
                log(responseBinder);
            }
            throw new IllegalStateException(ClientMessages.ucmclient_download_response_not_a_stream_error().toExceptionString());
        }
        // The reported size is only logged and is never compared with the bytes actually read. A
        // missing header leaves it unlogged; a non-numeric one throws NumberFormatException and
        // fails the run.
        String contentLength = response.getHeader("Content-Length");
        long reportedSize = contentLength == null ? -1 : Long.parseLong(contentLength.trim());
        if (isVerbose() && contentLength != null) {
            log(ClientMessages.ucmclient_download_reported_size(Long.valueOf(reportedSize)).toString());
        }
        InputStream in = response.getResponseStream();
        OutputStream out = null;
        String sha2 = null;
        try {
            MessageDigest md = null;
            if (performSHA2) {
                // Wrapping the stream makes the digest update with exactly the bytes the loop
                // reads, so the hash covers the whole downloaded content.
                md = MessageDigest.getInstance("SHA-256");
                in = new DigestInputStream(in, md);
            }
            if (file != null) {
                out = new BufferedOutputStream(new FileOutputStream(file));
            }
            byte[] buffer = new byte[32768];
            int m_read = 0;
            while (true) {
                int read = in.read(buffer, 0, buffer.length);
                m_read = read;
                if (read == -1) {
                    break;
                }
                // m_total counts every byte read, even when no output file is open.
                m_total += m_read;
                if (out != null) {
                    out.write(buffer, 0, m_read);
                }
            }
            if (performSHA2) {
                // Taken only after the loop has reached end of stream, so the digest is complete.
                byte[] digest = md.digest();
                sha2 = ClientUtils.asHex(digest);
            }
        } finally {
            // Runs even when reading or writing fails, so the output file and the response stream
            // are always released.
            ClientUtils.streamClose(out);
            ClientUtils.streamDrain(in);
            ClientUtils.streamClose(in);
        }
        // Whole seconds, truncated; for example, 2999 ms gives a duration of 1 second.
        long duration = (System.currentTimeMillis() - initial) / 1000;
        if (isVerbose()) {
            log(ClientMessages.ucmclient_download_stats(Long.valueOf(duration), Long.valueOf(m_total)).toString());
        }
        if (!isSilent()) {
            log(ClientMessages.ucmclient_download_successful().toString());
        }
        String filePath = file == null ? null : file.getAbsolutePath();
        if (!isSilent() && !isQuiet() && filePath != null) {
            log(ClientMessages.ucmclient_download_output_file(filePath).toString());
        }
        if (performSHA2) {
            // Lowercase only when sha2lowercase is set; every other case, including sha2Only,
            // gives uppercase hex.
            sha2 = ClientUtils.getBooleanValue(op.get("sha2lowercase"), false, true) ? sha2.toLowerCase() : sha2.toUpperCase();
            if (!isSilent()) {
                log("[SHA-256=" + sha2 + "]");
            }
        }
        DownloadResult result = new DownloadResult();
        result.setFilePath(filePath);
        result.setSHA2(sha2);
        result.setBytesRead(m_total);
        result.setDuration(duration);
        result.setSourceDID(dID);
        result.setSourceDDocName(dDocName);
        return result;
    }

    /**
     * Compares canonical paths, which resolve "..", "." and symbolic links, so the check applies
     * to the real location.
     */
    private static boolean isInsideDirectory(File directory, File file) throws IOException {
        String base = directory.getCanonicalPath();
        String path = file.getCanonicalPath();
        // The trailing separator stops /tmp/out from matching /tmp/outside/x. It also means a name
        // that resolves to the directory itself fails the check.
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.startsWith(prefix);
    }

    /**
     * Asks DOC_INFO (by dID) or DOC_INFO_BY_NAME (by dDocName and revision rule) for item details
     * and returns dOriginalName from the first row of the DOC_INFO result set.
     */
    protected String getOriginalName(String dID, String dDocName, String revisionSelectionMethod, String rendition, Map<String, String> metadata) throws IdcClientException {
        String service = dID != null ? "DOC_INFO" : "DOC_INFO_BY_NAME";
        DataBinder request = createServiceRequest(service);
        if (dID != null) {
            addRequestProperty(request, "dID", dID);
        } else {
            addRequestProperty(request, "dDocName", dDocName);
            addRequestProperty(request, "RevisionSelectionMethod", revisionSelectionMethod == null ? "Latest" : revisionSelectionMethod);
        }
        for (Map.Entry<String, String> entry : metadata.entrySet()) {
            addRequestProperty(request, entry.getKey(), entry.getValue());
        }
        if (isVerbose()) {
            log(ClientMessages.ucmclient_content_server_request_payload().toString());
            log(request);
        }
        ServiceResponse response = sendRequest(request);
        // Unlike GET_FILE, this service must answer with a binder; a stream or no response is an
        // error.
        if (response == null || !response.getResponseType().equals(ServiceResponse.ResponseType.BINDER)) {
            throw new IllegalStateException(ClientMessages.ucmclient_invalid_response_error(service).toExceptionString());
        }
        DataBinder responseBinder = response.getResponseAsBinder();
        if (isVerbose()) {
            log();
            log(ClientMessages.ucmclient_content_server_response_payload().toString());
            log(responseBinder);
        }
        DataResultSet resultSet = responseBinder.getResultSet("DOC_INFO");
        DataObject dataObject = resultSet.getRows().get(0);
        return dataObject.get("dOriginalName");
    }

    /**
     * idcVersionInfo(null) without a qualifier resolves to this class's static method, while the
     * qualified call reads AbstractTool's own revision string. When the tool's revision is empty,
     * only "DownloadTool" is returned.
     */
    @Override // oracle.ucm.client.AbstractTool
    protected String getToolClassAndRevision() {
        String revision = ClientUtils.getRevision(idcVersionInfo(null));
        String parentRevision = ClientUtils.getRevision(AbstractTool.idcVersionInfo(null));
        return "DownloadTool" + ((revision == null || revision.length() <= 0) ? "" : " [r" + revision + "]/[p" + parentRevision + "]");
    }

    @Override // oracle.ucm.client.AbstractTool
    protected String getUsage() {
        return ClientMessages.ucmclient_download_usage().toString();
    }

    @Override // oracle.ucm.client.AbstractTool
    protected String getToolHeader() {
        return TOOL;
    }

    @Override // oracle.ucm.client.AbstractTool
    protected String getToolRestrictionsOptionsResource() {
        return TOOL_RESTRICTIONS_OPTIONS_RESOURCE;
    }

    @Override // oracle.ucm.client.AbstractTool
    protected String getToolDefaultOptionsResource() {
        return TOOL_DEFAULT_OPTIONS_RESOURCE;
    }

    /**
     * Static, so it hides AbstractTool's method of the same name instead of overriding it; the
     * argument is ignored.
     */
    public static Object idcVersionInfo(Object arg) {
        return "releaseInfo=dev,releaseRevision=$Rev: 153616 $";
    }

    /**
     * Holds the outcome of run. Setters are protected, so only code in this package or subclasses
     * fills it, while callers just read it. filePath is null when no file was written, sha2 is
     * null when hashing was off, and duration is in whole seconds.
     */
    public static class DownloadResult {
        private String m_filePath;
        private String m_sha2;
        private long m_bytesRead;
        private long m_duration;
        private String m_sourceDID;
        private String m_sourceDDocName;

        protected void setFilePath(String filePath) {
            this.m_filePath = filePath;
        }

        public String getFilePath() {
            return this.m_filePath;
        }

        protected void setSHA2(String sha2) {
            this.m_sha2 = sha2;
        }

        public String getSHA2() {
            return this.m_sha2;
        }

        protected void setBytesRead(long bytesRead) {
            this.m_bytesRead = bytesRead;
        }

        public long getBytesRead() {
            return this.m_bytesRead;
        }

        protected void setDuration(long duration) {
            this.m_duration = duration;
        }

        public long getDuration() {
            return this.m_duration;
        }

        protected void setSourceDID(String sourceDID) {
            this.m_sourceDID = sourceDID;
        }

        public String getSourceDID() {
            return this.m_sourceDID;
        }

        protected void setSourceDDocName(String sourceDDocName) {
            this.m_sourceDDocName = sourceDDocName;
        }

        public String getSourceDDocName() {
            return this.m_sourceDDocName;
        }
    }
}
