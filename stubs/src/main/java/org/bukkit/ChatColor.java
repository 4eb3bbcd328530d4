// Stand-in for the Bukkit/Paper API (not the real one).
package org.bukkit;

public enum ChatColor {
    /**
     * Only eight colours exist here, while Bukkit's ChatColor also has the others and the
     * formatting codes.
     */
    AQUA('b'), DARK_AQUA('3'), GOLD('6'), GRAY('7'), GREEN('a'), RED('c'), WHITE('f'), YELLOW('e');

    private static final String CODES = "0123456789AaBbCcDdEeFfKkLlMmNnOoRrXx";
    private final char code;

    ChatColor(char code) { this.code = code; }

    @Override
    public String toString() { return "\u00a7" + code; }

    public static String stripColor(String s) {
        return s == null ? null : s.replaceAll("(?i)\u00a7[0-9a-fk-orx]", "");
    }

    public static String translateAlternateColorCodes(char alt, String s) {
        char[] c = s.toCharArray();
        for (int i = 0; i < c.length - 1; i++) {
            if (c[i] == alt && CODES.indexOf(c[i + 1]) >= 0) {
                c[i] = '\u00a7';
                c[i + 1] = Character.toLowerCase(c[i + 1]);
            }
        }
        return new String(c);
    }
}
