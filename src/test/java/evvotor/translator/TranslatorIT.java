/*
 * Each test gets two fresh processes: first a web StandIn offering version 2.0 and the built jar,
 * then a server StandIn running that jar, with a config.yml only when restart is given one. Tests
 * type console lines, where "Name: text" speaks as that player, and await replies. await resumes
 * after its last match, so texts must be listed in the order they are printed. restart closes both
 * processes and builds new StandIn objects, so the search through the output starts over.
 */
package evvotor.translator;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.*;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.*;

// each job on the stand-in server, beside the web stand-in
class TranslatorIT {

  static final String JAR = "target/translator_v1.0.jar";
  static final String PREFIX = "§6[Tra] §r";
  static final String FOUND = PREFIX + "§aUpdate found: /tra update";
  static final String LINK = "https://script.google.com/macros/s/a1/exec";
  static final String CONFIG = "settings:\n  detectLanguageAPIKEYs: [key1]\n  google_apps_script_links: ['" + LINK + "']\n";
  StandIn web;
  StandIn server;

  @BeforeEach
  void start() throws Exception {
    restart("2.0", JAR, null);
  }

  /**
   * The web process starts first because StandIn.web returns only after it prints listening, so
   * the server's start checks find it answering.
   */
  void restart(String version, String jar, String config) throws Exception {
    if (server != null) {
      stop();
    }
    web = StandIn.web(version, jar);
    server = StandIn.server(config);
  }

  @AfterEach
  void stop() throws Exception {
    server.close();
    web.close();
  }

  @Test
  void startChecksEachLinkAndKey() throws Exception {
    server.await(PREFIX + "LINKS:", PREFIX + "APIS:", "§4Translator plugin is configured incorrectly!");
    // Turns [key1] into [key1, nokey] and adds a second link whose path matches no route of Web,
    // so each list shows one entry that works and one that doesn't.
    restart("2.0", JAR, CONFIG.replace("1]", "1, nokey]").replace("']", "', 'https://script.google.com/x']"));
    server.await("[ §r" + LINK + " §4] §2works", "[ §rhttps://script.google.com/x §4] doesn't work",
      "[ §rkey1 §4] §2works", "[ §rnokey §4] doesn't work");
    // One working link and one working key suffice: three seconds later the configuration error
    // must still be absent.
    Thread.sleep(3000);
    assertFalse(server.out().contains("configured incorrectly"));
  }

  @Test
  void helpWithNoWordAndWithHelp() throws Exception {
    server.type("tra", "§6/tra help");
    server.type("tra help", "§6/tra help");
  }

  @Test
  void adminHelpForAdminsOnly() throws Exception {
    server.type("tra ahelp", "§6/tra reload");
    server.type("Steve: /tra ahelp", "[Steve] " + PREFIX + "§cNo permission");
  }

  @Test
  void reloadSavesTheDefaults() throws Exception {
    server.type("tra reload", PREFIX + "§aReloaded");
    Path config = server.dir.resolve("plugins/Translator/config.yml");
    assertEquals(Files.readString(Path.of("src/main/resources/config.yml")), Files.readString(config));
    // Editing the Reloaded message in the file and reloading again shows the new text, so reload
    // rereads config.yml.
    Files.writeString(config, Files.readString(config).replace("Reloaded", "Done"));
    server.type("tra reload", PREFIX + "§aDone");
  }

  @Test
  void unknownWordTipsAdminsOnly() throws Exception {
    server.type("Steve: /tra foo", "[Steve] " + PREFIX + "§cUnknown command");
    server.type("tra foo", PREFIX + "§cUnknown command", PREFIX + "§eAdmins: /tra ahelp");
    // Checked only after the console's tip appeared; lines run one at a time on the server's main
    // thread, so Steve's reply was already printed.
    assertFalse(server.out().contains("[Steve] " + PREFIX + "§eAdmins"));
  }

  @Test
  void translation() throws Exception {
    server.type("tra en hello", "§c[Tra] Translator plugin is configured incorrectly!");
    restart("2.0", JAR, CONFIG + "  max_message_length: 120\n");
    // The two spaces give an empty argument, and awaiting Hey world with one space requires the
    // plug-in to skip it; the capital comes from Web keeping the source word's capital.
    server.type("tra en Привет  мир", PREFIX + "Hey world");
    server.type("Steve: /tra en привет", "<Steve> " + PREFIX + "hey");
    server.type("tra ru привет", PREFIX + "§cSame languages");
    server.type("tra en" + " привет".repeat(20), PREFIX + "§cToo long or too short");
    server.type("tra en" + " hello".repeat(20), PREFIX + "§cToo long or too short");
  }

  @Test
  void check() throws Exception {
    server.type("tra check", PREFIX + "§e/tra check <link> <key>");
    server.type("tra check " + LINK + " key1", "§2It works!");
    server.type("tra check " + LINK + " nokey", "§cIt not works(");
    server.type("tra check https://example.org/macros/s/a1/exec key1", "§cIt not works(");
    server.type("tra check notaurl key1", "§cUrl is not correct");
  }

  @Test
  void updateYesInstallsAndStops() throws Exception {
    server.type("tra update", FOUND);
    server.type("tra update", PREFIX + "§e/tra update y|n");
    server.type("tra update y", "§2[Tra] Download is OK");
    // Answering y must end the server process within 20 seconds; the new jar must hold the bytes
    // Web served from JAR, and the old jar must be gone.
    assertTrue(server.process.waitFor(20, TimeUnit.SECONDS));
    assertArrayEquals(Files.readAllBytes(Path.of(JAR)), Files.readAllBytes(server.dir.resolve("plugins/translator_v2.0.jar")));
    assertFalse(Files.exists(server.dir.resolve("plugins/translator_v1.0.jar")));
  }

  @Test
  void updateNoInstallsOnly() throws Exception {
    server.type("tra update", FOUND);
    server.type("tra update n", "§2[Tra] Download is OK", PREFIX + "§aRestart the server");
  }

  @Test
  void noUpdateOrNoDownload() throws Exception {
    restart("1.0", JAR, null);
    server.type("tra update", PREFIX + "§aNo updates");
    // A jar path that is not a file makes Web answer the download with 404, while it still reports
    // 2.0.
    restart("2.0", "none", null);
    server.type("tra update", FOUND);
    server.type("tra update y", "§c[Tra] Download failed!");
  }

  @Test
  void updateTaskTellsConsoleAndAdminsOnline() throws Exception {
    restart("2.0", JAR, CONFIG + "  time_between_checks_for_updates: 1\n");
    server.type("op Alex");
    // Alex joins on his first line, so he is online when the update task runs; the FOUND that
    // starts a new line is the console's copy, and the one after [Alex] is his.
    server.type("Alex: hi", "<Alex> hi", "\n" + FOUND, "[Alex] " + FOUND);
  }

  @Test
  void adminWhoJoinsIsToldOfTheUpdate() throws Exception {
    server.type("tra reload", PREFIX + "§aReloaded");
    server.type("tra update", FOUND);
    server.type("op Bob");
    server.type("Bob: hi", "[Bob] " + FOUND);
    server.type("Steve: hi", "<Steve> hi");
    assertFalse(server.out().contains("[Steve]") || server.out().contains("[Bob] " + FOUND + "\n[Bob]"));
  }
}
