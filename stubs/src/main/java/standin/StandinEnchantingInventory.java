// Stand-in server: an in-memory enchanting-table inventory (slot 0 item, 1 lapis) of the Paper stand-in; not the real server.
package standin;

import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.EnchantingInventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public class StandinEnchantingInventory extends StandinInventory implements EnchantingInventory {

    public StandinEnchantingInventory(InventoryHolder holder) {
        super(holder, 2, "Enchant");
    }

    @Override public InventoryType getType() { return InventoryType.ENCHANTING; }

    @Override public ItemStack getItem() { return getItem(0); }
    @Override public void setItem(ItemStack item) { setItem(0, item); }
    @Override public ItemStack getSecondary() { return getItem(1); }
    @Override public void setSecondary(ItemStack item) { setItem(1, item); }
}
