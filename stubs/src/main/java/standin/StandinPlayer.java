// Stand-in server: in-memory Player (inventory, chat, exp, flight, cooldowns, permissions) of the Paper stand-in; not the real server.
package standin;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * A connected player. Keeps chat messages and action bars as plain text ('&amp;'/'§' codes
 * stripped), resource-pack requests, sounds played to it, and everything the plug-in sets.
 */
public class StandinPlayer extends StandinLivingEntity implements Player {
    /** A resource-pack request the plug-in sent (hash/prompt null when sent by URL alone). */
    public record PackRequest(String url, String hash, boolean required, String prompt) {
    }

    private final String name;
    private final StandinPlayerInventory inventory;
    private InventoryView openView;
    private InventoryView craftingView;
    private EntityEquipment playerEquipment;
    private ItemStack cursor;
    private ItemStack itemInUse;
    private boolean op;
    private boolean online = true;
    private final Map<String, Boolean> permissions = new LinkedHashMap<>();
    private InetSocketAddress address;
    private InetSocketAddress virtualHost = InetSocketAddress.createUnresolved("localhost", 25565);
    private GameMode gameMode = GameMode.SURVIVAL;
    private boolean allowFlight;
    private boolean flying;
    private boolean sneaking;
    private boolean sprinting;
    private float walkSpeed = 0.2f;
    private int level;
    private float exp;
    private int totalExperience;
    private long playerTime;
    private boolean playerTimeRelative = true;
    private Location respawnLocation;
    private int inventoryUpdates;
    private final Map<Material, Integer> cooldownEnds = new EnumMap<>(Material.class);
    private final List<String> messages = new ArrayList<>();
    private final List<String> actionBars = new ArrayList<>();
    private final List<PackRequest> resourcePacks = new ArrayList<>();
    private final List<String> sounds = new ArrayList<>();
    private final Map<String, Float> blockDamage = new HashMap<>();

