// Stand-in (stubs/) for Bukkit's JavaPlugin: plugin.yml, and plugins/<name>/config.yml over the jar's config.yml.
package org.bukkit.plugin.java;

import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.util.*;
import org.bukkit.*;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin {

  private final Map<String, Object> yml = FileConfiguration.load(resource("plugin.yml"));
  private final File configFile = new File("plugins/" + yml.get("name") + "/config.yml");
  private final Map<String, PluginCommand> commands = new HashMap<>();
  private FileConfiguration config;

  public Server getServer() {
    return Bukkit.server;
  }

  public PluginDescriptionFile getDescription() {
    return new PluginDescriptionFile(yml);
  }

  public PluginCommand getCommand(String name) {
    // With no commands section this throws NullPointerException, where Bukkit gives null.
    return ((Map<?, ?>) yml.get("commands")).containsKey(name) ? commands.computeIfAbsent(name, n -> new PluginCommand()) : null;
  }

  public FileConfiguration getConfig() {
    if (config == null) {
      reloadConfig();
    }
    return config;
  }

  public void reloadConfig() {
    try {
      URL values = configFile.exists() ? configFile.toURI().toURL() : null;
      config = new FileConfiguration(FileConfiguration.load(values), FileConfiguration.load(resource("config.yml")));
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public void saveDefaultConfig() {
    try {
      configFile.getParentFile().mkdirs();
      if (!configFile.exists()) {
        Files.copy(resource("config.yml").openStream(), configFile.toPath());
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /**
   * A write error is thrown here, where Bukkit's saveConfig only logs it.
   */
  public void saveConfig() {
    getConfig().save(configFile);
  }

  public void onEnable() {
  }

  public void onDisable() {
  }

  private URL resource(String name) {
    return ((URLClassLoader) getClass().getClassLoader()).findResource(name);
  }
}
