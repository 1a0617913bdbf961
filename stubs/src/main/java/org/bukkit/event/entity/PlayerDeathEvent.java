// Stand-in of Paper 1.21.1's org.bukkit.event.entity.PlayerDeathEvent (only what TelbeZa calls); not the real API.
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class PlayerDeathEvent extends EntityDeathEvent {
    private String deathMessage;
    /**
     * keepInventory and keepLevel always stay false, because this stub has no setters for them,
     * unlike Bukkit.
     */
    private boolean keepInventory;
    private boolean keepLevel;

    public PlayerDeathEvent(Player player, List<ItemStack> drops, int droppedExp, String deathMessage) {
        super(player, drops, droppedExp);
        this.deathMessage = deathMessage;
    }

    @Override
    public Player getEntity() {
        return (Player) entity;
    }

    public boolean getKeepInventory() {
        return keepInventory;
    }

    public boolean getKeepLevel() {
        return keepLevel;
    }
}
