/*
 * Base class for document transform engines. It finds the content access library folder, holds the
 * viewer, the font path and the page-selection state, and counts a document's pages by having the
 * subclass export the document to a temp file. The constructor resolves installLocation once.
 * startTransformer then sets the viewer and the font path, and subclasses supply the real
 * conversions through the abstract methods. Page selection uses two fields: pageSelection for a
 * single page, and selectedPages for an explicit list, where null means all pages. getNumPages and
 * getNumPagesPML both write a temp file under a shared prefix through an export hook, count TIFF
 * pages or PageML page elements, and then delete the file.
 */
package oracle.imaging.rendering;

import com.outsideinsdk.PlatformSupport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import oracle.imaging.RenderingException;
import oracle.imaging.common.BadTiffHeaderException;
import oracle.imaging.common.TempFileManager;
import oracle.imaging.common.TiffPageCounter;
import oracle.imaging.rendering.surfaces.session.ImagingViewer;

import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

// This abstract class
// 1. contains static members such as the logger and the xPathFactory
// 2. declares the interface that all TransformEngines must support
public abstract class TransformEngineBase {

    // Static members
    protected static Logger logger;

    static {
        // Runs once, when the class is loaded. After the shared logger is set, TempFileManager is
        // asked to clean up temp files carrying the page-count prefix. TEMP_FILE_PREFIX can be
        // used here before its declaration because it is a compile-time constant.
        logger = Logger.getLogger("oracle.imaging.service");
        removeAllTempFiles();
    }

    /**
     * Prefix shared by both page-count temp files (.tif and .pgml) and by the cleanup in
     * removeAllTempFiles.
     */
    private static final String TEMP_FILE_PREFIX = "pgCnt";

    public static void removeAllTempFiles() {
        TempFileManager.cleanupTempFiles(Logger.getLogger("oracle.imaging.service"), TEMP_FILE_PREFIX);
    }

    /**
     * One factory serves every instance, and countXmlNodes creates a new XPath from it on each
     * call.
     */
    private static final XPathFactory xPathFactory = XPathFactory.newInstance();

    // Constructors
    public TransformEngineBase(String installLocation) {
        // The install location is resolved only here. The viewer and the font path come later,
        // from startTransformer.
        setInstallLocation(installLocation);
    }

    /**
     * Configures the engine with the viewer and the font path.
     *
     * @param ui       - The viewer used by this engine.
     * @param fontPath - The directory from which outside in fonts are read from.  If null, empty or missing, the
     *                 JVM font directory is used.
     * @throws RenderingException
     */
    public void startTransformer(ImagingViewer ui, String fontPath) throws RenderingException {
        // The entry and exit logs record the name "initialize", not startTransformer, so log
        // searches must use that name.
        final String methodName = "initialize";
        logger.log(Level.FINE, "Entering {0}", methodName);

        userInterface = ui;
        gdFontPath = fontPath;

        // Falls back when the path is null, empty or not on disk. Example: with java.home set to
        // /opt/jre and "/" as separator, gdFontPath becomes /opt/jre/lib/fonts.
        if (gdFontPath == null || gdFontPath.isEmpty() || !new File(gdFontPath).exists()) {
            logger.log(Level.FINER, "Invalid GDFONTPATH \"" + gdFontPath + "\" specified. Setting to the default : JVMs font directory.");
            gdFontPath = System.getProperty("java.home")
                    + File.separator
                    + "lib" + File.separator + "fonts";
            logger.log(Level.FINER, "GDFONTPATH set to default value." + gdFontPath);
        }

        logger.log(Level.FINE, "Using gdFontPath path :" + gdFontPath);

        logger.log(Level.FINE, "Exiting {0}", methodName);
    }

