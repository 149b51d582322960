package oracle.imaging.bpel.utils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.imaging.ImagingException;
import oracle.imaging.bpel.BpelComposite;
import oracle.imaging.common.logging.IpmLogger;
import oracle.imaging.config.IpmSystemConfig;
import oracle.imaging.session.SessionContext;
import oracle.j2ee.ws.saaj.util.mtom.BASE64Encoder;
import oracle.j2ee.ws.wsil.Abstract;
import oracle.j2ee.ws.wsil.Description;
import oracle.j2ee.ws.wsil.Inspection;
import oracle.j2ee.ws.wsil.Link;
import oracle.j2ee.ws.wsil.Name;
import oracle.j2ee.ws.wsil.Service;
import oracle.j2ee.ws.wsil.WSILException;
import oracle.j2ee.ws.wsil.WSILReader;

public class WsilParser
{
    /**
     * Captures the two path segments after "/services/", so a WSDL location ending in
     * "/soa-infra/services/default/MyComp/svc?WSDL" yields "default/MyComp". Because the leading
     * ".*" is greedy, the last "/services/" that is followed by two segments wins.
     */
    static final Pattern compositeDNpattern = Pattern.compile(".*/services/([^/]*/[^/]*).*");

    /**
     * Root location, read only when getComposites runs. The constructor stores it without
     * validating or opening anything.
     */
    private String wsilUrl;
    /**
     * The username and password are sent with every HTTP request, including requests for links
     * found in nested WSIL documents.
     */
    private String username;
    private String password;

    /**
     * Optional logger. While it is null, log does nothing.
     */
    private IpmLogger logger;


    /**
     * @param aWsilUrl
     *            - Can either be a local path, remote path(http://...) or even a remote file system
    * (file://...).
     * @param aUserName
     * @param aPassword
     */
    public WsilParser(String aWsilUrl, String aUserName, String aPassword)
    {
        username = aUserName;
        password = aPassword;
        wsilUrl = aWsilUrl;        
    }

    public void setLogger(IpmLogger logger)
    {
        this.logger = logger;
    }

    /**
     * Re-reads the whole WSIL tree on every call. The root stream is closed in the finally block
     * and any close failure is swallowed, so only errors from opening or parsing reach the caller.
     */
    public List<BpelComposite> getComposites() throws ImagingException
    {
        List<BpelComposite> composites = new ArrayList<BpelComposite>();

        InputStream stream = null;
        try
        {
            stream = getStream(this.wsilUrl, username, password);
            followLinks(stream, composites);
        }
        finally
        {
            try
            {
                if (stream != null)
                {
                    stream.close();
                }
            }
            catch (Exception e)
            {
            }
        }

        return composites;
    }


    private void followLinks(InputStream stream, List<BpelComposite> composites) throws ImagingException
    {
        // Whether the root is an HTTP location decides whether the first document may lead to
        // non-HTTP links.
        followLinks(stream, isHttpPath(this.wsilUrl), composites);
    }

    /**
     * Recursive step. All composites from linked documents are collected first. Only then are this
     * document's services scanned, so a DN found both here and in a child document ends up in a
     * single composite.
     */
    @SuppressWarnings("unchecked")
    private void followLinks(InputStream stream, boolean remoteSource, List<BpelComposite> composites) throws ImagingException
    {
        Inspection ins = readWsil(stream);
        List links = ins.getLinks();

        for (Object linkItem: links)
        {
            Link link = (Link)linkItem;
            if (isWislLink(link))
            {
                if (remoteSource && !isHttpPath(link.getLocation()))
                {
                    log("Skipping non-HTTP Link from remote WSIL: " + link.getLocation());
                    continue;
                }
                log("Following Link: " + link.getLocation());
                InputStream linkStream = null;
                try
                {
                    linkStream = getStream(link.getLocation(), username, password);                    
                    followLinks(linkStream, isHttpPath(link.getLocation()), composites);
                }
                finally
                {
                    try
                    {
                        if (linkStream != null)
                        {
                            linkStream.close();
                        }
                    }
                    catch (Exception e)
                    {
                    }
                }

            }
        }

        List services = ins.getServices();
        for (Object svcItem: services)
        {
            Service service = (Service)svcItem;
            if (isWorkflowService(service))
            {
                List descs = service.getDescriptions();
                
                for (Object descItem: descs)
                {
                    Description desc = (Description)descItem;
                    if (isWsdlLink(desc))
                    {
                        String wsdl = desc.getLocation();
                        // getStringDN returns null when the WSDL location has no "/services/x/y"
                        // part, and such descriptions are ignored.
                        String stringDN = getStringDN(wsdl);
                        if (stringDN != null)
                        {
                            log("Found Composite StringDN: " + stringDN + " WSDL: " + wsdl);
                            BpelComposite composite = null;
                            // A linear search by DN. It makes repeated DNs, whether from several
                            // services in this document or from nested documents, merge into the
                            // existing composite instead of creating a duplicate.
                            for(BpelComposite c : composites)
                            {
                                if (c.getCompositeDn().equals(stringDN))
                                {
                                    composite = c;
                                    break;
                                }
                            }
                            if (composite == null)
                            {
                                composite = new BpelComposite(stringDN, true);
                                composite.setServices(getServices(service, stringDN, wsdl));
                                composites.add(composite);
                            }
                            else
                            {
                                // Adds this service's entry to the composite that was already
                                // found, so a composite with two matching services ends up listing
                                // both.
                                composite.getServices().addAll(getServices(service, stringDN, wsdl));
                            }
                        }
                    }
                }
            }
        }
    }

