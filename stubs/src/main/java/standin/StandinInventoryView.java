// Stand-in server: the InventoryView of an open inventory (top + the player's own) with a click simulator; not the real server.
package standin;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.EnchantingInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * Raw slots as Bukkit numbers them: the top inventory's slots first, then the player's 27 main
 * slots (inventory slots 9-35), then the hotbar (inventory slots 0-8). The top may be null (no open inventory).
 */
public class StandinInventoryView implements InventoryView {

    private final Inventory top;
    private final Inventory bottom;
    private final HumanEntity player;
    private final String title;

    public StandinInventoryView(Inventory top, Inventory bottom, HumanEntity player, String title) {
        this.top = top;
        this.bottom = bottom;
        this.player = player;
        this.title = title == null ? "" : title;
    }

    @Override public Inventory getTopInventory() { return top; }
    @Override public HumanEntity getPlayer() { return player; }
    public Component title() { return LegacyComponentSerializer.legacySection().deserialize(title); }

    /** Stand-in helper: the title as plain text. */
    public String getPlainTitle() { return PlainTextComponentSerializer.plainText().serialize(title()); }

    private int topSize() { return top == null ? 0 : top.getSize(); }

    public Inventory getInventory(int rawSlot) {
        if (rawSlot == OUTSIDE || rawSlot < 0 || rawSlot >= countSlots()) return null;
        return rawSlot < topSize() ? top : bottom;
    }

    public int convertSlot(int rawSlot) {
        if (rawSlot < topSize()) return rawSlot;
        int slot = rawSlot - topSize();
        return slot >= 27 ? slot - 27 : slot + 9;
    }

    public InventoryType.SlotType getSlotType(int rawSlot) {
        if (getInventory(rawSlot) == null) return InventoryType.SlotType.OUTSIDE;
        if (rawSlot < topSize()) {
            if (top instanceof AnvilInventory) return rawSlot == 2 ? InventoryType.SlotType.RESULT : InventoryType.SlotType.CRAFTING;
            if (top instanceof EnchantingInventory) return InventoryType.SlotType.CRAFTING;
            return InventoryType.SlotType.CONTAINER;
        }
        return convertSlot(rawSlot) < 9 ? InventoryType.SlotType.QUICKBAR : InventoryType.SlotType.CONTAINER;
    }

    @Override
    public ItemStack getItem(int rawSlot) {
        Inventory inv = getInventory(rawSlot);
        return inv == null ? null : inv.getItem(convertSlot(rawSlot));
    }

    @Override
    public void setItem(int rawSlot, ItemStack item) {
        Inventory inv = getInventory(rawSlot);
        if (inv != null) inv.setItem(convertSlot(rawSlot), item);
    }

    public ItemStack getCursor() { return player.getItemOnCursor(); }

    public void setCursor(ItemStack item) { player.setItemOnCursor(item); }

    /** The top's slots plus the player's 36 storage slots. */
    public int countSlots() { return topSize() + (bottom == null ? 0 : 36); }

    // ---- the click simulator ----

    private static boolean empty(ItemStack s) { return s == null || s.isEmpty(); }

    /**
     * Clicks a raw slot as the player would: builds the InventoryClickEvent with the action vanilla
     * would take, fires it through the plug-in manager and, unless a handler cancelled it, does the
     * plain pickup / place / swap / shift-move between the slot and the player's cursor.
     */
    public InventoryClickEvent click(int rawSlot, ClickType click) {
        InventoryType.SlotType slotType = getSlotType(rawSlot);
        InventoryAction action = actionFor(rawSlot, slotType, click);
        InventoryClickEvent event = new InventoryClickEvent(this, slotType, rawSlot, click, action);
        Bukkit.getPluginManager().callEvent(event);
        if (!event.isCancelled()) apply(rawSlot, action);
        return event;
    }

    /** A number key pressed over a raw slot: swaps that slot with hotbar slot {@code key} unless a handler cancels. */
    public InventoryClickEvent numberKey(int rawSlot, int key) {
        InventoryClickEvent event = new InventoryClickEvent(this, getSlotType(rawSlot), rawSlot, ClickType.NUMBER_KEY, InventoryAction.HOTBAR_SWAP, key);
        Bukkit.getPluginManager().callEvent(event);
        if (!event.isCancelled()) {
            ItemStack current = getItem(rawSlot);
            setItem(rawSlot, bottom.getItem(key));
            bottom.setItem(key, current);
        }
        return event;
    }