    /**
     * Builds installLocation as <base>/oit/<platform>/lib/contentaccess, with base taken from the
     * argument, the ipm.oracle.home property or user.home, in that order. It only logs problems
     * and never throws.
     */
    private void setInstallLocation(String installLocation) {

        String newInstallLoc = installLocation;

        // A null argument falls back to ipm.oracle.home. If that property is also unset, user.home
        // is used next.
        if (newInstallLoc == null) {
            newInstallLoc = System.getProperty("ipm.oracle.home");
            logger.log(Level.FINEST, "Engine consumer is server and ipm.oracle.home was defined. So OIT base location is :" + newInstallLoc);
        }

        if (newInstallLoc == null) {
            newInstallLoc = System.getProperty("user.home");
            logger.log(Level.FINEST, "OIT base location was still null. Setting it to system property user.dir :" + newInstallLoc);
        }

        if (newInstallLoc != null) {
            // trim it
            newInstallLoc = newInstallLoc.trim();

            // If the candidate has no oit child, its parent is used instead. Example: /u01/ipm
            // without /u01/ipm/oit becomes /u01.
            if (!(new File(newInstallLoc + "/oit")).exists()) {
                //use the parent dir
                File oracleHome = new File(newInstallLoc);
                newInstallLoc = oracleHome.getParent();
            }

            //add a '/' if necessary
            if (!newInstallLoc.endsWith(File.separator)) {
                newInstallLoc += File.separator;
            }
            //add oit subfolder
            newInstallLoc += "oit/" + File.separator + PlatformSupport.getPlatformString() + "/lib/contentaccess/";

            File installDir = new File(newInstallLoc);

            // Order matters: short-circuiting means list() runs only on an existing directory. A
            // missing or empty folder is only logged, and installLocation is still assigned below.
            if (!installDir.exists() || !installDir.isDirectory() || installDir.list().length <= 0) {
                logger.log(Level.FINE, "Cannot find outsidein installed at location " + newInstallLoc + ". Document viewer won't work. ");
            }

            try {
                // The canonical form resolves links and relative segments. If that lookup throws
                // IOException, the absolute path is kept, so this branch always sets
                // installLocation.
                this.installLocation = installDir.getCanonicalPath();
            } catch (IOException ex) {
                this.installLocation = installDir.getAbsolutePath();
            }
        } else {
            // installdir is not valid.
            logger.log(Level.FINE, "OIT location is null. Document translations will fail.");
        }

        logger.log(Level.FINE, "Final OIT location is :" + this.installLocation);
    }

    /**
     * True for any os.name value that does not contain "Windows".
     */
    final boolean isUnix = -1 == System.getProperty("os.name").indexOf("Windows");
    protected ImagingViewer userInterface;
    /**
     * -1 means no single page has been chosen through setPage.
     */
    protected int pageSelection = -1;
    /**
     * null means no explicit selection, which selectAllPages treats as every page. When not null,
     * the list holds page numbers without duplicates, in the order they were selected.
     */
    protected List<Integer> selectedPages;
    protected String currentDocumentFile;
    protected String gdFontPath;
    protected OutputFormatSpec currentOutputOptions;
    protected String installLocation;

    /**
     * Unset any currently set page selections.
     */
    public void clearPageSelection() {

        final String methodName = "clearPageSelection";
        logger.log(Level.FINE, "Entering {0}", methodName);

        try {
            // Resets both selection modes. After this, getPageSelection reports every page as
            // selected until the next selectPage call.
            pageSelection = -1;
            if (null != selectedPages) {
                selectedPages.clear();
                selectedPages = null;
            }
        } finally {
            logger.log(Level.FINE, "Exiting {0}", methodName);
        }
    }

    /**
     * Marks a page of the document as selected or unselected.
     *
     * @param pageNumber the page to change
     * @param selected   the new selection state of the page
     */
    public void selectPage(int pageNumber, boolean selected) {

        final String methodName = "selectPage";
        logger.log(Level.FINE, "Entering {0}", methodName);

        // Created on first use, so the first selectPage call turns the all-pages state into an
        // explicit list.
        if (null == selectedPages) {
            selectedPages = new ArrayList();
        }
        try {
            if (selected) {
                // The contains check keeps duplicates out, so selecting page 3 twice still stores
                // it once.
                if (!selectedPages.contains(pageNumber)) {
                    selectedPages.add(pageNumber);
                }
            } else {
                if (selectedPages.contains(pageNumber)) {
                    // Integer.valueOf forces remove(Object). A bare int would call remove(int
                    // index), and for page 3 would drop the fourth entry instead of the value 3.
                    selectedPages.remove(Integer.valueOf(pageNumber));
                }
            }
        } finally {
            logger.log(Level.FINE, "Exiting {0}", methodName);
        }
    }

