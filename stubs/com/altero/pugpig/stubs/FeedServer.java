package com.altero.pugpig.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the publisher's feed server: serves the sample feed files (stubs/feed) on
 * 127.0.0.1. Files under /editions/premium/ need the Basic credentials reader:secret (401
 * otherwise). It counts the requests of each path.
 * Run: java com.altero.pugpig.stubs.FeedServer [port] [directory]  (defaults 8765, stubs/feed).
 */
public class FeedServer
{
    public static final String Credentials = "reader:secret";
    public static final String ProtectedPath = "/editions/premium/";

    private final HttpServer server;
    public final File root;
    public final ConcurrentHashMap<String, Integer> requests = new ConcurrentHashMap<>();

    public FeedServer(File root, int port) throws IOException
    {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler()
        {
            @Override
            public void handle(HttpExchange exchange) throws IOException
            {
                serve(exchange);
            }
        });
        // The sign-in stand-in (issue 7) answers the auth providers' calls under /auth/.
        server.createContext("/auth/", new SignInService(new File("stubs/signin/users.txt")));
    }

    /** Starts a server on the port of the endpoint URL, serving the directory. */
    public static FeedServer start(File root, URL endpoint) throws IOException
    {
        FeedServer feedServer = new FeedServer(root, endpoint.getPort());
        feedServer.server.start();
        return feedServer;
    }

    public void stop()
    {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        requests.merge(path, 1, Integer::sum);
        File file = new File(root, path);
        String expected = "Basic " + Base64.getEncoder().encodeToString(Credentials.getBytes(StandardCharsets.UTF_8));
        int status = 200;
        byte[] body;
        if (path.startsWith(ProtectedPath) && !expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            status = 401;
            body = "Unauthorised".getBytes(StandardCharsets.UTF_8);
        } else if (path.contains("..") || !file.isFile()) {
            status = 404;
            body = "Not found".getBytes(StandardCharsets.UTF_8);
        } else {
            body = Files.readAllBytes(file.toPath());
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".xml") ? "application/atom+xml"
                    : path.endsWith(".pdf") ? "application/pdf" : "text/html; charset=utf-8");
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception
    {
        int port = (args.length > 0) ? Integer.parseInt(args[0]) : 8765;
        File root = new File((args.length > 1) ? args[1] : "stubs/feed");
        start(root, new URL("http", "127.0.0.1", port, "/feed.xml"));
        System.out.println("FeedServer on http://127.0.0.1:" + port + "/feed.xml serving " + root);
    }
}
