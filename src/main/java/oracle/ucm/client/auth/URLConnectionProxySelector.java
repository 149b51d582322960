/*
 * Chooses the proxy for each http or https URI: a single fixed HTTP proxy, or a direct connection
 * for hosts matching a wildcard exclusion list, with each host's verdict cached. connectFailed
 * records per-host failures that select reads back. After one failure a host is handed to the
 * default selector given at construction, and after a second it goes direct. Other schemes always
 * go to that default selector, or direct when none was given. All per-host state lives in
 * concurrent sets that only grow.
 */
package oracle.ucm.client.auth;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentSkipListSet;

import oracle.ucm.dbconfig.utils.LogUtils;

/**
 * A Proxy selector for URL connections.
 * Given a http(s) URI, the selector determines the proxy server to be used based on whether
 * the given non-proxy hosts pattern matches the host in the given URI.
 * In case of I/O failure in accessing the given URI from the selected proxy server the selector reverts to the 
 * default proxy selector. 
 * 
 */
public class URLConnectionProxySelector extends ProxySelector {

    private final ProxySelector m_defaultProxySelector;

    private final String m_nonProxyHostsPattern;

    private final boolean m_nonProxyHostsInUse;

    /**
     * Lower-cased host names; these two caches spare a regex match on later calls and are filled
     * only while an exclusion pattern is in use.
     */
    private final ConcurrentSkipListSet<String> m_proxyExcludedHosts = new ConcurrentSkipListSet<String>();

    private final ConcurrentSkipListSet<String> m_proxyApplicableHosts = new ConcurrentSkipListSet<String>();

    /**
     * Failure tiers filled by connectFailed: a host enters this set on its first failure and the
     * next set on its second. Entries are never removed, so a host stays demoted for the life of
     * this selector.
     */
    private final ConcurrentSkipListSet<String> m_hostsWithInitialConnectFailure = new ConcurrentSkipListSet<String>();

    private final ConcurrentSkipListSet<String> m_hostsWithMultipleConnectFailure = new ConcurrentSkipListSet<String>();

    private final Proxy m_httpProxy;
    
    private LogUtils m_logger;

    /**
     * The proxy address is created unresolved, so its name is looked up only when a connection is
     * made.
     */
    public URLConnectionProxySelector(ProxySelector proxySelector, String proxyHost, int proxyPort, String nonProxyHosts, LogUtils ridcLogger) {
        m_defaultProxySelector = proxySelector;
        // Set the logger
        m_logger = ridcLogger;
        
        // Define the http proxy
        m_httpProxy = new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(proxyHost, proxyPort));
        log(String.format("proxy: %s:%d", proxyHost, proxyPort));

