// Stand-in of Paper 1.21.1's org.bukkit.entity.Entity (only what TelbeZa calls); not the real API.
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.EntityEffect;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.metadata.Metadatable;
import org.bukkit.persistence.PersistentDataHolder;
import org.bukkit.util.Vector;

/**
 * Unlike Bukkit's Entity, this stub does not extend CommandSender, so an entity here cannot be
 * passed where a command sender is expected.
 */
public interface Entity extends Metadatable, PersistentDataHolder {

    Location getLocation();

    double getX();

    double getZ();

    World getWorld();

    UUID getUniqueId();

    EntityType getType();

    Vector getVelocity();

    void setVelocity(Vector velocity);

    boolean teleport(Location location);

    double getHeight();

    double getWidth();

    List<Entity> getNearbyEntities(double x, double y, double z);

    boolean isOnGround();

    boolean isInWater();

    boolean isInLava();

    BlockFace getFacing();

    float getFallDistance();

    void setFallDistance(float distance);

    void setFireTicks(int ticks);

    void setGlowing(boolean flag);

    boolean isSilent();

    void setSilent(boolean flag);

    Component customName();

    void customName(Component customName);

    void setCustomNameVisible(boolean flag);

    void playEffect(EntityEffect type);

    void remove();

    boolean isDead();

    boolean isValid();

    boolean isInvulnerable();
}
