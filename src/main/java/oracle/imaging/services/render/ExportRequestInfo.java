/*
 * Holds the options of one document export request and converts them to and from request URLs. The
 * options are the document ID, an optional version, the output format, the annotation and color
 * flags, and an optional page list. getRenderOptionsFromRequest reads query parameters first and
 * falls back to parsing the path when that gives nothing. In the path form each option is a
 * segment made of its name followed by its value, and the segment holding a dot carries the
 * document ID and format. The two format methods write the same options back as a query string or
 * as slash-separated segments.
 */
package oracle.imaging.services.render;

import java.util.Locale;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import oracle.imaging.RenderOptions;
import oracle.imaging.common.ExceptionHandler;
import oracle.imaging.services.ImagingServlet;

public class ExportRequestInfo {

    /**
     * The path parser tells segments apart with startsWith, so a name that was a prefix of another
     * would be caught by whichever branch is tested first.
     */
    public static final String PARAM_FORMAT = "format";
    public static final String PARAM_ANNOTATE = "annotations";
    public static final String PARAM_COLOR = "color";
    public static final String PARAM_PAGES = "pages";
    public static final String PARAM_DOCUMENT_ID = "documentId";
    public static final String PARAM_VERSION = "version";

    private String documentId = null;
    /**
     * Null means no version was given, and both URL builders then leave the version out.
     */
    private Long version = null;
    /**
     * Null when the constructor that takes a format name got a missing or unknown name.
     */
    private RenderOptions.RenditionOutput renditionOutput = null;

    private boolean annotations = false;
    private boolean color = false;
    /**
     * Page numbers are 1-based, as the WADL text describes them; null means no page list, and the
     * URL builders then omit the pages option.
     */
    private int[] pages = null;

    /*
     * Describes the request parameters for the WADL documentation.
     */
    public static String getMethodRequestInfo() {
        // Adds one option element per RenditionOutput constant, so the documented format choices
        // follow the enum.
        String outs = "";
        String applicationWadl = "";
        for (RenderOptions.RenditionOutput out : RenderOptions.RenditionOutput.values()) {
            outs = outs + "          <option value=\"" + out + "\"/>\n";
        }
        applicationWadl =
                "    <request>\n" + "       <query_variable name=\"documentId\" type=\"xsd:string\" required=\"true\">\n"
                        + "          <!-- ID of the document to render -->\n" + "       </query_variable>\n"
                        + "       <query_variable name=\"version\" type=\"xsd:long\">\n"
                        + "          <!-- Version of the document to render - latest version will be used if not specified -->\n"
                        + "       </query_variable>\n" + "       <query_variable name=\"format\" type=\"oim:RenditionOutput\">\n"
                        + "          <!-- Format to use for export.  ORIGINALORTIFF will export the original if\n"
                        + "               the user has proper permissions but will fall back to TIFF if there are\n"
                        + "               annotations that the user cannot see past.\n" + "          -->\n" + outs
                        + "       </query_variable>\n" + "       <query_variable name=\"" + PARAM_ANNOTATE
                        + "\" type=\"xsd:boolean\">\n" + "          <!-- Whether to render annotations -->\n"
                        + "       </query_variable>\n" + "       <query_variable name=\"" + PARAM_COLOR
                        + "\" type=\"xsd:boolean\">\n" + "          <!-- Whether to render in color -->\n"
                        + "       </query_variable>\n" + "       <query_variable name=\"" + PARAM_PAGES
                        + "\" type=\"xsd:string\">\n"
                        + "          <!-- A comma-separated list of 1-based pages to include in the TIFF output. -->\n"
                        + "       </query_variable>\n" + "    </request>\n";
        return applicationWadl;
    }

    /**
     * Defaults to ORIGINALORTIFF, whereas the string constructor leaves the format null when no
     * name is given.
     */
    public ExportRequestInfo() {
        renditionOutput = RenderOptions.RenditionOutput.ORIGINALORTIFF;
    }

    public ExportRequestInfo(String documentId, Long version, String strRenditionOutput, boolean annotations,
            boolean color, String[] pagesList) {
        this.documentId = documentId;
        this.version = version;
        try {
            // Upper-casing with Locale.US maps "originalortiff" to ORIGINALORTIFF whatever the
            // default locale is. A null name throws NullPointerException, which the catch turns
            // into a null format just like an unknown name.
            renditionOutput = RenderOptions.RenditionOutput.valueOf(strRenditionOutput.toUpperCase(Locale.US));
        }
        catch (Exception ex) {
            ExceptionHandler.logAndIgnoreException(ex);
            // unknown or missing format name
            renditionOutput = null;
        }
        this.annotations = annotations;
        this.color = color;
        // A null or empty list leaves pages null. Each entry goes through Integer.parseInt with no
        // catch, so an entry such as "x" throws NumberFormatException out of the constructor to
        // its caller.
        if (null != pagesList && 0 < pagesList.length) {
            pages = new int[pagesList.length];
            for (int i = 0; i < pagesList.length; i++) {
                pages[i] = Integer.parseInt(pagesList[i]);
            }
        }
    }

