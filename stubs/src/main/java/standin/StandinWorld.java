// Stand-in server: in-memory World of the Paper stand-in; not the real server.
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Levelled;
import org.bukkit.entity.Entity;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Item;
import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * A world held in memory: blocks in a map (unset = AIR), a list of entities, and records of the sounds, particles,
 * explosions and lightning asked for. No physics, no ticking, no chunks.
 */
public class StandinWorld implements World {
    private static final int MIN_HEIGHT = -64;
    private static final int MAX_HEIGHT = 320;
    private static final StandinBlockData AIR = (StandinBlockData) StandinBlockData.create(Material.AIR);

    private record Pos(int x, int y, int z) { }

    private final String name;
    private Environment environment;
    private final Map<Pos, StandinBlockData> blocks = new HashMap<>();
    private final Map<Pos, StandinInventory> containers = new HashMap<>();
    private int topY = MIN_HEIGHT - 1;
    private final List<Entity> entities = new ArrayList<>();
    private final List<String> sounds = new ArrayList<>();
    private final List<String> particles = new ArrayList<>();
    private final List<Location> explosions = new ArrayList<>();
    private final List<Location> lightningStrikes = new ArrayList<>();
    private Location spawnLocation;
    private long time = 6000;

    public StandinWorld(String name) { this(name, Environment.NORMAL); }

    public StandinWorld(String name, Environment environment) {
        this.name = name;
        this.environment = environment;
        this.spawnLocation = new Location(this, 0.5, 65, 0.5);
    }

    // ---- stand-in helpers ----

    /** Sets every block of the box between the two corners (inclusive) to the material. */
    public void fill(int x1, int y1, int z1, int x2, int y2, int z2, Material m) {
        BlockData data = m.createBlockData();
        for (int x = Math.min(x1, x2); x <= Math.max(x1, x2); x++) {
            for (int y = Math.min(y1, y2); y <= Math.max(y1, y2); y++) {
                for (int z = Math.min(z1, z2); z <= Math.max(z1, z2); z++) setData(x, y, z, data);
            }
        }
    }

    public void addEntity(Entity e) {
        if (!entities.contains(e)) entities.add(e);
    }

    public void removeEntity(Entity e) { entities.remove(e); }

    /** Names of the particles spawned through this world, in order. */
    public List<String> getParticles() { return particles; }

    StandinBlockData dataAt(int x, int y, int z) { return blocks.getOrDefault(new Pos(x, y, z), AIR); }

    /** The live inventory of the container block at x, y, z (a furnace's three slots), made when first asked for. */
    StandinInventory containerAt(int x, int y, int z) {
        return containers.computeIfAbsent(new Pos(x, y, z), p -> new StandinInventory(null, 3, "Furnace"));
    }

    /** A change of block type drops the old block's inventory without spilling it, as CraftBlock.setType does. */
    void setData(int x, int y, int z, BlockData data) {
        Pos pos = new Pos(x, y, z);
        if (dataAt(x, y, z).getMaterial() != data.getMaterial()) containers.remove(pos);
        if (data.getMaterial().isAir()) {
            blocks.remove(pos);
        } else {
            blocks.put(pos, ((StandinBlockData) data).clone());
            topY = Math.max(topY, y);
        }
    }

    // ---- World ----

    @Override
    public String getName() { return name; }

    @Override
    public Environment getEnvironment() { return environment; }

    @Override
    public int getMinHeight() { return MIN_HEIGHT; }

    @Override
    public long getTime() { return time; }

    @Override
    public Location getSpawnLocation() { return spawnLocation.clone(); }

    @Override
    public StandinBlock getBlockAt(int x, int y, int z) { return new StandinBlock(this, x, y, z); }

