// Stand-in (stubs/) for Bukkit's ConsoleCommandSender: prints what it is sent and holds every permission.
package org.bukkit.command;

public class ConsoleCommandSender implements CommandSender {

  public void sendMessage(String message) {
    System.out.println(message);
  }

  public boolean hasPermission(String name) {
    return true;
  }
}
