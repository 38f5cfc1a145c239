// Stand-in (stubs/) for Bukkit's Server: the console, the players online, the plug-ins and their commands.
package org.bukkit;

import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.command.*;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class Server {

  public final List<JavaPlugin> plugins = new ArrayList<>();
  public final Map<String, Player> online = new ConcurrentHashMap<>();
  private final ConsoleCommandSender console = new ConsoleCommandSender();

  public ConsoleCommandSender getConsoleSender() {
    return console;
  }

  public Collection<? extends Player> getOnlinePlayers() {
    return online.values();
  }

  // split on single spaces as Bukkit does: two spaces give an empty argument
  public void dispatchCommand(CommandSender sender, String line) {
    String[] words = line.split(" ");
    for (JavaPlugin plugin : plugins) {
      PluginCommand command = plugin.getCommand(words[0].toLowerCase());
      if (command != null) {
        command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        return;
      }
    }
    sender.sendMessage("Unknown command");
  }
}
