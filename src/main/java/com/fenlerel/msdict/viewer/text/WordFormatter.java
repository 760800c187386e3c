/*
 * Strips tags, then a trailing number set off by whitespace; for example, <b>bank</b> 2 becomes
 * bank.
 */
package com.fenlerel.msdict.viewer.text;

public class WordFormatter {
    /** The headword as the search box shows it: no markup, no trailing sense number. */
    public static String format(String word) {
        return word.replaceAll("<[^>]*>", "").replaceAll("\\s+\\d+$", "").trim();
    }
}
