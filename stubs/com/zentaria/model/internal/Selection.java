// Stand-in for the host program's com.zentaria.model.internal.Selection (the host is not part of this project).
package com.zentaria.model.internal;

import com.zentaria.model.selections.ISelectionFilter;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * A selection of geometric entities: a geometry tag, the entity dimension(s) and the entity numbers (1-based) per
 * dimension. Without a geometry it is global (the scope of global equations); with a geometry and no dimension it
 * stands for the whole geometry. An inheriting selection also holds the entities adjacent to its own on lower
 * dimensions (taken from the geometry's adjacency).
 */
public class Selection extends ModelEntity {
    protected String geom;
    protected int[] dims = new int[0];
    protected final Map<Integer, TreeSet<Integer>> entities = new TreeMap<Integer, TreeSet<Integer>>();
    protected final Map<Integer, TreeSet<Integer>> interior = new TreeMap<Integer, TreeSet<Integer>>();
    protected String[] levels = new String[0];
    protected boolean locked = false;
    protected boolean inherit = false;
    protected boolean useCache = false;
    protected ISelectionFilter filter;
    private boolean filtering = false;

    public Selection() {
    }

    public Selection(Model model) {
        super(model, null);
    }

    public Selection(Model model, String geom, int... dims) {
        super(model, null);
        geom(geom, dims);
    }

    /** A selection holding the same geometry, dimensions and entities. */
    public Selection(Selection other) {
        super(other.model, other.tag);
        copyFrom(other);
    }

    protected void copyFrom(Selection other) {
        this.geom = other.geom;
        this.dims = other.dims.clone();
        this.entities.clear();
        for (Map.Entry<Integer, TreeSet<Integer>> e : other.entities.entrySet()) {
            this.entities.put(e.getKey(), new TreeSet<Integer>(e.getValue()));
        }
        this.interior.clear();
        for (Map.Entry<Integer, TreeSet<Integer>> e : other.interior.entrySet()) {
            this.interior.put(e.getKey(), new TreeSet<Integer>(e.getValue()));
        }
        this.levels = other.levels.clone();
        this.inherit = other.inherit;
        this.filter = other.filter;
    }

    public Selection copy() {
        Selection s = new Selection(this);
        return s;
    }

    @Override
    public Selection tag(String tag) {
        super.tag(tag);
        return this;
    }

    public void setModelRef(Model model) {
        this.model = model;
    }

    // ---- geometry and dimension ----

    public String geom() {
        return geom;
    }

    /** Re-targets the selection (emptied) to a geometry and entity dimension(s); a negative dimension leaves the whole geometry selected. */
    public Selection geom(String geom, int... dims) {
        this.geom = geom;
        int n = 0;
        for (int d : dims) {
            if (d >= 0) {
                n++;
            }
        }
        this.dims = new int[n];
        n = 0;
        for (int d : dims) {
            if (d >= 0) {
                this.dims[n++] = d;
            }
        }
        this.entities.clear();
        this.interior.clear();
        return this;
    }

    /** Sets the geometry and dimension; the entities of dimension {@code interiorDim} inside the selection are kept apart. */
    public Selection geom(String geom, int dim, int interiorDim, String[] levels) {
        geom(geom, dim);
        this.levels = levels != null ? levels.clone() : new String[0];
        if (interiorDim >= 0) {
            this.interior.put(interiorDim, new TreeSet<Integer>());
        }
        return this;
    }

    public Selection geom(String geom) {
        return geom(geom, new int[0]);
    }

    public GeomSequence getGeomSequence() {
        return geom != null && model != null ? model.geom(geom) : null;
    }

    public Selection global() {
        this.geom = null;
        this.dims = new int[0];
        this.entities.clear();
        this.interior.clear();
        return this;
    }

    public boolean isGlobal() {
        return geom == null;
    }

    public boolean isGeom() {
        return geom != null && dims.length == 0;
    }

    /** The dimensions of the selection; an inheriting selection also has all lower dimensions. */
    public int[] dimension() {
        if (!inherit || dims.length == 0) {
            return dims.clone();
        }
        int max = maxDim();
        int[] all = new int[max + 1];
        for (int i = 0; i <= max; i++) {
            all[i] = i;
        }
        return all;
    }

    protected int maxDim() {
        int max = -1;
        for (int d : dims) {
            max = Math.max(max, d);
        }
        return max;
    }

    // ---- entities ----

    /**
     * The entities of a dimension; with a selection filter, only those the filter finds valid on the selection
     * dimension.
     */
    public int[] entities(int dim) {
        int[] all = unfilteredEntities(dim);
        if (filter == null || filtering || dim != maxDim()) {
            return all;
        }
        filtering = true;
        try {
            ISelectionFilter.DomainStatus[] status = filter.getDomainStatus(dim, false).getStatus();
            TreeSet<Integer> kept = new TreeSet<Integer>();
            for (int e : all) {
                if (e < status.length && status[e] != null && status[e].isValid()) {
                    kept.add(e);
                }
            }
            return toArray(kept);
        } finally {
            filtering = false;
        }
    }

    /** The entities of a dimension, whatever the selection filter says. */
    public int[] unfilteredEntities(int dim) {
        TreeSet<Integer> own = entities.get(dim);
        if (own != null) {
            return toArray(own);
        }
        if (inherit && dims.length > 0 && dim < maxDim()) {
            GeomSequence seq = getGeomSequence();
            TreeSet<Integer> adj = new TreeSet<Integer>();
            int max = maxDim();
            if (seq != null) {
                for (int e : entities(max)) {
                    for (int a : seq.getAdj(max, dim, e)) {
                        adj.add(a);
                    }
                }
            }
            return toArray(adj);
        }
        return new int[0];
    }

    /**
     * Made by {@link #geom(String, int, int, String[])} with levels: the entities set on it are turned into the
     * adjacent ones on those levels, which it then holds (a selection of the adjacent dimension).
     */
    protected boolean isAdjacent() {
        return levels.length > 0 && interior.size() == 1 && dims.length == 1;
    }

    protected int adjacentDim() {
        return interior.keySet().iterator().next();
    }

    /**
     * The entities of the adjacent dimension next to the selected ones: "exterior" those facing a non-selected entity
     * or the outside, "meshinterior" those with selected entities on both sides (domains: the geometry's up/down domains).
     */
    protected int[] adjacentEntities() {
        GeomSequence seq = getGeomSequence();
        TreeSet<Integer> r = new TreeSet<Integer>();
        TreeSet<Integer> own = entities.get(dims[0]);
        if (seq == null || own == null) {
            return new int[0];
        }
        List<String> lv = Arrays.asList(levels);
        int[][] upDown = dims[0] == seq.getSDim() ? seq.getUpDown() : null;
        for (int e : own) {
            for (int b : seq.getAdj(dims[0], adjacentDim(), e)) {
                int[] sides = upDown != null && b - 1 < upDown[0].length ? new int[] {upDown[0][b - 1], upDown[1][b - 1]}
                        : seq.getAdj(adjacentDim(), dims[0], b);
                int in = 0;
                for (int side : sides) {
                    in += own.contains(side) ? 1 : 0;
                }
                if (lv.contains(in == 2 ? "meshinterior" : "exterior")) {
                    r.add(b);
                }
            }
        }
        return toArray(r);
    }

    public int[] interiorEntities(int dim) {
        TreeSet<Integer> own = interior.get(dim);
        return own != null ? toArray(own) : new int[0];
    }

    /** Replaces the entities of the (highest) selection dimension. */
    public Selection set(int[] ents) {
        int dim = maxDim();
        if (dim < 0) {
            return this;
        }
        TreeSet<Integer> s = new TreeSet<Integer>();
        for (int e : ents) {
            s.add(e);
        }
        entities.put(dim, s);
        if (isAdjacent()) {
            int[] adj = adjacentEntities();
            dims = new int[] {adjacentDim()};
            interior.clear();
            entities.clear();
            entities.put(dims[0], toSet(adj));
        }
        fireChange();
        return this;
    }

    public Selection set(int dim, int[] ents) {
        if (!contains(dims, dim)) {
            int[] nd = Arrays.copyOf(dims, dims.length + 1);
            nd[dims.length] = dim;
            dims = nd;
        }
        TreeSet<Integer> s = new TreeSet<Integer>();
        for (int e : ents) {
            s.add(e);
        }
        entities.put(dim, s);
        fireChange();
        return this;
    }

    public Selection add(int[] ents) {
        int dim = maxDim();
        if (dim < 0) {
            return this;
        }
        TreeSet<Integer> s = entities.get(dim);
        if (s == null) {
            entities.put(dim, s = new TreeSet<Integer>());
        }
        for (int e : ents) {
            s.add(e);
        }
        fireChange();
        return this;
    }

    public Selection remove(int[] ents) {
        TreeSet<Integer> s = entities.get(maxDim());
        if (s != null) {
            for (int e : ents) {
                s.remove(e);
            }
        }
        fireChange();
        return this;
    }

    /** Selects every entity of the selection dimension(s) in the geometry. */
    public Selection all() {
        GeomSequence seq = getGeomSequence();
        if (seq == null) {
            return this;
        }
        for (int d : dims) {
            int n = d < seq.getNEntities().length ? seq.getNEntities()[d] : 0;
            TreeSet<Integer> s = new TreeSet<Integer>();
            for (int i = 1; i <= n; i++) {
                s.add(i);
            }
            entities.put(d, s);
        }
        fireChange();
        return this;
    }

    public Selection clear() {
        entities.clear();
        interior.clear();
        fireChange();
        return this;
    }

    public boolean isEmpty() {
        if (isGlobal() || isGeom()) {
            return false;
        }
        for (int d : entities.keySet()) {
            if (entities(d).length > 0) { // as the selection filter finds them
                return false;
            }
        }
        return true;
    }

    public Selection inherit(boolean inherit) {
        this.inherit = inherit;
        return this;
    }

    public boolean isInheriting() {
        return inherit;
    }

    // ---- set algebra (results are new selections) ----

    public Selection union(Selection other) {
        if (other == null || other.isGlobal()) {
            return copy();
        }
        if (isGlobal()) {
            return other.copy();
        }
        if (isGeom() || !geom.equals(other.geom)) {
            return copy();
        }
        if (other.isGeom()) {
            return other.copy();
        }
        Selection r = copy();
        r.filter = null; // the united entities are already filtered
        for (int d : other.dimension()) {
            TreeSet<Integer> s = new TreeSet<Integer>();
            for (int e : entities(d)) {
                s.add(e);
            }
            for (int e : other.entities(d)) {
                s.add(e);
            }
            r.putEntities(d, s);
        }
        return r;
    }

    public Selection intersection(Selection other) {
        if (other == null) {
            return copy();
        }
        if (isGlobal() && other.isGlobal()) {
            return copy();
        }
        if (isGlobal() || other.isGlobal()) {
            // the global scope holds no geometric entities
            Selection r = isGlobal() ? other.copy() : copy();
            r.entities.clear();
            return r;
        }
        Selection r = copy();
        r.entities.clear();
        if (!geom.equals(other.geom)) {
            return r;
        }
        if (other.isGeom()) {
            return copy();
        }
        if (isGeom()) {
            return other.copy();
        }
        for (int d : dims) {
            TreeSet<Integer> s = new TreeSet<Integer>();
            int[] o = other.entities(d);
            for (int e : entities(d)) {
                if (contains(o, e)) {
                    s.add(e);
                }
            }
            r.entities.put(d, s);
        }
        return r;
    }

    public Selection difference(Selection other) {
        if (other == null || other.isGlobal() || isGlobal()) {
            return copy();
        }
        Selection r = copy();
        if (!geom.equals(other.geom)) {
            return r;
        }
        for (int d : dims) {
            TreeSet<Integer> s = new TreeSet<Integer>();
            int[] o = other.isGeom() ? entities(d) : other.entities(d);
            for (int e : entities(d)) {
                if (!contains(o, e)) {
                    s.add(e);
                }
            }
            r.entities.put(d, s);
        }
        return r;
    }

    private void putEntities(int d, TreeSet<Integer> s) {
        if (!contains(dims, d)) {
            int[] nd = Arrays.copyOf(dims, dims.length + 1);
            nd[dims.length] = d;
            dims = nd;
        }
        entities.put(d, s);
    }

    // ---- state ----

    public boolean isLocked() {
        return locked;
    }

    /** A lock keeps the user (the UI) from editing the selection; the API may still set it. */
    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void useSelectionCache(boolean use) {
        this.useCache = use;
    }

    public ISelectionFilter getSelectionFilter() {
        return filter;
    }

    public void setSelectionFilter(ISelectionFilter filter) {
        this.filter = filter;
    }

    /** The attribute ID of the entities in attribute events of a selection. */
    public static final int ENTITIES_ATTRIBUTE = 19;

    protected void fireChange() {
        fireAttribute(ENTITIES_ATTRIBUTE, null);
        PrimitiveModelEntity owner = container;
        if (model != null && owner instanceof ModelEntity && !(owner instanceof ModelEntityList)) {
            model.getModelEventManager().fireEntityEvent((ModelEntity) owner,
                    com.zentaria.model.internal.events.ENTITY_EVENT_TYPES.SELECTION, -1, null);
        }
    }

    private static boolean contains(int[] a, int v) {
        for (int x : a) {
            if (x == v) {
                return true;
            }
        }
        return false;
    }

    private static TreeSet<Integer> toSet(int[] a) {
        TreeSet<Integer> s = new TreeSet<Integer>();
        for (int x : a) {
            s.add(x);
        }
        return s;
    }

    private static int[] toArray(TreeSet<Integer> s) {
        int[] r = new int[s.size()];
        int i = 0;
        for (int x : s) {
            r[i++] = x;
        }
        return r;
    }

    @Override
    public String toString() {
        if (isGlobal()) {
            return "global";
        }
        return geom + ":" + entities;
    }
}