        // Compile the non-proxy hosts pattern if any
        m_nonProxyHostsInUse = (nonProxyHosts != null) && (nonProxyHosts.length() > 0);
        if (m_nonProxyHostsInUse) {
            // The pattern is lower-cased and translated: '*' becomes '.*', '.' is escaped and
            // every other character is copied, so '|' keeps its regex meaning as alternation.
            // Example: "*.internal|localhost" becomes .*\.internal|localhost.
            String nonProxyHostsLower = nonProxyHosts.toLowerCase();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < nonProxyHostsLower.length(); i++) {
                char ch = nonProxyHostsLower.charAt(i);
                switch (ch) {
                case '*':
                    sb.append(".*");
                    break;
                case '.':
                    sb.append("\\.");
                    break;
                default:
                    sb.append(ch);
                    break;
                }
            }
            m_nonProxyHostsPattern = sb.toString();
            log(String.format("non-proxy hosts regex pattern: %s", m_nonProxyHostsPattern));
        } else {
            m_nonProxyHostsPattern = null;
        }
    }

    @Override
    public List<Proxy> select(URI uri) {
        if (uri == null) {
            throw new IllegalArgumentException("URI can't be null.");
        }

        String protocol = uri.getScheme();
        String host = uri.getHost();

        if (host == null) {
            host = getHostFromAuthority(uri);
        }

        if (protocol == null || host == null) {
            throw new IllegalArgumentException("protocol = " + protocol + " host = " + host);
        }

        String hostLower = host.toLowerCase();
        boolean isHTTP = "http".equalsIgnoreCase(protocol) || "https".equalsIgnoreCase(protocol);

        // Only hosts with no recorded failure are resolved here; a host that has failed once skips
        // to the fallback below.
        if (isHTTP && !m_hostsWithInitialConnectFailure.contains(hostLower)) {

            Proxy proxy = null;

            if (!m_nonProxyHostsInUse) {
                log(String.format("static - proxy for host: %s", hostLower));
                proxy = m_httpProxy;
            } else {
                if (m_proxyApplicableHosts.contains(hostLower)) {
                    log(String.format("cached - proxy for host: %s", hostLower));
                    proxy = m_httpProxy;
                } else if (m_proxyExcludedHosts.contains(hostLower)) {
                    log(String.format("cached - no-proxy for host: %s", hostLower));
                    proxy = Proxy.NO_PROXY;
                } else {
                    // String.matches needs the whole host to match, so "*.internal" matches
                    // a.internal but neither internal nor a.internal.net.
                    boolean excluded = hostLower.matches(m_nonProxyHostsPattern);

                    if (excluded) {
                        log(String.format("no-proxy for host: %s", hostLower));
                        m_proxyExcludedHosts.add(hostLower);
                        proxy = Proxy.NO_PROXY;
                    } else {
                        log(String.format("proxy for host: %s", hostLower));
                        m_proxyApplicableHosts.add(hostLower);
                        proxy = m_httpProxy;
                    }
                }
            }

            return Collections.singletonList(proxy);
        }

        // Fall back to the default proxy selector when not in a position to resolve the proxy

        if (m_defaultProxySelector != null) {
            // Trace for an http host: after its first failure it goes to the default selector.
            // Once it has failed twice, or when no default selector exists, it gets NO_PROXY.
            // Non-http schemes use the default selector whenever one is set.
            if (!isHTTP || (isHTTP && !m_hostsWithMultipleConnectFailure.contains(hostLower))) {
                if (isHTTP) {
                    log(String.format("reverted to default proxy selector for host: %s", hostLower));
                }
                return m_defaultProxySelector.select(uri);
            }
        }

        if (isHTTP) {
            log(String.format("reverted to no-proxy for host: %s", hostLower));
        }
        return Collections.singletonList(Proxy.NO_PROXY);
    }

    @Override
    public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
        // Only http and https failures are recorded; a third or later failure of the same host is
        // logged but changes no state.
        if (uri == null || sa == null || ioe == null) {
            throw new IllegalArgumentException("Arguments can't be null.");
        }

        String protocol = uri.getScheme();
        String host = uri.getHost();

        if (host == null) {
            host = getHostFromAuthority(uri);
        }

        String hostLower = host.toLowerCase();
        boolean isHTTP = "http".equalsIgnoreCase(protocol) || "https".equalsIgnoreCase(protocol);

        // Record the first failure, then repeated failures, per host
        if (isHTTP) {
            log(String.format("connection failure to host %s leveraging proxy %s : %s", hostLower, sa.toString(), ioe.getMessage()));
            logException(ioe);
            if (!m_hostsWithInitialConnectFailure.contains(hostLower)) {
                m_hostsWithInitialConnectFailure.add(hostLower);
            } else if (!m_hostsWithMultipleConnectFailure.contains(hostLower)) {
                m_hostsWithMultipleConnectFailure.add(hostLower);
            }
        }
    }

    /**
     * Returns the host from the authority within the given URI.
     * 
     * @param uri
     *            the URI
     * @return the host from the authority in <b>uri</b>, null otherwise
     */
    private String getHostFromAuthority(URI uri) {
        // Example: authority "user@h:8080" loses the user part and then everything from the last
        // colon, giving "h". Returns null when the URI has no authority.
        String host = null;

        String auth = uri.getAuthority();

        if (auth != null) {
            int i;

            i = auth.indexOf('@');
            if (i >= 0) {
                auth = auth.substring(i + 1);
            }

            i = auth.lastIndexOf(':');
            if (i >= 0) {
                auth = auth.substring(0, i);
            }

            host = auth;
        }

        return host;
    }

    
    // ***** LOGGING *****
    
    
    protected LogUtils getLogger() {
        return m_logger;
    }
    
    /**
     * Tags each message with the class name; messages are dropped when no logger was supplied.
     */
    protected void log(String message) {
        LogUtils logger = getLogger();
        if (logger != null) {
            logger.log("[URLConnectionProxySelector] "+message);
        }
    }
    
    protected void logException(Exception e) {
        LogUtils logger = getLogger();
        if (logger != null) {
            logger.logException(e);
        }
    }

    public static Object idcVersionInfo(Object m_idcVersionInfo){
                                                               return "releaseInfo=dev,"
                                                               + "releaseRevision=$Rev: 114302 $";
                                   }
}
