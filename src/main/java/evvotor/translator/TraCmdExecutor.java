/*
 * Handles /tra. onCommand runs each call in an asynchronous task, normalizes the arguments with
 * reworkArgs and dispatches on their count and first word. Zero or one argument goes to
 * oneArgument (help, ahelp, reload, check, update). "update y|n" confirms a download through
 * Main.update, and "check link key" tests a link with StaticTranslator.check. A two-letter
 * language code followed by text is translated. All shared state lives in Main and is read through
 * m.
 */
package evvotor.translator;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;

public class TraCmdExecutor implements CommandExecutor {

  /**
   * Taken when the executor is built in onEnable, after Main.instance is set; each onEnable run
   * creates a new executor.
   */
  private final Main m = Main.getInstance();
  /**
   * Assigned inside the async task and also used by the NullPointerException handler.
   */
  ConsoleCommandSender console;

  void oneArgument(CommandSender sender, String argument) {
    boolean hasPerm = sender.hasPermission("tra.admin");
    switch (argument) {
      case "reload":
        if (hasPerm) {
          m.customReloadConfig();
          m.send(sender, "messages.reloaded");
        } else m.send(sender, "messages.noPerms");
        break;

      case "help":
        // Colour codes are converted line by line and the lines are sent as one batch.
        Object[] helpObject = m.getConfig().getStringList("messages.help").toArray();
        String[] help = new String[helpObject.length];
        for (int i = 0; i < helpObject.length; i++) {
          help[i] = ((String) helpObject[i]).replace("&", "§");
        }
        sender.sendMessage(help);
        break;

      case "ahelp":
        if (hasPerm) {
          Object[] ahelpObject = m.getConfig().getStringList("messages.adminHelp").toArray();
          String[] ahelp = new String[ahelpObject.length];
          for (int i = 0; i < ahelpObject.length; i++) {
            ahelp[i] = ((String) ahelpObject[i]).replace("&", "§");
          }
          sender.sendMessage(ahelp);
        } else m.send(sender, "messages.noPerms");
        break;

      case "check":
        if (hasPerm) {
          m.send(sender, "messages.check_help");
        } else m.send(sender, "messages.noPerms");
        break;

      case "update":
        if (hasPerm) {
          // If already updated, the sender is told so. If an update was found, they get the
          // confirm help. Otherwise the version is fetched now and, if newer, recorded through
          // updateFound.
          if (m.notUpdated()) {
            if (!m.getIsUpdateFound()) {
              if (this.m.updateVersionFromSpigot() > Float.parseFloat(this.m.getDescription().getVersion())) {
                m.updateFound(sender);
              } else m.send(sender, "messages.updates.no_updates");
            } else m.send(sender, "messages.updates.update_help");
          } else m.send(sender, "messages.updates.updated");
        } else m.send(sender, "messages.noPerms");
        break;

      default:
        m.send(sender, "messages.notCorrect");
        if (hasPerm && m.getConfig().isString("messages.admin_tip")) {
          m.send(sender, "messages.admin_tip");
        }
        break;
    }
  }

  @Override
  public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
    try {
      Bukkit.getScheduler().runTaskAsynchronously(m, () -> {
        String prefix = m.getPrefix();
        // More than 127 arguments is refused, so the count fits in the byte used below.
        if (args.length > Byte.MAX_VALUE) {
          sender.sendMessage("§cYou get mad!?");
        } else {
          String[] arguments = StaticTranslator.reworkArgs(args);
          byte length = (byte) arguments.length;
          console = this.m.getServer().getConsoleSender();
          boolean hasPerm = sender.hasPermission("tra.admin");
          if (length < 2) {
            if (length == 0) {
              oneArgument(sender, "help");
            } else {
              oneArgument(sender, arguments[0]);
            }
            return;
          }
          // Any one-character second argument confirms the download, but only y or Y also shuts
          // the server down afterwards.
          if (hasPerm && arguments[0].equals("update") && m.notUpdated() && m.getIsUpdateFound() && length == 2 &&
            arguments[1].length() == 1) {
            m.update(sender, (arguments[1].equalsIgnoreCase("y")));
            return;
          } else {
            if (hasPerm && arguments[0].equals("check")) {
              if (length == 3) {
                try {
                  // Parsing to URL and URI only checks the syntax; the link must also start with
                  // the Apps Script host and pass check.
                  new URL(arguments[1]).toURI();
                  if (arguments[1].startsWith("https://script.google.com") && StaticTranslator.check(arguments[1], arguments[2])) {
                    sender.sendMessage("§2It works!");
                  } else {
                    sender.sendMessage("§cIt not works(");
                  }
                } catch (MalformedURLException | URISyntaxException exception) {
                  sender.sendMessage("§cUrl is not correct");
                }
              } else m.send(sender, "messages.check_help");
              return;
            }
            // A two-character first argument is taken as the target language, e.g. "/tra de hello
            // world" translates "hello world" to "de".
            if (arguments[0].length() == 2) {
              if (m.isWorks()) {
                // once more after the broken links are dropped
                for (byte tries = 0; tries < 2 && m.isWorks(); tries++) {
                  StringBuilder buffer = new StringBuilder();
                  // Joins arguments 1 through length-1 with single spaces.
                  for (byte i = 1; i < length - 1; i++) {
                    buffer.append(arguments[i] + " ");
                  }
                  buffer.append(arguments[length - 1]);

                  String tra = buffer.toString();
                  // Text outside the configured length range breaks out of the loop and falls
                  // through to the length error message.
                  if (tra.length() > m.getMaxMessageLength() || tra.length() < m.getMinMessageLength()) break;

                  try {
                    List<?> links = m.getLinks();
                    HashMap<Double, String> apis = m.getApis();
                    // random link, and the API key with the fewest used requests
                    tra = StaticTranslator.translateWithDetection(tra, arguments[0], (String) links.get(new Random().nextInt(links.size())),
                      apis.get(Collections.min(apis.keySet())));
                    if (tra.equals("!")) {
                      m.send(sender, "messages.same_languages");
                      return;
                    }
                    // Only responses of at most 100 characters are treated as a translation.
                    if (tra.length() < 101) {
                      if (m.getConfig().getBoolean("settings.windows_server")) {
                        // When the flag is set, the text is encoded as Windows-1251 bytes and
                        // those bytes are decoded as UTF-8.
                        tra = new String(tra.getBytes("Windows-1251"), StandardCharsets.UTF_8);
                      }
                      if (sender instanceof Player) {
                        ((Player) sender).chat(prefix + tra);
                      } else {
                        console.sendMessage(prefix + tra);
                      }
                      // Re-reads each key's request count, so the next translation picks the
                      // least-used key.
                      m.reloadApis(false);
                      return;
                    } else {
                      // an overly long response means the link returned an error page
                      m.reloadLinks(false);
                    }
                  } catch (IOException ignored) {
                  }
                }
                // Reached after a length break, two failed tries, or isWorks turning false after
                // the links are reloaded.
                m.send(sender, "messages.message_length_error");
                return;
              } else sender.sendMessage("§c[Tra] Translator plugin is configured incorrectly!");
            }
          }
          // Reached for two or more arguments that match no form, or when the plugin is not
          // configured correctly.
          m.send(sender, "messages.notCorrect");
          if (hasPerm && m.getConfig().isString("messages.admin_tip")) {
            m.send(sender, "messages.admin_tip");
          }
        }
      });
    } catch (NullPointerException exception) {
      exception.printStackTrace();
      this.console.sendMessage("§c[Tra] config.yml is not correct, trying to reloading");
      m.customReloadConfig();
    }
    return true;
  }
}
