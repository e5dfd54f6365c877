/*
 * Adapts the generic plot-default queries to a BaseApplMode: each interface method casts the
 * IApplMode it receives to BaseApplMode and hands it to an expression hook that a subclass
 * supplies. Scalar and matrix defaults come back as a two-entry array of the expression and null.
 * The multi-scalar default comes back as the expressions plus an equally long row of nulls. A null
 * hook result becomes a null answer. createDefaultPlots routes through the overridable
 * createPlotsFor, whose default picks DefaultPlots builders by dimension; the other interface
 * methods answer with empty arrays or null.
 */
package com.zentaria.applapi;

import com.zentaria.applapi.variables.SymbolicTensor;
import com.zentaria.model.applapi.IApplMode;
import com.zentaria.model.applapi.IApplPostInfo;
import com.zentaria.model.internal.FrameType;
import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.StudyFeature;

public abstract class AbstractPostInfo implements IApplPostInfo {

    @Override
    public String[] getScalarPlotDefault(final int dim, final IApplMode appl) {
        // The cast throws ClassCastException when the mode is not a BaseApplMode; every delegating
        // method here makes the same cast.
        final BaseApplMode mode = (BaseApplMode)appl;
        String scalarDefault = scalarExpression(dim, mode);
        // A found expression such as "ht.T" yields {"ht.T", null}, while a null expression yields
        // null rather than an array.
        return scalarDefault != null ? new String[] {scalarDefault, null} : null;
    }
    
    public abstract String scalarExpression(int dim, BaseApplMode mode);

    @Override
    public String[] getMatrixPlotDefault(final int dim, final IApplMode appl) {
        final BaseApplMode mode = (BaseApplMode)appl;
        String matrixDefault = matrixExpression(dim, mode);
        return matrixDefault != null ? new String[] {matrixDefault, null} : null;
    }
    
    /**
     * Returns no matrix expression by default, so getMatrixPlotDefault answers null unless a
     * subclass overrides this.
     */
    public String matrixExpression(int dim, BaseApplMode mode) {
        return null;
    }

    @Override
    public String[][] getMultiScalarPlotDefault(final int dim, final IApplMode appl) {
        final BaseApplMode mode = (BaseApplMode)appl;
        String[] scalarDefaults = scalarExpressions(dim, mode);
        // The second row is as long as the first and holds only nulls, so two expressions {a, b}
        // give {{a, b}, {null, null}}.
        return scalarDefaults != null ? new String[][] {scalarDefaults, new String[scalarDefaults.length]} : null;
    }
    
    public abstract String[] scalarExpressions(int dim, BaseApplMode mode);

    @Override
    public String[][] getPlotParameters(final int dim, final IApplMode appl, PropFeature fea) {
        return null;
    }

    @Override
    public final String getVectorPlotDefault(int dim, IApplMode appl) {
        final BaseApplMode mode = (BaseApplMode)appl;
        return vectorExpression(dim, mode);
    }
    
    @Override
    public final String getVectorDeformDefault(int dim, IApplMode appl) {
        final BaseApplMode mode = (BaseApplMode)appl;
        return deformExpression(dim, mode);
    }

    public abstract String deformExpression(int dim, BaseApplMode mode);
    
    public abstract String vectorExpression(int dim, BaseApplMode mode);

    
    @Override
    public ParticleForce[] getParticleData(IApplMode mode, String basePal, String[] resolveddependentVars) {
        return new ParticleForce[0];
    }

    @Override
    public String getDefaultParticleMass(IApplMode mode) {
        return null;
    }

    @Override
    public Principal[] getPrincipal(IApplMode mode, boolean isGeom3, int sdim, int curveType) {
        return new Principal[0];
    }

    @Override
    public int[] getInletBoundaries() {
        // Return a zero length array.
        return new int[0];
    }

    @Override
    public LegendInfo getDefaultGlobalLegend() {
        return null;
    }
    
    @Override
    public final void createDefaultPlots(int dim, IApplMode appl, String dataSet, StudyFeature studyFea) {
        final BaseApplMode mode = (BaseApplMode)appl;
        createPlotsFor(dim, mode, studyFea, dataSet);
    }
    
    /** Subclasses may create other plots here. */
    public void createPlotsFor(int dim, BaseApplMode mode, StudyFeature stdFea, String dataSet) {
        createDimPlots(dim, mode, dataSet);
    }
    
    /**
     * With dim 1 it builds a plot group and, if axisymmetric, a revolved surface; 2 gives a
     * revolved 2D plot plus a 3D one when axisymmetric; 3 gives a slice plot; -1 gives a global
     * plot; any other value creates nothing.
     */
    protected final void createDimPlots(int dim, BaseApplMode mode, String dataSet) {
        if(dim == 1) {
            DefaultPlots.createDefaultPlotGroup(mode, dataSet);
            if(mode.isAxisymmetric()) {
                DefaultPlots.createDefaultRevolvedSurface(mode, dataSet);
            }
        } else if(dim == 2) {
            DefaultPlots.createDefaultRevolve2DPlot(mode, dataSet);
            if(mode.isAxisymmetric()) {
                DefaultPlots.createDefaultRevolve3DPlot(mode, dataSet);
            }
        } else if(dim == 3) {
            DefaultPlots.createDefaultSlicePlot(mode, dataSet);
        } else if(dim == -1) {
            DefaultPlots.createDefaultGlobalPlot(mode, dataSet);
        }
    }

    /**
     * Global names are the mode's short scope prefix followed directly by the name, while other
     * names go through a ScopedNameBuilder on the mode's scope, wrapped in a SymbolicTensor.
     */
    protected String scopedName(String name, BaseApplMode mode, boolean global) {
        if(global) {
            return new StringBuilder().append(mode.getModelApplMode().shortScopeDot()).append(name).toString();
        }

        NamedFieldBuilder nameBuilder = new ScopedNameBuilder(mode);
        return new SymbolicTensor(nameBuilder, name).getName();
    }
 
    /**
     * Like scopedName, but a non-global name is built with the spatial dimension of the given
     * frame and with vector or scalar component dimensions.
     */
    protected String scopedNameForFrame(String name, BaseApplMode mode, FrameType frame, boolean global, boolean vector) {
        if(global) {
            return new StringBuilder().append(mode.getModelApplMode().shortScopeDot()).append(name).toString();
        }

        NamedFieldBuilder nameBuilder = new ScopedNameBuilder(mode);
        return new SymbolicTensor(mode.getSDim(frame), nameBuilder, name,
                vector ? SymbolicTensor.VECTOR_DIMS : SymbolicTensor.SCALAR_DIMS).getName();
    }
}
