// Stand-in (stubs/) for Bukkit's PluginManager: runs each @EventHandler method whose parameter fits the event.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.event.*;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {

  public final Map<Listener, JavaPlugin> listeners = new ConcurrentHashMap<>();

  public void registerEvents(Listener listener, JavaPlugin plugin) {
    listeners.put(listener, plugin);
  }

  public void callEvent(Object event) {
    for (Listener listener : listeners.keySet()) {
      // Only public handlers run, in no set order; Bukkit also runs private ones, ordered by
      // priority.
      for (Method method : listener.getClass().getMethods()) {
        if (method.isAnnotationPresent(EventHandler.class) && method.getParameterTypes()[0].isInstance(event)) {
          try {
            method.invoke(listener, event);
          } catch (ReflectiveOperationException e) {
            e.printStackTrace();
          }
        }
      }
    }
  }
}
