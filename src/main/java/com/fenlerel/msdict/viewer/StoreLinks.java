/*
 * Two store addresses for this app, one as a market-scheme URI and one as a web page.
 */
package com.fenlerel.msdict.viewer;

public class StoreLinks {
    public static final String[] URIS = {"market://details?id=com.fenlerel.msdict.viewer",
            "https://play.google.com/store/apps/details?id=com.fenlerel.msdict.viewer"};
}
