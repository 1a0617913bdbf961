/*
 * Turns Bukkit and Paper events into calls on the custom enchantment singletons, and handles the
 * anvil, enchanting table, villager and loot paths by which those enchantments reach items. Nearly
 * every handler follows one pattern: fetch the enchantment through getInstance(), give up when it
 * is null, read the level from the relevant held or worn item, and delegate only when that level
 * is above zero. Anvil use runs in two steps: onPrepareAnvil builds the result and shows a repair
 * cost, and onAnvilTakeResult later charges levels, consumes the inputs and puts the result on the
 * cursor. Time Freeze guards run at LOWEST or LOW priority, so a cancellation there keeps the
 * later handlers marked ignoreCancelled from acting on the same event. Per-player state such as
 * freezes, extractions, cooldowns and scoping lives in the enchantment objects; this class adds
 * the glitchBookKey marker and entity metadata read back in later events, such as the meteorite
 * level stored at launch and read at impact.
 */
package com.telbeza.listener;

import com.telbeza.TelbeZaPlugin;
import com.telbeza.enchant.AbyssalSlamEnchant;
import com.telbeza.enchant.AutoSmeltEnchant;
import com.telbeza.enchant.BedrockBreakerEnchant;
import com.telbeza.enchant.BerserkEnchant;
import com.telbeza.enchant.BladeStormEnchant;
import com.telbeza.enchant.BundlePlusEnchant;
import com.telbeza.enchant.CustomEnchant;
import com.telbeza.enchant.DoubleJumpEnchant;
import com.telbeza.enchant.GravityCrushEnchant;
import com.telbeza.enchant.KnowledgeOfEarthEnchant;
import com.telbeza.enchant.LavaWalkerEnchant;
import com.telbeza.enchant.LifestealEnchant;
import com.telbeza.enchant.MeteoriteEnchant;
import com.telbeza.enchant.NaturesBlessingEnchant;
import com.telbeza.enchant.NightVisionEnchant;
import com.telbeza.enchant.ShadowCloakEnchant;
import com.telbeza.enchant.SonicBeamEnchant;
import com.telbeza.enchant.SonicBlastEnchant;
import com.telbeza.enchant.SoulExtractionEnchant;
import com.telbeza.enchant.TimeFreezeEnchant;
import com.telbeza.enchant.VeinMinerEnchant;
import com.telbeza.enchant.VoidProtectionEnchant;
import com.telbeza.enchant.WallBreakerEnchant;
import com.telbeza.enchant.WarpSightEnchant;
import com.telbeza.menu.BundleHolder;
import com.telbeza.util.ItemBuilder;
import com.telbeza.util.SmallFont;

import io.papermc.paper.event.player.PlayerStopUsingItemEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Trident;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.block.BlockDropItemEvent;
import org.bukkit.event.enchantment.EnchantItemEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerToggleFlightEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.event.world.LootGenerateEvent;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MerchantRecipe;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Several event types get more than one handler here (PlayerInteractEvent, InventoryClickEvent,
 * PlayerItemHeldEvent, EntityDamageEvent, BlockBreakEvent, BlockDamageEvent, PlayerAnimationEvent,
 * EntityShootBowEvent, ProjectileLaunchEvent, PlayerInteractEntityEvent). Bukkit orders handlers
 * by priority, so only differing priorities fix which of them runs first; handlers at the same
 * priority must not depend on each other's order.
 */
public class EnchantmentListener implements Listener {

    /**
     * Created with the listener, so TelbeZaPlugin.getInstance() must already be set when the
     * listener is constructed. The key marks a book as TelbeZa's with a BYTE entry.
     */
    private final NamespacedKey glitchBookKey = new NamespacedKey(TelbeZaPlugin.getInstance(), "is_glitch_book");