    public StandinPlayer(StandinWorld world, Location loc, String name, boolean op) {
        super(EntityType.PLAYER, world, loc, 0.6, 1.8, 1.62, 20.0,
                UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
        this.name = name;
        this.op = op;
        this.inventory = new StandinPlayerInventory(this);
        try {
            this.address = new InetSocketAddress(InetAddress.getByAddress(new byte[]{127, 0, 0, 1}), 54321);
        } catch (UnknownHostException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String plain(Component component) {
        return component == null ? "" : PlainTextComponentSerializer.plainText().serialize(component);
    }

    // ---- identity, permissions ----

    @Override
    public String getName() { return name; }

    @Override
    public boolean isOnline() { return online; }

    @Override
    public boolean isValid() { return super.isValid() && online; }

    /** Set by the server when the player quits. */
    public void setOnline(boolean online) { this.online = online; }

    @Override
    public boolean isOp() { return op; }

    public void setOp(boolean value) { this.op = value; }

    public void setPermission(String node, boolean value) { permissions.put(node.toLowerCase(), value); }

    @Override
    public boolean hasPermission(String node) {
        Boolean explicit = permissions.get(node.toLowerCase());
        if (explicit != null) return explicit;
        return StandinServer.get().defaultPermission(node, isOp());
    }

    @Override
    public InetSocketAddress getAddress() { return address; }

    @Override
    public InetSocketAddress getVirtualHost() { return virtualHost; }

    /** Stand-in helper: the address the player connects from and the server address it typed. */
    public void connectFrom(InetSocketAddress address, InetSocketAddress virtualHost) {
        this.address = address;
        this.virtualHost = virtualHost;
    }

    // ---- what the player receives ----

    @Override
    public void sendMessage(Component message) { messages.add(plain(message)); }

    @Override
    public void sendActionBar(Component message) { actionBars.add(plain(message)); }

    public List<String> getMessages() { return messages; }

    public List<String> getActionBars() { return actionBars; }

    @Override
    public void setResourcePack(String url) {
        if (url == null) throw new IllegalArgumentException("Resource pack URL cannot be null");
        resourcePacks.add(new PackRequest(url, null, false, null));
    }

    @Override
    public void setResourcePack(String url, String hash, boolean required, Component prompt) {
        if (url == null) throw new IllegalArgumentException("Resource pack URL cannot be null");
        if (hash != null && hash.length() != 40) {
            throw new IllegalArgumentException("Resource pack hash should be 40 characters long, got " + hash.length());
        }
        resourcePacks.add(new PackRequest(url, hash, required, prompt == null ? null : plain(prompt)));
    }

    public List<PackRequest> getResourcePackRequests() { return resourcePacks; }

    /**
     * Only the sound's name is recorded; the location, volume and pitch are ignored, whereas Paper
     * plays the sound to the client at that location with them.
     */
    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) { sounds.add(String.valueOf(sound)); }

    @Override
    public void sendBlockDamage(Location loc, float progress) {
        if (progress < 0 || progress > 1) throw new IllegalArgumentException("progress must be between 0.0 and 1.0 (inclusive)");
        String key = loc.getBlockX() + "," + loc.getBlockY() + "," + loc.getBlockZ();
        if (progress == 0) blockDamage.remove(key);
        else blockDamage.put(key, progress);
    }

    /** Block cracks shown to this player, keyed "x,y,z" (reset entries removed). */
    public Map<String, Float> getBlockDamage() { return blockDamage; }

    /**
     * This only counts calls; Paper resends the whole inventory to the client.
     */
    @Override
    public void updateInventory() { inventoryUpdates++; }

    // ---- inventory, open view, cursor ----

    @Override
    public PlayerInventory getInventory() { return inventory; }

    @Override
    public EntityEquipment getEquipment() {
        if (playerEquipment == null) playerEquipment = new StandinEquipment(inventory);
        return playerEquipment;
    }

    @Override
    public InventoryView openInventory(Inventory top) {
        // Unlike Paper, no InventoryOpenEvent is called before the view opens, so no listener can
        // cancel the opening here.
        closeInventory();
        String title = top instanceof StandinInventory si ? si.getTitle() : "";
        openView = new StandinInventoryView(top, inventory, this, title);
        return openView;
    }

    @Override
    public InventoryView getOpenInventory() {
        if (openView != null) return openView;
        if (craftingView == null) {
            craftingView = new StandinInventoryView(new StandinInventory(this, 5, "Crafting"), inventory, this, "Crafting");
        }
        return craftingView;
    }

    /** The inventory view opened by the plug-in, or null when only the player's own is open. */
    public InventoryView getOpenView() { return openView; }

    public void closeInventory() {
        InventoryView view = openView;
        if (view == null) return;
        Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(view));
        if (openView == view) openView = null;
        if (cursor != null && cursor.getType() != Material.AIR) {
            ItemStack back = cursor;
            cursor = null;
            for (ItemStack left : inventory.addItem(back).values()) world.dropItemNaturally(getLocation(), left);
        }
    }

    @Override
    public ItemStack getItemOnCursor() { return cursor == null ? new ItemStack(Material.AIR) : cursor; }

    @Override
    public void setItemOnCursor(ItemStack item) { this.cursor = item; }

    @Override
    public ItemStack getItemInUse() { return itemInUse; }

    // ---- game mode, movement ----

    @Override
    public GameMode getGameMode() { return gameMode; }

    public void setGameMode(GameMode mode) {
        // Unlike Paper, which calls a PlayerGameModeChangeEvent that listeners may cancel, this
        // sets the mode directly with no event.
        this.gameMode = mode;
        boolean mayFly = mode == GameMode.CREATIVE || mode == GameMode.SPECTATOR;
        allowFlight = mayFly;
        flying = mode == GameMode.SPECTATOR;
    }

    @Override
    protected boolean isImmuneTo(DamageCause cause) {
        return (gameMode == GameMode.CREATIVE || gameMode == GameMode.SPECTATOR)
                && cause != DamageCause.VOID && cause != DamageCause.KILL;
    }

    @Override
    public boolean getAllowFlight() { return allowFlight; }

    @Override
    public void setAllowFlight(boolean flight) {
        if (!flight) flying = false;
        this.allowFlight = flight;
    }

    public boolean isFlying() { return flying; }

    @Override
    public void setFlying(boolean value) {
        if (value && !allowFlight) throw new IllegalArgumentException("Player is not allowed to fly (check #getAllowFlight())");
        this.flying = value;
    }

    @Override
    public boolean isSneaking() { return sneaking; }

    public void setSneaking(boolean sneak) {
        this.sneaking = sneak;
        this.height = sneak ? 1.5 : 1.8;
    }

    @Override
    public double getEyeHeight() { return sneaking ? 1.27 : 1.62; }

    @Override
    public boolean isSprinting() { return sprinting; }

    @Override
    public void setSprinting(boolean sprinting) { this.sprinting = sprinting; }

    public float getWalkSpeed() { return walkSpeed; }

    @Override
    public void setWalkSpeed(float value) {
        checkSpeed(value);
        this.walkSpeed = value;
    }

    private static void checkSpeed(float value) {
        if (value < -1f || value > 1f) throw new IllegalArgumentException(value + " is too high / low (must be between -1 and 1)");
    }

    // ---- experience ----

    @Override
    public int getLevel() { return level; }

    @Override
    public void setLevel(int level) {
        if (level < 0) throw new IllegalArgumentException("Experience level must not be negative (" + level + ")");
        this.level = level;
    }

    public int getTotalExperience() { return totalExperience; }

    /** Points needed to go from the current level to the next, as vanilla counts them. */
    public int getExpToLevel() {
        if (level >= 30) return 112 + (level - 30) * 9;
        if (level >= 15) return 37 + (level - 15) * 5;
        return 7 + level * 2;
    }

    @Override
    public void giveExp(int amount) {
        totalExperience = (int) Math.max(0, Math.min(Integer.MAX_VALUE, (long) totalExperience + amount));
        exp += (float) amount / getExpToLevel();
        while (exp >= 1.0f) {
            exp = (exp - 1.0f) * getExpToLevel();
            level++;
            exp /= getExpToLevel();
        }
        while (exp < 0.0f && level > 0) {
            float points = exp * getExpToLevel();
            level--;
            exp = 1.0f + points / getExpToLevel();
        }
        if (exp < 0.0f) exp = 0.0f;
    }

    // ---- cooldowns ----

    public int getCooldown(Material material) {
        Integer end = cooldownEnds.get(material);
        return end == null ? 0 : Math.max(0, end - Bukkit.getCurrentTick());
    }

    @Override
    public void setCooldown(Material material, int ticks) {
        if (ticks <= 0) cooldownEnds.remove(material);
        else cooldownEnds.put(material, Bukkit.getCurrentTick() + ticks);
    }

    // ---- player time, respawn ----

    @Override
    public void setPlayerTime(long time, boolean relative) {
        this.playerTime = time;
        this.playerTimeRelative = relative;
    }

    @Override
    public void resetPlayerTime() { setPlayerTime(0, true); }

    @Override
    public Location getRespawnLocation() { return respawnLocation == null ? null : respawnLocation.clone(); }

    // ---- death ----

    @Override
    protected EntityDeathEvent createDeathEvent(List<ItemStack> drops) {
        for (ItemStack stack : inventory.getContents()) { // all 41 slots: storage, armour, off hand
            if (stack != null && stack.getType() != Material.AIR) drops.add(stack);
        }
        Player killer = getKiller();
        // Only these two message forms are made; Paper builds the vanilla death message for the
        // actual cause (falls, fire, projectiles and so on).
        String message = killer != null ? name + " was slain by " + killer.getName() : name + " died";
        return new PlayerDeathEvent(this, drops, Math.min(level * 7, 100), message);
    }

    @Override
    protected void afterDeath(EntityDeathEvent event) {
        PlayerDeathEvent death = (PlayerDeathEvent) event;
        Location at = getLocation();
        if (!death.getKeepInventory()) {
            inventory.clear();
            for (ItemStack drop : death.getDrops()) {
                if (drop != null && drop.getType() != Material.AIR) world.dropItemNaturally(at, drop);
            }
        }
        if (!death.getKeepLevel()) {
            level = 0;
            exp = 0;
            totalExperience = 0;
        }
        int dropped = death.getDroppedExp();
        if (dropped > 0) world.spawn(at, org.bukkit.entity.ExperienceOrb.class, orb -> orb.setExperience(dropped));
        // The player stays in the world, dead, until respawn().
    }

    /** Brings a dead player back at the respawn location (or the world spawn) with full health. */
    public void respawn() {
        // Unlike Paper, no PlayerRespawnEvent is called, so listeners cannot change the respawn
        // location here.
        dead = false;
        setHealth(getMaxHealth());
        setFireTicks(0);
        setFallDistance(0);
        clearPotionEffects();
        Location to = respawnLocation != null ? respawnLocation : world.getSpawnLocation();
        teleport(to);
    }

    @Override
    public String toString() {
        return "StandinPlayer[" + name + "]";
    }
}
