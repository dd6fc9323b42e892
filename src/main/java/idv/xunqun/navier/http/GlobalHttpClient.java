package idv.xunqun.navier.http;

import java.io.IOException;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.util.EntityUtils;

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

	/** Sends a request with the shared client and gives the body of its 200 reply. */
	static String request(HttpUriRequest request) throws IOException {
		HttpResponse response = getHttpClient().execute(request);
		String body = EntityUtils.toString(response.getEntity(), "UTF-8");
		if (response.getStatusLine().getStatusCode() != 200)
			throw new IOException(response.getStatusLine().toString());
		return body;
	}
}
