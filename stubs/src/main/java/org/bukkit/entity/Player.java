// Stand-in of Paper 1.21.1's org.bukkit.entity.Player (only what TelbeZa calls); not the real API.
package org.bukkit.entity;

import java.net.InetSocketAddress;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;

public interface Player extends HumanEntity, CommandSender, OfflinePlayer {

    @Override
    String getName();

    InetSocketAddress getAddress();

    void setResourcePack(String url);

    void setResourcePack(String url, String hash, boolean required, Component resourcePackPrompt);

    int getLevel();

    void setLevel(int level);

    float getExp();

    void setExp(float exp);

    int getTotalExperience();

    void setTotalExperience(int exp);

    void giveExp(int amount);

    boolean getAllowFlight();

    void setAllowFlight(boolean flight);

    boolean isFlying();

    void setFlying(boolean value);

    boolean isSneaking();

    void setSneaking(boolean sneak);

    boolean isSprinting();

    void setSprinting(boolean sprinting);

    float getWalkSpeed();

    void setWalkSpeed(float value);

    float getFlySpeed();

    void setFlySpeed(float value);

    void setPlayerTime(long time, boolean relative);

    long getPlayerTime();

    long getPlayerTimeOffset();

    boolean isPlayerTimeRelative();

    void resetPlayerTime();

    void sendBlockDamage(Location loc, float progress);

    void updateInventory();

    void playSound(Location location, Sound sound, float volume, float pitch);

    Location getRespawnLocation();

    void setRespawnLocation(Location location);
}
