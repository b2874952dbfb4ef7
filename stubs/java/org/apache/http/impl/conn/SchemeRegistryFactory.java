/*
 * Replacement for HttpClient 4.5's default scheme registry, for the app's DefaultHttpClient under
 * Robolectric: android-all carries its own older org.apache.http.conn.ssl.SSLSocketFactory, which
 * shadows the bundled one and is no SchemeSocketFactory of HttpClient 4.5.
 */
package org.apache.http.impl.conn;

import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * Stand-in for the bundled HttpClient's default scheme registry (used by new DefaultHttpClient()).
 * The Android framework jar brings its own org.apache.http.conn.ssl.SSLSocketFactory, which has
 * only the legacy socket factory interface, and it shadows the bundled one. Registering it with
 * the legacy Scheme constructor wraps it in an adaptor, so https works as on the device.
 */
@SuppressWarnings("deprecation")
public final class SchemeRegistryFactory {

	public static SchemeRegistry createDefault() {
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
		registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		return registry;
	}

	public static SchemeRegistry createSystemDefault() {
		return createDefault();
	}
}
