/*
 * Downloads a content item's file through generic service requests, which the inherited tool
 * framework builds and sends. main runs setup and then run, always logs out and closes the log,
 * and exits with 0 on success or 1 on any exception. run reads the options and picks a
 * destination: either a file named directly, or a directory plus the original name that
 * getOriginalName fetches with a DOC_INFO request. It then sends GET_FILE and streams the returned
 * content to disk, optionally hashing it with SHA-256. Without a document id or name, or with a
 * ping option, it only tests the connection.
 */
package oracle.ucm.idcws.client;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.Map;

import javax.activation.DataHandler;

import oracle.ucm.client.i18n.ClientMessages;
import oracle.ucm.dbconfig.utils.ClientUtils;
import oracle.ucm.idcws.client.utils.GenericUtils;
import oracle.ucm.dbconfig.utils.ProgramOptionsProcessor;
import oracle.ucm.idcws.generic.obj.Generic;

/**
 * Downloads a content item (actual file, not the metadata only) using the UCM
 * IDC Web Services interface.
 */
public class DownloadTool extends AbstractTool 
{
  private static final String TOOL = "Oracle WebCenter Content Document Transfer Utility";
  private static final String TOOL_RESTRICTIONS_OPTIONS_RESOURCE = "oracle/ucm/client/DownloadTool.properties";
  private static final String TOOL_DEFAULT_OPTIONS_RESOURCE = "DownloadTool.properties";

  /**
   * Entry method of this program.
   * @param args program arguments
   */
  public static void main(String[] args)
  {
    try 
    {
      DownloadTool tool = new DownloadTool();
      try 
      {
        // A true result means setup has already finished, so run is skipped. The return still
        // passes through the finally block but does not reach System.exit(0).
        boolean terminateEarly = tool.setup(args);
        if (terminateEarly)
        {
          return;
        }
        else
        {
          tool.run();
        }
      }
      catch (Exception e)
      {
        tool.log();
        tool.log("Error - " + e.getMessage());
        if (!tool.isSilent() && !tool.isQuiet())
        {
          tool.log(e);
        }
        // Rethrown after logging so the outer handler turns any failure into exit status 1.
        throw e;
      }
      finally
      {
        // Runs on success, early termination and failure alike, before any exit call.
        tool.logout();
        tool.closeLog();
      }
      
      System.exit(0);
    }
    catch (Exception e)
    {
      System.exit(1);
    }    
  }

