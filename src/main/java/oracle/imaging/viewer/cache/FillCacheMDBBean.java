/*
 * Takes cache-fill requests from a JMS queue, renders each requested document into PNG page images
 * and moves the result into cache storage. postConstruct loads the repository configuration and
 * builds the transform engine. onMessage then decodes the request and claims the object through
 * its status file. It copies the source to a temp file, converts it, writes a serialized page-info
 * file, saves the temp output to storage and records the final status and page count. An object
 * that is already being processed is refused with an EJBException, which onMessage rethrows, while
 * any other failure marks the object ERROR and lets the message be consumed. The engine and its
 * DPI are per-instance state and are rebuilt whenever the configured DPI changes.
 */
package oracle.imaging.viewer.cache;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.PostConstruct;
import javax.ejb.ActivationConfigProperty;
import javax.ejb.EJBException;
import javax.ejb.MessageDriven;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.jms.BytesMessage;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import oracle.imaging.RenderingException;
import oracle.imaging.rendering.OPTransformEngine;
import oracle.imaging.rendering.OutputFormatSpec;
import oracle.imaging.rendering.options.RenderOptions;
import oracle.imaging.viewer.cache.cachedobject.CacheObjectID;
import oracle.imaging.viewer.cache.cachedobject.CacheObjectStatus;
import oracle.imaging.viewer.cache.cachedobject.CacheObjectType;
import oracle.imaging.viewer.cache.cachedobject.PageInfo;
import oracle.imaging.viewer.cache.common.CacheUtils;
import oracle.imaging.viewer.cache.common.OperationStopwatch;
import oracle.imaging.viewer.cache.manager.ViewerCache;
import oracle.imaging.viewer.cache.repository.CacheRepository;
import oracle.imaging.viewer.cache.repository.RepositoryFactory;
import oracle.imaging.viewer.cache.storage.CacheStorageInterface;
import oracle.imaging.viewer.cache.storage.StorageAdaptorFactory;
import oracle.imaging.viewer.cache.storage.disk.StatusFile;

import org.w3c.dom.Node;

/**
 * The FillCacheMDB receives JMS requests to run by the cache managers, process them
 * and then send to the storage adaptor to be stored.
 * 
 */
@MessageDriven(name = "FillCacheMDB", mappedName = "jms/viewer/FillViewerCacheQueue", activationConfig = { @ActivationConfigProperty(propertyName = "destinationName", propertyValue = "jms/viewer/FillViewerCacheQueue") })
@TransactionManagement(TransactionManagementType.BEAN)
public class FillCacheMDBBean implements MessageListener {

    private Logger logger = CacheUtils.createLogger();

    // Reused for every message this instance handles; loadTransformEngine replaces it when the
    // settings change.
    private OPTransformEngine transformEngine;

    private CacheRepository config;

    // The DPI the pages are rendered at. A configured value of 0 is stored as 96, which keeps the
    // division in loadPageInfo away from zero and is the value the reload check in onMessage
    // compares against.
    private int transformDpi;

    private int viewerMaxPages;

    private ViewerCache vwrCache;

    // Loaded on first use by getBundle and then kept for this instance.
    private ResourceBundle bundle;

    private Locale locale;

    public FillCacheMDBBean() {
    }

    @PostConstruct
    public void postConstruct() {
        // Any load failure is rethrown as an EJBException, so creating the instance fails instead
        // of leaving it to run with no engine.
        try {
            config = RepositoryFactory.loadRepository();
            loadTransformEngine();
        } catch (RenderingException e) {
            throw new EJBException(e);
        }
    }

