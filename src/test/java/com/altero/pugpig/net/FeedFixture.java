/*
 * Test fixture that copies the sample feed into a temporary directory, serves it with FeedServer
 * on a free local port and writes that URL into the settings as the sole endpoint. Construction
 * prepares the files and settings, start binds the server and stop releases it, while requests
 * reads the server's per-path counts. The static helpers drive the Robolectric main looper, or an
 * AppHost, until a condition holds. refresh and download use them to block until the app's
 * asynchronous feed reading or downloading is done.
 */
package com.altero.pugpig.net;

import android.os.Looper;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.host.AppHost;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.stubs.FeedServer;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.URLUtils;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A copy of the sample feed on a free port of 127.0.0.1, made the app's only endpoint. */
public class FeedFixture
{
    /**
     * The served copy; tests may delete or edit files here to change what the server returns.
     */
    public final File root;
    public final String endpoint;
    /**
     * Null until start, which is why stop and requests check it.
     */
    public FeedServer server;

    public FeedFixture() throws IOException
    {
        root = Files.createTempDirectory("feed").toFile();
        Path from = new File("stubs/feed").toPath();
        // Files.walk visits a directory before its contents, so each directory is created before
        // the files inside it are copied.
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                Path to = root.toPath().resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(p, to);
                }
            }
        }
        int port;
        // Port 0 lets the system pick a free port, and the socket is closed at once so FeedServer
        // can bind that port in start.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        endpoint = "http://127.0.0.1:" + port + "/feed.xml";
        ArrayList<Dictionary> endpoints = new ArrayList<>();
        endpoints.add(endpointEntry("Local", endpoint, "*"));
        // Replaces the whole Endpoints list, so the fixture's endpoint is the only one the app can
        // choose.
        PPConfig.sharedConfig().settings().setObject(endpoints, "Endpoints");
    }

    /**
     * Builds one Endpoints entry under the Name, URL and Autoselect Conditions keys; the callers
     * shown pass "*" as the conditions.
     */
    public static Dictionary endpointEntry(String name, String url, String conditions)
    {
        Dictionary entry = new Dictionary();
        entry.setObject(name, "Name");
        entry.setObject(url, "URL");
        entry.setObject(conditions, "Autoselect Conditions");
        return entry;
    }

    public FeedFixture start() throws IOException
    {
        server = FeedServer.start(root, new URL(endpoint));
        return this;
    }

    public void stop()
    {
        if (server != null) {
            server.stop();
        }
    }

    public int requests(String path)
    {
        // Returns 0 for a path never requested, and also when the server was never started.
        return (server != null) ? server.requests.getOrDefault(path, 0) : 0;
    }

    public void edit(String path, String from, String to) throws IOException
    {
        Path file = new File(root, path).toPath();
        // String.replace swaps every literal occurrence rather than matching a regular expression,
        // and the file is read and written as UTF-8.
        Files.write(file, new String(Files.readAllBytes(file), StandardCharsets.UTF_8).replace(from, to).getBytes(StandardCharsets.UTF_8));
    }

    public static AppDelegate delegate()
    {
        return (AppDelegate) Application.delegate();
    }

    /** Runs the app (through the host when given) until the condition holds, for at most 60 s. */
    public static void waitFor(AppHost host, BooleanSupplier condition)
    {
        // The deadline is 60000 ms of wall-clock time, and a condition that is already true
        // returns without running the app at all.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            if (host != null) {
                host.run(100);
            } else {
                // Advances the main looper by 100 ms of simulated time, then sleeps 20 ms of real
                // time so background threads such as the feed server's can make progress between
                // checks.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and keeps looping until the condition holds or
                    // the deadline passes.
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /** Reads the feed into the documents. */
    public void refresh()
    {
        final boolean[] done = {false};
        DocumentManager.sharedManager().addDocumentsFromOPDSFeedURL(URLUtils.URLWithString(endpoint), new DocumentManager.OPDSResponseHandler()
        {
            @Override
            public void apply(int newAdditions, Exception error)
            {
                // Set whether or not an error came back, so refresh also returns after a failed
                // read and asserts nothing about it.
                done[0] = true;
            }
        });
        waitFor(null, () -> done[0]);
    }

    /** Downloads the document and waits for its download to end. */
    public static void download(Document doc)
    {
        PPDocumentUtils.downloadDocument(doc);
        // The download counts as over once the document has no issue and its state is anything but
        // 4.
        waitFor(null, () -> (doc.issue() == null) && (doc.state() != 4));
    }
}
