// Stand-in for the host program's com.zentaria.nativeutil.properties.AnnotationFactory (the host is not part of this project).
package com.zentaria.nativeutil.properties;

/** Makes annotation holders. */
public class AnnotationFactory {
    private static final AnnotationEditor EMPTY = new AnnotationEditor();

    public static AnnotationEditor create() {
        return new AnnotationEditor();
    }

    /** A view with no annotations. */
    public static AnnotationView empty() {
        return EMPTY;
    }
}