    /**
     * Implemented method according to the MessageListener interface. Reads the
     * cache object request from the queue (FillViewerCacheQueue), transforms the
     * document and saves the result into the cache storage.
     * 
     * @param message the message sent using the JMS APIs
     * 
     * @see javax.jms.MessageListener#onMessage(javax.jms.Message)
     */
    @Override
    public void onMessage(Message message) {

        logger.finer("Made it to the MDB");
        CacheStorageInterface storage = null;
        // These are declared outside the try so the finally block can delete the temp source and
        // close the status file, however the method exits.
        File tempImageFile = null;
        StatusFile statusFile = null;
        CacheObjectID objectID = null;
        // start with abnormal status in case the trans fails before set
        CacheObjectStatus currentStatus = CacheObjectStatus.ERROR;
        try {
            objectID = readCacheObjectId(message);
            logger.finer("Caching object " + objectID.getDocumentID() + " with priority " +
                    message.getJMSPriority());

            /*
             * Check storage for updates to preferred DPI value and reload the
             * transform engine if it changed.
             */
            if ((config.getPreferredDpi() > 0 && (config.getPreferredDpi() != transformDpi)) ||
                    (config.getPreferredDpi() == 0 && (transformDpi != 96))) {
                // The engine is reloaded when a positive configured DPI differs from transformDpi,
                // or when the configured DPI is 0 and transformDpi is not 96. For example,
                // configured 150 with transformDpi 96 reloads, while configured 0 with
                // transformDpi 96 does not.
                loadTransformEngine();
            }

            // Retrieve a StorageAdaptor instance
            CacheRepository repository = RepositoryFactory.loadRepository();
            // A new adaptor is loaded for every message instead of being kept as a field.
            storage = StorageAdaptorFactory.loadStorageAdaptor();
            statusFile = new StatusFile(objectID, true);
            // A PROCESSING object is taken over only when this delivery holds the lock and the
            // message is a redelivery, which means an earlier attempt did not finish. In every
            // other PROCESSING case an EJBException is thrown, which the catch below rethrows.
            if (statusFile.getCurrentStatus() == CacheObjectStatus.PROCESSING) {
                if (!statusFile.isLockAttained()) {
                    throw new EJBException("Object is currently being processed.");
                } else if (!message.getJMSRedelivered()) {
                    throw new EJBException("Object is currently being processed.");
                }
                // if we got here then the lock was obtained and is now locked by this thread until the before close is called
            } else if (statusFile.getCurrentStatus() == CacheObjectStatus.IN_CACHE) {
                // Returning here still runs the finally block, which closes the status file.
                return; // This object has already been transformed at a point in the past while it was in the queue.
            }
            // Marking the object PROCESSING before any work lets other deliveries for the same
            // object see that it is in progress.
            statusFile.setCurrentStatus(CacheObjectStatus.PROCESSING);

            if (message.getJMSRedelivered()) {
                // A redelivery may follow a partial attempt, so the object's stored output is
                // reset before it is rendered again.
                storage.resetCacheObjectStorage(objectID);
            }

            /* Get the temp directory where files may be transformed */
            String tempPath = storage.getTransformTempDirectory(objectID);
            // The separator is needed because tempPath is later joined directly with file names,
            // both here and in collectImageInfo.
            if (!tempPath.endsWith(File.separator)) {
                tempPath += File.separator;
            }

            // Retrieve the document source 
            OperationStopwatch getDocSw = new OperationStopwatch("Retrieve document from repository");
            InputStream documentData = repository.retrieveDocument(objectID);
            try {
                // The source copy sits in the same directory as the rendered pages. A null suffix
                // gives it a .tmp name, so collectImageInfo never takes it for a page.
                tempImageFile = File.createTempFile("img", null, new File(tempPath));
                getDocSw.stop();
                // The repository stream is copied to disk because convertFiles hands the engine a file
                // path.
                writeStreamToFile(documentData, tempImageFile);
            } finally {
                if (documentData != null) {
                    documentData.close();
                }
            }

            // Validate the document can be transformed prior to running the transform
            repository.validateRenderableDocument(objectID, tempImageFile);

            // Execute the conversion
            try {
                // A failed conversion does not end the message. The status becomes TIMEOUT when
                // the exception text contains the bundle's export-timeout message, and ERROR
                // otherwise. Any pages that were produced are still collected, saved and counted
                // below.
                convertFiles(tempImageFile.getAbsolutePath(), tempPath, objectID.getDocumentID());
                currentStatus = CacheObjectStatus.IN_CACHE;
            } catch (Exception e) {
                // Check for a transformation timeout
                if (e.getMessage() != null && e.getMessage().contains(getBundle().getString("ERROR_EXPORT_TIMEOUT"))) {
                    logger.log(Level.WARNING, "Rendering object timeout", e);
                    currentStatus = CacheObjectStatus.TIMEOUT;
                } else {
                    logger.log(Level.SEVERE, "Error rendering object", e);
                    currentStatus = CacheObjectStatus.ERROR;
                }
            }

            // Collect image info for storage as a ".info" file in the temp area
            collectImageInfo(tempPath, objectID.getDocumentID());

            // Move the completed temp files from the temp staging area into storage.
            storage.saveTempFilesToCacheStorage(tempPath, objectID);

            // Write the page count and status to the cache object status file
            statusFile.setPageCount(storage.getDocumentPageCount(objectID), currentStatus);

            // Only IN_CACHE is logged as a success; TIMEOUT and ERROR were already logged when the
            // conversion failed.
            if (currentStatus == CacheObjectStatus.IN_CACHE) {
                logger.finer("Successfully cached document " + objectID.getDocumentID());
            }
        } catch (EJBException e) {
            // This covers both PROCESSING refusals and also the EJBException from
            // readCacheObjectId for a message that is not a BytesMessage. Unlike every other
            // exception, it is rethrown and not swallowed, and the status file is left as it was.
            logger.log(Level.FINE, "Object is currently being processed. Add back into the JMS queue so that it is retried later.",
                    e);
            // rethrow so that the message is redelivered
            throw e;
        } catch (Exception e) {
            // Any other failure marks the object ERROR if the status file was opened. A failure to
            // write that status is ignored, so the first exception is still logged and the message
            // is consumed.
            try {
                logger.log(Level.SEVERE, "setCurrentStatus(ERROR)");
                if (statusFile != null) {
                    statusFile.setCurrentStatus(CacheObjectStatus.ERROR);
                }
            } catch (RenderingException e1) {
                // ignored; the original error is logged below
            }
            logger.log(Level.SEVERE, "Error transforming object", e);
            // swallow exceptions and make sure the queue is cleared
            return;
        } finally {
            // This runs on every path, including the early IN_CACHE return. If the temp source
            // cannot be deleted now, it is marked for deletion when the JVM exits.
            if (tempImageFile != null && tempImageFile.exists()) {
                if (!tempImageFile.delete()) {
                    tempImageFile.deleteOnExit();
                }
            }
            if (statusFile != null) {
                // Closed on every path, because the lock taken when the object is claimed lasts
                // until close.
                statusFile.close();
            }
        }
    }

