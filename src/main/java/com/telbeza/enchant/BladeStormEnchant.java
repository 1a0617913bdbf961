/*
 * Summons a ring of glowing copies of the held sword that circle the player for a fixed time and
 * damage living entities near the ring. handleActivate checks for a running storm and the
 * cooldown, charges durability, starts the cooldown, spawns the ItemDisplay entities and registers
 * a StormSession under the player's UUID. One repeating task, started by the constructor, then
 * advances every session each tick: it moves the displays, sends status text, applies hits, and
 * drops sessions whose caster is gone or whose time is up. Displays are kept both in their session
 * and in the static ACTIVE_DISPLAYS set, so cleanupAllDisplays can remove them without any
 * session.
 */
package com.telbeza.enchant;

import com.telbeza.TelbeZaPlugin;
import com.telbeza.util.ItemBuilder;
import com.telbeza.util.SmallFont;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Color;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Tameable;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Transformation;
import org.bukkit.util.Vector;
import org.joml.AxisAngle4f;
import org.joml.Vector3f;

public class BladeStormEnchant extends CustomEnchant {
    private static BladeStormEnchant instance;

    /**
     * Static and concurrent, so it is shared by every instance and lets cleanupAllDisplays reach
     * displays from any session.
     */
    private static final Set<Display> ACTIVE_DISPLAYS = Collections.newSetFromMap(new ConcurrentHashMap<>());

    /**
     * Maps a player UUID to the wall-clock time in milliseconds when the cooldown ends; entries
     * are compared, not removed, once they expire.
     */
    private final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();
    /**
     * At most one session per player; the ticker removes finished sessions through its iterator
     * while walking this map.
     */
    private final Map<UUID, StormSession> activeStorms = new ConcurrentHashMap<>();
    private BukkitTask tickerTask;

    /** Holds the state of one player's active storm. */
    public static class StormSession {
        private final UUID casterId;
        private final int level;
        private final int swordCount;
        private final double radius;
        private final double damage;
        private final int durationTicks;
        private final List<ItemDisplay> displays = new ArrayList<>();
        /**
         * Target UUID to the wall-clock millisecond of its last hit in this storm; the ticker uses
         * it to space repeated hits on the same entity.
         */
        private final Map<UUID, Long> hitCooldowns = new ConcurrentHashMap<>();
        private int ticksElapsed = 0;
        /**
         * Radians; it keeps growing without wrapping, which cos and sin tolerate.
         */
        private double currentAngle = 0.0;

        public StormSession(UUID casterId, int level, int swordCount, double radius, double damage, int durationTicks) {
            this.casterId = casterId;
            this.level = level;
            this.swordCount = swordCount;
            this.radius = radius;
            this.damage = damage;
            this.durationTicks = durationTicks;
        }

        public UUID getCasterId() { return casterId; }
        public int getLevel() { return level; }
        public int getSwordCount() { return swordCount; }
        public double getRadius() { return radius; }
        public double getDamage() { return damage; }
        public int getDurationTicks() { return durationTicks; }
        public int getTicksElapsed() { return ticksElapsed; }
        public void incrementTicks() { this.ticksElapsed++; }
        public double getCurrentAngle() { return currentAngle; }
        public void advanceAngle(double delta) { this.currentAngle += delta; }
        public List<ItemDisplay> getDisplays() { return displays; }
        public Map<UUID, Long> getHitCooldowns() { return hitCooldowns; }

        /**
         * Displays that are already invalid are skipped, and the session list is emptied either
         * way.
         */
        public void cleanup() {
            for (ItemDisplay display : displays) {
                if (display != null && display.isValid()) {
                    ACTIVE_DISPLAYS.remove(display);
                    display.remove();
                }
            }
            displays.clear();
        }
    }

    public BladeStormEnchant() {
        super("blade_storm", "&6" + SmallFont.toSmallCaps("Blade Storm"), "Swords", 3, 30000.0);
        instance = this;
        startGlobalTicker();
    }

