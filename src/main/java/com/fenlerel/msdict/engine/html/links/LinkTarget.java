/*
 * Splits a link path into dictionary id, numeric type, numeric flags and name, and returns null
 * rather than throwing when the path doesn't fit.
 */
package com.fenlerel.msdict.engine.html.links;

/** A link path naming a target: dictId/type/flags/name. */
public class LinkTarget {
    private final String dictId;
    private final int type;
    private final int flags;
    private final String name;

    private LinkTarget(String dictId, int type, int flags, String name) {
        this.dictId = dictId;
        this.type = type;
        this.flags = flags;
        this.name = name;
    }

    public static LinkTarget parse(String path) {
        // Limit 4 keeps further slashes and trailing empties in the name: "en/2/0/a/b" gives name
        // "a/b", "en/1/2/" gives "", and "en/1" gives null.
        String[] p = path.split("/", 4);
        if (p.length < 4) {
            return null;
        }
        try {
            return new LinkTarget(p[0], Integer.parseInt(p[1]), Integer.parseInt(p[2]), p[3]);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public String getDictId() {
        return dictId;
    }

    public int getType() {
        return type;
    }

    public int getFlags() {
        return flags;
    }

    public String getName() {
        return name;
    }
}
