/*
 * Describes the element-order discretization levels "1" to "5" through the Levels enum, and gives
 * each instance a contiguous range of them as its allowed levels. Shape and integration orders are
 * looked up by level string, while stepping up or down stays inside the allowed list. The level is
 * stored in a parameter container under the order parameter name, and the allowed values and their
 * descriptions are attached when it is set.
 */
package com.zentaria.applapi;

import com.zentaria.applapi.variables.VariableDB;
import com.zentaria.model.applapi.IDiscretizationInfo;
import com.zentaria.model.internal.ParameterContainer;
import com.zentaria.model.param.ParamSpec;
import com.zentaria.model.param.ScalarSpec;
import com.zentaria.util.methods.ArrayUtils;

import java.util.ArrayList;
import java.util.List;

public class CommonDiscretizationInfo implements IDiscretizationInfo {

    private String defaultLevel;
    private Levels[] levels;

    public CommonDiscretizationInfo(String defaultLevel, int nSDims) {
        // Three space dimensions allow Linear to Quartic; any other count allows Linear to
        // Quintic, since rangeFrom includes its argument.
        this(defaultLevel, Levels.rangeFrom(nSDims == 3 ? Levels.Quartic : Levels.Quintic));
    }

    public CommonDiscretizationInfo(String defaultLevel, Levels... range) {
        this.defaultLevel = defaultLevel;
        // An empty range means all five levels are allowed.
        this.levels = range.length == 0 ? Levels.values() : range;
    }

    @Override
    public String getLowerLevel(String level) {
        String[] allowedLevels = getAllowedLevels();
        int i = ArrayUtils.indexOf(allowedLevels, level);
        // With levels 1 to 4, "3" gives "2", while "1" has no lower level and comes back
        // unchanged.
        return i > 0 ? allowedLevels[i - 1] : level;
    }

    @Override
    public String[] getAllowedLevels() {
        List<String> result = new ArrayList<>();
        for (Levels elementOrder : levels) {
            result.add(elementOrder.getValue());
        }
        return result.toArray(new String[result.size()]);
    }

    @Override
    public String getDefaultLevel() {
        return defaultLevel;
    }

    @Override
    public String[] getLevelDescriptions() {
        List<String> result = new ArrayList<>();
        for (String level : getAllowedLevels()) {
            result.add(Levels.fromValue(level).getDescription());
        }
        return result.toArray(new String[result.size()]);
    }

    @Override
    public String getHigherLevel(String level) {
        String[] allowedLevels = getAllowedLevels();
        int i = ArrayUtils.indexOf(allowedLevels, level);
        // With levels 1 to 4, "2" gives "3", and the top level "4" is returned as is.
        return i < allowedLevels.length - 1 ? allowedLevels[i + 1] : level;
    }

    // ----------------------------------------------------------------------

    @Override
    public String getDescription() {
        return "Element_order";
    }

    @Override
    public String getParameterName() {
        return VariableDB.ApiRes.order.name();
    }

    @Override
    public int getShapeOrder(String value) {
        // Searches all Levels, not only this instance's range, so "5" resolves even when the range
        // ends at Quartic; an unknown value throws.
        return Levels.fromValue(value).getOrder();
    }

    @Override
    public int getIntegrationOrder(String value) {
        // integration uses twice the shape order
        return 2 * getShapeOrder(value);
    }

    @Override
    public boolean hasParameter() {
        return true;
    }

    // ----------------------------------------------------------------------

    @Override
    public String getLevel(ParameterContainer container) {
        return container.getParamValue(getParameterName()).getString();
    }

    @Override
    public void setLevel(ParameterContainer paramContainer, String level) {
        String name = getParameterName();
        ParamSpec spec = new ScalarSpec(getDescription());
        // Valid values are two parallel rows: the allowed level strings, and their descriptions in
        // the same order.
        spec.setValidValues(name, new String[][]{getAllowedLevels(), getLevelDescriptions()});
        paramContainer.getParamValue(name).set(level, spec);
    }

    public enum Levels {
        Linear("1", "Linear", 1),
        Quadratic("2", "Quadratic", 2),
        Cubic("3", "Cubic", 3),
        Quartic("4", "Quartic", 4),
        Quintic("5", "Quintic", 5);

        private String value;
        private String description;
        private int order;

        Levels(String value, String description, int shapeOrder) {
            this.value = value;
            this.description = description;
            this.order = shapeOrder;
        }

        /**
         * On no match it throws, listing every level value rather than only those one instance
         * allows.
         */
        public static Levels fromValue(String value) {
            for (Levels el : values()) {
                if (el.getValue().equals(value)) {
                    return el;
                }
            }
            List<String> allowed = new ArrayList<>();
            for (Levels el : Levels.values()) {
                allowed.add(el.getValue());
            }
            throw new RuntimeException("The discretization level '" + value + "' is not allowed. " +
                    "Allowed values are: " + allowed.toString());
        }

        public String getValue() {
            return value;
        }

        public String getDescription() {
            return description;
        }

        public int getOrder() {
            return order;
        }

        public static Levels[] rangeFrom(Levels from) {
            // Returns the levels from the lowest up to and including from; for example, Quartic
            // gives Linear, Quadratic, Cubic and Quartic.
            return rangeBetween(Levels.values()[0], from);
        }

        public static Levels[] rangeBetween(Levels from, Levels to) {
            List<Levels> result = new ArrayList<>();
            // The loop relies on the constants being declared in ascending order, so it can stop
            // at the first order above to; if from is above to, the result is empty.
            for (Levels el : values()) {
                if (el.getOrder() > to.getOrder()) {
                    break;
                }
                if (el.getOrder() >= from.getOrder()) {
                    result.add(el);
                }
            }
            return result.toArray(new Levels[result.size()]);
        }
    }
}
