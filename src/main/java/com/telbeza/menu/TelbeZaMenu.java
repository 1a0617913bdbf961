/*
 * Builds a paged 36-slot chest menu that lists custom enchant books and sends the player into each
 * enchant's own tier menu when a book is clicked. open creates the inventory with this object as
 * holder, and setupLayout then fills it. setupLayout first covers every slot with filler panes,
 * then dispatches on currentPage to one of eight page builders, and finally adds the previous,
 * profile and next buttons along the bottom row. Each book goes through setEnchantButton, which
 * shows it only when the plugin knows the enchant id and allows it from the GUI. Page turns never
 * change this object: each one constructs a fresh TelbeZaMenu for the neighbouring page and opens
 * that.
 */
package com.telbeza.menu;

import com.telbeza.TelbeZaPlugin;
import com.telbeza.enchant.CustomEnchant;
import com.telbeza.util.ItemBuilder;
import com.telbeza.util.SmallFont;
import com.telbeza.vault.VaultHook;

import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Chest menu for one player and one page. The page number is fixed once the constructor finishes;
 * moving to another page means building a new instance.
 */
public class TelbeZaMenu extends Menu {

    /**
     * The initializer value of 1 is always replaced by the clamped value in the two-argument
     * constructor, so it is never the page that gets shown.
     */
    private int currentPage = 1;
    /**
     * Read from the plugin config each time an instance is built, with 8 used when the
     * menu.max-pages key is absent. Because field initializers run after super(player) returns and
     * before the rest of the constructor body, this value is already set when the constructor
     * clamps the page. It must be at least 1, since Math.clamp throws IllegalArgumentException
     * when the lower bound is greater than the upper.
     */
    private final int maxPages = TelbeZaPlugin.getInstance().getConfig().getInt("menu.max-pages", 8);

    /**
     * Convenience entry point that always starts on the first page.
     */
    public TelbeZaMenu(Player player) {
        this(player, 1);
    }

    /**
     * Accepts any page number and pulls it into range before storing it. With the default maxPages
     * of 8, page 0 becomes 1, page 12 becomes 8 and page 5 stays 5. The navigation buttons rely on
     * this, because they pass currentPage - 1 or + 1 without checking the bounds themselves.
     */
    public TelbeZaMenu(Player player, int page) {
        super(player);
        this.currentPage = Math.clamp(page, 1, maxPages);
    }

    @Override
    public void open() {
        // Passing this as the holder lets Bukkit's Inventory.getHolder() hand back this menu
        // object. A size of 36 is four rows of nine, so slots 0 to 35 exist, and the bottom row
        // runs from 27 to 35. The title is built from legacy ampersand colour codes and shows the
        // current page number, so each page's window title differs.
        this.inventory = Bukkit.createInventory(this, 36, ItemBuilder.parseText("&d" + SmallFont.toSmallCaps("Glitch-Enc") + " &8| &b" + SmallFont.toSmallCaps("Page ") + currentPage));
        // The layout is filled after the inventory is assigned and before it is shown, so the
        // player opens an already populated menu.
        setupLayout();
        player.openInventory(inventory);
    }

