/*
 * Serves Java Web Start launch files, and the launch arguments behind them, for a document viewer
 * and a print tool over GET; POST is always refused. A GET whose path ends in getJnlp must carry
 * three keys, k1, k2 and k3. With the driver parameter it gets back a launch file whose only
 * argument is a URL pointing back here with arguments=true; with arguments it gets the settings as
 * plain key=value text. Otherwise the ticket named by k3 is looked up and its tool name and its
 * k1/k2 are checked against the request. A query string stored across the ticket's j0, j1, ...
 * values is then rebuilt and parsed into a props map, which addProperties expands into viewer URLs
 * and settings. That map is built fresh for each request and passed down the call chain, and
 * addProperties may run only once per map because it removes FLAGS.
 */
package oracle.imaging.services;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dms.instrument.PhaseEvent;
import oracle.imaging.ImagingException;
import oracle.imaging.ServicesFactory;
import oracle.imaging.Ticket;
import oracle.imaging.TicketService;
import oracle.imaging.UserToken;
import oracle.imaging.common.logging.LogPoint;
import oracle.imaging.config.IpmSystemConfig;
import oracle.imaging.config.ServerInfo;
import oracle.imaging.factory.AgentUserToken;
import oracle.imaging.rendering.OutputFormatSpec;
import oracle.imaging.session.SessionContext;
import oracle.imaging.urlticket.TicketServiceImpl;

/**
 * Holds no per-request fields: each request builds its own map and ticket lookup, so concurrent
 * requests share only the constants below.
 */
public class JnlpServlet extends ImagingServlet {

    /**
     * Single-bit masks tested against the integer parsed from the FLAGS parameter; bits are
     * independent, so FLAGS 21 (16+4+1) means annotating allowed, latest version and new document,
     * with the other four bits off.
     */
    private static final int CAN_ANNOTATE       = 16;
    private static final int CANLOCK            =  8;
    private static final int IS_NEW             =  1;
    private static final int ISLATESTVER        =  4;
    private static final int CAN_MODIFY_ANNOTATIONS = 2;
    private static final int IS_ALTA            = 32;
    private static final int IS_AUDITED         = 64;


    @Override
    public void init(ServletConfig config) {
        super.init(config);
    }

    @Override
    public void destroy() {
        super.destroy();
    }


    /**
     * The path must end in getJnlp, optionally followed by ? or / and anything: "/jnlp/getJnlp"
     * and "/jnlp/getJnlp/x" match, "/jnlp/getJnlpX" does not.
     */
    private boolean requestIsJnlp(String requestPath) {
        return requestPath.matches(".*/getJnlp([?/].*)?");
    }

