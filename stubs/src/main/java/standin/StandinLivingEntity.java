// Stand-in server: in-memory LivingEntity (health, damage, death, potion effects) of the Paper stand-in; not the real server.
package standin;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.RayTraceResult;

/**
 * Health with the max-health attribute; damage fires EntityDamage(ByEntity)Event through the plug-in
 * manager; death fires EntityDeathEvent (PlayerDeathEvent for players) and drops the drops. Potion
 * effects run out by the server tick (Bukkit.getCurrentTick), read lazily.
 */
public abstract class StandinLivingEntity extends StandinEntity implements LivingEntity {
    private final Map<Attribute, AttributeInstance> attributes = new EnumMap<>(Attribute.class);
    private double health;
    private double absorption;
    private final double eyeHeight;
    private Player lastPlayerDamager;
    private final Map<PotionEffectType, List<Timed>> effects = new LinkedHashMap<>();
    private boolean ai = true;
    private boolean canPickupItems;
    private boolean removeWhenFarAway = true;
    private boolean gliding;
    private boolean handRaised;
    private int hurtAnimations;
    protected final EntityEquipment equipment = new StandinEquipment();
    protected final List<ItemStack> deathDrops = new ArrayList<>();
    protected int deathExp;

    protected StandinLivingEntity(EntityType type, StandinWorld world, Location loc, double width, double height,
                                  double eyeHeight, double maxHealth, UUID uuid) {
        super(type, world, loc, width, height, uuid);
        this.eyeHeight = eyeHeight;
        attributes.put(Attribute.GENERIC_MAX_HEALTH, new StandinAttributeInstance(Attribute.GENERIC_MAX_HEALTH, maxHealth));
        attributes.put(Attribute.GENERIC_ARMOR, new StandinAttributeInstance(Attribute.GENERIC_ARMOR, 0));
        attributes.put(Attribute.GENERIC_MOVEMENT_SPEED, new StandinAttributeInstance(Attribute.GENERIC_MOVEMENT_SPEED, 0.25));
        this.health = maxHealth;
    }

    protected StandinLivingEntity(EntityType type, StandinWorld world, Location loc, double width, double height,
                                  double eyeHeight, double maxHealth) {
        this(type, world, loc, width, height, eyeHeight, maxHealth, null);
    }

    // ---- health, damage, death ----

    @Override
    public AttributeInstance getAttribute(Attribute attribute) {
        // Only max health, armour and movement speed exist here, so any other attribute gives
        // null, while the server gives each entity type more, such as a zombie's attack damage.
        return attributes.get(attribute);
    }

    @Override
    public double getHealth() {
        return Math.min(health, getMaxHealth());
    }

    @Override
    public void setHealth(double value) {
        double max = getMaxHealth();
        if (value < 0 || value > max) {
            throw new IllegalArgumentException("Health value (" + value + ") must be between 0 and " + max);
        }
        health = value;
        if (value == 0 && !dead) die();
    }

    @Override
    public double getMaxHealth() {
        return attributes.get(Attribute.GENERIC_MAX_HEALTH).getValue();
    }

    @Override
    public double getAbsorptionAmount() { return absorption; }

    @Override
    public void damage(double amount) {
        damage(amount, null);
    }

    @Override
    public void damage(double amount, Entity source) {
        if (source == null) {
            applyDamage(new EntityDamageEvent(this, DamageCause.CUSTOM, amount), null);
        } else {
            DamageCause cause = source instanceof Projectile ? DamageCause.PROJECTILE : DamageCause.ENTITY_ATTACK;
            applyDamage(new EntityDamageByEntityEvent(source, this, cause, amount), source);
        }
    }

    /** Damage of a given cause without a source (fall, void, hot floor...), as the server would deal it. */
    public EntityDamageEvent hurt(DamageCause cause, double amount) {
        EntityDamageEvent event = new EntityDamageEvent(this, cause, amount);
        applyDamage(event, null);
        return event;
    }

    /** True when this entity ignores damage of that cause without any event (creative players). */
    protected boolean isImmuneTo(DamageCause cause) {
        return false;
    }

    private void applyDamage(EntityDamageEvent event, Entity source) {
        // Unlike vanilla, there are no invulnerability ticks after a hit, so every call deals its
        // full damage.
        if (isDead() || isImmuneTo(event.getCause())) return;
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return;
        Player attacker = source instanceof Player p ? p
                : source instanceof Projectile proj && proj.getShooter() instanceof Player shooter ? shooter : null;
        if (attacker != null) lastPlayerDamager = attacker;
        // Final damage comes straight from the event, with no armour, Resistance or enchantment
        // protection taken off as the server would; only absorption is subtracted.
        double amount = Math.max(0, event.getFinalDamage());
        double absorbed = Math.min(absorption, amount);
        absorption -= absorbed;
        amount -= absorbed;
        hurtAnimations++;
        health = Math.max(0, getHealth() - amount);
        if (health <= 0) die();
    }

    @Override
    public Player getKiller() {
        // The last player who hurt this entity stays its killer for good here, while vanilla drops
        // that credit after about five seconds without a hit.
        return lastPlayerDamager;
    }

    /** Builds the death event; players build a PlayerDeathEvent. */
    protected EntityDeathEvent createDeathEvent(List<ItemStack> drops) {
        return new EntityDeathEvent(this, drops, lastPlayerDamager != null ? deathExp : 0);
    }