    @Override
    public StandinBlock getBlockAt(Location location) {
        return getBlockAt(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    /** The y of the highest block that is solid or liquid in the column; getMinHeight() - 1 when there is none. */
    @Override
    public int getHighestBlockYAt(int x, int z) {
        for (int y = Math.min(topY, MAX_HEIGHT - 1); y >= MIN_HEIGHT; y--) {
            Material type = dataAt(x, y, z).getMaterial();
            if (type.isSolid() || type == Material.WATER || type == Material.LAVA) return y;
        }
        return MIN_HEIGHT - 1;
    }

    public List<Entity> getEntities() { return new ArrayList<>(entities); }

    @Override
    public List<Player> getPlayers() {
        List<Player> players = new ArrayList<>();
        for (Entity e : entities) if (e instanceof Player p) players.add(p);
        return players;
    }

    @Override
    public Collection<Entity> getNearbyEntities(Location location, double x, double y, double z) {
        return getNearbyEntities(location, x, y, z, null);
    }

    /** Entities whose bounding box overlaps the box of half-sizes x, y, z around the location. */
    public Collection<Entity> getNearbyEntities(Location location, double x, double y, double z,
            Predicate<? super Entity> filter) {
        double[] box = {location.getX() - x, location.getY() - y, location.getZ() - z,
                location.getX() + x, location.getY() + y, location.getZ() + z};
        List<Entity> found = new ArrayList<>();
        for (Entity e : entities) {
            double[] b = boundingBox(e, 0);
            if (b[0] < box[3] && b[3] > box[0] && b[1] < box[4] && b[4] > box[1] && b[2] < box[5] && b[5] > box[2]
                    && (filter == null || filter.test(e))) {
                found.add(e);
            }
        }
        return found;
    }

    @Override
    public Collection<Player> getNearbyPlayers(Location location, double radius) {
        List<Player> players = new ArrayList<>();
        for (Entity e : getNearbyEntities(location, radius, radius, radius, e -> e instanceof Player)) players.add((Player) e);
        return players;
    }

    /** minX, minY, minZ, maxX, maxY, maxZ of the entity's box (width x height, feet at its location), grown by grow. */
    private static double[] boundingBox(Entity e, double grow) {
        Location l = e.getLocation();
        double half = e.getWidth() / 2 + grow;
        return new double[] {l.getX() - half, l.getY() - grow, l.getZ() - half,
                l.getX() + half, l.getY() + e.getHeight() + grow, l.getZ() + half};
    }

    public RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance, FluidCollisionMode mode) {
        return rayTraceBlocks(start, direction, maxDistance, mode, false);
    }

    /**
     * Walks the ray block by block (every block boundary it crosses, up to maxDistance) and returns the first block it
     * collides with, with the face it entered through. Every non-air block counts as a full cube; fluids count as the
     * mode says; with ignorePassable, passable blocks (plants, fire...) are skipped. Null when nothing is hit.
     */
    public RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance, FluidCollisionMode mode,
            boolean ignorePassable) {
        Vector dir = checkRay(start, direction);
        if (maxDistance < 0) return null;
        double px = start.getX(), py = start.getY(), pz = start.getZ();
        double dx = dir.getX(), dy = dir.getY(), dz = dir.getZ();
        int bx = start.getBlockX(), by = start.getBlockY(), bz = start.getBlockZ();
        int sx = (int) Math.signum(dx), sy = (int) Math.signum(dy), sz = (int) Math.signum(dz);
        double tx = boundary(px, bx, dx), ty = boundary(py, by, dy), tz = boundary(pz, bz, dz);
        double ex = dx == 0 ? Double.POSITIVE_INFINITY : Math.abs(1 / dx);
        double ey = dy == 0 ? Double.POSITIVE_INFINITY : Math.abs(1 / dy);
        double ez = dz == 0 ? Double.POSITIVE_INFINITY : Math.abs(1 / dz);

        if (collides(bx, by, bz, mode, ignorePassable)) {
            // The start is inside a colliding block: hit right there, on the face looking back along the ray.
            double ax = Math.abs(dx), ay = Math.abs(dy), az = Math.abs(dz);
            BlockFace back = ax >= ay && ax >= az ? (dx > 0 ? BlockFace.WEST : BlockFace.EAST)
                    : ay >= az ? (dy > 0 ? BlockFace.DOWN : BlockFace.UP)
                    : (dz > 0 ? BlockFace.NORTH : BlockFace.SOUTH);
            return new RayTraceResult(start.toVector(), getBlockAt(bx, by, bz), back);
        }
        while (true) {
            double t;
            BlockFace face;
            if (tx <= ty && tx <= tz) {
                t = tx;
                bx += sx;
                tx += ex;
                face = sx > 0 ? BlockFace.WEST : BlockFace.EAST;
            } else if (ty <= tz) {
                t = ty;
                by += sy;
                ty += ey;
                face = sy > 0 ? BlockFace.DOWN : BlockFace.UP;
            } else {
                t = tz;
                bz += sz;
                tz += ez;
                face = sz > 0 ? BlockFace.NORTH : BlockFace.SOUTH;
            }
            if (t > maxDistance || by < MIN_HEIGHT - 1 || by > MAX_HEIGHT) return null;
            if (collides(bx, by, bz, mode, ignorePassable)) {
                Vector hit = new Vector(px + dx * t, py + dy * t, pz + dz * t);
                return new RayTraceResult(hit, getBlockAt(bx, by, bz), face);
            }
        }
    }

    /** Distance along a unit ray from p (in block b) to the first boundary it crosses on one axis. */
    private static double boundary(double p, int b, double d) {
        if (d > 0) return (b + 1 - p) / d;
        if (d < 0) return (p - b) / -d;
        return Double.POSITIVE_INFINITY;
    }

    private static Vector checkRay(Location start, Vector direction) {
        if (start == null || direction == null) throw new IllegalArgumentException("start and direction must be set");
        if (direction.lengthSquared() == 0) throw new IllegalArgumentException("Direction's magnitude is 0!");
        return direction.clone().normalize();
    }