    /**
     * Order matters here. Filler goes in first, then the page's books, then the navigation row.
     * Each later setButton call on a slot replaces what was put there earlier, so the glass stays
     * visible only in slots nothing else claims, including book slots whose enchant
     * setEnchantButton skips.
     */
    private void setupLayout() {
        // One pane item is built once and reused for all 36 slots. It is named with a single space
        // and gets a null click action, unlike every other button here.
        ItemStack glass = new ItemBuilder(Material.PURPLE_STAINED_GLASS_PANE).name(" ").build();
        for (int i = 0; i < 36; i++) {
            setButton(i, glass, null);
        }

        // Pages 1 to 7 each have their own builder, and any other value goes to setupPageEight.
        // Since the constructor clamps to at least 1, that else branch covers page 8 and also any
        // page above 8 when menu.max-pages is configured higher, so those pages repeat the
        // page-eight books.
        if (currentPage == 1) {
            setupPageOne();
        } else if (currentPage == 2) {
            setupPageTwo();
        } else if (currentPage == 3) {
            setupPageThree();
        } else if (currentPage == 4) {
            setupPageFour();
        } else if (currentPage == 5) {
            setupPageFive();
        } else if (currentPage == 6) {
            setupPageSix();
        } else if (currentPage == 7) {
            setupPageSeven();
        } else {
            setupPageEight();
        }

        // Pagination Navigation
        if (currentPage > 1) {
            // The previous-page arrow takes the bottom-left slot and is added only when there is a
            // lower page. On page 1, slot 27 keeps its glass pane.
            setButton(27, new ItemBuilder(Material.SPECTRAL_ARROW)
                    .name("&d« " + SmallFont.toSmallCaps("Previous Page"))
                    .lore("&7" + SmallFont.toSmallCaps("Return to the previous enchantments."))
                    .build(), event -> {
                // Each navigation click plays the UI click sound at normal pitch, 1.0, before the
                // new page opens.
                player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1.0F, 1.0F);
                // A new menu object is opened rather than this one being redrawn. The guard above
                // keeps the requested page at 1 or more; for example, from page 3 this opens page
                // 2.
                new TelbeZaMenu(player, currentPage - 1).open();
            });
        }

