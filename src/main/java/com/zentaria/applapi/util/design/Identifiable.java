/*
 * Defines objects that have an identifier and a description, plus a registry that indexes an
 * enum's constants by identifier for lookup and for a property check that lists them.
 */
package com.zentaria.applapi.util.design;

import com.zentaria.nativeutil.properties.ListPropCheck;
import com.zentaria.nativeutil.properties.PropCheck;

import java.util.HashMap;
import java.util.LinkedHashMap;

public interface Identifiable {

    String getIdentifier();

    String getDescription();

    public class EnumRegistry<T extends Enum<T> & Identifiable> {

        protected Class<T> enumClass;
        HashMap<String, T> nameToConstant;
        PropCheck propCheck;

        /**
         * getEnumConstants returns null for a class that is not an enum, so such a class is
         * refused. getIdentifier is overridable and is called here, so a subclass override runs
         * before the subclass constructor body.
         */
        public EnumRegistry(Class<T> enumClass) {
            this.enumClass = enumClass;
            T[] enumConstants = enumClass.getEnumConstants();
            if (enumConstants == null) {
                throw new RuntimeException("Illegal use of this template class");
            }
            // Insertion order follows enum declaration order, which keeps getNames and
            // getDescriptions aligned index by index. A repeated identifier replaces the earlier
            // constant but keeps its position.
            nameToConstant = new LinkedHashMap<String, T>(enumConstants.length +2);
            for (T p : enumConstants) {
                nameToConstant.put(getIdentifier(p), p);
            }
        }

        protected String getIdentifier(T constant) {
            return constant.getIdentifier();
        }

        public String[] getNames() {
            return nameToConstant.keySet().toArray(new String[0]);
        }

        public String[] getDescriptions() {
            String[] dScr = new String[nameToConstant.size()];
            int i = 0;
            for (T p : nameToConstant.values()) {
                dScr[i++] = getDescription(p);
            }
            return dScr;
        }

        protected String getDescription(T constant) {
            return constant.getDescription();
        }

        public T findConstant(String id) {
            return nameToConstant.get(id);
        }

        /**
         * Built once from the names and descriptions and then cached. The override forbids
         * dependent allowed values because the same object is returned to every caller.
         */
        public PropCheck getPropCheck() {
            if (propCheck == null) {
                propCheck = new ListPropCheck(getNames(), getDescriptions()) {
                    @Override
                    public void setAllowedValuesDependProps(String... arg0) {
                        throw new RuntimeException("Cannot set dependencies on singleton PropCheck objects");
                    }
                };
            }
            return propCheck;
        }
    }
}