    /**
     * Every early return still passes through finally, so the phase timer stops and the exit is
     * logged on each path; any Throwable, including a NumberFormatException from a missing FLAGS
     * value, is logged and passed to reportThrowable instead of propagating.
     */
    private void handleJnlp(HttpServletRequest request,
                            HttpServletResponse response) throws UnsupportedEncodingException {
        LogPoint lp = getLogger().logEnteringMethod("handleJnlp");
        PhaseEvent phaseEvent = getPhaseTimer("Get JNLP", "Time to get JNLP");
        Logger.getLogger("oracle.imaging.service");
        // Stays 0 if start throws, and finally still hands it to stop.
        long token = 0;
        try {
            token = phaseEvent.start();
            String contextPath = request.getContextPath();
            // The root comes from server configuration chosen by scheme, not from the request's
            // host, so every URL written into a launch file points at the configured server; a
            // missing root throws and ends in reportThrowable.
            String urlRoot = getTrustedUrlRoot(request);
            String urlRootWithContext = urlRoot + contextPath;
            Map<String, String> props = new HashMap<String, String>();
            String key1 = request.getParameter("k1");
            String key2 = request.getParameter("k2");
            String ticketId = request.getParameter("k3");
            // Only presence counts: "driver=" with an empty value still selects the driver path,
            // and the same holds for "arguments".
            boolean isDriverJnlpRequest = (request.getParameter("driver") != null) ;
            boolean isArgumentsRequest = (request.getParameter("arguments") != null);
            // All three keys must be non-empty even for a driver request, which never reads the
            // ticket.
            if (key1 == null || key1.isEmpty() || key2 == null || key2.isEmpty() || ticketId == null || ticketId.isEmpty()) {
                getLogger().logException(lp, new Exception("Invalid Keys"));
                response.sendError(HttpURLConnection.HTTP_FORBIDDEN);
                return;
            }
            // A driver request skips the ticket lookup: the launch file carries only PARAMETERURL,
            // and the tool comes from the request's tool parameter. The launched client must call
            // back with arguments=true to get real settings, and the ticket is checked at that
            // point.
            if (isDriverJnlpRequest) {
                String jnlpParametersURL = getJnlpParametersURL(key1, key2, ticketId);
                props.put("PARAMETERURL",urlRootWithContext+jnlpParametersURL);
                sendJNLPFile(request.getParameter("tool"), urlRoot, urlRootWithContext, props, response, request.getParameter("fileName"));
                return;
            }
            // The ticket is read under an AgentUserToken login, not the caller's identity, so
            // access to it rests on the k1/k2 comparison below.
            UserToken userToken = new AgentUserToken();
            ServicesFactory sf = ServicesFactory.login(userToken, Locale.getDefault());
            TicketService ticketService = sf.getTicketService();
            // The cast requires the factory's service to be a TicketServiceImpl; any other type
            // throws ClassCastException, which the catch below reports.
            Ticket ticket = ((TicketServiceImpl) ticketService).getTicket(ticketId);
            if (ticket == null){
            	getLogger().logException(lp, new Exception("Invalid Ticket ID"));
            	response.sendError(HttpURLConnection.HTTP_FORBIDDEN);
            	return;
            }  
            // Only the two tool names that sendArguments and sendJNLPFile handle are accepted; a
            // ticket made for another tool gets 403.
            if (!"JNLP".equals(ticket.getValueForParameter("ToolName")) && !"JNLPPRINT".equals(ticket.getValueForParameter("ToolName"))) {
                getLogger().logException(lp, new Exception("Ticket Id not valid"));
                response.sendError(HttpURLConnection.HTTP_FORBIDDEN);
                return;
            }
            // Both request keys must equal the values stored in the ticket; a correct ticket id
            // alone is not enough.
            if (!key1.equals(ticket.getValueForParameter("k1"))  || !key2.equals(ticket.getValueForParameter("k2"))) {
                getLogger().logException(lp, new Exception("Invalid Keys"));
                response.sendError(HttpURLConnection.HTTP_FORBIDDEN);
                return;
            }                                   
            // The query string is split over numbered ticket values read from j0 upward until the
            // first missing index, then joined: j0="DOCUMENTID=12&VER" and j1="SION=3" give
            // "DOCUMENTID=12&VERSION=3". A gap ends the read, so j2 is ignored when j1 is missing.
            StringBuffer sb = new StringBuffer();
            int stringTokenNumber = 0;
            String tokenValue = "";
            while ((tokenValue=ticket.getValueForParameter("j" + stringTokenNumber ))!= null) {
                sb.append(tokenValue);
                stringTokenNumber++;
            }
            // Pairs split on the first '=' only: "DOCUMENTID=12&FLAGS=21&X" yields DOCUMENTID→12,
            // FLAGS→21 and X→"". A pair starting with '=' has idx 0, so the whole pair becomes the
            // key, undecoded. With no j0 at all, the single empty piece maps "" to "".
            String[] split = sb.toString().split("&");
            for (String pair : split) {
                int idx = pair.indexOf("=");
                String key = idx > 0 ? URLDecoder.decode(pair.substring(0, idx), "UTF-8") : pair;
                // The value is URL-decoded, and any literal "%20" left after decoding becomes "+":
                // "a%2520b" decodes to "a%20b" and is stored as "a+b", while "a%20b" simply
                // decodes to "a b". "k=" gives an empty value.
                String value = idx > 0 && pair.length() > idx + 1 ? URLDecoder.decode(pair.substring(idx + 1), "UTF-8").replace("%20", "+")  : "";
                props.put(key, value);
            }
            // Set after parsing, so it replaces any ISJNLP value the ticket carried.
            props.put("ISJNLP", "true");
            // This is the callback made from PARAMETERURL; it returns the settings as text instead
            // of a launch file.
            if (isArgumentsRequest) {
                sendArguments(ticket.getValueForParameter("ToolName"), urlRoot, urlRootWithContext, props, response, request.getParameter("fileName"));
                return;

            }
            // Only the viewer needs the FLAGS expansion here; the print tool gets URLROOT inside
            // sendJNLPFile. The branch above returns before this point, so addProperties runs once
            // per map.
            if ("JNLP".equals(ticket.getValueForParameter("ToolName")))
                addProperties(urlRootWithContext, props);
            sendJNLPFile(ticket.getValueForParameter("ToolName"), urlRoot, urlRootWithContext, props, response, request.getParameter("fileName"));
            return;
        } catch (Throwable ex) {
            getLogger().logException(lp, ex);
            reportThrowable(ex, lp, response);
       } finally {
            phaseEvent.stop(token);
            getLogger().exiting(lp);
        }
    }

