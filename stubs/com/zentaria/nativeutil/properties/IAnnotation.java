// Stand-in for the host program's com.zentaria.nativeutil.properties.IAnnotation (the host is not part of this project).
package com.zentaria.nativeutil.properties;

/** Annotations of a setting for the host's user interface. */
public interface IAnnotation {
    /** How a setting is shown. */
    enum WidgetType {
        SECTION, EDIT_FIELD, TAB, GROUP_BOX, GROUP, PANEL, CARD, LIST, RADIO_BUTTON
    }

    /** The kind of advanced setting. */
    enum AdvancedType {
        DISCRETIZATION, ADVANCED_PHYSICS
    }
}
