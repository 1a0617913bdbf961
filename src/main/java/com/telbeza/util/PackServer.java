package com.telbeza.util;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Serves the data folder's TelbeZa_ResourcePack.zip over HTTP, so players can download the pack
 * from this server. The port is resource-pack.port in config.yml; 0 takes any free port.
 */
public final class PackServer {

    private static final String FILE_NAME = "TelbeZa_ResourcePack.zip";
    private static HttpServer server;

    private PackServer() {
    }

    public static void start(JavaPlugin plugin) {
        stop();
        File pack = new File(plugin.getDataFolder(), FILE_NAME);
        try {
            server = HttpServer.create(new InetSocketAddress(plugin.getConfig().getInt("resource-pack.port", 0)), 0);
            server.createContext("/" + FILE_NAME, exchange -> {
                // The file is read on each request, so an edited pack is served without a restart.
                byte[] body = pack.exists() ? Files.readAllBytes(pack.toPath()) : null;
                if (body == null) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    exchange.getResponseHeaders().set("Content-Type", "application/zip");
                    exchange.sendResponseHeaders(200, body.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(body);
                    }
                }
                exchange.close();
            });
            server.start();
            plugin.getLogger().info("Resource pack served on port " + getPort());
        } catch (IOException e) {
            server = null;
            plugin.getLogger().warning("Could not start the resource pack server: " + e.getMessage());
        }
    }

    public static int getPort() {
        return server == null ? -1 : server.getAddress().getPort();
    }

    /**
     * The pack's SHA-1 in lower-case hex, or "" when there is no pack to hash.
     */
    public static String getSha1(JavaPlugin plugin) {
        File pack = new File(plugin.getDataFolder(), FILE_NAME);
        if (!pack.isFile()) return "";
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(pack.toPath()));
            return HexFormat.of().formatHex(digest);
        } catch (Exception e) {
            return "";
        }
    }

    public static void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }
}
