// Stand-in (stubs/) for Bukkit's scheduler: a tick is 50 ms; sync tasks run on the server's one main thread.
package org.bukkit.scheduler;

import java.util.Map;
import java.util.concurrent.*;
import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {

  private final ScheduledExecutorService main = Executors.newSingleThreadScheduledExecutor();
  private final Map<Future<?>, JavaPlugin> tasks = new ConcurrentHashMap<>();

  // a task's exception is printed, and a repeating task goes on
  private static Runnable printing(Runnable task) {
    return () -> {
      try {
        task.run();
      } catch (RuntimeException e) {
        e.printStackTrace();
      }
    };
  }

  public void runTaskAsynchronously(JavaPlugin plugin, Runnable task) {
    new Thread(printing(task)).start();
  }

  public void scheduleSyncRepeatingTask(JavaPlugin plugin, Runnable task, long delay, long period) {
    tasks.put(main.scheduleAtFixedRate(printing(task), delay * 50, period * 50, TimeUnit.MILLISECONDS), plugin);
  }

  // the server's own tasks have no plug-in
  public void scheduleSyncDelayedTask(JavaPlugin plugin, Runnable task, long delay) {
    Future<?> future = main.schedule(printing(task), delay * 50, TimeUnit.MILLISECONDS);
    if (plugin != null) {
      tasks.put(future, plugin);
    }
  }

  public void cancelTasks(JavaPlugin plugin) {
    tasks.forEach((future, owner) -> {
      if (owner == plugin) {
        future.cancel(false);
        tasks.remove(future);
      }
    });
  }
}
