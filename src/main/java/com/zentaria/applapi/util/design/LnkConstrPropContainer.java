package com.zentaria.applapi.util.design;

import com.zentaria.nativeutil.properties.Property;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds properties together with their types and indexed identifiers.
 */
public class LnkConstrPropContainer {
    /**
     * Type of linker.
     */
    public static enum LINK_TYPE {
        /**
         * Ordinals index the feature-map cache in AbstractDesignItemProvider. That array is sized
         * from values().length, so adding constants needs no other change.
         */
        FEATURE,
        MAKER,
        PROPERTY,
        MATERIAL,
        QUANTITY,
        INTERFACE,
        OVERRIDE;
    };
    
    /**
     * Property types, each consisting of a short name used as an identifier prefix,
     * a user-friendly description and a set flag.
     */
    public static enum LnkConstrPropID {
        /**
         * Boolean property id.
         */
        BOOLEAN("boolean", "Boolean", false),
        
        /**
         * Double property id.
         */
        DOUBLE("double", "Double", false),
        
        /**
         * Integer property id.
         */
        INTEGER("integer", "Integer", false),
        
        /**
         * Integer set property id.
         */
        INTEGER_SET("integerSet", "Integer_set", true),
        
        /**
         * String property id.
         */
        STRING("string", "String", false),
        
        /**
         * String set property id.
         */
        STRING_SET("stringSet", "String_set", true);
        
        
        /**
         * An internal identifier.
         */
        private String name;
        
        /**
         * A user friendly property description.
         */
        private String descr;
        
        /**
         * A flag to indicate that a property is a set.
         */
        private boolean isSet;
        
        /**
         * Initialize an enum.
         * @param name short name used as a prefix.
         * @param descr user friendly property description.
         * @param isSet flag to indicate set properties.
         */
        private LnkConstrPropID(String name, String descr, boolean isSet) {
            this.name = name;
            this.descr = descr;
            this.isSet = isSet;
        }
        
        /**
         * Return the short name used as a prefix.
         * @return short name used as a prefix.
         */
        public String getPrefix() { return name; }
        
        /**
         * Return user-friendly property description.
         * @return user-friendly property description.
         */
        public String getDescr() { return descr; }
        
        /**
         * Check if property is set.
         * @return true if property is set.
         */
        public boolean isSet() { return isSet; }
        
        /**
         * Return a short name with a single underscore followed by a positive integer.<br><br>
         * Example: if 'string' short name and 3 are provided, then 'string_3' will be returned.
         * @param index positive index value.
         * @return short name with appended index value.
         */
        public String getIndexedName(int index) {
            // Indices start at 1. Example: STRING with 3 gives "string_3"; 0 or a negative index
            // throws.
            if (index <= 0) throw new RuntimeException("Internal design error.");  // Positive integer required
            return getPrefix() + "_" + index;
        }
        
        /**
         * Return the card name for a short name.<br><br>
         * Example: if 'string' short name provided, then 'string_show_card' will be returned.
         * @param shortName short name.
         * @return card name.
         */
        public static String getCardName(String shortName) {
            // Example: "string" gives "string_show_card".
            return shortName + "_" + "show_card";
        }
        
        /**
         * Return a new zero count LnkConstrPropID map.
         * @return zero valued LnkConstrPropID map.
         */
        public static Map<LnkConstrPropID, Integer> newZeroCounts() {
            // Every constant starts at 0, so get never returns null. maxCounts relies on this when
            // unboxing.
            Map<LnkConstrPropID, Integer> counter = new HashMap<LnkConstrPropID, Integer>();
            for (LnkConstrPropID idx: values()) counter.put(idx, 0);
            return counter;
        }
        
        /**
         * Counts the occurrences of each id in contents and raises every count of
         * inputIndex that is lower than that occurrence count.
         * @param inputIndex
         *            Current counts, updated in place.
         * @param contents
         *            Ids to count.
         * @return the updated inputIndex.
         */
        public static Map<LnkConstrPropID, Integer> maxCounts(Map<LnkConstrPropID, Integer> inputIndex,
                LnkConstrPropID[] contents)
        {
            // Example: contents [STRING, STRING, DOUBLE] with inputIndex STRING=1, DOUBLE=3 sets
            // STRING to 2 and leaves DOUBLE at 3. inputIndex needs an entry for every constant,
            // and contents must hold no null, or unboxing throws a NullPointerException.
            Map<LnkConstrPropID, Integer> unconditionalCount = newZeroCounts();
            for (LnkConstrPropID id: contents)
                unconditionalCount.put(id, unconditionalCount.get(id) + 1);
            for (LnkConstrPropID id: values())
                if (inputIndex.get(id) < unconditionalCount.get(id))
                    inputIndex.put(id, unconditionalCount.get(id));
            return inputIndex;
        }
    };
    
