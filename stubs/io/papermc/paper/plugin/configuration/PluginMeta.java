/* Stand-in for the Paper server API: a plain replacement written for this project, doing just what the plug-in calls. */
package io.papermc.paper.plugin.configuration;

import java.util.List;
import java.util.Map;

/** What plugin.yml declares. */
public final class PluginMeta {
    private final Map<String, Object> yaml;

    public PluginMeta(Map<String, Object> yaml) {
        this.yaml = yaml;
    }

    /**
     * A missing key yields the string "null"; Paper rejects such a plugin.yml.
     */
    public String getName() { return String.valueOf(yaml.get("name")); }
    public String getVersion() { return String.valueOf(yaml.get("version")); }
    public String getMainClass() { return String.valueOf(yaml.get("main")); }

    public List<String> getCommandNames() {
        Object commands = yaml.get("commands");
        return commands instanceof Map<?, ?> m ? m.keySet().stream().map(String::valueOf).toList() : List.of();
    }
}
