/*
 * Serves a download of a document with its annotations burnt in, as TIFF or PDF. Both public entry
 * points pass a format, a download file name and a MIME type to doExport. doExport requires the
 * dynamic converter, waits for any running export of the document to finish, and renders the
 * annotations over it into a temporary file. It then hands that file to the owning FileService,
 * either by caching a stream for a standalone request or by marking the file to be sent. The
 * handler's m_service must be a FileService, since doExport casts it without checking.
 */
package imaging.viewer;

import imaging.ipm.ImagingRepositoryConstants;
import imaging.ipm.ImagingRepositoryUtils;
import imaging.viewer.model.document.Document;
import imaging.viewer.render.DocumentRenderer;

import zendatra.common.DataStreamWrapper;
import zendatra.common.DataStreamWrapperUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.filestore.BasicIdcFileDescriptor;
import zendatra.server.FileService;
import zendatra.server.ServiceHandler;
import zendatra.shared.SharedObjects;
import zendatra.util.IdcMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

// =============================================================================
public class AllFilesServiceHandler extends ServiceHandler
{
  private static final String ACCESS_PREVIEW_MIN_PAGES_PARAM = "pagesToWaitFor";
  private static final String NUMBER_OF_CURRENT_PAGES = "NumberOfCurrentPages";
  private static final String EXPORT_IN_PROGRESS = "ExportInProgress";
  private static final String EXPORT_TIMEDOUT = "HadTimeout";
  private static final String REVISION_SELECTION_SPECIFIC = "Specific";
  private static final String SYSTEM_RENDITION = "System";

  /**
   * Performs the same export as getBurntPdf, producing a TIFF named TiffDownload.tiff.
   */
  public void getBurntTiff()
    throws DataException, ServiceException
  {
    doExport("TIFF", "TiffDownload.tiff", "image/tiff");
  }

  /**
   * This method downloads the previewed document as a .pdf file. In case
   * the export operation for that document is still in progress, it
   * waits for it to be finished and then downloads the result with burnt
   * annotations as a pdf file.
   *
   * @throws DataException
   * @throws ServiceException
   */
  public void getBurntPdf()
      throws DataException, ServiceException
  {
    doExport("PDF", "PdfDownload.pdf", "application/pdf");
  }

