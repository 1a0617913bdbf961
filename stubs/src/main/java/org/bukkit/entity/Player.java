// Stand-in of Paper 1.21.1's org.bukkit.entity.Player (only what TelbeZa calls); not the real API.
package org.bukkit.entity;

import java.net.InetSocketAddress;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;

/**
 * CommandSender is extended directly because this stub's Entity lacks it; Bukkit's Player gets it
 * through Entity and also extends Conversable and PluginMessageRecipient.
 */
public interface Player extends HumanEntity, CommandSender, OfflinePlayer {

    @Override
    String getName();

    InetSocketAddress getAddress();

    InetSocketAddress getVirtualHost();

    void setResourcePack(String url);

    void setResourcePack(String url, String hash, boolean required, Component resourcePackPrompt);

    int getLevel();

    void setLevel(int level);

    void giveExp(int amount);

    boolean getAllowFlight();

    void setAllowFlight(boolean flight);

    void setFlying(boolean value);

    boolean isSneaking();

    boolean isSprinting();

    void setSprinting(boolean sprinting);

    void setWalkSpeed(float value);

    void setPlayerTime(long time, boolean relative);

    void resetPlayerTime();

    void sendBlockDamage(Location loc, float progress);

    void updateInventory();

    void playSound(Location location, Sound sound, float volume, float pitch);

    Location getRespawnLocation();
}
