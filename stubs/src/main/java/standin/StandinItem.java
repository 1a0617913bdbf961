// Stand-in server: in-memory dropped Item entity of the Paper stand-in; not the real server.
package standin;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

/** getItemStack returns the live stack, like Bukkit's mirror. */
public class StandinItem extends StandinEntity implements Item {
    private ItemStack stack;

    public StandinItem(StandinWorld world, Location loc) {
        super(EntityType.ITEM, world, loc, 0.25, 0.25);
    }

    @Override
    public ItemStack getItemStack() { return stack; }

    @Override
    public void setItemStack(ItemStack stack) { this.stack = stack; }

    @Override
    public String getName() {
        return customName() != null || stack == null ? super.getName() : "Item[" + stack.getType() + " x" + stack.getAmount() + "]";
    }
}