    /**
     * Serialises props as key=value lines for a launched client reading PARAMETERURL. forDownload
     * is true only when the caller gave no fileName, and the default name follows the tool; for
     * any other tool fileName stays null and this method writes nothing.
     */
    private void sendArguments(String tool, String urlRoot, String urlRootWithContext, Map<String, String> props, HttpServletResponse response, String fileName) throws Exception {
        boolean forDownload = false;
        if (fileName == null || fileName.length() == 0) {
            forDownload = true;
            if ("JNLP".equals(tool))
                fileName = "viewer.properties";
            else if ("JNLPPRINT".equals(tool))
                fileName = "print.properties";
        }

        // Viewer URLs are built on the root with context path, while the print branch below gets
        // URLROOT as the bare scheme root without the context.
        if ("JNLP".equals(tool)) {
            addProperties(urlRootWithContext, props);
            byte[] jnlpBytes = getApplicationArguments(props);
            InputStream streamDoc = new ByteArrayInputStream(jnlpBytes);
            HttpDownloader.sendFileWithCaching(response, false, forDownload, fileName, "text/plain", streamDoc, null, true);
        } else if ("JNLPPRINT".equals(tool)) {
            props.put("URLROOT", urlRoot);
            byte[] jnlpBytes = getApplicationArguments(props);
            InputStream streamDoc = new ByteArrayInputStream(jnlpBytes);
            HttpDownloader.sendFileWithCaching(response, false, forDownload, fileName, "text/plain", streamDoc, null, true);
        }
    }

    /**
     * Same naming rule as sendArguments but with .jnlp defaults and the launch-file content type.
     * On the driver path props holds only PARAMETERURL, plus URLROOT for print.
     */
    private void sendJNLPFile(String tool, String urlRoot, String urlRootWithContext, Map<String, String> props, HttpServletResponse response, String fileName) throws Exception {
        boolean forDownload= false;
        if (fileName == null || fileName.length() == 0) {
            forDownload = true;
            if ("JNLP".equals(tool)) 
                fileName = "viewer.jnlp";
            else if ("JNLPPRINT".equals(tool)) 
                fileName = "print.jnlp";
        }
        if ("JNLP".equals(tool)) {
            // urlRootWithContext becomes the codebase root, so jars load from the configured root,
            // then the context path, then /lib/ipm-viewer-applet.
            byte[] jnlpBytes = getApplicationJnlpForAdvancedViewer(urlRootWithContext, props);
            InputStream streamDoc = new ByteArrayInputStream(jnlpBytes);
            HttpDownloader.sendFileWithCaching(response, false, forDownload, fileName, "application/x-java-jnlp-file", streamDoc, null, true);
        } else if ("JNLPPRINT".equals(tool)) {
            props.put("URLROOT", urlRoot);
            byte[] jnlpBytes = getApplicationJnlpForPrintApplet(urlRootWithContext, props);
            InputStream streamDoc = new ByteArrayInputStream(jnlpBytes);
            HttpDownloader.sendFileWithCaching(response, false, forDownload, fileName, "application/x-java-jnlp-file", streamDoc, null, true);
        }
    }


