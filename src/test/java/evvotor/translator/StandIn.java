package evvotor.translator;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;

// the stand-in server with the built plug-in, or the web stand-in, in a fresh folder
class StandIn {

  static final String STUBS = Path.of("stubs").toAbsolutePath() + "/";
  final Path dir;
  final Process process;
  private int seen;

  private StandIn(Path dir, ProcessBuilder builder) throws IOException {
    this.dir = dir;
    process = builder.redirectErrorStream(true).redirectOutput(dir.resolve("out").toFile()).start();
  }

  // config: plugins/Translator/config.yml, or null for none
  static StandIn server(String config) throws IOException {
    Path dir = Files.createDirectories(Path.of("target/it/" + System.nanoTime() + "/plugins/Translator"));
    Files.copy(Path.of(TranslatorIT.JAR), dir.resolveSibling("translator_v1.0.jar"));
    if (config != null) {
      Files.writeString(dir.resolve("config.yml"), config);
    }
    dir = dir.getParent().getParent();
    return new StandIn(dir, new ProcessBuilder("java", "-Dfile.encoding=UTF-8", "-Djdk.net.hosts.file=" + STUBS + "hosts",
      "-Djavax.net.ssl.trustStore=" + STUBS + "stand-in.p12", "-cp", STUBS + "target/bukkit-stand-in.jar", "standin.Server").directory(dir.toFile()));
  }

  // offers this version and jar, with the API keys key1 and key2
  static StandIn web(String version, String jar) throws Exception {
    StandIn web = new StandIn(Files.createDirectories(Path.of("target/it/" + System.nanoTime())),
      new ProcessBuilder("java", "-cp", "stubs/target/bukkit-stand-in.jar", "standin.Web", version, jar, "key1", "key2"));
    web.await("listening");
    return web;
  }

  String out() throws IOException {
    return new String(Files.readAllBytes(dir.resolve("out")), StandardCharsets.UTF_8);
  }

  // types a line, then awaits each text
  void type(String line, String... texts) throws Exception {
    process.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
    process.getOutputStream().flush();
    await(texts);
  }

  // waits for each text in turn, after what the last await found
  void await(String... texts) throws Exception {
    for (String text : texts) {
      int at;
      for (long end = System.currentTimeMillis() + 20000; (at = out().indexOf(text, seen)) < 0; Thread.sleep(50)) {
        assertTrue(System.currentTimeMillis() < end, "no '" + text + "' in:\n" + out());
      }
      seen = at + text.length();
    }
  }

  void close() throws InterruptedException {
    process.destroy();
    process.waitFor();
  }
}
