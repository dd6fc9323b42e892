/*
 * Starts the Python stub server at most once per JVM, reads its port from the first line it
 * prints, and sets the app's server property to it on every call. App AsyncTasks then run on the
 * calling thread, so idle() on the main looper delivers their callbacks. down() points the
 * property at a closed port.
 */
package idv.xunqun.navier;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import idv.xunqun.navier.http.GlobalHttpClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;

import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Starts stubs/server.py once, points the app at it, and runs the app's tasks in line. */
public final class StubServer {

	private static String sAddress;

	public static synchronized void start() throws IOException {
		if (sAddress == null) {
			Process process = new ProcessBuilder("python3", "stubs/server.py", "0").start();
			Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
			String line = new BufferedReader(new InputStreamReader(process.getInputStream()))
					.readLine();
			sAddress = "http://127.0.0.1:" + line.substring("port ".length());
		}
		System.setProperty(GlobalHttpClient.SERVER_PROPERTY, sAddress);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/** Points the app at a port where nothing listens. */
	public static void down() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			System.setProperty(GlobalHttpClient.SERVER_PROPERTY,
					"http://127.0.0.1:" + socket.getLocalPort());
		}
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
