/*
 * Bukkit plugin entry point that wires the enchant system together when the server enables it.
 * onEnable saves the default config, extracts the resource-pack zip if it is missing, starts the
 * pack server and tries to hook Vault. It then creates one instance of each enchant, stores each
 * in a field and in a static registry list, registers two listeners and the "telbeza" command, and
 * starts four repeating main-thread tasks. Other code reaches this object through the static
 * getInstance and the getters, and looks enchants up in the shared list. onDisable stops the pack
 * server and calls cleanup on the enchants that hold state.
 */
package com.telbeza;

import com.telbeza.command.TelbeZaCommand;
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
import com.telbeza.listener.EnchantmentListener;
import com.telbeza.listener.MenuListener;
import com.telbeza.util.PackServer;
import com.telbeza.vault.VaultHook;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.java.JavaPlugin;

public class TelbeZaPlugin extends JavaPlugin {

    /**
     * Assigned as the first step of onEnable, so getInstance returns null until the plugin has
     * been enabled.
     */
    private static TelbeZaPlugin instance;
    // Enchantment Instances
    private static final List<CustomEnchant> ENCHANTMENTS = new ArrayList<>();
    /**
     * Each enchant field holds the single instance built in onEnable and stays null before then.
     * The same object is also added to the static registry list, so a getter and getEnchantById
     * hand out the identical instance.
     */
    private LavaWalkerEnchant lavaWalker;
    private com.telbeza.enchant.LifestealEnchant lifesteal;
    private KnowledgeOfEarthEnchant knowledgeOfEarth;
    private VeinMinerEnchant veinMiner;
    private SonicBlastEnchant sonicBlast;
    private AbyssalSlamEnchant abyssalSlam;
    private BundlePlusEnchant bundlePlus;
    private MeteoriteEnchant meteorite;
    private NaturesBlessingEnchant naturesBlessing;
    private AutoSmeltEnchant autoSmelt;
    private SonicBeamEnchant sonicBeam;
    private WallBreakerEnchant wallBreaker;
    private VoidProtectionEnchant voidProtection;
    private BedrockBreakerEnchant bedrockBreaker;
    private DoubleJumpEnchant doubleJump;
    private NightVisionEnchant nightVision;
    private BerserkEnchant berserk;
    private ShadowCloakEnchant shadowCloak;
    private GravityCrushEnchant gravityCrush;
    private TimeFreezeEnchant timeFreeze;
    private WarpSightEnchant warpSight;
    private SoulExtractionEnchant soulExtraction;
    private BladeStormEnchant bladeStorm;

