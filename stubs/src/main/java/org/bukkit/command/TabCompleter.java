// Stand-in of Paper 1.21.1's org.bukkit.command.TabCompleter (only what TelbeZa calls); not the real API.
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args);
}
