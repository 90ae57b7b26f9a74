/*
 * Stand-in for the TalreVan analytics server, which can't be had: it listens at the address of
 * the app manifest's com.talrevan.SERVER_URL setting, prints one line for each report it receives
 * and keeps each report's body and X-Signature header for a run to read.
 */
package com.talrevan;

import android.content.Context;
import android.content.pm.PackageManager;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URL;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class Collector {

    /** Each report as { body, signature }. */
    public final BlockingQueue<String[]> reports = new LinkedBlockingQueue<>();
    private final HttpServer server;

    public Collector(Context context) throws Exception {
        URL url = new URL(context.getPackageManager().getApplicationInfo(context.getPackageName(),
                PackageManager.GET_META_DATA).metaData.getString("com.talrevan.SERVER_URL"));
        server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
        server.createContext(url.getPath(), exchange -> {
            String[] report = { new String(exchange.getRequestBody().readAllBytes(), "UTF-8"),
                    exchange.getRequestHeaders().getFirst("X-Signature") };
            System.out.println("collector received: " + report[0]);
            reports.add(report);
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }
}
