/*
 * Adds a spyglass enchantment that moves a scoping player to a standing spot at the block they are
 * looking at. handleWarp runs the whole path: it reads the tier from the item, requires active
 * scoping, checks the cooldown, ray-traces up to a tier-based range, picks a landing block with
 * findSafeLandingLocation and teleports asynchronously with sound and particle effects at both
 * ends. Two concurrent collections carry state between calls: cooldowns maps a player UUID to the
 * epoch-millisecond time of their last warp, and scopingPlayers holds UUIDs flagged through
 * setScoping as a fallback for the hand-raised check. cleanup empties both.
 */
package com.telbeza.enchant;

import com.telbeza.TelbeZaPlugin;
import com.telbeza.util.ItemBuilder;
import com.telbeza.util.SmallFont;

import io.papermc.lib.PaperLib;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.RayTraceResult;

public class WarpSightEnchant extends CustomEnchant {

    /**
     * Assigned by the constructor, so getInstance returns null until an instance is built and the
     * most recently built one after that.
     */
    private static WarpSightEnchant instance;
    /**
     * Entries are overwritten on each warp and never expire by themselves; getRemainingCooldown
     * compares elapsed time against the tier's cooldown instead.
     */
    private final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();
    /**
     * A concurrent key set, so flags can be added and removed by calls from different threads
     * without extra locking.
     */
    private final Set<UUID> scopingPlayers = ConcurrentHashMap.newKeySet();

    public WarpSightEnchant() {
        super(
                "warp_sight",
                "&3" + SmallFont.toSmallCaps("Warp Sight"),
                "Spyglasses",
                3,
                25000.0
        );
        instance = this;
    }

    public static WarpSightEnchant getInstance() {
        return instance;
    }

    @Override
    public boolean isApplicable(Material material) {
        if (material == null) return false;
        return material == Material.SPYGLASS;
    }

    @Override
    public int getRequiredXpLevels(int tier) {
        // Tiers outside 1 to 3 scale linearly, so tier 4 needs 80 levels and tier 0 needs 0.
        switch (tier) {
            case 1: return 20;
            case 2: return 30;
            case 3: return 45;
            default: return 20 * tier;
        }
    }

    public double getMaxRange(int tier) {
        // Unknown tiers fall back to the tier 1 range of 60 blocks instead of scaling.
        switch (tier) {
            case 1: return 60.0;
            case 2: return 110.0;
            case 3: return 180.0;
            default: return 60.0;
        }
    }

    public int getCooldownSeconds(int tier) {
        int def;
        switch (tier) {
            case 1: def = 25; break;
            case 2: def = 45; break;
            case 3: def = 70; break;
            default: def = 25 * tier; break;
        }
        // A value at enchantments.warp_sight.cooldowns.tier-N overrides the built-in default; with
        // no config entry tier 2 gives 45 seconds and an unlisted tier 4 gives 100.
        return TelbeZaPlugin.getInstance().getConfig().getInt("enchantments.warp_sight.cooldowns.tier-" + tier, def);
    }

    public void setScoping(UUID playerId, boolean scoping) {
        if (playerId == null) return;
        if (scoping) {
            scopingPlayers.add(playerId);
        } else {
            scopingPlayers.remove(playerId);
        }
    }

    public boolean isActivelyScoping(Player player) {
        if (player == null) return false;

        // With a raised hand the player counts as scoping when the item in use or either hand is a
        // spyglass.
        if (player.isHandRaised()) {
            ItemStack usedItem = player.getItemInUse();
            if (usedItem != null && usedItem.getType() == Material.SPYGLASS) {
                return true;
            }

            if (player.getInventory().getItemInMainHand().getType() == Material.SPYGLASS) {
                return true;
            }

            if (player.getInventory().getItemInOffHand().getType() == Material.SPYGLASS) {
                return true;
            }
        }

        // The flag alone is not enough: a flagged player who no longer holds a spyglass in either
        // hand is reported as not scoping.
        if (scopingPlayers.contains(player.getUniqueId())) {
            ItemStack main = player.getInventory().getItemInMainHand();
            ItemStack off = player.getInventory().getItemInOffHand();
            return main.getType() == Material.SPYGLASS || off.getType() == Material.SPYGLASS;
        }

        return false;
    }

