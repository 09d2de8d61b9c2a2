/*
 * Translates '&'-prefixed formatting codes into the '§' form the server renders, and builds the
 * prefixed messages and command help sent to any command sender. col is the base step the other
 * helpers call; the color wrappers end with a white reset so text appended after them is not
 * tinted, tell prepends the translated prefix, and help prints a header followed by each help
 * line.
 */
package com.example.imagetopainting;

import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** Centralized, color-safe player-facing text. */
public final class Ui {
    private Ui() {}

    public static final String RAW_PREFIX = "&d&lImage To Painting&f&l>>> ";
    /**
     * Translated once when the class loads, so each tell call reuses the same string.
     */
    public static final String PREFIX = col(RAW_PREFIX);

    /**
     * Walks adjacent character pairs: an '&' followed by a recognized code becomes '§' plus the
     * lowercased code, e.g. "&Bhi" becomes "§bhi"; "&&b" becomes "&§b" because only the second '&'
     * precedes a code. The bound of length - 1 keeps c[i + 1] in range, so a trailing '&' stays
     * literal and an empty string comes back empty.
     */
    public static String col(String s) {
        char[] c = s.toCharArray();
        for (int i = 0; i < c.length - 1; i++) if (c[i] == '&' && isColorCode(c[i + 1])) {
            c[i] = '§';
            c[i + 1] = Character.toLowerCase(c[i + 1]);
        }
        return new String(c);
    }

    /**
     * Membership test against the fixed set of accepted code characters in both cases; indexOf
     * yields -1 for anything else.
     */
    private static boolean isColorCode(char value) {
        return "0123456789AaBbCcDdEeFfKkLlMmNnOoRrXx".indexOf(value) >= 0;
    }

    public static String white(String s) { return col("&f" + s + "&f"); }

    public static String blue(String s) { return col("&b" + s + "&f"); }

    public static String yellow(String s) { return col("&e" + s + "&f"); }

    public static String pink(String s) { return col("&d" + s + "&f"); }
    /**
     * The body is prefixed with &f so it starts white instead of continuing the prefix's styling.
     */
    public static void tell(CommandSender to, String msg) { to.sendMessage(PREFIX + col("&f" + msg)); }

    public static void tellRaw(CommandSender to, String msg) { to.sendMessage(col(msg)); }
    /**
     * ok, warn and err all delegate to tell, so they currently produce identical output.
     */
    public static void ok(CommandSender to, String msg) { tell(to, msg); }
    public static void warn(CommandSender to, String msg) { tell(to, msg); }
    public static void err(CommandSender to, String msg) { tell(to, msg); }

    public static void needPerm(Player p, String perm) { err(p, blue("Missing permission: ") + white(perm)); }

    /**
     * Splits on '|' (escaped because split takes a regex) and shows each alternative in aqua
     * inside white brackets, e.g. "fit|fill" gives "&f<&bfit&f|&bfill&f>"; the result is
     * untranslated and callers pass it through col.
     */
    private static String argument(String name) {
        String[] parts = name.split("\\|");
        StringBuilder sb = new StringBuilder("&f<");
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) sb.append("&f|");
            sb.append("&b").append(parts[i]);
        }
        sb.append("&f>");
        return sb.toString();
    }

    public static void help(Player p) { help(p, 1); }

    /**
     * The header is translated here and again by tellRaw, which changes nothing because col only
     * rewrites '&' sequences; helpLines returns the same list for any page value.
     */
    public static void help(Player p, int page) {
        tellRaw(p, col("&d&lImage To Painting&f&l>>>"));
        for (String line : helpLines(page)) {
            tellRaw(p, line);
        }
    }

    /**
     * Package-private and returns an immutable List.of, so callers cannot add or remove lines.
     */
    static List<String> helpLines(int page) {
        return List.of(
                col("&d/itp &frender " + argument("name") + " " + argument("URL|file") + " " + argument("width") + " " + argument("height") + " " + argument("fit|fill") + " &7[" + argument("quality") + "&7]"),
                col("&d/itp &flist"),
                col("&d/itp &finfo " + argument("name")),
                col("&d/itp &fgive " + argument("name") + " &7[&bfull&7]"),
                col("&d/itp &fgive " + argument("name") + " &frow " + argument("row")),
                col("&d/itp &fgive " + argument("name") + " &fcolumn " + argument("column")),
                col("&d/itp &fplace " + argument("name") + " &fwall"),
                col("&d/itp &fplace " + argument("name") + " &fair " + argument("north|south|east|west") + " &7[" + argument("distance") + "&7]"),
                col("&d/itp &fframe " + argument("name") + " " + argument("north|south|east|west") + " &7[" + argument("distance") + "&7]"),
                col("&d/itp &frebuild " + argument("name") + " &7[" + argument("width") + " " + argument("height") + " &7[" + argument("fit|fill") + "&7]]"),
                col("&d/itp &fquality " + argument("name") + " " + argument("fast|balanced|high|photo")),
                col("&d/itp &frename " + argument("current-name") + " " + argument("new-name")),
                col("&d/itp &fdelete " + argument("name")),
                col("&d/itp &freload"));
    }

    /**
     * Unlike the other wrappers it appends no &f reset, so text following it stays gray.
     */
    public static String gray(String s) { return col("&7" + s); }
}
