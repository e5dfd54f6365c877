/*
 * Holds design items in lists that subclasses fill, where each item is a row of key/value pairs,
 * and turns those lists into name lists and string tables for display. Each getter passes one list
 * to collectKeys or buildTable, so every item type below shares the same conversion. An item's
 * first key and value identify it for sorting, equality and hashing. Variable-style items also
 * keep unit and physical quantity mutually exclusive.
 */
package com.zentaria.applapi.util.design;

import com.zentaria.util.methods.ArrayUtils;
import com.zentaria.util.methods.FlLocale;
import com.zentaria.util.methods.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public abstract class DesignItemList implements DesignItemView {

    /**
     * Subclasses append to these lists, and the getters read them directly, so items added later
     * show up on the next call.
     */
    protected ArrayList<DesignItem> items = new ArrayList<DesignItem>();
    protected ArrayList<DesignItem> bItems = new ArrayList<DesignItem>();
    protected ArrayList<DesignItem> cItems = new ArrayList<DesignItem>();
    protected ArrayList<DesignItem> dItems = new ArrayList<DesignItem>();
    protected ArrayList<DesignItem> eItems = new ArrayList<DesignItem>();
    protected ArrayList<DesignItem> fItems = new ArrayList<DesignItem>();
    
    public String[] getItemNames() {
        return DesignItem.collectKeys(items);
    }

    public String[][] getItemTable(boolean localize, String... sections) {
        return DesignItem.buildTable(items, sections, localize);
    }
    
    public String[] getBItemNames() {
        return DesignItem.collectKeys(bItems);
    }

    public String[][] getBItemTable(boolean localize, String... sections) {
        return DesignItem.buildTable(bItems, sections, localize);
    }

    public String[][] getCItemTable(boolean localize, String... sections) {
        return DesignItem.buildTable(cItems, sections, localize);
    }

    public String[] getCItemNames() {
        return DesignItem.collectKeys(cItems);
    }

    public String[][] getDItemTable(boolean localize, String... sections) {
        return DesignItem.buildTable(dItems, sections, localize);
    }

    public String[] getDItemNames() {
        return DesignItem.collectKeys(dItems);
    }

    public String[][] getFItemTable(boolean localize, String... sections) {
        return DesignItem.buildTable(fItems, sections, localize);
    }

    public String[] getFItemNames() {
        return DesignItem.collectKeys(fItems);
    }

    /**
     * One row held as parallel arrays: keys[i] names the column, values[i] holds its text, and
     * translatable[i] says whether the table may localize it. The arrays are cloned on entry and
     * again by getValues, so the caller's arrays and the item's arrays stay separate.
     */
    protected abstract static class DesignItem implements Cloneable, Comparable<DesignItem> {

        private String[] keys;
        private String[] values;
        private boolean[] translatable;

        protected DesignItem(String[] keys, String[] values, boolean[] translatable) {
            // All three arrays must have the same nonzero length; a mismatch would let buildTable
            // index values or translatable out of range.
            if (keys.length == 0 || values.length != keys.length || values.length != translatable.length) {
                throw new RuntimeException("Internal design error.");
            }
            // Keys must be non-null and non-empty, and values non-null. Only the first value must
            // also be non-empty, because compareTo, equals and hashCode identify the item by it;
            // later values may be empty to mean absent.
            if (ArrayUtils.contains((Object[]) keys, (Object) null) || ArrayUtils.contains(keys, "")
                    || ArrayUtils.contains((Object[]) values, (Object) null) || values[0].equals("")) {
                throw new RuntimeException("Internal design error.");
            }
            this.keys = keys.clone();
            this.values = values.clone();
            this.translatable = translatable.clone();
        }

        /**
         * Gathers, in first-seen order, each key that has a non-empty value in at least one item,
         * and the LinkedHashSet drops repeats. Example: items Name=x, Unit="" and Name=y, Unit="m"
         * yield [Name, Unit], with Unit taken from the second item.
         */
        public static String[] collectKeys(List<DesignItem> listIfc) {
            Set<String> sectionKeys = new LinkedHashSet<String>();
            for (DesignItem d : listIfc) {
                for (int i = 0; i < d.keys.length; i++) {
                    String key = d.keys[i];
                    String val = d.values[i];
                    if (val.length() > 0) {
                        sectionKeys.add(key);
                    }
                }
            }
            return sectionKeys.toArray(new String[0]);
        }

        /**
         * Sorts the given list in place by compareTo, so the caller's list order changes. It then
         * builds one row per item and one column per requested section, prefilled with empty
         * strings. A cell stays empty when the item lacks that key. Otherwise it gets the value,
         * localized through FlLocale only when localize is true and that key is flagged
         * translatable. Example: sections ("Property", "Size") on a two-key PropertyItem give
         * [propname, ""].
         */
        public static String[][] buildTable(List<DesignItem> listIfc, String[] sections, boolean localize) {
            Collections.sort(listIfc);
            String[][] table = StringUtil.fill(new String[listIfc.size()][sections.length], "");
            // Starts at -1 because the loop increments before use, so the first item fills row 0.
            int row = -1;
            for (DesignItem p : listIfc) {
                row++;
                for (int c = 0; c < sections.length; c++) {
                    String section = sections[c];
                    int i = ArrayUtils.indexOf(p.keys, section);
                    if (i > -1) {
                        if (localize && p.translatable[i]) {
                            table[row][c] = FlLocale.getString(p.values[i]);
                        } else {
                            table[row][c] = p.values[i];
                        }
                    }
                }
            }
            return table;
        }

        // compare by the first key, then by the first value
        @Override
        public int compareTo(DesignItem o) {
            int result = keys[0].compareTo(o.keys[0]);
            if (result != 0) {
                return result;
            }
            result = values[0].compareTo(o.values[0]);
            return result;
        }

        @Override
        public boolean equals(Object o) {
            // Uses the same first key and value as compareTo and hashCode, so items that sort
            // equal are also equal and hash alike.
            if (o == null || !(o instanceof DesignItem)) {
                return false;
            }
            if (this == o) {
                return true;
            }
            DesignItem d = (DesignItem) o;
            return keys[0].equals(d.keys[0]) && values[0].equals(d.values[0]);
        }

        @Override
        public int hashCode() {
            return keys[0].hashCode() * 7 + values[0].hashCode() * 11;
        }

        @Override
        public DesignItem clone() {
            DesignItem item = null;
            try {
                item = (DesignItem) super.clone();
            } catch (CloneNotSupportedException e) {
                throw new RuntimeException(e);
            }
            // super.clone copies only the array references, so each array is cloned again to keep
            // the copy independent of this item.
            item.keys = keys.clone();
            item.values = values.clone();
            item.translatable = translatable.clone();
            return item;
        }

        /**
         * Returns a copy, so comparators can read the values without changing the item.
         */
        protected String[] getValues() {
            return values.clone();
        }
    }

    protected static class PropertyItem extends DesignItem {

        /**
         * Only Size is flagged translatable; property name, user input and description are shown
         * as given.
         */
        public PropertyItem(String propname, String descr, String descr2, String size) {
            super(new String[] {"Property", "User_input", "Description", "Size"}, 
                  new String[] {propname, descr, descr2, size}, 
                  new boolean[] {false, false, false, true});
        }

        /**
         * new boolean[2] is all false, so buildTable never localizes either value.
         */
        public PropertyItem(String propname, String descr) {
            super(new String[] {"Property", "User_input"}, 
                  new String[] {propname, descr}, 
                  new boolean[2]);
        }

        /**
         * Orders by property name, then by user input, reading both from the values, so unlike
         * compareTo it ignores the first key.
         */
        public static class PropertyItemComparator implements Comparator<PropertyItem> {

            @Override
            public int compare(PropertyItem i1, PropertyItem i2) {
                String[] i1v = i1.getValues();
                String[] i2v = i2.getValues();
                int result = i1v[0].compareTo(i2v[0]);
                if (result != 0) {
                    return result;
                }
                result = i1v[1].compareTo(i2v[1]);
                return result;
            }

        }
    }

    protected static class VariableItem extends DesignItem {

        public VariableItem(String name, String descr, String type, String expr, String size, String unit, String pq, String frame) {
            super(new String[] {"Name", "Description", "Type", "Definition", "Size", "Unit", "Physical_quantity", "Frame"}, 
                                      new String[] {name, descr, type, expr, size, unit, pq, frame}, 
                                      new boolean[] {false, false, true, false, true, false, true, true});
            // At most one of unit and physical quantity may be non-empty, and both empty is
            // allowed. This check runs after super, which has already rejected null values.
            if (unit.length() > 0 && pq.length() > 0) {
                throw new RuntimeException("Internal design error.");
            }
        }
    }

    protected static class DependentVariableItem extends DesignItem {

        public DependentVariableItem(String fieldname, String pqDescr) {
            this(fieldname, pqDescr, "");
        }

        public DependentVariableItem(String fieldname, String pqDescr, String size) {
            // Leaves unit and frame empty, so the exclusivity check below always passes for the
            // two shorter constructors.
            this(fieldname, pqDescr, "", size, "");
        }

        public DependentVariableItem(String fieldname, String pqDescr, String unit, String size, String frame) {
            super(new String[] {"Dependent_variable_reference", "Physical_quantity", "Unit", "Size", "Frame"}, 
                                   new String[] {fieldname, pqDescr, unit, size, frame}, 
                                   new boolean[] {false, true, false, true, true});
            if (unit.length() > 0 && pqDescr.length() > 0) {
                throw new RuntimeException("Internal design error.");
            }
        }
    }
}
