/*
 * Stand-in for the remote services that the connectors talk to, which can't be had here: the OIDC
 * token endpoint (a plain sign-in stand-in), credential management, the FIDO proxy, IAA and MFA.
 * All of them keep their data in memory and run on localhost, each under its own path:
 *   /oidc/token, /cred, /fido (user at /fido/user, health at /fido/health), /iaa, /mfa
 * IAA persons and MFA users with tokens are read from iaa-persons.json and mfa-users.json beside it.
 *
 * Usage: StubServices <port> <oidcClientId> <oidcClientSecret>
 */
package com.privito.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class StubServices {

    private static final String MFA_USER_PATH = "/api/mfa/internal/user";

    /** The answer of a route: a status and a JSON body. */
    private record Reply(int status, Object body) {
    }

    private interface Route {
        Reply answer(HttpExchange exchange, String request, String body);
    }

    private final String clientAuthorization;
    private final Set<String> issuedTokens = new HashSet<>();
    private int notificationCount;
    private final Map<String, JSONObject> fidoUsers = new HashMap<>();
    private final JSONArray iaaPersons = new JSONArray(resource("/iaa-persons.json"));
    private final Map<String, JSONArray> mfaTokens = new HashMap<>();

    private StubServices(String clientId, String clientSecret) {
        String pair = clientId + ":" + clientSecret;
        // The id and secret are joined and Base64-encoded as they stand. OAuth 2.0 Basic client
        // authentication form-URL-encodes each of them first, so a client following that rule
        // sends a different header whenever the id or secret holds reserved characters, and that
        // header does not match here.
        this.clientAuthorization = "Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8));
        JSONObject users = new JSONObject(resource("/mfa-users.json"));
        users.keySet().forEach(userId -> mfaTokens.put(userId, users.getJSONArray(userId)));
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("Stand-in services on http://localhost:" + server.getAddress().getPort());
    }

    /**
     * Starts the services on the given port of localhost, 0 for a free one. The server's default
     * executor handles one request at a time.
     */
    public static HttpServer start(int port, String clientId, String clientSecret) throws IOException {
        StubServices services = new StubServices(clientId, clientSecret);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/oidc/token", serve(services::token));
        server.createContext("/cred", serve(services::cred));
        server.createContext("/fido", serve(services::fido));
        server.createContext("/iaa", serve(services::iaa));
        server.createContext("/mfa", serve(services::mfa));
        server.start();
        return server;
    }

    /**
     * Hands a route the request as "METHOD path", the path taken after the context, and the body. A
     * body that is not the JSON the route reads gets 400.
     */
    private static HttpHandler serve(Route route) {
        return exchange -> {
            String request = exchange.getRequestMethod() + " "
                    + exchange.getRequestURI().getPath().substring(exchange.getHttpContext().getPath().length());
            Reply reply;
            try {
                reply = route.answer(exchange, request, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            } catch (JSONException e) {
                reply = error(400, e.getMessage());
            }
            System.out.println(exchange.getHttpContext().getPath() + " " + request + " -> " + reply.status() + " " + reply.body());
            byte[] bytes = String.valueOf(reply.body()).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(reply.status(), bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        };
    }

    private Reply token(HttpExchange exchange, String request, String body) {
        if (!request.startsWith("POST ")) {
            return error(405, "method not allowed");
        }
        // Client credentials are checked only in the Authorization header. A client that sends
        // client_id and client_secret in the form body gets 401 here, although OAuth 2.0 lets a
        // token endpoint accept them that way too.
        if (!clientAuthorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            return error(401, "invalid_client");
        }
        if (!Arrays.asList(body.split("&")).contains("grant_type=client_credentials")) {
            return error(400, "unsupported_grant_type");
        }
        String token = UUID.randomUUID().toString();
        issuedTokens.add(token);
        return new Reply(200, new JSONObject().put("access_token", token).put("token_type", "Bearer"));
    }

    private Reply cred(HttpExchange exchange, String request, String body) {
        switch (request) {
            case "GET /actuator/health":
                return up();
            case "POST /api/notification/trigger":
                String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
                if (!authorization.startsWith("Bearer ") || !issuedTokens.contains(authorization.substring(7))) {
                    return error(401, "unauthorized");
                }
                JSONObject notification = new JSONObject(body);
                if (notification.optString("to").isEmpty()) {
                    return error(400, "to is required");
                }
                System.out.println("Notification sent: " + notification);
                return new Reply(200, new JSONObject().put("notification", ++notificationCount).put("to", notification.get("to")));
            default:
                return error(404, "not found");
        }
    }

    private Reply fido(HttpExchange exchange, String request, String body) {
        if (request.equals("GET /health")) {
            return up();
        }
        if (request.equals("POST /user")) {
            JSONObject user = new JSONObject(body);
            String uid = user.getString("icryptoUid");
            String username = user.optString("username", null);
            boolean taken = fidoUsers.values().stream().anyMatch(other -> username != null
                    && username.equals(other.optString("username", null)) && !uid.equals(other.getString("icryptoUid")));
            if (taken) {
                return error(409, "user with username " + username + " already exists");
            }
            fidoUsers.put(uid, user);
            return new Reply(200, user);
        }
        JSONObject user = null;
        if (request.startsWith("GET /user/")) {
            user = fidoUsers.get(request.substring("GET /user/".length()));
        } else if (request.startsWith("DELETE /user/")) {
            user = fidoUsers.remove(request.substring("DELETE /user/".length()));
        }
        return user == null ? error(404, "not found") : new Reply(200, user);
    }

    private Reply iaa(HttpExchange exchange, String request, String body) {
        if (!request.equals("POST ")) {
            return error(404, "not found");
        }
        if (exchange.getRequestHeaders().getFirst("iv-user") == null) {
            return error(401, "iv-user header missing");
        }
        JSONObject query = new JSONObject(body);
        String idNumber = query.optString("idNumber", null);
        String passportNumber = query.optString("passportNumber", null);
        if (idNumber == null && passportNumber == null) {
            return error(400, "idNumber or passportNumber is required");
        }
        JSONArray found = new JSONArray();
        for (int i = 0; i < iaaPersons.length(); i++) {
            JSONObject person = iaaPersons.getJSONObject(i);
            if (person.getString("idNumber").equals(idNumber) || person.getString("passportNumber").equals(passportNumber)) {
                found.put(person);
            }
        }
        return new Reply(200, found);
    }

    private Reply mfa(HttpExchange exchange, String request, String body) {
        if (request.equals("GET /actuator/health")) {
            return up();
        }
        if (request.equals("POST /api/mfa/internal/token")) {
            JSONArray tokens = mfaTokens.get(new JSONObject(body).getString("userId"));
            return tokens == null ? error(400, "unknown user") : new Reply(200, tokens);
        }
        if (request.equals("POST " + MFA_USER_PATH)) {
            String userId = new JSONObject(body).getString("userId");
            mfaTokens.putIfAbsent(userId, new JSONArray());
            return new Reply(200, new JSONObject().put("userId", userId));
        }
        if (request.startsWith("DELETE " + MFA_USER_PATH + "/")) {
            String userId = request.substring(("DELETE " + MFA_USER_PATH + "/").length());
            return mfaTokens.remove(userId) == null ? error(404, "unknown user") : new Reply(200, new JSONObject().put("userId", userId));
        }
        return error(404, "not found");
    }

    private static Reply up() {
        return new Reply(200, new JSONObject().put("status", "UP"));
    }

    private static Reply error(int status, String message) {
        return new Reply(status, new JSONObject().put("error", message));
    }

    private static JSONTokener resource(String name) {
        return new JSONTokener(StubServices.class.getResourceAsStream(name));
    }
}
