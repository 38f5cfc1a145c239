// Stand-in (stubs/) for a Bukkit server, the host program: loads plugins/*.jar, enables them, runs console lines (README).
package standin;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.regex.*;
import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class Server {

  private static final Pattern PLAYER_LINE = Pattern.compile("(\\w+): (.*)");
  private static final Map<String, Player> players = new HashMap<>();

  public static void main(String[] args) throws Exception {
    File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
    // Plug-ins load in the order listFiles gives them, with no dependency order as Bukkit keeps.
    for (File jar : jars) {
      URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, Server.class.getClassLoader());
      String main = (String) FileConfiguration.load(loader.findResource("plugin.yml")).get("main");
      JavaPlugin plugin = (JavaPlugin) loader.loadClass(main).getConstructor().newInstance();
      Bukkit.server.plugins.add(plugin);
      Bukkit.getScheduler().scheduleSyncDelayedTask(null, plugin::onEnable, 0);
    }
    BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    for (String line; (line = console.readLine()) != null; ) {
      String typed = line;
      Bukkit.getScheduler().scheduleSyncDelayedTask(null, () -> run(typed), 0);
    }
  }

  private static void run(String line) {
    Matcher chat = PLAYER_LINE.matcher(line);
    if (line.equals("stop")) {
      Bukkit.shutdown();
    } else if (line.startsWith("op ")) {
      player(line.substring(3)).op = true;
    } else if (chat.matches()) {
      Player player = player(chat.group(1));
      // A name joins, with a PlayerJoinEvent, on its first line and never quits, unlike players
      // connecting to Bukkit.
      if (Bukkit.server.online.putIfAbsent(chat.group(1), player) == null) {
        Bukkit.getPluginManager().callEvent(new PlayerJoinEvent(player));
      }
      player.chat(chat.group(2));
    } else {
      Bukkit.server.dispatchCommand(Bukkit.server.getConsoleSender(), line.startsWith("/") ? line.substring(1) : line);
    }
  }

  private static Player player(String name) {
    return players.computeIfAbsent(name, Player::new);
  }
}