    /**
     * Scans player backpack and triggers a dynamic update on item appearance and glint state upon joining.
     * Sends the Resource Pack shortly after joining if it is enabled.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerJoin(org.bukkit.event.player.PlayerJoinEvent event) {
        // Runs at MONITOR, so it sees the join after other handlers have acted; the visual refresh
        // changes item stacks in place and the pack is sent from a scheduled task.
        Player player = event.getPlayer();

        // Dynamically reapply custom glint states and visuals to all items
        for (ItemStack stack : player.getInventory().getContents()) {
            // Empty slots come back as null from getContents, so they are skipped rather than
            // passed on.
            if (stack != null) {
                CustomEnchant.updateItemGlintAndVisuals(stack);
            }
        }
        // A player inventory's getContents also covers armor and off-hand slots in Bukkit, so
        // these items reach updateItemGlintAndVisuals a second time; the update has to give the
        // same result when it is repeated.
        for (ItemStack armor : player.getInventory().getArmorContents()) {
            if (armor != null) {
                CustomEnchant.updateItemGlintAndVisuals(armor);
            }
        }
        // The off-hand gets the same treatment; an empty off-hand is reported as AIR rather than
        // null, so the null check is only a guard.
        ItemStack offhand = player.getInventory().getItemInOffHand();
        if (offhand != null) {
            CustomEnchant.updateItemGlintAndVisuals(offhand);
        }

        // Auto-deliver resource pack (auto-detect IP if URL is blank)
       if (TelbeZaPlugin.getInstance().getConfig().getBoolean("resource-pack.enabled", true)) {
           String url = TelbeZaPlugin.getInstance().getConfig().getString("resource-pack.url", "");
           if (url == null || url.trim().isEmpty()) {
               String host = "127.0.0.1"; // Fallback
               if (player.getVirtualHost() != null) {
                   String rawHost = player.getVirtualHost().getHostString();
                   if (!rawHost.equals("0:0:0:0:0:0:0:1") && !rawHost.equals("localhost")) {
                       host = rawHost;
                   }
               }
               // Only the port is taken from PackServer; the scheme and file name are fixed, so
               // the pack server has to serve the zip under exactly that path.
               int port = com.telbeza.util.PackServer.getPort();
               url = "http://" + host + ":" + port + "/TelbeZa_ResourcePack.zip";
           }
           // The lambda below can only capture effectively final variables, and url may have been
           // reassigned above, so it is copied into finalUrl.
           final String finalUrl = url;

           // Compute the SHA-1 from the pack server when the configured value is empty, "auto" or the default hash
           String sha1 = TelbeZaPlugin.getInstance().getConfig().getString("resource-pack.sha1", "").trim();
           // The value is trimmed before the comparisons, so " auto " also counts, and
           // equalsIgnoreCase makes the hex comparison ignore letter case; any other non-blank
           // value is sent exactly as configured.
           if (sha1.isEmpty() || sha1.equalsIgnoreCase("auto") || sha1.equalsIgnoreCase("F9DF5C9204CDF12D24C84588E3844FA1E10BF461")) {
               sha1 = com.telbeza.util.PackServer.getSha1(TelbeZaPlugin.getInstance());
           }
           // When the resulting hash is empty, the scheduled task sends the URL alone, so neither
           // the required flag nor the prompt reaches the client.
           final String finalSha1 = sha1;

           // required defaults to false, so players may decline the pack unless the config says
           // otherwise.
           final boolean required = TelbeZaPlugin.getInstance().getConfig().getBoolean("resource-pack.required", false);
           // The prompt is parsed from legacy ampersand colour codes once, at join time; a config
           // change after that reaches only players who join later.
           final Component prompt = ItemBuilder.parseText(
                   TelbeZaPlugin.getInstance().getConfig().getString("resource-pack.prompt", "&d[Glitch-Enc] &7Download the 3D Custom Enchantments Pack!")
           );

           // Delay sending the pack by 25 ticks (1.25 seconds)
           Bukkit.getScheduler().runTaskLater(TelbeZaPlugin.getInstance(), () -> {
               // The task runs 25 ticks after the join, and the player may have left by then;
               // isOnline stops a send to a disconnected Player object.
               if (player.isOnline()) {
                   try {
                       // With a hash, the four-argument call also passes the required flag and
                       // prompt; any exception from it drops to the URL-only call in the catch,
                       // which loses hash, flag and prompt.
                       if (!finalSha1.isEmpty()) {
                           player.setResourcePack(finalUrl, finalSha1, required, prompt);
                       } else {
                           player.setResourcePack(finalUrl);
                       }
                   } catch (Exception e) {
                       // Fall back to sending the pack by URL only
                       player.setResourcePack(finalUrl);
                   }
               }
           }, 25L);
       }
    }

    /**
     * Refreshes the glint and visuals of the newly held item.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onItemHeld(PlayerItemHeldEvent event) {
        // Runs at MONITOR and skips cancelled slot changes, so only a change that actually happens
        // refreshes the item.
        Player player = event.getPlayer();
        // getNewSlot is the hotbar index 0 to 8, which is also the inventory slot index; the item
        // is read from that slot because at this point it is not yet the main-hand item.
        ItemStack newItem = player.getInventory().getItem(event.getNewSlot());
        if (newItem != null) {
            CustomEnchant.updateItemGlintAndVisuals(newItem);
        }
    }

    /**
     * Listen to movements to process stasis locks and continuous passive abilities (Lava Walker, Double Jump).
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlayerMove(PlayerMoveEvent event) {
        // Runs at HIGHEST and skips cancelled moves; the two stasis checks must stay ahead of the
        // passive abilities because each returns early.
        Player player = event.getPlayer();

        // Time Freeze Stasis Check
        TimeFreezeEnchant tf = TimeFreezeEnchant.getInstance();
        // Only the X, Y and Z coordinates are compared, so a frozen player can still turn their
        // head. For a move from (10, 64, 5) to (10.2, 64, 5) with yaw 90, the destination becomes
        // (10, 64, 5) with yaw 90 and the new pitch.
        if (tf != null && tf.isPlayerFrozen(player)) {
            // Disallow any position movement (X/Y/Z) in stasis
            if (event.getFrom().getX() != event.getTo().getX() || 
                event.getFrom().getY() != event.getTo().getY() || 
                event.getFrom().getZ() != event.getTo().getZ()) {
                
                // getFrom is cloned so the event's own origin location is not changed when pitch
                // and yaw are written into the copy.
                Location newLoc = event.getFrom().clone();
                newLoc.setPitch(event.getTo().getPitch());
                newLoc.setYaw(event.getTo().getYaw());
                event.setTo(newLoc);
            }
            return; // Stop processing other movement logic (lava walker, double jump, etc.) while stasis is active
        }

        // Soul Extraction Stasis Check
        SoulExtractionEnchant sl = SoulExtractionEnchant.getInstance();
        // A Soul Extraction victim is locked in place in the same way as a Time Freeze target, and
        // the return likewise skips Lava Walker and Double Jump.
        if (sl != null && sl.isVictim(player.getUniqueId())) {
            if (event.getFrom().getX() != event.getTo().getX() || 
                event.getFrom().getY() != event.getTo().getY() || 
                event.getFrom().getZ() != event.getTo().getZ()) {
                
                Location newLoc = event.getFrom().clone();
                newLoc.setPitch(event.getTo().getPitch());
                newLoc.setYaw(event.getTo().getYaw());
                event.setTo(newLoc);
            }
            return;
        }

        // 1. Passive Lava Walker Logic
        if (LavaWalkerEnchant.getInstance() != null) {
            // Lava Walker gets both endpoints of the move and is called for every unfrozen move,
            // whether or not the player wears its boots; the enchantment decides what to do.
            LavaWalkerEnchant.getInstance().handleMove(player, event.getFrom(), event.getTo());
        }

        // 2. Passive Double Jump Logic (allow flight so the jump key can trigger a double jump)
        DoubleJumpEnchant dj = DoubleJumpEnchant.getInstance();
        if (dj != null) {
            // Creative and spectator players are left alone, so their own flight is never touched
            // by the Double Jump logic.
            GameMode gm = player.getGameMode();
            if (gm == GameMode.SURVIVAL || gm == GameMode.ADVENTURE) {
                // getBoots can be null when no boots are worn, and in that case null is what
                // getLevel receives.
                int djLevel = dj.getLevel(player.getInventory().getBoots());
                if (djLevel > 0) {
                    // Check if player is incompatible with flight (in water, climbing or gliding)
                    boolean incompatible = player.isInWater() || player.isGliding() || player.isClimbing();

                    // Allowing flight is what makes the client send a toggle-flight request when
                    // jump is pressed in mid-air; onToggleFlight turns that request into the jump.
                    // Water, gliding and climbing take the permission away again.
                    if (!incompatible) {
                        // Flight is granted again only on the ground, and onToggleFlight removes
                        // it after each jump, so a player gets one double jump per ground contact.
                        // Landing also clears the recent-jump marker that onEntityDamage uses for
                        // fall damage.
                        if (player.isOnGround()) {
                            dj.clearRecentDoubleJump(player.getUniqueId());
                            if (!player.getAllowFlight()) {
                                player.setAllowFlight(true);
                            }
                        }
                    } else if (player.getAllowFlight()) {
                        // The permission is removed only when the player is in an incompatible
                        // state, so it is not re-checked on every tick while they stay there.
                        player.setAllowFlight(false);
                    }
                } else {
                    // Player does not have double jump boots equipped. 
                    // Ensure they don't get client-server sync flight bugs if they take off the boots mid-flight.
                    if (player.getAllowFlight() && !player.hasPermission("telbeza.fly")) {
                        // Without Double Jump boots, any survival or adventure player lacking the
                        // telbeza.fly permission loses allow-flight and is taken out of flight on
                        // their next move, whatever granted the flight.
                        player.setAllowFlight(false);
                        player.setFlying(false);
                    }
                }
            }
        }
    }

    /**
     * Intercepts Player Toggle Flight to perform double jump launches in the air and cancelling creative flight.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onToggleFlight(PlayerToggleFlightEvent event) {
        // Runs at HIGHEST and also on cancelled events, because the point is to turn the flight
        // request into a jump no matter what happened before.
        Player player = event.getPlayer();
        GameMode gm = player.getGameMode();
        // Creative and spectator flight toggles pass through untouched.
        if (gm != GameMode.SURVIVAL && gm != GameMode.ADVENTURE) return;

        DoubleJumpEnchant dj = DoubleJumpEnchant.getInstance();
        if (dj == null) return;

        // Without Double Jump boots the event is left as it is, so flight granted by other means
        // works normally.
        int level = dj.getLevel(player.getInventory().getBoots());
        if (level > 0) {
            // Successfully have Double Jump boots. Trigger velocity jump!
            event.setCancelled(true);
            player.setAllowFlight(false);
            player.setFlying(false);
            dj.performDoubleJump(player, level);
        }
    }

    /**
     * Listen for player sneak toggle to allow stealth activation and turning off invisibility.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onToggleSneak(PlayerToggleSneakEvent event) {
        // Both pressing and releasing sneak reach Shadow Cloak, with isSneaking telling them
        // apart; the Warp Sight part below acts only on the press.
        Player player = event.getPlayer();
        ItemStack boots = player.getInventory().getBoots();
        // Empty boot slots are skipped before the applicability check, so handleSneak always gets
        // a real item.
        if (boots != null && boots.getType() != Material.AIR) {
            ShadowCloakEnchant stealth = ShadowCloakEnchant.getInstance();
            // Applicability is checked on the boots' material only; the enchantment level is left
            // to handleSneak.
            if (stealth != null && stealth.isApplicable(boots.getType())) {
                stealth.handleSneak(player, event.isSneaking(), boots);
            }
        }

        // Warp Sight Spyglass Warping Activation on Shift-Click!
        if (event.isSneaking()) {
            // Warping on sneak works only while the enchantment has marked the player as scoping,
            // which onSpyglassStartScope sets and several handlers clear.
            WarpSightEnchant ws = WarpSightEnchant.getInstance();
            if (ws != null && ws.isActivelyScoping(player)) {
                ItemStack main = player.getInventory().getItemInMainHand();
                // The main hand is checked first, so a spyglass there wins over one in the
                // off-hand; onSpyglassClickWhileScoping uses the same lookup.
                if (main == null || main.getType() != Material.SPYGLASS) {
                    main = player.getInventory().getItemInOffHand();
                }
                if (main != null && main.getType() == Material.SPYGLASS) {
                    int level = ws.getLevel(main);
                    if (level > 0) {
                        ws.handleWarp(player, main);
                    }
                }
            }
        }
    }

    /**
     * Handles damage taken by players.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEntityDamage(EntityDamageEvent event) {
        // Break an active Soul Extraction when the extracting player takes damage
        if (event.getEntity() instanceof Player shockedPlayer) {
            // Any cause of damage, a fall for example, breaks the extraction, and this check runs
            // before the cause-specific branches below, some of which return early.
            SoulExtractionEnchant sl = SoulExtractionEnchant.getInstance();
            if (sl != null && sl.isExtracting(shockedPlayer)) {
                sl.breakExtraction(shockedPlayer, "You took damage!");
            }
        }

        // Apply Double Jump fall damage reduction / negation
        if (event.getEntity() instanceof Player player && event.getCause() == EntityDamageEvent.DamageCause.FALL) {
            // The Double Jump branch and the low-health branch both adjust or read this same
            // event, so the order of the branches changes the result.
            DoubleJumpEnchant dj = DoubleJumpEnchant.getInstance();
            if (dj != null) {
                int djLevel = dj.getLevel(player.getInventory().getBoots());
                // A recent double jump counts even after the boots are taken off, which protects
                // the landing from a jump made just before.
                if (djLevel > 0 || dj.hasRecentDoubleJump(player.getUniqueId())) {
                    int activeLevel = Math.max(djLevel, 1); // Assume at least Level 1 if with recent jump tick
                    // Levels map to fall damage as 3 or more cancels it, 2 leaves 25% and 1 leaves
                    // 50%. Eight damage with level 2 boots becomes 2.0; a recent jump with no
                    // boots counts as level 1 and gives 4.0.
                    if (activeLevel >= 3) {
                        event.setCancelled(true);
                        return;
                    } else if (activeLevel == 2) {
                         event.setDamage(event.getDamage() * 0.25); // Reduce fall damage to 25%
                    } else {
                         event.setDamage(event.getDamage() * 0.5);  // Reduce fall damage to 50%
                    }
                }
            }
        }

        // 1. Handle Void Protection on falling out of the world
        if (event.getEntity() instanceof Player player && event.getCause() == EntityDamageEvent.DamageCause.VOID) {
            // Leggings are read only for void damage; the enchantment's handler receives the event
            // and level and decides the outcome, and the return skips the low-health check for
            // this hit.
            ItemStack leggings = player.getInventory().getLeggings();
            if (leggings != null && VoidProtectionEnchant.getInstance() != null) {
                int level = VoidProtectionEnchant.getInstance().getLevel(leggings);
                if (level > 0) {
                    VoidProtectionEnchant.getInstance().handleVoidDamage(player, event, level);
                    return;
                }
            }
        }

        // 1.5 Lava Walker cancels Hot Floor (Magma Blocks) damage
        if (event.getEntity() instanceof Player player && event.getCause() == EntityDamageEvent.DamageCause.HOT_FLOOR) {
            // getBoots may pass null to getLevel here as well; a cancelled hot-floor hit returns
            // before the low-health check.
            ItemStack boots = player.getInventory().getBoots();
            if (LavaWalkerEnchant.getInstance() != null && LavaWalkerEnchant.getInstance().getLevel(boots) > 0) {
                event.setCancelled(true);
                return;
            }
        }

        // 2. Handle Sonic Blast & Abyssal Slam activation on falling to 2 hearts or below
        if (event.getEntity() instanceof Player player) {
            // getFinalDamage includes armour and other reductions as they stand at this priority,
            // after the fall reduction above. Health 10 and final damage 7 give 3.0, which
            // triggers; damage 12 gives -2.0, which does not, so a lethal hit never triggers
            // either ability.
            double healthAfter = player.getHealth() - event.getFinalDamage();
            if (healthAfter <= 4.0 && healthAfter > 0.0) {
                // Both abilities read the same chestplate, so one carrying both enchantments can
                // start both on a single hit.
                ItemStack chestplate = player.getInventory().getChestplate();
                if (chestplate != null) {
                    SonicBlastEnchant sb = SonicBlastEnchant.getInstance();
                    if (sb != null) {
                        int level = sb.getLevel(chestplate);
                        if (level > 0) {
                            sb.checkAndTrigger(player, level);
                        }
                    }
                    
                    AbyssalSlamEnchant as = AbyssalSlamEnchant.getInstance();
                    if (as != null) {
                        int level = as.getLevel(chestplate);
                        if (level > 0) {
                            as.checkAndTrigger(player, level);
                        }
                    }
                }
            }
        }
    }

    /**
     * Listen for player damaging other entities.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        // Only direct hits by a player match here; for a projectile the damager is the projectile
        // entity, so arrows neither break the cloak nor trigger Berserk or Gravity Crush.
        if (event.getDamager() instanceof Player player) {
            // Break Shadow Cloak stealth when attacking an entity!
            ShadowCloakEnchant sh = ShadowCloakEnchant.getInstance();
            // Stealth breaks on any attack, whatever item is held, before the held-item checks.
            if (sh != null && sh.isCloaked(player)) {
                sh.breakStealth(player);
            }

            // This handler is at HIGH, after the Time Freeze guard at LOWEST; because it skips
            // cancelled events, attacks that guard blocked never get here.
            ItemStack mainHand = player.getInventory().getItemInMainHand();
            if (mainHand != null && mainHand.getType() != Material.AIR) {
                // 1. Process Berserk attack
                BerserkEnchant bk = BerserkEnchant.getInstance();
                if (bk != null && bk.isApplicable(mainHand.getType())) {
                    int level = bk.getLevel(mainHand);
                    if (level > 0) {
                        // Berserk runs before Gravity Crush and both get the same event, so if a
                        // weapon has both, any damage change Berserk makes is what Gravity Crush
                        // sees.
                        bk.handleAttack(player, event.getEntity(), mainHand, event, level);
                    }
                }

                // 2. Process Gravity Crush attack
                GravityCrushEnchant gc = GravityCrushEnchant.getInstance();
                if (gc != null && gc.isApplicable(mainHand.getType())) {
                    int level = gc.getLevel(mainHand);
                    if (level > 0) {
                        gc.handleAttack(player, event.getEntity(), mainHand, event, level);
                    }
                }
            }
        }
    }

    /**
     * Listen for block break operations to cleave blocks or destroy ore veins.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        // Runs at MONITOR on uncancelled breaks only, so a break cancelled by
        // onTimeFreezeBlockBreak at LOW never starts Vein Miner or Wall Breaker.
        Player player = event.getPlayer();
        ItemStack tool = player.getInventory().getItemInMainHand();
        // An empty hand returns AIR, which ends the handler before any enchantment lookup.
        if (tool == null || tool.getType() == Material.AIR) return;

        // 1. Process Vein Miner on valid target blocks (Ores and Wooden Logs only!).
        VeinMinerEnchant vm = VeinMinerEnchant.getInstance();
        // The flag makes the two mining abilities exclusive for a single break. With a tool
        // carrying both, iron ore or a log starts only Vein Miner, while stone starts Wall
        // Breaker.
        boolean veinMinerTriggered = false;
        if (vm != null && vm.isApplicable(tool.getType())) {
            int level = vm.getLevel(tool);
            if (level > 0) {
                Material type = event.getBlock().getType();
                // Only initiate Vein Miner if block is either an Ore OR a Wooden Log!
                if (VeinMinerEnchant.isOre(type) || VeinMinerEnchant.isLog(type)) {
                    // Vein Miner gets the original broken block and the tool; the flag is set only
                    // when the block type qualifies, so having the enchantment alone does not
                    // block Wall Breaker.
                    vm.handleBlockBreak(player, event.getBlock(), tool, level);
                    veinMinerTriggered = true;
                }
            }
        }

        // 2. Process Wall Breaker if Vein Miner did not already execute
        if (!veinMinerTriggered) {
            // Wall Breaker is reached for any block that did not trigger Vein Miner, including
            // ores broken with a tool that lacks Vein Miner.
            WallBreakerEnchant wb = WallBreakerEnchant.getInstance();
            if (wb != null && wb.isApplicable(tool.getType())) {
                int level = wb.getLevel(tool);
                if (level > 0) {
                    wb.handleBlockBreak(player, event.getBlock(), tool, level);
                }
            }
        }
    }

    /**
     * Custom Anvil Combine Hook:
     * Applies the enchantment of a TelbeZa book onto the left item when it is applicable
     * and the book's level is higher than the item's current level.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onPrepareAnvil(PrepareAnvilEvent event) {
        // Slot 0 is the item being upgraded and slot 1 the book; only the book-on-the-right layout
        // is handled, and any other combination keeps whatever result the anvil already computed.
        AnvilInventory inv = event.getInventory();
        ItemStack left = inv.getItem(0);
        ItemStack right = inv.getItem(1);

        // An empty input slot is reported as null here, so nothing is done until both slots are
        // filled.
        if (left == null || right == null) return;

        // Case A: Left is Item, Right is Enchanted Book
        if (right.getType() == Material.ENCHANTED_BOOK) {
            // Vanilla enchanted books have no glitchBookKey marker and leave through these checks,
            // so their normal anvil behaviour is kept.
            if (!right.hasItemMeta()) return;
            // The book's container is read once; the enchantment blocks below each check it for
            // their own INTEGER key, and the value under that key is the book's level.
            PersistentDataContainer rightPDC = right.getItemMeta().getPersistentDataContainer();
            
            // Validate if this is a genuine TelbeZa enchanted book
            if (!rightPDC.has(glitchBookKey, PersistentDataType.BYTE)) return;

            // Check if this book represents any disabled enchants
            for (CustomEnchant enchant : TelbeZaPlugin.getEnchantmentList()) {
                // A book carrying the key of any disabled enchantment has its result cleared, even
                // if it also carries enabled ones.
                if (rightPDC.has(enchant.getKey(), PersistentDataType.INTEGER) && !enchant.isEnabled()) {
                    event.setResult(null);
                    return;
                }
            }

            // Under our implemented enchants, match book type with the target item type:
            // B. Lava Walker (Books combine only with boots)
            LavaWalkerEnchant lw = LavaWalkerEnchant.getInstance();
            // The blocks from here on are checked in a fixed order and each ends with return, so a
            // book with several enchantment keys is handled only by the first block whose key it
            // has.
            if (lw != null && rightPDC.has(lw.getKey(), PersistentDataType.INTEGER)) {
                // Lava Walker decides on the material name ending in _BOOTS instead of
                // isApplicable; when it does not match, the method returns without touching the
                // result, so the anvil's own result stays.
                if (!left.getType().name().endsWith("_BOOTS")) {
                    return;
                }
                // has() has already confirmed the key, so the default of 1 is not reached in
                // practice.
                int bookLevel = rightPDC.getOrDefault(lw.getKey(), PersistentDataType.INTEGER, 1);
                int currentLevel = lw.getLevel(left);
                // A book never lowers a level or reapplies the same one: item level 2 with a book
                // of 2 gives no result. A book of 3 gives an item at level 3; levels are replaced,
                // not added.
                if (currentLevel >= bookLevel) {
                    event.setResult(null);
                } else {
                    // The result is built on a clone, so the item in slot 0 is left as it is until
                    // onAnvilTakeResult clears the slot.
                    ItemStack combined = left.clone();
                    lw.applyToItem(combined, bookLevel);
                    event.setResult(combined);
                    // This cost is what the anvil shows; the charge itself happens in
                    // onAnvilTakeResult, which works out its own figure from the output item's
                    // levels.
                    inv.setRepairCost(lw.getRequiredXpLevels(bookLevel));
                }
                return;
            }

            // C. Lifesteal
            LifestealEnchant ls = LifestealEnchant.getInstance();
            // From here on each block uses the enchantment's own isApplicable and follows the same
            // compare, clone, apply and cost steps as Lava Walker.
            if (ls != null && rightPDC.has(ls.getKey(), PersistentDataType.INTEGER)) {
                if (!ls.isApplicable(left.getType())) {
                    return;
                }
                int bookLevel = rightPDC.getOrDefault(ls.getKey(), PersistentDataType.INTEGER, 1);
                int currentLevel = ls.getLevel(left);
                if (currentLevel >= bookLevel) {
                    event.setResult(null);
                } else {
                    ItemStack combined = left.clone();
                    ls.applyToItem(combined, bookLevel);
                    event.setResult(combined);
                    inv.setRepairCost(ls.getRequiredXpLevels(bookLevel));
                }
                return;
            }

            // D. Knowledge of Earth
            KnowledgeOfEarthEnchant koe = KnowledgeOfEarthEnchant.getInstance();
            if (koe != null && rightPDC.has(koe.getKey(), PersistentDataType.INTEGER)) {
                if (!koe.isApplicable(left.getType())) {
                    return;
                }
                int bookLevel = rightPDC.getOrDefault(koe.getKey(), PersistentDataType.INTEGER, 1);
                int currentLevel = koe.getLevel(left);
                if (currentLevel >= bookLevel) {
                    event.setResult(null);
                } else {
                    ItemStack combined = left.clone();
                    koe.applyToItem(combined, bookLevel);
                    event.setResult(combined);
                    inv.setRepairCost(koe.getRequiredXpLevels(bookLevel));
                }
                return;
            }

            // E. Vein Miner
            VeinMinerEnchant vm = VeinMinerEnchant.getInstance();
            // The same isApplicable check decides in onBlockBreak whether the tool triggers Vein
            // Miner, so what is accepted here is what can trigger later.
            if (vm != null && rightPDC.has(vm.getKey(), PersistentDataType.INTEGER)) {
                if (!vm.isApplicable(left.getType())) {
                    return;
                }
                int bookLevel = rightPDC.getOrDefault(vm.getKey(), PersistentDataType.INTEGER, 1);
                int currentLevel = vm.getLevel(left);
                if (currentLevel >= bookLevel) {
                    event.setResult(null);
                } else {
                    ItemStack combined = left.clone();
                    vm.applyToItem(combined, bookLevel);
                    event.setResult(combined);
                    inv.setRepairCost(vm.getRequiredXpLevels(bookLevel));
                }
                return;
            }

            // F. Sonic Blast
            SonicBlastEnchant sb = SonicBlastEnchant.getInstance();
            if (sb != null && rightPDC.has(sb.getKey(), PersistentDataType.INTEGER)) {
                if (!sb.isApplicable(left.getType())) {
                    return;
                }
                int bookLevel = rightPDC.getOrDefault(sb.getKey(), PersistentDataType.INTEGER, 1);
                int currentLevel = sb.getLevel(left);
                if (currentLevel >= bookLevel) {
                    event.setResult(null);
                } else {
                    ItemStack combined = left.clone();
                    sb.applyToItem(combined, bookLevel);
                    event.setResult(combined);
                    inv.setRepairCost(sb.getRequiredXpLevels(bookLevel));
                }
                return;
            }

            // G. Abyssal Slam
            AbyssalSlamEnchant asm = AbyssalSlamEnchant.getInstance();
            if (asm != null && rightPDC.has(asm.getKey(), PersistentDataType.INTEGER)) {
                if (!asm.isApplicable(left.getType())) {
                    return;
                }
                int bookLevel = rightPDC.getOrDefault(asm.getKey(), PersistentDataType.INTEGER, 1);
                int currentLevel = asm.getLevel(left);
                if (currentLevel >= bookLevel) {
                    event.setResult(null);
                } else {
                    ItemStack combined = left.clone();
                    asm.applyToItem(combined, bookLevel);
                    event.setResult(combined);
                    inv.setRepairCost(asm.getRequiredXpLevels(bookLevel));
                }
                return;
            }

            // H. Bundle+
            BundlePlusEnchant bp = BundlePlusEnchant.getInstance();
            // Any item that ends up with a Bundle+ level opens the storage GUI in
            // onBundleInteract, so this applicability check is what limits the container to the
            // intended items.
            if (bp != null && rightPDC.has(bp.getKey(), PersistentDataType.INTEGER)) {
                if (!bp.isApplicable(left.getType())) {
                    return;
                }
                int bookLevel = rightPDC.getOrDefault(bp.getKey(), PersistentDataType.INTEGER, 1);
                int currentLevel = bp.getLevel(left);
                if (currentLevel >= bookLevel) {
                    event.setResult(null);
                } else {
                    ItemStack combined = left.clone();
                    bp.applyToItem(combined, bookLevel);
                    event.setResult(combined);
                    inv.setRepairCost(bp.getRequiredXpLevels(bookLevel));
                }
                return;
            }

            // I. Meteorite
            MeteoriteEnchant me = MeteoriteEnchant.getInstance();
            // A Meteorite level on the item is read back in onTridentLaunch from the main hand or
            // off-hand when the trident is thrown.
            if (me != null && rightPDC.has(me.getKey(), PersistentDataType.INTEGER)) {
                if (!me.isApplicable(left.getType())) {
                    return;
                }
                int bookLevel = rightPDC.getOrDefault(me.getKey(), PersistentDataType.INTEGER, 1);
                int currentLevel = me.getLevel(left);
                if (currentLevel >= bookLevel) {
                    event.setResult(null);
                } else {
                    ItemStack combined = left.clone();
                    me.applyToItem(combined, bookLevel);
                    event.setResult(combined);
                    inv.setRepairCost(me.getRequiredXpLevels(bookLevel));
                }
                return;
            }

            // J. Nature's Blessing
            NaturesBlessingEnchant nb = NaturesBlessingEnchant.getInstance();
            if (nb != null && rightPDC.has(nb.getKey(), PersistentDataType.INTEGER)) {
                if (!nb.isApplicable(left.getType())) {
                    return;
                }
                int bookLevel = rightPDC.getOrDefault(nb.getKey(), PersistentDataType.INTEGER, 1);
                int currentLevel = nb.getLevel(left);
                if (currentLevel >= bookLevel) {
                    event.setResult(null);
                } else {
                    ItemStack combined = left.clone();
                    nb.applyToItem(combined, bookLevel);
                    event.setResult(combined);
                    inv.setRepairCost(nb.getRequiredXpLevels(bookLevel));
                }
                return;
            }

            // K. Auto Smelt
            AutoSmeltEnchant am = AutoSmeltEnchant.getInstance();
            if (am != null && rightPDC.has(am.getKey(), PersistentDataType.INTEGER)) {
                if (!am.isApplicable(left.getType())) {
                    return;
                }
                int bookLevel = rightPDC.getOrDefault(am.getKey(), PersistentDataType.INTEGER, 1);
                int currentLevel = am.getLevel(left);
                if (currentLevel >= bookLevel) {
                    event.setResult(null);
                } else {
                    ItemStack combined = left.clone();
                    am.applyToItem(combined, bookLevel);
                    event.setResult(combined);
                    inv.setRepairCost(am.getRequiredXpLevels(bookLevel));
                }
                return;
            }

            // L. Sonic Beam
            SonicBeamEnchant sbeam = SonicBeamEnchant.getInstance();
            // onShootBow reads Sonic Beam from the bow passed in the shoot event, while
            // onBowInteract only looks at items of type BOW.
            if (sbeam != null && rightPDC.has(sbeam.getKey(), PersistentDataType.INTEGER)) {
                if (!sbeam.isApplicable(left.getType())) {
                    return;
                }
                int bookLevel = rightPDC.getOrDefault(sbeam.getKey(), PersistentDataType.INTEGER, 1);
                int currentLevel = sbeam.getLevel(left);
                if (currentLevel >= bookLevel) {
                    event.setResult(null);
                } else {
                    ItemStack combined = left.clone();
                    sbeam.applyToItem(combined, bookLevel);
                    event.setResult(combined);
                    inv.setRepairCost(sbeam.getRequiredXpLevels(bookLevel));
                }
                return;
            }

            // M. Wall Breaker
            WallBreakerEnchant wb = WallBreakerEnchant.getInstance();
            // Wall Breaker and Bedrock Breaker are kept apart in both directions: this block
            // refuses a Wall Breaker book for an item that already has Bedrock Breaker, and the
            // Bedrock Breaker block below refuses the reverse.
            if (wb != null && rightPDC.has(wb.getKey(), PersistentDataType.INTEGER)) {
                if (!wb.isApplicable(left.getType())) {
                    return;
                }
                // Mutual exclusion check: item cannot have Bedrock Breaker
                BedrockBreakerEnchant bb = BedrockBreakerEnchant.getInstance();
                // This exclusion check comes before the level comparison, so the result is cleared
                // even when the book's level would be an upgrade.
                if (bb != null && bb.getLevel(left) > 0) {
                    event.setResult(null);
                    return;
                }
                int bookLevel = rightPDC.getOrDefault(wb.getKey(), PersistentDataType.INTEGER, 1);
                int currentLevel = wb.getLevel(left);
                if (currentLevel >= bookLevel) {
                    event.setResult(null);
                } else {
                    ItemStack combined = left.clone();
                    wb.applyToItem(combined, bookLevel);
                    event.setResult(combined);
                    inv.setRepairCost(wb.getRequiredXpLevels(bookLevel));
                }
                return;
            }

            // N. Void Protection
            VoidProtectionEnchant vp = VoidProtectionEnchant.getInstance();
            if (vp != null && rightPDC.has(vp.getKey(), PersistentDataType.INTEGER)) {
                if (!vp.isApplicable(left.getType())) {
                    return;
                }
                int bookLevel = rightPDC.getOrDefault(vp.getKey(), PersistentDataType.INTEGER, 1);
                int currentLevel = vp.getLevel(left);
                if (currentLevel >= bookLevel) {
                    event.setResult(null);
                } else {
                    ItemStack combined = left.clone();
                    vp.applyToItem(combined, bookLevel);
                    event.setResult(combined);
                    inv.setRepairCost(vp.getRequiredXpLevels(bookLevel));
                }
                return;
            }

            // O. Bedrock Breaker
            BedrockBreakerEnchant bb = BedrockBreakerEnchant.getInstance();
            // Bedrock Breaker is reached only if the book has none of the keys checked above,
            // which includes Wall Breaker.
            if (bb != null && rightPDC.has(bb.getKey(), PersistentDataType.INTEGER)) {
                if (!bb.isApplicable(left.getType())) {
                    return;
                }
                // Mutual exclusion check: item cannot have Wall Breaker
                WallBreakerEnchant wallBreaker = WallBreakerEnchant.getInstance();
                // The Wall Breaker instance is fetched again under a separate name because wb is
                // already declared in the enclosing block.
                if (wallBreaker != null && wallBreaker.getLevel(left) > 0) {
                    event.setResult(null);
                    return;
                }
                int bookLevel = rightPDC.getOrDefault(bb.getKey(), PersistentDataType.INTEGER, 1);
                int currentLevel = bb.getLevel(left);
                if (currentLevel >= bookLevel) {
                    event.setResult(null);
                } else {
                    ItemStack combined = left.clone();
                    bb.applyToItem(combined, bookLevel);
                    event.setResult(combined);
                    inv.setRepairCost(bb.getRequiredXpLevels(bookLevel));
                }
                return;
            }

            // P. Double Jump
            DoubleJumpEnchant dj = DoubleJumpEnchant.getInstance();
            // Double Jump levels are read back from the boots slot in onPlayerMove, onToggleFlight
            // and onEntityDamage.
            if (dj != null && rightPDC.has(dj.getKey(), PersistentDataType.INTEGER)) {
                if (!dj.isApplicable(left.getType())) {
                    return;
                }
                int bookLevel = rightPDC.getOrDefault(dj.getKey(), PersistentDataType.INTEGER, 1);
                int currentLevel = dj.getLevel(left);
                if (currentLevel >= bookLevel) {
                    event.setResult(null);
                } else {
                    ItemStack combined = left.clone();
                    dj.applyToItem(combined, bookLevel);
                    event.setResult(combined);
                    inv.setRepairCost(dj.getRequiredXpLevels(bookLevel));
                }
                return;
            }

            // Q. Night Vision
            NightVisionEnchant nv = NightVisionEnchant.getInstance();
            if (nv != null && rightPDC.has(nv.getKey(), PersistentDataType.INTEGER)) {
                if (!nv.isApplicable(left.getType())) {
                    return;
                }
                int bookLevel = rightPDC.getOrDefault(nv.getKey(), PersistentDataType.INTEGER, 1);
                int currentLevel = nv.getLevel(left);
                if (currentLevel >= bookLevel) {
                    event.setResult(null);
                } else {
                    ItemStack combined = left.clone();
                    nv.applyToItem(combined, bookLevel);
                    event.setResult(combined);
                    inv.setRepairCost(nv.getRequiredXpLevels(bookLevel));
                }
                return;
            }

            // R. Berserk
            BerserkEnchant bk = BerserkEnchant.getInstance();
            if (bk != null && rightPDC.has(bk.getKey(), PersistentDataType.INTEGER)) {
                if (!bk.isApplicable(left.getType())) {
                    return;
                }
                int bookLevel = rightPDC.getOrDefault(bk.getKey(), PersistentDataType.INTEGER, 1);
                int currentLevel = bk.getLevel(left);
                if (currentLevel >= bookLevel) {
                    event.setResult(null);
                } else {
                    ItemStack combined = left.clone();
                    bk.applyToItem(combined, bookLevel);
                    event.setResult(combined);
                    inv.setRepairCost(bk.getRequiredXpLevels(bookLevel));
                }
                return;
            }

            // S. Shadow Cloak
            ShadowCloakEnchant sc = ShadowCloakEnchant.getInstance();
            if (sc != null && rightPDC.has(sc.getKey(), PersistentDataType.INTEGER)) {
                if (!sc.isApplicable(left.getType())) {
                    return;
                }
                int bookLevel = rightPDC.getOrDefault(sc.getKey(), PersistentDataType.INTEGER, 1);
                int currentLevel = sc.getLevel(left);
                if (currentLevel >= bookLevel) {
                    event.setResult(null);
                } else {
                    ItemStack combined = left.clone();
                    sc.applyToItem(combined, bookLevel);
                    event.setResult(combined);
                    inv.setRepairCost(sc.getRequiredXpLevels(bookLevel));
                }
                return;
            }

            // T. Gravity Crush
            GravityCrushEnchant gc = GravityCrushEnchant.getInstance();
            if (gc != null && rightPDC.has(gc.getKey(), PersistentDataType.INTEGER)) {
                if (!gc.isApplicable(left.getType())) {
                    return;
                }
                int bookLevel = rightPDC.getOrDefault(gc.getKey(), PersistentDataType.INTEGER, 1);
                int currentLevel = gc.getLevel(left);
                if (currentLevel >= bookLevel) {
                    event.setResult(null);
                } else {
                    ItemStack combined = left.clone();
                    gc.applyToItem(combined, bookLevel);
                    event.setResult(combined);
                    inv.setRepairCost(gc.getRequiredXpLevels(bookLevel));
                }
                return;
            }

            // T2. Time Freeze
            TimeFreezeEnchant tf = TimeFreezeEnchant.getInstance();
            // Time Freeze is activated in onClockInteract, which only reacts to items of type
            // CLOCK.
            if (tf != null && rightPDC.has(tf.getKey(), PersistentDataType.INTEGER)) {
                if (!tf.isApplicable(left.getType())) {
                    return;
                }
                int bookLevel = rightPDC.getOrDefault(tf.getKey(), PersistentDataType.INTEGER, 1);
                int currentLevel = tf.getLevel(left);
                if (currentLevel >= bookLevel) {
                    event.setResult(null);
                } else {
                    ItemStack combined = left.clone();
                    tf.applyToItem(combined, bookLevel);
                    event.setResult(combined);
                    inv.setRepairCost(tf.getRequiredXpLevels(bookLevel));
                }
                return;
            }

            // U. Warp Sight
            WarpSightEnchant ws = WarpSightEnchant.getInstance();
            // Warp Sight is used from onSpyglassStartScope and the sneak or swing handlers, which
            // only react to SPYGLASS items.
            if (ws != null && rightPDC.has(ws.getKey(), PersistentDataType.INTEGER)) {
                if (!ws.isApplicable(left.getType())) {
                    return;
                }
                int bookLevel = rightPDC.getOrDefault(ws.getKey(), PersistentDataType.INTEGER, 1);
                int currentLevel = ws.getLevel(left);
                if (currentLevel >= bookLevel) {
                    event.setResult(null);
                } else {
                    ItemStack combined = left.clone();
                    ws.applyToItem(combined, bookLevel);
                    event.setResult(combined);
                    inv.setRepairCost(ws.getRequiredXpLevels(bookLevel));
                }
                return;
            }

            // V. Soul Extraction
            SoulExtractionEnchant se = SoulExtractionEnchant.getInstance();
            // Soul Extraction and Blade Storm are exclusive on one sword: this block refuses the
            // book when Blade Storm is present and the Blade Storm block below refuses the
            // reverse.
            if (se != null && rightPDC.has(se.getKey(), PersistentDataType.INTEGER)) {
                if (!se.isApplicable(left.getType())) {
                    return;
                }
                // Exclusivity: Sword cannot have both Blade Storm and Soul Extraction
                BladeStormEnchant bs = BladeStormEnchant.getInstance();
                // The exclusion is checked before the level comparison, so a sword with Blade
                // Storm gets no result however high the book's level.
                if (bs != null && bs.getLevel(left) > 0) {
                    event.setResult(null);
                    return;
                }
                int bookLevel = rightPDC.getOrDefault(se.getKey(), PersistentDataType.INTEGER, 1);
                int currentLevel = se.getLevel(left);
                if (currentLevel >= bookLevel) {
                    event.setResult(null);
                } else {
                    ItemStack combined = left.clone();
                    se.applyToItem(combined, bookLevel);
                    event.setResult(combined);
                    inv.setRepairCost(se.getRequiredXpLevels(bookLevel));
                }
                return;
            }

            // W. Blade Storm
            BladeStormEnchant bs = BladeStormEnchant.getInstance();
            // se is the instance fetched for the Soul Extraction block and is still in scope;
            // reaching this point means the book had no Soul Extraction key, so se may be used
            // only to check the item in slot 0.
            if (bs != null && rightPDC.has(bs.getKey(), PersistentDataType.INTEGER)) {
                if (!bs.isApplicable(left.getType())) {
                    return;
                }
                // Exclusivity: Sword cannot have both Blade Storm and Soul Extraction
                if (se != null && se.getLevel(left) > 0) {
                    event.setResult(null);
                    return;
                }
                int bookLevel = rightPDC.getOrDefault(bs.getKey(), PersistentDataType.INTEGER, 1);
                int currentLevel = bs.getLevel(left);
                if (currentLevel >= bookLevel) {
                    event.setResult(null);
                } else {
                    ItemStack combined = left.clone();
                    bs.applyToItem(combined, bookLevel);
                    event.setResult(combined);
                    inv.setRepairCost(bs.getRequiredXpLevels(bookLevel));
                }
                return;
            }
            
            // An unmatched TelbeZa book also leaves the result as it is.
            return;
        }
    }

    /**
     * Anvil Take Result Hook:
     * Charges the enchantment's required XP levels when taking a custom enchanted anvil result.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onAnvilTakeResult(InventoryClickEvent event) {
        // Runs at HIGHEST and also on cancelled clicks; only clicks by players in an anvil count.
        if (!(event.getWhoClicked() instanceof Player player)) return;
        // The pattern variable inv refers to the anvil's top inventory, which the code below edits
        // directly.
        if (!(event.getInventory() instanceof AnvilInventory inv)) return;
        // Raw slot 2 is the anvil's result slot; clicks on the inputs or on the player's own
        // inventory return here.
        if (event.getRawSlot() != 2) return; // Output slot is index 2

        // getCurrentItem is the item in the clicked result slot, which is the one built by
        // onPrepareAnvil when a TelbeZa book was used.
        ItemStack output = event.getCurrentItem();
        if (output == null || output.getType() == Material.AIR || !output.hasItemMeta()) return;

        // Check if one of our Custom Enchantments is on the output!
        boolean hasCustom = false;
        // customName and reqLevels stay empty and zero unless one of the branches below matches,
        // and then hasCustom becomes true.
        String customName = "";
        int reqLevels = 0;

        // The first seven instances are fetched once into locals; the later branches call
        // getInstance() again inside their conditions.
        LavaWalkerEnchant lw = LavaWalkerEnchant.getInstance();
        LifestealEnchant ls = LifestealEnchant.getInstance();
        KnowledgeOfEarthEnchant koe = KnowledgeOfEarthEnchant.getInstance();
        VeinMinerEnchant vm = VeinMinerEnchant.getInstance();
        SonicBlastEnchant sb = SonicBlastEnchant.getInstance();
        AbyssalSlamEnchant asm = AbyssalSlamEnchant.getInstance();
        BundlePlusEnchant bp = BundlePlusEnchant.getInstance();

        // The chain checks the enchantments in the same order as onPrepareAnvil, and the first one
        // found on the output decides the cost and the message. A sword with Lifesteal II that has
        // just received Berserk III is charged for Lifesteal II, because Lifesteal comes earlier.
        if (lw != null && lw.getLevel(output) > 0) {
            hasCustom = true;
            int l = lw.getLevel(output);
            reqLevels = lw.getRequiredXpLevels(l);
            customName = "Lava Walk " + LavaWalkerEnchant.toRoman(l);
        } else if (ls != null && ls.getLevel(output) > 0) {
            hasCustom = true;
            int l = ls.getLevel(output);
            reqLevels = ls.getRequiredXpLevels(l);
            customName = "Life Steal " + LifestealEnchant.toRoman(l);
        } else if (koe != null && koe.getLevel(output) > 0) {
            hasCustom = true;
            int l = koe.getLevel(output);
            reqLevels = koe.getRequiredXpLevels(l);
            customName = "Knowledge of Earth " + KnowledgeOfEarthEnchant.toRoman(l);
        } else if (vm != null && vm.getLevel(output) > 0) {
            hasCustom = true;
            int l = vm.getLevel(output);
            reqLevels = vm.getRequiredXpLevels(l);
            customName = "Vein Miner " + VeinMinerEnchant.toRoman(l);
        } else if (sb != null && sb.getLevel(output) > 0) {
            hasCustom = true;
            int l = sb.getLevel(output);
            reqLevels = sb.getRequiredXpLevels(l);
            customName = "Sonic Blast " + SonicBlastEnchant.toRoman(l);
        } else if (asm != null && asm.getLevel(output) > 0) {
            hasCustom = true;
            int l = asm.getLevel(output);
            reqLevels = asm.getRequiredXpLevels(l);
            customName = "Abyssal Slam " + AbyssalSlamEnchant.toRoman(l);
        } else if (bp != null && bp.getLevel(output) > 0) {
            hasCustom = true;
            int l = bp.getLevel(output);
            reqLevels = bp.getRequiredXpLevels(l);
            customName = "Bundle+ " + BundlePlusEnchant.toRoman(l);
        } else if (MeteoriteEnchant.getInstance() != null && MeteoriteEnchant.getInstance().getLevel(output) > 0) {
            hasCustom = true;
            int l = MeteoriteEnchant.getInstance().getLevel(output);
            reqLevels = MeteoriteEnchant.getInstance().getRequiredXpLevels(l);
            customName = "Meteorite " + MeteoriteEnchant.toRoman(l);
        } else if (NaturesBlessingEnchant.getInstance() != null && NaturesBlessingEnchant.getInstance().getLevel(output) > 0) {
            hasCustom = true;
            int l = NaturesBlessingEnchant.getInstance().getLevel(output);
            reqLevels = NaturesBlessingEnchant.getInstance().getRequiredXpLevels(l);
            customName = "Nature's Blessing " + NaturesBlessingEnchant.toRoman(l);
        } else if (AutoSmeltEnchant.getInstance() != null && AutoSmeltEnchant.getInstance().getLevel(output) > 0) {
            hasCustom = true;
            int l = AutoSmeltEnchant.getInstance().getLevel(output);
            reqLevels = AutoSmeltEnchant.getInstance().getRequiredXpLevels(l);
            customName = "Auto Smelt " + AutoSmeltEnchant.toRoman(l);
        } else if (SonicBeamEnchant.getInstance() != null && SonicBeamEnchant.getInstance().getLevel(output) > 0) {
            hasCustom = true;
            int l = SonicBeamEnchant.getInstance().getLevel(output);
            reqLevels = SonicBeamEnchant.getInstance().getRequiredXpLevels(l);
            customName = "Sonic Beam " + SonicBeamEnchant.toRoman(l);
        } else if (WallBreakerEnchant.getInstance() != null && WallBreakerEnchant.getInstance().getLevel(output) > 0) {
            hasCustom = true;
            int l = WallBreakerEnchant.getInstance().getLevel(output);
            reqLevels = WallBreakerEnchant.getInstance().getRequiredXpLevels(l);
            customName = "Wall Breaker " + WallBreakerEnchant.toRoman(l);
        } else if (VoidProtectionEnchant.getInstance() != null && VoidProtectionEnchant.getInstance().getLevel(output) > 0) {
            hasCustom = true;
            int l = VoidProtectionEnchant.getInstance().getLevel(output);
            reqLevels = VoidProtectionEnchant.getInstance().getRequiredXpLevels(l);
            customName = "Void Protection " + VoidProtectionEnchant.toRoman(l);
        } else if (BedrockBreakerEnchant.getInstance() != null && BedrockBreakerEnchant.getInstance().getLevel(output) > 0) {
            hasCustom = true;
            int l = BedrockBreakerEnchant.getInstance().getLevel(output);
            reqLevels = BedrockBreakerEnchant.getInstance().getRequiredXpLevels(l);
            customName = "Bedrock Breaker " + BedrockBreakerEnchant.toRoman(l);
        } else if (DoubleJumpEnchant.getInstance() != null && DoubleJumpEnchant.getInstance().getLevel(output) > 0) {
            hasCustom = true;
            int l = DoubleJumpEnchant.getInstance().getLevel(output);
            reqLevels = DoubleJumpEnchant.getInstance().getRequiredXpLevels(l);
            customName = "Double Jump " + DoubleJumpEnchant.toRoman(l);
        } else if (NightVisionEnchant.getInstance() != null && NightVisionEnchant.getInstance().getLevel(output) > 0) {
            hasCustom = true;
            int l = NightVisionEnchant.getInstance().getLevel(output);
            reqLevels = NightVisionEnchant.getInstance().getRequiredXpLevels(l);
            customName = "Night Vision " + NightVisionEnchant.toRoman(l);
        } else if (BerserkEnchant.getInstance() != null && BerserkEnchant.getInstance().getLevel(output) > 0) {
            hasCustom = true;
            int l = BerserkEnchant.getInstance().getLevel(output);
            reqLevels = BerserkEnchant.getInstance().getRequiredXpLevels(l);
            customName = "Berserk " + BerserkEnchant.toRoman(l);
        } else if (ShadowCloakEnchant.getInstance() != null && ShadowCloakEnchant.getInstance().getLevel(output) > 0) {
            hasCustom = true;
            int l = ShadowCloakEnchant.getInstance().getLevel(output);
            reqLevels = ShadowCloakEnchant.getInstance().getRequiredXpLevels(l);
            customName = "Shadow Cloak " + ShadowCloakEnchant.toRoman(l);
        } else if (GravityCrushEnchant.getInstance() != null && GravityCrushEnchant.getInstance().getLevel(output) > 0) {
            hasCustom = true;
            int l = GravityCrushEnchant.getInstance().getLevel(output);
            reqLevels = GravityCrushEnchant.getInstance().getRequiredXpLevels(l);
            customName = "Gravity Crush " + GravityCrushEnchant.toRoman(l);
        } else if (TimeFreezeEnchant.getInstance() != null && TimeFreezeEnchant.getInstance().getLevel(output) > 0) {
            hasCustom = true;
            int l = TimeFreezeEnchant.getInstance().getLevel(output);
            reqLevels = TimeFreezeEnchant.getInstance().getRequiredXpLevels(l);
            customName = "Time Freeze " + TimeFreezeEnchant.toRoman(l);
        } else if (WarpSightEnchant.getInstance() != null && WarpSightEnchant.getInstance().getLevel(output) > 0) {
            hasCustom = true;
            int l = WarpSightEnchant.getInstance().getLevel(output);
            reqLevels = WarpSightEnchant.getInstance().getRequiredXpLevels(l);
            customName = "Warp Sight " + WarpSightEnchant.toRoman(l);
        } else if (SoulExtractionEnchant.getInstance() != null && SoulExtractionEnchant.getInstance().getLevel(output) > 0) {
            hasCustom = true;
            int l = SoulExtractionEnchant.getInstance().getLevel(output);
            reqLevels = SoulExtractionEnchant.getInstance().getRequiredXpLevels(l);
            customName = "Soul Extraction " + SoulExtractionEnchant.toRoman(l);
        } else if (BladeStormEnchant.getInstance() != null && BladeStormEnchant.getInstance().getLevel(output) > 0) {
            hasCustom = true;
            int l = BladeStormEnchant.getInstance().getLevel(output);
            reqLevels = BladeStormEnchant.getInstance().getRequiredXpLevels(l);
            customName = "Blade Storm " + BladeStormEnchant.toRoman(l);
        }

        // Outputs without a custom enchantment are left to the anvil's normal result handling.
        if (!hasCustom) return;

        // The result goes onto the cursor, so, as in vanilla, it cannot be taken onto a held item.
        if (player.getItemOnCursor() != null && player.getItemOnCursor().getType() != Material.AIR) {
            // The result is moved onto the cursor below, so a click while something is already
            // held is cancelled with nothing changed.
            event.setCancelled(true);
            return;
        }

        // Verify Player XP/Level cost!
        if (player.getLevel() < reqLevels && player.getGameMode() != GameMode.CREATIVE) {
            // The level check and the deduction below are both skipped in creative. At level 12
            // with a cost of 15 the take is refused with a message; at level 20 the player is left
            // with 5.
            event.setCancelled(true);
            player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
            player.sendMessage(ItemBuilder.parseText("&c[Glitch-Enc] " + SmallFont.toSmallCaps("You need at least") + " &e" + reqLevels + " " + SmallFont.toSmallCaps("XP levels to forge this!")));
            return;
        }

        // Deduct XP Cost
        if (player.getGameMode() != GameMode.CREATIVE) {
            // Only whole levels are removed; partial progress toward the next level stays the
            // same.
            player.setLevel(player.getLevel() - reqLevels);
        }

        // Mimic standard anvil interaction by clearing left and consuming right
        inv.setItem(0, null);
        // The left slot is cleared entirely and the right slot loses one item, so a stack of
        // several books keeps the rest.
        ItemStack right = inv.getItem(1);
        if (right != null) {
            // The decremented stack is written back with setItem so the inventory holds the
            // changed amount.
            if (right.getAmount() > 1) {
                right.setAmount(right.getAmount() - 1);
                inv.setItem(1, right);
            } else {
                inv.setItem(1, null);
            }
        }

        // Set cursor instead of taking directly
        player.setItemOnCursor(output);
        // The event is cancelled after the output is placed on the cursor, so the anvil does not
        // move the item or charge its own repair cost on top.
        event.setCurrentItem(null);
        // Cancelling the click is what leaves the placement above to this handler alone.
        event.setCancelled(true);

        // Sound and message are sent only when the take succeeds; the failure paths above returned
        // earlier.
        player.playSound(player.getLocation(), Sound.BLOCK_ANVIL_USE, 1.0f, 1.0f);
        player.sendMessage(ItemBuilder.parseText("&a[Glitch-Enc] " + SmallFont.toSmallCaps("Successfully forged " + customName + " onto your equipment!")));
    }

    /**
     * Listen for player deaths to clean up enchant states and apply Life Steal for the killer.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerKill(org.bukkit.event.entity.PlayerDeathEvent event) {
        // Runs at MONITOR and skips cancelled deaths; clean-up for the victim happens whether or
        // not there is a killer.
        Player victim = event.getEntity();

        // Each enchantment that keeps per-player state is told about the death, so no freeze,
        // mining session, extraction or storm stays tied to a dead player.
        NightVisionEnchant nv = NightVisionEnchant.getInstance();
        if (nv != null) {
            // The false argument is passed to removeNightVision just as in onPlayerQuit.
            nv.removeNightVision(victim, false);
        }

        TimeFreezeEnchant tf = TimeFreezeEnchant.getInstance();
        if (tf != null) {
            tf.removeCaster(victim.getUniqueId());
        }

        BedrockBreakerEnchant bb = BedrockBreakerEnchant.getInstance();
        if (bb != null) {
            bb.cancelSession(victim.getUniqueId());
        }

        SoulExtractionEnchant sl = SoulExtractionEnchant.getInstance();
        if (sl != null) {
            sl.breakExtraction(victim, "Died");
        }

        BladeStormEnchant bs = BladeStormEnchant.getInstance();
        if (bs != null) {
            bs.stopStorm(victim);
        }

        // getKiller is null for deaths not caused by a player, and then only the clean-up above
        // runs.
        Player killer = victim.getKiller();
        if (killer == null) return;

        // An empty hand returns AIR, so isApplicable is asked about AIR rather than getting null.
        ItemStack tool = killer.getInventory().getItemInMainHand();

        // Life Steal Enchantment Check!
        LifestealEnchant lifesteal = LifestealEnchant.getInstance();
        if (lifesteal != null && lifesteal.isApplicable(tool.getType())) {
            int level = lifesteal.getLevel(tool);
            if (level > 0) {
                lifesteal.handleKill(killer, victim, level);
            }
        }
    }

    /**
     * Listen for mob kills to trigger Life Steal drops on dummies and Knowledge of Earth.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onMobKill(EntityDeathEvent event) {
        // Player deaths are already captured in PlayerDeathEvent
        if (event.getEntity() instanceof Player) return;

        // Mob deaths without a player killer do nothing at all, neither dummy hearts nor Knowledge
        // of Earth.
        Player killer = event.getEntity().getKiller();
        if (killer == null) return;

        // Check if this virtual dummy was killed for Life Steal testing
        if (event.getEntity().hasMetadata("telbeza_dummy")) {
            ItemStack tool = killer.getInventory().getItemInMainHand();
            LifestealEnchant lifesteal = LifestealEnchant.getInstance();
            if (lifesteal != null && lifesteal.isApplicable(tool.getType())) {
                int level = lifesteal.getLevel(tool);
                if (level > 0) {
                    // The heart item is created for the weapon's level and dropped at the dummy,
                    // while onConsumeHeart gives +2 maximum health per item whatever its level.
                    ItemStack heartItem = lifesteal.createHeartItem(level);
                    event.getEntity().getWorld().dropItemNaturally(event.getEntity().getLocation(), heartItem);
                    
                    killer.sendMessage(ItemBuilder.parseText("&a[Glitch-Enc] " + SmallFont.toSmallCaps("Life Steal triggered! Stole") + " &c" + level + " " + SmallFont.toSmallCaps("Heart(s) from Virtual Player Dummy!")));
                    killer.playSound(killer.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.4f);
                }
            }
        }

        // Knowledge of Earth Logic
        ItemStack tool = killer.getInventory().getItemInMainHand();
        // Knowledge of Earth is checked on every mob kill, dummy or not, so one kill of a dummy
        // can trigger both abilities.
        KnowledgeOfEarthEnchant koe = KnowledgeOfEarthEnchant.getInstance();
        if (koe != null && koe.isApplicable(tool.getType())) {
            int level = koe.getLevel(tool);
            if (level > 0) {
                koe.handleMobKill(killer, event, tool, level);
            }
        }
    }

    /**
     * Listen for right-click interactions to consume custom hearts.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onConsumeHeart(PlayerInteractEvent event) {
        // PlayerInteractEvent fires once for each hand, so keeping only the main-hand event means
        // one heart is used per click.
        if (event.getHand() != EquipmentSlot.HAND) return;
        // Right clicks on air and on blocks both count, so a heart can be used while looking at a
        // block.
        if (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK) return;

        Player player = event.getPlayer();
        ItemStack item = player.getInventory().getItemInMainHand();

        LifestealEnchant lifesteal = LifestealEnchant.getInstance();
        // isHeartItem decides on the main-hand item even though the event may have come from a
        // block click.
        if (lifesteal != null && lifesteal.isHeartItem(item)) {
            // The event is cancelled before the attribute lookup, so the click does nothing else
            // even when the heart cannot be used.
            event.setCancelled(true);

            // Increase player Max Health attribute
            AttributeInstance attribute = player.getAttribute(Attribute.GENERIC_MAX_HEALTH);
            // If the attribute is missing, the heart is not used up and no health changes.
            if (attribute == null) return;

            // The gain is a fixed 2.0 health for each heart item, whatever level the heart was
            // made with.
            double increaseValue = 2.0; // 1 Heart = 2 Health Points
            // The base value is raised rather than adding a modifier, so the gain builds up with
            // each heart. A base of 20 becomes 22.
            double newMaxHealth = attribute.getBaseValue() + increaseValue;
            // Health rises by 2 but not above the new maximum: 15 of 20 becomes 17 of 22, and full
            // health at 20 becomes 22.
            attribute.setBaseValue(newMaxHealth);

            // Heal player to match the new increased maximum health
            player.setHealth(Math.min(newMaxHealth, player.getHealth() + increaseValue));

            // Consume 1 item
            if (item.getAmount() > 1) {
                item.setAmount(item.getAmount() - 1);
            } else {
                player.getInventory().setItemInMainHand(null);
            }

            // Client polish: Heart particles and sound!
            player.getWorld().spawnParticle(org.bukkit.Particle.HEART, player.getLocation().add(0, 1.5, 0), 10, 0.5, 0.5, 0.5, 0.1);
            player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.4f);
            // The heart count is the new maximum halved and cut to an integer; 22 health is shown
            // as 11 and 23 as 11.
            player.sendMessage(ItemBuilder.parseText("&a[Glitch-Enc] " + SmallFont.toSmallCaps("Consumed Heart! Gained +1 Max Heart! Total Max:") + " &c" + (int)(newMaxHealth / 2.0) + " ❤"));
        }
    }

    /**
     * Interact listener to open the custom Bundle+ Storage Container GUI on Right-Click.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onBundleInteract(PlayerInteractEvent event) {
        // Unlike the heart handler, either hand can open a bundle, since event.getItem is the item
        // in the hand that fired this event.
        if (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        Player player = event.getPlayer();
        // getItem is null when the hand that fired the event is empty.
        ItemStack item = event.getItem();
        if (item == null) return;

        BundlePlusEnchant bp = BundlePlusEnchant.getInstance();
        if (bp == null) return;

        // Any item with a Bundle+ level opens the GUI, whatever its material.
        int level = bp.getLevel(item);
        if (level <= 0) return;

        // Cancelling stops the item's normal right-click use, such as placing it or using a real
        // bundle.
        event.setCancelled(true);
        // Bukkit requires a chest-style inventory size to be a multiple of 9 up to 54, so
        // getStorageSlots has to return such a value for each level.
        int size = bp.getStorageSlots(level);
        // The holder keeps a reference to the clicked item stack, and onBundleInventoryClose
        // writes the contents back to that same stack.
        BundleHolder holder = new BundleHolder(item, level);
        // The holder is passed to createInventory so the click and close handlers can recognise
        // this GUI by its holder type.
        Inventory gui = Bukkit.createInventory(holder, size, ItemBuilder.parseText("&8" + SmallFont.toSmallCaps("Bundle+ Storage » Tier " + CustomEnchant.toRoman(level))));
        // The inventory exists only after createInventory returns, so it is attached to the holder
        // in a second step.
        holder.setInventory(gui);

        // loadItems gets the GUI size so that the array it returns fits the inventory's slot
        // count.
        gui.setContents(bp.loadItems(item, size));
        player.openInventory(gui);
        player.playSound(player.getLocation(), Sound.ITEM_BUNDLE_DROP_CONTENTS, 1.0f, 1.2f);
    }

    /**
     * Block players from moving any Bundle+ item inside the slot grid.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onBundleInventoryClick(InventoryClickEvent event) {
        // getInventory is the top inventory of the open view, so the check also applies to clicks
        // in the player's own inventory below while a bundle GUI is open.
        if (event.getInventory().getHolder() instanceof BundleHolder) {
            // getCurrentItem is the item in the clicked slot, in either inventory.
            ItemStack clicked = event.getCurrentItem();
            // A number key swaps the clicked slot with that hotbar slot, so its item moves too.
            ItemStack hotbar = event.getHotbarButton() >= 0 ? event.getWhoClicked().getInventory().getItem(event.getHotbarButton()) : null;
            // With the enchantment missing nothing is blocked, since getLevel could not be asked.
            BundlePlusEnchant bp = BundlePlusEnchant.getInstance();
            // While a bundle GUI is open, any click on a slot holding a Bundle+ item, or a number
            // key that would swap one in, is cancelled, in either inventory. Bundle+ items
            // therefore cannot be moved by clicking them.
            if (bp != null && ((clicked != null && bp.getLevel(clicked) > 0) || (hotbar != null && bp.getLevel(hotbar) > 0))) {
                // Only the click is cancelled; moving other items in or out of the GUI is not
                // affected.
                event.setCancelled(true);
                if (event.getWhoClicked() instanceof Player p) {
                    p.playSound(p.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
                }
            }
        }
    }

    /**
     * Close handler to save storage slots onto Bundle item PDC.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onBundleInventoryClose(InventoryCloseEvent event) {
        // Runs at MONITOR, after any other handling of the close, and acts only on inventories
        // created by onBundleInteract.
        if (event.getInventory().getHolder() instanceof BundleHolder holder) {
            BundlePlusEnchant bp = BundlePlusEnchant.getInstance();
            if (bp == null) return;
            // The whole GUI content, empty slots included, is saved onto the bundle item captured
            // when the GUI opened.
            bp.saveItems(holder.getBundleItem(), event.getInventory().getContents());
            if (event.getPlayer() instanceof Player p) {
                p.playSound(p.getLocation(), Sound.ITEM_BUNDLE_INSERT, 1.0f, 1.1f);
                // updateInventory resends the player's inventory so the client sees the changed
                // bundle item.
                p.updateInventory();
            }
        }
    }

    /**
     * Hook that triggers Nature's Blessing when right-clicking a block with an enchanted item.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onHoeInteract(PlayerInteractEvent event) {
        // Only block right clicks count, since the handler needs a clicked block to act on.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        // Keeping only main-hand events stops the off-hand event from triggering a second time.
        if (event.getHand() != EquipmentSlot.HAND) return;

        ItemStack hoe = event.getItem();
        if (hoe == null) return;

        NaturesBlessingEnchant nb = NaturesBlessingEnchant.getInstance();
        if (nb == null) return;

        int level = nb.getLevel(hoe);
        if (level <= 0) return;

        // The event itself is passed on, so handleInteract decides whether to cancel the normal
        // hoe action.
        nb.handleInteract(event.getPlayer(), event, hoe, level);
    }

    /**
     * Hook that marks custom metadata on thrown Meteorite Tridents.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTridentLaunch(ProjectileLaunchEvent event) {
        // Runs at MONITOR on uncancelled launches, so a throw blocked by
        // onTimeFreezeProjectileLaunch at LOW gets no meteorite effect and starts no cooldown.
        if (!(event.getEntity() instanceof Trident trident)) return;
        // Tridents thrown by non-players, such as drowned, are ignored.
        if (!(trident.getShooter() instanceof Player player)) return;

        MeteoriteEnchant me = MeteoriteEnchant.getInstance();
        if (me == null) return;

        // Verify main or offhand holds Meteorite enchanted tridents
        int level = me.getLevel(player.getInventory().getItemInMainHand());
        if (level <= 0) {
            // The main hand is read first and the off-hand is used only when the main hand has no
            // Meteorite level.
            level = me.getLevel(player.getInventory().getItemInOffHand());
        }
        // Without the enchantment in either hand the trident flies as a normal throw.
        if (level <= 0) return;

        // Check Cooldown before marking the trident
        if (me.isOnCooldown(player)) {
            // The cooldown left is given in seconds and split into minutes and seconds for the
            // message.
            long secondsLeft = me.getRemainingCooldown(player);
            long mins = secondsLeft / 60;
            long secs = secondsLeft % 60;
            // Minutes are shown only when at least one is left: 125 seconds reads "2m 5s", 45
            // seconds reads "45s".
            String timeFormat = mins > 0 ? (mins + "m " + secs + "s") : (secs + "s");
            player.sendMessage(ItemBuilder.parseText("&c[Glitch-Enc] " + SmallFont.toSmallCaps("Meteorite on cooldown: ") + "&e" + timeFormat));
            return; // The trident flies as a normal throw without the meteorite effect
        }

        // Set cooldown and track metadata
        me.setCooldown(player, level);
        // The level is stored on the trident entity, so onTridentHit reads the throw-time level
        // even if the held item changes during the flight.
        trident.setMetadata("telbeza_meteorite", new FixedMetadataValue(TelbeZaPlugin.getInstance(), level));
        // The shooter is stored as a UUID string and resolved again at impact, since the player
        // may have logged out by then.
        trident.setMetadata("telbeza_meteorite_shooter", new FixedMetadataValue(TelbeZaPlugin.getInstance(), player.getUniqueId().toString()));

        // SFX/VFX Launch feedback
        player.getWorld().playSound(player.getLocation(), Sound.ITEM_TRIDENT_RIPTIDE_2, 1.2f, 0.7f);
        player.getWorld().spawnParticle(org.bukkit.Particle.FLAME, trident.getLocation(), 15, 0.2, 0.2, 0.2, 0.05);
    }

    /**
     * Listens to meteorite tridents crashing into objects.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onTridentHit(ProjectileHitEvent event) {
        // Runs at MONITOR on every hit; only tridents tagged by onTridentLaunch do anything.
        if (!(event.getEntity() instanceof Trident trident)) return;
        if (!trident.hasMetadata("telbeza_meteorite")) return;

        // get(0) takes the first metadata value stored under that key, which is the level written
        // at launch.
        int level = trident.getMetadata("telbeza_meteorite").get(0).asInt();
        // The tag is removed at once, so a later hit by the same trident entity does not start a
        // second meteorite.
        trident.removeMetadata("telbeza_meteorite", TelbeZaPlugin.getInstance());

        // Resolve shooter player if available
        Player shooter = null;
        if (trident.hasMetadata("telbeza_meteorite_shooter")) {
            try {
                // A malformed UUID is swallowed, and a shooter who is offline also gives null;
                // triggerMeteorite then receives a null shooter.
                shooter = Bukkit.getPlayer(java.util.UUID.fromString(trident.getMetadata("telbeza_meteorite_shooter").get(0).asString()));
            } catch (Exception ignored) {}
            // The shooter tag is removed whether or not it could be resolved, so it does not
            // outlive the hit.
            trident.removeMetadata("telbeza_meteorite_shooter", TelbeZaPlugin.getInstance());
        }

        Location impactLoc;
        // Entity hits use the entity's location, which is at its feet.
        if (event.getHitEntity() != null) {
            impactLoc = event.getHitEntity().getLocation();
        } else if (event.getHitBlock() != null) {
            // Block hits aim at the centre of the top face: a block at (4, 60, -3) gives (4.5, 61,
            // -2.5).
            impactLoc = event.getHitBlock().getLocation().add(0.5, 1.0, 0.5);
        } else {
            // With neither an entity nor a block reported, the trident's own position is used.
            impactLoc = trident.getLocation();
        }

        MeteoriteEnchant me = MeteoriteEnchant.getInstance();
        // The enchantment instance is read again at impact rather than kept from the launch.
        me.triggerMeteorite(impactLoc, shooter, level);
    }

    /**
     * Listens to bows and crossbows being shot to trigger Sonic Beam wail of wardens.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onShootBow(EntityShootBowEvent event) {
        // Runs at HIGHEST and also on cancelled shots; only player shots matter.
        if (!(event.getEntity() instanceof Player player)) return;
        ItemStack bow = event.getBow();
        if (bow == null) return;

        SonicBeamEnchant sb = SonicBeamEnchant.getInstance();
        // Bows that Sonic Beam does not apply to skip even the Echo Shard check, so their shots
        // are never cancelled here.
        if (sb == null || !sb.isApplicable(bow.getType())) return;

        // getLevel is asked only for bows that pass isApplicable.
        int level = sb.getLevel(bow);
        if (level <= 0) {
            // Cancel Echo Shard shots from bows without Sonic Beam
            if (event.getConsumable() != null && event.getConsumable().getType() == Material.ECHO_SHARD) {
                // On an applicable bow without Sonic Beam, a shot that would use an Echo Shard as
                // ammunition is cancelled.
                event.setCancelled(true);
            }
            return;
        }

        // Every Sonic Beam shot is cancelled and its projectile removed, including under-drawn
        // ones, so no real arrow ever flies from such a bow.
        event.setCancelled(true);
        // The projectile already exists when this event fires, so it is removed besides cancelling
        // the event.
        if (event.getProjectile() != null) {
            event.getProjectile().remove();
        }

        // Require full bow pull (force >= 0.95)
        if (event.getForce() < 0.95f) {
            // Force runs from 0 to 1 and only a pull of at least 0.95 fires; a weaker pull gets a
            // message and sound and fires nothing.
            player.sendMessage(ItemBuilder.parseText("&c[Glitch-Enc] " + SmallFont.toSmallCaps("Draw bow fully back to fire Sonic Beam!")));
            player.playSound(player.getLocation(), Sound.BLOCK_DISPENSER_FAIL, 0.6f, 1.4f);
            cleanupDummyArrows(player);
            return;
        }

        // handleBowShoot receives the event after it has been cancelled; the dummy arrow clean-up
        // runs after it on both paths.
        sb.handleBowShoot(player, event, bow, level);

        // Clean up any dummy ammunition accidentally inserted into player inventory
        cleanupDummyArrows(player);
    }

    /**
     * Requires Echo Shards before a Sonic Beam bow can be drawn.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onBowInteract(PlayerInteractEvent event) {
        // This handler reacts to every kind of interaction with the bow, left clicks included, and
        // only to items of type BOW.
        Player player = event.getPlayer();
        ItemStack item = event.getItem();
        // Crossbows fail this check, so the Echo Shard requirement here applies to bows alone.
        if (item == null || item.getType() != Material.BOW) return;

        SonicBeamEnchant sb = SonicBeamEnchant.getInstance();
        if (sb == null) return;

        // Bows without Sonic Beam pass through untouched.
        int level = sb.getLevel(item);
        if (level <= 0) return;

        // Always delete dummy arrows to keep player inventory clean.
        cleanupDummyArrows(player);

        // Does player have Echo Shards?
        if (!sb.hasEchoShard(player)) {
            // Cancelling the interaction stops the bow from being drawn when no Echo Shard is
            // held.
            event.setCancelled(true);
            player.sendMessage(ItemBuilder.parseText("&c[Glitch-Enc] " + SmallFont.toSmallCaps("You need Echo Shards to fire the Sonic Beam!")));
            player.playSound(player.getLocation(), Sound.BLOCK_SCULK_SHRIEKER_SHRIEK, 0.8f, 1.6f);
        }
    }

    // Delete any TelbeZa dummy arrows from player inventory
    private void cleanupDummyArrows(Player p) {
        // This matches arrows carrying a telbeza_dummy_arrow byte in any slot index the
        // inventory reports.
        NamespacedKey key = new NamespacedKey(TelbeZaPlugin.getInstance(), "telbeza_dummy_arrow");
        // The key is rebuilt on each call; NamespacedKey instances with the same namespace and
        // name are equal, so it matches what was stored on the arrows.
        for (int i = 0; i < p.getInventory().getSize(); i++) {
            ItemStack stack = p.getInventory().getItem(i);
            // The type and meta checks come first, so the container is read only from arrows that
            // carry meta.
            if (stack != null && stack.getType() == Material.ARROW && stack.hasItemMeta()) {
                if (stack.getItemMeta().getPersistentDataContainer().has(key, PersistentDataType.BYTE)) {
                    // The whole stack in the slot is cleared, not just one arrow.
                    p.getInventory().setItem(i, null);
                }
            }
        }
    }

    /**
     * Hook that filters block drops when Auto Smelt is active.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockDropItem(BlockDropItemEvent event) {
        // Drops arrive after the break has happened, so a break cancelled by
        // onTimeFreezeBlockBreak never gets here; the main-hand item is read again at drop time.
        Player player = event.getPlayer();
        ItemStack tool = player.getInventory().getItemInMainHand();

        AutoSmeltEnchant as = AutoSmeltEnchant.getInstance();
        // An empty hand is AIR, and isApplicable rejects it before any level lookup.
        if (as != null && as.isApplicable(tool.getType())) {
            int level = as.getLevel(tool);
            if (level > 0) {
                // The event is passed on so handleBlockDrops can change the drop list itself.
                as.handleBlockDrops(player, event, level);
            }
        }
    }

    /**
     * Listens for falling Debris blocks hitting the floor.
     * Immediately cancels the landing, removes the entity, spawns particles,
     * destroys the floor block, and places coarse dirt below to create a crater!
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onDebrisLand(EntityChangeBlockEvent event) {
        // Runs at HIGHEST and also on cancelled changes; only falling block entities are
        // considered.
        if (!(event.getEntity() instanceof FallingBlock fb)) return;
        // Only falling blocks marked telbeza_debris are handled. Ordinary sand or gravel lands
        // normally.
        if (!fb.hasMetadata("telbeza_debris")) return;

        // Prevent block state change completely!
        event.setCancelled(true);
        // The entity is removed along with the cancel so the block neither forms nor falls on as
        // an entity.
        fb.remove();

        // getBlock is the cell where the falling block would have settled, usually the air just
        // above the ground it hit.
        Location loc = event.getBlock().getLocation();
        World world = loc.getWorld();
        // A location without a world ends the handler after the entity has already been removed.
        if (world == null) return;

        // Small impact explosion
        world.spawnParticle(org.bukkit.Particle.EXPLOSION, loc.clone().add(0.5, 0.5, 0.5), 1);
        world.spawnParticle(org.bukkit.Particle.FLAME, loc.clone().add(0.5, 0.5, 0.5), 4, 0.2, 0.2, 0.2, 0.04);
        world.playSound(loc, Sound.ENTITY_GENERIC_EXPLODE, 0.5f, 1.8f);

        // CRATER CONSTRUCTION!
        Block target = event.getBlock();
        // The landing cell becomes air unless it is air, bedrock or barrier; passing false keeps
        // block physics from firing.
        if (target.getType() != Material.AIR && target.getType() != Material.BEDROCK && target.getType() != Material.BARRIER) {
            // Clearing the cell without physics keeps neighbouring blocks from updating in
            // reaction to this change.
            target.setType(Material.AIR, false);
        }

        // The block below is the ground that was hit. Debris landing on grass at y 64 leaves the
        // air at y 65 untouched and turns the grass into coarse dirt; only air and bedrock below
        // are spared.
        Block below = target.getRelative(0, -1, 0);
        // A barrier below is not in the exception list, unlike the landing cell above.
        if (below.getType() != Material.AIR && below.getType() != Material.BEDROCK) {
            below.setType(Material.COARSE_DIRT, false);
        }
    }

    /**
     * Forwards left-clicks on bedrock to Bedrock Breaker when it is equipped.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onBedrockInteract(PlayerInteractEvent event) {
        // Runs at HIGHEST and also on cancelled events; it is one of three handlers that forward
        // mining to Bedrock Breaker, so onPlayerMineAction can be called several times for one
        // swing and has to accept repeats.
        if (event.getAction() != Action.LEFT_CLICK_BLOCK) return;
        Block clickedBlock = event.getClickedBlock();
        // getClickedBlock is null for clicks on air, which ends the handler.
        if (clickedBlock == null || clickedBlock.getType() != Material.BEDROCK) return;

        Player player = event.getPlayer();
        ItemStack tool = player.getInventory().getItemInMainHand();
        if (tool == null || tool.getType() == Material.AIR) return;

        BedrockBreakerEnchant bb = BedrockBreakerEnchant.getInstance();
        if (bb != null && bb.isApplicable(tool.getType())) {
            int level = bb.getLevel(tool);
            if (level > 0) {
                // The level is checked here but not passed on; onPlayerMineAction gets the tool
                // and can read the level itself.
                bb.onPlayerMineAction(player, clickedBlock, tool);
            }
        }
    }

    /**
     * Intercepts BlockDamage events on Bedrock to forward the mining action
     * to the Bedrock Breaker enchantment.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onBedrockDamage(BlockDamageEvent event) {
        // Digging damage on bedrock reaches Bedrock Breaker from here as well as from the interact
        // and arm-swing handlers.
        Block clickedBlock = event.getBlock();
        if (clickedBlock == null || clickedBlock.getType() != Material.BEDROCK) return;

        Player player = event.getPlayer();
        ItemStack tool = player.getInventory().getItemInMainHand();
        if (tool == null || tool.getType() == Material.AIR) return;

        BedrockBreakerEnchant bb = BedrockBreakerEnchant.getInstance();
        if (bb != null && bb.isApplicable(tool.getType())) {
            int level = bb.getLevel(tool);
            if (level > 0) {
                // Same forwarding as onBedrockInteract; it runs at HIGHEST and also on cancelled
                // events.
                bb.onPlayerMineAction(player, clickedBlock, tool);
            }
        }
    }

    /**
     * Hook to cancel any active Bedrock Breaker session when the player aborts damaging a block.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onBedrockDamageAbort(org.bukkit.event.block.BlockDamageAbortEvent event) {
        // Any abort, on any block and with any tool, cancels the player's Bedrock Breaker session.
        BedrockBreakerEnchant bb = BedrockBreakerEnchant.getInstance();
        if (bb != null) {
            // The session is identified by the player's UUID, just as in onPlayerKill and
            // onPlayerQuit.
            bb.cancelSession(event.getPlayer().getUniqueId());
        }
    }

    /**
     * Intercepts Player Animation (Arm Swing) calls to forward the mining action whenever they
     * swing their tool right in front of Bedrock.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerArmSwing(PlayerAnimationEvent event) {
        // Arm swings keep firing while the button is held, which gives Bedrock Breaker a steady
        // stream of mining calls.
        Player player = event.getPlayer();
        ItemStack tool = player.getInventory().getItemInMainHand();
        if (tool == null || tool.getType() == Material.AIR) return;

        BedrockBreakerEnchant bb = BedrockBreakerEnchant.getInstance();
        if (bb != null && bb.isApplicable(tool.getType())) {
            int level = bb.getLevel(tool);
            if (level > 0) {
                // Check if player is looking at Bedrock block within 5 blocks reach
                Block target = player.getTargetBlockExact(5);
                // getTargetBlockExact(5) finds the first block the player is looking at within 5
                // blocks; only bedrock counts.
                if (target != null && target.getType() == Material.BEDROCK) {
                    bb.onPlayerMineAction(player, target, tool);
                }
            }
        }
    }

    /**
     * Hook executed when a player changes armor.
     * Forwards the change to Night Vision.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onArmorChange(com.destroystokyo.paper.event.player.PlayerArmorChangeEvent event) {
        // Every armor change, put on or taken off, is passed to Night Vision, which decides from
        // the event what to do.
        NightVisionEnchant nv = NightVisionEnchant.getInstance();
        if (nv != null) {
            nv.handleArmorChange(event.getPlayer(), event);
        }
    }

    /**
     * Clears every kind of per-player state on disconnect, both as caster and as target, so none
     * of it stays attached to a player who is gone.
     */
    @EventHandler
    public void onPlayerQuit(org.bukkit.event.player.PlayerQuitEvent event) {
        // The same false argument as in onPlayerKill is used.
        NightVisionEnchant nv = NightVisionEnchant.getInstance();
        if (nv != null) {
            nv.removeNightVision(event.getPlayer(), false);
        }

        // Both roles are cleared: removeCaster ends a freeze this player started, and unfreeze
        // releases the player if they were frozen.
        TimeFreezeEnchant tf = TimeFreezeEnchant.getInstance();
        if (tf != null) {
            tf.removeCaster(event.getPlayer().getUniqueId());
            tf.unfreeze(event.getPlayer());
        }

        // An unfinished bedrock mining session is dropped.
        BedrockBreakerEnchant bb = BedrockBreakerEnchant.getInstance();
        if (bb != null) {
            bb.cancelSession(event.getPlayer().getUniqueId());
        }

        // The scoping flag is cleared so a player who rejoins does not start out able to warp.
        WarpSightEnchant warp = WarpSightEnchant.getInstance();
        if (warp != null) {
            warp.setScoping(event.getPlayer().getUniqueId(), false);
        }

        // breakExtraction handles the player as extractor; the following check restores them if
        // they were the target of someone else's extraction.
        SoulExtractionEnchant sl = SoulExtractionEnchant.getInstance();
        if (sl != null) {
            sl.breakExtraction(event.getPlayer(), "Disconnected");
            if (sl.isVictim(event.getPlayer())) sl.restoreVictim(event.getPlayer());
        }

        // An active Blade Storm from this player is stopped.
        BladeStormEnchant bs = BladeStormEnchant.getInstance();
        if (bs != null) {
            bs.stopStorm(event.getPlayer());
        }
    }