    @Override
    public void onEnable() {
        // Set before anything else so that any code called later in this method through
        // getInstance already sees this plugin.
        instance = this;
        
        // Save default config
        saveDefaultConfig();

        // Auto-extract default Resource Pack zip if missing
        try {
            java.io.File defaultPack = new java.io.File(getDataFolder(), "TelbeZa_ResourcePack.zip");
            // The zip is extracted only when absent, so a pack file already in the data folder is
            // kept. Passing false to saveResource also stops it replacing an existing file.
            if (!defaultPack.exists()) {
                saveResource("TelbeZa_ResourcePack.zip", false);
            }
        } catch (Exception e) {
            // Any failure here is only logged, so the pack server and the rest of enable still run
            // even if the zip could not be written.
            getLogger().warning("Could not auto-extract TelbeZa_ResourcePack.zip: " + e.getMessage());
        }

        // Start pack server
        PackServer.start(this);

        // Initialize Vault Economy Hook
        if (VaultHook.setupEconomy()) {
            getLogger().info("Successfully hooked into Vault Economy!");
        } else {
            getLogger().info("Vault Economy not detected. Using simulated economy mode for smooth local testing.");
        }

        // Register framework Enchantments
        ENCHANTMENTS.clear();
        // The static list was cleared just above because it outlives a single plugin object.
        // Without the clear, enabling again in the same class loader would leave the old instances
        // in the list next to the new ones.
        lavaWalker = new LavaWalkerEnchant();
        lifesteal = new com.telbeza.enchant.LifestealEnchant();
        knowledgeOfEarth = new KnowledgeOfEarthEnchant();
        veinMiner = new VeinMinerEnchant();
        sonicBlast = new SonicBlastEnchant();
        abyssalSlam = new AbyssalSlamEnchant();
        bundlePlus = new BundlePlusEnchant();
        meteorite = new MeteoriteEnchant();
        naturesBlessing = new NaturesBlessingEnchant();
        autoSmelt = new AutoSmeltEnchant();
        sonicBeam = new SonicBeamEnchant();
        wallBreaker = new WallBreakerEnchant();
        voidProtection = new VoidProtectionEnchant();
        bedrockBreaker = new BedrockBreakerEnchant();
        doubleJump = new DoubleJumpEnchant();
        nightVision = new NightVisionEnchant();
        berserk = new BerserkEnchant();
        shadowCloak = new ShadowCloakEnchant();
        gravityCrush = new GravityCrushEnchant();
        timeFreeze = new TimeFreezeEnchant();
        warpSight = new WarpSightEnchant();
        soulExtraction = new SoulExtractionEnchant();
        bladeStorm = new BladeStormEnchant();

        // Insertion order becomes the order callers see through getEnchantmentList. It is also the
        // search order of getEnchantById, where the first matching id wins.
        ENCHANTMENTS.add(lavaWalker);
        ENCHANTMENTS.add(lifesteal);
        ENCHANTMENTS.add(knowledgeOfEarth);
        ENCHANTMENTS.add(veinMiner);
        ENCHANTMENTS.add(sonicBlast);
        ENCHANTMENTS.add(abyssalSlam);
        ENCHANTMENTS.add(bundlePlus);
        ENCHANTMENTS.add(meteorite);
        ENCHANTMENTS.add(naturesBlessing);
        ENCHANTMENTS.add(autoSmelt);
        ENCHANTMENTS.add(sonicBeam);
        ENCHANTMENTS.add(wallBreaker);
        ENCHANTMENTS.add(voidProtection);
        ENCHANTMENTS.add(bedrockBreaker);
        ENCHANTMENTS.add(doubleJump);
        ENCHANTMENTS.add(nightVision);
        ENCHANTMENTS.add(berserk);
        ENCHANTMENTS.add(shadowCloak);
        ENCHANTMENTS.add(gravityCrush);
        ENCHANTMENTS.add(timeFreeze);
        ENCHANTMENTS.add(warpSight);
        ENCHANTMENTS.add(soulExtraction);
        ENCHANTMENTS.add(bladeStorm);

        // Register Listeners
        getServer().getPluginManager().registerEvents(new MenuListener(), this);
        // Both listeners are registered only after every enchant field is filled, so an event
        // handled through getInstance finds no null enchant.
        getServer().getPluginManager().registerEvents(new EnchantmentListener(), this);

        // Register Command
        TelbeZaCommand cmdTabHandler = new TelbeZaCommand();
        // getCommand returns null when the command is not declared in the plugin description. In
        // that case the command is skipped without an error.
        PluginCommand pluginCommand = getCommand("telbeza");
        if (pluginCommand != null) {
            // One object serves as both executor and tab completer, so both paths share whatever
            // state TelbeZaCommand keeps.
            pluginCommand.setExecutor(cmdTabHandler);
            pluginCommand.setTabCompleter(cmdTabHandler);
        }

        // Refresh glint and visuals of every carried item once per second
        getServer().getScheduler().runTaskTimer(this, () -> {
            // Runs on the main thread every 20 ticks, starting after a 20-tick delay. It passes
            // every non-empty carried item to updateItemGlintAndVisuals, which works on the live
            // stacks in the inventory.
            for (Player player : getServer().getOnlinePlayers()) {
                // Check main inventory
                PlayerInventory inv = player.getInventory();
                // Empty slots come back as null or AIR, so each one is filtered out before the
                // item is passed on.
                for (ItemStack item : inv.getContents()) {
                    if (item != null && item.getType() != org.bukkit.Material.AIR) {
                        CustomEnchant.updateItemGlintAndVisuals(item);
                    }
                }
                
                // Check armor contents
                for (ItemStack item : inv.getArmorContents()) {
                    if (item != null && item.getType() != org.bukkit.Material.AIR) {
                        CustomEnchant.updateItemGlintAndVisuals(item);
                    }
                }
                
                // Check offhand
                ItemStack offHand = inv.getItemInOffHand();
                if (offHand != null && offHand.getType() != org.bukkit.Material.AIR) {
                    CustomEnchant.updateItemGlintAndVisuals(offHand);
                }
            }
        }, 20L, 20L); // 1 second tick interval

        // Particle aura task for players carrying glitch enchants
        org.bukkit.Particle.DustOptions magentaPerk = new org.bukkit.Particle.DustOptions(
                org.bukkit.Color.fromRGB(185, 45, 255), 0.9f); // Magenta violet perk dust
        // Both dust colours are built once outside the task and reused on every run instead of
        // being allocated per particle.
        org.bukkit.Particle.DustOptions cyanPerk = new org.bukkit.Particle.DustOptions(
                org.bukkit.Color.fromRGB(0, 215, 255), 0.9f); // Cyan blue perk dust

        getServer().getScheduler().runTaskTimer(this, () -> {
            for (Player player : getServer().getOnlinePlayers()) {
                // Only equipped items count: the main hand first, then armour, then the off-hand.
                // Each later check is skipped once a match is found, so a player gets at most one
                // particle per run.
                boolean hasGlitchEnchant = false;
                
                // Check main hand
                if (CustomEnchant.hasAnyGlitchEnchant(player.getInventory().getItemInMainHand())) {
                    hasGlitchEnchant = true;
                }
                
                // Check armor slots
                if (!hasGlitchEnchant) {
                    for (ItemStack item : player.getInventory().getArmorContents()) {
                        if (CustomEnchant.hasAnyGlitchEnchant(item)) {
                            hasGlitchEnchant = true;
                            break;
                        }
                    }
                }

                // Check off-hand
                if (!hasGlitchEnchant) {
                    if (CustomEnchant.hasAnyGlitchEnchant(player.getInventory().getItemInOffHand())) {
                        hasGlitchEnchant = true;
                    }
                }

                // If holding an item/wearing armor with a glitch enchant, spawn floating dust
                if (hasGlitchEnchant) {
                    // X and Z fall in [-0.35, 0.35) around the player and Y in [0, 1.7). For
                    // example, a random value of 0.9 gives an X offset of (0.9 - 0.5) * 0.7 =
                    // 0.28.
                    double offsetX = (Math.random() - 0.5) * 0.7;
                    double offsetY = Math.random() * 1.7;
                    double offsetZ = (Math.random() - 0.5) * 0.7;
                    
                    // Choose purple or blue at random
                    org.bukkit.Particle.DustOptions chosen = Math.random() < 0.6 ? magentaPerk : cyanPerk;
                    
                    // Count 1 with zero spread and zero speed places the single particle exactly
                    // at the offset point. getLocation returns a copy, so add does not move the
                    // player.
                    player.getWorld().spawnParticle(
                            org.bukkit.Particle.DUST,
                            player.getLocation().add(offsetX, offsetY, offsetZ),
                            1, 0, 0, 0, 0,
                            chosen
                    );
                }
            }
        }, 6L, 6L); // Every 6 ticks (~0.3s)

        // Initialize safe position tracking for Void Protection
        getServer().getScheduler().runTaskTimer(this, () -> {
            // Every online player's position is offered to Void Protection once per second.
            // Whether a position is kept as safe is decided inside recordSafeLocation.
            if (voidProtection != null) {
                for (Player player : getServer().getOnlinePlayers()) {
                    voidProtection.recordSafeLocation(player);
                }
            }
        }, 20L, 20L);

        // Initialize persistent Night Vision task (heartbeat tick every second)
        getServer().getScheduler().runTaskTimer(this, () -> {
            // tickAll runs once per second for all players, so the effect's length is refreshed on
            // that one-second heartbeat.
            if (nightVision != null) {
                nightVision.tickAll();
            }
        }, 20L, 20L);

        getLogger().info("Glitch-Enc Plugin with Red Aura & Glint Support enabled!");
    }

