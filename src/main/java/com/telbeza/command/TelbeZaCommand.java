/*
 * Routes the /telbeza command by its first argument, compared case-insensitively, to one of five
 * branches: configuration reload, a bundle of max-level books and pre-enchanted test gear, a
 * stationary zombie test target, a resource-pack prompt, and otherwise the paged menu. Each branch
 * checks the sender's type and permission itself, answers with a prefixed chat line built from
 * ItemBuilder.parseText and SmallFont.toSmallCaps, and returns true. Test gear stores its level as
 * an integer in the item's persistent data container under an enchantment object's key, while its
 * name and lore only show it as text. Items are handed over through giveOrDrop, so a full
 * inventory sends them to the ground. Tab completion suggests first arguments only, using the same
 * admin check as the command.
 */
package com.telbeza.command;

import com.telbeza.TelbeZaPlugin;
import com.telbeza.enchant.CustomEnchant;
import com.telbeza.menu.TelbeZaMenu;
import com.telbeza.util.ItemBuilder;
import com.telbeza.util.PackServer;
import com.telbeza.util.SmallFont;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.persistence.PersistentDataType;
import org.jetbrains.annotations.NotNull;

/**
 * Handles /telbeza and its tab completion. The first argument selects a subcommand. Anything not
 * recognised falls through to the menu branch and is read as a page number there.
 */
public class TelbeZaCommand implements CommandExecutor, TabCompleter {

    /**
     * Branches are tested in order and each one returns, so only the first match runs, and because
     * every path returns true Bukkit never prints the command's usage text. Only args[0] is read
     * in any branch, so extra words, as in /telbeza books 5, are ignored.
     */
    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // 1. /telbeza reload
        if (args.length > 0 && args[0].equalsIgnoreCase("reload")) {
            // Reload accepts op status or telbeza.admin and is the only subcommand that console
            // can run.
            if (!sender.isOp() && !sender.hasPermission("telbeza.admin")) {
                sender.sendMessage(ItemBuilder.parseText("&c[Glitch-Enc] You do not have permission to reload the configuration."));
                return true;
            }
            // Reloading comes before getSha1 so that any settings read during hashing are the new
            // ones; the hash returned here is discarded, and the pack branch asks PackServer for
            // it again on each use.
            TelbeZaPlugin.getInstance().reloadConfig();
            PackServer.getSha1(TelbeZaPlugin.getInstance()); // re-generate hash if updated
            sender.sendMessage(ItemBuilder.parseText("&a[Glitch-Enc] &7" + SmallFont.toSmallCaps("Configuration and Resource Pack reloaded successfully!")));
            return true;
        }

