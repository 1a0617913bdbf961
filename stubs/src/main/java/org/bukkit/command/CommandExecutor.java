// Stand-in of Paper 1.21.1's org.bukkit.command.CommandExecutor (only what TelbeZa calls); not the real API.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
