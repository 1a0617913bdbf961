// Stand-in of Vault's net.milkbowl.vault.economy.Economy (only what TelbeZa's VaultHook calls); not the real API.
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

public interface Economy {
    double getBalance(OfflinePlayer player);

    EconomyResponse withdrawPlayer(OfflinePlayer player, double amount);

    String format(double amount);
}