    /**
     * Combines the FLAGS expansion of addProperties with an applet-style launch file in which
     * props become param elements inside applet-desc. Here TENANT_NAME gets + "", so a null tenant
     * name is written as the text null.
     */
    private byte[] getAppletJnlpForAdvancedViewer(String urlRoot, Map<String,String> props) throws ImagingException {
        IpmSystemConfig ipmSystemConfig = new IpmSystemConfig();
        // A missing FLAGS makes parseInt(null) throw NumberFormatException. FLAGS is removed so
        // the raw number is not emitted as a parameter.
        int flags = Integer.parseInt(props.get("FLAGS"));
        props.remove("FLAGS");
        boolean isAlta = (flags & IS_ALTA) != 0;
        boolean isNew  = (flags & IS_NEW ) != 0;
        boolean canAnnotate = (flags & CAN_ANNOTATE) != 0;
        boolean canModifyAnnotations = (flags & CAN_MODIFY_ANNOTATIONS) != 0;
        boolean isLatestVer = (flags & ISLATESTVER) != 0;            
        boolean canLock = (flags & CANLOCK) != 0;
        boolean isAudited = (flags & IS_AUDITED) != 0;
        String ColorVal_toolbar = isAlta ? "172,197,210" : "255,255,255"; // blue for Alta else white
        String ColorVal_surface = isAlta ? "222,234,246" : "240,240,240"; // blue for Alta else light grey
        String documentId = props.get("DOCUMENTID");
        String version = props.get("VERSION");
        // Version "3" gives "&amp;version=3" after the document id, already written as the XML
        // entity; null, "" or "0" add nothing, so the URLs name the document without a version.
        String verStr = (version==null || "0".equals(version) || version.length()==0) ? "" : "&amp;version="+version;

        props.put("COLORVAL_TOOLBAR_COLOR",ColorVal_toolbar);
        props.put("COLORVAL_SURFACE_COLOR", ColorVal_surface);
        props.put("COLORVAL_SURFACE_PAGE_SHADOW_COLOR", "99,142,187");//Hard coded for IPM
        props.put("IMAGINGDOCIMPL", "oracle.imaging.rendering.surfaces.session.ImagingDocumentImpl");
        props.put("DOCSTORENAME", "oracle.imaging.rendering.surfaces.session.ImagingDocumentStore");
        props.put("SHOWPRINT", "false");
        props.put("DOCPROVIDERCODE", "IPM");
        props.put("SHOWLOCALFILEOPEN", "false");
        // With flags 17 (16+1) the document is new, so the read URLs are empty, only
        // CREATEDOCUMENTURL is set, and ANNOTATIONSTOREURL is the bare setAnnotations path with no
        // query.
        props.put("PINGPHASEURL", (isNew) ? "" : urlRoot + "/renderimage/pingServer?documentId=" + documentId + verStr);
        props.put("DOCUMENTURL", (isNew) ? "" : urlRoot + "/renderimage/export?documentId=" + documentId + verStr + "&amp;annotations=false&amp;color=true&amp;format=ORIGINALORTIFF");
        props.put("CREATEDOCUMENTURL", (isNew) ? urlRoot + "/uploaddocument/createdocument" : "");
        props.put("ANNOTATIONSURL", (isNew) ? "" : urlRoot + "/annotations/getAnnotations?documentId="+ documentId + verStr);
        props.put("DOCUMENTINFORMATIONURL", (isNew) ? "" : urlRoot + "/annotations/getDocumentInformation?documentId="+ documentId + verStr);
        props.put("ANNOTATIONSTOREURL", (canAnnotate) ? (urlRoot + "/annotations/setAnnotations" + ((isNew) ? "" : "?documentId=" + documentId + verStr )) : "" );
        props.put("CAN_MODIFY_ANNOTATIONS", Boolean.toString(canModifyAnnotations));
        props.put("ISLATESTVER", Boolean.toString(isLatestVer));
        props.put("CANLOCK", Boolean.toString(canLock));
        props.put("AUDIT_STATUS", Boolean.toString(isAudited));
        //Call ipmSystemConfig to get the necessary property values
        props.put("TENANT_NAME", ipmSystemConfig.getImagingTenantName() + "");
        props.put("PREFERRED_DPI", getPreferredDPI(ipmSystemConfig) + "");        
        
        // Version "3" with document "12" gives "3_12"; null or "0" keeps "12". This runs after the
        // URLs above, which still used the plain id.
        props.put("DOCUMENTID",(version == null||version.equals("0"))? documentId: version+'_'+documentId);
        props.put("VERSION",version);
        props.put("URLROOT",urlRoot);
        
        String jnlpString = 
            "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
            "<jnlp spec=\"1.0+\" \n" +
            "        codebase=\"" + urlRoot + "/lib/ipm-viewer-applet" + "\">\n" +
            "    <information>\n" +
            "        <title>Oracle Imaging Viewer</title>\n" +
            "        <vendor>Oracle</vendor>\n" + 
            "    </information>\n"+
            "	<security>\n" +
            "      <all-permissions/>\n" +
            "    </security>\n" +
            "    <resources>\n" +
            "        <!-- Application Resources -->\n" +
            "        <j2se version=\"1.7+\"\n" + 
            "              href=\"http://java.sun.com/products/autodl/j2se\"/>\n" +
            "		<jar href=\"ordim.jar\"/>\n" +
            "		<jar href=\"ordmis.jar\"/>\n" +
            "		<jar href=\"jai_codec.jar\"/>\n" +            
            "		<jar href=\"external-annots.jar\"/>\n" +
            "		<jar href=\"imaging-common.jar\"/>\n" +
            "		<jar href=\"imaging-client.jar\"/>\n" +
            "		<jar href=\"imaging-rendering.jar\"/>\n" +
            "		<jar href=\"imaging-viewer-applet.jar\"/>\n" +
            "		<jar href=\"imaging-viewer-applet-ipm-repos.jar\"/>\n" +
            "    </resources>\n" +
            "    <applet-desc\n" +
            "         name=\"Oracle Imaging Viewer\"\n" + 
            "         main-class=\"oracle.imaging.ui.applets.Viewer\" width=\"75%\" height=\"80%\">\n" + 
            "		 \n" +
            getAppletParamsString(props) +  /* dynamic part */
            "\n" +
            "     </applet-desc>\n" + 
            "     <update check=\"always\" policy=\"always\"/>\n" +
            "</jnlp>\n";

        return jnlpString.getBytes();
    }

