/*
 * Parses one shelf line into its fields; flags are letters tested by presence.
 */
package com.fenlerel.msdict.viewer;

/**
 * One dictionary of the shelf: a line "id|title|language|company|flags" of assets/shelf.txt.
 */
public class DictionaryInfo {

    public final String title;
    private final String id;
    private final String language;
    private final String company;
    private final String flags;

    public DictionaryInfo(String line) {
        // Limit -1 keeps empty trailing fields, so "en|T|en|C|" gives empty flags; fewer than five
        // fields throws ArrayIndexOutOfBoundsException.
        String[] parts = line.split("\\|", -1);
        id = parts[0];
        title = parts[1];
        language = parts[2];
        company = parts[3];
        flags = parts[4];
    }

    public String getId() {
        return id;
    }

    public String getLanguage() {
        return language;
    }

    public String getCompany() {
        return company;
    }

    public boolean isLocked() {
        // Flags "LF" mark a dictionary as both locked and freemium.
        return flags.contains("L");
    }

    public boolean isFreemium() {
        return flags.contains("F");
    }
}
