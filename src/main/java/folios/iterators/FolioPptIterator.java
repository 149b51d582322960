/*
 * Merges the PowerPoint items of a folio into one presentation and writes it to the caller's
 * output stream. init takes the manager and the "outputStream" option. beginNode is called for
 * each node during a walk of the folio; it looks up the item's revision and collects the vault
 * file of every item whose extension matches the first ppt or pptx found. endNode does nothing.
 * finish must come after the walk: it hands the collected files to the bitform Secure API to
 * assemble into a temporary file, copies that file to the stream, and throws if nothing was
 * written.
 */
package folios.iterators;

import folios.FolioDataHelper;
import folios.FolioIteratorCallback;
import folios.FolioManager;

import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.filestore.IdcFileDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Map;

import net.bitform.api.FileFormat;
import net.bitform.api.elements.BaseElementHandler;
import net.bitform.api.elements.ExportDocumentElement;
import net.bitform.api.secure.SecureOptions;
import net.bitform.api.secure.SecureRequest;
import net.bitform.api.secure.SecureResponse;

public class FolioPptIterator implements FolioIteratorCallback
{

  /**
   * Vault files to assemble, in folio order; stays null until the first matching item, which is
   * how finish tells whether anything was collected.
   */
  ArrayList m_files = null;
  /**
   * File of the first matching item, passed as the source document of the assembly; set when
   * m_files is created, even if that file is not on disk.
   */
  File m_masterFile = null;
  /**
   * Lowercase extension of the first ppt or pptx item; later items with the other extension are
   * skipped, so only one format is ever assembled.
   */
  String m_extention = null;
  OutputStream m_output = null;
  FolioManager m_manager = null;
  /**
   * Set only after the assembled file has been copied to m_output; finish throws while it is still
   * false.
   */
  boolean m_itemFound;

  public void init(DataBinder folio, FolioManager manager, Map options)
       throws DataException, ServiceException
  {
     m_manager = manager;
     m_output = (OutputStream)options.get("outputStream");
  }

  /* (non-Javadoc)
   * @see folios.FolioIteratorCallback#beginNode(int, java.lang.String, java.lang.String, zendatra.data.DataBinder)
   */
  public void beginNode(int depth, String id, String type, DataBinder folio) throws DataException, ServiceException
  {
     DataBinder serviceBinder = null;

     Map props = FolioDataHelper.getNodeProperties(folio, id);

     // Items whose link is marked broken are skipped without any lookup.
     if (StringUtils.convertToBool((String)props.get("xcst:isLinkBroken"), false))
        return;

     String docName = (String)props.get("xcsd:dDocName");
     if (docName != null)
     {
        String query = null;
        serviceBinder = new DataBinder();

        // A locked item is read at the exact revision stored on the node (dID); otherwise the
        // query goes by dDocName and picks the current indexed revision.
        boolean isLocked = StringUtils.convertToBool((String)props.get("xcst:lockContentID"), false);
        if (isLocked)
        {
           String dID = (String)props.get("xcsd:dID");
           serviceBinder.putLocal("dID", dID);
           query = "QdocInfo";
        }
        else
        {
           serviceBinder.putLocal("dDocName", docName);
           query = "QdocInfoCurrentIndexed";
        }

        ResultSet rset = m_manager.m_workspace.createResultSet(query, serviceBinder);
        DataResultSet drset = new DataResultSet();
        // The rows are copied into a DataResultSet and added as DOC_INFO so that the rendition
        // descriptor below can read the revision's fields from serviceBinder.
        drset.copy(rset);
        serviceBinder.addResultSet("DOC_INFO", drset);

        // A failure on one item, such as an empty result or a missing dExtension, is swallowed
        // (dumped only in verbose mode), so the remaining nodes are still processed.
        try
        {
           drset.first();

           // check the format here.
           String dExtension = ResultSetUtils.getValue(drset, "dExtension").toLowerCase();
           // For example, with items pptx, ppt, pptx in that order, m_extention becomes pptx and
           // only the first and third files are collected.
           if (dExtension.equals("ppt") || dExtension.equals("pptx"))
           {
              if (m_extention == null)
              {
                 m_extention = dExtension;
                 SystemUtils.trace("folios", "Assembling type: " + m_extention);
              }

              // get the correct representation here
              if (dExtension.equals(m_extention))
              {
                 String vaultFilePath = "";
                 IdcFileDescriptor des =
                       m_manager.m_service.m_fileUtils.createDescriptorForRendition(serviceBinder, "primaryFile");
                 // The primary file is forced onto the file system first, because the assembler is
                 // given File objects rather than streams.
                 m_manager.m_service.m_fileStore.forceToFilesystemPath(des, null, m_manager.m_service);
                 vaultFilePath = m_manager.m_service.m_fileStore.getFilesystemPath(des, m_manager.m_service);

                 File theFile = new File(vaultFilePath);
                 if (m_files == null)
                 {
                    m_files = new ArrayList();
                    m_masterFile = theFile;
                 }
                 // A file missing on disk is left out of the list, though the first match still
                 // becomes the master file.
                 if (theFile.exists())
                    m_files.add(theFile);
              }
           }
        }
        catch (Exception e)
        {
           if (SystemUtils.m_verbose)
              SystemUtils.dumpException("system", e);
        }
     }
  }