    /**
     * Clear any page selection.
     */
    public void selectAllPages() {

        final String methodName = "selectAllPages";
        logger.log(Level.FINE, "Entering {0}", methodName);

        try {
            // Selecting every page is represented as having no selection at all, so this only
            // clears the current one.
            clearPageSelection();
        } finally {
            logger.log(Level.FINE, "Exiting {0}", methodName);
        }
    }

    /**
     * Return the selection state of the specified page number.
     *
     * @param pageNumber the page to check
     * @return Selected state of the speciffied page.
     */
    public boolean getPageSelection(int pageNumber) {
        // With no selectPage call since the last clear (selectedPages null) every page is
        // selected. pageNumber is autoboxed for the lookup.
        return null == selectedPages || selectedPages.contains(pageNumber);

    }

    public void setPage(int pageNumber) {

        // Sets only the single-page value and leaves the selected-pages list untouched.
        pageSelection = pageNumber;
    }

    public abstract void setSourceDocument(String fileName) throws RenderingException;

    public abstract void setOutputFormat(OutputFormatSpec opt);

    public abstract void cleanup() throws RenderingException;

    public abstract void exportDocument(String destPath) throws RenderingException;

    //Checks that both paths exist
    protected void validateRequest(String destPath, String cacheFolder) throws RenderingException {

        // Both paths must already exist, since nothing is created here. If either one is missing,
        // TCM-92521 is thrown.
        if (!new File(destPath).exists() || !new File(cacheFolder).exists()) {

            throw new RenderingException(Locale.getDefault(), "TCM-92521", new Object[0]);
        }
    }

    public abstract boolean exportPage(String destPath, int pageNum, long flags) throws RenderingException;

    public abstract void exportSelectedPages(String destPath) throws RenderingException;

    public boolean exportPage(String destPath, int pageNum) throws RenderingException {
        // Overload that passes 0 as flags to the subclass implementation.
        return exportPage(destPath, pageNum, 0);
    }


    // Counts the pages by exporting to a temporary TIFF and counting its pages.
    public int getNumPages() throws RenderingException {
        final String methodName = "getNumPages";
        logger.log(Level.FINE, "Entering {0}", methodName);

        // Every failure path throws, so the initial 1 is never returned after an error. On success
        // it is replaced by the counted value.
        int numberOfPages = 1;

        File pageCountFile = null;
        String exportFile = null;

        try {
            // The temp file carries the shared prefix, so the class-load cleanup can find it if it
            // outlives this call. The export hook below writes the TIFF to its path.
            pageCountFile = TempFileManager.createTempFile(TEMP_FILE_PREFIX, ".tif");
            exportFile = pageCountFile.getAbsolutePath();
        } catch (IOException e1) {
            throw new RenderingException(Locale.getDefault(), e1);
        }

        FileInputStream istr = null;
        try {
            logger.log(Level.FINE, "before exportForPageCounting");
            // The subclass must write a TIFF at exportFile. A bad header is reported as TCM-92522
            // below.
            exportForPageCounting(exportFile);
            logger.log(Level.FINE, "after exportForPageCounting");

            logger.log(Level.FINE, "before TiffPageCounter.countPages");
            istr = new FileInputStream(exportFile);
            numberOfPages = TiffPageCounter.countPages(istr);

            logger.log(Level.FINE, "after TiffPageCounter.countPages");
        } catch (BadTiffHeaderException e) {
            // This message uses Locale.US, while the other errors here use the default locale.
            throw new RenderingException(Locale.US, "TCM-92522", new Object[0]);
        } catch (IOException ioE) {
            throw new RenderingException(Locale.getDefault(), ioE);
        } finally {
            // Runs whether or not counting succeeded. The stream is closed before the delete,
            // because an open file cannot be deleted on Windows.
            try {
                if (istr != null) {
                    istr.close();
                    istr = null;
                }
            } catch (Exception e) {
                // Swallow
            }
            if (null != pageCountFile) {
                boolean status = pageCountFile.delete();
                if (status)
                    logger.log(Level.FINE, "Deleted temp file: " + exportFile, "getNumPages");
                else
                    logger.log(Level.FINE, "Could not delete temp file: " + exportFile, "getNumPages");
            }
        }

        logger.log(Level.FINE, "Exiting {0}", methodName);

        return numberOfPages;
    }

