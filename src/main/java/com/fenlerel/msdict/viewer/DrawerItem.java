/*
 * Pairs a drawer id with its label; ArrayAdapter shows toString, which returns the label.
 */
package com.fenlerel.msdict.viewer;

public class DrawerItem {

    private final int id;
    private final String label;

    public DrawerItem(int id, String label) {
        this.id = id;
        this.label = label;
    }

    public int getId() {
        return id;
    }

    @Override
    public String toString() {
        return label;
    }
}
