// Stand-in (stubs/) for Bukkit's PluginDescriptionFile: plugin.yml.
package org.bukkit.plugin;

import java.util.Map;

public class PluginDescriptionFile {

  private final Map<String, Object> yml;

  public PluginDescriptionFile(Map<String, Object> yml) {
    this.yml = yml;
  }

  /**
   * A missing version gives the text null, where Bukkit refuses to load the plug-in.
   */
  public String getVersion() {
    return String.valueOf(yml.get("version"));
  }
}