    /**
     * Use the transformation engine to process all pages at once from the input file.
     * The file will be saved with the name of the document using the page number.
     * 
     * @param sourceImage Name of the file to be transformed
     * @param exportLocation Name of the location of the files to be processed
     * @param docID Name of the document to be transformed
     * @throws RenderingException Exception thrown by the transform engine 
     * @throws IOException Exception thrown when a file cannot be found
     */
    private void convertFiles(String sourceImage, String exportLocation, String docID)
        throws RenderingException, IOException {
        OperationStopwatch sw = new OperationStopwatch("IXTransform file " + docID);
        try {
            String convMask = exportLocation;
            if (!convMask.endsWith(File.separator)) {
                convMask += File.separator;
            }
            // For example, exportLocation /tmp/x and docID D123 give /tmp/x/D123.p0.png, the name
            // the single export call is given. loadPageInfo later reads the page from the hex part
            // of each file name.
            convMask += docID + ".p0.png";
            transformEngine.setSourceDocument(sourceImage);
            transformEngine.exportDocument(convMask);
        } finally {
            sw.stop();
        }
    }

    private ViewerCache getViewerCache() throws NamingException {
        if (vwrCache == null) {
            InitialContext ic = new InitialContext();
            vwrCache = (ViewerCache) ic.lookup("ejb.oracle.imaging.viewer.CacheManager#oracle.imaging.viewer.cache.manager.ViewerCache");
        }
        return vwrCache;
    }

