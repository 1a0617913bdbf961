// Stand-in of Paper 1.21.1's org.bukkit.command.CommandSender (only what TelbeZa calls); not the real API.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

// Bukkit's gets isOp from ServerOperator and hasPermission from Permissible; the stand-in declares them here.
// Messages arrive through Audience.sendMessage(Component).
public interface CommandSender extends Audience {
    boolean isOp();

    boolean hasPermission(String name);
}