    private static boolean isWislLink(Link link)
    {
        // A link counts as a nested WSIL only when its referenced namespace ends with
        // "/inspection/". Other links are neither fetched nor recursed into.
        return link.getReferencedNamespace().endsWith("/inspection/");
    }

    /**
     * Returns true only when the abstracts include both "Application: soa-infra" (case ignored)
     * and a value starting with "partition:" (case ignored). Their order does not matter, and an
     * empty abstract list gives false.
     */
    private static boolean isWorkflowService(Service service)
    {
        boolean soaInfraApplication = false;
        boolean partition = false;

        List abstracts = service.getAbstracts();
        for (Object absItem: abstracts)
        {
            Abstract abs = (Abstract)absItem;
            if (abs.getValue().equalsIgnoreCase("Application: soa-infra"))
            {
                soaInfraApplication = true;
            }
            else if (abs.getValue().toLowerCase(Locale.US).startsWith("partition:"))
            {
                partition = true;
            }
        }

        return (soaInfraApplication && partition);
    }

    private static boolean isWsdlLink(Description desc)
    {
        // Only descriptions whose referenced namespace ends with "/wsdl/" are treated as WSDL
        // locations that can carry a composite DN.
        return desc.getReferencedNamespace().endsWith("/wsdl/");
    }

    private static String getStringDN(String wsdlUrl)
    {
        String stringDN = null;

        Matcher matcher = compositeDNpattern.matcher(wsdlUrl);
        if (matcher.matches())
        {
            stringDN = matcher.group(1);
            // A DN without a revision marker gets "!Default" appended. For example,
            // "default/MyComp" becomes "default/MyComp!Default", while "default/MyComp!1.0" is
            // left unchanged. This keeps DNs comparable in the duplicate search.
            if (!stringDN.contains("!"))
            {
                stringDN = stringDN + "!Default";
            }
        }
        return stringDN;
    }

    @SuppressWarnings("unchecked")
    private List<BpelComposite.Service> getServices(Service wsilService, String compositeDN, String wsdl)
    {
        // Uses only the first Name, so the WSIL service must declare at least one name.
        String name = ((Name)wsilService.getNames().get(0)).getValue();

        // Always returns a single-element list, which lets callers either set it or append it as a
        // whole.
        List<BpelComposite.Service> services = new ArrayList<BpelComposite.Service>();
        BpelComposite.Service service = new BpelComposite.Service(compositeDN, name, wsdl);
        services.add(service);

        return services;
    }

    private void log(String msg)
    {
        if (logger != null)
        {
            // Messages are logged at Level.FINE, so they only show when the logger lets fine-level
            // output through.
            logger.log(Level.FINE, msg);
        }
    }


    /**
     * Parses the stream into an Inspection without closing it; the caller still owns the stream.
     * Read failures and WSIL parse failures are both turned into the same "TCM-09030"
     * ImagingException in the user's locale.
     */
    public static Inspection readWsil(InputStream wsilStream) throws ImagingException
    {
        WSILReader reader = new WSILReader();


        Inspection ins = null;
        try
        {
            ins = reader.readWSIL(wsilStream);
        }
        catch (IOException e)
        {
            throw new ImagingException(SessionContext.getUserLocale(), e, "TCM-09030");
        }
        catch (WSILException e)
        {
            throw new ImagingException(SessionContext.getUserLocale(), e, "TCM-09030");
        }

        return ins;
    }

