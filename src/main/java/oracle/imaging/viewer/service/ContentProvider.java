/*
 * The viewer's content service: what it reads and writes of a document (by dID) on a content server
 * instance of the web views' model, as the current user. The document's information and revisions
 * (DOC_INFO: its annotations rendition among the system renditions), its export into page images
 * (GET_EXPORT_STATUS), its file, its page images (GET_FILE of the system rendition pageN) and its
 * annotations file (GET_FILE of the system rendition annotationRendition, replaced by
 * EDIT_RENDITIONS). A failure of the server reads as a ContentException (an export status it can't
 * give, as a failed export).
 */
package oracle.imaging.viewer.service;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import imaging.viewer.ContentException;
import imaging.viewer.StreamWithHeaders;

import oracle.imaging.viewer.service.ucm.UCMDocInfo;
import oracle.stellent.ridc.model.DataBinder;
import oracle.stellent.ridc.model.DataObject;
import oracle.stellent.ridc.model.DataResultSet;
import oracle.stellent.ridc.model.TransferFile;
import oracle.wcc.adf.model.WccContext;
import oracle.wcc.adf.model.WccInstance;
import oracle.wcc.adf.model.WccServiceInvoker;

/**
 * A single instance with no state. Each call resolves the server instance by name and runs the
 * service as the current IDC context.
 */
public class ContentProvider
{
  private static final String ANNOTATION_RENDITION = "annotationRendition";

  private static final ContentProvider instance = new ContentProvider();

  public static ContentProvider getInstance()
  {
    return instance;
  }

  /**
   * Every request names its service and carries the document's dID as local data; callers add
   * further locals before sending it.
   */
  private static DataBinder request(WccInstance server, String service, String dID)
  {
    DataBinder binder = WccServiceInvoker.getGlobalInstance().createRequestBinder(server, service);
    binder.putLocal("dID", dID);
    return binder;
  }

  /**
   * Only unchecked failures of the invoker are wrapped as ContentException; the response binder is
   * returned as the server sent it.
   */
  private static DataBinder call(String serverInstance, DataBinder binder) throws ContentException
  {
    try
    {
      return WccServiceInvoker.getGlobalInstance().getResponseBinder(binder,
        WccContext.getWccInstance(serverInstance).getIdcContext());
    }
    catch (RuntimeException e)
    {
      throw new ContentException(e);
    }
  }

  private static StreamWithHeaders file(String serverInstance, DataBinder binder) throws ContentException
  {
    try
    {
      // Copies the response headers into a map. The input stream is handed over unread, so closing
      // it is up to the caller.
      WccServiceInvoker.ResponseStream response = WccServiceInvoker.getGlobalInstance().getResponseStream(binder,
        WccContext.getWccInstance(serverInstance).getIdcContext());
      Map<String, String> headers = new HashMap<String, String>();
      for (String name : response.getHeaderNames())
      {
        headers.put(name, response.getHeader(name));
      }
      return new StreamWithHeaders(response.getInputStream(), headers);
    }
    catch (RuntimeException e)
    {
      throw new ContentException(e);
    }
  }

  public UCMDocInfo getDocumentInfo(String serverInstance, String dID) throws ContentException
  {
    DataBinder response = call(serverInstance, request(WccContext.getWccInstance(serverInstance), "DOC_INFO", dID));
    DataResultSet info = response.getResultSet("DOC_INFO");
    // A missing or empty DOC_INFO result set means there is no such document to the caller.
    if (info == null || info.getRows().isEmpty())
    {
      throw new ContentException("No document " + dID);
    }
    // The first row holds the fields of the requested revision.
    DataObject row = info.getRows().get(0);
    // The TreeMap orders revisions by numeric ID. For example, revisions 10, 2 and 1 come out as
    // 1, 2, 10; a repeated revision ID keeps the later row's dID.
    Map<Long, String> revisions = new TreeMap<Long, String>();
    DataResultSet history = response.getResultSet("REVISION_HISTORY");
    if (history != null)
    {
      for (DataObject revision : history.getRows())
      {
        revisions.put(Long.parseLong(revision.get("dRevisionID")), revision.get("dID"));
      }
    }
    // The row is copied so that adding dPrivilege leaves the result set untouched. dPrivilege
    // comes from the response's local data, not the row.
    Map<String, String> fields = new HashMap<String, String>(row);
    if (response.getLocal("dPrivilege") != null)
    {
      fields.put("dPrivilege", response.getLocal("dPrivilege"));
    }
    // The creation date is parsed only when the row has one; otherwise getCreatedOn reads null.
    UCMDocInfo docInfo = new UCMDocInfo(fields, revisions, row.get("dCreateDate") == null ? null : row.getDate("dCreateDate"));
    DataResultSet renditions = response.getResultSet("SystemRenditions");
    if (renditions != null)
    {
      for (DataObject rendition : renditions.getRows())
      {
        // Any system rendition named annotationRendition marks the document as annotated; the loop
        // does not stop at the first match.
        if (ANNOTATION_RENDITION.equals(rendition.get("extRenditionName")))
        {
          docInfo.setHasAnnotations(true);
        }
      }
    }
    return docInfo;
  }

