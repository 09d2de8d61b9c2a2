// Stand-in for the Paper server API: one registered provider of a service.
package org.bukkit.plugin;

public record RegisteredServiceProvider<T>(T getProvider) {}