  public void endNode(int depth, String id, String type, DataBinder folio) throws DataException, ServiceException
  {
     // NIP.
  }

  public void finish() throws DataException, ServiceException
  {
     if (m_files != null)
     {
        try
        {
           // The list is copied into an array because the AssembleFileList option is given a
           // File[].
           int fs = m_files.size();
           // assemble documents into single doc.
           File[] files = new File[fs];
           files = (File[])m_files.toArray(files);
           // The output file gets a ppt extension and a counter in the temporary directory,
           // whether the sources were ppt or pptx.
           final String outputExt = "ppt";
           String outputPath = DataBinder.getTemporaryDirectory() + "ppt" +
              DataBinder.getNextFileCounter() + "." + outputExt;

           final File outFile = new File(outputPath);

           SecureRequest request = new SecureRequest();
           request.setOption(SecureOptions.JustAnalyze, true);
           request.setOption(SecureOptions.JustAssemble, true);
           request.setOption(SecureOptions.AssembleFileList, files);
           request.setOption(SecureOptions.SourceDocument, m_masterFile);
           // The handler runs when the export document element starts and points its export at
           // outFile, which is why outFile is final.
           BaseElementHandler elemHandler = new BaseElementHandler()
           {
              public void startExportDocument(ExportDocumentElement element) throws IOException
              {
                 element.exportOptions.setOption(SecureOptions.ExportDocument, outFile);
              }
           };
           request.setOption(SecureOptions.ElementHandler, elemHandler);
           request.execute(); // do the work.
           SecureResponse response = request.getResponse();

           // Only the two PowerPoint source formats are accepted; any other format is traced and
           // nothing is written.
           FileFormat format = (FileFormat)response.getResult(SecureOptions.SourceFormat);
           if (format.is(FileFormat.POWERPOINT8) || format.is(FileFormat.POWERPOINT12))
           {
              if(response.getResult(SecureOptions.WasProcessed))
              {
                 FileInputStream fis = new FileInputStream(outFile);
                 int len;
                 // Copies the assembled file to the caller's stream in 4096-byte chunks; m_output
                 // itself is left open.
                 final int offset=4096;
                 byte[] b = new byte[offset];
                 try
                 {
                    while((len = fis.read(b)) > 0 )
                       m_output.write(b, 0, len);
                 }
                 finally
                 {
                    fis.close();
                    outFile.delete();
                 }
                 m_itemFound = true;
              }
              else
              {
                 SystemUtils.trace("folios", "failed to generate PowerPoint file.");
              }
           }
           else
           {
              SystemUtils.trace("folios", "Files of the format " + format.getName() + " cannot be assembled");
           }
        }
        catch(IOException e)
        {
           // An I/O error during assembly or copying is dumped to the trace and leaves m_itemFound
           // false, so the exception below follows.
           SystemUtils.dumpException("folios", e);
           m_manager.m_service.createServiceException(e, null);
        }
     }

     // Also reached when no item matched or the assembly was not processed, so an empty result
     // always ends in a ServiceException.
     if (!m_itemFound)
        throw new ServiceException(-64,
           LocaleUtils.encodeMessage("csCpdNoDocumentsFoundToRender", null));
  }

  public static Object idcVersionInfo(Object arg)
  {
     return "releaseInfo=dev,releaseRevision=$Rev: 94326 $";
  }

}
