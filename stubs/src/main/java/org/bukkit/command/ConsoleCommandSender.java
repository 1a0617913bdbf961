// Stand-in of Paper 1.21.1's org.bukkit.command.ConsoleCommandSender (only what TelbeZa calls); not the real API.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
