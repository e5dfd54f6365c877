// Stand-in for the host program's com.zentaria.model.operations.ResultOperation (the host is not part of this project).
package com.zentaria.model.operations;

import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.PropFeatureList;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.PropertySet;

/**
 * The operation behind a plot group, plot or dataset of the results: the property set of the node's settings. A
 * plot's expr is annotated with the {@link ExpressionInfo} that gives it the default expressions of an interface.
 */
public class ResultOperation implements IOperation {
    /** The plot groups and plots the host makes for default plots, each with its properties. */
    private static final String[] PLOTS = {"PlotGroup1D data", "PlotGroup2D data", "PlotGroup3D data",
            "LineGraph expr descr xdata xdataexpr", "PointGraph expr descr", "Surface expr descr", "Slice expr descr",
            "Multislice expr descr", "Contour expr descr", "MaxMinSurface expr descr", "MaxMinVolume expr descr",
            "Isosurface expr descr", "Line expr descr", "Global expr descr unit", "ArrowSurface expr descr",
            "ArrowVolume expr descr", "Deform expr descr descractive scale scaleactive", "Height expr descr",
            "Color expr descr"};
    /** The datasets the host makes for default plots, each with its properties. */
    private static final String[] DATASETS = {"Revolve1D data revangle startangle hasspacevars anglevar",
            "Revolve2D data revangle startangle hasspacevars anglevar", "Particle solution", "Surface data"};

    private final PropertySet propSet;

    private ResultOperation(String[] idAndProps) {
        propSet = new PropertySet(idAndProps[0], idAndProps[0]);
        for (int i = 1; i < idAndProps.length; i++) {
            Property p = new Property(idAndProps[i], idAndProps[i], null);
            if (p.getName().equals("expr"))
                p.annotate().setInfo(new ExpressionInfo());
            propSet.registerProp(p);
        }
    }

    public PropertySet getPropSet() {
        return propSet;
    }

    public String getDescription() {
        return propSet.getDescription();
    }

    public void initialize(PropFeature propFeature) {
    }

    /** Makes the operations of the plots (RESULT) and datasets (DATASET) above by operation id. */
    public static class Provider implements IOperationProvider {
        public IOperation create(OperationType type, String tag) {
            for (String entry : type == OperationType.RESULT ? PLOTS : type == OperationType.DATASET ? DATASETS : new String[0]) {
                String[] idAndProps = entry.split(" ");
                if (idAndProps[0].equals(tag))
                    return new ResultOperation(idAndProps);
            }
            return null;
        }

        public String[] getAllowedSequenceOperations(OperationType type, PropFeatureList featureList) {
            return new String[0];
        }
    }
}
