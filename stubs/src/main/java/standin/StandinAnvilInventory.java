// Stand-in server: an in-memory anvil inventory (slots 0 and 1 inputs, 2 result) of the Paper stand-in; not the real server.
package standin;

import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public class StandinAnvilInventory extends StandinInventory implements AnvilInventory {

    private int repairCost;
    private int maximumRepairCost = 40;

    public StandinAnvilInventory(InventoryHolder holder) {
        super(holder, 3, "Repair & Name");
    }

    @Override public InventoryType getType() { return InventoryType.ANVIL; }

    @Override public int getRepairCost() { return repairCost; }
    @Override public void setRepairCost(int levels) { repairCost = levels; }
    @Override public int getMaximumRepairCost() { return maximumRepairCost; }
    @Override public void setMaximumRepairCost(int levels) { maximumRepairCost = levels; }

    @Override public ItemStack getFirstItem() { return getItem(0); }
    @Override public void setFirstItem(ItemStack item) { setItem(0, item); }
    @Override public ItemStack getSecondItem() { return getItem(1); }
    @Override public void setSecondItem(ItemStack item) { setItem(1, item); }
    @Override public ItemStack getResult() { return getItem(2); }
    @Override public void setResult(ItemStack item) { setItem(2, item); }
}
