/*
 * Lets a player holding a pickaxe with this enchant break bedrock by holding attack on it for a
 * timed session, then applies a five-minute cooldown. onPlayerMineAction validates each hit and
 * opens or refreshes a BedrockMiningSession keyed by player UUID. A scheduler task started in the
 * constructor calls tickMiningSessions every 2 server ticks. That pass cancels sessions that go
 * idle or out of range, or that lose the tool or the target; otherwise it advances progress, sends
 * the crack animation and an action-bar bar, and on completion calls completeBedrockBreak.
 * Cooldowns and sessions live in concurrent maps shared by these paths, and cleanup stops the
 * task.
 */
package com.telbeza.enchant;

import com.telbeza.TelbeZaPlugin;
import com.telbeza.util.ItemBuilder;
import com.telbeza.util.SmallFont;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;

public class BedrockBreakerEnchant extends CustomEnchant {

    /**
     * Holds the newest constructed instance; getInstance returns null before any construction.
     */
    private static BedrockBreakerEnchant instance;
    /**
     * Player UUID to the wall-clock millisecond of their last completed break; written only when a
     * player without bypass finishes a break, read by getRemainingCooldown.
     */
    private final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();
    /**
     * At most one session per player; targeting a different block replaces the old session.
     */
    private final Map<UUID, BedrockMiningSession> activeSessions = new ConcurrentHashMap<>();
    /**
     * Null when no ticker runs; startTicker and cleanup use it to start the task once and to stop
     * it.
     */
    private BukkitTask tickerTask;

    // 5-minute cooldown (300,000 ms)
    public static final long COOLDOWN_MILLIS = 5 * 60 * 1000;

    /**
     * One player's progress on one bedrock location. currentTicks grows by 2 on each ticker pass
     * until it reaches totalTicks, and lastActionTime, refreshed by each mining hit, lets the
     * ticker detect idle players.
     */
    public static class BedrockMiningSession {
        private final UUID playerId;
        private final Location blockLoc;
        private final int totalTicks; // e.g., 230 ticks (11.5 seconds)
        private int currentTicks;
        private long lastActionTime;

        public BedrockMiningSession(UUID playerId, Location blockLoc, int totalTicks) {
            this.playerId = playerId;
            this.blockLoc = blockLoc;
            this.totalTicks = totalTicks;
            this.currentTicks = 0;
            // Starts as active now, so a fresh session survives its first idle check.
            this.lastActionTime = System.currentTimeMillis();
        }

        public UUID getPlayerId() { return playerId; }
        public Location getBlockLoc() { return blockLoc; }
        public int getTotalTicks() { return totalTicks; }
        public int getCurrentTicks() { return currentTicks; }
        public void addTicks(int ticks) { this.currentTicks += ticks; }
        public long getLastActionTime() { return lastActionTime; }
        public void refreshActionTime() { this.lastActionTime = System.currentTimeMillis(); }
    }

    public BedrockBreakerEnchant() {
        super(
                "bedrock_breaker",
                "&8" + SmallFont.toSmallCaps("Bedrock Breaker"),
                "Pickaxes",
                1,
                50000.0 // book cost
        );
        instance = this;
        // The ticker runs from construction onward, so TelbeZaPlugin.getInstance() must already
        // return the plugin when this enchant is built.
        startTicker();
    }

    public static BedrockBreakerEnchant getInstance() {
        return instance;
    }

    public void startTicker() {
        // The guard makes repeated calls do nothing while a task runs; after cleanup nulls the
        // field, a new call starts it again.
        if (tickerTask != null) return;
        // Run every 2 ticks (0.1s) for highly smooth UX & execute when player holds left click
        tickerTask = Bukkit.getScheduler().runTaskTimer(
                TelbeZaPlugin.getInstance(),
                this::tickMiningSessions,
                2L,
                2L
        );
    }

    @Override
    public boolean isApplicable(Material mat) {
        if (mat == null) return false;
        return mat.name().endsWith("_PICKAXE");
    }