        // 1.5. /telbeza books | getall | giveall
        if (args.length > 0 && (args[0].equalsIgnoreCase("books") || args[0].equalsIgnoreCase("getall") || args[0].equalsIgnoreCase("giveall"))) {
            // Unlike reload, the sender-type test comes before the permission test, so console
            // gets the players-only message in the else branch rather than a permission error.
            if (sender instanceof Player player) {
                if (!player.isOp() && !player.hasPermission("telbeza.admin")) {
                    player.sendMessage(ItemBuilder.parseText("&c[Glitch-Enc] You do not have permission for this command."));
                    return true;
                }
                // Give books of max level for all custom enchantments
                for (CustomEnchant ench : TelbeZaPlugin.getEnchantmentList()) {
                    // Each entry of getEnchantmentList yields one book at that enchantment's own
                    // max level, so the bundle follows the registered list; an empty list gives no
                    // books but the test gear below is still handed out.
                    ItemStack book = ench.createBook(ench.getMaxLevel());
                    // Whatever does not fit the inventory is dropped at the player's feet.
                    giveOrDrop(player, book);
                }
                // Also give pre-enchanted test equipment
                ItemStack trident = new ItemStack(Material.TRIDENT);
                // Every test item below follows one pattern: create the stack, fetch its meta, set
                // name, lore and a PDC level, write the meta back with setItemMeta, then give it.
                // getItemMeta returns a copy, so setItemMeta must run before giveOrDrop or the
                // stack is given without its changes. If the meta is null the whole item is
                // skipped with no message.
                ItemMeta tridentMeta = trident.getItemMeta();
                if (tridentMeta != null) {
                    tridentMeta.displayName(ItemBuilder.parseText("&d" + SmallFont.toSmallCaps("Meteorite Trident III")));
                    List<Component> lore = new ArrayList<>();
                    lore.add(ItemBuilder.parseText("&b" + SmallFont.toSmallCaps("Meteorite III")));
                    tridentMeta.lore(lore);
                    // The stored 3 is the level kept in the container; the numeral in the name and
                    // lore is separate text, so changing one does not change the other.
                    tridentMeta.getPersistentDataContainer().set(TelbeZaPlugin.getInstance().getMeteorite().getKey(), PersistentDataType.INTEGER, 3);
                    trident.setItemMeta(tridentMeta);
                    giveOrDrop(player, trident);
                }

                ItemStack hoe = new ItemStack(Material.NETHERITE_HOE);
                ItemMeta hoeMeta = hoe.getItemMeta();
                if (hoeMeta != null) {
                    hoeMeta.displayName(ItemBuilder.parseText("&b" + SmallFont.toSmallCaps("Nature's Blessing Hoe III")));
                    List<Component> lore = new ArrayList<>();
                    lore.add(ItemBuilder.parseText("&b" + SmallFont.toSmallCaps("Nature's Blessing III")));
                    hoeMeta.lore(lore);
                    hoeMeta.getPersistentDataContainer().set(TelbeZaPlugin.getInstance().getNaturesBlessing().getKey(), PersistentDataType.INTEGER, 3);
                    hoe.setItemMeta(hoeMeta);
                    giveOrDrop(player, hoe);
                }

                ItemStack lifestealSword = new ItemStack(Material.NETHERITE_SWORD);
                ItemMeta lifestealSwordMeta = lifestealSword.getItemMeta();
                if (lifestealSwordMeta != null) {
                    lifestealSwordMeta.displayName(ItemBuilder.parseText("&c" + SmallFont.toSmallCaps("Life Steal Netherite Sword II")));
                    List<Component> lore = new ArrayList<>();
                    lore.add(ItemBuilder.parseText("&c" + SmallFont.toSmallCaps("Life Steal II")));
                    lifestealSwordMeta.lore(lore);
                    lifestealSwordMeta.getPersistentDataContainer().set(TelbeZaPlugin.getInstance().getLifesteal().getKey(), PersistentDataType.INTEGER, 2);
                    lifestealSword.setItemMeta(lifestealSwordMeta);
                    giveOrDrop(player, lifestealSword);
                }

                ItemStack autoSmeltPickaxe = new ItemStack(Material.NETHERITE_PICKAXE);
                ItemMeta autoSmeltPickaxeMeta = autoSmeltPickaxe.getItemMeta();
                if (autoSmeltPickaxeMeta != null) {
                    autoSmeltPickaxeMeta.displayName(ItemBuilder.parseText("&6" + SmallFont.toSmallCaps("Auto Smelt Netherite Pickaxe I")));
                    List<Component> lore = new ArrayList<>();
                    lore.add(ItemBuilder.parseText("&6" + SmallFont.toSmallCaps("Auto Smelt I")));
                    autoSmeltPickaxeMeta.lore(lore);
                    autoSmeltPickaxeMeta.getPersistentDataContainer().set(TelbeZaPlugin.getInstance().getAutoSmelt().getKey(), PersistentDataType.INTEGER, 1);
                    autoSmeltPickaxe.setItemMeta(autoSmeltPickaxeMeta);
                    giveOrDrop(player, autoSmeltPickaxe);
                }

                ItemStack bow = new ItemStack(Material.BOW);
                ItemMeta bowMeta = bow.getItemMeta();
                if (bowMeta != null) {
                    bowMeta.displayName(ItemBuilder.parseText("&b" + SmallFont.toSmallCaps("Sonic Beam Bow III")));
                    List<Component> lore = new ArrayList<>();
                    lore.add(ItemBuilder.parseText("&b" + SmallFont.toSmallCaps("Sonic Beam III")));
                    bowMeta.lore(lore);
                    bowMeta.getPersistentDataContainer().set(TelbeZaPlugin.getInstance().getSonicBeam().getKey(), PersistentDataType.INTEGER, 3);
                    bow.setItemMeta(bowMeta);
                    giveOrDrop(player, bow);
                    // The 16 echo shards sit inside the bow's null check, so they are given only
                    // when the bow itself is given.
                    giveOrDrop(player, new ItemStack(Material.ECHO_SHARD, 16));
                }

                ItemStack wallBreakerPickaxe = new ItemStack(Material.NETHERITE_PICKAXE);
                ItemMeta wallBreakerPickaxeMeta = wallBreakerPickaxe.getItemMeta();
                if (wallBreakerPickaxeMeta != null) {
                    wallBreakerPickaxeMeta.displayName(ItemBuilder.parseText("&6" + SmallFont.toSmallCaps("Wall Breaker Netherite Pickaxe I")));
                    List<Component> lore = new ArrayList<>();
                    lore.add(ItemBuilder.parseText("&6" + SmallFont.toSmallCaps("Wall Breaker I")));
                    wallBreakerPickaxeMeta.lore(lore);
                    wallBreakerPickaxeMeta.getPersistentDataContainer().set(TelbeZaPlugin.getInstance().getWallBreaker().getKey(), PersistentDataType.INTEGER, 1);
                    wallBreakerPickaxe.setItemMeta(wallBreakerPickaxeMeta);
                    giveOrDrop(player, wallBreakerPickaxe);
                }

                ItemStack maxWallBreakerPickaxe = new ItemStack(Material.NETHERITE_PICKAXE);
                ItemMeta maxWallBreakerPickaxeMeta = maxWallBreakerPickaxe.getItemMeta();
                if (maxWallBreakerPickaxeMeta != null) {
                    maxWallBreakerPickaxeMeta.displayName(ItemBuilder.parseText("&6" + SmallFont.toSmallCaps("Wall Breaker Netherite Pickaxe V")));
                    List<Component> lore = new ArrayList<>();
                    lore.add(ItemBuilder.parseText("&6" + SmallFont.toSmallCaps("Wall Breaker V")));
                    lore.add(ItemBuilder.parseText("&6" + SmallFont.toSmallCaps("Auto Smelt I")));
                    maxWallBreakerPickaxeMeta.lore(lore);
                    // This pickaxe carries two keys in one container, Wall Breaker at level 5 and
                    // Auto Smelt at level 1, matching its two lore lines; the other pickaxes each
                    // carry a single key.
                    maxWallBreakerPickaxeMeta.getPersistentDataContainer().set(TelbeZaPlugin.getInstance().getWallBreaker().getKey(), PersistentDataType.INTEGER, 5);
                    maxWallBreakerPickaxeMeta.getPersistentDataContainer().set(TelbeZaPlugin.getInstance().getAutoSmelt().getKey(), PersistentDataType.INTEGER, 1);
                    maxWallBreakerPickaxe.setItemMeta(maxWallBreakerPickaxeMeta);
                    giveOrDrop(player, maxWallBreakerPickaxe);
                }

                ItemStack leggings = new ItemStack(Material.NETHERITE_LEGGINGS);
                ItemMeta leggingsMeta = leggings.getItemMeta();
                if (leggingsMeta != null) {
                    leggingsMeta.displayName(ItemBuilder.parseText("&5" + SmallFont.toSmallCaps("Void Protection Netherite Leggings III")));
                    List<Component> lore = new ArrayList<>();
                    lore.add(ItemBuilder.parseText("&5" + SmallFont.toSmallCaps("Void Protection III")));
                    leggingsMeta.lore(lore);
                    leggingsMeta.getPersistentDataContainer().set(TelbeZaPlugin.getInstance().getVoidProtection().getKey(), PersistentDataType.INTEGER, 3);
                    leggings.setItemMeta(leggingsMeta);
                    giveOrDrop(player, leggings);
                }

                ItemStack bedrockPickaxe = new ItemStack(Material.NETHERITE_PICKAXE);
                ItemMeta bedrockPickaxeMeta = bedrockPickaxe.getItemMeta();
                if (bedrockPickaxeMeta != null) {
                    bedrockPickaxeMeta.displayName(ItemBuilder.parseText("&8" + SmallFont.toSmallCaps("Bedrock Breaker Netherite Pickaxe I")));
                    List<Component> lore = new ArrayList<>();
                    lore.add(ItemBuilder.parseText("&8" + SmallFont.toSmallCaps("Bedrock Breaker I")));
                    bedrockPickaxeMeta.lore(lore);
                    bedrockPickaxeMeta.getPersistentDataContainer().set(TelbeZaPlugin.getInstance().getBedrockBreaker().getKey(), PersistentDataType.INTEGER, 1);
                    bedrockPickaxe.setItemMeta(bedrockPickaxeMeta);
                    giveOrDrop(player, bedrockPickaxe);
                }

                ItemStack doubleJumpBoots = new ItemStack(Material.NETHERITE_BOOTS);
                ItemMeta doubleJumpBootsMeta = doubleJumpBoots.getItemMeta();
                if (doubleJumpBootsMeta != null) {
                    doubleJumpBootsMeta.displayName(ItemBuilder.parseText("&b" + SmallFont.toSmallCaps("Double Jump Netherite Boots III")));
                    List<Component> lore = new ArrayList<>();
                    lore.add(ItemBuilder.parseText("&b" + SmallFont.toSmallCaps("Double Jump III")));
                    doubleJumpBootsMeta.lore(lore);
                    doubleJumpBootsMeta.getPersistentDataContainer().set(TelbeZaPlugin.getInstance().getDoubleJump().getKey(), PersistentDataType.INTEGER, 3);
                    doubleJumpBoots.setItemMeta(doubleJumpBootsMeta);
                    giveOrDrop(player, doubleJumpBoots);
                }

                ItemStack helmet = new ItemStack(Material.NETHERITE_HELMET);
                ItemMeta helmetMeta = helmet.getItemMeta();
                if (helmetMeta != null) {
                    helmetMeta.displayName(ItemBuilder.parseText("&a" + SmallFont.toSmallCaps("Night Vision Netherite Helmet I")));
                    List<Component> lore = new ArrayList<>();
                    lore.add(ItemBuilder.parseText("&a" + SmallFont.toSmallCaps("Night Vision I")));
                    helmetMeta.lore(lore);
                    helmetMeta.getPersistentDataContainer().set(TelbeZaPlugin.getInstance().getNightVision().getKey(), PersistentDataType.INTEGER, 1);
                    helmet.setItemMeta(helmetMeta);
                    giveOrDrop(player, helmet);
                }

                ItemStack berserkSword = new ItemStack(Material.NETHERITE_SWORD);
                ItemMeta berserkSwordMeta = berserkSword.getItemMeta();
                if (berserkSwordMeta != null) {
                    berserkSwordMeta.displayName(ItemBuilder.parseText("&c" + SmallFont.toSmallCaps("Berserk Netherite Sword III")));
                    List<Component> lore = new ArrayList<>();
                    lore.add(ItemBuilder.parseText("&c" + SmallFont.toSmallCaps("Berserk III")));
                    berserkSwordMeta.lore(lore);
                    berserkSwordMeta.getPersistentDataContainer().set(TelbeZaPlugin.getInstance().getBerserk().getKey(), PersistentDataType.INTEGER, 3);
                    berserkSword.setItemMeta(berserkSwordMeta);
                    giveOrDrop(player, berserkSword);
                }

                ItemStack shadowCloakBoots = new ItemStack(Material.NETHERITE_BOOTS);
                ItemMeta shadowCloakBootsMeta = shadowCloakBoots.getItemMeta();
                if (shadowCloakBootsMeta != null) {
                    shadowCloakBootsMeta.displayName(ItemBuilder.parseText("&8" + SmallFont.toSmallCaps("Shadow Cloak Netherite Boots V")));
                    List<Component> lore = new ArrayList<>();
                    lore.add(ItemBuilder.parseText("&8" + SmallFont.toSmallCaps("Shadow Cloak V")));
                    shadowCloakBootsMeta.lore(lore);
                    shadowCloakBootsMeta.getPersistentDataContainer().set(TelbeZaPlugin.getInstance().getShadowCloak().getKey(), PersistentDataType.INTEGER, 5);
                    shadowCloakBoots.setItemMeta(shadowCloakBootsMeta);
                    giveOrDrop(player, shadowCloakBoots);
                }

                ItemStack mace = new ItemStack(Material.MACE);
                ItemMeta maceMeta = mace.getItemMeta();
                if (maceMeta != null) {
                    maceMeta.displayName(ItemBuilder.parseText("&5" + SmallFont.toSmallCaps("Gravity Crush Mace III")));
                    List<Component> lore = new ArrayList<>();
                    lore.add(ItemBuilder.parseText("&5" + SmallFont.toSmallCaps("Gravity Crush III")));
                    maceMeta.lore(lore);
                    maceMeta.getPersistentDataContainer().set(TelbeZaPlugin.getInstance().getGravityCrush().getKey(), PersistentDataType.INTEGER, 3);
                    mace.setItemMeta(maceMeta);
                    giveOrDrop(player, mace);
                }

                ItemStack clock = new ItemStack(Material.CLOCK);
                ItemMeta clockMeta = clock.getItemMeta();
                if (clockMeta != null) {
                    clockMeta.displayName(ItemBuilder.parseText("&b" + SmallFont.toSmallCaps("Time Freeze Clock III")));
                    List<Component> lore = new ArrayList<>();
                    lore.add(ItemBuilder.parseText("&b" + SmallFont.toSmallCaps("Time Freeze III")));
                    clockMeta.lore(lore);
                    clockMeta.getPersistentDataContainer().set(TelbeZaPlugin.getInstance().getTimeFreeze().getKey(), PersistentDataType.INTEGER, 3);
                    clock.setItemMeta(clockMeta);
                    giveOrDrop(player, clock);
                }

                // The success line is sent unconditionally, even when an item was skipped for null
                // meta or dropped for lack of space.
                player.sendMessage(ItemBuilder.parseText("&a[Glitch-Enc] &7" + SmallFont.toSmallCaps("Received all max-tier enchantment books & test equipment!")));
                return true;
            } else {
                sender.sendMessage(ItemBuilder.parseText("&c[Glitch-Enc] Only in-game players can receive books."));
                return true;
            }
        }

