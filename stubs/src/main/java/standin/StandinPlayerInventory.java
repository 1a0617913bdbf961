// Stand-in server: a player's in-memory inventory (36 storage slots, armour, off hand, held slot) of the Paper stand-in; not the real server.
package standin;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** Slots as Bukkit numbers them: 0-8 hotbar, 9-35 main, 36 boots, 37 leggings, 38 chestplate, 39 helmet, 40 off hand. */
public class StandinPlayerInventory extends StandinInventory implements PlayerInventory {

    public static final int BOOTS = 36, LEGGINGS = 37, CHESTPLATE = 38, HELMET = 39, OFF_HAND = 40;

    private final HumanEntity owner;
    private int heldSlot;

    public StandinPlayerInventory(HumanEntity holder) {
        super(holder, 41, "Crafting");
        this.owner = holder;
    }

    @Override protected int storageSize() { return 36; }
    @Override public HumanEntity getHolder() { return owner; }

    private ItemStack live(int slot) {
        ItemStack s = getItem(slot);
        return s != null ? s : new ItemStack(Material.AIR);
    }

    @Override public ItemStack getItemInMainHand() { return live(heldSlot); }
    @Override public void setItemInMainHand(ItemStack item) { setItem(heldSlot, item); }
    @Override public ItemStack getItemInOffHand() { return live(OFF_HAND); }

    @Override public ItemStack getHelmet() { return getItem(HELMET); }
    @Override public void setHelmet(ItemStack item) { setItem(HELMET, item); }
    @Override public ItemStack getChestplate() { return getItem(CHESTPLATE); }
    @Override public void setChestplate(ItemStack item) { setItem(CHESTPLATE, item); }
    @Override public ItemStack getLeggings() { return getItem(LEGGINGS); }
    @Override public void setLeggings(ItemStack item) { setItem(LEGGINGS, item); }
    @Override public ItemStack getBoots() { return getItem(BOOTS); }
    @Override public void setBoots(ItemStack item) { setItem(BOOTS, item); }

    @Override
    public ItemStack[] getArmorContents() {
        return new ItemStack[]{getItem(BOOTS), getItem(LEGGINGS), getItem(CHESTPLATE), getItem(HELMET)};
    }

    private int slotOf(EquipmentSlot slot) {
        return switch (slot) {
            case HAND -> heldSlot;
            case OFF_HAND -> OFF_HAND;
            case FEET -> BOOTS;
            case LEGS -> LEGGINGS;
            case CHEST -> CHESTPLATE;
            case HEAD -> HELMET;
            case BODY -> throw new IllegalArgumentException("A player has no body slot");
        };
    }

    @Override
    public ItemStack getItem(EquipmentSlot slot) { return live(slotOf(slot)); }

    @Override
    public void setItem(EquipmentSlot slot, ItemStack item) { setItem(slotOf(slot), item); }
}
