// Stand-in server: an in-memory Inventory (chest-like, any size, holder and title) of the Paper stand-in; not the real server.
package standin;

import java.util.HashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public class StandinInventory implements Inventory {

    protected final ItemStack[] slots;
    private final InventoryHolder holder;
    private final Component title;

    public StandinInventory(InventoryHolder holder, int size, String title) {
        this(holder, size, LegacyComponentSerializer.legacySection().deserialize(title == null ? "" : title));
    }

    public StandinInventory(InventoryHolder holder, int size, Component title) {
        if (size < 0) throw new IllegalArgumentException("Inventory size must be non-negative");
        this.slots = new ItemStack[size];
        this.holder = holder;
        this.title = title == null ? Component.empty() : title;
    }

    /** The title the view shows, legacy form with '§' codes. */
    public String getTitle() { return LegacyComponentSerializer.legacySection().serialize(title); }

    /** Stand-in helper: the title as plain text. */
    public String getPlainTitle() { return PlainTextComponentSerializer.plainText().serialize(title); }

    /** Slots that addItem, firstEmpty, contains... look at (all of them, except in a player inventory). */
    protected int storageSize() { return slots.length; }

    @Override public int getSize() { return slots.length; }
    @Override public InventoryHolder getHolder() { return holder; }

    @Override
    public ItemStack getItem(int index) {
        ItemStack s = slots[index];
        if (s != null && s.isEmpty()) slots[index] = s = null;
        return s;
    }

    @Override
    public void setItem(int index, ItemStack item) {
        slots[index] = item == null || item.isEmpty() ? null : item.clone();
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            if (items[i] == null) throw new IllegalArgumentException("Item cannot be null");
            if (items[i].isEmpty()) continue;
            ItemStack item = items[i].clone();
            // Only the item's own maximum caps a stack here; a real inventory also caps it by the
            // inventory's getMaxStackSize, which is 64 by default.
            int max = Math.max(1, item.getMaxStackSize());
            while (true) {
                int partial = firstPartial(item);
                if (partial == -1) {
                    int free = firstEmpty();
                    if (free == -1) { leftover.put(i, item); break; }
                    if (item.getAmount() > max) {
                        ItemStack part = item.clone();
                        part.setAmount(max);
                        slots[free] = part;
                        item.setAmount(item.getAmount() - max);
                    } else {
                        slots[free] = item;
                        break;
                    }
                } else {
                    ItemStack into = slots[partial];
                    int total = item.getAmount() + into.getAmount();
                    if (total <= max) { into.setAmount(total); break; }
                    into.setAmount(max);
                    item.setAmount(total - max);
                }
            }
        }
        return leftover;
    }

    private int firstPartial(ItemStack item) {
        for (int i = 0; i < storageSize(); i++) {
            ItemStack s = getItem(i);
            if (s != null && s.getAmount() < s.getMaxStackSize() && s.isSimilar(item)) return i;
        }
        return -1;
    }

    @Override
    public ItemStack[] getContents() {
        ItemStack[] out = new ItemStack[slots.length];
        for (int i = 0; i < slots.length; i++) out[i] = getItem(i);
        return out;
    }

    @Override
    public void setContents(ItemStack[] items) {
        if (items.length > slots.length) throw new IllegalArgumentException("Invalid inventory size (" + items.length + "); expected " + slots.length + " or less");
        for (int i = 0; i < slots.length; i++) setItem(i, i < items.length ? items[i] : null);
    }

    @Override
    public boolean contains(Material material) {
        return first(material) != -1;
    }

    public int first(Material material) {
        for (int i = 0; i < storageSize(); i++) {
            ItemStack s = getItem(i);
            if (s != null && s.getType() == material) return i;
        }
        return -1;
    }

    @Override
    public int firstEmpty() {
        for (int i = 0; i < storageSize(); i++) if (getItem(i) == null) return i;
        return -1;
    }

    @Override
    public void remove(ItemStack item) {
        for (int i = 0; i < storageSize(); i++) {
            ItemStack s = getItem(i);
            if (s != null && s.equals(item)) slots[i] = null;
        }
    }

    public void clear() { java.util.Arrays.fill(slots, null); }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(getClass().getSimpleName()).append("['").append(getPlainTitle()).append("'");
        for (int i = 0; i < slots.length; i++) if (getItem(i) != null) sb.append(", ").append(i).append('=').append(slots[i]);
        return sb.append(']').toString();
    }
}