        // 2. /telbeza dummy
        if (args.length > 0 && (args[0].equalsIgnoreCase("dummy") || args[0].equalsIgnoreCase("bot") || args[0].equalsIgnoreCase("testdummy"))) {
            if (sender instanceof Player player) {
                if (!player.isOp() && !player.hasPermission("telbeza.admin")) {
                    player.sendMessage(ItemBuilder.parseText("&c[Glitch-Enc] You do not have permission for this command."));
                    return true;
                }

                // Spawn a zombie right in front of the player looking like them
                Location spawnLoc = player.getLocation().add(player.getLocation().getDirection().multiply(2));
                // getDirection is a unit vector that includes pitch, so the point two blocks along
                // the line of sight can sit above or below the player. Looking 30 degrees down
                // gives roughly 0.87 horizontal and -0.5 vertical, so the point is about 1.73
                // blocks ahead and 1 block lower until this reset lifts it back to foot level.
                // Looking straight down leaves no horizontal offset, and the dummy spawns on the
                // player's own position. getLocation returns a fresh copy, so the add above does
                // not move the player.
                spawnLoc.setY(player.getLocation().getY()); // normalize y-level

                // The consumer runs before the zombie is added to the world, so it never appears
                // or acts with default settings such as AI enabled or the normal name.
                spawnLoc.getWorld().spawn(spawnLoc, Zombie.class, zombie -> {
                    zombie.customName(ItemBuilder.parseText("&c[Dummy] &f" + SmallFont.toSmallCaps("Virtual Player")));
                    zombie.setCustomNameVisible(true);
                    zombie.setAI(false); // Stationary target
                    zombie.setSilent(true);
                    zombie.setCanPickupItems(false);
                    // The dummy does not despawn when players move away, and nothing in this
                    // branch removes it later. Its telbeza_dummy tag is plugin metadata held in
                    // memory only, so after a restart the zombie can remain in the world without
                    // the tag.
                    zombie.setRemoveWhenFarAway(false);
                    zombie.setAdult();

                    // Give equipment/head to match player style
                    if (zombie.getEquipment() != null) {
                        zombie.getEquipment().setHelmet(new ItemBuilder(Material.PLAYER_HEAD).skullOwner(player).build());
                        zombie.getEquipment().setChestplate(new ItemStack(Material.DIAMOND_CHESTPLATE));
                        zombie.getEquipment().setLeggings(new ItemStack(Material.DIAMOND_LEGGINGS));
                        zombie.getEquipment().setBoots(new ItemStack(Material.DIAMOND_BOOTS));
                        // Zero drop chances keep the player head and diamond armour from dropping
                        // when the dummy is killed.
                        zombie.getEquipment().setHelmetDropChance(0f);
                        zombie.getEquipment().setChestplateDropChance(0f);
                        zombie.getEquipment().setLeggingsDropChance(0f);
                        zombie.getEquipment().setBootsDropChance(0f);
                    }

                    // Tag the zombie as a test dummy
                    zombie.setMetadata("telbeza_dummy", new FixedMetadataValue(TelbeZaPlugin.getInstance(), true));
                });

                player.sendMessage(ItemBuilder.parseText("&a[Glitch-Enc] &7" + SmallFont.toSmallCaps("Spawned Virtual Player Dummy! Kill it with your Life Steal sword to test.")));
                // Volume 1 with pitch 1.2 plays the sound slightly higher than normal, at the
                // player's own location so only nearby listeners hear it.
                player.playSound(player.getLocation(), Sound.ENTITY_ILLUSIONER_PREPARE_MIRROR, 1f, 1.2f);
                return true;
            } else {
                sender.sendMessage(ItemBuilder.parseText("&c[Glitch-Enc] Only in-game players can spawn a dummy."));
                return true;
            }
        }

