package com.telbeza.enchant;

import com.telbeza.TelbeZaPlugin;
import com.telbeza.util.SmallFont;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.block.data.Levelled;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Boots enchant that turns source lava around the wearer into magma for a few seconds. Each frozen
 * block is tracked with an expiry time in milliseconds, and the decay task turns it back into
 * lava.
 */
public class LavaWalkerEnchant extends CustomEnchant {
    private static LavaWalkerEnchant instance;
    // Track temporary Magma block locations with expiration timestamps
    private final Map<Location, Long> temporaryMagma = new ConcurrentHashMap<>();
    // Last sprint-freeze time per player, used to throttle freezing while sprinting
    private final Map<UUID, Long> playerSprintFreezeThrottle = new ConcurrentHashMap<>();

    public LavaWalkerEnchant() {
        super("lava_walk", "&d" + SmallFont.toSmallCaps("Lava Walk"), "Boots", 3, 5000.0);
        // The static instance always points to the most recently built object.
        instance = this;
        
        // Each construction starts its own repeating decay task, and that task reads this object's
        // map.
        startDecayTask();
    }

    public static LavaWalkerEnchant getInstance() {
        return instance;
    }

    @Override
    public int getRequiredXpLevels(int tier) {
        return tier * 4; // 4, 8, 12 XP levels
    }

    @Override
    public boolean isApplicable(Material type) {
        return type != null && type.name().endsWith("_BOOTS");
    }

    /**
     * Dynamic listener handler for player movement checks.
     */
    public void handleMove(Player player, Location from, Location to) {
        // Only run checks if the player actually moved to a different block coordinate
        if (from.getBlockX() == to.getBlockX() && from.getBlockY() == to.getBlockY() && from.getBlockZ() == to.getBlockZ()) {
            // Movement inside the same block does nothing, so the checks below run only when the
            // player crosses into a new block.
            return;
        }

        ItemStack boots = player.getInventory().getBoots();
        int level = getLevel(boots);
        if (level <= 0) return;

        // Don't freeze lava while the player is falling
        if (player.getFallDistance() > 1.0f) {
            return;
        }

        // Skip large downward moves
        boolean isMovingDown = from.getY() - to.getY() > 1.1;
        if (isMovingDown) {
            return;
        }

        if (player.isInLava()) {
            return; // Skip players who are inside lava
        }

        if (player.isSprinting()) {
            // Sprinting players only freeze lava while on the ground
            if (!player.isOnGround()) {
                return;
            }
            // Throttle sprint freezing
            long now = System.currentTimeMillis();
            Long lastFreeze = playerSprintFreezeThrottle.get(player.getUniqueId());
            // Sprinting freezes at most once per 500 ms per player. Walking has no throttle.
            if (lastFreeze != null && (now - lastFreeze) < 500) { // At most once every 500ms when sprinting
                return;
            }
            playerSprintFreezeThrottle.put(player.getUniqueId(), now);
        } else {
            // Not on ground and dropping fast: do not freeze lava.
            if (!player.isOnGround() && player.getVelocity().getY() < -0.4) {
                return;
            }
        }

        Block blockUnder = to.getBlock().getRelative(0, -1, 0);
        int tier = level;
        // Radius is 1 + tier (2, 3, 4 for tiers 1-3); sprinting reduces it to 1
        int baseRadius = 1 + tier;
        // Magma lasts 5000, 7000 or 9000 ms for tiers 1 to 3.
        long baseDuration = 3000 + (tier * 2000); // 5s, 7s, 9s depending on tier

        Location platformCenter = blockUnder.getLocation();

        // At radius 1 the circle test keeps only the centre and its four neighbours.
        int radius = player.isSprinting() ? 1 : baseRadius;

        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                // Circular platform
                if (dx * dx + dz * dz <= radius * radius) {
                    Block target = platformCenter.clone().add(dx, 0, dz).getBlock();
                    Block aboveTarget = target.getRelative(0, 1, 0);

                    // Only lava with air or a passable block above it
                    if (target.getType() == Material.LAVA && (aboveTarget.getType() == Material.AIR || aboveTarget.isPassable())) {
                        // Only source lava blocks (level == 0)
                        if (target.getBlockData() instanceof Levelled levelled && levelled.getLevel() == 0) {
                            transformToMagma(target, baseDuration);
                        }
                    }
                }
            }
        }
    }

    private void transformToMagma(Block block, long duration) {
        Location loc = block.getLocation();
        
        // Already temporary magma: just extend its expiry
        if (temporaryMagma.containsKey(loc)) {
            temporaryMagma.put(loc, System.currentTimeMillis() + duration);
            return;
        }

        // The block is changed before it is recorded, so the decay task never sees an entry for a
        // block that is not yet magma.
        block.setType(Material.MAGMA_BLOCK);
        temporaryMagma.put(loc, System.currentTimeMillis() + duration);

        // Particle and sound effects when freezing
        loc.getWorld().spawnParticle(Particle.LAVA, loc.clone().add(0.5, 1, 0.5), 2, 0.2, 0.1, 0.2, 0.05);
        loc.getWorld().playSound(loc, Sound.BLOCK_LAVA_EXTINGUISH, 0.35f, 1.8f);
    }

    /**
     * Task run once every second that turns expired temporary Magma back into lava.
     */
    private void startDecayTask() {
        new BukkitRunnable() {
            @Override
            public void run() {
                long now = System.currentTimeMillis();
                // Expired entries are collected first and removed after the loop.
                Set<Location> toRemove = new HashSet<>();

                for (Map.Entry<Location, Long> entry : temporaryMagma.entrySet()) {
                    Location loc = entry.getKey();
                    long expirationTimestamp = entry.getValue();

                    // Expiry is checked once per second, so magma can outlast its duration by up
                    // to about one second.
                    if (now >= expirationTimestamp) {
                        Block block = loc.getBlock();
                        // A block that is no longer magma is left as it is, but its entry is still
                        // dropped.
                        if (block.getType() == Material.MAGMA_BLOCK) {
                            block.setType(Material.LAVA);
                            loc.getWorld().spawnParticle(Particle.SMOKE, loc.clone().add(0.5, 0.5, 0.5), 4, 0.2, 0.2, 0.2, 0.02);
                        }
                        toRemove.add(loc);
                    }
                }

                toRemove.forEach(temporaryMagma::remove);
            }
        }.runTaskTimer(TelbeZaPlugin.getInstance(), 20L, 20L); // Runs every second
    }

    /**
     * Check if the specified location is currently temporary Magma Block.
     */
    public boolean isTemporaryMagma(Location loc) {
        // The lookup uses Location equality, which compares world, coordinates, yaw and pitch.
        // Only a block-aligned location, such as one from Block.getLocation(), will match.
        return temporaryMagma.containsKey(loc);
    }

    /**
     * Turns all temporary Magma back into lava and clears all tracked state.
     */
    public void revertAll() {
        // Only blocks that are still magma go back to lava. Replaced blocks stay as they are.
        for (Location loc : temporaryMagma.keySet()) {
            Block block = loc.getBlock();
            if (block.getType() == Material.MAGMA_BLOCK) {
                block.setType(Material.LAVA);
            }
        }
        temporaryMagma.clear();
        playerSprintFreezeThrottle.clear();
    }
}