    @Override
    public int getRequiredXpLevels(int level) {
        return 25;
    }

    public boolean hasCooldownBypass(Player player) {
        // Operator status or either permission skips the cooldown entirely.
        return player.isOp() || player.hasPermission("telbeza.admin") || player.hasPermission("telbeza.bypass.bedrock");
    }

    public long getRemainingCooldown(Player player) {
        if (hasCooldownBypass(player)) return 0;
        UUID uuid = player.getUniqueId();
        Long lastUse = cooldowns.get(uuid);
        if (lastUse == null) return 0;
        long now = System.currentTimeMillis();
        long elapsed = now - lastUse;
        // Example: a last use 60,000 ms ago leaves 300,000 − 60,000 = 240,000 ms; once elapsed
        // reaches 300,000, the result clamps to 0.
        long remaining = COOLDOWN_MILLIS - elapsed;
        return remaining > 0 ? remaining : 0;
    }

    public int calculateRequiredTicks(ItemStack item) {
        // Base is ~11.5 seconds (230 ticks)
        int baseTicks = 230;
        if (item != null) {
            int effLevel = item.getEnchantmentLevel(Enchantment.EFFICIENCY);
            if (effLevel > 0) {
                // Each efficiency level subtracts 0.5 seconds (10 ticks), down to a minimum of 8 seconds (160 ticks)
                int reduction = effLevel * 10;
                // Examples: Efficiency V gives 230 − 50 = 180 ticks (9 s); Efficiency VII reaches
                // the 160 floor, and any higher level stays at 160.
                baseTicks = Math.max(160, baseTicks - reduction);
            }
        }
        return baseTicks;
    }

    /**
     * Called for each mining hit on a block; it only opens or refreshes a session, while the
     * ticker does the timing. Survival and creative players pass, while adventure and spectator
     * players are ignored.
     */
    public void onPlayerMineAction(Player player, Block block, ItemStack item) {
        if (block == null || block.getType() != Material.BEDROCK) {
            return;
        }

        GameMode gm = player.getGameMode();
        if (gm == GameMode.ADVENTURE || gm == GameMode.SPECTATOR) {
            return;
        }

        if (item == null || getLevel(item) <= 0) {
            return;
        }

        // Check cooldown
        long remaining = getRemainingCooldown(player);
        if (remaining > 0) {
            // Rounds up to whole seconds so a partial second never shows as 0s: 61,001 ms gives 62
            // s, shown as 1m 2s, and 45,000 ms shows as 45s.
            long remSec = (remaining + 999) / 1000;
            long mins = remSec / 60;
            long secs = remSec % 60;
            String formattedTime = (mins > 0) ? mins + "m " + secs + "s" : secs + "s";

            player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
            player.sendActionBar(ItemBuilder.parseText(
                "&c\u2726 " + SmallFont.toSmallCaps("Bedrock Breaker Cooldown:") + " &e" + formattedTime + " " + SmallFont.toSmallCaps("left") + " &c\u2726"
            ));
            return;
        }

        // Check durability constraints
        if (item.getItemMeta() instanceof Damageable damageable) {
            short maxDur = item.getType().getMaxDurability();
            int currentDur = damageable.getDamage();
            // Refuses when damage is within 2 of the maximum: with a maximum of 100, damage 98 is
            // refused and 97 is allowed.
            if (currentDur >= maxDur - 2) {
                player.sendMessage(ItemBuilder.parseText("&c[Glitch-Enc] " + SmallFont.toSmallCaps("Tool durability too low to break Bedrock!")));
                return;
            }
        }

        UUID uuid = player.getUniqueId();
        BedrockMiningSession session = activeSessions.get(uuid);

        // Location equality compares the world and the exact coordinates, so only the same block
        // refreshes the session; any other block starts over from zero.
        if (session != null && session.getBlockLoc().equals(block.getLocation())) {
            // Player is already mining this bedrock, refresh session tracker and let ticker advance
            session.refreshActionTime();
        } else {
            // Player started mining bedrock or targeted a new block! Initialize new session
            if (session != null) {
                // Clear old block cracks if they were mining somewhere else
                clearBlockDamage(session.getBlockLoc());
            }

            // Required time is computed once per session from the tool held when it opens.
            int requiredTicks = calculateRequiredTicks(item);
            session = new BedrockMiningSession(uuid, block.getLocation(), requiredTicks);
            // Replaces any previous session for this player, whose cracks were cleared just above.
            activeSessions.put(uuid, session);
        }
    }

