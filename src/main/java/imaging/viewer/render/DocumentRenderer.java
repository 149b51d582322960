/*
 * Turns a document's visible pages into rendered images for export and collects the output either
 * in memory or in a temp file. A factory picks a PDF or TIFF subclass, whose render() walks this
 * object as an Iterator: each next() fetches one page image from the repository and composes it
 * with PageRenderer. Pages are indexed by id in a lazily built map that is padded with blank pages
 * up to the export's page count, and the page order is fixed when the constructor builds the
 * iterator. getTempFile closes the stream and returns a file path, so it is called once writing is
 * done.
 */
package imaging.viewer.render;

import imaging.ipm.ImagingRepositoryUtils;
import imaging.viewer.ContentException;
import imaging.viewer.ExportStatus;
import imaging.viewer.comparator.PagesByViewOrder;
import imaging.viewer.model.document.Document;
import imaging.viewer.model.document.Page;

import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.Workspace;
import zendatra.server.Service;
import zendatra.shared.SharedObjects;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Render each page of a document, with its annotations, to a PDF or TIFF image.
 * Abstract class -- Implement render() in a subclass.
 */
public abstract class DocumentRenderer implements Iterator<BufferedImage> {
    boolean withAnnots;
    /**
     * Visible pages in view order, fixed at construction.
     */
    Iterator<Page> pageIterator;
    /**
     * Either a ByteArrayOutputStream or a FileOutputStream on tempFile, chosen by the
     * ImagingUseByteArrayForExports setting; getTempFile branches on which one it is.
     */
    OutputStream outputStream;
    /**
     * Set only in file mode; stays null in byte-array mode.
     */
    File tempFile = null;

    /**
     * Page id to Page, built on first use by getPagesMap.
     */
    Map<Integer, Page> pagesMap;
    Document annotationsDocument;
    ExportStatus exportStatus;
    String dID;
    int dPrivilege;
    DataBinder parentBinder;
    Workspace parentWorkspace;
    Service parentService;

    public DocumentRenderer(boolean withAnnots, 
                            Document annotationsDocument,
                            ExportStatus exportStatus,
                            String dID,
                            int dPrivilege,
                            DataBinder parentBinder,
                            Workspace parentWorkspace,
                            Service parentService) throws DataException, ServiceException {
        this.annotationsDocument = annotationsDocument;
        this.exportStatus = exportStatus;
        this.dID = dID;
        this.withAnnots = withAnnots;
        // annotationsDocument and exportStatus must be assigned before this call because
        // getVisiblePages reads both; the fields assigned after it are not needed by it.
        this.pageIterator = getVisiblePages().iterator();
        this.dPrivilege = dPrivilege;    
        this.parentBinder = parentBinder;
        this.parentWorkspace = parentWorkspace;
        this.parentService = parentService;

        boolean useByteArrayForImagingExports = SharedObjects.getEnvValueAsBoolean("ImagingUseByteArrayForExports", false);

        if(useByteArrayForImagingExports) {
            this.outputStream = new ByteArrayOutputStream();
        }
        else {
            String tmpDir = DataBinder.getTemporaryDirectory();
            ImagingRepositoryUtils.traceVerbose(" Local FileLocation: Creating a temp file for export : " + tmpDir);
    
            try {
                tempFile = java.io.File.createTempFile("imaging", ".tmp.pdf", new File (tmpDir));
                // Deleted when the JVM exits normally, so the path returned by getTempFile is
                // valid only while the process runs.
                tempFile.deleteOnExit();
                this.outputStream = new java.io.FileOutputStream(tempFile);
            } catch (IOException ioex) {
            }

            // An IOException while creating the file leaves the stream null, and that case is
            // reported here.
            if (this.outputStream == null) {
                throw new ServiceException("Unable to initialize output stream from tempFile.");
            }
        }
    }

