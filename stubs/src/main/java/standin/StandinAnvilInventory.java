// Stand-in server: an in-memory anvil inventory (slots 0 and 1 inputs, 2 result) of the Paper stand-in; not the real server.
package standin;

import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public class StandinAnvilInventory extends StandinInventory implements AnvilInventory {

    private int repairCost;

    public StandinAnvilInventory(InventoryHolder holder) {
        super(holder, 3, "Repair & Name");
    }

    @Override public int getRepairCost() { return repairCost; }
    @Override public void setRepairCost(int levels) { repairCost = levels; }

    public void setResult(ItemStack item) { setItem(2, item); }
}
