/*
 * Runs a local HTTP server for image loading tests: tests build URLs with url, read requests to
 * see what was fetched, and close it to stop the server.
 */
package com.zenbeno.unitysdk;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

/**
 * Serves a 60x40 PNG for every path on 127.0.0.1, but 404 for paths that hold "missing", and
 * records each request's URL (the absolute URL when it is used as an HTTP proxy).
 */
public class ImageServer implements AutoCloseable {
    public static final int WIDTH = 60;
    public static final int HEIGHT = 40;
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public ImageServer() throws IOException {
        // Port 0 lets the system pick a free port, which port reads back after binding.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The image is encoded once, and the same bytes are sent for every hit.
        final byte[] png = png();
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            boolean missing = exchange.getRequestURI().toString().contains("missing");
            // A length of -1 sends no body, which suits the 404; for a 200 the exact PNG length is
            // announced.
            exchange.sendResponseHeaders(missing ? 404 : 200, missing ? -1 : png.length);
            // Closing the body stream ends the exchange, for a 404 as well.
            try (OutputStream body = exchange.getResponseBody()) {
                if (!missing) body.write(png);
            }
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url(String name) {
        return "http://127.0.0.1:" + port() + "/" + name;
    }

    private static byte[] png() throws IOException {
        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < WIDTH; x++)
            for (int y = 0; y < HEIGHT; y++) image.setRGB(x, y, 0x3366CC);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    @Override
    public void close() {
        // A delay of 0 stops the server at once without waiting for open exchanges.
        server.stop(0);
    }
}