  private void doExport(String exportFormat, String downloadName,
      String downloadFormat) throws DataException, ServiceException
  {
      // dID identifies the document, and the FILE_DOC_INFO result set must already be in the
      // binder, since its xAnnotationDetails column is read after the export finishes.
      String documentId = m_binder.get(ImagingRepositoryConstants.D_ID);

      DataResultSet doc_info = (DataResultSet) m_binder.getResultSet("FILE_DOC_INFO");

      // The export is refused before any status lookup when IsDynConverterEnabled is unset or
      // false.
      boolean isDynConverterEnabled = SharedObjects.getEnvValueAsBoolean("IsDynConverterEnabled", false);
      if (!isDynConverterEnabled)
      {
        IdcMessage errMsg =
            new IdcMessage("csIpmPelveTecNotEnabled");
        throw new ServiceException(null, errMsg);
      }

      ExportStatus exportStatus =
          ImagingRepositoryUtils.getExportStatus(documentId, m_binder.get("dUser"), m_workspace);

      // If export is in progress, wait for it to be finished.
      long totalWait = 0;
      // Polls every three seconds; the wait limit comes from ExportStatusTimeout in milliseconds
      // and defaults to 60000, and a non-numeric value makes Long.parseLong throw.
      long poll = 3000;
      String timeOut_String =
          SharedObjects.getEnvironmentValue("ExportStatusTimeout");
      long timeOut = 0;
      if (timeOut_String == null)
      {
        timeOut = 60000;
      }
      else
      {
        timeOut = Long.parseLong(timeOut_String);
      }
      boolean timedOut = false;
      boolean errorExporting = false;

      // Only an in-progress export is waited on; any other status except completed, such as not
      // started, failed or timed out, goes straight to the error at the end.
      if (exportStatus.isInProgress())
      {
        boolean done = false;
        while (!done)
        {
          try
          {
            Thread.sleep(poll);
            totalWait += poll;
            exportStatus =
                ImagingRepositoryUtils.getExportStatus(documentId, m_binder.get("dUser"), m_workspace);
            if (exportStatus.isSuccessfullyCompleted())
            {
              // Export is done, continue to download the file
              done = true;
            }
            else if (exportStatus.isInProgress())
            {
              // The limit is checked after each sleep, so with the default of 60000 the loop gives
              // up once totalWait reaches 63000, after 21 polls.
              if (totalWait > timeOut)
              {
                done = true;
                timedOut = true;
              }
              continue;
            }
            else
            {
              done = true;
              errorExporting = true;
            }
          }
          catch (InterruptedException ex)
          {
            // An interrupted sleep ends the wait and is treated as an export error.
            done = true;
            errorExporting = true;
          }
        }
      }
      else if (!exportStatus.isSuccessfullyCompleted())
      {
        errorExporting = true;
      }

      if ((!timedOut) && (!errorExporting))
      {
        String xAnnotationDetailsString =
            doc_info.getStringValueByName("xAnnotationDetails");
        boolean hasAnnotationRendition = false;
        // An absent or empty xAnnotationDetails, or a value of 0, means there is no annotation
        // rendition; any other integer loads the annotations, and a non-integer value throws
        // NumberFormatException.
        if ((xAnnotationDetailsString != null)
            && (xAnnotationDetailsString.length() > 0))
        {
          int xAnnotationDetails = Integer.parseInt(xAnnotationDetailsString);
          if ((xAnnotationDetails != 0))
          {
            // Has annotation rendition to overlay annotations on.
            hasAnnotationRendition = true;
          }
        }

        Document annotationsDocument = null;

        if (hasAnnotationRendition)
        {
          // Get annotations for the document
          InputStream iStream = ImagingRepositoryUtils.getAnnotationsFile(documentId, m_binder, m_workspace, m_service);
          try
          {
            annotationsDocument = ImagingRepositoryUtils.getAnnotationsDoc(iStream, m_binder.get("dUser"), documentId);
          }
          finally
          {
            ImagingFilter.closeQuietly(iStream);
          }
        }
        else
        {
          // document has no annotations. Just render the document
          annotationsDocument = new Document();
        }

        // A ContentException from render is turned into a ServiceException; the rendered output is
        // then read from the renderer's temporary file.
        DocumentRenderer renderer =
            DocumentRenderer.getRenderer(true, annotationsDocument, exportStatus, documentId,
                exportFormat, m_service.getPrivilege(), m_binder, m_workspace, m_service);

        try
        {
          renderer.render();
        }
        catch (ContentException e)
        {
          IdcMessage errMsg =
              new IdcMessage("csIpmConvertTiffFailure");
          throw new ServiceException(null, errMsg);
        }

        String tempfile = renderer.getTempFile();

        FileService fileServ = (FileService) m_service;

        DataStreamWrapper streamWrapper =
            fileServ.getDownloadStream(false);

        // The descriptor is created for the primary rendition and then pointed at the temporary
        // file, so the file service streams the rendered output instead of the stored file.
        m_binder.putLocal("RenditionId", "primaryFile");
        BasicIdcFileDescriptor fileDesc =
            (BasicIdcFileDescriptor) fileServ.m_fileStore
                .createDescriptor(m_binder, null, fileServ);
        fileDesc.put("path", tempfile);
        fileServ.setDescriptor(fileDesc);

        if (fileServ.isStandAlone())
        {
          m_binder.putLocal("FileName", downloadName);
          try
          {
            // A wrapper that has neither a stream nor an active one is filled from the file store
            // first.
            if (streamWrapper.m_inStream == null
                && !streamWrapper.m_inStreamActive)
            {
              fileServ.m_fileStore.fillInputWrapper(streamWrapper, fileServ);
            }
            if (streamWrapper.m_inStream != null
                && streamWrapper.m_inStreamActive)
            {
              // Tell the service the internal input stream.
              fileServ.setCachedObject("FileStream", streamWrapper.m_inStream);
              fileServ
                  .setCachedObject("CachedStreamType", "StreamWrapperDirect");
            }
            else
            {
              // Cache the whole thing
              ByteArrayOutputStream os =
                  new ByteArrayOutputStream((int) streamWrapper.m_streamLength);
              // Otherwise the whole stream is copied into memory, with the buffer presized to the
              // wrapper's stream length, and served from a byte array.
              DataStreamWrapperUtils.copyInStreamToOutputStream(streamWrapper,
                  os);
              fileServ.setCachedObject("FileStream", new ByteArrayInputStream(
                  os.toByteArray()));
              fileServ.setCachedObject("CachedStreamType",
                  "StreamWrapperCopy");
            }
          }
          catch (Exception e)
          {
            // Caching failures are only logged, so the request still goes on to the lines below.
            Report.error(ImagingRepositoryConstants.TRACE_SECTION,
                "Error caching file stream for standalone request.", e);
          }

          // Ok, use the stored input stream:
          fileServ.setCachedObject("FileStream", fileServ.getFileInputStream());
          fileServ.setCachedObject("CachedStreamType", "StreamWrapperDirect");
        }
        else
        {
          // For a normal request the temporary file is exposed as AnnotatedFileLocation and
          // registered with the binder through addTempFile. It is then sent under downloadName
          // with the given MIME type, with IsRenditionDownload cleared.
          m_binder.putLocal("AnnotatedFileLocation", tempfile);
          m_binder.addTempFile(tempfile);
          m_service.setConditionVar("IsRenditionDownload", false);
          fileServ.setSendFile(true);
          fileServ.setFile(tempfile);
          fileServ.setDownloadName(downloadName);
          ((FileService) m_service).setDownloadFormat(downloadFormat);
        }
      }
      else
      {
        // Reached after a timeout, an interrupted wait, or any status other than completed.
        IdcMessage errMsg =
            new IdcMessage("csIpmExportNotCompleted");
        throw new ServiceException(null, errMsg);
      }
  }

  public static Object idcVersionInfo(Object item)
  {
    String Rev = "$Rev: 170536 $";
    return "releaseInfo=dev,releaseRevision=" + Rev;
  }
}
