// Stand-in server: a mob's (or, wrapping a PlayerInventory, a player's) EntityEquipment of the Paper stand-in; not the real server.
package standin;

import java.util.EnumMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** Getters return copies, as Bukkit's do; setters store copies. */
public class StandinEquipment implements EntityEquipment {

    private final PlayerInventory inventory; // null for mobs
    private final Map<EquipmentSlot, ItemStack> items = new EnumMap<>(EquipmentSlot.class);
    private final Map<EquipmentSlot, Float> dropChances = new EnumMap<>(EquipmentSlot.class);

    /** A mob's own equipment; drop chances start at vanilla's 8.5%. */
    public StandinEquipment() {
        this.inventory = null;
        for (EquipmentSlot s : EquipmentSlot.values()) dropChances.put(s, 0.085f);
    }

    /** A player's equipment, backed by the inventory; drop chances are 100%. */
    public StandinEquipment(PlayerInventory inventory) {
        this.inventory = inventory;
        for (EquipmentSlot s : EquipmentSlot.values()) dropChances.put(s, 1f);
    }

    public ItemStack getItem(EquipmentSlot slot) {
        ItemStack s = inventory != null ? inventory.getItem(slot) : items.get(slot);
        return s == null || s.isEmpty() ? new ItemStack(Material.AIR) : s.clone();
    }

    public void setItem(EquipmentSlot slot, ItemStack item) {
        if (inventory != null) { inventory.setItem(slot, item); return; }
        if (item == null || item.isEmpty()) items.remove(slot);
        else items.put(slot, item.clone());
    }

    @Override public ItemStack getHelmet() { return getItem(EquipmentSlot.HEAD); }
    @Override public void setHelmet(ItemStack item) { setItem(EquipmentSlot.HEAD, item); }
    @Override public void setChestplate(ItemStack item) { setItem(EquipmentSlot.CHEST, item); }
    @Override public void setLeggings(ItemStack item) { setItem(EquipmentSlot.LEGS, item); }
    @Override public ItemStack getBoots() { return getItem(EquipmentSlot.FEET); }
    @Override public void setBoots(ItemStack item) { setItem(EquipmentSlot.FEET, item); }

    public void setDropChance(EquipmentSlot slot, float chance) {
        if (inventory != null) throw new IllegalArgumentException("Cannot set drop chance for a player");
        dropChances.put(slot, chance);
    }

    @Override public void setHelmetDropChance(float chance) { setDropChance(EquipmentSlot.HEAD, chance); }
    @Override public void setChestplateDropChance(float chance) { setDropChance(EquipmentSlot.CHEST, chance); }
    @Override public void setLeggingsDropChance(float chance) { setDropChance(EquipmentSlot.LEGS, chance); }
    @Override public void setBootsDropChance(float chance) { setDropChance(EquipmentSlot.FEET, chance); }
}
