// Stand-in for the host program's com.zentaria.model.param.ActiveSpec (the host is not part of this project).
package com.zentaria.model.param;

import com.zentaria.nativeutil.properties.AnnotationEditor;

/**
 * Something that can be shown and activated in the settings: a parameter or a group of parameters.
 */
public interface ActiveSpec {
    /** Records that this parameter or group is a member of the given group. */
    void addGroup(String group);

    /** The chainable annotation holder of this parameter or group. */
    AnnotationEditor annotate();

    void setAlwaysVisible(boolean alwaysVisible);

    ActiveSpec setImage(String imageFile);

    String getImage();

    ActiveSpec singleCard();
}