    /**
     * Types of properties contained in this structure. Must
     * be the same size as properties.
     */
    private LnkConstrPropID[] propIDs;
    
    /**
     * Identifiers of properties contained in this structure.
     */
    private String[] identifiers;
    
    /**
     * Properties of the container.
     */
    private Property[] properties;
    
    /**
     * A short description of the property group.
     */
    private String containerName;
    
    /**
     * A human readable group label.
     */
    private String containerLabel;
    
    /**
     * A key of the container.
     */
    @SuppressWarnings("unused")
    private String containerKey;
    
    /**
     * A kind of container.
     */
    private String containerKind;
    
    /**
     * Create a new property container structure, consisting of the provided
     * information.
     * @param containerName short description.
     * @param containerLabel human readable group label.
     * @param properties Properties with which this container is initialised.
     * @param propIDs Types of properties. Must have the same size as properties.
     */
    public LnkConstrPropContainer(String containerName, String containerLabel, Property[] properties,
            LnkConstrPropID[] propIDs)
    {
        // Identifiers are matched to properties by position, so both arrays must be non-null and
        // of equal length.
        if (properties == null) throw new RuntimeException("Internal design error.");
        if (propIDs == null || propIDs.length != properties.length) {
            throw new RuntimeException("Internal design error.");
        }
        
        // Create an identifier: <ID_NAME> + "_" + <INDEX>
        this.containerName = containerName;
        this.containerLabel = containerLabel;
        this.properties = properties;
        this.propIDs = propIDs;
        // Identifiers are numbered per type from 1, in order of appearance. Example: [STRING,
        // DOUBLE, STRING] gives "string_1", "double_1", "string_2". This is the same scheme as
        // getIndexedName.
        Map<LnkConstrPropID, Integer> unconditionalCount =
                LnkConstrPropID.newZeroCounts();
        List<String> idx = new ArrayList<String>();
        for (LnkConstrPropID contentIdx: propIDs) {
            int index = unconditionalCount.get(contentIdx) + 1;
            if (index <= 0) throw new RuntimeException("Internal design error.");
            idx.add(contentIdx.getPrefix() + "_" + index);
            unconditionalCount.put(contentIdx, index);
        }
        
        if (idx.size() != this.properties.length)
            throw new RuntimeException("Internal design error.");
        this.identifiers = idx.toArray(new String[] {});
    }
    
    /**
     * Searches for a property with a given identifier.
     * @param identifier Identifier for property search.
     * @return the property, or null if not found.
     */
    public Property findProperty(String identifier) {
        // Identifiers are unique by construction, so at most one property matches. Returns null
        // for an unknown identifier.
        for (int i = 0; i < identifiers.length; ++i)
            if (identifiers[i].equals(identifier)) return properties[i];
        return null;
    }
    
    /**
     * Searches for an identifier for the property with a given name.
     * @param propertyName Property name for search.
     * @return identifier associated to the provided property.
     */
    public String getIdentifierForName(String propertyName) {
        // Property names are not checked for uniqueness, so the first property with the name wins.
        // Returns null when no property has that name.
        for (int i = 0; i < properties.length; ++i)
            if (properties[i].getName().equals(propertyName)) return identifiers[i];
        return null;
    }
    
    /**
     * Searches for the type of property with a given identifier.
     * @param identifier Identifier for property search.
     * @return property type, or null if not found.
     */
    public LnkConstrPropID findPropID(String identifier) {
        for (int i = 0; i < identifiers.length; ++i)
            if (identifiers[i].equals(identifier)) return propIDs[i];
        return null;
    }
    
    /**
     * Get the property type array of this structure.
     * @return array of property types.
     */
    public LnkConstrPropID[] getPropIDs() { return propIDs; }
    
    /**
     * Get the identifier property array of this structure.
     * @return array of property identification strings.
     */
    public String[] getIdentifiers() { return identifiers; }

    /**
     * Get a string for the container.
     * @return an internal container name.
     */
    public String getContainerName() { return containerName; }
    
    /**
     * Get a human readable container label.
     * @return a container label.
     */
    public String getContainerLabel() { return containerLabel; }
    
    /**
     * Set the container key.
     * @param key the container key.
     */
    public void setContainerKey(String key) { containerKey = key; }
    
    /**
     * Set the kind of container.
     * @param kind the kind of container.
     */
    public void setContainerKind(String kind) { containerKind = kind; }
    
    /**
     * Get the kind of container.
     * @return the kind of container.
     */
    public String getContainerKind() { return containerKind; }
    
}
