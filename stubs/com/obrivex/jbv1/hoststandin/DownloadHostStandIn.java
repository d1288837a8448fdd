/*
 * Stand-in for the data-set download host that DatabaseUpdater checks and downloads from
 * (/data/font{n}.zip). Each data set the run gives is served as a zip built at request time from
 * the run's small CSV or JSON files, in the given order, with the set's stamp as Last-Modified.
 * A set the run has not given answers 404.
 */
package com.obrivex.jbv1.hoststandin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class DownloadHostStandIn implements HttpHandler {
    private final Map<String, Long> stamps = new HashMap<>();
    private final Map<String, String[]> files = new HashMap<>();

    /** Serves /data/font{font}.zip, stamped stampMillis (whole seconds), holding name1, text1, name2, text2, ... */
    public synchronized DownloadHostStandIn put(int font, long stampMillis, String... namesAndTexts) {
        stamps.put("/data/font" + font + ".zip", stampMillis);
        files.put("/data/font" + font + ".zip", namesAndTexts);
        return this;
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String[] entries = files.get(path);
        if (entries == null) {
            StandInHost.send(exchange, 404, new byte[0], "text/plain");
            return;
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(body)) {
            for (int i = 0; i + 1 < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        exchange.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME
                .format(Instant.ofEpochMilli(stamps.get(path)).atOffset(ZoneOffset.UTC)));
        StandInHost.send(exchange, 200, body.toByteArray(), "application/zip");
    }
}