    /**
     * Stores the pages array reference as given, so later changes to the caller's array show
     * through getPages and the URL builders.
     */
    public ExportRequestInfo(String documentId, Long version, RenderOptions.RenditionOutput renditionOutput,
            boolean annotations, boolean color, int[] pages) {
        this.documentId = documentId;
        this.version = version;
        this.renditionOutput = renditionOutput;
        this.annotations = annotations;
        this.color = color;
        this.pages = pages;
    }

    /*
     * This returns the URL which will be used to generate a servlet image request.
     */
    public String formatRequestUrlUsingUrlParams() {
        // For example, annotations true, color false, pages {1,3}, version 2, document "abc" and
        // ORIGINALORTIFF give
        // /renderimage/export?annotations=true&color=false&pages=1,3&version=2&documentId=abc&format=ORIGINALORTIFF.
        String imageUrl = "/renderimage/export?" + PARAM_ANNOTATE + "=" + annotations + "&" + PARAM_COLOR + "=" + color
                + ((null != pages) ? "&" + PARAM_PAGES + "=" + getPagesList() : "")
                + ((null != version) ? "&" + PARAM_VERSION + "=" + version : "") + "&" + PARAM_DOCUMENT_ID + "="
                + documentId + "&" + PARAM_FORMAT + "=" + renditionOutput;
        return imageUrl;
    }

    public String formatRequestUrlUsingRESTWithSlashes() {
        return formatRequestUrlForREST("/");
    }

    private String formatRequestUrlForREST(String sep) {
        // Names and values are joined without "="; the same options as above give
        // /renderimage/export/annotationstrue/colorfalse/pages1,3/version2/abc.ORIGINALORTIFF, the
        // form getRenderOptionsFromPathInfo reads.
        String imageUrl = "/renderimage/export/" + PARAM_ANNOTATE + annotations + sep + PARAM_COLOR + color
                + ((null != pages) ? sep + PARAM_PAGES + getPagesList() : "")
                + ((null != version) ? sep + PARAM_VERSION + version : "") + sep + documentId + "." + renditionOutput;
        return imageUrl;
    }

    public static ExportRequestInfo getRenderOptionsFromRequest(ServletRequest request) {
        // The query form takes precedence. The path is parsed only when the query form returns
        // null, which happens when there is no documentId parameter or its parsing threw.
        ExportRequestInfo requestInfo = getRenderOptionsFromUrlParams(request);
        if (null == requestInfo) {
            requestInfo = getRenderOptionsFromPathInfo(request);
        }
        return requestInfo;
    }

    protected static ExportRequestInfo getRenderOptionsFromUrlParams(ServletRequest request) {
        ExportRequestInfo requestInfo = null;
        String strDocumentId = request.getParameter(PARAM_DOCUMENT_ID);
        // A missing or empty documentId parameter means the query form is not in use, and null is
        // returned.
        if (null != strDocumentId && 0 < strDocumentId.length()) {
            try {
                String documentId = strDocumentId;
                String temp = request.getParameter(PARAM_VERSION);
                Long version = null;
                // Empty text and the literal strings "undefined" and "null" all count as no
                // version.
                if (null != temp && 0 < temp.length() && !"undefined".equals(temp)
                        && !"null".equals(temp)) {
                    version = new Long(temp);
                }
                String renditionOutput = request.getParameter(PARAM_FORMAT);
                boolean annotate = ImagingServlet.getBooleanRequestParam(request, PARAM_ANNOTATE, false, false);
                boolean colors = ImagingServlet.getBooleanRequestParam(request, PARAM_COLOR, false, false);
                // getParameterValues gathers every pages value, and each value may be one integer
                // or a comma-separated list such as "1,3"; all values are joined and split on
                // commas. An entry that is not an integer fails parseInt in the constructor; that
                // exception is logged below and this method returns null.
                String[] pagesList = request.getParameterValues(PARAM_PAGES);
                if (null != pagesList) {
                    pagesList = String.join(",", pagesList).split(",");
                }
                requestInfo =
                        new ExportRequestInfo(documentId, version, renditionOutput, annotate, colors, pagesList);
            }
            catch (Exception ignore) {
                ExceptionHandler.logAndIgnoreException(ignore);
            }
        }
        return requestInfo;
    }

