// Stand-in server: in-memory ItemDisplay of the Paper stand-in; not the real server.
package standin;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.inventory.ItemStack;

public class StandinItemDisplay extends StandinDisplay implements ItemDisplay {
    private ItemStack itemStack;
    private ItemDisplayTransform transform = ItemDisplayTransform.NONE;

    public StandinItemDisplay(StandinWorld world, Location loc) {
        super(EntityType.ITEM_DISPLAY, world, loc);
    }

    @Override
    public void setItemStack(ItemStack item) { this.itemStack = item == null ? null : item.clone(); }

    @Override
    public void setItemDisplayTransform(ItemDisplayTransform transform) { this.transform = transform; }
}
