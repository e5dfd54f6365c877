// Stand-in for the host program's com.zentaria.nativeutil.properties.AnnotationView (the host is not part of this project).
package com.zentaria.nativeutil.properties;

/** Read access to the annotations of a setting. */
public interface AnnotationView extends IAnnotation {
    /** The info object attached to the setting (for instance a table or expression info), or null. */
    Object f();

    boolean isHidden();

    boolean isReadOnly();

    Object getSourceInfo();
}