    public boolean hasCooldownBypass(Player player) {
        return player.hasPermission("telbeza.bypass.warpsight");
    }

    /**
     * Example: tier 1 with the default 25 s, last warp 10,000 ms ago, gives 25,000 - 10,000 =
     * 15,000 ms; results at or below zero are returned as 0.
     */
    public long getRemainingCooldown(Player player, int tier) {
        if (hasCooldownBypass(player)) return 0L;
        Long lastTime = cooldowns.get(player.getUniqueId());
        if (lastTime == null) return 0L;

        long elapsed = System.currentTimeMillis() - lastTime;
        long cooldownMillis = getCooldownSeconds(tier) * 1000L;
        long remaining = cooldownMillis - elapsed;
        return remaining > 0 ? remaining : 0L;
    }

    public boolean handleWarp(Player player, ItemStack item) {
        if (player == null || item == null) return false;
        int tier = getLevel(item);
        if (tier <= 0) return false;

        if (!isActivelyScoping(player)) {
            return false;
        }

        long remaining = getRemainingCooldown(player, tier);
        if (remaining > 0) {
            // Round up to whole seconds
            long secondsLeft = (remaining + 999) / 1000;
            player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
            player.sendActionBar(ItemBuilder.parseText("&c✦ " + SmallFont.toSmallCaps("Warp Sight Cooldown: " + secondsLeft + "s left") + " ✦"));
            return false;
        }

        double maxRange = getMaxRange(tier);
        World world = player.getWorld();

        // NEVER makes the ray ignore fluids; a null result or no hit block means nothing was hit
        // within the tier range.
        RayTraceResult result = player.rayTraceBlocks(maxRange, FluidCollisionMode.NEVER);
        if (result == null || result.getHitBlock() == null) {
            player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.2f);
            player.sendActionBar(ItemBuilder.parseText("&c✘ " + SmallFont.toSmallCaps("No block in aim (Max " + (int) maxRange + "m)!") + " ✘"));
            return false;
        }

        Block hitBlock = result.getHitBlock();
        BlockFace hitFace = result.getHitBlockFace();

