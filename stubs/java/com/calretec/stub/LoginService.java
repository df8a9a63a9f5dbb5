/*
 * Stand-in of the login API of the web service (https://service.example/api/login), which can't be had here.
 * It serves that one call over HTTPS on 127.0.0.1:443: it decodes the Base64 headers Timeslist-User and
 * Timeslist-Password, checks them against stubs/accounts.properties, answers {"accesskey": <a new random key>}
 * for a known user and password and an empty accesskey otherwise, and keeps the device_token of a good login.
 * Its key store is the trust store the tests and the start are given (javax.net.ssl.trustStore), and
 * stubs/hosts (jdk.net.hosts.file) maps service.example to 127.0.0.1.
 */
package com.calretec.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class LoginService {
    /** The device token of each user's last good login. */
    public final Map<String, String> deviceTokens = new ConcurrentHashMap<>();
    /** How many login requests came in. */
    public volatile int requests;

    private final Properties accounts = new Properties();
    private final HttpsServer server;

    public LoginService() throws Exception {
        try (InputStream in = new FileInputStream("stubs/accounts.properties")) {
            accounts.load(in);
        }
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/api/login", this::login);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void login(HttpExchange exchange) throws IOException {
        requests++;
        String user = decode(exchange.getRequestHeaders().getFirst("Timeslist-User"));
        String password = decode(exchange.getRequestHeaders().getFirst("Timeslist-Password"));
        String accessKey = "";
        if (password.equals(accounts.getProperty(user))) {
            accessKey = UUID.randomUUID().toString();
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : form.split("&")) {
                String[] nameValue = pair.split("=", 2);
                if (nameValue[0].equals("device_token") && nameValue.length == 2) {
                    deviceTokens.put(user, URLDecoder.decode(nameValue[1], "UTF-8"));
                }
            }
        }
        byte[] answer = ("{\"accesskey\": \"" + accessKey + "\"}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }

    private static String decode(String header) {
        return header == null ? "" : new String(Base64.getDecoder().decode(header), StandardCharsets.UTF_8);
    }
}