    /**
     * Expands the parsed props in place into the viewer's settings. It must run at most once per
     * map: the first call removes FLAGS, so a second parseInt(null) would throw. Unlike the applet
     * variant, a null tenant name is stored as null.
     */
    private void addProperties(String urlRoot, Map<String,String> props) throws ImagingException {
        IpmSystemConfig ipmSystemConfig = new IpmSystemConfig();
        // FLAGS comes from the ticket's query string; a missing or non-numeric value throws here
        // and the request ends in reportThrowable.
        int flags = Integer.parseInt(props.get("FLAGS"));
        props.remove("FLAGS");
        boolean isAlta = (flags & IS_ALTA) != 0;
        boolean isNew  = (flags & IS_NEW ) != 0;
        boolean canAnnotate = (flags & CAN_ANNOTATE) != 0;
        boolean canModifyAnnotations = (flags & CAN_MODIFY_ANNOTATIONS) != 0;
        boolean isLatestVer = (flags & ISLATESTVER) != 0;            
        boolean canLock = (flags & CANLOCK) != 0;
        boolean isAudited = (flags & IS_AUDITED) != 0;
        String ColorVal_toolbar = isAlta ? "172,197,210" : "255,255,255"; // blue for Alta else white
        String ColorVal_surface = isAlta ? "222,234,246" : "240,240,240"; // blue for Alta else light grey
        String documentId = props.get("DOCUMENTID");
        String version = props.get("VERSION");
        // Same rule as above: the suffix is empty for a null, empty or "0" version, so the URLs
        // then address the unversioned document.
        String verStr = (version==null || "0".equals(version) || version.length()==0) ? "" : "&version="+version;

        props.put("COLORVAL_TOOLBAR_COLOR",ColorVal_toolbar);
        props.put("COLORVAL_SURFACE_COLOR", ColorVal_surface);
        props.put("COLORVAL_SURFACE_PAGE_SHADOW_COLOR", "99,142,187");//Hard coded for IPM
        props.put("IMAGINGDOCIMPL", "oracle.imaging.rendering.surfaces.session.ImagingDocumentImpl");
        props.put("DOCSTORENAME", "oracle.imaging.rendering.surfaces.session.ImagingDocumentStore");
        props.put("SHOWPRINT", "false");
        props.put("DOCPROVIDERCODE", "IPM");
        props.put("SHOWLOCALFILEOPEN", "false");
        // For a new document every read URL is empty, because there is nothing on the server to
        // fetch yet.
        props.put("PINGPHASEURL", (isNew) ? "" : urlRoot + "/renderimage/pingServer?documentId=" + documentId + verStr);
        props.put("DOCUMENTURL", (isNew) ? "" : urlRoot + "/renderimage/export?documentId=" + documentId + verStr + "&annotations=false&color=true&format=ORIGINALORTIFF");
        props.put("CREATEDOCUMENTURL", (isNew) ? urlRoot + "/uploaddocument/createdocument" : "");
        props.put("ANNOTATIONSURL", (isNew) ? "" : urlRoot + "/annotations/getAnnotations?documentId="+ documentId + verStr);
        props.put("DOCUMENTINFORMATIONURL", (isNew) ? "" : urlRoot + "/annotations/getDocumentInformation?documentId="+ documentId + verStr);
        // Depends on canAnnotate alone: without bit 16 the store URL is empty whatever else is
        // set, and for a new document the query is dropped.
        props.put("ANNOTATIONSTOREURL", (canAnnotate) ? (urlRoot + "/annotations/setAnnotations" + ((isNew) ? "" : "?documentId=" + documentId + verStr )) : "" );
        props.put("CAN_MODIFY_ANNOTATIONS", Boolean.toString(canModifyAnnotations));
        props.put("ISLATESTVER", Boolean.toString(isLatestVer));
        props.put("CANLOCK", Boolean.toString(canLock));
        props.put("AUDIT_STATUS", Boolean.toString(isAudited));
        //Call ipmSystemConfig to get the necessary property values
        props.put("TENANT_NAME", ipmSystemConfig.getImagingTenantName() );
        // getPreferredDPI turns a config failure into 0 before rounding to a supported value, so
        // this entry is always a number.
        props.put("PREFERRED_DPI", getPreferredDPI(ipmSystemConfig) + "");        
        
        // Overwrites the parsed DOCUMENTID only after the URLs above used the plain id: version
        // "3" and id "12" become "3_12".
        props.put("DOCUMENTID", verStr.isEmpty() ? documentId : version+'_'+documentId);
        props.put("VERSION",version);
        props.put("URLROOT",urlRoot);
        
    }
    
