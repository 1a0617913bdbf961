// Stand-in of Paper 1.21.1's org.bukkit.configuration.file.FileConfiguration (only what TelbeZa calls); not the real API.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.InvalidConfigurationException;

// Bukkit's sits under MemoryConfiguration/MemorySection; the stand-in keeps the tree of values here.
// Paths use '.' between sections; getX(path, def) falls back to def, getX(path) to the defaults.
public abstract class FileConfiguration {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private FileConfiguration defaults;

    public abstract void loadFromString(String contents) throws InvalidConfigurationException;

    public void load(File file) throws IOException, InvalidConfigurationException {
        loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
    }

    public void load(Reader reader) throws IOException, InvalidConfigurationException {
        // Bukkit's version reads line by line, ends every line with '\n' and closes the reader;
        // this stub passes the text on unchanged and leaves the reader open.
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[4096];
        for (int n; (n = reader.read(buf)) > 0; ) sb.append(buf, 0, n);
        loadFromString(sb.toString());
    }

    public void setDefaults(FileConfiguration defaults) {
        this.defaults = defaults;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> section(String path, boolean create) {
        Map<String, Object> cur = map;
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = cur.get(parts[i]);
            // Any Map value counts as a section here, so a Map stored with set is walked into by
            // later paths, whereas Bukkit walks only ConfigurationSection values and returns the
            // default otherwise.
            if (!(next instanceof Map)) {
                if (!create) return null;
                next = new LinkedHashMap<String, Object>();
                cur.put(parts[i], next);
            }
            cur = (Map<String, Object>) next;
        }
        return cur;
    }

    private static String leaf(String path) {
        return path.substring(path.lastIndexOf('.') + 1);
    }

    public Object get(String path) {
        return get(path, defaults == null ? null : defaults.get(path));
    }

    public Object get(String path, Object def) {
        Map<String, Object> sec = section(path, false);
        Object val = sec == null ? null : sec.get(leaf(path));
        return val == null ? def : val;
    }

    public void set(String path, Object value) {
        if (value == null) {
            Map<String, Object> sec = section(path, false);
            if (sec != null) sec.remove(leaf(path));
        } else {
            section(path, true).put(leaf(path), value);
        }
    }

    public String getString(String path, String def) {
        Object val = get(path, def);
        return val == null ? def : val.toString();
    }

    public int getInt(String path) {
        Object def = defaults == null ? null : defaults.get(path);
        return getInt(path, def instanceof Number n ? n.intValue() : 0);
    }

    public int getInt(String path, int def) {
        Object val = get(path, def);
        return val instanceof Number n ? n.intValue() : def;
    }

    public double getDouble(String path) {
        Object def = defaults == null ? null : defaults.get(path);
        return getDouble(path, def instanceof Number n ? n.doubleValue() : 0.0);
    }

    public double getDouble(String path, double def) {
        Object val = get(path, def);
        return val instanceof Number n ? n.doubleValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        Object val = get(path, def);
        return val instanceof Boolean b ? b : def;
    }
}
