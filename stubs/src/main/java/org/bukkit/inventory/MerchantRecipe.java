// Stand-in of Paper 1.21.1's org.bukkit.inventory.MerchantRecipe (only what TelbeZa calls, plus getters for tests); not the real API.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;

public class MerchantRecipe {

    private final ItemStack result;
    private final List<ItemStack> ingredients = new ArrayList<>();
    private final int uses;
    private final int maxUses;
    private final boolean experienceReward;
    private final int villagerExperience;
    private final float priceMultiplier;

    public MerchantRecipe(ItemStack result, int maxUses) {
        this(result, 0, maxUses, false, 0, 0f);
    }

    public MerchantRecipe(ItemStack result, int uses, int maxUses, boolean experienceReward, int villagerExperience, float priceMultiplier) {
        this.result = result.clone();
        this.uses = uses;
        this.maxUses = maxUses;
        this.experienceReward = experienceReward;
        this.villagerExperience = villagerExperience;
        this.priceMultiplier = priceMultiplier;
    }

    public ItemStack getResult() { return result; }

    public void addIngredient(ItemStack item) {
        if (ingredients.size() >= 2) throw new IllegalArgumentException("A merchant recipe has at most two ingredients");
        ingredients.add(item.clone());
    }

    public List<ItemStack> getIngredients() {
        List<ItemStack> copy = new ArrayList<>();
        for (ItemStack i : ingredients) copy.add(i.clone());
        return copy;
    }

    public int getUses() { return uses; }
    public int getMaxUses() { return maxUses; }
    public boolean hasExperienceReward() { return experienceReward; }
    public int getVillagerExperience() { return villagerExperience; }
    public float getPriceMultiplier() { return priceMultiplier; }
}
