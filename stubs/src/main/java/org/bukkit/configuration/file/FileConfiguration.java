// Stand-in (stubs/) for Bukkit's FileConfiguration: YAML through SnakeYAML, dotted paths, defaults beneath the file's values.
package org.bukkit.configuration.file;

import java.io.*;
import java.net.URL;
import java.nio.file.Files;
import java.util.*;
import org.yaml.snakeyaml.*;

public class FileConfiguration {

  private final Map<String, Object> values;
  private final Map<String, Object> defaults;
  private final Options options = new Options();

  public FileConfiguration(Map<String, Object> values, Map<String, Object> defaults) {
    this.values = values;
    this.defaults = defaults;
  }

  // no file or an empty one: an empty map
  public static Map<String, Object> load(URL url) {
    try (InputStream in = url == null ? InputStream.nullInputStream() : url.openStream()) {
      Map<String, Object> map = new Yaml().load(in);
      return map == null ? new LinkedHashMap<>() : map;
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private static Object find(Object node, String path) {
    for (String key : path.split("\\.")) {
      node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
    }
    return node;
  }

  private Object get(String path) {
    Object value = find(values, path);
    return value != null ? value : find(defaults, path);
  }

  public String getString(String path) {
    return Objects.toString(get(path), null);
  }

  public boolean isString(String path) {
    return get(path) instanceof String;
  }

  public int getInt(String path) {
    return get(path) instanceof Number number ? number.intValue() : 0;
  }

  public boolean getBoolean(String path) {
    return Boolean.TRUE.equals(get(path));
  }

  public List<?> getList(String path) {
    return get(path) instanceof List<?> list ? list : null;
  }

  /**
   * A missing list makes this throw NullPointerException, where Bukkit gives an empty list; here
   * every item becomes text, where Bukkit keeps only strings and primitive wrappers.
   */
  public List<String> getStringList(String path) {
    return getList(path).stream().map(String::valueOf).toList();
  }

  public Options options() {
    return options;
  }

  /**
   * Unlike Bukkit's save, this makes no parent folders, so a missing folder throws.
   */
  public void save(File file) {
    if (options.copyDefaults) {
      copy(defaults, values);
    }
    DumperOptions dumper = new DumperOptions();
    dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
    try {
      Files.writeString(file.toPath(), new Yaml(dumper).dump(values));
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  @SuppressWarnings("unchecked")
  private static void copy(Map<String, Object> from, Map<String, Object> into) {
    from.forEach((key, value) -> {
      Object old = into.putIfAbsent(key, value);
      if (old instanceof Map && value instanceof Map) {
        copy((Map<String, Object>) value, (Map<String, Object>) old);
      }
    });
  }

  public static class Options {

    private boolean copyDefaults;

    public Options copyDefaults(boolean value) {
      copyDefaults = value;
      return this;
    }
  }
}