    protected static ExportRequestInfo getRenderOptionsFromPathInfo(ServletRequest srvRequest) {
        ExportRequestInfo requestInfo = null;
        // The cast needs an HttpServletRequest; any other ServletRequest throws ClassCastException
        // here.
        HttpServletRequest request = (HttpServletRequest)srvRequest;
        String fileName = request.getPathInfo();
        if (null == fileName || 0 == fileName.length()) {
            // Without path info the full request URI is used, which is why the /renderimage/ and
            // /export/ prefixes are stripped below.
            fileName = request.getRequestURI();
        }
        if (null != fileName && 0 < fileName.length()) {
            int pos = fileName.indexOf("/renderimage/");
            if (-1 < pos) {
                // Adding 12 keeps the trailing slash of "/renderimage/", so the search for
                // "/export/" can still match at position 0. Adding 7 there likewise keeps a
                // leading slash, which the substring(1) step then drops.
                fileName = fileName.substring(pos + 12, fileName.length());
            }
            pos = fileName.indexOf("/export/");
            if (-1 < pos) {
                fileName = fileName.substring(pos + 7, fileName.length());
            }

            // Drop the leading slash of the remaining path.
            fileName = fileName.substring(1);

            int lastPart = 0;
            String documentId = null;
            Long version = null;
            String renditionOutput = null;
            boolean annotate = false;
            boolean colors = false;
            String[] pagesList = null;

            // For example, "annotationstrue/colorfalse/pages1,3/version2/a.b.ORIGINALORTIFF"
            // splits into five segments. The last one is cut at its last dot into documentId "a.b"
            // and format "ORIGINALORTIFF".
            String[] pathParts = fileName.split("/");
            lastPart = pathParts.length;
            // The first part containing a dot is the documentId with the format; the others are options
            for (int i = 0; i < lastPart; i++) {
                String pathPart = pathParts[i];
                // Only the first segment containing a dot is taken as the document; later dotted
                // segments fall through to the prefix checks.
                if (null == documentId && -1 < pathPart.indexOf(".")) {
                    int dotPos = pathPart.lastIndexOf(".");
                    if (-1 < dotPos) {
                        documentId = pathPart.substring(0, dotPos);
                        renditionOutput = pathPart.substring(dotPos + 1);
                    }
                    else {
                        documentId = pathPart;
                        renditionOutput = RenderOptions.RenditionOutput.ORIGINALORTIFF.toString();
                    }
                }
                else if (pathPart.startsWith(PARAM_VERSION)) {
                    // The text after "version" must be a whole number. Otherwise new Long throws,
                    // and this method does not catch it.
                    version = new Long(pathPart.substring(PARAM_VERSION.length()));
                }
                else if (pathPart.startsWith(PARAM_ANNOTATE)) {
                    annotate =
                            ImagingServlet.updateBooleanFromString(annotate,
                                    pathPart.substring(PARAM_ANNOTATE.length()));
                }
                else if (pathPart.startsWith(PARAM_PAGES)) {
                    String temp = pathPart.substring(PARAM_PAGES.length());
                    // "pages1,3" yields {"1","3"}, which the constructor parses to ints.
                    pagesList = temp.split(",");
                }
                else if (pathPart.startsWith(PARAM_COLOR)) {
                    colors =
                            ImagingServlet.updateBooleanFromString(colors, pathPart.substring(PARAM_COLOR.length()));
                }
            }
            // If no segment holds a dot, documentId stays null and the object is still built; its
            // format also ends up null.
            requestInfo =
                    new ExportRequestInfo(documentId, version, renditionOutput, annotate, colors, pagesList);
        }
        return requestInfo;
    }

    public void setDocumentId(String documentId) {
        this.documentId = documentId;
    }

    public String getDocumentId() {
        return documentId;
    }

    public void setVersion(Long newversion) {
        this.version = newversion;
    }

    public Long getVersion() {
        return version;
    }

    public void setRenditionOutput(RenderOptions.RenditionOutput renditionOutput) {
        this.renditionOutput = renditionOutput;
    }

    public RenderOptions.RenditionOutput getRenditionOutput() {
        return renditionOutput;
    }

    public void setAnnotations(boolean annotations) {
        this.annotations = annotations;
    }

    public boolean isAnnotations() {
        return annotations;
    }

    public void setColor(boolean color) {
        this.color = color;
    }

    public boolean isColor() {
        return color;
    }

    public void setPages(int[] pages) {
        this.pages = pages;
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    public int[] getPages() {
        return pages;
    }

    /**
     * Joins the pages with commas, so {1,3} gives "1,3" and null gives an empty string. This is
     * the text both URL builders write and the path parser splits back.
     */
    public String getPagesList() {
        String pagesList = "";
        if (null != pages) {
            for (int i = 0; i < pages.length; i++) {
                if (0 < i) {
                    pagesList = pagesList + ",";
                }
                pagesList = pagesList + pages[i];
            }
        }
        return pagesList;
    }

}