    /**
     * Each cleanup step only runs if its enchant was created, because onDisable can run after an
     * onEnable that failed partway.
     */
    @Override
    public void onDisable() {
        // Stop pack server
        PackServer.stop();
        
        // Revert any Lava Walker changes
        if (lavaWalker != null) {
            // Undoes the Lava Walker world changes before shutdown, so its changes are not left in
            // the world.
            lavaWalker.revertAll();
        }
        // Clean up Abyssal Slam displays
        AbyssalSlamEnchant.cleanupAllDisplays();
        
        // Clean up Meteorite displays
        MeteoriteEnchant.cleanupAllDisplays();

        // Clean up Blade Storm displays
        BladeStormEnchant.cleanupAllDisplays();
        
        // Shutdown cleanup for enchants holding state
        if (nightVision != null) nightVision.cleanup();
        // Guarded by a null check like the others, because these fields are only set once onEnable
        // reaches the creation step.
        if (timeFreeze != null) timeFreeze.cleanup();
        if (bedrockBreaker != null) bedrockBreaker.cleanup();
        if (soulExtraction != null) soulExtraction.cleanup();
        if (bladeStorm != null) bladeStorm.cleanup();

        getLogger().info("Glitch-Enc Plugin has been safely disabled!");
    }

    // Getters for Enchant instances
    public LavaWalkerEnchant getLavaWalker() {
        // Like every getter here, this returns null until onEnable has run.
        return lavaWalker;
    }