    public static DocumentRenderer getRenderer(boolean withAnnots,
                                               Document annotationsDocument,
                                               ExportStatus exportStatus,
                                               String dID,
                                               String exportFormat,
                                               int dPrivilege,
                                               DataBinder parentBinder,
                                               Workspace parentWorkspace,
                                               Service parentService) throws ServiceException, DataException {
        // The format match is exact and case-sensitive; anything other than PDF or TIFF throws a
        // ServiceException naming the format.
        if (exportFormat.equals("PDF")) {
            return new PdfDocumentRenderer(withAnnots, 
                                           annotationsDocument, 
                                           exportStatus,
                                           dID,
                                           dPrivilege,
                                           parentBinder,
                                           parentWorkspace,
                                           parentService);
        } else if (exportFormat.equals("TIFF")) {
            return new TiffDocumentRenderer(withAnnots, 
                                            annotationsDocument, 
                                            exportStatus,
                                            dID,
                                            dPrivilege,
                                            parentBinder,
                                            parentWorkspace,
                                            parentService);
        } else {
            throw new ServiceException("Invalid Export Format" + exportFormat);
        }
    }
    public abstract void render() throws DataException, ServiceException, ContentException;

    public boolean hasNext() {
        if (pageIterator != null) {
            return pageIterator.hasNext();
        } else {
            return false;
        }
    }

    public String getTempFile() throws ServiceException {
        ByteArrayInputStream is = null;

        try {
            // Closing first flushes a file stream; closing a ByteArrayOutputStream has no effect,
            // so its bytes can still be read below.
            outputStream.close();
        } catch (IOException ioex) {
            // Ignore Exception
        }

        if (outputStream instanceof java.io.ByteArrayOutputStream) {
            is = new ByteArrayInputStream(((java.io.ByteArrayOutputStream)outputStream).toByteArray());

            return getTempFileFromByteArrayOutput(is);
        }
        else if (outputStream instanceof java.io.FileOutputStream && this.tempFile != null) {
             return this.tempFile.getAbsolutePath();
        }
        else {
             throw new ServiceException("Unknown Input Source.");
        }
    }

    public String getTempFileFromByteArrayOutput(ByteArrayInputStream is) throws ServiceException {
        String tmpDir = DataBinder.getTemporaryDirectory();
        // The name is the temp directory string with the next file counter appended directly.
        String tempfile = tmpDir + DataBinder.getNextFileCounter();

        java.io.FileOutputStream fw = null;

        int len;
        int totalLen = 0;
        byte[] inbuf = new byte[8196];

        try {
           fw = new FileOutputStream(tempfile);
           // Copies in 8196-byte chunks until read returns -1; any failure is rethrown as a
           // ServiceException, and both streams are closed in finally.
           while ( (len = is.read(inbuf)) != -1) {
             totalLen += len;
             fw.write(inbuf, 0, len);
           }
        } catch (Exception ex) {
            throw new ServiceException(ex);
        } finally {
            try {
                is.close();
            } catch (Exception ex) {
                Report.error("imaging", ex.getMessage(), ex);
            }

            try {
                fw.close();
            } catch (Exception ex) {
                Report.error("imaging", ex.getMessage(), ex);
            }
        }
        return tempfile;
    }

    /**
     * Implement for Iterator interface. This method is used to
     * fetch the rendered image for specific pageId
     *
     * @return BufferedImage renderedImage
     */
    public BufferedImage next() {
        // Returns null both when the pages are exhausted and when a page fails to render, so
        // callers must check for null; failures are only traced with the page id.
        if (pageIterator != null && pageIterator.hasNext()) {
            int pageId = pageIterator.next().getId();

            try {
                return renderPage(pageId, this.withAnnots);
            } catch(DataException dex) {
                Report.trace("imaging", "Could not read image for page " + pageId, null);
                return null;
            } catch (ServiceException sex) {
                Report.trace("imaging", "Could not read image for page " + pageId, null);
                return null; 
            } catch (ContentException cex) {
                Report.trace("imaging", "Could not read image for page " + pageId, null);
                return null; 
            }

        } else {
            return null;
        }
    }