    public static InputStream getStream(String wsilPath, String username, String password) throws ImagingException
    {
        InputStream stream = null;

        if (isHttpPath(wsilPath))
        {
            try
            {
                URL wsil = getNormalizedHttpUrl(wsilPath);
                // The host is checked before openConnection, so a rejected host is never
                // contacted.
                validateAllowedWsilHost(wsil);

                URLConnection connection = wsil.openConnection();
                if (connection instanceof HttpURLConnection)
                {
                    // Only the validated host is contacted; redirects are not followed.
                    ((HttpURLConnection)connection).setInstanceFollowRedirects(false);
                }
                // The Basic credential is the Base64 encoding of "username:password", built from
                // the platform default charset. A null username or password becomes the text
                // "null" through string concatenation.
                String userPassword = username + ":" + password;
                String encoding = new BASE64Encoder().encode(userPassword.getBytes());
                connection.addRequestProperty("Authorization", "Basic " + encoding);
                stream = connection.getInputStream();
            }
            catch (MalformedURLException e)
            {
                throw new ImagingException(SessionContext.getUserLocale(), e, "TCM-09030");
            }
            catch (IOException e)
            {
                throw new ImagingException(SessionContext.getUserLocale(), e, "TCM-09030");
            }
        }
        else
        {
            try
            {
                if (wsilPath.toLowerCase(Locale.US).startsWith("file://"))
                {
                    wsilPath = wsilPath.substring(7);
                }
                stream = new FileInputStream(wsilPath);
            }
            catch (FileNotFoundException e)
            {
                throw new ImagingException(SessionContext.getUserLocale(), e, "TCM-09030");
            }
        }

        return stream;
    }

    /**
     * Null gives false. Only the http and https prefixes count, case ignored.
     */
    private static boolean isHttpPath(String wsilPath)
    {
        if (wsilPath == null)
        {
            return false;
        }

        String lowerPath = wsilPath.toLowerCase(Locale.US);
        return lowerPath.startsWith("http://") || lowerPath.startsWith("https://");
    }

    /**
     * Rebuilds the URL through the multi-argument URI constructor, which quotes characters that
     * are illegal in a URI (a space in the path becomes %20) and drops any fragment, because null
     * is passed for it. Both parse failures are wrapped as "TCM-09030".
     */
    private static URL getNormalizedHttpUrl(String wsilPath) throws ImagingException
    {
        try
        {
            URL wsil = new URL(wsilPath);
            String path = wsil.getPath();
            try
            {
                // A path that is already a legal escaped URI path is decoded first, so its
                // escapes are not quoted a second time.
                path = new URI(path).getPath();
            }
            catch (URISyntaxException e)
            {
            }
            URI wsilUri = new URI(wsil.getProtocol(), wsil.getUserInfo(),
                    wsil.getHost(), wsil.getPort(), path, wsil.getQuery(), null);
            return wsilUri.toURL();
        }
        catch (MalformedURLException e)
        {
            throw new ImagingException(SessionContext.getUserLocale(), e, "TCM-09030");
        }
        catch (URISyntaxException e)
        {
            throw new ImagingException(SessionContext.getUserLocale(), e, "TCM-09030");
        }
    }

    /**
     * Rejects a URL with an empty host, using "TCM-09039" with the URL and the setting name as
     * arguments. Without a configured allow list, the host is resolved and refused if any of its
     * addresses is of a local type. With an allow list, the host must match one of its entries
     * instead.
     */
    private static void validateAllowedWsilHost(URL wsil) throws ImagingException
    {
        String host = wsil.getHost();
        if (host == null || host.length() == 0)
        {
            throw new ImagingException(SessionContext.getUserLocale(), "TCM-09039",
                    new String[] { wsil.toString(), getBpelWsilAllowedHostsMBeanName() });
        }

        String allowedHosts = new IpmSystemConfig().getBpelWsilAllowedHosts();
        if (allowedHosts == null || allowedHosts.trim().length() <= 0)
        {
            try
            {
                // Every resolved address is checked, so a name that resolves to one routable
                // address and one loopback address is still rejected. A name that cannot be
                // resolved fails with "TCM-09030".
                InetAddress[] addresses = InetAddress.getAllByName(host);
                for (InetAddress address : addresses)
                {
                    if (isDeniedWsilAddress(address))
                    {
                        throw new ImagingException(SessionContext.getUserLocale(), "TCM-09039",
                                new String[] { wsil.toString(), getBpelWsilAllowedHostsMBeanName() });
                    }
                }
                return;
            }
            catch (UnknownHostException e)
            {
                throw new ImagingException(SessionContext.getUserLocale(), e, "TCM-09030");
            }
        }

        // Once an allow list is configured, the address-type checks above are not applied; passing
        // depends only on matching an entry.
        if (!isAllowedWsilHost(wsil, allowedHosts))
        {
            throw new ImagingException(SessionContext.getUserLocale(), "TCM-09039",
                    new String[] { wsil.toString(), getBpelWsilAllowedHostsMBeanName() });
        }
    }

