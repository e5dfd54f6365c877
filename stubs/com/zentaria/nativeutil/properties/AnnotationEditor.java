// Stand-in for the host program's com.zentaria.nativeutil.properties.AnnotationEditor (the host is not part of this project).
package com.zentaria.nativeutil.properties;

import java.util.HashMap;
import java.util.Map;

/**
 * A plain chainable holder of the annotations of a setting: every setter records its value and returns the holder
 * (extra annotations given to {@link #add(Object)} are not kept).
 */
public class AnnotationEditor implements AnnotationView {
    private final Map<String, Object> values = new HashMap<String, Object>();

    private AnnotationEditor put(String key, Object value) {
        values.put(key, value);
        return this;
    }

    /** Takes an extra annotation; nothing here reads those back, so none are kept. */
    public AnnotationEditor add(Object annotation) {
        return this;
    }

    public Object f() {
        Object info = values.get("info");
        if (info == null)
            info = values.get("table");
        return info;
    }

    public boolean isHidden() {
        return Boolean.TRUE.equals(values.get("hidden"));
    }

    public boolean isReadOnly() {
        return Boolean.TRUE.equals(values.get("readOnly"));
    }

    public Object getSourceInfo() {
        return values.get("sourceInfo");
    }

    public AnnotationEditor setWidgetType(WidgetType type) {
        return put("widgetType", type);
    }

    public AnnotationEditor setTable(PropAnnotationInfo.TableInfo table) {
        return put("table", table);
    }

    public AnnotationEditor table(PropAnnotationInfo.TableInfo table) {
        return setTable(table);
    }

    public AnnotationEditor tableInfo(PropAnnotationInfo.TableInfo table) {
        return setTable(table);
    }

    public AnnotationEditor setTableView() {
        return put("tableView", Boolean.TRUE);
    }

    public AnnotationEditor setReadOnly() {
        return put("readOnly", Boolean.TRUE);
    }

    public AnnotationEditor markReadOnly() {
        return setReadOnly();
    }

    public AnnotationEditor setHidden() {
        return put("hidden", Boolean.TRUE);
    }

    public AnnotationEditor hide() {
        return setHidden();
    }

    public AnnotationEditor markHidden() {
        return setHidden();
    }

    public AnnotationEditor setTransient() {
        return put("transient", Boolean.TRUE);
    }

    public AnnotationEditor setHeading(String heading) {
        return put("heading", heading);
    }

    public AnnotationEditor setSection(String section) {
        return put("section", section);
    }

    public AnnotationEditor section() {
        return setWidgetType(WidgetType.SECTION);
    }

    public AnnotationEditor markAsSection() {
        return section();
    }

    public AnnotationEditor setDescription(String description) {
        return put("description", description);
    }

    public AnnotationEditor setTooltip(String tooltip) {
        return put("tooltip", tooltip);
    }

    public AnnotationEditor label(String label) {
        return put("label", label);
    }

    public AnnotationEditor label() {
        return put("label", "");
    }

    public AnnotationEditor text(String text) {
        return put("label", text);
    }

    public AnnotationEditor setLabelProvider(PropAnnotationInfo.LabelProvider provider) {
        return put("labelProvider", provider);
    }

    public AnnotationEditor setDims(PropAnnotationInfo.Dims dims) {
        return put("dims", dims);
    }

    public AnnotationEditor setComponentInfo(PropAnnotationInfo.ComponentInfo info) {
        return put("componentInfo", info);
    }

    public AnnotationEditor setInfo(Object info) {
        return put("info", info);
    }

    public AnnotationEditor setAnnotationInfo(Object info) {
        return setInfo(info);
    }

    public AnnotationEditor setSourceInfo(Object info) {
        return put("sourceInfo", info);
    }

    public AnnotationEditor applyDefaults() {
        return put("defaults", Boolean.TRUE);
    }

    public AnnotationEditor useDefaults() {
        return applyDefaults();
    }

    public AnnotationEditor setAdvanced() {
        return put("advanced", IAnnotation.AdvancedType.ADVANCED_PHYSICS);
    }

    public AnnotationEditor advanced() {
        return setAdvanced();
    }

    public AnnotationEditor advanced(AdvancedType type) {
        return put("advanced", type);
    }

    public AnnotationEditor type(AdvancedType type) {
        return advanced(type);
    }

    public AnnotationEditor shownByDefault(boolean shown) {
        return put("shownByDefault", Boolean.valueOf(shown));
    }

    public AnnotationEditor expanded(boolean expanded) {
        return put("expanded", Boolean.valueOf(expanded));
    }

    public AnnotationEditor setExpanded(boolean expanded) {
        return expanded(expanded);
    }

    public AnnotationEditor groupInfo() {
        return setWidgetType(WidgetType.GROUP);
    }

    public AnnotationEditor setEnabled(boolean enabled) {
        return put("enabled", Boolean.valueOf(enabled));
    }

    public AnnotationEditor asLabel() {
        return put("asLabel", Boolean.TRUE);
    }

    public AnnotationEditor asDropDown() {
        return put("dropDown", Boolean.TRUE);
    }

    public AnnotationEditor editField() {
        return setWidgetType(WidgetType.EDIT_FIELD);
    }

    public AnnotationEditor setKey(int key) {
        return put("key", Integer.valueOf(key));
    }

    public AnnotationEditor setVectorComps(PropAnnotationInfo.EditFieldInfo.VectorComps comps) {
        return put("vectorComps", comps);
    }

    public AnnotationEditor addExtraBinding(PropAnnotationInfo.EditFieldInfo.ExtraBindingType type, String name) {
        return put("binding." + type, name);
    }

    public AnnotationEditor bind(PropAnnotationInfo.EditFieldInfo.ExtraBindingType type, String name) {
        return addExtraBinding(type, name);
    }

    public AnnotationEditor mark() {
        return put("marked", Boolean.TRUE);
    }

    public AnnotationEditor markSelector() {
        return put("selector", Boolean.TRUE);
    }

    public AnnotationEditor settings() {
        return this;
    }

    public AnnotationEditor layout() {
        return this;
    }

    public AnnotationEditor card() {
        return setWidgetType(WidgetType.CARD);
    }

    public AnnotationEditor setSingle(boolean single) {
        return put("single", Boolean.valueOf(single));
    }
}
