// Stand-in for the host program's com.zentaria.model.internal.ElemFeature (the host is not part of this project).
package com.zentaria.model.internal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A node of the data tree of a solver element: a type ("string", "array", "record"), a value (for strings), named
 * fields and positional entries; a named part of an element (geomdim, src) also has a selection.
 */
public class ElemFeature extends ModelEntity {
    protected String value;
    protected final Fields fields = new Fields();
    protected final Entries entries = new Entries();
    protected LocalSelection selection;

    public ElemFeature(Model model, String tag, String type, String value) {
        super(model, tag);
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The named fields of the node. */
    public Fields field() {
        return fields;
    }

    /** A named field of the node (an empty array when not set). */
    public ElemFeature field(String name) {
        ElemFeature f = fields.get(name);
        return f != null ? f : fields.create(name, "array");
    }

    /** The positional entries of the node. */
    public Entries pos() {
        return entries;
    }

    /** Positional entry i (1-based); missing entries up to i are added as empty arrays. */
    public ElemFeature pos(int i) {
        while (entries.size() < i) {
            entries.create("array");
        }
        return entries.get(i - 1);
    }

    @Override
    public ElemFeature set(String name, String v) {
        fields.put(name, new ElemFeature(model, name, "string", v));
        return this;
    }

    @Override
    public ElemFeature set(String name, String[] v) {
        ElemFeature f = new ElemFeature(model, name, "array", null);
        for (String s : v) {
            f.entries.create("string", s);
        }
        fields.put(name, f);
        return this;
    }

    @Override
    public ElemFeature set(String name, String[][] v) {
        ElemFeature f = new ElemFeature(model, name, "array", null);
        for (String[] row : v) {
            ElemFeature r = f.entries.create("array");
            for (String s : row) {
                r.entries.create("string", s);
            }
        }
        fields.put(name, f);
        return this;
    }

    @Override
    public String getString(String name) {
        ElemFeature f = fields.get(name);
        return f != null ? f.value : null;
    }

    public LocalSelection selection() {
        if (selection == null) {
            selection = new LocalSelection(model);
            selection.setContainer(this);
        }
        return selection;
    }

    /** Named fields: create(name, type). */
    public class Fields implements Iterable<ElemFeature> {
        private final Map<String, ElemFeature> map = new LinkedHashMap<String, ElemFeature>();

        public ElemFeature create(String name, String type) {
            ElemFeature f = new ElemFeature(model, name, type, null);
            put(name, f);
            return f;
        }

        void put(String name, ElemFeature f) {
            f.setContainer(ElemFeature.this);
            map.put(name, f);
        }

        public ElemFeature get(String name) {
            return map.get(name);
        }

        public Iterator<ElemFeature> iterator() {
            return new ArrayList<ElemFeature>(map.values()).iterator();
        }
    }

    /** Positional entries: create(type[, value]). */
    public class Entries implements Iterable<ElemFeature> {
        private final List<ElemFeature> list = new ArrayList<ElemFeature>();

        public ElemFeature create(String type) {
            return create(type, null);
        }

        public ElemFeature create(String type, String v) {
            ElemFeature f = new ElemFeature(model, String.valueOf(list.size() + 1), type, v);
            f.setContainer(ElemFeature.this);
            list.add(f);
            return f;
        }

        public ElemFeature get(int i) {
            return list.get(i);
        }

        public int size() {
            return list.size();
        }

        public Iterator<ElemFeature> iterator() {
            return new ArrayList<ElemFeature>(list).iterator();
        }
    }
}
