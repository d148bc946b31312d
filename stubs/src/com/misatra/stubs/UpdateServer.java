/*
 * Stand-in for the app's update server, for tests and tries on this machine; not the real server.
 * GET /updates/<flavor>/<name>.dat answers, from the content folder it is given, the folder <name>/ zipped
 * (with its directory entries) or else the file <name>.txt (the status text for status.dat), each followed
 * by its MD5 and XORed with the keystream seeded with "<name>.dat", the .dat format that the app reads.
 * What the folder lacks is 404.
 */
package com.misatra.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class UpdateServer {

    private final HttpServer server;
    private final File content;

    public UpdateServer(int port, File content) throws IOException {
        this.content = content;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/updates/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/"); // "", "updates", flavor, name.dat
        byte[] body = null;
        if (parts.length == 4 && parts[3].endsWith(".dat")) {
            String name = parts[3].substring(0, parts[3].length() - 4);
            File dir = new File(content, name);
            File text = new File(content, name + ".txt");
            if (dir.isDirectory())
                body = encode(zip(dir), parts[3]);
            else if (text.isFile())
                body = encode(Files.readAllBytes(text.toPath()), parts[3]);
        }
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    public static byte[] zip(File dir) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            addTo(zip, dir, dir.getName());
        }
        return bytes.toByteArray();
    }

    private static void addTo(ZipOutputStream zip, File file, String path) throws IOException {
        if (file.isDirectory()) {
            zip.putNextEntry(new ZipEntry(path + "/"));
            zip.closeEntry();
            String[] names = file.list();
            Arrays.sort(names);
            for (String name : names)
                addTo(zip, new File(file, name), path + "/" + name);
        } else {
            zip.putNextEntry(new ZipEntry(path));
            zip.write(Files.readAllBytes(file.toPath()));
            zip.closeEntry();
        }
    }

    // the data, then its MD5, XORed with the keystream seeded with the file's name
    static byte[] encode(byte[] data, String fileName) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] out = Arrays.copyOf(data, data.length + 16);
            System.arraycopy(md5.digest(data), 0, out, data.length, 16);
            byte[] seed = md5.digest(fileName.getBytes(StandardCharsets.UTF_8));
            int key = (seed[0] & 0xff) | (seed[1] & 0xff) << 8 | (seed[2] & 0xff) << 16 | (seed[3] & 0xff) << 24;
            for (int x = 0; x < out.length; x++) {
                if (x % 4 == 0)
                    key = (key ^ key >>> 30) * 1812433253 + (x >>> 2);
                out[x] ^= key >> 8 * (x % 4);
            }
            return out;
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }
}