        // 3. /telbeza pack | resourcepack
        if (args.length > 0 && (args[0].equalsIgnoreCase("pack") || args[0].equalsIgnoreCase("resourcepack"))) {
            if (sender instanceof Player player) {
                // A missing key yields the empty default, which selects the local server address
                // below instead of an external link.
                String customUrl = TelbeZaPlugin.getInstance().getConfig().getString("resource-pack.url", "");
                // An empty result marks the hash as unavailable and selects the plain
                // setResourcePack call below.
                String sha1 = PackServer.getSha1(TelbeZaPlugin.getInstance());
                // The required flag and the prompt travel only with the hashed call; both plain
                // fallbacks send the URL alone.
                boolean required = TelbeZaPlugin.getInstance().getConfig().getBoolean("resource-pack.required", false);
                String prompt = "&d[Glitch-Enc] &7Download the 3D Enchantment Books Resource Pack!";

                String url;
                // A value made only of spaces counts as empty because of trim, but a non-blank
                // value is used as written, without trimming.
                if (customUrl != null && !customUrl.trim().isEmpty()) {
                    url = customUrl;
                } else {
                    // Local server resolution: the server address the player connected to
                    String host = "127.0.0.1";
                    if (player.getVirtualHost() != null) {
                        // getHostString returns the name as the client sent it without a DNS
                        // lookup, so the URL uses the same host text the player connected through.
                        String serverHost = player.getVirtualHost().getHostString();
                        // Java writes the IPv6 loopback in this uncompressed form. That case,
                        // localhost and a client that sent no host all keep 127.0.0.1.
                        if (!serverHost.equals("0:0:0:0:0:0:0:1") && !serverHost.equals("localhost")) {
                            host = serverHost;
                        }
                    }
                    url = "http://" + host + ":" + PackServer.getPort() + "/TelbeZa_ResourcePack.zip";
                }

                try {
                    // The hash lets the client check the download and reuse a cached copy, which
                    // is why the hashed call is preferred whenever a hash exists.
                    if (!sha1.isEmpty()) {
                        player.setResourcePack(url, sha1, required, ItemBuilder.parseText(prompt));
                    } else {
                        // Fallback to simple URL setting if SHA-1 cannot be resolved
                        player.setResourcePack(url);
                    }
                    // The confirmation is sent only when setting the pack threw nothing; the catch
                    // path retries with the plain URL and sends no message.
                    player.sendMessage(ItemBuilder.parseText("&a[Glitch-Enc] &7" + SmallFont.toSmallCaps("Sending 3D resource pack download prompt...")));
                } catch (Exception e) {
                    // Fall back to the plain URL on failure
                    player.setResourcePack(url);
                }
                return true;
            } else {
                sender.sendMessage(ItemBuilder.parseText("&c[Glitch-Enc] Only in-game players can download the resource pack."));
                return true;
            }
        }

