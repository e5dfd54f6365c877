// Stand-in for the host program's com.zentaria.nativeutil.properties.Property (the host is not part of this project).
package com.zentaria.nativeutil.properties;

import java.util.ArrayList;
import java.util.List;

/**
 * A named property holding a value. Setting a value runs the property's check first and its side effects after.
 */
public class Property {
    private final String name;
    private final String description;
    private Object value;
    private PropCheck check;
    private final List<SideEffect> sideEffects = new ArrayList<SideEffect>();
    private AnnotationEditor annotations;

    public Property(String name, String description, Object defaultValue, PropCheck check) {
        this.name = name;
        this.description = description;
        this.value = defaultValue;
        this.check = check != null ? check : DefaultCheck.instance();
    }

    public Property(String name, String description, Object defaultValue) {
        this(name, description, defaultValue, null);
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public PropCheck getCheck() {
        return check;
    }

    public Object getValue() {
        return value;
    }

    public void addSideEffect(SideEffect effect) {
        sideEffects.add(effect);
    }

    /** The chainable annotations of this property (created on first use). */
    public AnnotationEditor annotate() {
        if (annotations == null)
            annotations = AnnotationFactory.create();
        return annotations;
    }

    public AnnotationView getAnnotations() {
        return annotations != null ? annotations : AnnotationFactory.empty();
    }

    /** Checks, stores and then runs the side effects. */
    protected void setValue(Object newValue) {
        check.check(this, newValue);
        value = newValue;
        for (SideEffect effect : new ArrayList<SideEffect>(sideEffects))
            effect.activate(this);
    }

    public void set(String v) {
        setValue(v);
    }

    public void set(String[] v) {
        setValue(v);
    }

    public void set(String[][] v) {
        setValue(v);
    }

    public void set(boolean v) {
        setValue(Boolean.valueOf(v));
    }

    public void set(int v) {
        setValue(Integer.valueOf(v));
    }

    public String getString() {
        if (value == null)
            return null;
        String[] a = toStringArray(value);
        return a.length == 1 ? a[0] : String.join(",", a);
    }

    public String[] getStringArray() {
        return value == null ? null : toStringArray(value);
    }

    public String[][] getStringMatrix() {
        if (value == null)
            return null;
        if (value instanceof String[][])
            return (String[][]) value;
        return new String[][] {toStringArray(value)};
    }

    public boolean getBoolean() {
        return value instanceof Boolean ? ((Boolean) value).booleanValue() : Boolean.parseBoolean(getString());
    }

    public int getInt() {
        return value instanceof Integer ? ((Integer) value).intValue() : Integer.parseInt(getString().trim());
    }

    public Integer[] getIntArray() {
        String[] a = getStringArray();
        Integer[] res = new Integer[a.length];
        for (int i = 0; i < a.length; i++)
            res[i] = Integer.valueOf(a[i].trim());
        return res;
    }

    /** The value as a flat array of strings. */
    static String[] toStringArray(Object v) {
        if (v instanceof String[])
            return (String[]) v;
        if (v instanceof String[][]) {
            List<String> all = new ArrayList<String>();
            for (String[] row : (String[][]) v)
                for (String s : row)
                    all.add(s);
            return all.toArray(new String[0]);
        }
        if (v instanceof Integer[]) {
            Integer[] ia = (Integer[]) v;
            String[] res = new String[ia.length];
            for (int i = 0; i < ia.length; i++)
                res[i] = String.valueOf(ia[i]);
            return res;
        }
        return new String[] {String.valueOf(v)};
    }

    @Override
    public String toString() {
        return name + "=" + getString();
    }
}