    /**
     * Render a single page, optionally with its annotations, using PageRenderer.
     *
     * @param pageId
     * @return BufferedImage renderedImage;
     */
    private BufferedImage renderPage(int pageId, boolean withAnnots) throws DataException, ServiceException, ContentException {
        // While the export is still running, the page count may lag behind the requested id, so
        // the status is read again before the check below.
        if (exportStatus.isInProgress() && exportStatus.getPageCount() < pageId) {
            exportStatus = getExportStatus();
        }

        // Example: with 3 pages counted, a request for page 5 goes to the else branch and fails
        // with a message that the document only has 3 pages.
        if (exportStatus.getPageCount() >= pageId) {
            // Fetches the raw page image from the repository by document id and page id, decodes
            // it, and passes it with withAnnots to PageRenderer, whose image is returned.
            InputStream responseStream = ImagingRepositoryUtils.getPage(getId(), null,null, pageId, 
                    parentBinder, parentWorkspace, parentService);
            BufferedImage renderedImage = null;
            try {
                Image pageImage = ImageIO.read(responseStream);

                Page page = getPageById(pageId);

                PageRenderer pageRenderer = new PageRenderer(page, pageImage, withAnnots, false, dPrivilege, false);

                renderedImage = pageRenderer.getRenderedImage();

                return renderedImage;
            } catch (IOException ie) {
                // Decoding errors surface as ContentException, which next() turns into a null
                // result.
                throw new ContentException(ie);
            } finally {
                if (responseStream != null) {
                    try {
                        responseStream.close();
                    } catch (IOException ioex) {
                        // Ignore Exception
                    }
                }
            }

        } else {
            String message = "Could not render page " + pageId + " because document" +
                                " only has " + exportStatus.getPageCount() + " pages.";

            throw new ContentException(message);
        }
    }

    public Page getPageById(int pageId) throws DataException, ServiceException {
        // Goes through getPagesMap, so the map is padded again first; an unknown id returns null.
        return getPagesMap().get(pageId);
    }

    /**
     * Implement remove() method of Iterator interface.
     */
    public void remove() {
    }

    public List<Page> getVisiblePages() throws DataException, ServiceException {

        List<Page> visiblePages = new ArrayList<Page>();
        for (Page page : getPagesMap().values()) {
            // Only pages with a positive view order are exported; 0 or a negative value hides a
            // page.
            if (page.getViewOrder() > 0) {
                visiblePages.add(page);
            }
        }
        Collections.sort(visiblePages, PagesByViewOrder.instance);
        return visiblePages;
    }

    private Map<Integer, Page> getPagesMap() throws DataException, ServiceException {
        if (pagesMap == null) {
            pagesMap = new HashMap<Integer, Page>();
            // If the document holds duplicate ids, the last page read wins.
            for (Page page : annotationsDocument.getPage()) {
                pagesMap.put(page.getId(), page);
            }
        }

        if (exportStatus.isInProgress()) {
            exportStatus = getExportStatus();
        }

        // Every call fills each id from 1 to the page count that has no entry with a new page,
        // which is also appended to the document. Example: document pages 1 and 3 with a count of
        // 4 add pages 2 and 4.
        for (int page = 1; page <= exportStatus.getPageCount(); ++page) {
            if (pagesMap.get(page) == null) {
                pagesMap.put(page, this.addNewPage(annotationsDocument, page));
            }
        }
        return pagesMap;
    }

    public Page addNewPage (Document parentDocument, int id) {
        // The id is given to the constructor and set again, and the new page is appended to the
        // list returned by the parent's getPage().
        Page newPage = new Page(parentDocument,  Integer.valueOf(id));
        newPage.setParentDocument(parentDocument);
        newPage.setId(id);
        List<Page> pages = parentDocument.getPage();
        pages.add(newPage);
        return newPage;
    }

     private ExportStatus getExportStatus() {
         return this.exportStatus;
     }

     private String getId() {
         return this.dID;
     }

    public static Object idcVersionInfo(Object arg) {
        return "releaseInfo=dev,releaseRevision=$Rev: 171973 $";
    }
 }
