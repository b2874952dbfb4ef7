package com.evrofen.lib.net;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * HttpClient socket factory whose TLS sockets trust the platform's certificate authorities. The
 * truststore only feeds the super class (callers pass an empty one); the sockets come from an
 * own SSLContext built on the default TrustManagerFactory. The host name verifier set on the
 * factory still checks every socket.
 */
public class SSLSocketFactory326 extends SSLSocketFactory {

	private final SSLContext mSslContext;

	public SSLSocketFactory326(KeyStore truststore)
			throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
		super(truststore);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init((KeyStore) null);
		mSslContext = SSLContext.getInstance(TLS);
		mSslContext.init(null, tmf.getTrustManagers(), null);
	}

	/**
	 * An unconnected TLS socket; connectSocket connects it and verifies the host name.
	 */
	@Override
	public Socket createSocket() throws IOException {
		return mSslContext.getSocketFactory().createSocket();
	}

	/**
	 * TLS layered over an open socket (e.g. through a proxy), with the host name verified.
	 */
	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
			throws IOException, UnknownHostException {
		SSLSocket sslSocket = (SSLSocket) mSslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
		getHostnameVerifier().verify(host, sslSocket);
		return sslSocket;
	}
}
