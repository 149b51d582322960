/*
 * Fetches the cookies for a URL from a separate cookie-serving process over a TCP socket,
 * optionally wrapped in TLS with a chosen client certificate. Each call to getCookies is one
 * exchange. getSocket parses the host:port text, builds the socket and finishes any handshake; for
 * TLS it uses getSSLSocketFactory, which combines trust and key managers loaded from JKS files.
 * One request is then written, the whole reply is read until the peer closes, and the text between
 * the reply prefix and the end marker is returned. Calls share nothing but the logger, and each
 * socket is closed before getCookies returns.
 */
package oracle.ucm.client.auth;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;

import oracle.ucm.dbconfig.utils.ClientUtils;
import oracle.ucm.dbconfig.utils.LogUtils;

/**
 * A client to an auth proxy server. It asks the server for the cookies relevant to a given URL,
 * optionally over SSL with client authentication.
 */
public class AuthProxyClient {

    /**
     * Framing for both directions: a request is this prefix, the URL and EOF_TOKEN. A reply must
     * start with COOKIE_RESPONSE_VERB and contain EOF_TOKEN, and only the text between them is
     * kept.
     */
    private static final String COOKIE_REQUEST_VERB = "GET_COOKIES URL=";

    private static final String COOKIE_RESPONSE_VERB = "GET_COOKIES RESPONSE=";

    private static final String EOF_TOKEN = "<EOF>";

    /**
     * May be null, in which case log and logException drop everything.
     */
    private LogUtils m_logger;
    
    public AuthProxyClient(LogUtils ridcLogger) {
        m_logger = ridcLogger;
    }

    /**
     * Opens a fresh connection for every call and returns the cookie text, or null when the reply
     * lacks the expected prefix or end marker. An I/O failure, including a read timeout, is logged
     * and rethrown as IllegalStateException. The streams and the socket are closed on every path.
     */
    public String getCookies(String url, String authProxy, boolean authProxySSLEnabled, String authProxySSLTrustStore, String authProxySSLTrustStorePassword, boolean authProxySSLClientAuth, String authProxySSLKeyStore, String authProxySSLKeyStorePassword, String authProxySSLKeyStoreClientKeyAlias, String authProxySSLKeyStoreClientKeyPassword) {
        String cookies = null;
        
        Socket s = null;
        OutputStream os = null;
        InputStream is = null;
        try {
            s = getSocket(authProxy, authProxySSLEnabled, authProxySSLTrustStore, authProxySSLTrustStorePassword, authProxySSLClientAuth, authProxySSLKeyStore, authProxySSLKeyStorePassword, authProxySSLKeyStoreClientKeyAlias, authProxySSLKeyStoreClientKeyPassword);
            os = s.getOutputStream();
            is = s.getInputStream();

            writeGetCookiesRequest(url, os);

            // Blocks until the server closes its side; the read timeout set in getSocket bounds
            // each single wait.
            String response = readGetCookiesResponse(is);
            // The response carries session cookies, so only its size is logged.
            log("Received response of " + response.length() + " characters");
            cookies = extractCookiesFromResponse(response);
        } catch (IOException e) {
            logException(e);
            throw new IllegalStateException(e);
        } finally {
            ClientUtils.streamClose(os);
            ClientUtils.streamClose(is);
            // socketClose swallows any exception, so closing cannot replace an exception thrown
            // from the try block.
            socketClose(s);
        }
        
        return cookies;
    }

    /**
     * Null-tolerant close, used only from the cleanup in getCookies.
     */
    private void socketClose(Socket s) {
        try {
            if (s != null) {
                s.close();
            }
        } catch (Exception e) {
            // NPE, wrapped exception, etc... nothing can be done.
        }
    }

    /**
     * Example: "GET_COOKIES RESPONSE=a=1; b=2<EOF>" yields "a=1; b=2". The cut ends at the first
     * EOF_TOKEN, so anything after it is dropped. "GET_COOKIES RESPONSE=<EOF>" yields an empty
     * string, while a missing prefix or marker yields null.
     */
    private String extractCookiesFromResponse(String response) {
        String cookies = null;
        if (response != null && response.length() > 0 && response.startsWith(COOKIE_RESPONSE_VERB) && response.indexOf(EOF_TOKEN) != -1) {
            cookies = response.substring(COOKIE_RESPONSE_VERB.length(), response.indexOf(EOF_TOKEN));
        }
        return cookies;
    }