    public KnowledgeOfEarthEnchant getKnowledgeOfEarth() {
        return knowledgeOfEarth;
    }

    public VeinMinerEnchant getVeinMiner() {
        return veinMiner;
    }

    public SonicBlastEnchant getSonicBlast() {
        return sonicBlast;
    }

    public AbyssalSlamEnchant getAbyssalSlam() {
        return abyssalSlam;
    }

    public BundlePlusEnchant getBundlePlus() {
        return bundlePlus;
    }

    public MeteoriteEnchant getMeteorite() {
        return meteorite;
    }

    public NaturesBlessingEnchant getNaturesBlessing() {
        return naturesBlessing;
    }

    public AutoSmeltEnchant getAutoSmelt() {
        return autoSmelt;
    }

    public SonicBeamEnchant getSonicBeam() {
        return sonicBeam;
    }

    public WallBreakerEnchant getWallBreaker() {
        return wallBreaker;
    }

    public VoidProtectionEnchant getVoidProtection() {
        return voidProtection;
    }

    public BedrockBreakerEnchant getBedrockBreaker() {
        return bedrockBreaker;
    }

    public DoubleJumpEnchant getDoubleJump() {
        return doubleJump;
    }

    public NightVisionEnchant getNightVision() {
        return nightVision;
    }

    public BerserkEnchant getBerserk() {
        return berserk;
    }

    public ShadowCloakEnchant getShadowCloak() {
        return shadowCloak;
    }

    public GravityCrushEnchant getGravityCrush() {
        return gravityCrush;
    }

    public TimeFreezeEnchant getTimeFreeze() {
        return timeFreeze;
    }

    public WarpSightEnchant getWarpSight() {
        return warpSight;
    }

    public SoulExtractionEnchant getSoulExtraction() {
        return soulExtraction;
    }

    public BladeStormEnchant getBladeStorm() {
        return bladeStorm;
    }

    public com.telbeza.enchant.LifestealEnchant getLifesteal() {
        return lifesteal;
    }

    /**
     * Walks the registry in insertion order and compares ids ignoring case, so "abc" matches an
     * enchant whose id is "ABC". A null id or an id with no match returns null.
     */
    public CustomEnchant getEnchantById(String id) {
        if (id == null) return null;
        for (CustomEnchant enchant : ENCHANTMENTS) {
            if (enchant.getId().equalsIgnoreCase(id)) {
                return enchant;
            }
        }
        return null;
    }

    /**
     * Returns null before the first onEnable, so callers that run early must handle a missing
     * plugin.
     */
    public static TelbeZaPlugin getInstance() {
        return instance;
    }

    /**
     * Callers get a read-only view of the shared list, not a copy. Any attempt to modify it
     * throws, but it still shows the clear and re-add done by a later onEnable.
     */
    public static List<CustomEnchant> getEnchantmentList() {
        return Collections.unmodifiableList(ENCHANTMENTS);
    }
}
