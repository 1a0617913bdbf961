// Stand-in of Paper 1.21.1's org.bukkit.configuration.file.YamlConfiguration (only what TelbeZa calls); not the real API.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends FileConfiguration {

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object loaded;
        try {
            // SafeConstructor yields only plain YAML types, so serialized objects come back as
            // maps and comments are dropped, unlike Bukkit, which rebuilds
            // ConfigurationSerializable objects and keeps comments.
            loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(contents);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException("Invalid YAML", e);
        }
        map.clear();
        if (loaded == null) return;
        if (!(loaded instanceof Map<?, ?> top)) throw new InvalidConfigurationException("Top level is not a Map.");
        map.putAll(copy(top));
    }

    private static Map<String, Object> copy(Map<?, ?> in) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<?, ?> e : in.entrySet()) {
            Object v = e.getValue();
            // Nested maps are stored as copied maps, whereas Bukkit turns them into configuration
            // sections.
            out.put(String.valueOf(e.getKey()), v instanceof Map<?, ?> m ? copy(m) : v);
        }
        return out;
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException | java.nio.file.NoSuchFileException ignored) {
            // a missing file gives an empty configuration, as in Bukkit
        } catch (IOException | InvalidConfigurationException e) {
            Logger.getLogger("Minecraft").log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException e) {
            Logger.getLogger("Minecraft").log(Level.SEVERE, "Cannot load configuration from stream", e);
        }
        return config;
    }
}
