/*
 * Joins the PDF renditions of a folio's linked items into one PDF written to the caller's
 * outputStream. beginNode resolves each item's web-viewable rendition, skips any that are not
 * "pdf", and appends their pages in traversal order. The output document is opened only when the
 * first PDF appears. finish closes the output and fails with code -64 if no PDF was found. Folder
 * nodes carry no document name, so they fall out at the dDocName check.
 */
package folios.iterators;

import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfPage;
import com.itextpdf.kernel.pdf.PdfReader;
import com.itextpdf.kernel.pdf.PdfWriter;

import folios.FolioDataHelper;
import folios.FolioIteratorCallback;
import folios.FolioManager;

import zendatra.common.FileUtils;
import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.filestore.IdcFileDescriptor;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

public class FolioPdfIterator implements FolioIteratorCallback
{
  //
  //--------------------------------------------------------------------------
  //  Member Variables
  //--------------------------------------------------------------------------
  //
  //     member(s):   PdfWriter, PdfDocument
  //       usage:   writer = null | new PdfWriter(m_output), created on the first PDF item
  PdfWriter writer = null;
  /**
   * The writer and pdfOutputDoc are created together, so a non-null pdfOutputDoc means a writer
   * exists.
   */
  PdfDocument pdfOutputDoc = null;

  // Output stream for the merged PDF
  OutputStream m_output = null;

  // Manager object
  FolioManager m_manager = null;

  // boolean to determine if any items are captured in the folio
  boolean m_itemFound;

  //
  //--------------------------------------------------------------------------
  //  Methods
  //--------------------------------------------------------------------------
  //
  //     returns:   void
  //       usage:    init(DataBinder folio, FolioManager manager, Map options)
  //               implement FolioIteratorCallback interface
  //               this is the standard implementation for handling a folio initialization.
  public void init(DataBinder folio, FolioManager manager, Map options) throws DataException, ServiceException
  {
    // Initialize data members, etc...
    m_manager = manager;
    // The stream is only stored here; nothing is written to it until a PDF item is met.
    m_output = (OutputStream)options.get("outputStream");
  }
  // end init()

  //
  //--------------------------------------------------------------------------
  //  Methods
  //--------------------------------------------------------------------------
  //
  // beginNode(), depth, id, type, folio =
  //       body - Invoked on node enter
  public void beginNode(int depth, String id, String type, DataBinder folio) throws DataException, ServiceException
  {
    // Check if item is broken
    Map props = FolioDataHelper.getNodeProperties(folio, id);
    // A link already flagged broken adds no pages.
    if(StringUtils.convertToBool((String)props.get("xcst:isLinkBroken"), false))
    {
      // Don't add this content
      return;
    }

    String docName = (String)props.get("xcsd:dDocName");
    if(docName == null || docName.length() == 0)
    {
      // Don't add this content
      return;
    }

    // Object beyond this point is item
    String query = null;

    // Look up the document info of the linked item
    DataBinder serviceBinder = new DataBinder();
    // This uses the same revision choice as the zip iterator: an exact dID for locked links or
    // archive folios, and the current indexed revision by name otherwise.
    boolean isLocked = StringUtils.convertToBool((String)props.get("xcst:lockContentID"), false);
    boolean isArchive = StringUtils.convertToBool(FolioDataHelper.getRootProperty(folio, "xcst:isArchive"), false);
    if(isLocked || isArchive)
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
    drset.copy(rset);
    serviceBinder.addResultSet("DOC_INFO", drset);

    // Get the webviewable file from the server and add it to our main pdfDoc
    InputStream pdfStream = null;
    PdfDocument pdfDoc = null;
    try
    {
      // The descriptor is built before the extension check, because the check reads dWebExtension
      // from the same binder.
      IdcFileDescriptor d = m_manager.m_service.m_fileUtils.createDescriptorForRendition(serviceBinder, "webViewableFile");
      // Check if docType is PDF - if not continue on and skip this file
      if(!serviceBinder.get("dWebExtension").equals("pdf"))
      {
        // The exact lowercase "pdf" is required, so other renditions are skipped silently and do
        // not set m_itemFound.
        return;
      }

      // Document added to be rendered
      m_itemFound = true;

      pdfStream = m_manager.m_service.m_fileStore.getInputStream(d, null);
      PdfReader reader = new PdfReader(pdfStream);
      pdfDoc = new PdfDocument(reader);
      int n = pdfDoc.getNumberOfPages();

      if(writer == null)
      {
        // Creating the writer lazily means a folio with no PDF items leaves the output stream
        // untouched.
        writer = new PdfWriter(m_output);
        pdfOutputDoc = new PdfDocument(writer);
      }

      // Add pages individually
      for(int i=0; i < n; i++)
      {
        // Pages are numbered from 1, so n = 3 copies pages 1, 2 and 3, added after any pages from
        // earlier items.
        PdfPage origPage = pdfDoc.getPage(i+1);
        PdfPage newPage = origPage.copyTo(pdfOutputDoc);
        pdfOutputDoc.addPage(newPage);
      }
    }
    catch(Exception ioe)
    {
      // Any failure while reading or copying ends the traversal, with the cause kept.
      throw new DataException("!csCpdUnableToCreateRendition", ioe);
    }
    finally
    {
      // Close any pdfDocs we're finished with, and the file they were read from
      if(pdfDoc != null)
      {
        pdfDoc.close();
      }
      FileUtils.closeObject(pdfStream);
    }
  }
  // end beginNode

  public void endNode(int depth, String id, String type, DataBinder folio) throws DataException, ServiceException
  {
    // Doesn't do anything at this time
  }
  // end endNode

  public void finish() throws DataException, ServiceException
  {
    // Close up our main document to commit any changes
    if(pdfOutputDoc != null)
    {
      // Closing writes out the merged document; this step is skipped when no PDF item ever opened
      // it.
      pdfOutputDoc.close();
    }

    // Fail if no PDF items were rendered
    if(!m_itemFound)
    {
      // Runs after the close, so a folio with no PDF items reports error -64 rather than returning
      // an empty result.
      throw new ServiceException(-64, LocaleUtils.encodeMessage("csCpdNoDocumentsFoundToRender", null));
    }
  }
  // end finish()

  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 166238 $";
  }

}
