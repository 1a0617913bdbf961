// Stand-in of Paper 1.21.1's org.bukkit.command.Command (only what TelbeZa calls); not the real API.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public abstract class Command {
    private final String name;
    private String label;
    private List<String> aliases = new ArrayList<>();
    protected String description = "";
    protected String usageMessage;
    private String permission;
    private String permissionMessage;

    protected Command(String name) {
        this.name = name;
        this.label = name;
        this.usageMessage = "/" + name;
    }

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        List<String> matched = new ArrayList<>();
        if (args.length == 0) return matched;
        String last = args[args.length - 1].toLowerCase(Locale.ROOT);
        // Bukkit's version skips players that a Player sender cannot see; this stub offers every
        // online player whose name starts with the last argument, ignoring case.
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.getName().toLowerCase(Locale.ROOT).startsWith(last)) matched.add(p.getName());
        }
        matched.sort(String.CASE_INSENSITIVE_ORDER);
        return matched;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    public boolean testPermission(CommandSender target) {
        if (testPermissionSilent(target)) return true;
        if (permissionMessage == null) {
            target.sendMessage(Component.text("I'm sorry, but you do not have permission to perform this command. "
                    + "Please contact the server administrators if you believe that this is in error.", NamedTextColor.RED));
        } else if (!permissionMessage.isEmpty()) {
            for (String line : permissionMessage.replace("<permission>", permission).split("\n")) {
                target.sendMessage(LegacyComponentSerializer.legacySection().deserialize(line));
            }
        }
        return false;
    }

    public boolean testPermissionSilent(CommandSender target) {
        if (permission == null || permission.isEmpty()) return true;
        for (String p : permission.split(";")) {
            if (target.hasPermission(p)) return true;
        }
        return false;
    }

    public Command setAliases(List<String> aliases) {
        this.aliases = new ArrayList<>(aliases);
        return this;
    }

    public Command setDescription(String description) {
        this.description = description == null ? "" : description;
        return this;
    }

    public Command setUsage(String usage) {
        this.usageMessage = usage == null ? "" : usage;
        return this;
    }

    public Command setPermissionMessage(String permissionMessage) {
        this.permissionMessage = permissionMessage;
        return this;
    }

    @Override
    public String toString() {
        return getClass().getName() + "(" + name + ")";
    }
}
