/*
 * Runs the translator plugin and holds the state that the command executor and StaticTranslator
 * read. onEnable reads the length limits and the prefix from config and probes each configured
 * translation link and DetectLanguage key, keeping only those that respond. It sets isWorks only
 * when both lists are non-empty, then schedules the update check, registers the listener and sets
 * the tra command executor. customReloadConfig cancels tasks, unregisters listeners, clears the
 * message cache and runs onEnable again, so that state is rebuilt rather than duplicated. update
 * writes the new jar to the file chosen when an update was found.
 */
package evvotor.translator;

import com.detectlanguage.DetectLanguage;
import com.detectlanguage.errors.APIError;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.plugin.java.JavaPlugin;

public class Main extends JavaPlugin {

  /**
   * Set at the start of onEnable; getInstance returns null until the plugin has been enabled.
   */
  private static Main instance;
  /**
   * These flags are one-element arrays that the scheduled lambda reads and writes. isUpdated is
   * set after a successful download and isUpdateFound once a newer version is seen;
   * customReloadConfig resets neither.
   */
  private final boolean[] isUpdated = {false};
  private final ConsoleCommandSender console = this.getServer().getConsoleSender();
  private final boolean[] isUpdateFound = {false};
  /**
   * Maps a config path to its message with & already turned into §. send fills it lazily and
   * customReloadConfig clears it so reloaded text is used.
   */
  private final Map<String, String> config = new ConcurrentHashMap<>();
  private File download;
  /**
   * Maps each working key's used-request count to the key, so two keys with equal counts collide
   * and the later put wins.
   */
  private HashMap<Double, String> apis;
  private List<?> links;
  private boolean isWorks;
  private File pluginJarfile;
  private float versionFromSpigot;
  private short maxMessageLength;
  private short minMessageLength;
  private String prefix;

  static Main getInstance() {
    return instance;
  }

  public float getVersionFromSpigot() {
    return versionFromSpigot;
  }

  public short getMaxMessageLength() { return maxMessageLength; }

  public short getMinMessageLength() { return minMessageLength; }

  public String getPrefix() { return prefix; }

  public List<?> getLinks() {
    return links;
  }

  public HashMap<Double, String> getApis() {
    return apis;
  }

  public boolean isWorks() {
    return isWorks;
  }

  public boolean notUpdated() {
    return !isUpdated[0];
  }

  public void updateFound(CommandSender sender) {
    send(sender, "messages.updates.update_found");
    isUpdateFound[0] = true;
    // update writes to this file, so it has to be set here or by the scheduled check before update
    // runs.
    download = new File("plugins" + File.separator + "translator_v" + versionFromSpigot + ".jar" + File.separator);
  }

  public void updated() {
    isUpdated[0] = true;
  }

  public boolean getIsUpdateFound() {
    return isUpdateFound[0];
  }

  @Override
  public void onEnable() {
    instance = this;
    // The cast to short keeps only the low 16 bits of the config value.
    maxMessageLength = (short) getConfig().getInt("settings.max_message_length");
    minMessageLength = (short) getConfig().getInt("settings.min_message_length");
    // § replaces &, and §r resets formatting so colours in the prefix do not bleed into the
    // message that follows.
    prefix = getConfig().getString("messages.plugin_message_prefix").replace("&", "§") + "§r";
    try {
      // This is the jar the plugin is running from; update deletes it after downloading a
      // replacement.
      pluginJarfile = new File(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath());
    } catch (URISyntaxException e) {
      console.sendMessage("§4[Tra] What nonsense? please restart server...");
    }
    // Both reload methods overwrite isWorks on their own, so it is recomputed from both lists
    // straight afterwards.
    reloadLinks(true);
    reloadApis(true);

    isWorks = !links.isEmpty() && !apis.isEmpty();

    // updateTask schedules nothing unless isWorks is true, so it has to run after isWorks is
    // computed.
    updateTask();
    if (!isWorks) {
      // Starts after 50 ticks, then repeats every 60 * 20 = 1200 ticks, about one minute at 20
      // ticks per second.
      Bukkit.getScheduler().scheduleSyncRepeatingTask(this, () -> console.sendMessage("§4Translator plugin is configured incorrectly!"), 50, 60 * 20);
    }
    Bukkit.getPluginManager().registerEvents(new EventListener(), this);
    Objects.requireNonNull(this.getCommand("tra")).setExecutor(new TraCmdExecutor());
  }

  void send(CommandSender sender, String path) {
    if (!config.containsKey(path)) {
      config.put(path, getConfig().getString(path).replace("&", "§"));
    }
    sender.sendMessage(prefix + config.get(path));
  }

  void reloadApis(boolean send) {
    HashMap<Double, String> apis = new HashMap<>();
    List<?> apisFromConfig = getConfig().getList("settings.detectLanguageAPIKEYs");
    if (send) {
      console.sendMessage(prefix + "APIS:");
    }
    // Each key becomes the global DetectLanguage.apiKey before its status is queried; an APIError
    // drops the key. The global key is left as the last one tried.
    for (Object s : apisFromConfig) {
      try {
        DetectLanguage.apiKey = ((String) s);
        // keyed by the number of requests already used with this key
        apis.put((double) DetectLanguage.getStatus().getRequests(), ((String) s));
        if (send) {
          console.sendMessage(prefix + "§4[ §r" + s + " §4] §2works");
        }
      } catch (APIError e) {
        if (send) {
          console.sendMessage(prefix + "§4[ §r" + s + " §4] doesn't work");
        }
      }
    }
    this.apis = apis;
    isWorks = !apis.isEmpty();
  }

