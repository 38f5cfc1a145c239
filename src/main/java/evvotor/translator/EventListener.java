package evvotor.translator;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public class EventListener implements Listener {

  // tells an admin who joins of an update found and not yet installed, as the update task tells those online
  @EventHandler
  public void onJoin(PlayerJoinEvent event) {
    Main m = Main.getInstance();
    if (event.getPlayer().hasPermission("tra.admin") && m.getIsUpdateFound() && m.notUpdated()) {
      m.send(event.getPlayer(), "messages.updates.update_found");
    }
  }
}