        // 4. /telbeza (open GUI page 1) or /telbeza <page>
        if (sender instanceof Player player) {
            // The menu uses telbeza.use only, with no op shortcut as the admin branches have.
            if (!player.hasPermission("telbeza.use")) {
                player.sendMessage(ItemBuilder.parseText("&c[Glitch-Enc] You do not have permission to use this command."));
                return true;
            }

            int page = 1;
            if (args.length > 0) {
                try {
                    // parseInt accepts signs, so 0 or -3 pass through as that page number
                    // unchanged; only input that is not an int, such as help or 99999999999, which
                    // exceeds the int range, falls back to page 1.
                    page = Integer.parseInt(args[0]);
                } catch (NumberFormatException ignored) {
                    // invalid page index, default to page 1
                    page = 1;
                }
            }

            // A new menu object is built and opened on every call; this class keeps no menu state
            // between invocations.
            new TelbeZaMenu(player, page).open();
            return true;
        } else {
            sender.sendMessage(ItemBuilder.parseText("&c[Glitch-Enc] Only players can open this inventory GUI."));
            return true;
        }
    }

    /**
     * addItem returns a map of the stacks that did not fit, keyed by argument index, and an empty
     * map when everything fit, so nothing is dropped in that case. With the single stack passed
     * here the map holds at most one entry, such as the remainder of the 16 echo shards when only
     * part of them fit. dropItemNaturally places each leftover at the player's location with a
     * small random offset.
     */
    private void giveOrDrop(Player player, ItemStack item) {
        player.getInventory().addItem(item).values().forEach(left -> player.getWorld().dropItemNaturally(player.getLocation(), left));
    }

    /**
     * Suggestions are built only for the first argument; every later position gets an empty list,
     * which Bukkit shows as no suggestions rather than falling back to player names. The list is
     * not filtered by what the player has typed, and the aliases getall, giveall, dummy, bot,
     * testdummy and resourcepack, which onCommand accepts, are not offered.
     */
    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        List<String> list = new ArrayList<>();
        if (args.length == 1) {
            list.add("pack");
            // This test repeats the one guarding reload and books in onCommand, so non-admins are
            // not shown subcommands they cannot run.
            if (sender.isOp() || sender.hasPermission("telbeza.admin")) {
                list.add("reload");
                list.add("books");
            }
            // Offer dynamic page numbers based on max pages
            int maxPages = TelbeZaPlugin.getInstance().getConfig().getInt("menu.max-pages", 7);
            for (int i = 1; i <= maxPages; i++) {
                list.add(String.valueOf(i));
            }
        }
        return list;
    }
}
