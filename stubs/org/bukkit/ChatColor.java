/*
 * Stand-in for the Bukkit API, not the real one: colour code translation.
 */
package org.bukkit;

import java.util.Locale;
import java.util.regex.Pattern;

public final class ChatColor {

    private ChatColor() {
    }

    /**
     * Turns each alternate colour code (such as &c) into the section-sign code that clients show.
     */
    public static String translateAlternateColorCodes(char altColorChar, String textToTranslate) {
        // Skips x, which Bukkit also translates.
        return Pattern.compile(Pattern.quote(String.valueOf(altColorChar)) + "([0-9a-fk-or])", Pattern.CASE_INSENSITIVE)
            .matcher(textToTranslate)
            .replaceAll(match -> "\u00A7" + match.group(1).toLowerCase(Locale.ROOT));
    }
}
