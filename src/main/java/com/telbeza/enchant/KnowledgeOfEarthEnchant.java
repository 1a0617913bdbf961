package com.telbeza.enchant;

import com.telbeza.util.SmallFont;

import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Knowledge of Earth (Sword Enchant!)
 * - Clears the mob's item drops and converts them into bonus experience.
 * - Bonus experience scales with the enchant level and the weapon's Looting level.
 */
public class KnowledgeOfEarthEnchant extends CustomEnchant {

    private static KnowledgeOfEarthEnchant instance;

    public KnowledgeOfEarthEnchant() {
        super("knowledge_of_earth", "&b" + SmallFont.toSmallCaps("Knowledge of Earth"), "All Swords", 5, 4000.0);
        instance = this;
    }

    public static KnowledgeOfEarthEnchant getInstance() {
        return instance;
    }

    @Override
    public boolean isApplicable(Material material) {
        return material != null && material.name().endsWith("_SWORD");
    }

    @Override
    public int getRequiredXpLevels(int level) {
        // L1: 3 levels, L2: 6, L3: 9, L4: 12, L5: 15
        return level * 3;
    }

    /**
     * The weapon must not be null, because its Looting level is read directly.
     */
    public void handleMobKill(Player player, EntityDeathEvent event, ItemStack weapon, int level) {
        if (level <= 0) return;

        int baseLooting = 0;
        if (weapon.containsEnchantment(Enchantment.LOOTING)) {
            baseLooting = weapon.getEnchantmentLevel(Enchantment.LOOTING);
        }

        // Clear all items dropped by the mob
        int itemsCleared = 0;
        for (ItemStack drop : event.getDrops()) {
            if (drop != null) itemsCleared += drop.getAmount();
        }
        // Drops are counted before the list is cleared; clearing first would give zero bonus.
        event.getDrops().clear();

        // Flat XP per level, plus XP per cleared item scaled by enchant level and Looting
        int baseXp = level * 50;
        // Integer division: Looting 1 keeps the multiplier at 1, while Looting 2 or 3 doubles it.
        // At level 5 with Looting 3, each item gives (20 + 80) * 2 = 200.
        int bonusXp = itemsCleared * ((20 + level * 16) * (1 + baseLooting / 2));
        // Continuing that example with 4 items: vanilla XP + 250 + 800 + 3 * 5 * 40 = vanilla +
        // 1650.
        int totalXp = event.getDroppedExp() + baseXp + bonusXp + baseLooting * level * 40;

        // The total, vanilla XP included, is given straight to the player, so no orbs drop.
        event.setDroppedExp(0);
        player.giveExp(totalXp);

        player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.7f, 1.6f);
        player.getWorld().spawnParticle(Particle.HAPPY_VILLAGER, event.getEntity().getLocation().add(0, 1, 0), 15, 0.5, 0.5, 0.5, 0.15);
    }
}
