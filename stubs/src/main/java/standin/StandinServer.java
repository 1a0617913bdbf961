// Stand-in server: StandinServer of the in-memory Paper stand-in; not the real server.
package standin;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.command.CommandException;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

// The in-memory server: loads the plug-in from the plugin.yml on the class path, keeps worlds, online players,
// commands and permission defaults, and advances time only when tick(n) is called. No threads.
public class StandinServer implements Server {
    private static StandinServer current;

    private final StandinWorld defaultWorld;
    private final List<StandinWorld> worlds = new ArrayList<>();
    private final List<StandinPlayer> online = new ArrayList<>();
    private final StandinPluginManager pluginManager = new StandinPluginManager(this);
    private final StandinScheduler scheduler = new StandinScheduler(this);
    private final StandinServicesManager servicesManager = new StandinServicesManager();
    private final StandinConsole console = new StandinConsole(this);
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, Perm> permissions = new LinkedHashMap<>();
    private final List<String> log = new ArrayList<>();
    private final List<Throwable> errors = new ArrayList<>();
    private int currentTick;
    private boolean echoLog;

    private record Perm(String defaultValue, Map<String, Boolean> children) {
    }

    public StandinServer() {
        defaultWorld = new StandinWorld("world");
        worlds.add(defaultWorld);
        current = this;
        Bukkit.setServer(this);
    }

    public static StandinServer get() {
        return current;
    }

    public static String plain(Component component) {
        return component == null ? "" : PlainTextComponentSerializer.plainText().serialize(component);
    }

    // ---- plug-in loading ----

    /** Loads the plug-in described by the plugin.yml on the class path, with the given data folder, and enables it. */
    public JavaPlugin loadPlugin(File dataFolder) {
        byte[] yml;
        try (InputStream in = StandinServer.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IllegalStateException("No plugin.yml on the class path");
            yml = in.readAllBytes();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read plugin.yml", e);
        }
        PluginDescriptionFile description = new PluginDescriptionFile(new ByteArrayInputStream(yml));
        JavaPlugin plugin;
        try {
            Class<?> main = Class.forName(description.getMain());
            plugin = (JavaPlugin) main.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new IllegalStateException("Cannot create main class " + description.getMain(), e);
        }
        plugin.init(this, description, dataFolder, createLogger(description.getName()));
        registerCommands(plugin, description);
        registerPermissions(description.getRawPermissions());
        plugins.add(plugin);
        pluginManager.addPlugin(plugin);
        plugin.onLoad();
        plugin.getLogger().info("Enabling " + description.getFullName());
        try {
            plugin.setEnabled(true);
        } catch (Throwable ex) {
            // Bukkit logs this and disables the plug-in; the stand-in also fails the caller so a test cannot miss it.
            error("Error occurred while enabling " + description.getFullName(), ex);
            disable(plugin);
            throw new IllegalStateException("Error occurred while enabling " + description.getFullName(), ex);
        }
        return plugin;
    }

    /** Disables every plug-in (onDisable), last loaded first. */
    public void shutdown() {
        for (int i = plugins.size() - 1; i >= 0; i--) {
            JavaPlugin plugin = plugins.get(i);
            if (!plugin.isEnabled()) continue;
            plugin.getLogger().info("Disabling " + plugin.getDescription().getFullName());
            disable(plugin);
        }
    }

    private void disable(JavaPlugin plugin) {
        try {
            plugin.setEnabled(false);
        } catch (Throwable ex) {
            error("Error occurred while disabling " + plugin.getDescription().getFullName(), ex);
        }
        scheduler.cancelTasks(plugin);
        servicesManager.unregisterAll(plugin);
        pluginManager.removePlugin(plugin);
    }

    private void registerCommands(JavaPlugin plugin, PluginDescriptionFile description) {
        String prefix = description.getName().toLowerCase(Locale.ROOT) + ":";
        for (Map.Entry<String, Map<String, Object>> e : description.getCommands().entrySet()) {
            String name = e.getKey().toLowerCase(Locale.ROOT);
            Map<String, Object> props = e.getValue();
            PluginCommand cmd = new PluginCommand(e.getKey(), plugin);
            if (props.get("description") != null) cmd.setDescription(props.get("description").toString());
            if (props.get("usage") != null) cmd.setUsage(props.get("usage").toString());
            if (props.get("permission") != null) cmd.setPermission(props.get("permission").toString());
            if (props.get("permission-message") != null) cmd.setPermissionMessage(props.get("permission-message").toString());
            List<String> aliases = new ArrayList<>();
            Object a = props.get("aliases");
            if (a instanceof List<?> list) for (Object o : list) aliases.add(String.valueOf(o).toLowerCase(Locale.ROOT));
            else if (a != null) aliases.add(a.toString().toLowerCase(Locale.ROOT));
            cmd.setAliases(aliases);
            commands.putIfAbsent(name, cmd);
            commands.put(prefix + name, cmd);
            for (String alias : aliases) {
                commands.putIfAbsent(alias, cmd);
                commands.put(prefix + alias, cmd);
            }
        }
    }