    private void convertFilesIndividually(String sourceImage, String exportLocation,
        String docID) throws RenderingException, IOException {
        OperationStopwatch swTotalTime = new OperationStopwatch("Total IXTransform time " +
                                                                docID);
        try {
            int pageNumber = 1;
            // Each page is exported to this file and then renamed to its page file name.
            String convMask = exportLocation + "TransformImg.png";
            transformEngine.setSourceDocument(sourceImage);
            OperationStopwatch page1Sw =
                new OperationStopwatch("ixTransform doc " + docID + " page 1");
            boolean havePage = transformEngine.exportPage(convMask, pageNumber);
            page1Sw.stop();
            while (havePage) {
                StringBuilder targetFile = new StringBuilder(exportLocation + docID + ".p");
                if (pageNumber == 1) {
                    targetFile.append("0.png");
                } else {
                    targetFile.append(String.format("%05x.png", pageNumber - 1));
                }
                // at this point convMask should hold the exported page
                File transformFile = new File(convMask);
                if (!transformFile.exists())
                    break;
                transformFile.renameTo(new File(targetFile.toString()));
                pageNumber++;
                OperationStopwatch pageSw =
                    new OperationStopwatch("ixTransform doc " + docID + " page " +
                                           pageNumber);
                havePage = transformEngine.exportPage(convMask, pageNumber);
                pageSw.stop();
            }
        } finally {
            swTotalTime.stop();
        }
    }

    /**
     * Write the input stream to a file
     * 
     * @param document Input stream containing the source document
     * @param targetFile File to write to
     * @throws IOException if the file cannot be written
     */
    private void writeStreamToFile(InputStream document, File targetFile) throws IOException {
        OperationStopwatch sw =
            new OperationStopwatch("Write stream file " + targetFile.getAbsolutePath());
        BufferedOutputStream outputStream = null;
        try {
            outputStream = new BufferedOutputStream(new FileOutputStream(targetFile));

            // Copies in 8,192-byte chunks until read reports the end of the stream with -1.
            byte[] buf = new byte[8192];
            int readCount = document.read(buf);
            while (readCount > 0) {
                outputStream.write(buf, 0, readCount);
                readCount = document.read(buf);
            }
        } finally {
            // The output stream is closed even when a read or write fails.
            sw.stop();
            if (outputStream != null) {
                outputStream.close();
            }
        }
    }

    /**
     * Collect file information needed for display and storage as a ".info" file
     * 
     * @param tempPath Temp directory
     * @param docId Document ID
     * @throws IOException if files cannot be found
     */
    private void collectImageInfo(String tempPath, String docId) throws IOException {
        PageInfo info = null;
        int pageNum = 1;
        // Takes the first registered PNG reader and reuses it for every page; next() throws
        // NoSuchElementException if no PNG reader is registered.
        ImageReader reader = ImageIO.getImageReadersByFormatName("png").next();
        File imageDirectory = new File(tempPath);
        // Every .png file in the temp directory counts as a page of this document. listFiles gives
        // no guaranteed order, so the real page number comes from each file name in loadPageInfo,
        // and pageNum here is used only in the log message.
        File[] pages = imageDirectory.listFiles();
        String infoFileName = tempPath + docId + ".info";
        ObjectOutputStream infoStream = null;
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;

        try {
            fos = new FileOutputStream(infoFileName);
            bos = new BufferedOutputStream(fos);
            // Each readable page adds one serialized PageInfo, written one after another into
            // <docId>.info in the temp directory. That file then goes to storage together with the
            // pages.
            infoStream = new ObjectOutputStream(bos);

            for (File page : pages) {
                if (page.isFile() && page.getName().toLowerCase().endsWith(".png")) {
                    try {
                        info = loadPageInfo(docId, pageNum, page, reader);
                        infoStream.writeObject(info);
                    } catch (Exception e) {
                        // A page whose info cannot be read is logged and skipped, so the .info
                        // file can hold fewer entries than there are PNG files.
                        logger.log(Level.SEVERE, "Unable to get page " + pageNum +
                                                 " information for document " + docId + ".");
                    }
                    pageNum++;
                }
            }
        } finally {
            if (infoStream != null) {
                infoStream.close();
            }
            if (bos != null) {
                bos.close();
            }
            if (fos != null) {
                fos.close();
            }
        }
    }

