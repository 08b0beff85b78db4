/*
 * Runs a local JDK HttpServer that answers one path with a given text, starts PainterActivity
 * under Robolectric while it runs, then waits for background work and collects the AlertDialogs
 * that appeared. openApp is the entry point: it starts the server, opens the app, calls
 * finishFetch, returns only the dialogs new to that start and always stops the server afterwards.
 * finishFetch can also be called alone after starting the Activity by hand.
 */
package com.ke.tool;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.alneza.android.painter.PainterActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The stand-in for appinfo.example (see stubs/hosts): the JDK's HttpServer on this machine's port 80. */
public final class InfoServer {
	public static final Path STUB_DOCUMENT = Path.of("stubs/appinfo/more/UpdateAndRecommend.html");

	/** Serves the document, or answers 404 when it is null. */
	private static HttpServer start(String document) throws IOException {
		// Backlog 0 lets the system pick its default; binding fails if port 80 is already taken,
		// so every start must be matched by a stop.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		if (document != null) {
			server.createContext("/more/UpdateAndRecommend.html", exchange -> {
				byte[] body = document.getBytes(UTF_8);
				// The length sent is the UTF-8 byte count, not the character count, so non-ASCII
				// text still gets a correct Content-Length.
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			});
		}
		server.start();
		return server;
	}

	/** Opens the app while the stand-in serves the document (404 for null); returns the dialogs that this start showed. */
	public static List<AlertDialog> openApp(String document) throws Exception {
		// Robolectric's list of shown dialogs keeps growing within a test, so the count taken here
		// lets openApp skip them; e.g. 2 before and 3 after returns one dialog.
		int before = ShadowDialog.getShownDialogs().size();
		HttpServer server = start(document);
		try {
			Robolectric.buildActivity(PainterActivity.class).setup();
			List<AlertDialog> dialogs = finishFetch();
			return dialogs.subList(before, dialogs.size());
		} finally {
			// Stopping with no delay frees the port at once, so a test can call openApp again
			// straight away.
			server.stop(0);
		}
	}

	public static String stubDocument() throws IOException {
		return Files.readString(STUB_DOCUMENT);
	}

	/** Waits for the fetches that have started, runs their results on the main thread and lists the dialogs shown. */
	public static List<AlertDialog> finishFetch() throws InterruptedException {
		// A task queued on the serial executor runs only after the tasks queued before it, so its
		// countdown shows the fetch has finished; the wait gives up after 30 seconds.
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		done.await(30, TimeUnit.SECONDS);
		// Running the main looper's pending messages delivers the fetch results, which is where
		// dialogs get shown.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowDialog.getShownDialogs().stream().map(dialog -> (AlertDialog) dialog).toList();
	}

	public static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}
}