    private void registerPermissions(Map<String, Object> raw) {
        for (Map.Entry<String, Object> e : raw.entrySet()) registerPermission(e.getKey(), e.getValue());
    }

    private void registerPermission(String name, Object value) {
        String def = "op";
        Map<String, Boolean> children = new LinkedHashMap<>();
        if (value instanceof Map<?, ?> props) {
            if (props.get("default") != null) def = props.get("default").toString();
            Object ch = props.get("children");
            if (ch instanceof Map<?, ?> map) {
                for (Map.Entry<?, ?> c : map.entrySet()) {
                    String child = String.valueOf(c.getKey()).toLowerCase(Locale.ROOT);
                    if (c.getValue() instanceof Map<?, ?>) registerPermission(child, c.getValue());
                    children.put(child, !(c.getValue() instanceof Boolean b) || b);
                }
            } else if (ch instanceof List<?> list) {
                for (Object c : list) children.put(String.valueOf(c).toLowerCase(Locale.ROOT), true);
            }
        }
        permissions.putIfAbsent(name.toLowerCase(Locale.ROOT), new Perm(def.toLowerCase(Locale.ROOT).replaceAll("[\\s_]", ""), children));
    }

    private static boolean applies(String def, boolean op) {
        return switch (def) {
            case "true" -> true;
            case "false" -> false;
            case "!op", "notop", "!operator", "notoperator", "!admin", "notadmin" -> !op;
            // Any unrecognised default value counts as op in this stub. Bukkit instead rejects
            // such a value with an IllegalArgumentException when it loads the permission from
            // plugin.yml.
            default -> op;
        };
    }

    /**
     * Whether a player with no explicit setting for this node has it, from the plugin.yml permissions: every permission
     * whose default applies grants itself and its children (false children negate); an unknown node is op-only.
     */
    public boolean defaultPermission(String node, boolean op) {
        String name = node.toLowerCase(Locale.ROOT);
        Map<String, Boolean> granted = new LinkedHashMap<>();
        for (Map.Entry<String, Perm> e : permissions.entrySet()) {
            if (applies(e.getValue().defaultValue(), op)) {
                granted.put(e.getKey(), true);
                grantChildren(e.getValue().children(), false, granted);
            }
        }
        if (granted.containsKey(name)) return granted.get(name);
        Perm perm = permissions.get(name);
        return perm == null ? op : applies(perm.defaultValue(), op);
    }

    private void grantChildren(Map<String, Boolean> children, boolean invert, Map<String, Boolean> granted) {
        for (Map.Entry<String, Boolean> c : children.entrySet()) {
            boolean value = c.getValue() ^ invert;
            if (granted.put(c.getKey(), value) != null) continue;
            Perm perm = permissions.get(c.getKey());
            if (perm != null) grantChildren(perm.children(), !value, granted);
        }
    }

    // ---- logging ----

    private Logger createLogger(String pluginName) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.setLevel(Level.ALL);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                // The tag here is always the plug-in's name, unlike Bukkit's PluginLogger, which
                // uses the plugin.yml prefix when one is set. Only the raw message is kept, so
                // {0}-style parameters on the record are never filled in.
                record(record.getLevel(), "[" + pluginName + "] " + record.getMessage(), record.getThrown());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    private void record(Level level, String message, Throwable thrown) {
        String line = "[" + level.getName() + "] " + message + (thrown == null ? "" : " (" + thrown + ")");
        log.add(line);
        if (echoLog) {
            System.err.println(line);
            if (thrown != null) thrown.printStackTrace();
        }
    }

    void log(Level level, String message) {
        record(level, message, null);
    }

    /** Logs a failure the way Bukkit does (the server goes on) and keeps it for getErrors(). */
    void error(String message, Throwable ex) {
        errors.add(ex);
        record(Level.SEVERE, message, ex);
        if (!echoLog && ex != null) ex.printStackTrace();
    }

    /** Plug-in logger lines and the server's own, as "[LEVEL] [Plugin] message". */
    public List<String> getLog() {
        return log;
    }

    /** Exceptions thrown by event handlers, tasks and commands, which Bukkit would only log. */
    public List<Throwable> getErrors() {
        return errors;
    }

    /** Whether log lines are also printed to standard error (the start turns this on). */
    public void setEchoLog(boolean echo) {
        this.echoLog = echo;
    }