    /**
     * Primary worker function which does the work.
     * @return download result, or null if only a ping was performed
     * @throws Exception thrown if anything really bad happens
     */
    public DownloadResult run() throws Exception 
    {
    ProgramOptionsProcessor op = getOptionsProcessor();
    String dID = ClientUtils.getStringIfPostTrimNonEmpty(op.get("dID"));
    String dDocName = ClientUtils.getStringIfPostTrimNonEmpty(op.get("dDocName"));
    String revisionSelectionMethod = ClientUtils.getStringIfPostTrimNonEmpty(op.get("RevisionSelectionMethod"));
    String rendition = ClientUtils.getStringIfPostTrimNonEmpty(op.get("rendition"));
    // Either alias, ping or testConnection, turns the run into a connection test only.
    boolean ping = ClientUtils.getBooleanValue(op.get("ping","testConnection"), false, true);
    
    // A download needs dID or dDocName; otherwise the run falls through to ping and returns null.
    if (!ping && (dID != null || dDocName != null))
    {
      Map<String,String> metadata = getCustomMetadataIfPresent(op);
      
      // Any of the three SHA-2 flags turns hashing on; sha2lowercase later also decides the case
      // of the printed digest.
      boolean performSHA2 = ClientUtils.getBooleanValue(op.get("sha2"), false, true) || 
          ClientUtils.getBooleanValue(op.get("sha2uppercase"), false, true) || 
          ClientUtils.getBooleanValue(op.get("sha2lowercase"), false, true);

      boolean sha2Only = ClientUtils.getBooleanValue(op.get("sha2Only"), false, true);
      // sha2Only hashes without writing: outputFile stays null, so the content is read and then
      // discarded.
      if (sha2Only)
      {
        performSHA2 = true;
      }

      String outputFile = null;
      if (!sha2Only)
      {
        // Option aliases are tried in order, and an explicit file name wins over any directory
        // option.
        outputFile = ClientUtils.getStringIfPostTrimNonEmpty(
                       op.get("outputFile", "output", "destinationFile","destination"));
        if (outputFile == null)
        {
          // Generate local filename:
          String outputDir = ClientUtils.getStringIfPostTrimNonEmpty(op.get("directory","outputDir","outputDirectory",
                                                                "destinationDir","destinationDirectory","localDir","localDirectory"));
          // Falls back to the JVM working directory when no directory option is given.
          if (outputDir == null)
          {
            // Use current working directory:
            outputDir = ClientUtils.getStringIfPostTrimNonEmpty(System.getProperty("user.dir"));
          }
          if (outputDir != null)
          {
            File localDirectory = ClientUtils.getReadableDirectory(outputDir);
            // The local name comes from the server's original name, which costs an extra request
            // before GET_FILE.
            String originalName = getOriginalName(dID, dDocName, revisionSelectionMethod, rendition, metadata);
            File localFile = new File(localDirectory, getLocalFileName(originalName));
            // getLocalFileName drops directory parts, and the file's canonical parent must still
            // be the chosen directory. A name such as .. resolves to the directory's parent and is
            // rejected.
            if (!localDirectory.getCanonicalFile().equals(localFile.getCanonicalFile().getParentFile()))
            {
              throw new IllegalStateException("Invalid original name '" + originalName + "'");
            }
            outputFile = localFile.getAbsolutePath();
          }
          else if (!performSHA2)
          {
            throw new IllegalStateException(ClientMessages.ucmclient_required_option_error("outputFile").toExceptionString());
          }
        }
      }
      
      File file = (outputFile == null) ? null : ClientUtils.getWriteableFile(outputFile);
      
      Generic request = createServiceRequest("GET_FILE");
      // dID takes precedence over dDocName. RevisionSelectionMethod is sent only with dDocName and
      // defaults to Latest.
      if (dID != null)
      {
        GenericUtils.addRequestProperty(request, "dID", dID);
      }
      else
      {
        GenericUtils.addRequestProperty(request, "dDocName", dDocName);
        GenericUtils.addRequestProperty(request, "RevisionSelectionMethod", (revisionSelectionMethod == null) ? "Latest" : revisionSelectionMethod);
      }
      if (rendition != null)
      {
        GenericUtils.addRequestProperty(request, "Rendition", rendition);
      }
      // The same custom metadata is sent here as in the getOriginalName request.
      for (Map.Entry<String,String> entry : metadata.entrySet())
      {
        GenericUtils.addRequestProperty(request, entry.getKey(), entry.getValue());
      }
      
      if (isVerbose())
      {
        log(ClientMessages.ucmclient_content_server_request_payload().toString());
        log(request);
      }
      
      long initial = System.currentTimeMillis();
      if (!isSilent() && !isQuiet())
      {
        log(ClientMessages.ucmclient_performing_download().toString());
      }

      Generic response = sendRequest(request);
      if (response == null)
      {
        throw new IllegalStateException(ClientMessages.ucmclient_download_response_null_error().toExceptionString());
      }

      // Server-side errors are raised before the output stream is opened.
      GenericUtils.throwOnResponseError(response);

      if (isVerbose())
      {
        // Only the first FILE_DOC_INFO row is read. dFileSize is the size the server reports,
        // while bytesRead later gives the count actually received.
        Map<String, String> row = GenericUtils.getDataObject(response, "FILE_DOC_INFO", 0);
        String size = row.get("dFileSize");
        if (size != null)
        {
          long reportedSize = Long.parseLong(size);
          log((ClientMessages.ucmclient_download_reported_size(reportedSize).toString()));
        }
      }

      oracle.ucm.idcws.generic.obj.File responseFile = GenericUtils.getResponseFile0(response);
      DataHandler contents = responseFile.getContents();

      if (isVerbose())
      {
        String href = responseFile.getHref();

        log("HREF: " + href);
        log("DataHandler: " + contents.getClass().toString());
      }

      InputStream in = contents.getInputStream();
      OutputStream out = null;
      long bytesRead = 0;
      String sha2 = null;
      try
      {
        MessageDigest md = null;
        // Wrapping the stream makes every read update the digest, so hashing happens during the
        // single copy pass.
        if (performSHA2)
        {
          md = MessageDigest.getInstance("SHA-256");
          in = new DigestInputStream(in, md);
        }
      
        // Without a file, the loop still reads every byte, but only to count and hash it.
        if (file != null)
        {
          out = new BufferedOutputStream(new FileOutputStream(file));
        }
        // Reads in 32 KiB chunks. bytesRead sums what each read returns, so it counts the full
        // body even when nothing is written.
        byte[] buffer = new byte[32 * 1024];
        int read = 0;
        while ((read = in.read(buffer, 0, buffer.length)) != -1)
        {
          bytesRead += read;
          if (out != null)
          {
            out.write(buffer, 0, read);
          }
        }
        if (performSHA2)
        {
          sha2 = ClientUtils.asHex(md.digest());
        }
      }
      finally
      {
        // Output is closed first so the file is complete; the input is then drained before it is
        // closed.
        ClientUtils.streamClose(out);
        ClientUtils.streamDrain(in);
        ClientUtils.streamClose(in);
      }

      long completion = System.currentTimeMillis();
      
      // Whole seconds, truncated, while durationDouble keeps two decimals: 1234 ms gives duration
      // 1 and durationDouble 1.23.
      long duration = (completion - initial) / 1000;
      // seconds rounded to two decimal places
      double durationDouble = Math.round((completion - initial) / 1000.0 * 100.0) / 100.0;
      
      if (isVerbose())
      {
        log((ClientMessages.ucmclient_download_stats(durationDouble, bytesRead).toString()));
      }

      if (!isSilent())
      {
        log(ClientMessages.ucmclient_download_successful().toString());
      }

      // Null when nothing was written, for example with sha2Only.
      String filePath = (file == null) ? null : file.getAbsolutePath();
      if (!isSilent() && !isQuiet() && filePath != null)
      {
        log(ClientMessages.ucmclient_download_output_file(filePath).toString());
      }

      if (performSHA2)
      {
        // Case is forced here: lowercase only with sha2lowercase, otherwise uppercase, so sha2 and
        // sha2uppercase give the same result.
        sha2 = ClientUtils.getBooleanValue(op.get("sha2lowercase"), false, true) ? sha2.toLowerCase() : sha2.toUpperCase();
        if (!isSilent())
        {
          log("[SHA-256=" + sha2 + "]");
        }
      }

      // The result carries both duration forms and the source identifiers as supplied; sha2 stays
      // null unless hashing was requested.
      DownloadResult result = new DownloadResult();
      result.setFilePath(filePath);
      result.setSHA2(sha2);
      result.setBytesRead(bytesRead);
      result.setDuration(duration);
      result.setDurationDouble(durationDouble);
      result.setSourceDID(dID);
      result.setSourceDDocName(dDocName);

      return result;
    }
    else
    {
      // Ping path: nothing is downloaded and the caller gets null.
      ping();

      return null;
    }
  }
  
