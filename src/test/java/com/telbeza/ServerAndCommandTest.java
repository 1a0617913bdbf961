/*
 * Exercises the plugin's whole life on the test server. Enabling writes the config and the
 * resource pack and serves the pack over local HTTP. The /telbeza command opens the shop menu,
 * hands out books and gear, spawns a dummy, sends the pack and reloads the config. Joins and
 * held-item switches rebuild lore from stored levels, timers draw particles and keep effects
 * going, and disabling undoes world changes and stops the pack server. Helpers fetch the served
 * zip, build items with a stored level but no lore, count books, and read console text and menu
 * titles.
 */
package com.telbeza;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telbeza.enchant.CustomEnchant;
import com.telbeza.menu.TelbeZaMenu;
import com.telbeza.util.PackServer;
import com.telbeza.util.SmallFont;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Material;
import org.bukkit.block.data.Levelled;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Zombie;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

import standin.StandinConsole;
import standin.StandinInventoryView;
import standin.StandinPlayer;
import standin.StandinServer;

/**
 * Issue 3: the plug-in's start, its command, join and disable, on the stand-in server.
 */
class ServerAndCommandTest extends PluginTestBase {

    /**
     * Requests the zip by its file name on the loopback address; an IOException means nothing
     * answered, which the disable test relies on.
     */
    private static byte[] httpGet(int port) throws IOException {
        URL url = URI.create("http://127.0.0.1:" + port + "/TelbeZa_ResourcePack.zip").toURL();
        try (InputStream in = url.openStream()) {
            return in.readAllBytes();
        }
    }