    /**
     * Launch file for the viewer as a desktop application: JNLPViewer is the main class and each
     * prop becomes an escaped key=value argument element. Updates are checked in the background.
     */
    private byte[] getApplicationJnlpForAdvancedViewer(String urlRoot, Map<String,String> props) throws ImagingException {
        String jnlpString = 
            "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
            "<jnlp spec=\"1.0+\" \n" +
            "        codebase=\"" + urlRoot + "/lib/ipm-viewer-applet" + "\">\n" +
            "    <information>\n" +
            "        <title>Oracle Imaging Viewer</title>\n" +
            "        <vendor>Oracle</vendor>\n" + 
            "    </information>\n"+
            "	<security>\n" +
            "      <all-permissions/>\n" +
            "    </security>\n" +
            "    <resources>\n" +
            "        <!-- Application Resources -->\n" +
            "        <j2se version=\"1.7+\"\n" + 
            "              java-vm-args=\"-XX:+IgnoreUnrecognizedVMOptions --add-modules=java.se.ee\" href=\"http://java.sun.com/products/autodl/j2se\"/>\n" +
            "		<jar href=\"ordim.jar\"/>\n" +
            "		<jar href=\"ordmis.jar\"/>\n" +
            "		<jar href=\"jai_codec.jar\"/>\n" +
            "		<jar href=\"external-annots.jar\"/>\n" +
            "		<jar href=\"imaging-common.jar\"/>\n" +
            "		<jar href=\"imaging-client.jar\"/>\n" +
            "		<jar href=\"imaging-rendering.jar\"/>\n" +
            "		<jar href=\"imaging-viewer-applet.jar\"/>\n" +
            "		<jar href=\"imaging-viewer-applet-ipm-repos.jar\"/>\n" +
            "    </resources>\n" +
            "    <application-desc\n" +
            "         main-class=\"oracle.imaging.ui.applets.JNLPViewer\">\n" + 
            "		 \n" +
            getApplicationParamsString(props) +  /* dynamic part */
            "\n" +
            "     </application-desc>\n" + 
            "     <update check=\"background\" policy=\"always\"/>\n" +
            "</jnlp>\n";

        return jnlpString.getBytes(StandardCharsets.UTF_8);
    }



