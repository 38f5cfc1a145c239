// Stand-in (stubs/) for the web hosts the plug-in calls, on ports 80 (HTTP) and 443 (HTTPS): the Detect Language API,
// the Google Apps Script links, Spigot's update check and the download site.
// Run in the project's folder: standin.Web <latest version> <jar to offer> <api key>...
package standin;

import com.sun.net.httpserver.*;
import java.io.IOException;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.*;
import javax.net.ssl.SSLContext;

public class Web {

  private static final Pattern WORD = Pattern.compile("\\p{L}+");
  private static final Map<String, Integer> requests = new ConcurrentHashMap<>();
  private static List<String[]> dictionary;
  private static String[] args;

  public static void main(String[] args) throws Exception {
    Web.args = args;
    for (int i = 2; i < args.length; i++) {
      requests.put(args[i], 0);
    }
    // a header row of language codes, then one word per language a row
    dictionary = Files.readAllLines(Path.of("stubs/dictionary.tsv")).stream().map(line -> line.split("\t")).toList();
    System.setProperty("javax.net.ssl.keyStore", "stubs/stand-in.p12");
    System.setProperty("javax.net.ssl.keyStorePassword", "stand-in");
    HttpsServer https = HttpsServer.create(new InetSocketAddress(443), 0);
    https.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
    for (HttpServer server : List.of(HttpServer.create(new InetSocketAddress(80), 0), https)) {
      server.createContext("/", Web::answer);
      server.start();
    }
    System.out.println("Web stand-in listening on ports 80 and 443");
  }

  private static void answer(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    String query = exchange.getRequestURI().getRawQuery();
    String key = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).replace("Bearer ", "");
    Path jar = Path.of(args[1]);
    int status = 200;
    String text;
    if (path.startsWith("/0.2/") && !requests.containsKey(key)) {
      status = 401;
      text = "{\"error\":{\"message\":\"Invalid API key\"}}";
    } else if (path.equals("/0.2/detect")) {
      int language = detect(param(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "q"));
      requests.merge(key, 1, Integer::sum);
      text = "{\"data\":{\"detections\":[" + (language < 0 ? "" : "{\"language\":\"" + dictionary.get(0)[language] + "\"}") + "]}}";
    } else if (path.equals("/0.2/user/status")) {
      text = "{\"requests\":" + requests.get(key) + "}";
    } else if (path.matches("/macros/s/[^/]+/exec")) {
      text = translate(param(query, "q"), param(query, "source"), param(query, "target"));
    } else if (path.equals("/legacy/update.php") && "97555".equals(param(query, "resource"))) {
      text = args[0];
    } else if (path.equals("/translator.jar") && Files.isRegularFile(jar)) {
      text = null;
    } else {
      status = 404;
      text = "Not found";
    }
    byte[] body = text == null ? Files.readAllBytes(jar) : text.getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(status, body.length);
    exchange.getResponseBody().write(body);
    exchange.close();
  }

  // a field of a query or a form
  private static String param(String form, String name) {
    Matcher field = Pattern.compile("(^|&)" + name + "=([^&]*)").matcher(String.valueOf(form));
    return field.find() ? URLDecoder.decode(field.group(2), StandardCharsets.UTF_8) : null;
  }

  // the dictionary's row that holds the word in this language's column, or null
  private static String[] row(String word, int language) {
    for (String[] row : dictionary.subList(1, dictionary.size())) {
      if (language >= 0 && row[language].equals(word.toLowerCase())) {
        return row;
      }
    }
    return null;
  }

  // the language whose column holds most words of the text, or -1 when none holds any
  private static int detect(String text) {
    int best = -1;
    long most = 0;
    for (int language = 0; language < dictionary.get(0).length; language++) {
      int column = language;
      long hits = WORD.matcher(text).results().filter(word -> row(word.group(), column) != null).count();
      if (hits > most) {
        best = language;
        most = hits;
      }
    }
    return best;
  }

  // word by word; an empty or unknown source is detected, unknown words stay, a capital first letter stays
  private static String translate(String text, String source, String target) {
    List<String> languages = Arrays.asList(dictionary.get(0));
    int from = languages.contains(source) ? languages.indexOf(source) : detect(text);
    int to = languages.indexOf(target);
    return WORD.matcher(text).replaceAll(word -> {
      String[] row = row(word.group(), from);
      String said = row == null || to < 0 ? word.group() : row[to];
      if (Character.isUpperCase(word.group().charAt(0))) {
        said = Character.toUpperCase(said.charAt(0)) + said.substring(1);
      }
      return Matcher.quoteReplacement(said);
    });
  }
}