    private boolean collides(int x, int y, int z, FluidCollisionMode mode, boolean ignorePassable) {
        StandinBlockData data = dataAt(x, y, z);
        Material type = data.getMaterial();
        if (type.isAir()) return false;
        if (type == Material.WATER || type == Material.LAVA) {
            return switch (mode) {
                case ALWAYS -> true;
                case SOURCE_ONLY -> !(data instanceof Levelled l) || l.getLevel() == 0;
                case NEVER -> false;
            };
        }
        return !(ignorePassable && !type.isSolid());
    }

    /**
     * The nearest entity (passing the filter) whose bounding box, grown by raySize on every side, the ray meets within
     * maxDistance. Blocks do not stop the ray, as in Bukkit.
     */
    @Override
    public RayTraceResult rayTraceEntities(Location start, Vector direction, double maxDistance, double raySize,
            Predicate<? super Entity> filter) {
        Vector dir = checkRay(start, direction);
        if (maxDistance < 0) return null;
        double[] p = {start.getX(), start.getY(), start.getZ()};
        double[] d = {dir.getX(), dir.getY(), dir.getZ()};
        Entity best = null;
        double bestT = Double.POSITIVE_INFINITY;
        for (Entity e : entities) {
            if (filter != null && !filter.test(e)) continue;
            double[] box = boundingBox(e, raySize);
            double tMin = Double.NEGATIVE_INFINITY, tMax = Double.POSITIVE_INFINITY;
            boolean miss = false;
            for (int i = 0; i < 3 && !miss; i++) {
                if (d[i] == 0) {
                    miss = p[i] < box[i] || p[i] > box[i + 3];
                } else {
                    double t1 = (box[i] - p[i]) / d[i], t2 = (box[i + 3] - p[i]) / d[i];
                    tMin = Math.max(tMin, Math.min(t1, t2));
                    tMax = Math.min(tMax, Math.max(t1, t2));
                }
            }
            if (miss || tMax < tMin || tMax < 0 || tMin > maxDistance) continue;
            double t = tMin < 0 ? 0 : tMin;
            if (t < bestT) {
                bestT = t;
                best = e;
            }
        }
        if (best == null) return null;
        return new RayTraceResult(new Vector(p[0] + d[0] * bestT, p[1] + d[1] * bestT, p[2] + d[2] * bestT), best);
    }

    public <T extends Entity> T spawn(Location location, Class<T> clazz) { return spawn(location, clazz, null); }

    /** Creates the entity, runs the function on it, and only then adds it to the world. */
    @Override
    public <T extends Entity> T spawn(Location location, Class<T> clazz, Consumer<? super T> function) {
        T entity = clazz.cast(StandinEntities.create(clazz, this, location.clone()));
        if (function != null) function.accept(entity);
        addEntity(entity);
        return entity;
    }

    public Item dropItem(Location location, ItemStack item) {
        if (item == null) throw new IllegalArgumentException("ItemStack cannot be null");
        Item drop = (Item) StandinEntities.create(Item.class, this, location.clone());
        drop.setItemStack(item.clone());
        addEntity(drop);
        return drop;
    }

    /** Like dropItem: the stand-in drops exactly at the location, without Bukkit's random offset. */
    @Override
    public Item dropItemNaturally(Location location, ItemStack item) { return dropItem(location, item); }

    @Override
    public FallingBlock spawnFallingBlock(Location location, BlockData data) {
        Entity e = StandinEntities.create(FallingBlock.class, this, location.clone());
        ((StandinFallingBlock) e).setBlockData(data.clone());
        addEntity(e);
        return (FallingBlock) e;
    }

    /** Recorded only: the bolt deals no damage and lights no fire in the stand-in, and is not kept as an entity. */
    @Override
    public LightningStrike strikeLightning(Location loc) {
        lightningStrikes.add(loc.clone());
        return new StandinLightningStrike(this, loc.clone(), false);
    }

    /** Recorded only: no blocks break and no entity is hurt in the stand-in. */
    @Override
    public boolean createExplosion(Location loc, float power, boolean setFire, boolean breakBlocks, Entity source) {
        explosions.add(loc.clone());
        return true;
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        if (location == null || sound == null) return;
        sounds.add(sound.name());
    }

    @Override
    public void spawnParticle(Particle particle, Location location, int count) {
        spawnParticle(particle, location, count, 0, 0, 0, 1, null);
    }

    @Override
    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
            double offsetZ, double extra) {
        spawnParticle(particle, location, count, offsetX, offsetY, offsetZ, extra, null);
    }

    /** Checks the data as Bukkit does (a particle needing data must get the right kind, others none), then records it. */
    @Override
    public <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
            double offsetZ, double extra, T data) {
        Class<?> type = particle.getDataType();
        if (type != Void.class && data == null) {
            throw new IllegalArgumentException("Particle " + particle + " needs data of type " + type.getName());
        }
        if (data != null && !type.isInstance(data)) {
            throw new IllegalArgumentException("data should be " + type + " got " + data.getClass());
        }
        particles.add(particle.name());
    }

    @Override
    public String toString() { return "StandinWorld{name=" + name + "}"; }
}