    // Counts the pages by exporting to PageML and counting its page nodes.
    public int getNumPagesPML() throws RenderingException {
        final String methodName = "getNumPagesPML";
        logger.log(Level.FINE, "Entering {0}", methodName);

        int numberOfPages = 1;

        File pageCountFile = null;
        String exportFile = null;

        try {
            pageCountFile = TempFileManager.createTempFile(TEMP_FILE_PREFIX, ".pgml");
            exportFile = pageCountFile.getAbsolutePath();
        } catch (IOException e1) {
            throw new RenderingException(Locale.getDefault(), e1);
        }


        try {
            exportToPageMLFormat(exportFile);

            // Counts page elements directly under the pageml root. The "default" prefix is resolved by
            // PageMLNamespaceContext, because an unprefixed name in XPath 1.0 matches only elements
            // with no namespace.
            numberOfPages = countXmlNodes(exportFile, "/default:pageml/default:page");
        } finally {
            if (null != pageCountFile) {
                pageCountFile.delete();
            }
        }

        logger.log(Level.FINE, "Exiting {0}", methodName);

        return numberOfPages;
    }



    protected abstract void exportToPageMLFormat(String dest) throws RenderingException;

    protected abstract void exportForPageCounting(String dest) throws RenderingException;

    /**
     * Parses the whole file and returns how many nodes match pattern. A missing file or a failed
     * compile or evaluate becomes RenderingException. Any other exception is logged at FINE, and
     * the method returns 0.
     */
    protected synchronized int countXmlNodes(String filename, String pattern)
            throws RenderingException {

        final String methodName = "countXmlNodes";
        logger.log(Level.FINE, "Entering {0}", methodName);

        int numberOfPages = 0;

        FileInputStream istr = null;
        try {
            XPath xpath = xPathFactory.newXPath();
            // Without this context, the "default:" prefix in the pattern cannot be resolved.
            xpath.setNamespaceContext(new PageMLNamespaceContext());
            XPathExpression expr = xpath.compile(pattern);

            istr = new FileInputStream(filename);
            InputSource figureSource = new InputSource(istr);

            // The file is parsed inside evaluate. The node set is built from the full document.
            Object pageNodes =
                    expr.evaluate(figureSource, XPathConstants.NODESET);

            NodeList pageList = (NodeList) pageNodes;
            numberOfPages = pageList.getLength();

        } catch (FileNotFoundException e) {
            throw new RenderingException(Locale.getDefault(), e);

        } catch (XPathExpressionException e) {
            throw new RenderingException(Locale.getDefault(), e);

        } catch (Exception e) {
            logger.log(Level.FINE, e.getMessage());

        } finally {
            if (istr != null) {
                try {
                    istr.close();
                    istr = null;
                } catch (Exception e) {
                    logger.log(Level.FINE, e.getMessage());
                }
            }
            logger.log(Level.FINE, "Exiting {0}", methodName);
        }
        return numberOfPages;
    }

    /**
     * A simple namespace context.
     */
    public class PageMLNamespaceContext implements NamespaceContext {
        /**
         * Only "default" maps to the PageML namespace. A null prefix throws, as the
         * NamespaceContext contract requires, and any other prefix does not resolve to PageML.
         */
        public String getNamespaceURI(String name) {
            if (name == null) {
                throw new NullPointerException("Null prefix");
            } else if ("default".equals(name)) {
                return "http://www.outsideinsdk.com/xmlns/pageml";
            }
            return "";
        }

        @Override
        public String getPrefix(String str) {
            // Reverse lookups are unsupported. Only prefix-to-URI resolution is provided.
            throw new UnsupportedOperationException();
        }

        @Override
        public Iterator getPrefixes(String str) {
            throw new UnsupportedOperationException();
        }
    }
}