    /**
     * Collects bytes until end of stream rather than stopping at EOF_TOKEN, so the exchange ends
     * only when the server closes the connection or a read times out. Decoding as UTF-8 happens
     * once at the end, so a multi-byte character split across two reads stays intact.
     */
    private String readGetCookiesResponse(InputStream is) throws IOException {
        String charset = "UTF-8";
        int count = 0;
        ByteArrayOutputStream baos = new ByteArrayOutputStream(8192);
        byte buffer[] = new byte[8192];
        while ((count = is.read(buffer)) != -1) {
            baos.write(buffer, 0, count);
        }
        return baos.toString(charset);
    }

    private void writeGetCookiesRequest(String url, OutputStream os) throws IOException {
        String charset = "UTF-8";
        byte[] requestBytes = new StringBuilder(COOKIE_REQUEST_VERB).append(url).append(EOF_TOKEN).toString().getBytes(charset);
        os.write(requestBytes);
        os.flush();
    }

    private Socket getSocket(String authProxy, boolean authProxySSLEnabled, String authProxySSLTrustStore, String authProxySSLTrustStorePassword, boolean authProxySSLClientAuth, String authProxySSLKeyStore, String authProxySSLKeyStorePassword, String authProxySSLKeyStoreClientKeyAlias, String authProxySSLKeyStoreClientKeyPassword) throws IOException {
        Socket s = null;
        
        // Extract host and port from the authProxy, if any.
        // If no port is specified use the default port (16443)
        authProxy = authProxy.trim();
        int port = 16443;
        String host = authProxy;
        int colonIndex = authProxy.indexOf(':');
        if (colonIndex >= 1 && (colonIndex + 1 < authProxy.length())) {
            host = authProxy.substring(0, colonIndex);
            port = ClientUtils.getIntValue(authProxy.substring(colonIndex + 1), port);
        } else if (colonIndex != -1) {
            // if the host or the port is missing around the colon, force localhost over default port.
            host = "127.0.0.1";
        }
        
        // SSL connections use the TLS protocol versions enabled by the platform.
        if (authProxySSLEnabled) {
            SSLSocketFactory factory = getSSLSocketFactory(authProxySSLTrustStore, authProxySSLTrustStorePassword, authProxySSLKeyStore, authProxySSLKeyStorePassword, authProxySSLClientAuth, authProxySSLKeyStoreClientKeyAlias, authProxySSLKeyStoreClientKeyPassword);
            // The handshake runs before the socket is returned, so certificate or protocol
            // failures throw from getSocket rather than on the first write.
            s = factory.createSocket(host, port);
            try {
                ((SSLSocket)s).setUseClientMode(true);
                SSLParameters params = ((SSLSocket)s).getSSLParameters();
                params.setEndpointIdentificationAlgorithm("HTTPS");
                ((SSLSocket)s).setSSLParameters(params);
                ((SSLSocket)s).startHandshake();
            } catch (IOException e) {
                socketClose(s);
                throw e;
            }
            logSSLSocketInfo((SSLSocket) s);
        } else {
            s = new Socket(host, port);
        }
        s.setKeepAlive(false);
        // A read that waits longer than 120000 ms throws SocketTimeoutException, which getCookies
        // wraps like any other IOException. This is set after startHandshake, so the handshake
        // reads run with the socket's default timeout.
        s.setSoTimeout(120000);

        return s;
    }

