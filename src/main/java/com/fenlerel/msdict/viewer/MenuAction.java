/*
 * Carries one word action as an id, a word and a link. A host that implements Handler gets the
 * first chance to carry it out.
 */
package com.fenlerel.msdict.viewer;

/** An action on a word, offered to the activity before the fragment carries it out. */
public class MenuAction {
    public static final int ADD_FAVORITE = 1;

    public final int id;
    public final String word;
    public final String link;

    public MenuAction(int id, String word, String link) {
        this.id = id;
        this.word = word;
        this.link = link;
    }

    public interface Handler {
        /**
         * True means the action was handled, so the caller skips its own handling.
         */
        boolean handleAction(MenuAction action);
    }
}
