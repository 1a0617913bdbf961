package com.telbeza.vault;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Money for the shop. Vault's economy is used when a plugin provides one; otherwise a simulated
 * economy keeps per-player balances in memory for local testing.
 */
public final class VaultHook {

    // Enough for a few books, but not for every tier of every enchant.
    private static final double SIMULATED_STARTING_BALANCE = 100000.0;

    private static Economy economy;
    private static final Map<UUID, Double> SIMULATED_BALANCES = new ConcurrentHashMap<>();

    private VaultHook() {
    }

    /**
     * True when Vault provides an economy; false means the simulated economy is used.
     */
    public static boolean setupEconomy() {
        // Simulated balances live as long as one enable, as the plug-in's classes do on a server.
        SIMULATED_BALANCES.clear();
        RegisteredServiceProvider<Economy> provider = Bukkit.getServer().getServicesManager().getRegistration(Economy.class);
        economy = provider == null ? null : provider.getProvider();
        return economy != null;
    }

    public static double getBalance(Player player) {
        if (economy != null) return economy.getBalance(player);
        return SIMULATED_BALANCES.getOrDefault(player.getUniqueId(), SIMULATED_STARTING_BALANCE);
    }

    public static boolean hasEnough(Player player, double amount) {
        return getBalance(player) >= amount;
    }

    public static void withdraw(Player player, double amount) {
        if (economy != null) {
            economy.withdrawPlayer(player, amount);
            return;
        }
        SIMULATED_BALANCES.put(player.getUniqueId(), getBalance(player) - amount);
    }

    public static String formatMoney(double amount) {
        if (economy != null) return economy.format(amount);
        return String.format("$%,.2f", amount);
    }
}