    // ---- time ----

    /** Advances n ticks, running the tasks due at each. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            currentTick++;
            scheduler.runDue(currentTick);
        }
    }

    @Override
    public int getCurrentTick() {
        return currentTick;
    }

    // ---- players and worlds ----

    /** Joins a player at (0.5, 65, 0.5) in the default world and fires PlayerJoinEvent. */
    public StandinPlayer join(String name, boolean op) {
        StandinPlayer player = new StandinPlayer(defaultWorld, new Location(defaultWorld, 0.5, 65, 0.5), name, op);
        defaultWorld.addEntity(player);
        online.add(player);
        // Only PlayerJoinEvent is fired in this stub, whereas a real server fires its login
        // events, such as PlayerLoginEvent, before the join.
        call(new PlayerJoinEvent(player, name + " joined the game"));
        return player;
    }

    /** Closes the player's open inventory, fires PlayerQuitEvent and takes the player out of the world. */
    public void quit(StandinPlayer player) {
        player.closeInventory();
        call(new PlayerQuitEvent(player, player.getName() + " left the game"));
        online.remove(player);
        player.setOnline(false);
        ((StandinWorld) player.getWorld()).removeEntity(player);
    }

    public StandinWorld getDefaultWorld() {
        return defaultWorld;
    }

    /** Adds another empty world (e.g. for a test that needs two). */
    public StandinWorld addWorld(String name) {
        StandinWorld world = new StandinWorld(name);
        worlds.add(world);
        return world;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return Collections.unmodifiableList(new ArrayList<>(online));
    }

    @Override
    public Player getPlayer(UUID id) {
        for (StandinPlayer p : online) {
            if (p.getUniqueId().equals(id)) return p;
        }
        return null;
    }

    @Override
    public Entity getEntity(UUID uuid) {
        for (StandinWorld w : worlds) {
            for (Entity e : w.getEntities()) {
                if (e.getUniqueId().equals(uuid)) return e;
            }
        }
        return null;
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Chests must have a size that is a multiple of 9, between 9 and 54 slots (got " + size + ")");
        }
        return new StandinInventory(owner, size, title);
    }

    // ---- managers ----

    @Override
    public StandinPluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public StandinScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public StandinServicesManager getServicesManager() {
        return servicesManager;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    /** Fires the event through the plug-in's listeners and returns it. */
    public <T extends Event> T call(T event) {
        pluginManager.callEvent(event);
        return event;
    }

    // ---- commands ----

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    /** Runs a command line such as "/telbeza books" (the slash is optional) as the sender; false if unknown. */
    public boolean dispatch(CommandSender sender, String line) {
        String cmdLine = line.startsWith("/") ? line.substring(1) : line;
        String[] parts = cmdLine.split(" ");
        String label = parts.length == 0 ? "" : parts[0].toLowerCase(Locale.ROOT);
        PluginCommand target = label.isEmpty() ? null : commands.get(label);
        if (target == null) {
            sender.sendMessage(Component.text("Unknown command. Type \"/help\" for help."));
            return false;
        }
        try {
            target.execute(sender, label, Arrays.copyOfRange(parts, 1, parts.length));
        } catch (CommandException ex) {
            sender.sendMessage(Component.text("An internal error occurred while attempting to perform this command", NamedTextColor.RED));
            error("Command exception: " + ex.getMessage(), ex.getCause() == null ? ex : ex.getCause());
        }
        return true;
    }

    /** Tab completion of a command line as typed so far; the command name itself when there is no space yet. */
    public List<String> tabComplete(CommandSender sender, String line) {
        boolean slash = line.startsWith("/");
        String cmdLine = slash ? line.substring(1) : line;
        int space = cmdLine.indexOf(' ');
        List<String> out = new ArrayList<>();
        if (space < 0) {
            String prefix = cmdLine.toLowerCase(Locale.ROOT);
            for (Map.Entry<String, PluginCommand> e : commands.entrySet()) {
                if (e.getKey().startsWith(prefix) && e.getValue().testPermissionSilent(sender)) out.add((slash ? "/" : "") + e.getKey());
            }
            Collections.sort(out);
            return out;
        }
        String label = cmdLine.substring(0, space).toLowerCase(Locale.ROOT);
        PluginCommand target = commands.get(label);
        if (target == null || !target.testPermissionSilent(sender)) return out;
        try {
            List<String> completions = target.tabComplete(sender, label, cmdLine.substring(space + 1).split(" ", -1));
            if (completions != null) out.addAll(completions);
        } catch (CommandException ex) {
            error(ex.getMessage(), ex.getCause() == null ? ex : ex.getCause());
        }
        return out;
    }
}
