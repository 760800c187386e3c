/*
 * Splits a link once into an optional letters-only scheme, a path and a raw query string, and
 * keeps the original text for toString; nothing is decoded.
 */
package com.fenlerel.msdict.engine.html.links;

/** A link: [scheme:]path[?k=v&k=v]. */
public class Link {
    private final String text;
    private final String scheme;
    private final String path;
    private final String params;

    private Link(String s) {
        text = s;
        int q = s.indexOf('?');
        String head = q < 0 ? s : s.substring(0, q);
        params = q < 0 ? "" : s.substring(q + 1);
        int colon = head.indexOf(':');
        int slash = head.indexOf('/');
        // A scheme needs only letters before the first colon, and that colon must come before any
        // slash: "dict:abc" gives scheme "dict", but "en/a:b" and "1x:y" stay whole paths.
        if (colon > 0 && (slash < 0 || colon < slash) && head.substring(0, colon).matches("[A-Za-z]+")) {
            scheme = head.substring(0, colon);
            path = head.substring(colon + 1);
        } else {
            scheme = null;
            path = head;
        }
    }

    public static Link parse(String s) {
        return new Link(s);
    }

    public String getScheme() {
        return scheme;
    }

    public String getPath() {
        return path;
    }

    public String getParam(String name) {
        // The first matching name wins; an empty query never matches, so the result is null.
        for (String p : params.split("&")) {
            if (p.startsWith(name + "=")) {
                return p.substring(name.length() + 1);
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return text;
    }
}
