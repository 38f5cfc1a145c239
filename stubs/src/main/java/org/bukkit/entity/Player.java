// Stand-in (stubs/) for Bukkit's Player: an op holds every permission, others none.
package org.bukkit.entity;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;

public class Player implements CommandSender {

  private final String name;
  public boolean op;

  public Player(String name) {
    this.name = name;
  }

  /**
   * Printed to the console, where Bukkit sends it to the player's client.
   */
  public void sendMessage(String message) {
    System.out.println("[" + name + "] " + message);
  }

  public boolean hasPermission(String permission) {
    return op;
  }

  public void chat(String message) {
    if (message.startsWith("/")) {
      Bukkit.server.dispatchCommand(this, message.substring(1));
    } else {
      System.out.println("<" + name + "> " + message);
    }
  }
}
