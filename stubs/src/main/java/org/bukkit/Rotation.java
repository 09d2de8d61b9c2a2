// Stand-in for the Paper server API: the rotation of an item in an item frame.
package org.bukkit;

public enum Rotation { NONE }
