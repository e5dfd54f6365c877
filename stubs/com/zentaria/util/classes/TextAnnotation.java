// Stand-in for the host program's com.zentaria.util.classes.TextAnnotation (the host is not part of this project).
package com.zentaria.util.classes;

/** A property annotation: a text shown with the property. */
public class TextAnnotation {

    private String text;

    public TextAnnotation withText(String text) {
        this.text = text;
        return this;
    }
}
