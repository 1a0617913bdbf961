// Stand-in of Vault's net.milkbowl.vault.economy.EconomyResponse (only what TelbeZa's VaultHook needs); not the real API.
package net.milkbowl.vault.economy;

public class EconomyResponse {
}
