/*
 * Builds TLS sockets for commons-httpclient from one SSLContext, created on first use, whose only
 * trust manager is FixopiaSSLTrustManager, so server certificates are judged by that class and not
 * by the default trust manager. Every createSocket variant takes its socket from the shared
 * factory and passes it through strict. When the constructor flag is set, strict turns on HTTPS
 * endpoint identification. The variant that takes HttpConnectionParams connects within the
 * configured timeout, and hands off to the plain variant when that timeout is zero.
 */
package cz.cymebex.fixopia.impl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Socket factory for commons-httpclient whose SSL sockets trust a server only through
 * {@link FixopiaSSLTrustManager}, optionally checking the server's host name too.
 */
public class StrictSSLProtocolSocketFactory implements SecureProtocolSocketFactory {
    private static final transient Log LOG = LogFactory
            .getLog(StrictSSLProtocolSocketFactory.class.getName());

    /**
     * Fixed at construction, and applied to every socket this instance returns.
     */
    private final boolean checkHostname;
    private SSLSocketFactory socketFactory;

    /**
     * @param checkHostname when true, the server's certificate must also match the host name.
     */
    public StrictSSLProtocolSocketFactory(final boolean checkHostname) {
        this.checkHostname = checkHostname;
    }

    /**
     * Synchronized so that concurrent first calls build only one SSLContext; later calls return
     * the cached factory. A setup failure is wrapped as the IOException that every createSocket
     * method declares, and it leaves the field null, so the next call tries again.
     */
    private synchronized SSLSocketFactory getSocketFactory() throws IOException {
        if (socketFactory == null) {
            try {
                SSLContext context = SSLContext.getInstance("TLS");
                // Null key managers mean no client certificate is offered, and a null SecureRandom
                // uses the platform default.
                context.init(null,
                        new TrustManager[] { new FixopiaSSLTrustManager() },
                        null);
                socketFactory = context.getSocketFactory();
            } catch (GeneralSecurityException e) {
                throw new IOException(e.toString(), e);
            }
        }
        return socketFactory;
    }

    /**
     * The handshake happens on first use, so the host name check set here still applies.
     */
    private Socket strict(final Socket socket) {
        // The cast holds because every socket passed here comes from an SSLSocketFactory.
        // getSSLParameters returns a copy, so the changed parameters must be written back with
        // setSSLParameters to take effect.
        if (checkHostname) {
            SSLSocket sslSocket = (SSLSocket) socket;
            SSLParameters params = sslSocket.getSSLParameters();
            params.setEndpointIdentificationAlgorithm("HTTPS");
            sslSocket.setSSLParameters(params);
        }
        return socket;
    }

    public Socket createSocket(final String host, final int port)
            throws IOException {
        return strict(getSocketFactory().createSocket(host, port));
    }

    public Socket createSocket(final String host, final int port,
            final InetAddress localAddress, final int localPort)
            throws IOException {
        return strict(getSocketFactory().createSocket(host, port,
                localAddress, localPort));
    }

    public Socket createSocket(final String host, final int port,
            final InetAddress localAddress, final int localPort,
            final HttpConnectionParams params) throws IOException {
        final int timeout = params.getConnectionTimeout();
        if (LOG.isDebugEnabled())
            LOG.debug("createSocket(" + host + "," + port + "," + timeout + ")");
        // Zero means no limit in httpclient, so the connecting variant is used. Otherwise an
        // unconnected SSL socket is bound and then connected in two steps so that connect can take
        // the timeout; for example, 5000 waits at most five seconds for the TCP connection.
        if (timeout == 0)
            return createSocket(host, port, localAddress, localPort);
        Socket socket = getSocketFactory().createSocket();
        socket.bind(new InetSocketAddress(localAddress, localPort));
        socket.connect(new InetSocketAddress(host, port), timeout);
        return strict(socket);
    }

    /**
     * Layers TLS over a socket that is already connected; autoClose decides whether closing the
     * TLS socket also closes the one beneath it.
     */
    public Socket createSocket(final Socket socket, final String host,
            final int port, final boolean autoClose) throws IOException {
        return strict(getSocketFactory().createSocket(socket, host, port,
                autoClose));
    }
}