    /**
     * Applet-style print launch file: props become param elements, and only the print jar is
     * listed in resources.
     */
    private byte[] getAppletJnlpForPrintApplet(String urlRoot, Map<String,String> props) throws ImagingException {
        String jnlpString = 
            "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
            "<jnlp spec=\"1.0+\" \n" +
            "        codebase=\"" + urlRoot + "/lib/ipm-viewer-applet" + "\">\n" +
            "    <information>\n" +
            "        <title>Oracle Imaging Print Applet</title>\n" +
            "        <vendor>Oracle</vendor>\n" + 
            "    </information>\n"+
            "	<security>\n" +
            "      <all-permissions/>\n" +
            "    </security>\n" +
            "    <resources>\n" +
            "        <!-- Application Resources -->\n" +
            "        <j2se version=\"1.7+\"\n" + 
            "              href=\"http://java.sun.com/products/autodl/j2se\"/>\n" +
            "		<jar href=\"imaging-print-applet.jar\"/>\n" +
            "    </resources>\n" +
            "    <applet-desc\n" +
            "         name=\"Oracle Imaging Print Applet\"\n" + 
            "         main-class=\"oracle.imaging.ui.applets.print.PrintApplet\" width=\"425\" height=\"305\">\n" + 
            "		 \n" +
            getAppletParamsString(props) +  /* dynamic part */
            "\n" +
            "     </applet-desc>\n" + 
            "     <update check=\"always\" policy=\"always\"/>\n" +
            "</jnlp>\n";

        return jnlpString.getBytes();
    }

    /**
     * Application-style print launch file, as used by sendJNLPFile: JNLPPrintApplet is the main
     * class, and props, including URLROOT, are passed as argument elements.
     */
    private byte[] getApplicationJnlpForPrintApplet(String urlRoot, Map<String,String> props) throws ImagingException {
        String jnlpString =
            "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                    "<jnlp spec=\"1.0+\" \n" +
                    "        codebase=\"" + urlRoot + "/lib/ipm-viewer-applet" + "\">\n" +
                    "    <information>\n" +
                    "        <title>Oracle Imaging Print Applet</title>\n" +
                    "        <vendor>Oracle</vendor>\n" +
                    "    </information>\n"+
                    "	<security>\n" +
                    "      <all-permissions/>\n" +
                    "    </security>\n" +
                    "    <resources>\n" +
                    "        <!-- Application Resources -->\n" +
                    "        <j2se version=\"1.7+\"\n" +
                    "              href=\"http://java.sun.com/products/autodl/j2se\"/>\n" +
                    "		<jar href=\"imaging-print-applet.jar\"/>\n" +
                    "    </resources>\n" +
                    "    <application-desc\n" +
                    "         main-class=\"oracle.imaging.ui.applets.print.JNLPPrintApplet\">\n" +
                    "		 \n" +
                    getApplicationParamsString(props) +  /* dynamic part */
                    "\n" +
                    "     </application-desc>\n" +
                    "     <update check=\"background\" policy=\"always\"/>\n" +
                    "</jnlp>\n";

        return jnlpString.getBytes(StandardCharsets.UTF_8);
    }


    /**
     * One line per entry in the HashMap's unordered iteration, with keys and values written raw,
     * unlike the XML forms; a null value prints as null.
     */
    private byte[] getApplicationArguments(Map<String,String> props) throws ImagingException {
        StringBuffer returnVal = new StringBuffer();
        for (Object key : props.keySet()) {
            returnVal.append(key + "=" + props.get(key) + "\n");
        }
        return returnVal.toString().getBytes(StandardCharsets.UTF_8);
    }
    
    /**
     * Builds the callback path that handleJnlp appends to the context root: it matches
     * requestIsJnlp and sets arguments, so the callback takes the sendArguments branch. URLEncoder
     * writes a space as "+", which is replaced with "%20": "a b" becomes "a%20b".
     */
    private String getJnlpParametersURL(String key1, String key2, String ticketId) {         
         try {
             StringBuffer sb = new StringBuffer("/jnlp/getJnlp");
             sb.append("?k1=" +URLEncoder.encode(key1+"", "UTF-8").replace("+", "%20"));
             sb.append("&k2=" + URLEncoder.encode(key2+"", "UTF-8").replace("+", "%20"));
             sb.append("&k3=" + URLEncoder.encode(ticketId+"", "UTF-8").replace("+", "%20"));
             sb.append("&arguments=" +URLEncoder.encode("true", "UTF-8").replace("+", "%20"));
                         
             return (sb.toString());                                
         } catch (Exception e){
             return "";
         } 
    }

