// Stand-in (stubs/) for Bukkit's static API: the one server, its scheduler and its plug-in manager.
package org.bukkit;

import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {

  public static final Server server = new Server();
  private static final BukkitScheduler scheduler = new BukkitScheduler();
  private static final PluginManager pluginManager = new PluginManager();

  public static BukkitScheduler getScheduler() {
    return scheduler;
  }

  public static PluginManager getPluginManager() {
    return pluginManager;
  }

  public static void shutdown() {
    for (JavaPlugin plugin : server.plugins) {
      plugin.onDisable();
    }
    System.exit(0);
  }
}