    public static BladeStormEnchant getInstance() { return instance; }

    public static void cleanupAllDisplays() {
        // Removes every tracked display from the world, whichever session owns it, then empties
        // the set.
        for (Display d : ACTIVE_DISPLAYS) {
            if (d != null && d.isValid()) {
                d.remove();
            }
        }
        ACTIVE_DISPLAYS.clear();
    }

    @Override
    public boolean isApplicable(Material material) {
        return material != null && material.name().endsWith("_SWORD");
    }

    @Override
    public int getRequiredXpLevels(int level) {
        return switch (level) {
            case 1 -> 20;
            case 2 -> 30;
            // Level 3 and any other level need 40.
            default -> 40;
        };
    }

    /**
     * In each of these tables level 3 and any unlisted level share the last value; the cooldown
     * shrinks as the level rises.
     */
    public int getSwordCount(int level) { return switch(level) { case 1 -> 4; case 2 -> 6; default -> 8; }; }
    public double getRadius(int level) { return switch(level) { case 1 -> 2.3; case 2 -> 2.6; default -> 3.0; }; }
    public double getDamage(int level) { return switch(level) { case 1 -> 6.0; case 2 -> 8.5; default -> 12.0; }; }
    public int getDurationSeconds(int level) { return switch(level) { case 1 -> 8; case 2 -> 10; default -> 12; }; }
    public int getCooldownSeconds(int level) { return switch(level) { case 1 -> 35; case 2 -> 30; default -> 25; }; }

    public boolean isOnCooldown(Player player) {
        Long end = cooldowns.get(player.getUniqueId());
        return end != null && System.currentTimeMillis() < end;
    }

    public long getRemainingCooldownMs(Player player) {
        Long end = cooldowns.get(player.getUniqueId());
        if (end == null) return 0;
        return Math.max(0, end - System.currentTimeMillis());
    }

    public void setCooldown(Player player, int level) {
        int seconds = getCooldownSeconds(level);
        // The same length is set twice: in milliseconds for this map and in ticks on the main-hand
        // material, e.g. level 1 gives 35000 ms and 700 ticks.
        cooldowns.put(player.getUniqueId(), System.currentTimeMillis() + (seconds * 1000L));
        player.setCooldown(player.getInventory().getItemInMainHand().getType(), seconds * 20);
    }

    public boolean hasActiveStorm(Player player) { return activeStorms.containsKey(player.getUniqueId()); }

    public void stopStorm(Player player) {
        StormSession session = activeStorms.remove(player.getUniqueId());
        if (session != null) session.cleanup();
    }

    /**
     * After this the instance does not tick again, because startGlobalTicker is called only from
     * the constructor.
     */
    public void cleanup() {
        if (tickerTask != null) {
            tickerTask.cancel();
            tickerTask = null;
        }

        for (StormSession session : activeStorms.values()) {
            session.cleanup();
        }
        activeStorms.clear();
        cleanupAllDisplays();
    }

    /**
     * The checks run in this order: an already running storm, then the cooldown, then durability;
     * the first that fails ends activation, and none of them starts the cooldown.
     */
    public void handleActivate(Player player, ItemStack item) {
        if (player == null || item == null) return;
        int level = getLevel(item);
        if (level <= 0) return;

        if (hasActiveStorm(player)) {
            player.sendActionBar(ItemBuilder.parseText("&e" + SmallFont.toSmallCaps("Blade Storm is already swirling!")));
            return;
        }

        if (isOnCooldown(player)) {
            // Remaining time is rounded up to tenths of a second, e.g. 12345 ms gives ceil(123.45)
            // = 124, shown as 12.4s.
            double remainingSecs = Math.ceil((double) getRemainingCooldownMs(player) / 100.0) / 10.0;
            player.sendActionBar(ItemBuilder.parseText("&c" + SmallFont.toSmallCaps("Blade Storm on cooldown: ") + "&f" + String.format("%.1fs", remainingSecs)));
            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 0.8f, 0.5f);
            return;
        }