        // Every failure before this point returns before a cooldown is recorded, so a missed aim
        // or blocked landing costs nothing.
        Location safeLoc = findSafeLandingLocation(hitBlock, hitFace);
        if (safeLoc == null) {
            player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.2f);
            player.sendActionBar(ItemBuilder.parseText("&c✘ " + SmallFont.toSmallCaps("Target landing is obstructed or hazardous!") + " ✘"));
            return false;
        }

        // Block locations carry zero yaw and pitch, so the player's current view direction is
        // copied to keep them facing the same way after the warp.
        safeLoc.setYaw(player.getLocation().getYaw());
        safeLoc.setPitch(player.getLocation().getPitch());

        Location origin = player.getLocation();
        // Measured before teleporting, from the current position to the centred landing spot, and
        // shown in the success message.
        double warpDistance = origin.distance(safeLoc);

        // The cooldown is stored before the teleport starts, so another activation while the async
        // teleport is pending already sees it; setCooldown counts ticks at 20 per second, e.g. 45
        // s becomes 900 ticks.
        if (!hasCooldownBypass(player)) {
            cooldowns.put(player.getUniqueId(), System.currentTimeMillis());
            int cooldownSeconds = getCooldownSeconds(tier);
            player.setCooldown(Material.SPYGLASS, cooldownSeconds * 20);
        }

        // Clears the fallback flag so isActivelyScoping does not keep reporting this player as
        // scoping after the warp.
        scopingPlayers.remove(player.getUniqueId());

        world.playSound(origin, Sound.ITEM_CHORUS_FRUIT_TELEPORT, 1.2f, 1.1f);
        world.playSound(origin, Sound.ENTITY_ENDERMAN_TELEPORT, 1.0f, 0.9f);
        world.playSound(origin, Sound.BLOCK_AMETHYST_BLOCK_CHIME, 1.5f, 1.6f);
        world.spawnParticle(Particle.PORTAL, origin.clone().add(0, 1.0, 0), 30, 0.4, 0.6, 0.4, 0.15);
        world.spawnParticle(Particle.REVERSE_PORTAL, origin.clone().add(0, 1.0, 0), 20, 0.3, 0.5, 0.3, 0.05);

        // teleportAsync completes with a boolean; the fall-distance reset, arrival effects and
        // message run only when it reports success.
        PaperLib.teleportAsync(player, safeLoc).thenAccept(success -> {
            if (success) {
                player.setFallDistance(0.0f);

                world.playSound(safeLoc, Sound.ENTITY_ENDERMAN_TELEPORT, 1.2f, 1.2f);
                world.playSound(safeLoc, Sound.BLOCK_AMETHYST_BLOCK_CHIME, 1.5f, 1.8f);
                world.playSound(safeLoc, Sound.ITEM_SPYGLASS_STOP_USING, 1.0f, 1.5f);

                world.spawnParticle(Particle.PORTAL, safeLoc.clone().add(0, 1.0, 0), 40, 0.5, 0.8, 0.5, 0.1);
                world.spawnParticle(Particle.END_ROD, safeLoc.clone().add(0, 1.0, 0), 25, 0.3, 0.5, 0.3, 0.08);

                // One decimal place, so a distance of 37.46 is shown as 37.5.
                String distStr = String.format("%.1f", warpDistance);
                player.sendActionBar(ItemBuilder.parseText("&3✦ " + SmallFont.toSmallCaps("Warp Sight " + toRoman(tier) + ": Warped " + distStr + "m across line of sight!") + " ✦"));
            }
        });

        return true;
    }

    // Tries on top of the hit block, then beside the hit face, then one block higher; needs two passable blocks
    private Location findSafeLandingLocation(Block hitBlock, BlockFace face) {
        // Each candidate is centred on its block by adding 0.5 to x and z, so a hit on block (10,
        // 64, -3) with free space above yields (10.5, 65, -2.5).
        Block up1 = hitBlock.getRelative(BlockFace.UP);
        Block up2 = up1.getRelative(BlockFace.UP);

        if (isPassable(up1) && isPassable(up2)) {
            return up1.getLocation().add(0.5, 0, 0.5);
        }

        // Only horizontal faces give a side candidate: UP is the case already tried above, and
        // DOWN would place the player under the hit block.
        if (face != null && face != BlockFace.UP && face != BlockFace.DOWN) {
            Block side1 = hitBlock.getRelative(face);
            Block side1Up1 = side1.getRelative(BlockFace.UP);
            if (isPassable(side1) && isPassable(side1Up1)) {
                return side1.getLocation().add(0.5, 0, 0.5);
            }
        }

        // Reached only when a first or side try failed; it needs up2 and up3 free, so it lands the
        // player on top of up1 when up1 is what blocked the first try.
        Block up3 = up2.getRelative(BlockFace.UP);
        if (isPassable(up2) && isPassable(up3)) {
            return up2.getLocation().add(0.5, 0, 0.5);
        }

        return null;
    }

    private boolean isPassable(Block block) {
        if (block == null) return false;
        Material mat = block.getType();
        // Lava and both fire types are rejected by type before the general collision-based check,
        // which would otherwise accept blocks that have no collision.
        if (mat == Material.LAVA || mat == Material.FIRE || mat == Material.SOUL_FIRE) return false;
        return block.isPassable();
    }

    /**
     * Empties both shared collections, which drops every recorded cooldown and scoping flag at
     * once.
     */
    public void cleanup() {
        scopingPlayers.clear();
        cooldowns.clear();
    }
}