    /**
     * Runs on the main server thread every 2 ticks. Each session either ends through the checks
     * below, in order, or gains 2 ticks. Removing entries while iterating is allowed because the
     * ConcurrentHashMap iterator is weakly consistent.
     */
    private void tickMiningSessions() {
        long now = System.currentTimeMillis();

        for (Map.Entry<UUID, BedrockMiningSession> entry : activeSessions.entrySet()) {
            UUID playerId = entry.getKey();
            BedrockMiningSession session = entry.getValue();

            Player player = Bukkit.getPlayer(playerId);
            // Offline, missing or dead players are dropped without the action-bar message that
            // cancelSession sends.
            if (player == null || !player.isOnline() || player.isDead()) {
                clearBlockDamage(session.getBlockLoc());
                activeSessions.remove(playerId);
                continue;
            }

            // 1. Idle check: if more than 800ms have passed since the last hit, cancel!
            if (now - session.getLastActionTime() > 800) {
                // Idle means no mining hit has refreshed the session for over 800 ms;
                // cancelSession removes it and resets the cracks.
                cancelSession(player, session);
                continue;
            }

            // 2. Range check: verify player is in the same world and close to the bedrock
            Location pLoc = player.getLocation();
            // Worlds are compared first because Bukkit's distanceSquared rejects locations in
            // different worlds; distance is measured to the block's corner location, and 36 is 6
            // squared.
            if (!pLoc.getWorld().equals(session.getBlockLoc().getWorld()) || 
                pLoc.distanceSquared(session.getBlockLoc()) > 36.0) { // max 6 blocks
                cancelSession(player, session);
                continue;
            }

            // 3. Tool check: verify player still holds the Bedrock Breaker pickaxe
            ItemStack inHand = player.getInventory().getItemInMainHand();
            // Only the main hand is checked, so switching slots or moving the pickaxe to the off
            // hand ends the session.
            if (inHand == null || getLevel(inHand) <= 0) {
                cancelSession(player, session);
                continue;
            }

            // 4. Target check: verify player is still looking at this block
            Block target = player.getTargetBlockExact(5); // 5 blocks reach
            // Also requires the block to still be bedrock, so a block changed by anything else
            // ends the session.
            if (target == null || !target.getLocation().equals(session.getBlockLoc()) || target.getType() != Material.BEDROCK) {
                cancelSession(player, session);
                continue;
            }

            // All topological and equipment checks passed: Advance mining ticks!
            session.addTicks(2); // 2 ticks per interval run

            // Example with 230 total ticks: after 58 passes currentTicks is 116 and progress is
            // 116/230 ≈ 0.504; Math.min caps it at 1.0.
            float progress = Math.min(1.0f, (float) session.getCurrentTicks() / session.getTotalTicks());
            Location bLoc = session.getBlockLoc();

            // A. Update / Refresh fake block damage (sends the cracks effect packet)
            sendBlockDamageToNearby(bLoc, progress);

            // B. Play mining sounds and death-magic particles every 4 ticks (0.2s)
            if (session.getCurrentTicks() % 4 == 0) {
                // Ticks advance by 2, so this fires on every second pass, that is every 4 server
                // ticks.
                bLoc.getWorld().playSound(bLoc, Sound.BLOCK_STONE_HIT, 0.7f, 0.7f);
                
                // Add particle indicator of death-magic cracks
                bLoc.getWorld().spawnParticle(
                    Particle.BLOCK,
                    bLoc.clone().add(0.5, 0.5, 0.5),
                    3, 0.25, 0.25, 0.25, 0.05,
                    Material.BEDROCK.createBlockData()
                );
            }

            // C. Update Action Bar Progress (Purple theme!)
            int progressPercent = (int)(progress * 100);
            int bars = 10;
            // Ten cells of 10% each: 50.4% gives 50, so 5 filled cells in purple (&5) and 5 empty
            // ones in dark grey (&8).
            int filledBars = Math.min(bars, Math.max(0, progressPercent / 10));
            StringBuilder bar = new StringBuilder();
            bar.append("&5");
            for (int i = 0; i < filledBars; i++) bar.append("\u25a0");
            bar.append("&8");
            for (int i = filledBars; i < bars; i++) bar.append("\u25a0");

            player.sendActionBar(ItemBuilder.parseText(
                "&8\u2726 &f" + SmallFont.toSmallCaps("Mining Bedrock:") + " &8[" + bar.toString() + "&8] &e" + progressPercent + "% &8\u2726"
            ));

            // D. Complete break if total ticks reached!
            if (session.getCurrentTicks() >= session.getTotalTicks()) {
                activeSessions.remove(playerId); // Remove session so we don't process multiple times
                // Cracks are reset first. completeBedrockBreak then receives the target and hand
                // item validated in this same pass and can still refuse, for example for low
                // durability, after the session is already gone.
                clearBlockDamage(bLoc);
                
                // Finish breaking it forcefully
                completeBedrockBreak(player, target, inHand);
            }
        }
    }

