/*
 * Stores extra item slots for bundles as one byte array in the bundle's persistent data container
 * under storageKey. saveItems writes the slot count, then for each slot a length followed by that
 * item's serialized bytes, with length 0 for an empty slot. loadItems reads the same layout back
 * into an array whose size the caller picks, normally from getStorageSlots, so both methods must
 * keep this format in step. A bundle without item meta saves nothing and loads as all empty slots.
 */
package com.telbeza.enchant;

import com.telbeza.TelbeZaPlugin;
import com.telbeza.util.SmallFont;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public class BundlePlusEnchant extends CustomEnchant {

    private static BundlePlusEnchant instance;
    /**
     * Namespaced to the plugin, so the plugin instance must exist before this enchant is
     * constructed.
     */
    private final NamespacedKey storageKey;

    public BundlePlusEnchant() {
        super("bundle_plus", "&b" + SmallFont.toSmallCaps("Bundle+"), "Bundles", 3, 12000.0);
        instance = this;
        storageKey = new NamespacedKey(TelbeZaPlugin.getInstance(), "bundle_plus_storage");
    }

    public static BundlePlusEnchant getInstance() {
        return instance;
    }

    public NamespacedKey getStorageKey() {
        return storageKey;
    }

    @Override
    public boolean isApplicable(Material material) {
        if (material == null) return false;
        String name = material.name();
        return name.equals("BUNDLE") || name.endsWith("_BUNDLE");
    }

    @Override
    public int getRequiredXpLevels(int level) {
        // Five levels per enchant level, e.g. level 3 needs 15.
        return level * 5;
    }

    public int getStorageSlots(int level) {
        return switch (level) {
            case 1 -> 18;
            case 2 -> 36;
            case 3 -> 54;
            // Any level outside 1 to 3 gets the level 1 size.
            default -> 18;
        };
    }

    /**
     * The returned array always has exactly slots entries; stored slots past that count are not
     * read (54 stored, 18 requested gives the first 18), and missing ones stay null.
     */
    public ItemStack[] loadItems(ItemStack bundle, int slots) {
        if (bundle == null || !bundle.hasItemMeta()) return new ItemStack[slots];
        ItemMeta meta = bundle.getItemMeta();
        PersistentDataContainer container = meta.getPersistentDataContainer();

        byte[] data = container.get(storageKey, PersistentDataType.BYTE_ARRAY);
        if (data == null || data.length == 0) return new ItemStack[slots];

        try (ByteArrayInputStream in = new ByteArrayInputStream(data);
             DataInputStream dis = new DataInputStream(in)) {

            int size = dis.readInt();
            ItemStack[] items = new ItemStack[slots];
            // Reading stops at the smaller of the stored and requested counts, so leftover bytes
            // are ignored.
            for (int i = 0; i < Math.min(size, slots); i++) {
                int len = dis.readInt();
                if (len > 0) {
                    byte[] itemBytes = new byte[len];
                    dis.readFully(itemBytes);
                    items[i] = ItemStack.deserializeBytes(itemBytes);
                } else {
                    items[i] = null;
                }
            }
            return items;
        } catch (Exception e) {
            e.printStackTrace();
            return new ItemStack[slots];
        }
    }

    public void saveItems(ItemStack bundle, ItemStack[] items) {
        if (bundle == null || !bundle.hasItemMeta()) return;

        try (ByteArrayOutputStream out = new ByteArrayOutputStream();
             DataOutputStream dos = new DataOutputStream(out)) {

            // The count written is the array's own length, so the next load's requested size
            // decides how many of these come back.
            dos.writeInt(items.length);
            for (ItemStack item : items) {
                // Null and air are both stored as length 0 and load back as null.
                if (item == null || item.getType() == Material.AIR) {
                    dos.writeInt(0);
                } else {
                    byte[] itemBytes = item.serializeAsBytes();
                    dos.writeInt(itemBytes.length);
                    dos.write(itemBytes);
                }
            }
            byte[] finalBytes = out.toByteArray();

            // The bytes are fully built before the meta is touched, so a serialization failure
            // leaves the previous stored data unchanged.
            bundle.editMeta(meta -> {
                PersistentDataContainer container = meta.getPersistentDataContainer();
                container.set(storageKey, PersistentDataType.BYTE_ARRAY, finalBytes);
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
