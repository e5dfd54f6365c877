// Stand-in for the host program's com.zentaria.model.applapi.DataBase (the host is not part of this project).
package com.zentaria.model.applapi;

import com.zentaria.model.internal.FrameType;
import com.zentaria.model.internal.physics.IPhysicalQuantity;
import com.zentaria.model.param.MatrixSpec;
import com.zentaria.model.param.ParamSpec;
import com.zentaria.model.param.ScalarSpec;
import com.zentaria.model.param.VectorSpec;
import com.zentaria.model.util.UnitUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Registry of catalogued entries. Each enum catalogue registers its constants here at class load
 * ({@code getDataBase(this).add(this, args)}); the static lookups then give back what was registered.
 * The arguments are read by kind: the first string is the description, a second string the symbol (or
 * short name of a resource); an int[] the size; a physical quantity the quantity; a frame type the frame;
 * a spec the spec; anything else (base dimensions) the dimension. The unit of an entry is that of its quantity in SI
 * base units ("m*s^-1"): the unit system of a model and the names of derived units ("Pa") are the host's.
 */
public class DataBase {

    private static final Map<Class<?>, DataBase> DATABASES = new HashMap<Class<?>, DataBase>();

    private final Map<Object, Entry> entries = new HashMap<Object, Entry>();

    private static class Entry {
        String descr;
        String symbol;
        int[] size;
        IPhysicalQuantity id;
        FrameType frame;
        ParamSpec spec;
        int[] dimension;
    }

    protected void initVariables() {
    }

    protected void initDefaults() {
    }

    /** The registry of the catalogue the given entry belongs to. */
    public static synchronized DataBase getDataBase(Enum<?> entry) {
        Class<?> cls = entry.getDeclaringClass();
        DataBase db = DATABASES.get(cls);
        if (db == null) {
            db = new DataBase();
            DATABASES.put(cls, db);
        }
        return db;
    }

    public DataBase add(Enum<?> entry, Object... args) {
        Entry e = new Entry();
        for (Object arg : args) {
            if (arg instanceof String) {
                if (e.descr == null) {
                    e.descr = (String) arg;
                } else {
                    e.symbol = (String) arg;
                }
            } else if (arg instanceof int[] && e.size == null && ((int[]) arg).length == 2) {
                e.size = ((int[]) arg).clone();
            } else if (arg instanceof int[]) {
                e.dimension = ((int[]) arg).clone();
            } else if (arg instanceof IPhysicalQuantity) {
                e.id = (IPhysicalQuantity) arg;
            } else if (arg instanceof FrameType) {
                e.frame = (FrameType) arg;
            } else if (arg instanceof ParamSpec) {
                e.spec = (ParamSpec) arg;
            }
        }
        entries.put(entry, e);
        return this;
    }

    private static Entry entry(Enum<?> entry) {
        Entry e = getDataBase(entry).entries.get(entry);
        if (e == null) {
            throw new IllegalArgumentException("No database entry for " + entry.name());
        }
        return e;
    }

    public static String getDescr(Enum<?> entry) {
        return entry(entry).descr;
    }

    public static String getSymbol(Enum<?> entry) {
        Entry e = entry(entry);
        return e.symbol != null ? e.symbol : entry.name();
    }

    public static String getShortName(Enum<?> entry) {
        Entry e = entry(entry);
        return e.symbol != null ? e.symbol : entry.name();
    }

    public static int[] getSize(Enum<?> entry) {
        Entry e = entry(entry);
        return e.size != null ? e.size.clone() : new int[] {1, 1};
    }

    public static IPhysicalQuantity getID(Enum<?> entry) {
        return entry(entry).id;
    }

    public static FrameType getFrame(Enum<?> entry) {
        return entry(entry).frame;
    }

    public static int[] getDimension(Enum<?> entry) {
        Entry e = entry(entry);
        if (e.dimension != null) {
            return e.dimension.clone();
        }
        return e.id != null ? e.id.dimension() : null;
    }

    /** Catalogue entries carry no explicit unit; it follows from their quantity (null without one). */
    public static String getUnit(Enum<?> entry) {
        IPhysicalQuantity id = entry(entry).id;
        return id != null ? UnitUtil.getBaseUnitPowers(UnitUtil.unitSystem("SI"), id.dimension()) : null;
    }

    public static String getMatName(Enum<?> entry) {
        return entry.name() + "_mat";
    }

    /** The spec of an entry: the registered one, else one made from its size, description and symbol. */
    public static ParamSpec getSpec(Enum<?> entry) {
        Entry e = entry(entry);
        if (e.spec != null) {
            return e.spec;
        }
        int[] size = getSize(entry);
        if (size[0] > 1 && size[1] > 1) {
            return new MatrixSpec(size[0], size[1], e.descr, getSymbol(entry));
        } else if (size[0] > 1) {
            return new VectorSpec(size[0], e.descr, getSymbol(entry));
        }
        return new ScalarSpec(e.descr, getSymbol(entry));
    }
}
