/*
 * Lets a sneaking player right-click a block with an enchanted hoe to grow crops in a square area
 * around it, then puts the player on a per-player cooldown. handleInteract drives the whole
 * effect: it checks the click, asks isOnCooldown and getRemainingCooldown, walks the area sized by
 * getAreaRadius, and calls setCooldown when done. Cooldown end times live in the cooldowns map
 * keyed by player UUID. The same operator and permission check lets exempt players skip every
 * cooldown step.
 */
package com.telbeza.enchant;

import com.telbeza.util.ItemBuilder;
import com.telbeza.util.SmallFont;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Ageable;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;

public class NaturesBlessingEnchant extends CustomEnchant {

    /**
     * Holds the most recently constructed instance; getInstance returns null until the constructor
     * has run.
     */
    private static NaturesBlessingEnchant instance;
    /**
     * Maps player UUID to the epoch millisecond at which that player's cooldown ends; each use
     * overwrites the entry, and nothing here removes it.
     */
    private final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();

    public NaturesBlessingEnchant() {
        super("natures_blessing", "&b" + SmallFont.toSmallCaps("Nature's Blessing"), "Hoes", 3, 12_000.0);
        instance = this;
    }

    public static NaturesBlessingEnchant getInstance() {
        return instance;
    }

    @Override
    public boolean isApplicable(Material material) {
        return material != null && material.name().endsWith("_HOE");
    }

    @Override
    public int getRequiredXpLevels(int level) {
        // Cost grows linearly with level, e.g. level 3 needs 18 levels.
        return 6 * level;
    }

    public long getCooldownSeconds() {
        return 10;
    }

    /**
     * Half-width of the square: level 2 gives radius 2, covering x and z offsets -2 to 2. Level 3
     * and any other value fall through to 5.
     */
    public int getAreaRadius(int level) {
        return switch (level) {
            case 1 -> 1;
            case 2 -> 2;
            default -> 5;
        };
    }

    public String getAreaString(int level) {
        return switch (level) {
            case 1 -> "3x3";
            case 2 -> "5x5";
            default -> "10x10";
        };
    }

    public boolean isOnCooldown(Player player) {
        if (player.isOp() || player.hasPermission("telbeza.admin") || player.hasPermission("telbeza.bypass")) return false;
        Long end = cooldowns.get(player.getUniqueId());
        return end != null && System.currentTimeMillis() < end;
    }

    /**
     * Whole seconds left, truncated by integer division, so 9.7 s left reports 9 and the final
     * partial second reports 0.
     */
    public long getRemainingCooldown(Player player) {
        if (player.isOp() || player.hasPermission("telbeza.admin") || player.hasPermission("telbeza.bypass")) return 0;
        Long end = cooldowns.get(player.getUniqueId());
        if (end == null) return 0;
        return Math.max(0, (end - System.currentTimeMillis()) / 1000);
    }

    public void setCooldown(Player player) {
        if (player.isOp() || player.hasPermission("telbeza.admin") || player.hasPermission("telbeza.bypass")) return;
        // Stores an absolute end time of now plus 10 000 ms, which isOnCooldown compares against
        // the clock.
        cooldowns.put(player.getUniqueId(), System.currentTimeMillis() + (getCooldownSeconds() * 1000));
    }

    public void handleInteract(Player player, PlayerInteractEvent event, ItemStack tool, int level) {
        if (level <= 0) return;

        Action action = event.getAction();
        if (action != Action.RIGHT_CLICK_BLOCK) return;
        if (event.getClickedBlock() == null) return;
        if (!player.isSneaking()) return;

        // Cancelled before the cooldown check, so the hoe's normal right-click action is
        // suppressed even when the ability is refused.
        event.setCancelled(true);

        if (isOnCooldown(player)) {
            long remaining = getRemainingCooldown(player);
            player.sendMessage(ItemBuilder.parseText("&c[Glitch-Enc] " + SmallFont.toSmallCaps("Nature's Blessing on cooldown: ") + "&e" + remaining + "s"));
            return;
        }

        Block center = event.getClickedBlock();
        World world = center.getWorld();
        int radius = getAreaRadius(level);
        int fertilized = 0;

        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                // Checks four layers, from one below the clicked block to two above, so level 2
                // visits 5 x 5 x 4 = 100 blocks.
                for (int dy = -1; dy <= 2; dy++) {
                    Block target = center.getRelative(dx, dy, dz);

                    boolean changed = false;
                    if (target.getBlockData() instanceof Ageable ageable) {
                        int max = ageable.getMaximumAge();
                        int age = ageable.getAge();
                        if (age < max) {
                            // Raises the age by the level and caps it at the maximum, e.g. age 5
                            // of max 7 at level 3 becomes 7.
                            ageable.setAge(Math.min(max, age + level));
                            target.setBlockData(ageable);
                            changed = true;
                        }
                    }

                    // Bone meal is then applied once per level on top of the age bump. Any success
                    // marks the block, but a block counts once in fertilized however many steps
                    // worked.
                    for (int i = 0; i < level; i++) {
                        if (target.applyBoneMeal(BlockFace.UP)) {
                            changed = true;
                        }
                    }

                    if (changed) {
                        fertilized++;
                        world.spawnParticle(Particle.HAPPY_VILLAGER, target.getLocation().add(0.5, 0.6, 0.5), 8, 0.3, 0.3, 0.3, 0.05);
                    }
                }
            }
        }

        // Set even when nothing grew, so a use that changes no blocks still costs the full
        // cooldown.
        setCooldown(player);

        Location boneMealLoc = center.getLocation().add(0.5, 0.5, 0.5);
        world.playSound(boneMealLoc, Sound.ITEM_BONE_MEAL_USE, 1.3f, 1.0f);
        world.playSound(boneMealLoc, Sound.ENTITY_PLAYER_LEVELUP, 0.6f, 1.8f);

        // Ring size scales with radius, e.g. radius 5 gives 32 points evenly spaced on a circle of
        // radius 5.6 around the block centre.
        int ringParticles = 12 + radius * 4;
        for (int i = 0; i < ringParticles; i++) {
            double angle = (2 * Math.PI / ringParticles) * i;
            double rx = center.getX() + 0.5 + Math.cos(angle) * (radius + 0.6);
            double rz = center.getZ() + 0.5 + Math.sin(angle) * (radius + 0.6);
            world.spawnParticle(Particle.HAPPY_VILLAGER, new Location(world, rx, center.getY() + 0.6, rz), 2, 0.05, 0.05, 0.05, 0.02);
            world.spawnParticle(Particle.COMPOSTER, new Location(world, rx, center.getY() + 0.4, rz), 1, 0.05, 0.05, 0.05, 0.02);
        }

        // The two messages differ only in whether any block in the area changed.
        if (fertilized > 0) {
            player.sendActionBar(ItemBuilder.parseText("&a✦ " + SmallFont.toSmallCaps("Nature's Blessing (") + getAreaString(level) + SmallFont.toSmallCaps(") fertilized ") + "&e" + fertilized + " " + SmallFont.toSmallCaps("crop(s) (Tier ") + toRoman(level) + ") &a✦"));
        } else {
            player.sendActionBar(ItemBuilder.parseText("&a✦ " + SmallFont.toSmallCaps("Nature's Blessing (") + getAreaString(level) + SmallFont.toSmallCaps(") Surge Activated (Tier ") + toRoman(level) + ") &a✦"));
        }
    }
}
