// Stand-in of Paper 1.21.1's org.bukkit.command.PluginCommand (only what TelbeZa calls); not the real API.
package org.bukkit.command;

import java.util.List;

import net.kyori.adventure.text.Component;
import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {
    private final Plugin owningPlugin;
    private CommandExecutor executor;
    private TabCompleter completer;

    // Bukkit's is protected (built from plugin.yml inside org.bukkit.command); public for the stand-in server.
    public PluginCommand(String name, Plugin owner) {
        super(name);
        // Bukkit's constructor and setExecutor(null) fall back to the owning plugin as executor;
        // here the executor stays null, so execute yields false and prints the usage, and
        // tabComplete skips the executor step.
        this.owningPlugin = owner;
        this.usageMessage = "";
    }

    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        if (!owningPlugin.isEnabled()) {
            throw new CommandException("Cannot execute command '" + commandLabel + "' in plugin " + owningPlugin.getDescription().getFullName() + " - plugin is disabled.");
        }
        if (!testPermission(sender)) return true;
        boolean success;
        try {
            success = executor != null && executor.onCommand(sender, this, commandLabel, args);
        } catch (Throwable ex) {
            throw new CommandException("Unhandled exception executing command '" + commandLabel + "' in plugin " + owningPlugin.getDescription().getFullName(), ex);
        }
        if (!success && !usageMessage.isEmpty()) {
            for (String line : usageMessage.replace("<command>", commandLabel).split("\n")) {
                sender.sendMessage(Component.text(line));
            }
        }
        return success;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        List<String> completions = null;
        try {
            if (completer != null) completions = completer.onTabComplete(sender, this, alias, args);
            if (completions == null && executor instanceof TabCompleter tc) completions = tc.onTabComplete(sender, this, alias, args);
        } catch (Throwable ex) {
            throw new CommandException("Unhandled exception during tab completion for command '/" + alias + "' in plugin " + owningPlugin.getDescription().getFullName(), ex);
        }
        return completions == null ? super.tabComplete(sender, alias, args) : completions;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public CommandExecutor getExecutor() {
        return executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    public Plugin getPlugin() {
        return owningPlugin;
    }
}
