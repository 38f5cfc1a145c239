// Stand-in (stubs/) for Bukkit's CommandSender.
package org.bukkit.command;

/**
 * Unlike Bukkit's CommandSender, this has no name, no server and no Permissible parent.
 */
public interface CommandSender {

  void sendMessage(String message);

  default void sendMessage(String[] messages) {
    for (String message : messages) {
      sendMessage(message);
    }
  }

  boolean hasPermission(String name);
}