    /**
     * A failed config read becomes 0, and every value, including 0, is mapped through
     * getClosestSupportedDPIValue.
     */
    public int getPreferredDPI(IpmSystemConfig ipmSystemConfig) {
        int dpi;
        try {
            dpi = ipmSystemConfig.getViewerPreferredDPI();
        } catch (ImagingException e) {
            dpi = 0;
        }
        return OutputFormatSpec.getClosestSupportedDPIValue(dpi);
    }

    /**
     * Each entry becomes a param element with its name and value escaped separately;
     * String.valueOf turns a null value into the text null before escaping.
     */
    private String getAppletParamsString(Map appletParams) {
        StringBuffer returnVal = new StringBuffer();
        for (Object key : appletParams.keySet()) {
            returnVal.append("\t\t\t <param name=\"" + escapeXml(String.valueOf(key))+ "\" value=\"" + escapeXml(String.valueOf(appletParams.get(key))) + "\"/> \n");
        }
        return returnVal.toString();
    }

    /**
     * Key and value are escaped separately and joined with '=' inside one argument element, so a
     * '=' inside a key cannot be told apart from the separator.
     */
    private String getApplicationParamsString(Map appletParams) {
        StringBuffer returnVal = new StringBuffer();
        for (Object key : appletParams.keySet()) {
            returnVal.append("\t\t\t <argument>" + escapeXml(String.valueOf(key))+ "=" + escapeXml(String.valueOf(appletParams.get(key))) + "</argument> \n");
        }
        return returnVal.toString();
    }

    /**
     * '&' is replaced first so the entities added by later steps are not escaped again: a<"b"
     * becomes a&lt;&quot;b&quot;.
     */
    private String escapeXml(String value) {
        if (value == null) return "";
        
        String escaped = value;
        escaped = escaped.replace("&", "&amp;");
        escaped = escaped.replace("<", "&lt;");
        escaped = escaped.replace(">", "&gt;");
        escaped = escaped.replace("\"", "&quot;");
        escaped = escaped.replace("'", "&apos;");
        
        return escaped;
    }
    /**
     * Picks the HTTPS or HTTP root from ServerInfo by the request's scheme, with no fallback to
     * the other scheme. An empty or missing entry throws ImagingException with key TCM-00033.
     */
    private String getTrustedUrlRoot(HttpServletRequest request) throws ImagingException {
        ServerInfo serverInfo = ServerInfo.getServerInfo();
        if (request.isSecure()) {
            String httpsUrl = serverInfo.getHttpsUrl();
            if ((httpsUrl != null) && (httpsUrl.length() > 0)) {
                return httpsUrl;
            }
        } else {
            String httpUrl = serverInfo.getHttpUrl();
            if ((httpUrl != null) && (httpUrl.length() > 0)) {
                return httpUrl;
            }
        }
        // If no trusted URL in config
        throw new ImagingException(SessionContext.getUserLocale(), "TCM-00033", new String[0]);        
    }
    /**
     * The servlet's doGet routine.
     * 
     * @param request The servlet request.
     * @param response The servlet response.
     */
    @Override
    protected void doGet(final HttpServletRequest request,
                         final HttpServletResponse response) {
        getLogger().logEnteringMethod("doGet");

        // An empty or missing path returns with no status or body set by this method.
        String requestPath = ImagingServlet.getRequestPathInfo(request);
        if ((null == requestPath) || (0 >= requestPath.length())) {
            return;
        } else  if (requestIsJnlp(requestPath)) {
            try {
                handleJnlp(request,response);
            } catch (final UnsupportedEncodingException e) {
                try {
                    response.sendError(HttpURLConnection.HTTP_INTERNAL_ERROR);
                } catch (final IOException e1) {
                }
            }
        } else {
            // Any path not ending in getJnlp gets HTTP 400.
            try {
                response.sendError(HttpURLConnection.HTTP_BAD_REQUEST);
            } catch (final IOException e) {
            }
        }
    }

    /**
     * The servlet's doPost routine.
     * 
     * @param request The servlet request.
     * @param response The servlet response.
     */
    @Override
    protected void doPost(final HttpServletRequest request,
                          final HttpServletResponse response) {
        // Every POST is refused with 403; only GET reaches handleJnlp.
        try {
            response.sendError(HttpURLConnection.HTTP_FORBIDDEN);
        } catch (final IOException e) {
        }
    }
    
    
}