    @EventHandler
    public void onEntitiesUnload(org.bukkit.event.world.EntitiesUnloadEvent event) {
        // A frozen or paralysed mob is restored before its chunk is saved; no expiry or break
        // reaches it once it has gone.
        TimeFreezeEnchant tf = TimeFreezeEnchant.getInstance();
        SoulExtractionEnchant sl = SoulExtractionEnchant.getInstance();
        for (Entity entity : event.getEntities()) {
            // unfreeze is called on every unloading entity, so it must handle entities that were
            // never frozen.
            if (tf != null) tf.unfreeze(entity);
            // Only living entities can be extraction victims, so other entities skip the victim
            // check.
            if (sl != null && entity instanceof LivingEntity living && sl.isVictim(living)) sl.restoreVictim(living);
        }
    }

    /**
     * Runs at MONITOR without ignoreCancelled, so even a cancelled hotbar change ends scoping and
     * breaks an active extraction.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerChangeSlot(PlayerItemHeldEvent event) {
        WarpSightEnchant ws = WarpSightEnchant.getInstance();
        if (ws != null) {
            ws.setScoping(event.getPlayer().getUniqueId(), false);
        }
        SoulExtractionEnchant sl = SoulExtractionEnchant.getInstance();
        if (sl != null) {
            // Breaking here keeps an extraction from going on with the sword no longer in hand.
            sl.breakExtraction(event.getPlayer(), "Switched item");
        }
    }

    // --- Time Freeze Guards ---

    @EventHandler(priority = EventPriority.LOWEST)
    public void onTimeFreezeEntityDamage(EntityDamageEvent event) {
        // Runs at LOWEST so its cancellations come before onEntityDamage and
        // onEntityDamageByEntity, which skip cancelled events.
        TimeFreezeEnchant tf = TimeFreezeEnchant.getInstance();
        if (tf == null) return;

        // Prevent frozen entities from taking any kind of damage (they are invulnerable in stasis)
        if (tf.isEntityFrozen(event.getEntity())) {
            // A frozen entity takes no damage of any cause, falls and fire included.
            event.setCancelled(true);
            // Feedback is sent only for direct melee by a player; projectile hits on a frozen
            // entity are cancelled without a message.
            if (event instanceof EntityDamageByEntityEvent damageByEntityEvent) {
                // Real-time feedback to attacking player
                if (damageByEntityEvent.getDamager() instanceof Player damagerPlayer) {
                    damagerPlayer.playSound(damagerPlayer.getLocation(), Sound.ITEM_SHIELD_BLOCK, 0.6f, 1.5f);
                    damagerPlayer.sendActionBar(ItemBuilder.parseText("&b⏸ " + SmallFont.toSmallCaps("Target is frozen in stasis and immune to damage!") + " ⏸"));
                }
            }
            return;
        }

        // Block caster from dealing damage (melee, bow, projectile) while their own Time Freeze is active OR if they are themselves frozen
        if (event instanceof EntityDamageByEntityEvent damageByEntityEvent) {
            // The attacker is resolved for melee and for projectiles alike, so arrows and tridents
            // fired by a blocked player are stopped too.
            Player attacker = null;
            if (damageByEntityEvent.getDamager() instanceof Player p) {
                attacker = p;
            } else if (damageByEntityEvent.getDamager() instanceof org.bukkit.entity.Projectile proj && proj.getShooter() instanceof Player shooter) {
                attacker = shooter;
            }

            // A caster whose freeze is active and a frozen player are both blocked. For example,
            // an arrow from an active caster hitting a zombie is cancelled and the caster gets the
            // message.
            if (attacker != null && (tf.isCasterActive(attacker) || tf.isEntityFrozen(attacker))) {
                event.setCancelled(true);
                // Only an active caster is told why; a frozen attacker is blocked without a
                // message.
                if (tf.isCasterActive(attacker)) {
                    attacker.playSound(attacker.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.2f);
                    attacker.sendActionBar(ItemBuilder.parseText("&c✘ " + SmallFont.toSmallCaps("Cannot deal damage while Time Freeze is active!") + " ✘"));
                }
            }
        }
    }

    /**
     * Runs at LOW, before onBlockBreak at MONITOR, which skips cancelled breaks, so frozen players
     * and active casters get no mining abilities either.
     */
    @EventHandler(priority = EventPriority.LOW)
    public void onTimeFreezeBlockBreak(BlockBreakEvent event) {
        Player player = event.getPlayer();
        TimeFreezeEnchant tf = TimeFreezeEnchant.getInstance();
        // A frozen player is blocked without a message; only an active caster gets the sound and
        // action bar.
        if (tf != null && (tf.isCasterActive(player) || tf.isPlayerFrozen(player))) {
            event.setCancelled(true);
            if (tf.isCasterActive(player)) {
                player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.2f);
                player.sendActionBar(ItemBuilder.parseText("&c✘ " + SmallFont.toSmallCaps("Cannot break blocks while Time Freeze is active!") + " ✘"));
            }
        }
    }

    /**
     * Same rule as for breaking: block placing is cancelled for active casters and frozen players.
     */
    @EventHandler(priority = EventPriority.LOW)
    public void onTimeFreezeBlockPlace(org.bukkit.event.block.BlockPlaceEvent event) {
        Player player = event.getPlayer();
        TimeFreezeEnchant tf = TimeFreezeEnchant.getInstance();
        if (tf != null && (tf.isCasterActive(player) || tf.isPlayerFrozen(player))) {
            event.setCancelled(true);
            if (tf.isCasterActive(player)) {
                player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.2f);
                player.sendActionBar(ItemBuilder.parseText("&c✘ " + SmallFont.toSmallCaps("Cannot place blocks while Time Freeze is active!") + " ✘"));
            }
        }
    }

    /**
     * Cancelling the start of digging also stops the player's dig progress; no message is sent for
     * this step.
     */
    @EventHandler(priority = EventPriority.LOW)
    public void onTimeFreezeBlockDamage(BlockDamageEvent event) {
        Player player = event.getPlayer();
        TimeFreezeEnchant tf = TimeFreezeEnchant.getInstance();
        if (tf != null && (tf.isCasterActive(player) || tf.isPlayerFrozen(player))) {
            // This cancel does not keep onBedrockDamage from running, because that handler does
            // not skip cancelled events.
            event.setCancelled(true);
        }
    }

    /**
     * Runs at LOW, before the HIGH-priority interact handlers of the abilities.
     */
    @EventHandler(priority = EventPriority.LOW)
    public void onTimeFreezeInteractCheck(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        TimeFreezeEnchant tf = TimeFreezeEnchant.getInstance();
        if (tf == null) return;

        // Cancel all interacts if frozen in stasis (prevents eating, swinging, etc.)
        if (tf.isPlayerFrozen(player)) {
            // A frozen player has every interaction cancelled, physical ones such as pressure
            // plates included.
            event.setCancelled(true);
            return;
        }

        // Disallow interacting with blocks or using held items when the caster's freeze is active
        if (tf.isCasterActive(player)) {
            // An active caster cannot click blocks with either button, with a message.
            if (event.getAction() == Action.RIGHT_CLICK_BLOCK || event.getAction() == Action.LEFT_CLICK_BLOCK) {
                event.setCancelled(true);
                player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.2f);
                player.sendActionBar(ItemBuilder.parseText("&c✘ " + SmallFont.toSmallCaps("Cannot interact with blocks while Time Freeze is active!") + " ✘"));
                return;
            }

            // Right-clicking air with an item is cancelled silently; left-clicking air and
            // right-clicking with an empty hand stay allowed.
            if (event.getAction() == Action.RIGHT_CLICK_AIR) {
                ItemStack stack = event.getItem();
                if (stack != null && stack.getType() != Material.AIR) {
                    // Prevent using any held item
                    event.setCancelled(true);
                }
            }
        }
    }

    /**
     * Bow and crossbow shots are cancelled for active casters and frozen players, with a message
     * for the caster.
     */
    @EventHandler(priority = EventPriority.LOW)
    public void onTimeFreezeShootBow(EntityShootBowEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;

        TimeFreezeEnchant tf = TimeFreezeEnchant.getInstance();
        if (tf != null && (tf.isCasterActive(player) || tf.isPlayerFrozen(player))) {
            event.setCancelled(true);
            if (tf.isCasterActive(player)) {
                player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.2f);
                player.sendActionBar(ItemBuilder.parseText("&c✘ " + SmallFont.toSmallCaps("Cannot attack while Time Freeze is active!") + " ✘"));
            }
        }
    }

    /**
     * Covers every launched projectile, such as snowballs, ender pearls and thrown tridents.
     */
    @EventHandler(priority = EventPriority.LOW)
    public void onTimeFreezeProjectileLaunch(ProjectileLaunchEvent event) {
        // A projectile with no shooter, or a non-player one, fails the instanceof check and is not
        // affected.
        if (!(event.getEntity().getShooter() instanceof Player player)) return;
        
        TimeFreezeEnchant tf = TimeFreezeEnchant.getInstance();
        if (tf != null && (tf.isCasterActive(player) || tf.isPlayerFrozen(player))) {
            event.setCancelled(true);
        }
    }

    /**
     * Right-clicks on entities are cancelled silently for active casters and frozen players.
     */
    @EventHandler(priority = EventPriority.LOW)
    public void onTimeFreezeInteractEntity(PlayerInteractEntityEvent event) {
        Player player = event.getPlayer();
        TimeFreezeEnchant tf = TimeFreezeEnchant.getInstance();
        if (tf != null && (tf.isCasterActive(player) || tf.isPlayerFrozen(player))) {
            event.setCancelled(true);
        }
    }

    /**
     * A cancelled drop leaves the item in the player's inventory.
     */
    @EventHandler(priority = EventPriority.LOW)
    public void onTimeFreezeDropItem(org.bukkit.event.player.PlayerDropItemEvent event) {
        Player player = event.getPlayer();
        TimeFreezeEnchant tf = TimeFreezeEnchant.getInstance();
        if (tf != null && (tf.isCasterActive(player) || tf.isPlayerFrozen(player))) {
            // No message is sent, unlike the break, place and attack guards.
            event.setCancelled(true);
        }
    }

    // ===== Time Freeze activation with right-click =====
    @EventHandler(priority = EventPriority.HIGH)
    public void onClockInteract(PlayerInteractEvent event) {
        // Either hand may trigger, since getItem is the item in whichever hand fired the event.
        if (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        // The clock may be held in either hand
        ItemStack item = event.getItem();
        // Only clocks are considered; isApplicable is checked again below as well.
        if (item == null || item.getType() != Material.CLOCK) return;

        TimeFreezeEnchant tf = TimeFreezeEnchant.getInstance();
        // With no instance, or a clock the enchantment does not accept, the clock keeps its normal
        // use.
        if (tf == null || !tf.isApplicable(item.getType())) return;
        int level = tf.getLevel(item);
        if (level <= 0) return;

        // Cancelling stops the clock's normal use before handleActivate runs.
        event.setCancelled(true);
        tf.handleActivate(event.getPlayer(), item, level);
    }

    // ===== Warp Sight Spyglass bindings =====
    @EventHandler(priority = EventPriority.HIGH)
    public void onSpyglassStartScope(PlayerInteractEvent event) {
        // Only right clicks start scoping; a spyglass in either hand counts.
        if (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        ItemStack item = event.getItem();
        if (item == null || item.getType() != Material.SPYGLASS) return;

        WarpSightEnchant ws = WarpSightEnchant.getInstance();
        // An unenchanted spyglass keeps normal zooming and never sets the scoping flag.
        if (ws == null || ws.getLevel(item) <= 0) return;

        // Check for active cooldown to block Spyglass zooming entirely with action bar feedback
        int level = ws.getLevel(item);
        // The cooldown is looked up for the spyglass's level and comes back in milliseconds.
        long remMs = ws.getRemainingCooldown(event.getPlayer(), level);
        if (remMs > 0) {
            // Milliseconds are rounded up to whole seconds: 1500 gives 2, 1000 gives 1, and 1
            // gives 1, so a running cooldown never shows as 0.
            long remSecs = (remMs + 999) / 1000;
            event.getPlayer().playSound(event.getPlayer().getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
            event.getPlayer().sendActionBar(ItemBuilder.parseText("&c✦ " + SmallFont.toSmallCaps("Warp Sight Cooldown: " + remSecs + "s left") + " ✦"));
            // Cancelling keeps the spyglass from zooming at all while the cooldown runs.
            event.setCancelled(true); // stop spyglass usage
            return;
        }

        // The flag set here is what onToggleSneak and onSpyglassClickWhileScoping require before a
        // warp.
        ws.setScoping(event.getPlayer().getUniqueId(), true);
    }

    /**
     * Any spyglass being lowered clears the flag, enchanted or not, so the flag cannot outlast the
     * zoom.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onStopUsingSpyglass(PlayerStopUsingItemEvent event) {
        ItemStack item = event.getItem();
        // Other items stopped being used leave the flag as it is.
        if (item.getType() != Material.SPYGLASS) return;

        WarpSightEnchant ws = WarpSightEnchant.getInstance();
        if (ws != null) {
            // Cleared by UUID, the same way as in onPlayerQuit and onPlayerChangeSlot.
            ws.setScoping(event.getPlayer().getUniqueId(), false);
        }
    }

    /**
     * A second way to warp besides pressing sneak: swinging while already sneaking and scoping.
     */
    @EventHandler(priority = EventPriority.NORMAL)
    public void onSpyglassClickWhileScoping(PlayerAnimationEvent event) {
        Player player = event.getPlayer();

        // Check shift clicking when scoping is a bit tricky in Bukkit without packet listener.
        // Instead, we can check if they are sneaking and trigger Warp
        if (!player.isSneaking()) return;

        // Without the scoping flag nothing happens, so an ordinary swing while sneaking does not
        // warp.
        WarpSightEnchant ws = WarpSightEnchant.getInstance();
        if (ws == null || !ws.isActivelyScoping(player)) return;

        // The main hand is preferred over the off-hand, the same lookup as in onToggleSneak.
        ItemStack main = player.getInventory().getItemInMainHand();
        if (main == null || main.getType() != Material.SPYGLASS) {
            main = player.getInventory().getItemInOffHand();
        }
        if (main != null && main.getType() == Material.SPYGLASS) {
            int level = ws.getLevel(main);
            if (level > 0) {
                ws.handleWarp(player, main);
            }
        }
    }

    // ===== Soul Extraction and Blade Storm =====
    @EventHandler(priority = EventPriority.HIGH)
    public void onSwordInteract(PlayerInteractEvent event) {
        // The extraction lock comes before the action and hand filters, so while extracting every
        // interaction, from either hand and with either button, is cancelled and passed to
        // recordRightClick.
        Player player = event.getPlayer();

        // 1. Mid-extraction hijack lock (track right click)
        SoulExtractionEnchant sl = SoulExtractionEnchant.getInstance();
        // Cancelling during extraction also stops the click from using items or blocks.
        if (sl != null && sl.isExtracting(player)) {
            event.setCancelled(true);
            sl.recordRightClick(player);
            return;
        }

        // Outside extraction, only right clicks from the main hand start either ability.
        if (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        // Only trigger on main hand item swing once
        if (event.getHand() != EquipmentSlot.HAND) return;

        ItemStack item = event.getItem();
        // Swords are recognised by the material name ending in _SWORD.
        if (item == null || !item.getType().name().endsWith("_SWORD")) return;

        // Active ability Blade Storm trigger
        BladeStormEnchant bs = BladeStormEnchant.getInstance();
        // Blade Storm is checked first, so on a sword holding both enchantments only Blade Storm
        // would start; onPrepareAnvil refuses to put both on one sword.
        if (bs != null && bs.getLevel(item) > 0) {
            event.setCancelled(true);
            bs.handleActivate(player, item);
            return;
        }

        // Active ability Soul Extraction trigger
        if (sl != null && sl.getLevel(item) > 0) {
            event.setCancelled(true);
            // Soul Extraction starts only on swords without Blade Storm.
            sl.handleRightClick(player, item);
        }
    }

    /**
     * Same rules as onSwordInteract, for right clicks on entities.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onSwordInteractEntity(PlayerInteractEntityEvent event) {
        Player player = event.getPlayer();

        // 1. Mid-extraction hijack lock (track right click on entities)
        SoulExtractionEnchant sl = SoulExtractionEnchant.getInstance();
        if (sl != null && sl.isExtracting(player)) {
            event.setCancelled(true);
            sl.recordRightClick(player);
            return;
        }

        if (event.getHand() != EquipmentSlot.HAND) return;

        // This event has no item of its own, so the main-hand item is read directly; the hand
        // filter above makes that the hand that clicked.
        ItemStack item = player.getInventory().getItemInMainHand();
        if (item == null || !item.getType().name().endsWith("_SWORD")) return;

        // Active ability Blade Storm trigger
        BladeStormEnchant bs = BladeStormEnchant.getInstance();
        // Blade Storm again wins over Soul Extraction, and both cancel the entity interaction.
        if (bs != null && bs.getLevel(item) > 0) {
            event.setCancelled(true);
            bs.handleActivate(player, item);
            return;
        }

        // Active ability Soul Extraction trigger
        if (sl != null && sl.getLevel(item) > 0) {
            event.setCancelled(true);
            sl.handleRightClick(player, item);
        }
    }

    /**
     * ENCHANTING TABLE RANDOM INFUSE:
     * Listens to standard enchanting completions and rolls a configurable chance to infuse one random
     * custom TelbeZa enchantment into the book or item, with the level bounded by the table cost.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEnchantItem(EnchantItemEvent event) {
        // Three gates come before any change: the feature switch, the table cost threshold and the
        // percent roll.
        FileConfiguration cfg = TelbeZaPlugin.getInstance().getConfig();
        if (!cfg.getBoolean("acquisition.enchanting-table.enabled", true)) return;

        // Only proc custom enchant if the table cost is at least the configured minimum (default 25)
        int minLevel = cfg.getInt("acquisition.enchanting-table.min-level", 25);
        // A table cost of 30 passes the default minimum of 25; a cost of 24 returns.
        if (event.getExpLevelCost() < minLevel) return;

        // Percent-based rolling probability (Default 20%)
        double pct = cfg.getDouble("acquisition.enchanting-table.chance-percent", 20.0);
        ThreadLocalRandom rnd = ThreadLocalRandom.current();
        // nextDouble is in [0, 1), so with pct 20 the infusion goes ahead when the roll times 100
        // is at most 20, about one time in five; a pct of 100 or more always goes ahead.
        if (rnd.nextDouble() * 100.0 > pct) return;

        // The enchanter and item are captured here and used later by the delayed task.
        Player player = event.getEnchanter();
        ItemStack item = event.getItem();
        if (item == null || item.getType() == Material.AIR) return;

        // A book being enchanted has type BOOK at this point; the table turns it into an enchanted
        // book afterwards, which the delayed task checks for.
        boolean isBook = item.getType() == Material.BOOK;

        List<CustomEnchant> candidates = new ArrayList<>();
        for (CustomEnchant e : TelbeZaPlugin.getEnchantmentList()) {
            if (!e.isObtainableFromEnchantingTable()) continue;
            // For a book every table-obtainable enchantment is a candidate; for other items only
            // those applicable to the material.
            if (isBook || e.isApplicable(item.getType())) {
                candidates.add(e);
            }
        }

        if (candidates.isEmpty()) return;

        // Each candidate is equally likely to be chosen.
        CustomEnchant chosen = candidates.get(rnd.nextInt(candidates.size()));
        // Select a level scale depending on table quality bounds
        int maxRatedLevel = Math.min(chosen.getMaxLevel(), event.getExpLevelCost() >= 30 ? 3 : event.getExpLevelCost() >= 20 ? 2 : 1);
        // The level cap comes from the table cost: 30 or more gives 3, 20 to 29 gives 2, less
        // gives 1, and never above the enchantment's maximum. At cost 27 with a maximum of 5 the
        // level is 1 or 2, each equally likely.
        int selectedLevel = rnd.nextInt(1, maxRatedLevel + 1);

        // Run one tick later, once the vanilla result is in the table inventory
        Bukkit.getScheduler().runTaskLater(TelbeZaPlugin.getInstance(), () -> {
            // The player may have left during the one-tick delay, which ends the task.
            if (!player.isOnline()) return;
            // Nothing happens if the player has closed the table or another inventory is open on
            // top.
            if (player.getOpenInventory().getTopInventory() instanceof org.bukkit.inventory.EnchantingInventory ench) {
                ItemStack current = ench.getItem();
                if (current == null || current.getType() == Material.AIR) return;

                // An enchanted book is replaced by a new custom book, so the vanilla enchantments
                // rolled on it are lost.
                if (current.getType() == Material.ENCHANTED_BOOK) {
                    ench.setItem(chosen.createBook(selectedLevel));
                } else if (chosen.isApplicable(current.getType())) {
                    // Other items keep their vanilla enchantments and get the custom one added in
                    // place; an item no longer applicable is not changed.
                    chosen.applyToItem(current, selectedLevel);
                }

                // Play sweet enchanting tada
                player.playSound(player.getLocation(), Sound.BLOCK_ENCHANTMENT_TABLE_USE, 1.2f, 1.3f);
                player.sendMessage(ItemBuilder.parseText("&d[Glitch-Enc] &7" + SmallFont.toSmallCaps("Your enchanting table infused ") + chosen.getName() + " " + CustomEnchant.toRoman(selectedLevel) + "&7!"));
            }
        }, 1L);
    }

    /**
     * VILLAGER TRADE INFUSE:
     * Inspects newly acquired villager trades with a book result, and swaps the trade
     * for a random custom enchanted book.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onVillagerAcquireTrade(org.bukkit.event.entity.VillagerAcquireTradeEvent event) {
        // Same gate pattern as the enchanting table: feature switch, then a percent roll, default
        // 25.
        FileConfiguration cfg = TelbeZaPlugin.getInstance().getConfig();
        if (!cfg.getBoolean("acquisition.villager-trades.enabled", true)) return;

        double pct = cfg.getDouble("acquisition.villager-trades.chance-percent", 25.0);
        ThreadLocalRandom rnd = ThreadLocalRandom.current();
        // The roll passes when the value times 100 is at most pct.
        if (rnd.nextDouble() * 100.0 > pct) return;

        MerchantRecipe offer = event.getRecipe();
        // A null recipe ends the handler before the result type check.
        if (offer == null) return;

        // Only trades whose result is a book or an enchanted book are swapped; all other trades
        // stay as generated.
        ItemStack result = offer.getResult();
        // Only convert to custom items if the original trade was an Enchanted Book or standard Book!
        if (result.getType() != Material.ENCHANTED_BOOK && result.getType() != Material.BOOK) return;

        // Pick a random enchantment obtainable from villagers
        List<CustomEnchant> candidates = new ArrayList<>();
        for (CustomEnchant e : TelbeZaPlugin.getEnchantmentList()) {
            if (e.isObtainableFromVillagers()) {
                candidates.add(e);
            }
        }
        // With no villager-obtainable enchantment the vanilla trade is kept.
        if (candidates.isEmpty()) return;

        // Candidates are equally likely, and the level is uniform from 1 to the enchantment's
        // maximum.
        CustomEnchant chosen = candidates.get(rnd.nextInt(candidates.size()));
        // Generate uniform level value on scale range!
        int selectedLevel = rnd.nextInt(1, chosen.getMaxLevel() + 1);

        // Build custom 3D book offering
        ItemStack customOffer = chosen.createBook(selectedLevel);

        // Dynamic price gain scale based on book level (Emerald prices scales proportionately!)
        int minEmeralds = cfg.getInt("acquisition.villager-trades.min-emeralds", 20);
        // min-emeralds must not exceed max-emeralds, as Math.clamp throws when its lower bound is
        // above its upper bound.
        int maxEmeralds = cfg.getInt("acquisition.villager-trades.max-emeralds", 64);
        // The price starts at the minimum plus 10 per level and is held within the bounds. With 20
        // and 64, level 3 costs 50 and level 5 would be 70, held to 64.
        int costCount = Math.clamp(minEmeralds + (selectedLevel * 10), minEmeralds, maxEmeralds);

        // The new recipe starts with 0 uses, keeps the old trade's XP reward, villager XP and
        // price multiplier, and falls back to 4 maximum uses when the old value was not positive.
        MerchantRecipe customRecipe = new MerchantRecipe(
                customOffer, 0,
                offer.getMaxUses() > 0 ? offer.getMaxUses() : 4,
                offer.hasExperienceReward(),
                offer.getVillagerExperience(),
                offer.getPriceMultiplier()
        );
        // Only the emeralds and one plain book are required; the old trade's ingredients are
        // dropped.
        customRecipe.addIngredient(new ItemStack(Material.EMERALD, costCount));
        // The second ingredient is a single book.
        customRecipe.addIngredient(new ItemStack(Material.BOOK, 1));

        // The swapped recipe replaces the one the villager was about to learn.
        event.setRecipe(customRecipe);
    }

    /**
     * LOOT CHEST BOOKS:
     * Listens to generated loot and, by chance, adds a random custom enchanted book to it.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onLootGenerate(LootGenerateEvent event) {
        // Same gate pattern: feature switch and percent roll, default 15.
        FileConfiguration cfg = TelbeZaPlugin.getInstance().getConfig();
        if (!cfg.getBoolean("acquisition.loot-chests.enabled", true)) return;

        // Percent-based rolling probability
        double pct = cfg.getDouble("acquisition.loot-chests.chance-percent", 15.0);
        ThreadLocalRandom rnd = ThreadLocalRandom.current();
        // The roll happens once per generation, so one loot table adds at most one custom book.
        if (rnd.nextDouble() * 100.0 > pct) return;

        List<CustomEnchant> candidates = new ArrayList<>();
        for (CustomEnchant e : TelbeZaPlugin.getEnchantmentList()) {
            if (e.isObtainableFromLootChests()) {
                candidates.add(e);
            }
        }
        // With no loot-obtainable enchantment nothing is added.
        if (candidates.isEmpty()) return;

        CustomEnchant chosen = candidates.get(rnd.nextInt(candidates.size()));
        // The level is uniform from 1 to the chosen enchantment's maximum.
        int selectedLevel = rnd.nextInt(1, chosen.getMaxLevel() + 1);

        ItemStack customBook = chosen.createBook(selectedLevel);
        // The book is added to the generated loot list, next to the normal loot.
        event.getLoot().add(customBook);
    }
}
