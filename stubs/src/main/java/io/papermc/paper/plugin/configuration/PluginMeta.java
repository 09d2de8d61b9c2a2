// Stand-in for the Paper server API: what a plug-in's plugin.yml declares about it.
package io.papermc.paper.plugin.configuration;

public record PluginMeta(String getName, String getVersion) {}