    private static boolean isAllowedWsilHost(URL wsil, String allowedHosts)
    {
        // Entries are comma-separated, such as "soahost:8001, *.corp.internal". Entries that
        // cannot be parsed come back as null and are skipped, and the first matching entry allows
        // the URL.
        String[] entries = allowedHosts.split(",");

        for (String entry : entries)
        {
            AllowedWsilHost allowedHost = AllowedWsilHost.parse(entry);
            if (allowedHost != null && allowedHost.matches(wsil))
            {
                return true;
            }
        }

        return false;
    }

    private static boolean isDeniedWsilAddress(InetAddress address)
    {
        return address.isAnyLocalAddress() || address.isLoopbackAddress() ||
                address.isLinkLocalAddress() || address.isMulticastAddress();
    }

    private static String getBpelWsilAllowedHostsMBeanName()
    {
        return "BpelWsilAllowedHosts";
    }

    /**
     * One parsed allow-list entry. The host is stored lowercased, a port of -1 means any port, and
     * wildcard means the host is matched as a suffix.
     */
    private static class AllowedWsilHost
    {
        private String host;
        private int port = -1;
        private boolean wildcard;

        /**
         * Accepts three forms: a full URL containing "://", whose host and port come from the URL
         * (the port is -1 when absent); a bracketed IPv6 address with an optional ":port"; or a
         * plain "host" or "host:port". Any parsing exception, such as a non-numeric port, returns
         * null so that the entry is ignored.
         */
        private static AllowedWsilHost parse(String value)
        {
            if (value == null)
            {
                return null;
            }

            String trimmedValue = value.trim();
            if (trimmedValue.length() == 0)
            {
                return null;
            }

            AllowedWsilHost allowedHost = new AllowedWsilHost();

            try
            {
                if (trimmedValue.indexOf("://") > 0)
                {
                    URL allowedUrl = new URL(trimmedValue);
                    allowedHost.host = allowedUrl.getHost();
                    allowedHost.port = allowedUrl.getPort();
                }
                else if (trimmedValue.startsWith("["))
                {
                    int closingBracket = trimmedValue.indexOf(']');
                    // indexOf gives -1 when "]" is missing and 1 for "[]". Both mean there is no
                    // host, so the entry is dropped.
                    if (closingBracket <= 1)
                    {
                        return null;
                    }
                    allowedHost.host = trimmedValue.substring(0, closingBracket + 1);

                    // Text after "]" that does not start with ":" is ignored, so "[fe80::1]x"
                    // keeps only the host.
                    if (trimmedValue.length() > closingBracket + 1 && trimmedValue.charAt(closingBracket + 1) == ':')
                    {
                        allowedHost.port = Integer.parseInt(trimmedValue.substring(closingBracket + 2));
                    }
                }
                else
                {
                    int firstColon = trimmedValue.indexOf(':');
                    int lastColon = trimmedValue.lastIndexOf(':');
                    // With no colon (-1), a leading colon, or several colons (an unbracketed IPv6
                    // address), the whole value is taken as the host with any port allowed. Only a
                    // single colon after at least one character splits off a port, as in
                    // "soahost:8001".
                    if (firstColon != lastColon || firstColon <= 0)
                    {
                        allowedHost.host = trimmedValue;
                    }
                    else
                    {
                        allowedHost.host = trimmedValue.substring(0, firstColon);
                        allowedHost.port = Integer.parseInt(trimmedValue.substring(firstColon + 1));
                    }
                }
            }
            catch (Exception e)
            {
                return null;
            }

            if (allowedHost.host == null || allowedHost.host.trim().length() == 0)
            {
                return null;
            }

            allowedHost.host = allowedHost.host.trim().toLowerCase(Locale.US);
            // "*.corp.internal" is stored as ".corp.internal" with wildcard set. It therefore
            // matches "a.corp.internal" but not "corp.internal" itself, because the leading dot is
            // kept.
            allowedHost.wildcard = allowedHost.host.startsWith("*.");
            if (allowedHost.wildcard)
            {
                allowedHost.host = allowedHost.host.substring(1);
            }

            return allowedHost;
        }

        private boolean matches(URL wsil)
        {
            String wsilHost = wsil.getHost();
            if (wsilHost == null)
            {
                return false;
            }

            wsilHost = wsilHost.toLowerCase(Locale.US);
            boolean hostMatches = wildcard ? wsilHost.endsWith(host) : wsilHost.equals(host);
            return hostMatches && (port == -1 || port == getEffectivePort(wsil));
        }
    }

    /**
     * Returns the explicit port, or the scheme's default when none is given (80 for http, 443 for
     * https).
     */
    private static int getEffectivePort(URL url)
    {
        return url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
    }
    
    
}