    /**
     * Collect a single page image information for storing into the ".info" data file
     * 
     * @param docId Document ID
     * @param pageNumber Page sequence number
     * @param page Reference to the page
     * @param reader Image reader
     * @return The PageInfo object
     * @throws IOException if the page is not found.
     */
    private PageInfo loadPageInfo(String docId, int pageNumber, File page,
        ImageReader reader) throws IOException {
        int width;
        int height;
        String pagePart;
        String fileName;
        ImageInputStream iis = ImageIO.createImageInputStream(page);
        try {
            // The shared reader is reset before each page so that no state from the previous input
            // carries over. Forward-only seeking is enough because only the size of image 0 is
            // read.
            reader.reset();
            reader.setInput(iis, true);
            // Pull the width and height from the reader
            width = Math.round((reader.getWidth(0) * 96) / transformDpi);
            height = Math.round((reader.getHeight(0) * 96) / transformDpi);

            // Pull the page number from the file name
            fileName = page.getName();
            // For docId D123, the file D123.p1a.png loses the docId and ".p", then ".png", which
            // leaves 1a. That parses as hex 26, giving page 27, while D123.p0.png gives page 1.
            // The pageNumber passed in is overwritten.
            pagePart = fileName.substring(docId.length() + 2);
            pagePart = pagePart.substring(0, pagePart.length() - 4);
            pageNumber = Integer.parseInt(pagePart, 16) + 1;
            return new PageInfo(pageNumber, width, height, transformDpi, transformDpi);
        } finally {
            iis.close();
        }
    }

    /**
     * Locate the named node.
     * 
     * @param parentNode Parent node containing the sub-node
     * @param targetNodeName Name of the node to be located
     * @return The Node as a Node object
     */
    private Node locateNode(Node parentNode, String targetNodeName) {
        Node searchNode;
        for (searchNode = parentNode.getFirstChild(); searchNode != null &&
                                                      !(searchNode.getNodeName().equalsIgnoreCase(targetNodeName));
             searchNode = searchNode.getNextSibling()) {
            ;
        }
        return searchNode;
    }

    /**
     * Creates a new cache object id from the attributes of the JMS message.
     * 
     * @param message the incoming JMS message
     * @return the ID of the cache object 
     * @throws Exception if the message cannot be read
     */
    private CacheObjectID readCacheObjectId(Message message) throws Exception {
        if (message instanceof BytesMessage) {
            BytesMessage bytesMessage = (BytesMessage) message;
            // The fields must be read in the order the sender wrote them: type name (UTF),
            // document ID (UTF), page number (int), version (long). An unknown type name makes
            // valueOf throw IllegalArgumentException.
            String objectTypeName = bytesMessage.readUTF();
            String documentId = bytesMessage.readUTF();
            int pageNumber = bytesMessage.readInt();
            long version = bytesMessage.readLong();
            return new CacheObjectID(documentId, CacheObjectType.valueOf(objectTypeName),
                                     pageNumber, version);
        } else {
            // Any message that is not a BytesMessage ends in this EJBException, which onMessage
            // rethrows instead of recording an error status.
            throw new EJBException("Unsupported message type for cache queue: " +
                                   message.getClass().getName());
        }
    }

    /**
     * Load the transform engine with the current storage settings.
     * 
     * @throws RenderingException if an exception occurs attempting to create the XTransform engine.
     * @see oracle.imaging.rendering.options.RenderOptions
     */
    private void loadTransformEngine() throws RenderingException {
        // restart the transformer
        transformDpi = config.getPreferredDpi();
        viewerMaxPages = config.getViewerMaxPages();
        // A new engine is built on every call instead of changing the old one, so a reload
        // replaces all of its settings.
        transformEngine = new OPTransformEngine(null);

        // Start transformer with GD font path
        transformEngine.startTransformer(null, config.getGDFontPath());

        // The engine gets the raw configured DPI, 0 included. The change to 96 below happens
        // afterwards, so it affects only the page-size math and the reload check, not the engine
        // settings.
        transformEngine.setOutputFormat(new OutputFormatSpec(RenderOptions.CompressionType.PNG,
                                                            new RenderOptions().setFormat("image/png"),
                                                            100, transformDpi,
                                                            viewerMaxPages,
                                                            config.getOITProcessTimeout(),
                                                            config.getOITProcessTimezone()));
        if (transformDpi == 0) {
            transformDpi = 96;
        }
    }

    private ResourceBundle getBundle() {
        if (bundle == null) {
            bundle =
                ResourceBundle.getBundle("oracle.imaging.resources.RenderingStringValues",
                                         getLocale());
        }
        return bundle;
    }

    private Locale getLocale() {
        if (locale == null) {
            try {
                // If the default locale cannot be found, English is returned but not stored, so
                // the next call tries again.
                locale = Locale.getDefault();
            } catch (Exception e) {
                logger.log(Level.FINEST, "Unable to determine locale, using English");
                return Locale.ENGLISH;
            }
        }
        return locale;
    }
}
