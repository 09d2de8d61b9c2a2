// Stand-in for the Paper server API: a three-component vector.
package org.bukkit.util;

public record Vector(double getX, double getY, double getZ) {}
