// Stand-in for the Bukkit/Paper API (not the real one).
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/** Values live in nested maps (a dotted path walks them); unset keys answer from the defaults. */
public abstract class FileConfiguration {
    Map<String, Object> root = new LinkedHashMap<>();
    private final Map<String, Object> defaults = new LinkedHashMap<>();
    final YamlConfigurationOptions options = new YamlConfigurationOptions();

    static Map<String, Object> section(Map<?, ?> map) {
        Map<String, Object> out = new LinkedHashMap<>();
        map.forEach((k, v) -> out.put(String.valueOf(k), v instanceof Map<?, ?> m ? section(m) : v));
        return out;
    }

    private static Object find(Map<String, Object> map, String path) {
        Object o = map;
        for (String key : path.split("\\.")) {
            if (!(o instanceof Map<?, ?> m)) return null;
            o = m.get(key);
        }
        return o;
    }

    @SuppressWarnings("unchecked")
    private static void put(Map<String, Object> map, String path, Object value) {
        String[] keys = path.split("\\.");
        for (int i = 0; i < keys.length - 1; i++) {
            Object o = map.get(keys[i]);
            if (!(o instanceof Map)) {
                if (value == null) return;
                map.put(keys[i], o = new LinkedHashMap<String, Object>());
            }
            map = (Map<String, Object>) o;
        }
        String last = keys[keys.length - 1];
        if (value == null) map.remove(last);
        else map.put(last, value instanceof Map<?, ?> m ? section(m) : value);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> merge(Map<String, Object> into, Map<String, Object> from) {
        from.forEach((k, v) -> {
            if (into.get(k) instanceof Map<?, ?> a && v instanceof Map<?, ?> b) merge((Map<String, Object>) a, (Map<String, Object>) b);
            else into.put(k, v);
        });
        return into;
    }

    private synchronized Object get(String path) {
        Object v = find(root, path);
        return v != null ? v : find(defaults, path);
    }

    /**
     * Unlike Bukkit, where these getters with a fallback argument return that fallback for a path
     * missing from the file, values added with addDefault answer first here.
     */
    public int getInt(String path, int def) { return get(path) instanceof Number n ? n.intValue() : def; }
    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean b ? b : def; }
    public double getDouble(String path, double def) { return get(path) instanceof Number n ? n.doubleValue() : def; }
    public String getString(String path) { return getString(path, null); }

    public String getString(String path, String def) {
        Object v = get(path);
        return v == null || v instanceof Map || v instanceof List ? def : String.valueOf(v);
    }

    /**
     * Entries that are maps or lists become strings here, whereas Bukkit keeps only strings and
     * primitive wrappers.
     */
    public List<String> getStringList(String path) {
        return get(path) instanceof List<?> l
                ? l.stream().filter(Objects::nonNull).map(String::valueOf).collect(Collectors.toList()) : new ArrayList<>();
    }

    public synchronized void set(String path, Object value) { put(root, path, value); }
    /**
     * Defaults never count here, while Bukkit's isSet also counts them when copyDefaults is on.
     */
    public synchronized boolean isSet(String path) { return find(root, path) != null; }
    public synchronized void addDefault(String path, Object value) { put(defaults, path, value); }

    public void save(File file) throws IOException {
        StringBuilder text = new StringBuilder();
        synchronized (this) {
            if (options.header != null) {
                for (String line : options.header.split("\n", -1)) text.append("# ").append(line).append('\n');
                text.append('\n');
            }
            Map<String, Object> out = options.copyDefaults ? merge(section(defaults), root) : root;
            DumperOptions o = new DumperOptions();
            o.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
            o.setAllowUnicode(true);
            o.setWidth(4096);
            if (!out.isEmpty()) text.append(new Yaml(o).dump(out));
        }
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null) Files.createDirectories(dir.toPath());
        Files.writeString(file.toPath(), text, StandardCharsets.UTF_8);
    }
}
