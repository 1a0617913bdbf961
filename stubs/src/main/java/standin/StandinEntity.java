// Stand-in server: base in-memory Entity of the Paper stand-in; not the real server.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.EntityEffect;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Vector;

/**
 * Keeps what the code sets (location, velocity, fire ticks, glowing, name, metadata, PDC). No physics:
 * velocity is stored, never applied.
 */
public abstract class StandinEntity implements Entity {
    private static int nextId = 1;

    private final int entityId;
    private final UUID uuid;
    private final EntityType type;
    protected StandinWorld world;
    protected Location location;
    protected double width;
    protected double height;
    private Vector velocity = new Vector(0, 0, 0);
    private float fallDistance;
    private int fireTicks;
    private boolean glowing;
    private boolean silent;
    private Component customName;
    private boolean customNameVisible;
    private Boolean onGround;
    protected boolean removed;
    protected boolean dead;
    private final Map<String, List<MetadataValue>> metadata = new HashMap<>();
    private final StandinPdc pdc = new StandinPdc();
    private final List<EntityEffect> playedEffects = new ArrayList<>();

    protected StandinEntity(EntityType type, StandinWorld world, Location loc, double width, double height, UUID uuid) {
        this.entityId = nextId++;
        this.type = type;
        this.world = world;
        this.location = new Location(world, loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch());
        this.width = width;
        this.height = height;
        // Deterministic ids: "STANDIN" in the high bits, the entity number in the low bits.
        this.uuid = uuid != null ? uuid : new UUID(0x5354414E44494E00L, entityId);
    }

    protected StandinEntity(EntityType type, StandinWorld world, Location loc, double width, double height) {
        this(type, world, loc, width, height, null);
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public double getX() { return location.getX(); }

    @Override
    public double getZ() { return location.getZ(); }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public EntityType getType() {
        return type;
    }

    public String getName() {
        if (customName != null) return PlainTextComponentSerializer.plainText().serialize(customName);
        StringBuilder sb = new StringBuilder();
        for (String part : type.name().toLowerCase(Locale.ROOT).split("_")) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return sb.toString();
    }

    @Override
    public Vector getVelocity() {
        return velocity.clone();
    }

    @Override
    public void setVelocity(Vector velocity) {
        this.velocity = velocity.clone();
    }

    @Override
    public boolean teleport(Location target) {
        if (removed || dead) return false;
        StandinWorld to = target.getWorld() instanceof StandinWorld w ? w : world;
        if (to != world) {
            world.removeEntity(this);
            world = to;
            world.addEntity(this);
        }
        location = new Location(world, target.getX(), target.getY(), target.getZ(), target.getYaw(), target.getPitch());
        return true;
    }

    @Override
    public double getHeight() { return height; }

    @Override
    public double getWidth() { return width; }

    @Override
    public List<Entity> getNearbyEntities(double x, double y, double z) {
        Location centre = getLocation().add(0, height / 2.0, 0);
        List<Entity> found = new ArrayList<>(world.getNearbyEntities(centre, x + width / 2.0, y + height / 2.0, z + width / 2.0));
        found.remove(this);
        return found;
    }

    /** Overrides the computed on-ground state (null = computed from the block under the feet). */
    public void setOnGround(Boolean onGround) {
        this.onGround = onGround;
    }

    @Override
    public boolean isOnGround() {
        // A real server takes this flag from its movement physics; here, unless it is overridden,
        // it comes from whether the block 0.01 below the feet is solid.
        if (onGround != null) return onGround;
        Material below = world.getBlockAt(location.getBlockX(), (int) Math.floor(location.getY() - 0.01), location.getBlockZ()).getType();
        return below.isSolid();
    }

    protected Material feetBlock() {
        return world.getBlockAt(location.getBlockX(), location.getBlockY(), location.getBlockZ()).getType();
    }

    /**
     * Only the block at the feet is checked, and only for the WATER material, unlike a real
     * server, which counts any water touching the entity's bounding box.
     */
    @Override
    public boolean isInWater() { return feetBlock() == Material.WATER; }

    @Override
    public boolean isInLava() { return feetBlock() == Material.LAVA; }

    @Override
    public BlockFace getFacing() {
        int quarter = Math.floorMod((int) Math.floor(location.getYaw() / 90.0 + 0.5), 4);
        return switch (quarter) {
            case 0 -> BlockFace.SOUTH;
            case 1 -> BlockFace.WEST;
            case 2 -> BlockFace.NORTH;
            default -> BlockFace.EAST;
        };
    }

    @Override
    public float getFallDistance() { return fallDistance; }

    @Override
    public void setFallDistance(float distance) { this.fallDistance = distance; }

    public int getFireTicks() { return fireTicks; }

    /**
     * The value is only stored and never counts down; on a real server, fire ticks drop each tick
     * and the entity takes burn damage.
     */
    @Override
    public void setFireTicks(int ticks) { this.fireTicks = ticks; }

    @Override
    public void setGlowing(boolean flag) { this.glowing = flag; }

    @Override
    public boolean isSilent() { return silent; }

    @Override
    public void setSilent(boolean flag) { this.silent = flag; }

    @Override
    public Component customName() { return customName; }

    @Override
    public void customName(Component customName) { this.customName = customName; }

    @Override
    public void setCustomNameVisible(boolean flag) { this.customNameVisible = flag; }

    /**
     * Only recorded in a list; a real server sends the effect to the clients that see the entity.
     */
    @Override
    public void playEffect(EntityEffect effect) { playedEffects.add(effect); }

    @Override
    public void remove() {
        removed = true;
        world.removeEntity(this);
    }

    @Override
    public boolean isDead() { return dead || removed; }

    @Override
    public boolean isValid() { return !dead && !removed; }

    /** Nothing in the stand-in makes an entity invulnerable. */
    @Override
    public boolean isInvulnerable() { return false; }

    @Override
    public PersistentDataContainer getPersistentDataContainer() { return pdc; }

    @Override
    public void setMetadata(String key, MetadataValue value) {
        List<MetadataValue> values = metadata.computeIfAbsent(key, k -> new ArrayList<>());
        values.removeIf(v -> v.getOwningPlugin() == value.getOwningPlugin());
        values.add(value);
    }

    @Override
    public List<MetadataValue> getMetadata(String key) {
        return new ArrayList<>(metadata.getOrDefault(key, List.of()));
    }

    @Override
    public boolean hasMetadata(String key) {
        List<MetadataValue> values = metadata.get(key);
        return values != null && !values.isEmpty();
    }

    @Override
    public void removeMetadata(String key, Plugin owningPlugin) {
        List<MetadataValue> values = metadata.get(key);
        if (values == null) return;
        values.removeIf(v -> v.getOwningPlugin() == owningPlugin);
        if (values.isEmpty()) metadata.remove(key);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + getName() + " #" + entityId + " at "
                + String.format(Locale.ROOT, "%.2f, %.2f, %.2f", location.getX(), location.getY(), location.getZ()) + "]";
    }
}
