// Stand-in of Paper 1.21.1's org.bukkit.World (only what TelbeZa and the stand-in use); not the real API.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Item;
import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public interface World {

    String getName();

    Environment getEnvironment();

    int getMinHeight();

    long getTime();

    Location getSpawnLocation();

    Block getBlockAt(int x, int y, int z);

    Block getBlockAt(Location location);

    int getHighestBlockYAt(int x, int z);

    List<Player> getPlayers();

    Collection<Entity> getNearbyEntities(Location location, double x, double y, double z);

    /** Players whose bounding box overlaps the cube of half-size radius around the location (Paper's API). */
    Collection<Player> getNearbyPlayers(Location location, double radius);

    RayTraceResult rayTraceEntities(Location start, Vector direction, double maxDistance, double raySize,
            Predicate<? super Entity> filter);

    <T extends Entity> T spawn(Location location, Class<T> clazz, Consumer<? super T> function);

    Item dropItemNaturally(Location location, ItemStack item);

    FallingBlock spawnFallingBlock(Location location, BlockData data);

    LightningStrike strikeLightning(Location loc);

    boolean createExplosion(Location loc, float power, boolean setFire, boolean breakBlocks, Entity source);

    void playSound(Location location, Sound sound, float volume, float pitch);

    void spawnParticle(Particle particle, Location location, int count);

    void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ,
            double extra);

    <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ,
            double extra, T data);

    enum Environment {
        /**
         * Bukkit's Environment also has NETHER and CUSTOM, so a world in this stub can report only
         * these two environments.
         */
        NORMAL, THE_END
    }
}