  /**
   * DOC_INFO: service responds with document information.  Used here to grab
   * the original filename.
   * @param dID DID to identify the document
   * @param dDocName DocName to identify the document
   * @return the original document name for the item
   */
  protected String getOriginalName(String dID, 
                                   String dDocName, 
                                   String revisionSelectionMethod, 
                                   String rendition,
                                   Map<String,String> metadata)
  {
    // Identifies the document the same way GET_FILE does: DOC_INFO by dID, otherwise
    // DOC_INFO_BY_NAME with the same Latest default.
    final String service = (dID != null) ? "DOC_INFO" : "DOC_INFO_BY_NAME";
    
    Generic request = createServiceRequest(service);
    if (dID != null)
    {
      GenericUtils.addRequestProperty(request, "dID", dID);
    }
    else
    {
      GenericUtils.addRequestProperty(request, "dDocName", dDocName);
      GenericUtils.addRequestProperty(request, "RevisionSelectionMethod", (revisionSelectionMethod == null) ? "Latest" : revisionSelectionMethod);
    }
    // metadata must be non-null; run passes the map it got from getCustomMetadataIfPresent.
    for (Map.Entry<String,String> entry : metadata.entrySet())
    {
      GenericUtils.addRequestProperty(request, entry.getKey(), entry.getValue());
    }
    
    if (isVerbose())
    {
      log(ClientMessages.ucmclient_content_server_request_payload().toString());
      log(request);
    }
    
    Generic response = sendRequest(request);
    if (response == null)
    {
      throw new IllegalStateException(ClientMessages.ucmclient_invalid_response_error(service).toExceptionString());
    }
        
    if (isVerbose())
    {
      log();
      log(ClientMessages.ucmclient_content_server_response_payload().toString());
      log(response);
    }
    
    GenericUtils.throwOnResponseError(response);
    
    // The name is read from the first row of the DOC_INFO result set.
    Map<String,String> row = GenericUtils.getDataObject(response, "DOC_INFO", 0);
    String originalName = row.get("dOriginalName");
    
    return originalName;
  }