    /**
     * Shows the same crack stage to every player within 16 blocks, not only the miner; nothing is
     * sent if the location has no world.
     */
    private void sendBlockDamageToNearby(Location loc, float progress) {
        World world = loc.getWorld();
        if (world == null) return;

        // Send packet to players within 16 blocks (so everyone nearby sees the crack animation!)
        for (Player p : world.getNearbyPlayers(loc, 16.0)) {
            p.sendBlockDamage(loc, progress);
        }
    }

    /**
     * Sends progress 0 to the same 16-block audience so no cracks linger after a session ends.
     */
    private void clearBlockDamage(Location loc) {
        World world = loc.getWorld();
        if (world == null) return;
        for (Player p : world.getNearbyPlayers(loc, 16.0)) {
            p.sendBlockDamage(loc, 0.0f); // resets cracks
        }
    }

    /**
     * Used by the ticker: it removes by the player's UUID and clears the cracks at the given
     * session's location, doing nothing if the player is null.
     */
    public void cancelSession(Player player, BedrockMiningSession session) {
        if (player == null) return;
        activeSessions.remove(player.getUniqueId());
        clearBlockDamage(session.getBlockLoc());
        player.sendActionBar(ItemBuilder.parseText("&7" + SmallFont.toSmallCaps("Mining cancelled.")));
    }

    /**
     * For callers holding only a UUID: it does nothing when no session exists and messages the
     * player only if they are online.
     */
    public void cancelSession(UUID playerId) {
        BedrockMiningSession session = activeSessions.remove(playerId);
        if (session != null) {
            clearBlockDamage(session.getBlockLoc());
            Player p = Bukkit.getPlayer(playerId);
            if (p != null && p.isOnline()) {
                p.sendActionBar(ItemBuilder.parseText("&7" + SmallFont.toSmallCaps("Mining cancelled.")));
            }
        }
    }

