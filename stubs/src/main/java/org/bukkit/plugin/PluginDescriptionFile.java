// Stand-in of Paper 1.21.1's org.bukkit.plugin.PluginDescriptionFile (only what TelbeZa calls); not the real API.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public final class PluginDescriptionFile {
    private final String name;
    private final String main;
    private final String version;
    private final String description;
    private final String apiVersion;
    private final List<String> authors = new ArrayList<>();
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
    private final Map<String, Object> permissions = new LinkedHashMap<>();

    /**
     * A missing field or a non-map document raises IllegalArgumentException here, where Bukkit
     * throws InvalidDescriptionException; the name is neither checked for allowed characters nor
     * has its spaces turned into underscores, both of which Bukkit does.
     */
    public PluginDescriptionFile(InputStream stream) {
        Object loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(stream);
        if (!(loaded instanceof Map<?, ?> map)) throw new IllegalArgumentException("plugin.yml is not a map");
        name = req(map, "name");
        main = req(map, "main");
        version = req(map, "version");
        description = map.get("description") == null ? null : map.get("description").toString();
        apiVersion = map.get("api-version") == null ? null : map.get("api-version").toString();
        if (map.get("author") != null) authors.add(map.get("author").toString());
        if (map.get("authors") instanceof List<?> list) for (Object o : list) authors.add(String.valueOf(o));
        if (map.get("commands") instanceof Map<?, ?> cmds) {
            for (Map.Entry<?, ?> e : cmds.entrySet()) {
                Map<String, Object> props = new LinkedHashMap<>();
                if (e.getValue() instanceof Map<?, ?> p) p.forEach((k, v) -> props.put(String.valueOf(k), v));
                commands.put(String.valueOf(e.getKey()), props);
            }
        }
        if (map.get("permissions") instanceof Map<?, ?> perms) perms.forEach((k, v) -> permissions.put(String.valueOf(k), v));
    }

    private static String req(Map<?, ?> map, String key) {
        Object v = map.get(key);
        if (v == null) throw new IllegalArgumentException(key + " is not defined in plugin.yml");
        return v.toString();
    }

    public String getName() {
        return name;
    }

    public String getMain() {
        return main;
    }

    public String getFullName() {
        return name + " v" + version;
    }

    public Map<String, Map<String, Object>> getCommands() {
        return commands;
    }

    // Stand-in only: the raw 'permissions' section (Bukkit turns it into Permission objects).
    public Map<String, Object> getRawPermissions() {
        return permissions;
    }
}
