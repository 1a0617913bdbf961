// Stand-in of Paper 1.21.1's org.bukkit.inventory.meta.ItemMeta (only what TelbeZa calls, plus getters for tests); not the real API.
package org.bukkit.inventory.meta;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.persistence.PersistentDataHolder;

public interface ItemMeta extends Cloneable, PersistentDataHolder {

    boolean hasDisplayName();

    Component displayName();

    void displayName(Component displayName);

    /** A fresh mutable copy of the lore, or null when there is none. */
    List<Component> lore();

    void lore(List<? extends Component> lore);

    void setCustomModelData(Integer data);

    Boolean getEnchantmentGlintOverride();

    void setEnchantmentGlintOverride(Boolean override);

    boolean addEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction);
}