    /** An item whose level is stored but whose lore was never written. */
    private static ItemStack storedOnly(Material material, CustomEnchant enchant, int level) {
        // Writes only the persistent level under the enchant's key and leaves lore and glint
        // unset, so tests can see whether a refresh rebuilds them from that value.
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.getPersistentDataContainer().set(enchant.getKey(), PersistentDataType.INTEGER, level);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Counts stacks rather than items; empty slots come back as null and are skipped.
     */
    private static int books(StandinPlayer who) {
        int count = 0;
        for (ItemStack item : who.getInventory().getContents()) {
            if (item != null && item.getType() == Material.ENCHANTED_BOOK) count++;
        }
        return count;
    }

    private String consoleMessages() {
        // The console's messages are joined into one string, so a contains check searches every
        // line.
        return ((StandinConsole) server.getConsoleSender()).getMessages().toString();
    }

    private String topTitle(StandinPlayer who) {
        // The menu title ends in the page number, which the menu tests compare.
        return ((StandinInventoryView) who.getOpenInventory()).getPlainTitle();
    }

    /**
     * After a fresh start, the served bytes equal the zip on disk, and with no Vault economy the
     * log mentions the simulated one. Restarting over a zip overwritten with three bytes serves
     * those three bytes, so enabling keeps an existing pack instead of rewriting it.
     */
    @Test
    void enableWritesFilesServesThePackAndRegistersEverything() throws IOException {
        File zip = new File(dataFolder, "TelbeZa_ResourcePack.zip");
        assertTrue(new File(dataFolder, "config.yml").isFile());
        assertArrayEquals(Files.readAllBytes(zip.toPath()), httpGet(PackServer.getPort()));
        assertTrue(server.getLog().stream().anyMatch(l -> l.contains("simulated economy")));
        assertEquals(23, TelbeZaPlugin.getEnchantmentList().size());
        assertNotNull(plugin.getCommand("telbeza").getExecutor());

        // An edited pack already in the data folder survives a restart and is what gets served.
        server.shutdown();
        Files.write(zip.toPath(), new byte[] {1, 2, 3});
        // A new server loads the plugin from the same data folder, just as a restart would.
        server = new StandinServer();
        plugin = (TelbeZaPlugin) server.loadPlugin(dataFolder);
        assertArrayEquals(new byte[] {1, 2, 3}, httpGet(PackServer.getPort()));
    }

    @Test
    void vaultsEconomyIsUsedWhenOneIsRegistered() {
        double[] balance = {50000.0};
        Economy bank = new Economy() {
            public double getBalance(OfflinePlayer who) { return balance[0]; }
            public EconomyResponse withdrawPlayer(OfflinePlayer who, double amount) { balance[0] -= amount; return new EconomyResponse(); }
            public String format(double amount) { return amount + " coins"; }
        };
        server.shutdown();
        server = new StandinServer();
        // Registering before loading lets the plugin find this economy when it enables.
        server.getServicesManager().register(Economy.class, bank, null, ServicePriority.Normal);
        plugin = (TelbeZaPlugin) server.loadPlugin(dataFolder);
        assertTrue(server.getLog().stream().anyMatch(l -> l.contains("Successfully hooked into Vault")));
        StandinPlayer buyer = server.join("Alex", false);

        // Each click re-reads the open view, because the first click replaces the menu page with
        // Berserk's tier view.
        server.dispatch(buyer, "/telbeza 6");
        ((StandinInventoryView) buyer.getOpenInventory()).click(13, ClickType.LEFT); // Berserk
        ((StandinInventoryView) buyer.getOpenInventory()).click(11, ClickType.LEFT); // tier I at 15000
        assertEquals(35000.0, balance[0]);
        assertTrue(lastMessage(buyer).contains(SmallFont.toSmallCaps("Purchased")));
        ((StandinInventoryView) buyer.getOpenInventory()).click(15, ClickType.LEFT); // tier III at 55000
        assertEquals(35000.0, balance[0]);
        assertTrue(lastMessage(buyer).contains("55000.0 coins"));
    }

    @Test
    void periodicTasksRefreshItemsDrawTheAuraAndKeepNightVision() {
        // Sets up a sword with a stored Berserk II level and no lore, plus a night-vision helmet
        // with its effect removed. After 6 ticks the aura task has drawn dust; by 20 ticks the
        // refresh has written the lore line and glint, and the heartbeat has given night vision
        // back.
        player.getInventory().setItemInMainHand(storedOnly(Material.DIAMOND_SWORD, plugin.getBerserk(), 2));
        player.getInventory().setHelmet(enchanted(Material.DIAMOND_HELMET, "night_vision", 1));
        player.removePotionEffect(PotionEffectType.NIGHT_VISION);

        server.tick(6);
        assertTrue(world.getParticles().contains("DUST"), "aura every 6 ticks");
        server.tick(14);
        ItemMeta refreshed = player.getInventory().getItemInMainHand().getItemMeta();
        assertTrue(StandinServer.plain(refreshed.lore().get(0)).equals("ʙᴇʀꜱᴇʀᴋ II"));
        assertTrue(refreshed.getEnchantmentGlintOverride());
        assertTrue(player.hasPotionEffect(PotionEffectType.NIGHT_VISION), "night-vision heartbeat");

        // The safe spot recorded each second is where Void Protection sends the player back.
        Location safe = player.getLocation();
        // Teleporting away does not change the recorded spot, so the lookup still returns where
        // the player stood during the ticks.
        player.teleport(new Location(world, 40.5, 10, 40.5));
        assertEquals(safe, plugin.getVoidProtection().findSafeTeleportLocation(player));
    }

    @Test
    void booksGivesEveryBookAndTheTestGearToAdminsOnly() {
        // An op gets all 23 books plus test gear. The 36 main inventory slots fill up, and the 3
        // items that do not fit drop at the player's feet, 39 in all.
        server.dispatch(player, "/telbeza books");
        List<ItemStack> items = new ArrayList<>();
        for (ItemStack item : player.getInventory().getContents()) if (item != null) items.add(item);
        assertEquals(23, books(player));
        assertEquals(36, items.size());
        // Drops are gathered within one block of the player and added to the list before the gear
        // is checked.
        for (Entity e : player.getWorld().getNearbyEntities(player.getLocation(), 1, 1, 1)) {
            if (e instanceof Item drop) items.add(drop.getItemStack());
        }
        assertEquals(39, items.size());
        for (Material gear : List.of(Material.MACE, Material.CLOCK)) assertTrue(items.stream().anyMatch(i -> i.getType() == gear), gear::name);
        assertEquals(2, items.stream().filter(i -> i.getType() == Material.NETHERITE_BOOTS).count());
        // The trident must carry Meteorite at level 3, and the echo shards must total 16 across
        // however many stacks they are split into.
        ItemStack trident = items.stream().filter(i -> i.getType() == Material.TRIDENT).findFirst().orElseThrow();
        assertEquals(3, plugin.getMeteorite().getLevel(trident));
        assertEquals(16, items.stream().filter(i -> i.getType() == Material.ECHO_SHARD).mapToInt(ItemStack::getAmount).sum());
        for (Material gear : List.of(Material.NETHERITE_HOE, Material.BOW, Material.NETHERITE_SWORD,
                Material.NETHERITE_PICKAXE, Material.NETHERITE_BOOTS, Material.NETHERITE_LEGGINGS, Material.NETHERITE_HELMET)) {
            assertTrue(items.stream().anyMatch(i -> i.getType() == gear && CustomEnchant.hasAnyGlitchEnchant(i)), gear::name);
        }

        // getall and giveall are other names for books: a guest without telbeza.admin is refused,
        // and granting that permission is enough.
        StandinPlayer guest = server.join("Alex", false);
        server.dispatch(guest, "/telbeza getall");
        assertTrue(lastMessage(guest).contains("do not have permission"));
        assertEquals(0, books(guest));
        guest.setPermission("telbeza.admin", true);
        server.dispatch(guest, "/telbeza giveall");
        assertEquals(23, books(guest));

        // The console cannot hold items, so it is refused; console commands take no leading slash.
        server.dispatch(server.getConsoleSender(), "telbeza books");
        assertTrue(consoleMessages().contains("Only in-game players can receive books"));
    }

    @Test
    void dummySpawnsATaggedStillZombieAhead() {
        // The zombie stands 2 blocks along the player's view on x and z but at the player's own
        // height. It has no AI, is silent, is tagged by metadata, wears a head and boots, and is
        // named as a dummy.
        server.dispatch(player, "/telbeza dummy");
        Zombie zombie = (Zombie) world.getEntities().stream().filter(e -> e instanceof Zombie).findFirst().orElseThrow();
        Location expected = player.getLocation().add(player.getLocation().getDirection().multiply(2));
        assertEquals(expected.getX(), zombie.getLocation().getX(), 1e-9);
        assertEquals(expected.getZ(), zombie.getLocation().getZ(), 1e-9);
        assertEquals(player.getLocation().getY(), zombie.getLocation().getY(), 1e-9);
        assertFalse(zombie.hasAI());
        assertTrue(zombie.isSilent());
        assertTrue(zombie.hasMetadata("telbeza_dummy"));
        assertEquals(Material.PLAYER_HEAD, zombie.getEquipment().getHelmet().getType());
        assertEquals(Material.DIAMOND_BOOTS, zombie.getEquipment().getBoots().getType());
        assertTrue(StandinServer.plain(zombie.customName()).contains("[Dummy]"));

        // bot is another name for dummy; from the console it spawns nothing, so the zombie count
        // stays at one.
        server.dispatch(server.getConsoleSender(), "telbeza bot");
        assertTrue(consoleMessages().contains("Only in-game players can spawn"));
        assertEquals(1, world.getEntities().stream().filter(e -> e instanceof Zombie).count());
    }

    @Test
    void packSendsTheServedPackOrTheConfiguredUrl() {
        // The pack is offered from the local pack server, optional, with a prompt and its SHA-1
        // hash, which is 40 hex characters.
        server.dispatch(player, "/telbeza pack");
        StandinPlayer.PackRequest request = player.getResourcePackRequests().get(player.getResourcePackRequests().size() - 1);
        assertEquals("http://127.0.0.1:" + PackServer.getPort() + "/TelbeZa_ResourcePack.zip", request.url());
        assertEquals(PackServer.getSha1(plugin), request.hash());
        assertEquals(40, request.hash().length());
        assertFalse(request.required());
        assertTrue(request.prompt().contains("Download"));

        // A remote player is sent the server's address it joined, not its own.
        player.connectFrom(new InetSocketAddress("198.51.100.7", 50000), InetSocketAddress.createUnresolved("mc.example.test", 25565));
        // After the player connects from a remote address, the URL uses the host name the player
        // joined through instead of the local address.
        server.dispatch(player, "/telbeza pack");
        assertEquals("http://mc.example.test:" + PackServer.getPort() + "/TelbeZa_ResourcePack.zip",
                player.getResourcePackRequests().get(player.getResourcePackRequests().size() - 1).url());

        // A configured URL replaces the served one; set in memory, it takes effect without a
        // reload, and resourcepack is another name for pack.
        plugin.getConfig().set("resource-pack.url", "https://example.invalid/pack.zip");
        server.dispatch(player, "/telbeza resourcepack");
        assertEquals("https://example.invalid/pack.zip",
                player.getResourcePackRequests().get(player.getResourcePackRequests().size() - 1).url());
    }

    @Test
    void reloadReadsTheChangedConfigForAdminsAndTheConsole() throws IOException {
        // The file on disk is edited to three pages. A guest's reload is refused, and the loaded
        // value stays 8. The console's reload reads 3, after which asking for page 7 opens page 3.
        File config = new File(dataFolder, "config.yml");
        Files.writeString(config.toPath(), Files.readString(config.toPath()).replace("max-pages: 8", "max-pages: 3"));
        StandinPlayer guest = server.join("Alex", false);
        server.dispatch(guest, "/telbeza reload");
        assertTrue(lastMessage(guest).contains("do not have permission"));
        assertEquals(8, plugin.getConfig().getInt("menu.max-pages"));

        server.dispatch(server.getConsoleSender(), "telbeza reload");
        assertEquals(3, plugin.getConfig().getInt("menu.max-pages"));
        server.dispatch(player, "/telbeza 7");
        assertTrue(topTitle(player).endsWith("3"));
    }

    @Test
    void menuOpensAtTheClampedPageForPlayersWithUse() {
        // Page numbers are clamped to the range 1 to the maximum of 8: 99 opens page 8, 0 opens
        // page 1, and a non-number also opens page 1.
        server.dispatch(player, "/telbeza");
        assertTrue(player.getOpenInventory().getTopInventory().getHolder() instanceof TelbeZaMenu);
        assertTrue(topTitle(player).endsWith("1"));
        server.dispatch(player, "/telbeza 5");
        assertTrue(topTitle(player).endsWith("5"));
        server.dispatch(player, "/telbeza 99");
        assertTrue(topTitle(player).endsWith("8"));
        server.dispatch(player, "/telbeza 0");
        assertTrue(topTitle(player).endsWith("1"));
        server.dispatch(player, "/telbeza abc");
        assertTrue(topTitle(player).endsWith("1"));

        StandinPlayer guest = server.join("Alex", false);
        // Without telbeza.use the guest is refused and no menu opens; the console is refused
        // because only players can view the menu.
        guest.setPermission("telbeza.use", false);
        server.dispatch(guest, "/telbeza");
        assertTrue(lastMessage(guest).contains("do not have permission"));
        assertFalse(guest.getOpenInventory().getTopInventory().getHolder() instanceof TelbeZaMenu);
        server.dispatch(server.getConsoleSender(), "telbeza");
        assertTrue(consoleMessages().contains("Only players"));
    }

    @Test
    void tabCompletionOffersAdminWordsOnlyToAdmins() {
        // Admins see pack, reload and books ahead of the eight page numbers; other players see
        // only pack and the pages, in the same order.
        assertEquals(List.of("pack", "reload", "books", "1", "2", "3", "4", "5", "6", "7", "8"),
                server.tabComplete(player, "/telbeza "));
        StandinPlayer guest = server.join("Alex", false);
        assertEquals(List.of("pack", "1", "2", "3", "4", "5", "6", "7", "8"), server.tabComplete(guest, "/telbeza "));
    }

    @Test
    void joinRefreshesCarriedItemsAndSendsThePackLater() {
        // Steve joined at tick 0; he rejoins from afar carrying boots whose lore was never written.
        player.getInventory().setItem(0, storedOnly(Material.DIAMOND_BOOTS, plugin.getDoubleJump(), 1));
        // Rejoining with the boots in slot 0 rebuilds their lore at once from the stored level.
        player.connectFrom(new InetSocketAddress("198.51.100.7", 50000), InetSocketAddress.createUnresolved("mc.example.test", 25565));
        server.call(new PlayerJoinEvent(player, ""));
        assertFalse(player.getInventory().getItem(0).getItemMeta().lore().isEmpty());

        // Both joins happened at tick 0, and the pack is sent 25 ticks after a join. Nothing
        // arrives by tick 24; at tick 25 the requests carry the served hash, and the second uses
        // the host the player rejoined through.
        server.tick(24);
        assertTrue(player.getResourcePackRequests().isEmpty());
        server.tick(1);
        assertEquals(PackServer.getSha1(plugin), player.getResourcePackRequests().get(0).hash());
        assertEquals("http://mc.example.test:" + PackServer.getPort() + "/TelbeZa_ResourcePack.zip", player.getResourcePackRequests().get(1).url());

        // Switching to such an item refreshes it at once.
        player.getInventory().setItem(3, storedOnly(Material.DIAMOND_SWORD, plugin.getBerserk(), 1));
        // Switching from slot 0 to slot 3 refreshes the newly held item without waiting for the
        // timer.
        server.call(new PlayerItemHeldEvent(player, 0, 3));
        assertFalse(player.getInventory().getItem(3).getItemMeta().lore().isEmpty());
    }

    @Test
    void disableStopsThePackServerRevertsMagmaAndRemovesDisplays() {
        // Lava at y 64 replaces the floor around x 2 to 4, and stepping to (3.5, 65, 0.5) freezes
        // block (3, 64, 0). A Blade Storm right-click spawns display entities within 2 ticks.
        // Disabling must turn the magma back into lava block data, remove every display and close
        // the pack server, so fetching from the old port fails.
        world.fill(2, 64, -1, 4, 64, 1, Material.LAVA);
        player.getInventory().setBoots(enchanted(Material.DIAMOND_BOOTS, "lava_walk", 1));
        Location from = player.getLocation();
        Location to = new Location(world, 3.5, 65, 0.5);
        player.setOnGround(true);
        player.teleport(to);
        server.call(new PlayerMoveEvent(player, from, to));
        assertEquals(Material.MAGMA_BLOCK, world.getBlockAt(3, 64, 0).getType());

        ItemStack sword = enchanted(Material.DIAMOND_SWORD, "blade_storm", 1);
        player.getInventory().setItemInMainHand(sword);
        server.call(new PlayerInteractEvent(player, Action.RIGHT_CLICK_AIR, sword, null, null, EquipmentSlot.HAND));
        server.tick(2);
        assertTrue(world.getEntities().stream().anyMatch(e -> e instanceof Display));
        // The port is saved before shutdown, because the pack server is stopped afterwards.
        int port = PackServer.getPort();

        server.shutdown();
        assertEquals(Material.LAVA, world.getBlockAt(3, 64, 0).getType());
        assertTrue(world.getBlockAt(3, 64, 0).getBlockData() instanceof Levelled);
        assertFalse(world.getEntities().stream().anyMatch(e -> e instanceof Display));
        assertThrows(IOException.class, () -> httpGet(port));
    }
}
