package com.altero.pugpig.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

/**
 * Stands in for the publisher's sign-in service, the "Endpoint" of an auth provider: answers its
 * calls sign_in (userid, password), renew_token (token), verify_subscription (token) and
 * edition_credentials (token, product_id), by GET query or POST form, with JSON, from the users
 * of a small file (stubs/signin/users.txt: user ID, password, subscribed yes/no on each line).
 * A token is the digest of the user's ID and password, so it survives a restart of the server.
 * Mounted by FeedServer at /auth/.
 */
public class SignInService implements HttpHandler
{
    private final File usersFile;

    public SignInService(File usersFile)
    {
        this.usersFile = usersFile;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException
    {
        HashMap<String, String> params = new HashMap<>();
        parse(exchange.getRequestURI().getRawQuery(), params);
        parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
        String path = exchange.getRequestURI().getPath();
        String[] user = null;
        for (String line : Files.readAllLines(usersFile.toPath())) {
            String[] fields = line.trim().split("\\s+");
            if (!line.startsWith("#") && (fields.length == 3) && (fields[0].equals(params.get("userid"))
                    && fields[1].equals(params.get("password")) || token(fields).equals(params.get("token")))) {
                user = fields;
            }
        }
        int status = 200;
        String body;
        if (user == null) {
            status = 401;
            body = "{\"error\":\"unknown user or token\"}";
        } else if (path.endsWith("/sign_in") || path.endsWith("/renew_token")) {
            body = "{\"token\":\"" + token(user) + "\",\"subscribed\":" + user[2].equals("yes") + "}";
        } else if (path.endsWith("/verify_subscription")) {
            body = "{\"subscribed\":" + user[2].equals("yes") + "}";
        } else if (path.endsWith("/edition_credentials") && user[2].equals("yes")) {
            body = "{\"userid\":\"" + user[0] + "\",\"password\":\"" + user[1] + "\"}";
        } else {
            status = 403;
            body = "{\"error\":\"not subscribed\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void parse(String query, HashMap<String, String> params)
    {
        for (String pair : (query != null) ? query.split("&") : new String[0]) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2) {
                params.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
            }
        }
    }

    private static String token(String[] user)
    {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(("stand-in:" + user[0] + ":" + user[1]).getBytes(StandardCharsets.UTF_8));
            return String.format("%064x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
