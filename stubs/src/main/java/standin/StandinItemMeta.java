// Stand-in server: the ItemMeta (and Damageable) of the Paper stand-in's items; not the real server.
package standin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.persistence.PersistentDataContainer;

public class StandinItemMeta implements Damageable {

    private Component displayName;
    private List<Component> lore;
    private Integer customModelData;
    private Boolean glintOverride;
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private int damage;
    private StandinPdc pdc = new StandinPdc();

    /** The meta a fresh stack of this type gets: null for air, a skull meta for heads. */
    public static StandinItemMeta forType(Material type) {
        if (type == null || type.isAir()) return null;
        // Only player heads get a special meta here; Paper also gives many other types their own
        // meta kinds, such as books, potions, leather armour and banners.
        return type == Material.PLAYER_HEAD ? new StandinSkullMeta() : new StandinItemMeta();
    }

    /** True when nothing was set, i.e. the stack would report hasItemMeta() == false. */
    public boolean isEmpty() {
        return displayName == null && lore == null && customModelData == null && glintOverride == null
                && enchants.isEmpty() && damage == 0 && pdc.isEmpty();
    }

    // ---- display name and lore ----

    @Override public boolean hasDisplayName() { return displayName != null; }
    @Override public Component displayName() { return displayName; }
    @Override public void displayName(Component name) { this.displayName = name; }

    @Override public List<Component> lore() { return lore == null ? null : new ArrayList<>(lore); }

    @Override
    public void lore(List<? extends Component> lines) {
        this.lore = lines == null || lines.isEmpty() ? null : new ArrayList<>(lines);
    }

    /** Stand-in helper: the display name as plain text ("" when none). */
    public String plainName() {
        return displayName == null ? "" : PlainTextComponentSerializer.plainText().serialize(displayName);
    }

    /** Stand-in helper: the lore as plain text lines (empty when none). */
    public List<String> plainLore() {
        List<String> out = new ArrayList<>();
        if (lore != null) for (Component c : lore) out.add(PlainTextComponentSerializer.plainText().serialize(c));
        return out;
    }

    // ---- model data, glint, enchantments, damage ----

    @Override public void setCustomModelData(Integer data) { this.customModelData = data; }

    @Override
    public Boolean getEnchantmentGlintOverride() {
        if (glintOverride == null) throw new IllegalStateException("No enchantment glint override is set");
        return glintOverride;
    }

    @Override public void setEnchantmentGlintOverride(Boolean override) { this.glintOverride = override; }

    public boolean hasEnchant(Enchantment ench) { return enchants.containsKey(ench); }
    public int getEnchantLevel(Enchantment ench) { return enchants.getOrDefault(ench, 0); }