    /** What happens after an uncancelled death event: drops fall, experience spawns, the body goes. */
    protected void afterDeath(EntityDeathEvent event) {
        Location at = getLocation();
        for (ItemStack drop : event.getDrops()) {
            if (drop != null && drop.getType() != Material.AIR) world.dropItemNaturally(at, drop);
        }
        int exp = event.getDroppedExp();
        // All the experience goes into one orb, where vanilla splits it over several orbs.
        if (exp > 0) world.spawn(at, ExperienceOrb.class, orb -> orb.setExperience(exp));
        // The body is removed at once, without the death animation vanilla plays for about a
        // second before removal.
        world.removeEntity(this);
    }

    protected void die() {
        if (dead) return;
        dead = true;
        health = 0;
        List<ItemStack> drops = new ArrayList<>();
        for (ItemStack drop : deathDrops) drops.add(drop.clone());
        EntityDeathEvent event = createDeathEvent(drops);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            dead = false;
            health = Math.min(1.0, getMaxHealth());
            return;
        }
        afterDeath(event);
    }

    @Override
    public void playHurtAnimation(float yaw) {
        hurtAnimations++;
    }

    // ---- eyes and ray traces ----

    public double getEyeHeight() { return eyeHeight; }

    @Override
    public Location getEyeLocation() {
        return getLocation().add(0, getEyeHeight(), 0);
    }

    @Override
    public RayTraceResult rayTraceBlocks(double maxDistance) {
        return rayTraceBlocks(maxDistance, FluidCollisionMode.NEVER);
    }

    @Override
    public RayTraceResult rayTraceBlocks(double maxDistance, FluidCollisionMode mode) {
        Location eye = getEyeLocation();
        return world.rayTraceBlocks(eye, eye.getDirection(), maxDistance, mode);
    }

    @Override
    public Block getTargetBlockExact(int maxDistance) {
        RayTraceResult result = rayTraceBlocks(maxDistance, FluidCollisionMode.NEVER);
        return result == null ? null : result.getHitBlock();
    }

    // ---- potion effects ----

    /** An effect with the server tick it ends at (Integer.MAX_VALUE when infinite). */
    private record Timed(PotionEffect effect, int end) {
    }

    private int now() {
        return Bukkit.getCurrentTick();
    }

    /** The effects of a type still running: the strongest is active, weaker longer ones wait hidden (as vanilla). */
    private List<Timed> running(PotionEffectType type) {
        List<Timed> list = effects.get(type);
        if (list == null) return List.of();
        int now = now();
        list.removeIf(t -> t.end() <= now);
        if (list.isEmpty()) {
            effects.remove(type);
            if (type == PotionEffectType.ABSORPTION) absorption = 0;
            return List.of();
        }
        return list;
    }

    @Override
    public boolean addPotionEffect(PotionEffect effect) {
        PotionEffectType type = effect.getType();
        int end = effect.isInfinite() ? Integer.MAX_VALUE : now() + effect.getDuration();
        List<Timed> list = new ArrayList<>(running(type));
        for (Timed t : list) {
            if (t.effect().getAmplifier() >= effect.getAmplifier() && t.end() >= end) return false;
        }
        list.removeIf(t -> t.effect().getAmplifier() <= effect.getAmplifier() && t.end() <= end);
        list.add(new Timed(effect, end));
        list.sort((a, b) -> b.effect().getAmplifier() - a.effect().getAmplifier());
        effects.put(type, list);
        if (type == PotionEffectType.ABSORPTION && list.get(0).effect() == effect) {
            absorption = Math.max(absorption, 4.0 * (effect.getAmplifier() + 1));
        }
        return true;
    }

    @Override
    public void removePotionEffect(PotionEffectType type) {
        effects.remove(type);
        if (type == PotionEffectType.ABSORPTION) absorption = 0;
    }

    @Override
    public PotionEffect getPotionEffect(PotionEffectType type) {
        List<Timed> list = running(type);
        if (list.isEmpty()) return null;
        Timed active = list.get(0);
        return active.end() == Integer.MAX_VALUE ? active.effect() : active.effect().withDuration(active.end() - now());
    }

    @Override
    public boolean hasPotionEffect(PotionEffectType type) {
        return getPotionEffect(type) != null;
    }

    protected void clearPotionEffects() {
        for (PotionEffectType type : new ArrayList<>(effects.keySet())) removePotionEffect(type);
    }

    // ---- flags ----

    @Override
    public boolean hasAI() { return ai; }

    @Override
    public void setAI(boolean ai) { this.ai = ai; }

    @Override
    public EntityEquipment getEquipment() { return equipment; }

    @Override
    public void setCanPickupItems(boolean pickup) { this.canPickupItems = pickup; }

    @Override
    public void setRemoveWhenFarAway(boolean remove) { this.removeWhenFarAway = remove; }

    @Override
    public boolean isClimbing() {
        String block = feetBlock().name();
        // A name test stands in for the climbable block tag, so an open trapdoor above a ladder,
        // which vanilla counts as climbable, is not climbable here.
        return block.contains("LADDER") || block.contains("VINE") || block.contains("SCAFFOLDING");
    }

    @Override
    public boolean isGliding() { return gliding; }

    @Override
    public boolean isHandRaised() { return handRaised; }
}