  void reloadLinks(boolean send) {
    // Both branches drop the same failing links; send only adds console output for each link.
    links = getConfig().getList("settings.google_apps_script_links");
    if (!send) {
      links.removeIf(n -> StaticTranslator.isLinkDosentWork((String) n));
    } else {
      console.sendMessage(prefix + "LINKS:");
      Iterator<?> i = links.iterator();
      while (i.hasNext()) {
        String next = (String) i.next();
        if (StaticTranslator.isLinkDosentWork(next)) {
          console.sendMessage(prefix + "§4[ §r" + next + " §4] doesn't work");
          i.remove();
        } else {
          console.sendMessage(prefix + "§4[ §r" + next + " §4] §2works");
        }
      }
    }
    // This reflects the links alone; onEnable combines it with the keys.
    isWorks = !links.isEmpty();
  }

  void customReloadConfig() {
    // Clearing tasks and listeners first stops onEnable from adding a second update task, warning
    // task and listener.
    Bukkit.getScheduler().cancelTasks(this);
    HandlerList.unregisterAll(this);
    reloadConfig();
    config.clear();
    // Writes the default config if none exists, then copies any missing default keys into the
    // saved file.
    saveDefaultConfig();
    getConfig().options().copyDefaults(true);
    saveConfig();
    onEnable();
  }

  @Override
  public void onDisable() {
  }

  private void updateTask() {
    if (this.isWorks) {
      Bukkit.getScheduler().scheduleSyncRepeatingTask(this, () -> {
        // Once an update is found, every run announces it to the console and to online players
        // with tra.admin until it is installed. Otherwise it fetches the remote version and
        // compares it as a float, for example 1.6 > 1.5.
        if (isUpdateFound[0] && !isUpdated[0]) {
          send(console, "messages.updates.update_found");
          Collection<? extends Player> online = this.getServer().getOnlinePlayers();
          for (Player player : online) {
            if (player.hasPermission("tra.admin")) {
              send(player, "messages.updates.update_found");
            }
          }
        } else if (!isUpdated[0] && updateVersionFromSpigot() > Float.parseFloat(getDescription().getVersion())) {
          send(console, "messages.updates.update_found");
          isUpdateFound[0] = true;
          download = new File("plugins" + File.separator + "translator_v" + versionFromSpigot + ".jar" + File.separator);
        }
      }, 100, getConfig().getInt("settings.time_between_checks_for_updates") * 20L);
    }
  }

  float updateVersionFromSpigot() {
    // Stays 0 on an IOException, so a failed fetch never beats a positive installed version;
    // versionFromSpigot is set to 0 as well.
    float result = 0;
    try {
      StringBuilder tmp = new StringBuilder();
      final BufferedReader in = new BufferedReader(new InputStreamReader(new URL("https://api.spigotmc.org/legacy/update.php?resource=97555").openStream()));
      String s;
      while ((s = in.readLine()) != null) {
        tmp.append(s);
      }
      in.close();
      // The whole response body is parsed as one number, for example "1.6" gives 1.6f.
      result = (float) Double.parseDouble(tmp.toString());
    } catch (final IOException ignored) {
    }
    versionFromSpigot = result;
    return result;
  }

  void update(CommandSender sender, boolean yn) {
    try {
      String downloadLink = "https://downloads.example/translator.jar";
      ReadableByteChannel rbc = Channels.newChannel(new URL(downloadLink).openStream());
      FileOutputStream fos = new FileOutputStream(download);
      // Copies up to Integer.MAX_VALUE bytes starting at position 0 of the target file.
      fos.getChannel().transferFrom(rbc, 0, Integer.MAX_VALUE);
      fos.close();
      rbc.close();
      // Throwing here routes a missing file to the same "Download failed" message as a network
      // error.
      if (download.exists() && download.isFile()) {
        sender.sendMessage("§2[Tra] Download is OK");
        updated();
        // If the running jar cannot be deleted now, deletion is deferred until the JVM exits.
        if (pluginJarfile.delete()) {
          sender.sendMessage("[Tra] Old jarfile deleted!");
        } else {
          send(sender, "messages.updates.file_is_busy");
          pluginJarfile.deleteOnExit();
        }
        // yn true shuts the server down after 100 ticks (about 5 seconds). Otherwise the message
        // depends on whether the old jar still exists.
        if (yn) {
          send(sender, "messages.updates.server_stopping_in_5sec");
          Bukkit.getScheduler().scheduleSyncDelayedTask(Main.getInstance(), Bukkit::shutdown, 100);
        } else if (pluginJarfile.exists()) {
          send(sender, "messages.updates.don't_reload");
        } else {
          send(sender, "messages.updates.apply");
        }
      } else {
        throw new IOException();
      }
    } catch (IOException x) {
      sender.sendMessage("§c[Tra] Download failed!");
    }
  }
}
