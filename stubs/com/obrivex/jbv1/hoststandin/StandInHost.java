/*
 * Stand-in for the outside HTTPS hosts that the app fetches from (road reports, aircraft feeds,
 * road-graph tiles). One HTTPS server on 127.0.0.1:443 with a self-signed certificate made at
 * start for every host name it serves; each request goes to the site registered for its Host
 * header. The run maps those host names to 127.0.0.1 (-Djdk.net.hosts.file) and trusts
 * certificate().
 */
package com.obrivex.jbv1.hoststandin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

public class StandInHost {
    private final Map<String, HttpHandler> sites = new HashMap<>();
    private HttpsServer server;
    private ExecutorService executor;
    private HeldCertificate certificate;

    /** Registers the site that answers for host name. */
    public StandInHost serve(String host, HttpHandler site) {
        sites.put(host.toLowerCase(Locale.US), site);
        return this;
    }

    /** Makes the certificate for the registered names and listens on 127.0.0.1:port (443 for https URLs). */
    public StandInHost start(int port) throws IOException {
        HeldCertificate.Builder builder = new HeldCertificate.Builder().commonName("stand-in");
        for (String host : sites.keySet()) builder.addSubjectAlternativeName(host);
        certificate = builder.build();
        HandshakeCertificates handshake = new HandshakeCertificates.Builder().heldCertificate(certificate).build();

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(handshake.sslContext()));
        server.createContext("/", this::dispatch);
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.start();
        return this;
    }

    public X509Certificate certificate() {
        return certificate.certificate();
    }

    public void stop() {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host");
            if (host != null && host.indexOf(':') > 0) host = host.substring(0, host.indexOf(':'));
            HttpHandler site = host == null ? null : sites.get(host.toLowerCase(Locale.US));
            if (site == null) send(exchange, 404, new byte[0], "text/plain");
            else site.handle(exchange);
        } catch (RuntimeException e) {
            send(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8), "text/plain");
        } finally {
            exchange.close();
        }
    }

    /** The query parameters; a name without "=" maps to "". */
    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> result = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return result;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            result.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return result;
    }

    static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