    private InventoryAction actionFor(int rawSlot, InventoryType.SlotType slotType, ClickType click) {
        if (slotType == InventoryType.SlotType.OUTSIDE) return InventoryAction.NOTHING;
        ItemStack current = getItem(rawSlot);
        ItemStack cursor = getCursor();
        if (click.isShiftClick()) return empty(current) ? InventoryAction.NOTHING : InventoryAction.MOVE_TO_OTHER_INVENTORY;
        if (click != ClickType.LEFT && click != ClickType.RIGHT) return InventoryAction.UNKNOWN;
        boolean right = click == ClickType.RIGHT;
        if (empty(current) && empty(cursor)) return InventoryAction.NOTHING;
        if (empty(cursor)) return right ? InventoryAction.PICKUP_HALF : InventoryAction.PICKUP_ALL;
        if (slotType == InventoryType.SlotType.RESULT) return InventoryAction.NOTHING;
        if (empty(current)) return right ? InventoryAction.PLACE_ONE : InventoryAction.PLACE_ALL;
        if (!current.isSimilar(cursor)) return InventoryAction.SWAP_WITH_CURSOR;
        int room = current.getMaxStackSize() - current.getAmount();
        if (room <= 0) return InventoryAction.NOTHING;
        if (right) return InventoryAction.PLACE_ONE;
        return cursor.getAmount() <= room ? InventoryAction.PLACE_ALL : InventoryAction.PLACE_SOME;
    }

    private void apply(int rawSlot, InventoryAction action) {
        ItemStack current = getItem(rawSlot);
        ItemStack cursor = empty(getCursor()) ? null : getCursor().clone();
        switch (action) {
            case PICKUP_ALL -> {
                if (empty(current)) return;
                setCursor(current);
                setItem(rawSlot, null);
            }
            case PICKUP_HALF -> {
                if (empty(current)) return;
                int take = (current.getAmount() + 1) / 2;
                ItemStack taken = current.clone();
                taken.setAmount(take);
                ItemStack rest = current.clone();
                rest.setAmount(current.getAmount() - take);
                setItem(rawSlot, rest.getAmount() > 0 ? rest : null);
                setCursor(taken);
            }
            case PLACE_ALL, PLACE_SOME, PLACE_ONE -> {
                if (cursor == null) return;
                int have = empty(current) ? 0 : current.getAmount();
                int room = cursor.getMaxStackSize() - have;
                int move = Math.min(action == InventoryAction.PLACE_ONE ? 1 : cursor.getAmount(), room);
                if (move <= 0) return;
                ItemStack placed = cursor.clone();
                placed.setAmount(have + move);
                setItem(rawSlot, placed);
                cursor.setAmount(cursor.getAmount() - move);
                setCursor(cursor.getAmount() > 0 ? cursor : null);
            }
            case SWAP_WITH_CURSOR -> {
                setItem(rawSlot, cursor);
                setCursor(current);
            }
            case MOVE_TO_OTHER_INVENTORY -> {
                if (empty(current)) return;
                Inventory target = rawSlot < topSize() ? bottom : top;
                if (target == null) return;
                ItemStack rest = target.addItem(current.clone()).get(0);
                setItem(rawSlot, rest);
            }
            default -> { }
        }
    }

    /**
     * What the server does when an anvil's inputs change: fires PrepareAnvilEvent with the result
     * vanilla would show (the stand-in computes none, so the caller passes it) and puts the event's
     * result in the result slot (raw slot 2).
     */
    public PrepareAnvilEvent prepareAnvil(ItemStack vanillaResult) {
        PrepareAnvilEvent event = new PrepareAnvilEvent(this, vanillaResult);
        Bukkit.getPluginManager().callEvent(event);
        top.setItem(2, event.getResult());
        return event;
    }

    /** Stand-in helper: a short text of the view for logs and tests. */
    @Override
    public String toString() {
        return "InventoryView['" + getPlainTitle() + "', top=" + top + "]";
    }
}