        // The balance is fetched and formatted once, while this page is being built. Both the
        // profile lore and the click handler below use this same string, so neither one updates
        // until a new page instance is opened.
        String formattedBalance = VaultHook.formatMoney(VaultHook.getBalance(player));
        // Profile head in the bottom-centre slot, drawn with the viewer's own skin. Its lore shows
        // the player's XP level, the formatted balance, and the page as current over max; for
        // example, page 3 with the default limit shows 3/8.
        setButton(31, new ItemBuilder(Material.PLAYER_HEAD)
                .skullOwner(player)
                .name("&b" + SmallFont.toSmallCaps(player.getName() + "'s Profile"))
                .lore(
                        "&7" + SmallFont.toSmallCaps("XP Level:") + " &e" + player.getLevel(),
                        "&7" + SmallFont.toSmallCaps("Vault Balance:") + " &a" + formattedBalance,
                        "&7" + SmallFont.toSmallCaps("Current Page:") + " &d" + currentPage + "/" + maxPages,
                        "",
                        "&a" + SmallFont.toSmallCaps("Your live balance & stats.")
                )
                .build(), event -> {
            // Profile clicks play the orb pickup sound at a slightly raised pitch of 1.2 instead
            // of the UI click used for navigation.
            player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1.0F, 1.2F);
            // The chat message repeats formattedBalance captured above, so it reports the balance
            // as of when this page was built, not a fresh lookup at click time.
            player.sendMessage(ItemBuilder.parseText("&7" + SmallFont.toSmallCaps("Current Balance:") + " &a" + formattedBalance));
        });

        // The next-page arrow takes the bottom-right slot only while a higher page exists. On the
        // last page, which is 8 by default, slot 35 stays as glass.
        if (currentPage < maxPages) {
            setButton(35, new ItemBuilder(Material.SPECTRAL_ARROW)
                    .name("&d" + SmallFont.toSmallCaps("Next Page") + " »")
                    .lore("&7" + SmallFont.toSmallCaps("Browse the next enchantments."))
                    .build(), event -> {
                player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1.0F, 1.0F);
                // From page 7 with the default limit this opens page 8. The guard means the
                // constructor's clamp never has to pull this value down.
                new TelbeZaMenu(player, currentPage + 1).open();
            });
        }
    }

    /**
     * Page 1 places the lava_walk, lifesteal and knowledge_of_earth books in slots 10, 13 and 16,
     * the left, middle and right of the second row. The tier list in each lore is fixed text; it
     * is not read from the CustomEnchant, so it must be edited by hand if an enchant's tiers
     * change.
     */
    private void setupPageOne() {
        setEnchantButton(10, "lava_walk", new ItemBuilder(Material.ENCHANTED_BOOK)
                .name("&d" + SmallFont.toSmallCaps("Lava Walk"))
                .lore(
                        "&7" + SmallFont.toSmallCaps("Type: Boots Enchantment"),
                        "&7" + SmallFont.toSmallCaps("Walk across lava by freezing it"),
                        "&7" + SmallFont.toSmallCaps("into temporary magma blocks!"),
                        "",
                        "&8" + SmallFont.toSmallCaps("Available Tiers: I, II, III"),
                        "",
                        "&e" + SmallFont.toSmallCaps("» Click to view & purchase levels! «")
                )
                .addEnchantGlow()
                .build(), event -> {
            // Every book click on every page plays the UI click sound at pitch 1.2 and then opens
            // a dedicated tier menu. That tier menu takes only the player, so any return to this
            // menu from it is up to that class.
            player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1.0F, 1.2F);
            new LavaWalkTierMenu(player).open();
        });

        setEnchantButton(13, "lifesteal", new ItemBuilder(Material.ENCHANTED_BOOK)
                .name("&d" + SmallFont.toSmallCaps("Life Steal"))
                .lore(
                        "&7" + SmallFont.toSmallCaps("Type: Diamond & Netherite Swords"),
                        "&7" + SmallFont.toSmallCaps("Steals hearts upon killing players!"),
                        "&7" + SmallFont.toSmallCaps("Drops Nether Star Hearts."),
                        "",
                        "&8" + SmallFont.toSmallCaps("Available Tiers: I, II"),
                        "",
                        "&e" + SmallFont.toSmallCaps("» Click to view & purchase levels! «")
                )
                .addEnchantGlow()
                .build(), event -> {
            player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1.0F, 1.2F);
            new LifestealTierMenu(player).open();
        });

        setEnchantButton(16, "knowledge_of_earth", new ItemBuilder(Material.ENCHANTED_BOOK)
                .name("&b" + SmallFont.toSmallCaps("Knowledge of Earth"))
                .lore(
                        "&7" + SmallFont.toSmallCaps("Type: All Swords"),
                        "&7" + SmallFont.toSmallCaps("Transmutes mob drops directly into XP!"),
                        "&7" + SmallFont.toSmallCaps("Synergizes with Looting."),
                        "",
                        "&8" + SmallFont.toSmallCaps("Available Tiers: I, II, III, IV, V"),
                        "",
                        "&e" + SmallFont.toSmallCaps("» Click to view & purchase levels! «")
                )
                .addEnchantGlow()
                .build(), event -> {
            player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1.0F, 1.2F);
            new KnowledgeOfEarthTierMenu(player).open();
        });
    }

    /**
     * Page 2 places veinminer, sonic_blast and abyssal_slam in slots 10, 13 and 16, each opening
     * its own tier menu. The id string passed to setEnchantButton decides whether the book
     * appears; the coloured display name plays no part in that check.
     */
    private void setupPageTwo() {
        setEnchantButton(10, "veinminer", new ItemBuilder(Material.ENCHANTED_BOOK)
                .name("&b" + SmallFont.toSmallCaps("Vein Miner"))
                .lore(
                        "&7" + SmallFont.toSmallCaps("Type: Pickaxes & Axes"),
                        "&7" + SmallFont.toSmallCaps("Mine entire connected ore veins"),
                        "&7" + SmallFont.toSmallCaps("and fell whole trees with axes!"),
                        "",
                        "&8" + SmallFont.toSmallCaps("Available Tiers: I, II, III"),
                        "",
                        "&e" + SmallFont.toSmallCaps("» Click to view & purchase levels! «")
                )
                .addEnchantGlow()
                .build(), event -> {
            player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1.0F, 1.2F);
            new VeinMinerTierMenu(player).open();
        });

        setEnchantButton(13, "sonic_blast", new ItemBuilder(Material.ENCHANTED_BOOK)
                .name("&d" + SmallFont.toSmallCaps("Sonic Blast"))
                .lore(
                        "&7" + SmallFont.toSmallCaps("Type: Chestplate Armors"),
                        "&7" + SmallFont.toSmallCaps("Warden sonic blast triggers at 2 hearts,"),
                        "&7" + SmallFont.toSmallCaps("blasting all enemies 30 blocks away!"),
                        "",
                        "&8" + SmallFont.toSmallCaps("Available Tiers: I, II, III"),
                        "",
                        "&e" + SmallFont.toSmallCaps("» Click to view & purchase levels! «")
                )
                .addEnchantGlow()
                .build(), event -> {
            player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1.0F, 1.2F);
            new SonicBlastTierMenu(player).open();
        });

        setEnchantButton(16, "abyssal_slam", new ItemBuilder(Material.ENCHANTED_BOOK)
                .name("&d" + SmallFont.toSmallCaps("Abyssal Slam"))
                .lore(
                        "&7" + SmallFont.toSmallCaps("Type: Chestplate Armors"),
                        "&7" + SmallFont.toSmallCaps("Ethereal hand grasps enemy & slams them"),
                        "&7" + SmallFont.toSmallCaps("into the earth with crater blast!"),
                        "",
                        "&8" + SmallFont.toSmallCaps("Available Tiers: I, II, III"),
                        "",
                        "&e" + SmallFont.toSmallCaps("» Click to view & purchase levels! «")
                )
                .addEnchantGlow()
                .build(), event -> {
            player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1.0F, 1.2F);
            new AbyssalSlamTierMenu(player).open();
        });
    }

    /**
     * Page 3 places bundle_plus, meteorite and natures_blessing in slots 10, 13 and 16. Each id
     * must match an enchant the plugin registers, or the slot stays as filler glass.
     */
    private void setupPageThree() {
        setEnchantButton(10, "bundle_plus", new ItemBuilder(Material.ENCHANTED_BOOK)
                .name("&b" + SmallFont.toSmallCaps("Bundle+"))
                .lore(
                        "&7" + SmallFont.toSmallCaps("Type: Bundles"),
                        "&7" + SmallFont.toSmallCaps("Expands your bundle into a portable"),
                        "&7" + SmallFont.toSmallCaps("virtual chest! Right-click to open."),
                        "",
                        "&8" + SmallFont.toSmallCaps("Available Tiers: I, II, III (up to 54 slots)"),
                        "",
                        "&e" + SmallFont.toSmallCaps("» Click to view & purchase levels! «")
                )
                .addEnchantGlow()
                .build(), event -> {
            player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1.0F, 1.2F);
            new BundlePlusTierMenu(player).open();
        });

        setEnchantButton(13, "meteorite", new ItemBuilder(Material.ENCHANTED_BOOK)
                .name("&d" + SmallFont.toSmallCaps("Meteorite"))
                .lore(
                        "&7" + SmallFont.toSmallCaps("Type: Tridents"),
                        "&7" + SmallFont.toSmallCaps("Hurls a colossal cinematic magma"),
                        "&7" + SmallFont.toSmallCaps("meteor from the sky upon trident impact!"),
                        "",
                        "&8" + SmallFont.toSmallCaps("Available Tiers: I, II, III"),
                        "",
                        "&e" + SmallFont.toSmallCaps("» Click to view & purchase levels! «")
                )
                .addEnchantGlow()
                .build(), event -> {
            player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1.0F, 1.2F);
            new MeteoriteTierMenu(player).open();
        });

        setEnchantButton(16, "natures_blessing", new ItemBuilder(Material.ENCHANTED_BOOK)
                .name("&b" + SmallFont.toSmallCaps("Nature's Blessing"))
                .lore(
                        "&7" + SmallFont.toSmallCaps("Type: Hoes"),
                        "&7" + SmallFont.toSmallCaps("Shift + Right-Click ground to instantly bonemeal"),
                        "&7" + SmallFont.toSmallCaps("crops across expanding 3x3 to 10x10 zones!"),
                        "",
                        "&8" + SmallFont.toSmallCaps("Available Tiers: I, II, III"),
                        "",
                        "&e" + SmallFont.toSmallCaps("» Click to view & purchase levels! «")
                )
                .addEnchantGlow()
                .build(), event -> {
            player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1.0F, 1.2F);
            new NaturesBlessingTierMenu(player).open();
        });
    }

    /**
     * Page 4 places auto_smelt, sonic_beam and wall_breaker in slots 10, 13 and 16. The
     * incompatibility line in the wall_breaker lore is display text only; nothing in this menu
     * checks it.
     */
    private void setupPageFour() {
        setEnchantButton(10, "auto_smelt", new ItemBuilder(Material.ENCHANTED_BOOK)
                .name("&6" + SmallFont.toSmallCaps("Auto Smelt"))
                .lore(
                        "&7" + SmallFont.toSmallCaps("Type: Pickaxes"),
                        "&7" + SmallFont.toSmallCaps("Instantly smelts mined ores into ingots"),
                        "&7" + SmallFont.toSmallCaps("and drops furnace experience automatically!"),
                        "",
                        "&8" + SmallFont.toSmallCaps("Available Tiers: I"),
                        "",
                        "&e" + SmallFont.toSmallCaps("» Click to view & purchase! «")
                )
                .addEnchantGlow()
                .build(), event -> {
            player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1.0F, 1.2F);
            new AutoSmeltTierMenu(player).open();
        });

        // The click prompt differs between books: some lores say purchase levels and others say
        // purchase. It is plain text and does not affect what the click does.
        setEnchantButton(13, "sonic_beam", new ItemBuilder(Material.ENCHANTED_BOOK)
                .name("&b" + SmallFont.toSmallCaps("Sonic Beam"))
                .lore(
                        "&7" + SmallFont.toSmallCaps("Type: Bows"),
                        "&7" + SmallFont.toSmallCaps("Shoots devastating 100m Warden Sonic Beams!"),
                        "&7" + SmallFont.toSmallCaps("Fires without arrows — consumes Echo Shards."),
                        "",
                        "&8" + SmallFont.toSmallCaps("Available Tiers: I, II, III"),
                        "",
                        "&e" + SmallFont.toSmallCaps("» Click to view & purchase! «")
                )
                .addEnchantGlow()
                .build(), event -> {
            player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1.0F, 1.2F);
            new SonicBeamTierMenu(player).open();
        });

        setEnchantButton(16, "wall_breaker", new ItemBuilder(Material.ENCHANTED_BOOK)
                .name("&6" + SmallFont.toSmallCaps("Wall Breaker"))
                .lore(
                        "&7" + SmallFont.toSmallCaps("Type: Pickaxes"),
                        "&7" + SmallFont.toSmallCaps("Mines wall areas from 3x1 up to colossal 7x5!"),
                        "&7" + SmallFont.toSmallCaps("Synergizes with Auto Smelt, Fortune & Silk Touch."),
                        "&c" + SmallFont.toSmallCaps("Incompatible: Bedrock Breaker"),
                        "",
                        "&8" + SmallFont.toSmallCaps("Available Tiers: I, II, III, IV, V"),
                        "",
                        "&e" + SmallFont.toSmallCaps("» Click to view & purchase levels! «")
                )
                .addEnchantGlow()
                .build(), event -> {
            player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1.0F, 1.2F);
            new WallBreakerTierMenu(player).open();
        });
    }

    /**
     * Page 5 places void_protection, bedrock_breaker and double_jump in slots 10, 13 and 16. The
     * cooldown and operator bypass mentioned in the bedrock_breaker lore are not enforced in this
     * class.
     */
    private void setupPageFive() {
        setEnchantButton(10, "void_protection", new ItemBuilder(Material.ENCHANTED_BOOK)
                .name("&5" + SmallFont.toSmallCaps("Void Protection"))
                .lore(
                        "&7" + SmallFont.toSmallCaps("Type: Leggings"),
                        "&7" + SmallFont.toSmallCaps("Rescues you the instant void damage strikes,"),
                        "&7" + SmallFont.toSmallCaps("teleporting you to safety with protective buffs!"),
                        "",
                        "&8" + SmallFont.toSmallCaps("Available Tiers: I, II, III"),
                        "",
                        "&e" + SmallFont.toSmallCaps("» Click to view & purchase! «")
                )
                .addEnchantGlow()
                .build(), event -> {
            player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1.0F, 1.2F);
            new VoidProtectionTierMenu(player).open();
        });

        setEnchantButton(13, "bedrock_breaker", new ItemBuilder(Material.ENCHANTED_BOOK)
                .name("&8" + SmallFont.toSmallCaps("Bedrock Breaker"))
                .lore(
                        "&7" + SmallFont.toSmallCaps("Type: Pickaxes"),
                        "&7" + SmallFont.toSmallCaps("Shatters unbreakable Bedrock into collectible items!"),
                        "&7" + SmallFont.toSmallCaps("Cooldown: 5 Minutes (Bypassed for Ops & Admins)"),
                        "&c" + SmallFont.toSmallCaps("Incompatible: Wall Breaker"),
                        "",
                        "&8" + SmallFont.toSmallCaps("Available Tiers: I"),
                        "",
                        "&e" + SmallFont.toSmallCaps("» Click to view & purchase! «")
                )
                .addEnchantGlow()
                .build(), event -> {
            player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1.0F, 1.2F);
            new BedrockBreakerTierMenu(player).open();
        });

        setEnchantButton(16, "double_jump", new ItemBuilder(Material.ENCHANTED_BOOK)
                .name("&b" + SmallFont.toSmallCaps("Double Jump"))
                .lore(
                        "&7" + SmallFont.toSmallCaps("Type: Boots"),
                        "&7" + SmallFont.toSmallCaps("Leap high into the air mid-jump with aerodynamic power!"),
                        "&7" + SmallFont.toSmallCaps("Reduces or negates fall damage completely."),
                        "",
                        "&8" + SmallFont.toSmallCaps("Available Tiers: I, II, III"),
                        "",
                        "&e" + SmallFont.toSmallCaps("» Click to view & purchase! «")
                )
                .addEnchantGlow()
                .build(), event -> {
            player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1.0F, 1.2F);
            new DoubleJumpTierMenu(player).open();
        });
    }

    /**
     * Page 6 places night_vision, berserk and shadow_cloak in slots 10, 13 and 16, each opening
     * its matching tier menu.
     */
    private void setupPageSix() {
        setEnchantButton(10, "night_vision", new ItemBuilder(Material.ENCHANTED_BOOK)
                .name("&a" + SmallFont.toSmallCaps("Night Vision"))
                .lore(
                        "&7" + SmallFont.toSmallCaps("Type: Helmets"),
                        "&7" + SmallFont.toSmallCaps("Grants permanent Level 10 (X) Night Vision while worn!"),
                        "&7" + SmallFont.toSmallCaps("Crystal clear vision in pitch darkness without flickering."),
                        "",
                        "&8" + SmallFont.toSmallCaps("Available Tiers: I"),
                        "",
                        "&e" + SmallFont.toSmallCaps("» Click to view & purchase! «")
                )
                .addEnchantGlow()
                .build(), event -> {
            player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1.0F, 1.2F);
            new NightVisionTierMenu(player).open();
        });

        setEnchantButton(13, "berserk", new ItemBuilder(Material.ENCHANTED_BOOK)
                .name("&c" + SmallFont.toSmallCaps("Berserk"))
                .lore(
                        "&7" + SmallFont.toSmallCaps("Type: Swords & Axes"),
                        "&7" + SmallFont.toSmallCaps("Deal escalating bonus damage as your health drops!"),
                        "&7" + SmallFont.toSmallCaps("Unleashes devastating critical rage when near death."),
                        "",
                        "&8" + SmallFont.toSmallCaps("Available Tiers: I, II, III"),
                        "",
                        "&e" + SmallFont.toSmallCaps("» Click to view & purchase! «")
                )
                .addEnchantGlow()
                .build(), event -> {
            player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1.0F, 1.2F);
            new BerserkTierMenu(player).open();
        });

        setEnchantButton(16, "shadow_cloak", new ItemBuilder(Material.ENCHANTED_BOOK)
                .name("&8" + SmallFont.toSmallCaps("Shadow Cloak"))
                .lore(
                        "&7" + SmallFont.toSmallCaps("Type: Boots"),
                        "&7" + SmallFont.toSmallCaps("Vanish into thin air when sneaking/crouching!"),
                        "&7" + SmallFont.toSmallCaps("Grants invisibility and shadow speed."),
                        "",
                        "&8" + SmallFont.toSmallCaps("Available Tiers: I, II, III, IV, V"),
                        "",
                        "&e" + SmallFont.toSmallCaps("» Click to view & purchase! «")
                )
                .addEnchantGlow()
                .build(), event -> {
            player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1.0F, 1.2F);
            new ShadowCloakTierMenu(player).open();
        });
    }

    /**
     * Page 7 places gravity_crush, time_freeze and warp_sight in slots 10, 13 and 16. This is the
     * last page with its own dispatch branch before the catch-all else in setupLayout.
     */
    private void setupPageSeven() {
        setEnchantButton(10, "gravity_crush", new ItemBuilder(Material.ENCHANTED_BOOK)
                .name("&5" + SmallFont.toSmallCaps("Gravity Crush"))
                .lore(
                        "&7" + SmallFont.toSmallCaps("Type: Maces"),
                        "&7" + SmallFont.toSmallCaps("Generates an imploding gravity burst upon impact,"),
                        "&7" + SmallFont.toSmallCaps("pulling all surrounding enemies towards the target!"),
                        "",
                        "&8" + SmallFont.toSmallCaps("Available Tiers: I, II, III"),
                        "",
                        "&e" + SmallFont.toSmallCaps("» Click to view & purchase! «")
                )
                .addEnchantGlow()
                .build(), event -> {
            player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1.0F, 1.2F);
            new GravityCrushTierMenu(player).open();
        });

        setEnchantButton(13, "time_freeze", new ItemBuilder(Material.ENCHANTED_BOOK)
                .name("&b" + SmallFont.toSmallCaps("Time Freeze"))
                .lore(
                        "&7" + SmallFont.toSmallCaps("Type: Clocks"),
                        "&7" + SmallFont.toSmallCaps("Right-click to freeze all entities into stone statues!"),
                        "&7" + SmallFont.toSmallCaps("Petrifies mobs and players up to 500m for 10 seconds."),
                        "",
                        "&8" + SmallFont.toSmallCaps("Available Tiers: I, II, III"),
                        "",
                        "&e" + SmallFont.toSmallCaps("» Click to view & purchase! «")
                )
                .addEnchantGlow()
                .build(), event -> {
            player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1.0F, 1.2F);
            new TimeFreezeTierMenu(player).open();
        });

        setEnchantButton(16, "warp_sight", new ItemBuilder(Material.ENCHANTED_BOOK)
                .name("&3" + SmallFont.toSmallCaps("Warp Sight"))
                .lore(
                        "&7" + SmallFont.toSmallCaps("Type: Spyglasses"),
                        "&7" + SmallFont.toSmallCaps("Scope through Spyglass, aim at a block, and Shift"),
                        "&7" + SmallFont.toSmallCaps("to warp directly onto the targeted distant block!"),
                        "",
                        "&8" + SmallFont.toSmallCaps("Available Tiers: I, II, III"),
                        "",
                        "&e" + SmallFont.toSmallCaps("» Click to view & purchase! «")
                )
                .addEnchantGlow()
                .build(), event -> {
            player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1.0F, 1.2F);
            new WarpSightTierMenu(player).open();
        });
    }

    /**
     * Page 8 holds two books instead of three, in slots 11 and 15, so the centre slot 13 keeps its
     * glass pane. Each of their lores names the other enchant as mutually exclusive, but that rule
     * is only shown as text here.
     */
    private void setupPageEight() {
        setEnchantButton(11, "blade_storm", new ItemBuilder(Material.ENCHANTED_BOOK)
                .name("&6" + SmallFont.toSmallCaps("Blade Storm"))
                .lore(
                        "&7" + SmallFont.toSmallCaps("Type: Swords"),
                        "&7" + SmallFont.toSmallCaps("Right-Click to spawn orbiting blades around you!"),
                        "&7" + SmallFont.toSmallCaps("Swords circle horizontally and follow your movement."),
                        "&c✦ " + SmallFont.toSmallCaps("Slices any enemy entering or touching the barrier!") + " ✦",
                        "&c✦ " + SmallFont.toSmallCaps("Mutually exclusive with Soul Extraction!") + " ✦",
                        "",
                        "&8" + SmallFont.toSmallCaps("Available Tiers: I, II, III"),
                        "",
                        "&e" + SmallFont.toSmallCaps("» Click to view & purchase! «")
                )
                .addEnchantGlow()
                .build(), event -> {
            player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1.0F, 1.2F);
            new BladeStormTierMenu(player).open();
        });

        setEnchantButton(15, "soul_extraction", new ItemBuilder(Material.ENCHANTED_BOOK)
                .name("&b" + SmallFont.toSmallCaps("Soul Extraction"))
                .lore(
                        "&7" + SmallFont.toSmallCaps("Type: Swords"),
                        "&7" + SmallFont.toSmallCaps("Hold Right-Click to freeze & extract the target's soul!"),
                        "&7" + SmallFont.toSmallCaps("Pulls a glowing spherical soul orb into your blade."),
                        "&c✦ " + SmallFont.toSmallCaps("More hearts take longer! Target paralyzed during pull!") + " ✦",
                        "&c✦ " + SmallFont.toSmallCaps("Mutually exclusive with Blade Storm!") + " ✦",
                        "",
                        "&8" + SmallFont.toSmallCaps("Available Tiers: I, II, III"),
                        "",
                        "&e" + SmallFont.toSmallCaps("» Click to view & purchase! «")
                )
                .addEnchantGlow()
                .build(), event -> {
            player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1.0F, 1.2F);
            new SoulExtractionTierMenu(player).open();
        });
    }

    /**
     * Wraps setButton with a lookup gate. The ItemStack and the click lambda are already built by
     * the caller before this runs, whether or not the button is finally placed.
     */
    private void setEnchantButton(int slot, String enchantId, ItemStack item, Consumer<InventoryClickEvent> action) {
        // A lookup by the string id through the plugin instance; a null result means the id is not
        // known to the plugin.
        CustomEnchant enchant = TelbeZaPlugin.getInstance().getEnchantById(enchantId);
        // The button is placed only when the enchant exists and isObtainableFromGui returns true.
        // Otherwise the method returns without writing, and the filler pane from setupLayout
        // remains in that slot with its null action.
        if (enchant != null && enchant.isObtainableFromGui()) {
            setButton(slot, item, action);
        }
    }

    /**
     * Builds a bold glowing book whose lore shows a category name and a description, with fixed
     * coming-soon text. Unlike the enchant books, it is placed without any registry check, and its
     * click only plays a sound and sends a chat line that echoes the title; it opens no other
     * menu.
     */
    private void setupCategoryBook(int slot, String title, String targetCategory, String description) {
        setButton(slot, new ItemBuilder(Material.ENCHANTED_BOOK)
                .name("&d&l" + SmallFont.toSmallCaps(title))
                .lore(
                        "&7" + SmallFont.toSmallCaps("Category:") + " &f" + SmallFont.toSmallCaps(targetCategory),
                        "&7" + SmallFont.toSmallCaps(description),
                        "",
                        "&8" + SmallFont.toSmallCaps("Coming Soon in Next Tier!")
                )
                .addEnchantGlow()
                .build(), event -> {
            player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1.0F, 1.2F);
            // The chat prefix here is written directly into the string instead of going through
            // SmallFont, while the label and title after it do go through SmallFont.toSmallCaps.
            player.sendMessage(ItemBuilder.parseText("&b[Glitch-Enc] &7" + SmallFont.toSmallCaps("Selected category:") + " &f" + SmallFont.toSmallCaps(title)));
        });
    }
}