    @Override
    public boolean addEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction) {
        if (!ignoreLevelRestriction && (level < ench.getStartLevel() || level > ench.getMaxLevel())) return false;
        Integer old = enchants.put(ench, level);
        return old == null || old != level;
    }

    @Override public int getDamage() { return damage; }
    @Override public void setDamage(int damage) { this.damage = Math.max(0, damage); }

    @Override public PersistentDataContainer getPersistentDataContainer() { return pdc; }

    // ---- copies and equality ----

    @Override
    public StandinItemMeta clone() {
        StandinItemMeta c = newSameKind();
        copyInto(c);
        return c;
    }

    protected StandinItemMeta newSameKind() { return new StandinItemMeta(); }

    /** This meta as the kind a stack of the given type carries (Paper converts a meta set on another type). */
    public StandinItemMeta asMetaFor(Material type) {
        StandinItemMeta fresh = forType(type);
        if (fresh == null || fresh.getClass() == getClass()) return fresh == null ? null : clone();
        copyBase(fresh);
        return fresh;
    }

    protected void copyInto(StandinItemMeta c) {
        copyBase(c);
    }

    private void copyBase(StandinItemMeta c) {
        c.displayName = displayName;
        c.lore = lore == null ? null : new ArrayList<>(lore);
        c.customModelData = customModelData;
        c.glintOverride = glintOverride;
        c.enchants = new LinkedHashMap<>(enchants);
        c.damage = damage;
        c.pdc = pdc.copy();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || o.getClass() != getClass()) return false;
        StandinItemMeta m = (StandinItemMeta) o;
        return Objects.equals(displayName, m.displayName) && Objects.equals(lore, m.lore)
                && Objects.equals(customModelData, m.customModelData) && Objects.equals(glintOverride, m.glintOverride)
                && enchants.equals(m.enchants) && damage == m.damage && pdc.equals(m.pdc);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, customModelData, glintOverride, enchants, damage, pdc);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("meta{");
        if (displayName != null) sb.append("name='").append(plainName()).append("' ");
        if (lore != null) sb.append("lore=").append(plainLore()).append(' ');
        if (customModelData != null) sb.append("model=").append(customModelData).append(' ');
        if (glintOverride != null) sb.append("glint=").append(glintOverride).append(' ');
        if (!enchants.isEmpty()) sb.append("enchants=").append(enchants).append(' ');
        if (damage != 0) sb.append("damage=").append(damage).append(' ');
        if (!pdc.isEmpty()) sb.append("pdc=").append(pdc).append(' ');
        return sb.toString().trim() + "}";
    }

    // ---- binary form, used by ItemStack.serializeAsBytes ----

    public void write(DataOutputStream out) throws IOException {
        out.writeBoolean(displayName != null);
        if (displayName != null) writeComponent(out, displayName);
        out.writeInt(lore == null ? -1 : lore.size());
        if (lore != null) for (Component c : lore) writeComponent(out, c);
        out.writeBoolean(customModelData != null);
        if (customModelData != null) out.writeInt(customModelData);
        out.writeByte(glintOverride == null ? -1 : glintOverride ? 1 : 0);
        out.writeInt(enchants.size());
        for (Map.Entry<Enchantment, Integer> e : enchants.entrySet()) {
            out.writeUTF(e.getKey().getName());
            out.writeInt(e.getValue());
        }
        out.writeInt(damage);
        pdc.write(out);
    }

    public void read(DataInputStream in) throws IOException {
        displayName = in.readBoolean() ? readComponent(in) : null;
        int n = in.readInt();
        lore = n < 0 ? null : new ArrayList<>();
        for (int i = 0; i < n; i++) lore.add(readComponent(in));
        customModelData = in.readBoolean() ? in.readInt() : null;
        byte g = in.readByte();
        glintOverride = g < 0 ? null : g == 1;
        enchants = new LinkedHashMap<>();
        int e = in.readInt();
        for (int i = 0; i < e; i++) {
            String name = in.readUTF();
            Enchantment ench = Enchantment.byName(name);
            if (ench == null) throw new IOException("unknown enchantment " + name);
            enchants.put(ench, in.readInt());
        }
        damage = in.readInt();
        pdc = StandinPdc.read(in);
    }

    /** Text components keep content, colour, decorations and children; other kinds keep their plain text. */
    static void writeComponent(DataOutputStream out, Component c) throws IOException {
        // Paper's serializeAsBytes keeps a component in full, but here any component that is not a
        // TextComponent is stored as its plain text, so a translatable name comes back as literal
        // text. No style is kept beyond colour and decorations, so click and hover events and
        // fonts are lost.
        out.writeUTF(c instanceof TextComponent t ? t.content() : PlainTextComponentSerializer.plainText().serialize(c));
        TextColor color = c.color();
        out.writeInt(color == null ? -1 : color.value());
        for (TextDecoration d : TextDecoration.values()) out.writeByte(c.decoration(d).ordinal());
        List<Component> children = c instanceof TextComponent ? c.children() : List.of();
        out.writeInt(children.size());
        for (Component child : children) writeComponent(out, child);
    }

    static Component readComponent(DataInputStream in) throws IOException {
        TextComponent.Builder b = Component.text().content(in.readUTF());
        int rgb = in.readInt();
        if (rgb >= 0) {
            NamedTextColor named = NamedTextColor.namedColor(rgb);
            b.color(named != null ? named : TextColor.color(rgb));
        }
        for (TextDecoration d : TextDecoration.values()) b.decoration(d, TextDecoration.State.values()[in.readByte()]);
        int n = in.readInt();
        for (int i = 0; i < n; i++) b.append(readComponent(in));
        return b.build();
    }
}
