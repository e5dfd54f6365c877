// Stand-in for the host program's com.zentaria.util.classes.RowHeader (the host is not part of this project).
package com.zentaria.util.classes;

/** A property annotation: the header text of a table's rows. */
public class RowHeader {

    private String text;

    public RowHeader setText(String text) {
        this.text = text;
        return this;
    }
}