  /**
   * Returns the last path component of the supplied name.
   * @param originalName name as reported by the server
   * @return file name without any directory part
   */
  private static String getLocalFileName(String originalName)
  {
    if (originalName == null)
    {
      return null;
    }
    // Both separators are checked so that names from either platform are cut. So a\b/c.txt gives
    // c.txt, and a name with no separator gives index -1 and is returned whole.
    int separator = Math.max(originalName.lastIndexOf('/'), originalName.lastIndexOf('\\'));
    return originalName.substring(separator + 1);
  }

  /**
   * Overridden to report DownloadTool revision number.
   * @return revision
   */  
  @Override
  protected String getToolClassAndRevision()
  {
    String revision = ClientUtils.getRevision(idcVersionInfo(null));
    String parentRevision = ClientUtils.getRevision(AbstractTool.idcVersionInfo(null));
    // Yields DownloadTool [r<rev>]/[p<parent rev>], or just DownloadTool when this class reports
    // no revision. Only this class's revision is tested for null or empty.
    return "DownloadTool" + 
            ((revision != null && revision.length() > 0) ? " [r" + revision + "]"+
                                              "/[p" + parentRevision + "]" : "");
  }

  /**
   * Usage info related to this tool.
   * @return usage info
   */
  @Override
  protected String getUsage()
  {
    return ClientMessages.ucmclient_download_usage().toString();
  }

  /**
   * General text call back describing this tool.
   * @return tool header
   */
  @Override
  protected String getToolHeader()
  {
    return TOOL;
  }

  /**
   * Public facing options to consider restricted and not remotely configurable.
   * @return public facing resource
   */
  @Override
  protected String getToolRestrictionsOptionsResource()
  {
    return TOOL_RESTRICTIONS_OPTIONS_RESOURCE;
  }
  
  /**
   * Default options settings specific to this class.
   * @return local resource
   */
  @Override
  protected String getToolDefaultOptionsResource()
  {
    return TOOL_DEFAULT_OPTIONS_RESOURCE;
  }

  /**
   * Returns version information for this class.
   * @param arg generic argument (ignored)
   * @return version information
   */
  public static Object idcVersionInfo(Object arg)
  {
    // Constant string; the argument is ignored.
    return "releaseInfo=dev,releaseRevision=$Rev: 153616 $";
  }

  /**
   * Value object filled in by run. Setters are protected, so code outside the package or
   * subclasses can only read it. Durations are in seconds, and filePath and sha2 may be null.
   */
  public static class DownloadResult
  {
    private String m_filePath;
    private String m_sha2;
    private long m_bytesRead;
    private long m_duration;
    private double m_durationDouble;
    private String m_sourceDID;
    private String m_sourceDDocName;
    
    protected void setFilePath(String filePath)
    {
      m_filePath = filePath;
    }
    
    public String getFilePath()
    {
      return m_filePath;
    }
    
    protected void setSHA2(String sha2)
    {
      m_sha2 = sha2;
    }
    
    public String getSHA2()
    {
      return m_sha2;
    }
    
    protected void setBytesRead(long bytesRead)
    {
      m_bytesRead = bytesRead;
    }
    
    public long getBytesRead()
    {
      return m_bytesRead;
    }
    
    protected void setDuration(long duration)
    {
      m_duration = duration;
    }
    
    public long getDuration()
    {
      return m_duration;
    }

    protected void setDurationDouble(double durationDouble)
    {
      m_durationDouble = durationDouble;
    }
    
    public double getDurationDouble()
    {
      return m_durationDouble;
    }
    
    protected void setSourceDID(String sourceDID)
    {
      m_sourceDID = sourceDID;
    }
    
    public String getSourceDID()
    {
      return m_sourceDID;
    }
    
    protected void setSourceDDocName(String sourceDDocName)
    {
      m_sourceDDocName = sourceDDocName;
    }
    
    public String getSourceDDocName()
    {
      return m_sourceDDocName;
    }
  }
  
}
