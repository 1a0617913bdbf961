// Stand-in of Paper 1.21.1's org.bukkit.inventory.meta.ItemMeta (only what TelbeZa calls, plus getters for tests); not the real API.
package org.bukkit.inventory.meta;

import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.persistence.PersistentDataHolder;

public interface ItemMeta extends Cloneable, PersistentDataHolder {

    boolean hasDisplayName();

    Component displayName();

    void displayName(Component displayName);

    /** Legacy form with '§' codes. */
    String getDisplayName();

    void setDisplayName(String name);

    boolean hasLore();

    /** A fresh mutable copy of the lore, or null when there is none. */
    List<Component> lore();

    void lore(List<? extends Component> lore);

    /** Legacy form with '§' codes. */
    List<String> getLore();

    void setLore(List<String> lore);

    boolean hasCustomModelData();

    int getCustomModelData();

    void setCustomModelData(Integer data);

    boolean hasEnchantmentGlintOverride();

    Boolean getEnchantmentGlintOverride();

    void setEnchantmentGlintOverride(Boolean override);

    boolean hasEnchants();

    boolean hasEnchant(Enchantment ench);

    int getEnchantLevel(Enchantment ench);

    Map<Enchantment, Integer> getEnchants();

    boolean addEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction);

    boolean removeEnchant(Enchantment ench);

    ItemMeta clone();
}