        // --- DURABILITY CONSUMPTION LOGIC ---
        if (player.getGameMode() == GameMode.SURVIVAL || player.getGameMode() == GameMode.ADVENTURE) {
            if (item.getItemMeta() instanceof Damageable damageable) {
                damageable.setDamage(damageable.getDamage() + 2);
                item.setItemMeta(damageable);

                // When the added damage reaches the material's maximum durability, the main-hand
                // slot is cleared and activation ends without a cooldown or storm.
                if (damageable.getDamage() >= item.getType().getMaxDurability()) {
                    player.getInventory().setItemInMainHand(null);
                    player.playSound(player.getLocation(), Sound.ENTITY_ITEM_BREAK, 1.0f, 1.0f);
                    return;
                }
            }
        }

        // The cooldown starts before the displays spawn.
        setCooldown(player, level);
        int sCount = getSwordCount(level);
        double rad = getRadius(level);
        double dmg = getDamage(level);
        // Seconds become server ticks, e.g. level 2 gives 200 ticks.
        int ticks = getDurationSeconds(level) * 20;

        StormSession session = new StormSession(player.getUniqueId(), level, sCount, rad, dmg, ticks);
        Location playerLoc = player.getLocation();
        // A single-count copy is used as the display model.
        ItemStack modelItem = item.clone();
        modelItem.setAmount(1);

        for (int i = 0; i < sCount; i++) {
            // Swords are spaced evenly, e.g. level 1 places four at 0, π/2, π and 3π/2 radians.
            double angle = (2 * Math.PI / sCount) * i;
            double x = playerLoc.getX() + rad * Math.cos(angle);
            double z = playerLoc.getZ() + rad * Math.sin(angle);
            double y = playerLoc.getY() + 0.9; // Fixed height
            // Yaw pointing outward so handle rests inward and blade faces away from player
            float yaw = (float) Math.toDegrees(angle) + 90;

            Location loc = new Location(playerLoc.getWorld(), x, y, z, yaw, 0);
            ItemDisplay display = playerLoc.getWorld().spawn(loc, ItemDisplay.class, itemDisplay -> {
                itemDisplay.setItemStack(modelItem);
                itemDisplay.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.FIXED);
                itemDisplay.setBillboard(Display.Billboard.FIXED);
                // One-tick teleport and interpolation durations let the client smooth the per-tick
                // teleports done by the ticker.
                itemDisplay.setTeleportDuration(1);
                itemDisplay.setInterpolationDuration(1);
                itemDisplay.setBrightness(new Display.Brightness(15, 15));
                itemDisplay.setGlowing(true);
                itemDisplay.setGlowColorOverride(Color.fromRGB(255, 215, 0));
                // Tilt blade 45 degrees so it doesn't look flat
                itemDisplay.setTransformation(new Transformation(
                        new Vector3f(0, 0, 0),
                        new AxisAngle4f((float) Math.toRadians(-45), 0, 0, 1),
                        new Vector3f(1.15f, 1.15f, 1.15f),
                        new AxisAngle4f(0, 0, 0, 1)
                ));
            });

