/*
 * Static helpers used by the command path and by Main's startup probing. reworkArgs normalizes
 * command arguments. translateWithDetection detects the source language with a given key, then
 * calls a translation link with q, target and source parameters and returns the raw response body.
 * check and isLinkDosentWork test a link, with or without a key, by translating a fixed word into
 * English and requiring exactly "Hey".
 */
package evvotor.translator;

import com.detectlanguage.DetectLanguage;
import com.detectlanguage.errors.APIError;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Objects;

public class StaticTranslator {

  /**
   * Drops empty arguments left by repeated spaces, trims the rest and lower-cases only the first
   * one kept, e.g. ["EN", "", " hi "] gives ["en", "hi"].
   */
  protected static String[] reworkArgs(String[] args) {
    ArrayList<String> result = new ArrayList<>();
    for (String arg : args) {
      if (!Objects.equals(arg, "")) result.add(result.isEmpty() ? arg.trim().toLowerCase() : arg.trim());
    }
    return result.toArray(new String[0]);
  }

  // returns "!" when the detected source language equals the target language
  protected static String translateWithDetection(String text, String langTo, String link, String apikey) throws IOException {
    // This sets the library-wide key, the same global that Main.reloadApis changes.
    DetectLanguage.apiKey = apikey;
    // If detection throws, langFrom stays empty and is sent as an empty source parameter.
    String langFrom = "";
    try {
      langFrom = DetectLanguage.simpleDetect(text);
    } catch (APIError ignored) {
    }
    if (Objects.equals(langFrom, langTo)) {
      return "!";
    }
    // Only the text is URL-encoded as UTF-8; the language codes are appended as they are.
    HttpURLConnection con = (HttpURLConnection) new URL(link + "?q=" + URLEncoder.encode(text, "UTF-8") + "&target=" + langTo +
      "&source=" + langFrom).openConnection();
    StringBuilder response = new StringBuilder();
    con.setRequestProperty("User-Agent", "Mozilla/5.0");
    BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
    String line;
    while (null != (line = in.readLine())) {
      response.append(line);
    }
    in.close();
    return response.toString();
  }

  protected static boolean check(String link, String apikey) {
    boolean re = false;
    if (link != null && apikey != null && !link.equals("") && !apikey.equals("")) {
      try {
        // Requires both the expected translation and a non-null key status; any IOException or
        // APIError yields false.
        re = Objects.equals(translateWithDetection("Привет", "en", link, apikey), "Hey") && DetectLanguage.getStatus() != null;
      } catch (IOException | APIError ignored) {
      }
    }
    return re;
  }

  // translates a known Russian word and checks for the expected English result
  protected static boolean isLinkDosentWork(String link) {
    StringBuilder response = new StringBuilder();
    try {
      String langFrom = "ru";
      HttpURLConnection con = (HttpURLConnection) new URL(link + "?q=" + URLEncoder.encode("Привет", "UTF-8") + "&target=en" +
        "&source=" + langFrom).openConnection();
      con.setRequestProperty("User-Agent", "Mozilla/5.0");
      BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
      String line;
      while (null != (line = in.readLine())) {
        response.append(line);
      }
      in.close();
    } catch (IOException ignored) {
    }
    // Any IOException leaves the response empty, so the link counts as not working.
    return !response.toString().equals("Hey");
  }
}
