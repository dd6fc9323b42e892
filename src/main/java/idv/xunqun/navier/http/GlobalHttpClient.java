package idv.xunqun.navier.http;

import org.apache.http.HttpHost;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;

/**
 * The one HTTP client that every task of the app shares.
 */
public class GlobalHttpClient {

	/**
	 * System property naming a server (e.g. http://127.0.0.1:8765) that then receives every
	 * request of the client, whatever host its URL names.
	 */
	public static final String SERVER_PROPERTY = "navier.server";

	private static DefaultHttpClient sClient;

	public static synchronized DefaultHttpClient getHttpClient() {
		if (sClient == null) {
			// Pooled, so that tasks on several threads can share it.
			sClient = new DefaultHttpClient(new PoolingClientConnectionManager()) {
				@Override
				protected HttpRoutePlanner createHttpRoutePlanner() {
					final HttpRoutePlanner direct = super.createHttpRoutePlanner();
					return (target, request, context) -> {
						String server = System.getProperty(SERVER_PROPERTY);
						return server == null ? direct.determineRoute(target, request, context)
								: new HttpRoute(HttpHost.create(server));
					};
				}
			};
		}
		return sClient;
	}
}