            session.getDisplays().add(display);
            ACTIVE_DISPLAYS.add(display);
        }

        // The session is registered only after all its displays exist, so the ticker never sees a
        // half-built ring.
        activeStorms.put(player.getUniqueId(), session);

        player.getWorld().playSound(player.getLocation(), Sound.ITEM_TRIDENT_RIPTIDE_2, 1.0f, 1.3f);
        player.getWorld().playSound(player.getLocation(), Sound.ENTITY_PLAYER_ATTACK_SWEEP, 1.2f, 0.8f);
        player.getWorld().spawnParticle(Particle.SWEEP_ATTACK, player.getLocation().add(0, 1.0, 0), 6, 0.5, 0.2, 0.5, 0.0);
    }

    private void startGlobalTicker() {
        // Runs on the server thread every tick, starting one tick after scheduling.
        tickerTask = new BukkitRunnable() {
            @Override
            public void run() {
                if (activeStorms.isEmpty()) return;

                // One timestamp per run, so every hit cooldown stored during this pass gets the
                // same time.
                long now = System.currentTimeMillis();
                Iterator<Map.Entry<UUID, StormSession>> iterator = activeStorms.entrySet().iterator();

                while (iterator.hasNext()) {
                    Map.Entry<UUID, StormSession> entry = iterator.next();
                    StormSession session = entry.getValue();

                    Player player = TelbeZaPlugin.getInstance().getServer().getPlayer(session.getCasterId());
                    // An offline, missing or dead caster ends the storm silently, without the
                    // expiry sound or message.
                    if (player == null || !player.isOnline() || player.isDead()) {
                        session.cleanup();
                        iterator.remove();
                        continue;
                    }

                    // The check comes before the increment, so a session runs exactly
                    // durationTicks updates, e.g. 160 for level 1, and is removed on the following
                    // run.
                    if (session.getTicksElapsed() >= session.getDurationTicks()) {
                        session.cleanup();
                        iterator.remove();

                        player.getWorld().playSound(player.getLocation(), Sound.ITEM_SHIELD_BREAK, 0.7f, 1.6f);
                        player.sendActionBar(ItemBuilder.parseText("&7✦ " + SmallFont.toSmallCaps("Blade Storm Expired") + " ✦"));
                        continue;
                    }

                    session.incrementTicks();

                    // --- ROTATION: fixed angle step per tick ---
                    double baseDelta = 0.18; // Radians per tick
                    // 0.18 rad per tick is 3.6 rad per second, about one full turn every 35 ticks
                    // (2π / 0.18 ≈ 34.9).
                    session.advanceAngle(baseDelta);

                    // --- VISUAL UPDATE SWEEP (Every Tick) ---
                    Location pLoc = player.getLocation().add(0, 0.9, 0);
                    int sCount = session.getSwordCount();
                    double rad = session.getRadius();
                    double angleOffset = session.getCurrentAngle();

                    List<ItemDisplay> displays = session.getDisplays();

                    // Bounded by the list size as well, so a shorter display list cannot index
                    // past its end.
                    for (int i = 0; i < sCount && i < displays.size(); i++) {
                        ItemDisplay d = displays.get(i);
                        if (d == null || !d.isValid()) continue;

                        double angle = angleOffset + (2 * Math.PI / sCount) * i;
                        double x = pLoc.getX() + rad * Math.cos(angle);
                        double z = pLoc.getZ() + rad * Math.sin(angle);
                        double y = pLoc.getY();

                        float yaw = (float) Math.toDegrees(angle) + 90;
                        Location targetLoc = new Location(pLoc.getWorld(), x, y, z, yaw, 0);

                        d.teleport(targetLoc);

                        // Subtle effects for sword arc
                        if (session.getTicksElapsed() % 2 == 0) {
                            pLoc.getWorld().spawnParticle(Particle.SWEEP_ATTACK, targetLoc, 1, 0, 0, 0, 0);
                            pLoc.getWorld().spawnParticle(Particle.CRIT, targetLoc, 1, 0.04, 0.04, 0.04, 0.01);
                        }
                    }

                    // --- WHOOSH SOUND (Every 6 ticks) ---
                    if (session.getTicksElapsed() % 6 == 0) {
                        pLoc.getWorld().playSound(pLoc, Sound.ENTITY_PLAYER_ATTACK_SWEEP, 0.5f, 1.35f);
                    }

                    // --- ACTION BAR UPDATE (Every 4 ticks) ---
                    if (session.getTicksElapsed() % 4 == 0) {
                        // Example: level 1 at tick 80 shows (160 - 80) / 20 = 4.0s.
                        double timeLeft = Math.max(0, (session.getDurationTicks() - session.getTicksElapsed()) / 20.0);
                        player.sendActionBar(ItemBuilder.parseText(
                                "&6✦ " + SmallFont.toSmallCaps("Blade Storm Active: ") +
                                        "&f" + String.format("%.1fs", timeLeft) +
                                        " &6✦"
                        ));
                    }

                    // --- HITBOX CHECKING BOX (Every Tick) ---
                    // Scan a box slightly larger than the ring, then filter with cheap distance math.
                    double scanRange = rad + 1.2;
                    for (Entity entity : pLoc.getWorld().getNearbyEntities(pLoc, scanRange, 1.6, scanRange)) {
                        if (entity == player) continue;
                        if (!(entity instanceof LivingEntity target)) continue;
                        if (entity instanceof ArmorStand) continue;

                        // Player invulnerability check
                        if (target instanceof Player targetPlayer) {
                            // Players in spectator or creative mode are skipped.
                            if (!targetPlayer.isValid() ||
                                    targetPlayer.getGameMode() == GameMode.SPECTATOR ||
                                    targetPlayer.getGameMode() == GameMode.CREATIVE) continue;
                        }

                        // Friendlies check
                        if (target instanceof Tameable tamed && tamed.isTamed()) {
                            // Only pets owned by the caster are spared; tamed animals of other
                            // players are hit.
                            if (player.getUniqueId().equals(tamed.getOwnerUniqueId())) continue;
                        }

                        // Y-Axis check, must be within scanning height of the sword blades
                        double vDist = target.getLocation().getY() + (target.getHeight() / 2.0) - pLoc.getY();
                        if (Math.abs(vDist) > 1.6) continue;

                        // Horizontal Cylindrical check (resembles sweep arc shape)
                        double hDist = Math.hypot(target.getX() - pLoc.getX(), target.getZ() - pLoc.getZ());
                        // Entities inside the ring always pass; outside it they pass only within
                        // 0.95 blocks of the ring, e.g. with radius 3.0 a target 3.9 away is hit
                        // and one 4.0 away is not.
                        if (Math.abs(hDist - rad) > 0.95 && hDist >= rad) {
                            // Only target entities close to the blade ring or contained inside the storm perimeter
                            if (hDist >= rad) continue;
                        }

                        // Per-entity hit cooldown within this storm
                        Long lastHit = session.getHitCooldowns().get(target.getUniqueId());
                        // A target staying in range is hit again only after 450 ms, about every
                        // ninth tick when ticks are 50 ms apart.
                        if (lastHit != null && (now - lastHit) < 450) continue;

                        // The timestamp is stored before damage is dealt.
                        session.getHitCooldowns().put(target.getUniqueId(), now);
                        // The caster is passed as the damage source.
                        target.damage(session.getDamage(), player);

                        // Subtle knockback away from player
                        Vector knockback = target.getLocation().toVector().subtract(player.getLocation().toVector()).setY(0);
                        // A zero-length vector cannot be normalized, so a target standing exactly
                        // on the caster gets no knockback.
                        if (knockback.lengthSquared() > 0.0001) {
                            // Adds 0.32 horizontal and 0.12 upward to the target's current
                            // velocity.
                            knockback.normalize().multiply(0.32).setY(0.12);
                            target.setVelocity(target.getVelocity().add(knockback));
                        }

                        // Multi-particle impact
                        target.getWorld().spawnParticle(Particle.SWEEP_ATTACK, target.getLocation().add(0, 1.0, 0), 2, 0.2, 0.2, 0.2, 0.0);
                        target.getWorld().spawnParticle(Particle.CRIT, target.getLocation().add(0, 1.0, 0), 8, 0.2, 0.2, 0.2, 0.1);
                        target.getWorld().playSound(target.getLocation(), Sound.ENTITY_PLAYER_ATTACK_STRONG, 0.85f, 1.2f);
                    }
                }
            }
        }.runTaskTimer(TelbeZaPlugin.getInstance(), 1L, 1L);
    }
}
