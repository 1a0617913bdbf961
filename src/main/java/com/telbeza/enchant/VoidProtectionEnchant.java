/*
 * Rescues a player from void damage by teleporting them to a checked spot and applying level-based
 * effects, and writes the enchant level and lore line onto leggings. recordSafeLocation stores,
 * per player UUID, the last spot that passes its standing checks. handleVoidDamage applies a
 * per-player cooldown, cancels the damage and asks findSafeTeleportLocation for a destination.
 * That method tries the stored spot first, then nearby surface columns, the respawn point and the
 * world spawn. It then teleports asynchronously and applies the effects in the callback. Both maps
 * are concurrent and are read and written only by these methods.
 */
package com.telbeza.enchant;

import com.telbeza.util.ItemBuilder;
import com.telbeza.util.SmallFont;

import io.papermc.lib.PaperLib;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public class VoidProtectionEnchant extends CustomEnchant {

    /**
     * Set by the constructor, so it is null until one instance is built and refers to the last one
     * built after that.
     */
    private static VoidProtectionEnchant instance;
    /**
     * Overwritten each time recordSafeLocation accepts a spot; findSafeTeleportLocation reads it
     * but never removes from it.
     */
    private final Map<UUID, Location> lastSafeLocations = new ConcurrentHashMap<>();
    /**
     * Epoch milliseconds of each player's last rescue, compared against getCooldownSeconds in
     * handleVoidDamage.
     */
    private final Map<UUID, Long>     cooldowns          = new ConcurrentHashMap<>();

    public VoidProtectionEnchant() {
        super("void_protection",
              "&5" + SmallFont.toSmallCaps("Void Protection"),
              "Leggings", 3, 25_000.0);
        instance = this;
    }

    public static VoidProtectionEnchant getInstance() { return instance; }

    @Override
    public boolean isApplicable(Material mat) {
        if (mat == null) return false;
        // Matches by enum name suffix, so every material named like DIAMOND_LEGGINGS qualifies.
        return mat.name().endsWith("_LEGGINGS");
    }

    @Override public int getRequiredXpLevels(int level) {
        // Levels outside 1 to 3 fall back to the level 1 cost of 10.
        return switch (level) {
            case 1 -> 10;
            case 2 -> 18;
            case 3 -> 25;
            default -> 10;
        };
    }

    public int getCooldownSeconds(int level) {
        // Higher levels recharge faster; any other level, including 0 or 4, gets the level 1 value
        // of 60.
        return switch (level) {
            case 1 -> 60;
            case 2 -> 35;
            case 3 -> 15;
            default -> 60;
        };
    }

    public void recordSafeLocation(Player player) {
        // Spots are taken only while the player is alive, online and standing on the ground.
        if (!player.isOnline() || player.isDead()) return;
        Location loc = player.getLocation();
        World world = loc.getWorld();
        if (world == null) return;
        // Rejects spots within five blocks of the world floor; with a minimum height of -64, any y
        // of -59 or lower is never stored.
        if (loc.getY() <= world.getMinHeight() + 5) return;
        if (!player.isOnGround()) return;

        // Half a block below the feet samples the block being stood on.
        Material blockUnder = loc.clone().subtract(0, 0.5, 0).getBlock().getType();
        if (!blockUnder.isSolid()) return;
        // Ground that hurts on contact is rejected even when it is solid.
        if (blockUnder == Material.LAVA || blockUnder == Material.FIRE
                || blockUnder == Material.SOUL_FIRE || blockUnder == Material.MAGMA_BLOCK
                || blockUnder == Material.CACTUS || blockUnder == Material.SWEET_BERRY_BUSH) return;

        Block body = loc.getBlock();
        Block head = loc.clone().add(0, 1, 0).getBlock();
        // A spot with the feet or head block in liquid is not kept.
        if (body.isLiquid() || head.isLiquid()) return;

        // A copy is stored, and findSafeTeleportLocation hands out copies, so no caller can move
        // the saved entry.
        lastSafeLocations.put(player.getUniqueId(), loc.clone());
    }

    /**
     * Tries the saved spot, then nearby surface columns, then the respawn point, then world spawn,
     * and returns the first that passes its checks. In the End it falls back to a fixed location;
     * elsewhere it returns spawn unchecked.
     */
    public Location findSafeTeleportLocation(Player player) {
        UUID uuid = player.getUniqueId();
        World world = player.getWorld();

        Location saved = lastSafeLocations.get(uuid);
        // The saved spot is checked again because blocks may have changed since it was recorded,
        // and it must be in the player's current world.
        if (saved != null && saved.getWorld() != null
                && saved.getWorld().equals(world)
                && isLocationSafe(saved)) {
            return saved.clone();
        }

        int bx = player.getLocation().getBlockX();
        int bz = player.getLocation().getBlockZ();
        // Scans odd-radius square rings (r = 1, 3, …, 47) in steps of two, so only every other
        // column is tested. r = 1 tests four columns; r = 3 tests sixteen, including the inner
        // four again. The first match in scan order wins, not the nearest one.
        for (int r = 1; r <= 48; r += 2) {
            for (int dx = -r; dx <= r; dx += 2) {
                for (int dz = -r; dz <= r; dz += 2) {
                    int tx = bx + dx, tz = bz + dz;
                    int surfY = world.getHighestBlockYAt(tx, tz);
                    // Columns whose top block is within five of the world floor are skipped, as in
                    // recordSafeLocation.
                    if (surfY <= world.getMinHeight() + 5) continue;
                    Block ground = world.getBlockAt(tx, surfY, tz);
                    if (isBlockSafeGround(ground)) {
                        // The block centre one above the ground top is where the player's feet
                        // will be; the view direction is then copied so the camera does not snap.
                        Location candidate = ground.getLocation().add(0.5, 1, 0.5);
                        candidate.setPitch(player.getLocation().getPitch());
                        candidate.setYaw(player.getLocation().getYaw());
                        return candidate;
                    }
                }
            }
        }

        // Paper returns null when no respawn point is set, and the null check covers that.
        Location bed = player.getRespawnLocation();
        if (bed != null && bed.getWorld() != null && isLocationSafe(bed)) return bed.clone();

        Location spawn = world.getSpawnLocation();
        if (isLocationSafe(spawn)) return spawn.clone();

        if (world.getEnvironment() == World.Environment.THE_END) {
            // Used only in the End, where the spawn failed the check; this location is returned
            // without checking.
            return new Location(world, 100.5, 49, 0.5, 90, 0);
        }
        // Last resort: spawn is returned even though it failed isLocationSafe.
        return spawn;
    }

    /**
     * Safe means hazard-free solid ground half a block below, with the feet and head blocks
     * neither solid nor liquid.
     */
    private boolean isLocationSafe(Location loc) {
        if (loc == null || loc.getWorld() == null) return false;
        Block under = loc.clone().subtract(0, 0.5, 0).getBlock();
        if (!isBlockSafeGround(under)) return false;
        Block body = loc.getBlock();
        Block head = loc.clone().add(0, 1, 0).getBlock();
        return !body.getType().isSolid() && !head.getType().isSolid()
                && !body.isLiquid() && !head.isLiquid();
    }

    private boolean isBlockSafeGround(Block block) {
        if (block == null) return false;
        Material m = block.getType();
        // Unlike recordSafeLocation, this also rejects bedrock, so a recorded spot on bedrock
        // fails the later check.
        return m.isSolid()
                && m != Material.LAVA && m != Material.FIRE
                && m != Material.SOUL_FIRE && m != Material.MAGMA_BLOCK
                && m != Material.CACTUS && m != Material.SWEET_BERRY_BUSH
                && m != Material.BEDROCK;
    }

    public void handleVoidDamage(Player player, EntityDamageEvent event, int level) {
        if (level <= 0) return;
        UUID uuid      = player.getUniqueId();
        long now       = System.currentTimeMillis();
        long cdMillis  = getCooldownSeconds(level) * 1000L;
        // With level 2 the cooldown is 35000 ms; a second void hit 20000 ms after a rescue returns
        // here, and the damage goes through.
        if (cooldowns.containsKey(uuid) && (now - cooldowns.get(uuid)) < cdMillis) return;
        // The timestamp is written before the teleport, so the cooldown starts whatever happens
        // next.
        cooldowns.put(uuid, now);

        event.setCancelled(true);
        event.setDamage(0);

        Location dest = findSafeTeleportLocation(player);

        player.setFallDistance(0f);
        player.setVelocity(new Vector(0, 0, 0));
        // Amplifier 4 (Resistance V) for 40 ticks covers the player until the async teleport
        // completes.
        player.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, 40, 4, false, false, false));

        PaperLib.teleportAsync(player, dest).thenAccept(success -> {
            // The callback can run after the player has logged out, so nothing is applied then.
            if (!player.isOnline()) return;
            player.setFallDistance(0f);
            player.setVelocity(new Vector(0, 0, 0));

            // Durations are in ticks, so level 1 slow falling lasts 100 ticks. Heals add 4 or 8
            // health capped at the maximum, and level 3 refills fully. Any other level adds no
            // effects.
            switch (level) {
                case 1 -> {
                    player.addPotionEffect(new PotionEffect(PotionEffectType.SLOW_FALLING, 100, 0, false, false, true));
                    player.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE,    100, 1, false, false, true));
                    player.setHealth(Math.min(player.getMaxHealth(), player.getHealth() + 4));
                }
                case 2 -> {
                    player.addPotionEffect(new PotionEffect(PotionEffectType.SLOW_FALLING,  140, 0, false, false, true));
                    player.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE,     140, 2, false, false, true));
                    player.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION,  100, 1, false, false, true));
                    player.setHealth(Math.min(player.getMaxHealth(), player.getHealth() + 8));
                }
                case 3 -> {
                    player.addPotionEffect(new PotionEffect(PotionEffectType.SLOW_FALLING,  200, 0, false, false, true));
                    player.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE,     200, 3, false, false, true));
                    player.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION,  140, 2, false, false, true));
                    player.addPotionEffect(new PotionEffect(PotionEffectType.ABSORPTION,    300, 1, false, false, true));
                    player.setHealth(player.getMaxHealth());
                }
            }

            World destWorld = dest.getWorld();
            // The effects play at the destination, not where the player fell.
            if (destWorld != null) {
                destWorld.playSound(dest, Sound.ITEM_CHORUS_FRUIT_TELEPORT, 1.0f, 0.9f);
                destWorld.playSound(dest, Sound.ENTITY_ENDERMAN_TELEPORT,   1.0f, 0.7f);
                destWorld.playSound(dest, Sound.BLOCK_BEACON_ACTIVATE,       0.8f, 1.6f);
                destWorld.spawnParticle(Particle.PORTAL,         dest.clone().add(0,1,0), 40, 0.5, 0.8, 0.5, 0.2);
                destWorld.spawnParticle(Particle.DRAGON_BREATH,  dest.clone().add(0,0.5,0), 20, 0.4, 0.4, 0.4, 0.05);
                destWorld.spawnParticle(Particle.REVERSE_PORTAL, dest.clone().add(0,1,0), 25, 0.5, 0.5, 0.5, 0.1);
            }

            player.sendActionBar(ItemBuilder.parseText(
                "&d✦ " + SmallFont.toSmallCaps("Void Protection " + toRoman(level) + " Rescued You from the Abyss!")
                + " ✦"
            ));
            player.sendMessage(ItemBuilder.parseText(
                "&5[Glitch-Enc] &d" + SmallFont.toSmallCaps("Void Protection ")
                + "&f" + SmallFont.toSmallCaps("saved you from the void and teleported you to safety!")
            ));
        });
    }

    @Override
    public boolean applyToItem(ItemStack item, int level) {
        if (item == null || !isApplicable(item.getType())) return false;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return false;
        meta.getPersistentDataContainer()
            .set(key, PersistentDataType.INTEGER, level);

        // The lore list is edited as a whole and written back, because the Component list has no
        // in-place setter.
        List<Component> lore = meta.lore();
        if (lore == null) lore = new ArrayList<>();
        Component newLine = ItemBuilder.parseText(
            "&5" + SmallFont.toSmallCaps("Void Protection " + toRoman(level)));
        // Plain text of the name without a level, so any old line at any level matches. Applying
        // level III removes an existing level II line before the new line is inserted at the top.
        String namePrefix = PlainTextComponentSerializer
            .plainText().serialize(ItemBuilder.parseText("&5" + SmallFont.toSmallCaps("Void Protection")));
        lore.removeIf(c -> {
            String plain = PlainTextComponentSerializer
                .plainText().serialize(c);
            return plain.startsWith(namePrefix);
        });
        lore.add(0, newLine);
        meta.lore(lore);
        // Bukkit returns a copy from getItemMeta, so the changes only reach the item here.
        item.setItemMeta(meta);
        return true;
    }
}
