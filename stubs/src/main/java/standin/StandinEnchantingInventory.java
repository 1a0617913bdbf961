// Stand-in server: an in-memory enchanting-table inventory (slot 0 item, 1 lapis) of the Paper stand-in; not the real server.
package standin;

import org.bukkit.inventory.EnchantingInventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public class StandinEnchantingInventory extends StandinInventory implements EnchantingInventory {

    public StandinEnchantingInventory(InventoryHolder holder) {
        super(holder, 2, "Enchant");
    }

    @Override public ItemStack getItem() { return getItem(0); }
    @Override public void setItem(ItemStack item) { setItem(0, item); }
}