    /**
     * When client auth is on and an alias is given, the first key manager is wrapped so that
     * chooseClientAlias always answers with that alias, whatever key types or issuers the server
     * names. Every other lookup is delegated to the wrapped manager, and any further key managers
     * are dropped. Null manager arrays make SSLContext.init use the installed default factories.
     */
    private SSLSocketFactory getSSLSocketFactory(String authProxySSLTrustStore, String authProxySSLTrustStorePassword, String authProxySSLKeyStore, String authProxySSLKeyStorePassword, boolean authProxySSLClientAuth, final String authProxySSLKeyStoreClientKeyAlias, final String authProxySSLKeyStoreClientKeyPassword) {
        SSLSocketFactory factory = null;
        TrustManager[] trustManagers = getTrustManagers(authProxySSLTrustStore, authProxySSLTrustStorePassword);

        //If client authentication is required, we need to override chooseClientAlias with client certificate alias
        KeyManager[] keyManagers = getKeyManagers(authProxySSLKeyStore, authProxySSLKeyStorePassword, authProxySSLKeyStoreClientKeyPassword);
        if(authProxySSLClientAuth && authProxySSLKeyStoreClientKeyAlias != null){
            final X509KeyManager origKm = (X509KeyManager) keyManagers[0];
            X509KeyManager km = new X509KeyManager(){
                @Override
                public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
                    return authProxySSLKeyStoreClientKeyAlias;
                }
                @Override
                public String[] getClientAliases(String keyType, Principal[] issuers) {
                    return origKm.getClientAliases(keyType, issuers);
                }
                @Override
                public String[] getServerAliases(String keyType, Principal[] issuers) {
                    return origKm.getServerAliases(keyType, issuers);
                }
                @Override
                public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
                    return origKm.chooseServerAlias(keyType, issuers, socket);
                }
                @Override
                public X509Certificate[] getCertificateChain(String alias) {
                    return origKm.getCertificateChain(alias);
                }
                @Override
                public PrivateKey getPrivateKey(String alias) {
                    return origKm.getPrivateKey(alias);
                }
            };
            keyManagers = new KeyManager[] {km};
        }

        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(keyManagers, trustManagers, null);
            factory = sslContext.getSocketFactory();
        } catch (GeneralSecurityException e) {
            logException(e);
            throw new IllegalStateException(e);
        }
        
        return factory;
    }
    
    /**
     * Returns null, leaving the context with default trust, unless both path and password are
     * given. A load or init failure is logged and rethrown unchecked.
     */
    private TrustManager[] getTrustManagers(String authProxySSLTrustStore, String authProxySSLTrustStorePassword) {
        TrustManager[] trustManagers = null;
        if (authProxySSLTrustStore != null && authProxySSLTrustStorePassword != null) {
            try {
                KeyStore trustStore = loadJKSKeyStore(authProxySSLTrustStore, authProxySSLTrustStorePassword);
                if (trustStore != null) {
                    String algorithm = TrustManagerFactory.getDefaultAlgorithm();
                    TrustManagerFactory factory = TrustManagerFactory.getInstance(algorithm);
                    factory.init(trustStore);
                    trustManagers = factory.getTrustManagers();
                }
            } catch (IOException e) {
                logException(e);
                throw new IllegalStateException(e);
            } catch (GeneralSecurityException e) {
                logException(e);
                throw new IllegalStateException(e);
            }
        }
        return trustManagers;
    }

    /**
     * Same pattern as getTrustManagers; the client key password, or the store password when none
     * is given, is handed to the factory as the key password.
     */
    private KeyManager[] getKeyManagers(String authProxySSLKeyStore, String authProxySSLKeyStorePassword, String authProxySSLKeyStoreClientKeyPassword) {
        KeyManager[] keyManagers = null;
        if (authProxySSLKeyStore != null && authProxySSLKeyStorePassword != null) {
            try {
                KeyStore keyStore = loadJKSKeyStore(authProxySSLKeyStore, authProxySSLKeyStorePassword);
                if (keyStore != null) {
                    String algorithm = KeyManagerFactory.getDefaultAlgorithm();
                    KeyManagerFactory factory = KeyManagerFactory.getInstance(algorithm);
                    factory.init(keyStore, (authProxySSLKeyStoreClientKeyPassword != null ? authProxySSLKeyStoreClientKeyPassword : authProxySSLKeyStorePassword).toCharArray());
                    keyManagers = factory.getKeyManagers();
                }
            } catch (IOException e) {
                logException(e);
                throw new IllegalStateException(e);
            } catch (GeneralSecurityException e) {
                logException(e);
                throw new IllegalStateException(e);
            }
        }
        return keyManagers;
    }

    /**
     * The file is always closed. A missing file, wrong password or non-JKS format throws, so a
     * normal return always carries a loaded store.
     */
    private KeyStore loadJKSKeyStore(String path, String password) throws GeneralSecurityException, IOException {
        KeyStore ks = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(path);
            KeyStore store = KeyStore.getInstance("JKS");
            store.load(fis, password.toCharArray());
            ks = store;
        } finally {
            ClientUtils.streamClose(fis);
        }
        return ks;
    }
    
    /**
     * Runs only after startHandshake, so getSession reports the negotiated cipher suite and
     * protocol.
     */
    private void logSSLSocketInfo(SSLSocket s) {
        log("Socket class: "+s.getClass());
        log("   Remote address = "
                +s.getInetAddress().toString());
        log("   Remote port = "+s.getPort());
        log("   Local socket address = "
                +s.getLocalSocketAddress().toString());
        log("   Local address = "
                +s.getLocalAddress().toString());
        log("   Local port = "+s.getLocalPort());
        SSLSession ss = s.getSession();
        log("   Cipher suite = "+ss.getCipherSuite());
        log("   Protocol = "+ss.getProtocol());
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
            logger.log("[AuthProxyClient] "+message);
        }
    }
    
    protected void logException(Exception e) {
        LogUtils logger = getLogger();
        if (logger != null) {
            logger.logException(e);
        }
    }

    /**
     * Returns a fixed release-info string and ignores its argument.
     */
    public static Object idcVersionInfo(Object m_idcVersionInfo) {
                                                               return "releaseInfo=dev,"
                                                               + "releaseRevision=$Rev: 117132 $";
                                   }
}