  /** The export's status; one the server can't give reads as failed. */
  public ExportStatus getExportStatus(String serverInstance, String dID)
  {
    try
    {
      // Asks to wait for a single page.
      return getExportStatus(serverInstance, dID, 1);
    }
    catch (ContentException e)
    {
      oracle.imaging.viewer.common.ViewerLogger.getLogger().fine("No export status of " + dID + ": " + e.getMessage());
      // The fallback has 0 pages; isUnsuccessful and isConversionFailed are both true for it.
      return new ExportStatus(ExportStatus.Status.FAILED, 0);
    }
  }

  /** The export's status once it has the pages asked for (or has ended). */
  public ExportStatus getExportStatus(String serverInstance, String dID, int pages) throws ContentException
  {
    DataBinder binder = request(WccContext.getWccInstance(serverInstance), "GET_EXPORT_STATUS", dID);
    // Sent as a decimal string; 5 becomes "5".
    binder.putLocal("pagesToWaitFor", String.valueOf(pages));
    DataBinder response = call(serverInstance, binder);
    try
    {
      // Needs ExportStatus to be an exact enum name and PageCount to be an integer. For example,
      // "COMPLETED" and "12" give a completed export of 12 pages. A missing or unknown status, or
      // a non-numeric count, throws a runtime exception that becomes a ContentException.
      return new ExportStatus(ExportStatus.Status.valueOf(response.getLocal("ExportStatus")),
        Integer.parseInt(response.getLocal("PageCount")));
    }
    catch (RuntimeException e)
    {
      throw new ContentException("No export status of " + dID, e);
    }
  }

  public StreamWithHeaders getDocument(String serverInstance, String dID) throws ContentException
  {
    // GET_FILE without rendition locals returns the document's own file.
    return file(serverInstance, request(WccContext.getWccInstance(serverInstance), "GET_FILE", dID));
  }

  public StreamWithHeaders getDocumentPage(String serverInstance, String dID, int page) throws ContentException
  {
    // The rendition name uses the page number as given, with no offset: page 3 asks for "page3".
    return file(serverInstance, rendition(serverInstance, dID, "page" + page));
  }

  public StreamWithHeaders getAnnotationsDocument(String serverInstance, String dID) throws ContentException
  {
    return file(serverInstance, rendition(serverInstance, dID, ANNOTATION_RENDITION));
  }

  private static DataBinder rendition(String serverInstance, String dID, String rendition)
  {
    DataBinder binder = request(WccContext.getWccInstance(serverInstance), "GET_FILE", dID);
    // Specific selects the revision named by this dID rather than another revision of the
    // document.
    binder.putLocal("RevisionSelectionMethod", "Specific");
    binder.putLocal("AuxRenditionType", "System");
    binder.putLocal("Rendition", rendition);
    return binder;
  }

  /** Replaces the document's annotations file. */
  public void editAnnotationsDocument(String serverInstance, String dID, InputStream annotations) throws ContentException
  {
    // One rendition is named under renditionKeys, and its settings use the addRendition0 prefix;
    // the key in renditionKeys and that prefix must match.
    DataBinder binder = request(WccContext.getWccInstance(serverInstance), "EDIT_RENDITIONS", dID);
    binder.putLocal("AuxRenditionType", "System");
    binder.putLocal("renditionKeys", "addRendition0");
    binder.putLocal("addRendition0.action", "edit");
    binder.putLocal("addRendition0.name", ANNOTATION_RENDITION);
    binder.putLocal("addRendition0.description", ANNOTATION_RENDITION);
    // The annotations stream is attached as the file annotationRendition.xml of type text/xml.
    binder.addFile("addRendition0.file", new TransferFile(annotations, ANNOTATION_RENDITION + ".xml", -1, "text/xml"));
    // The response is not read; only an exception from call signals failure.
    call(serverInstance, binder);
  }
}
