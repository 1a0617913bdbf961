// Stand-in of Paper 1.21.1's org.bukkit.event.enchantment.EnchantItemEvent (only what TelbeZa calls); not the real API.
package org.bukkit.event.enchantment;

import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.inventory.InventoryEvent;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * This stub has no setCancelled, so the event always stays uncancelled; Bukkit's can be cancelled
 * and exposes the stored enchantments, button and table.
 */
public class EnchantItemEvent extends InventoryEvent implements Cancellable {
    private final Block table;
    private final ItemStack item;
    private int level;
    private final Map<Enchantment, Integer> enchants;
    private final Player enchanter;
    private final int button;

    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    public EnchantItemEvent(Player enchanter, InventoryView view, Block table, ItemStack item, int level, Map<Enchantment, Integer> enchants, int i) {
        super(view);
        this.enchanter = enchanter;
        this.table = table;
        this.item = item;
        this.level = level;
        this.enchants = enchants;
        this.button = i;
    }

    public Player getEnchanter() {
        return enchanter;
    }

    public ItemStack getItem() {
        return item;
    }

    public int getExpLevelCost() {
        return level;
    }
}
