package com.zentaria.applapi.util.coord;

import com.zentaria.nativeutil.properties.PropAnnotationInfo;
import com.zentaria.util.interfaces.IUnitConverter;
import com.zentaria.util.methods.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds names annotated with the indices registered for them.
 */

public class CoordsysAnnotations implements PropAnnotationInfo.NameInfo.AnnotatedNameSource {

    private AnnotationTable
        annotations;

    private String[]
        names;

    public CoordsysAnnotations(String[] names, AnnotationTable annotations) {

        this.annotations = annotations;
        this.names       = names;
    }

    /**
     * Creates an array containing the names and the annotations.
     * The form of the annotated names are: NAME#(annotation).
     * The array will be the same length as input.
     */
    public String[] getAnnotatedNames() {

        // Works on a copy, so the stored names are not modified. Every annotated index must be
        // below names.length, or the loop throws ArrayIndexOutOfBoundsException.
        String[]
            annotatedNames = StringUtil.copy(this.names);

        for (int key : annotations.getSortedIndices()) {

            AnnotationTable.IndexGroup
                annotation = annotations.getAnnotation(key);
                annotatedNames[key] += annotationSuffix(key, annotation);
        }

        return annotatedNames;
    }

    /**
     * Returns the suffix added to a name. It is on the form #(indices) or #.
     */
    private String annotationSuffix(int index, AnnotationTable.IndexGroup annotationGroup) {

        //return the plain name if no annotation
        if (annotationGroup == null) {

            // A null group is possible when setAnnotation was called with null. The name is then
            // left unchanged.
            return "";
        }

        //get an appropriate string form displaying which indices that was
        //used together with this annotation
        String
            indicesString = annotations.getConverter().toString(annotationGroup.indices,
                                                                new String[] {});

        //use the indices string when there is one
        if (indicesString != null && !indicesString.equals("")) {

            // Example: name "u" with indices string "s" becomes "u#(s)". With an empty or null
            // string it becomes "u#".
            return "#(" + indicesString + ")";
        }
        //otherwise only the marker
        else {

            return "#";
        }
    }

    /**
     * Used to register annotations for names.
     */
    public static class AnnotationTable {

        private Map<Integer, IndexGroup>
            annotationMap;
        private IUnitConverter
            converter;

        public AnnotationTable(IUnitConverter converter) {

            annotationMap   = new HashMap<Integer, IndexGroup>();
            this.converter  = converter;
        }

        public void setAnnotation(int index, IndexGroup group) {

            // A later call for the same index replaces the earlier group. setAnnotations stores
            // one shared group instance for all given indices.
            annotationMap.put(index, group);
        }

        public void setAnnotations(int[] indices, IndexGroup group) {

            for (int key : indices) {

                annotationMap.put(key, group);
            }
        }

        public IndexGroup getAnnotation(int index) {

            return annotationMap.get(index);
        }

        public IUnitConverter getConverter() {

            return this.converter;
        }

        /**
         * Returns the annotated indices in ascending order.
         */
        public Integer[] getSortedIndices() {

            List<Integer>
                keys = new ArrayList<Integer>();

            keys.addAll(annotationMap.keySet());
            // Sorted because HashMap key order is unspecified.
            Collections.sort(keys);

            return keys.toArray(new Integer[0]);
        }

        public static class IndexGroup {

            public int[]
                indices;

            public IndexGroup(int[] indices) {

                // The array is kept by reference, not copied.
                this.indices = indices;
            }
        }

    }
}