    /**
     * Repeats the bedrock, game mode, enchant and durability checks because it is public; unlike
     * onPlayerMineAction it rejects only adventure mode, not spectators.
     */
    public boolean completeBedrockBreak(Player player, Block block, ItemStack item) {
        if (block == null || block.getType() != Material.BEDROCK) {
            return false;
        }

        GameMode gm = player.getGameMode();
        if (gm == GameMode.ADVENTURE) return false;

        if (getLevel(item) <= 0) {
            return false;
        }

        // Check durability
        if (item.getItemMeta() instanceof Damageable damageable) {
            short maxDur = item.getType().getMaxDurability();
            int currentDur = damageable.getDamage();
            if (currentDur >= maxDur - 2) {
                player.sendMessage(ItemBuilder.parseText("&c[Glitch-Enc] " + SmallFont.toSmallCaps("Tool durability too low to break Bedrock!")));
                return false;
            }
        }

        Location drop = block.getLocation().add(0.5, 0.5, 0.5);
        World world = block.getWorld();

        // Set Bedrock to AIR and drop it naturally as an item
        block.setType(Material.AIR, false);
        world.dropItemNaturally(drop, new ItemStack(Material.BEDROCK, 1));

        // Apply resource/durability damage
        applyDurabilityDamage(player, item, 3);

        // Spectacular Death-Magic sound effects
        world.playSound(drop, Sound.ENTITY_ZOMBIE_BREAK_WOODEN_DOOR, 0.7f, 0.6f);
        world.playSound(drop, Sound.BLOCK_STONE_BREAK, 1.0f, 0.7f);
        world.playSound(drop, Sound.BLOCK_ANVIL_DESTROY, 0.5f, 1.4f);
        world.playSound(drop, Sound.BLOCK_BEACON_DEACTIVATE, 0.6f, 1.8f);

        // Spectacular death-magic particles (explosion burst, Bedrock pieces spray and lava sparks)
        world.spawnParticle(Particle.EXPLOSION, drop, 1);
        world.spawnParticle(
            Particle.BLOCK,
            drop,
            35, 0.3, 0.3, 0.3, 0.1,
            Material.BEDROCK.createBlockData()
        );
        world.spawnParticle(Particle.LAVA, drop, 6, 0.2, 0.2, 0.2, 0.05);

        // Start / apply Cooldown
        if (!hasCooldownBypass(player)) {
            // Only players without bypass get a cooldown timestamp; the 5-minute text in both
            // messages is fixed, not derived from COOLDOWN_MILLIS.
            cooldowns.put(player.getUniqueId(), System.currentTimeMillis());
            player.sendActionBar(ItemBuilder.parseText(
                "&5\u2726 " + SmallFont.toSmallCaps("Bedrock Shattered! Cooldown: 5m") + " \u2726"
            ));
            player.sendMessage(ItemBuilder.parseText(
                "&5[Glitch-Enc] &8" + SmallFont.toSmallCaps("Bedrock shattered into drops! Cooldown: ") + "&e5 " + SmallFont.toSmallCaps("minutes.")
            ));
        } else {
            player.sendActionBar(ItemBuilder.parseText(
                "&a\u2726 " + SmallFont.toSmallCaps("Bedrock Shattered! (Admin Bypass)") + " \u2726"
            ));
            player.sendMessage(ItemBuilder.parseText(
                "&a[Glitch-Enc] &8" + SmallFont.toSmallCaps("Bedrock shattered into drops! ") + "&a" + SmallFont.toSmallCaps("(Admin Cooldown Bypassed)")
            ));
        }
        return true;
    }

    /**
     * Creative players take no wear. Each of damageVal points lands with probability
     * 1/(Unbreaking+1); with Unbreaking III each point has a 25% chance, so 3 points average 0.75.
     */
    private void applyDurabilityDamage(Player player, ItemStack item, int damageVal) {
        if (player.getGameMode() == GameMode.CREATIVE) return;
        if (item.getItemMeta() instanceof Damageable damageable) {
            int unbreakingLevel = item.getEnchantmentLevel(Enchantment.UNBREAKING);
            int calculatedDamage = 0;
            for (int i = 0; i < damageVal; i++) {
                // Math.random() * (level + 1) < 1 holds with chance 1/(level+1), and level 0
                // always counts the point.
                if (unbreakingLevel <= 0 || Math.random() * (unbreakingLevel + 1) < 1.0) {
                    calculatedDamage++;
                }
            }
            short maxDur = item.getType().getMaxDurability();
            int nextDur = damageable.getDamage() + calculatedDamage;
            // Reaching the maximum removes the tool from the inventory and plays the break sound
            // to the player only; otherwise the new damage is written back through the meta.
            if (nextDur >= maxDur) {
                player.getInventory().remove(item);
                player.playSound(player.getLocation(), Sound.ENTITY_ITEM_BREAK, 1.0f, 1.0f);
            } else {
                damageable.setDamage(nextDur);
                item.setItemMeta(damageable);
            }
        }
    }

