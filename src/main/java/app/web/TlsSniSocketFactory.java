/*
 * Socket factory for the Apache HTTP client that sets up a TLS connection with the SNI hostname
 * set, and checks the server certificate strictly against that host. The layered createSocket can
 * close the given plain socket when asked, and it always dials the host again directly over TLS.
 */
package app.web;

import android.annotation.TargetApi;
import android.net.SSLCertificateSocketFactory;
import android.os.Build;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.ssl.StrictHostnameVerifier;
import org.apache.http.params.HttpParams;

import app.util2.Logger;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
class TlsSniSocketFactory implements LayeredSocketFactory {

    /**
     * One shared verifier checks the session's certificate names against the requested hostname.
     */
    private final static HostnameVerifier hostnameVerifier = new StrictHostnameVerifier();

    @Override
    public Socket createSocket(Socket location, String hostname, int port, boolean flag) throws IOException {
        // flag is the autoClose argument. When it is true the existing plain socket is closed,
        // because a fresh TLS socket to the same host and port replaces it.
        if (flag) {
            location.close();
        }

        SSLCertificateSocketFactory factory = (SSLCertificateSocketFactory) SSLCertificateSocketFactory
                .getDefault(0);

        SSLSocket ssl = (SSLSocket) factory.createSocket(
                InetAddress.getByName(hostname),
                port
        );

        // Enables every protocol the socket supports, not only the default set.
        ssl.setEnabledProtocols(ssl.getSupportedProtocols());

        Logger.info("TlsSniSocketFactory", "Setting SNI hostname");
        // SNI must be set before the handshake, which the getSession call below starts, so these
        // two steps must stay in this order.
        factory.setHostname(ssl, hostname);

        SSLSession session = ssl.getSession();
        // On a mismatch the socket is closed before the exception is thrown, so no open connection
        // is left behind.
        if (!hostnameVerifier.verify(hostname, session)) {
            ssl.close();
            throw new SSLPeerUnverifiedException("Cannot verify hostname: " + hostname);
        }
        Logger.info("TlsSniSocketFactory", "Established " + session.getProtocol() + " connection with " + session
                .getPeerHost() + " using " + session.getCipherSuite());

        return ssl;
    }

    @Override
    public Socket connectSocket(Socket location, String hostname, int port, InetAddress localAddress, int localPort, HttpParams params) {
        return null;
    }

    @Override
    public Socket createSocket() {
        return null;
    }

    @Override
    public boolean isSecure(Socket socket) {
        // A socket counts as secure only when it is an SSLSocket that is still connected.
        if (socket instanceof SSLSocket) {
            return ((SSLSocket) socket).isConnected();
        } else {
            return false;
        }
    }

}
