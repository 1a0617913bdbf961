package com.telbeza;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandinPlayer;
import standin.StandinServer;
import standin.StandinWorld;

/**
 * Starts the stand-in server as Paper would run the plug-in: loaded from plugin.yml into a fresh data
 * folder, one op player on a stone floor at y 64. Every test ends with onDisable and no logged error.
 */
public abstract class PluginTestBase {

    @TempDir
    protected File dataFolder;
    protected StandinServer server;
    protected TelbeZaPlugin plugin;
    protected StandinWorld world;
    protected StandinPlayer player;

    @BeforeEach
    void startServer() {
        server = new StandinServer();
        plugin = (TelbeZaPlugin) server.loadPlugin(dataFolder);
        world = server.getDefaultWorld();
        world.fill(-16, 64, -16, 16, 64, 16, Material.STONE);
        player = server.join("Steve", true);
    }

    @AfterEach
    void stopServer() {
        server.shutdown();
        List<Throwable> errors = server.getErrors();
        assertTrue(errors.isEmpty(), () -> "errors logged: " + errors);
    }

    /** An item carrying the enchant the way the anvil and /telbeza books put it there. */
    protected ItemStack enchanted(Material material, String enchantId, int level) {
        ItemStack item = new ItemStack(material);
        plugin.getEnchantById(enchantId).applyToItem(item, level);
        return item;
    }

    protected String lastMessage(StandinPlayer who) {
        List<String> messages = who.getMessages();
        return messages.isEmpty() ? "" : messages.get(messages.size() - 1);
    }
}