    /**
     * Stops the ticker, resets every session's cracks, then empties the sessions; cooldowns are
     * kept.
     */
    public void cleanup() {
        if (tickerTask != null) {
            tickerTask.cancel();
            tickerTask = null;
        }
        // Clear fake crack progress for all participants
        for (BedrockMiningSession session : activeSessions.values()) {
            clearBlockDamage(session.getBlockLoc());
        }
        activeSessions.clear();
    }

    @Override
    public ItemStack createBook(int level) {
        // Builds the book with cost, target and incompatibility lore. The meta callback stores the
        // level under the inherited key, a byte flag of 1 under is_glitch_book, and custom model
        // data 1001.
        String roman = toRoman(level);
        int xpCost = getRequiredXpLevels(level);
        return new ItemBuilder(Material.ENCHANTED_BOOK)
                .name(name + " " + roman)
                .lore(
                        "&7" + SmallFont.toSmallCaps("Anvil Cost:") + " &e" + xpCost + " " + SmallFont.toSmallCaps("XP Levels"),
                        "&7" + SmallFont.toSmallCaps("Applicable To:") + " &f" + SmallFont.toSmallCaps(targetDescription),
                        "&c" + SmallFont.toSmallCaps("Incompatible with: Wall Breaker"),
                        "&7" + SmallFont.toSmallCaps("Combine with equipment in an anvil"),
                        "&7" + SmallFont.toSmallCaps("to apply this custom enchantment."),
                        "",
                        "&d\u2726 " + SmallFont.toSmallCaps("Glitch-Enc Special Book") + " \u2726"
                )
                .addEnchantGlow()
                .build(meta -> {
                    meta.setEnchantmentGlintOverride(true);
                    meta.setCustomModelData(1001);
                    PersistentDataContainer data = meta.getPersistentDataContainer();
                    data.set(key, PersistentDataType.INTEGER, level);
                    NamespacedKey bookIdentifierKey = new NamespacedKey(TelbeZaPlugin.getInstance(), "is_glitch_book");
                    data.set(bookIdentifierKey, PersistentDataType.BYTE, (byte) 1);
                });
    }

    @Override
    public boolean applyToItem(ItemStack item, int level) {
        if (item == null || !isApplicable(item.getType())) return false;

        // Incompatibility: Cannot be on the same item as Wall Breaker
        if (WallBreakerEnchant.getInstance() != null) {
            if (WallBreakerEnchant.getInstance().getLevel(item) > 0) {
                return false;
            }
        }

        ItemMeta meta = item.getItemMeta();
        if (meta == null) return false;

        // Stores the level as an INTEGER under the inherited key, overwriting any earlier value.
        meta.getPersistentDataContainer().set(key, PersistentDataType.INTEGER, level);

        // Stylized dark purple lore
        List<Component> lore = meta.lore() != null ? meta.lore() : new ArrayList<>();
        Component bedrockStyledName = ItemBuilder.parseText("&8" + SmallFont.toSmallCaps("Bedrock Breaker " + toRoman(level)));

        // Plain-text prefix used to remove older Bedrock Breaker lines of any numeral before the
        // new line is put first.
        String baseName = PlainTextComponentSerializer.plainText().serialize(ItemBuilder.parseText("&8" + SmallFont.toSmallCaps("Bedrock Breaker")));

        // Remove previous comp if it exists
        lore.removeIf(comp -> {
            String plainStr = PlainTextComponentSerializer.plainText().serialize(comp);
            return plainStr.startsWith(baseName);
        });
        lore.add(0, bedrockStyledName);
        meta.lore(lore);

        // The edited meta copy must be set back for the lore and data to reach the item.
        item.setItemMeta(meta);
        return true;
    }
}
