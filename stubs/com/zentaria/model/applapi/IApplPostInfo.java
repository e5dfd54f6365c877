// Stand-in for the host program's com.zentaria.model.applapi.IApplPostInfo (the host is not part of this project).
package com.zentaria.model.applapi;

import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.StudyFeature;

/**
 * Default post-processing of a physics interface: default plot expressions and plots.
 */
public interface IApplPostInfo {

    /** A force acting on particles. */
    class ParticleForce {
    }

    /** Principal components of a tensor. */
    class Principal {
    }

    /** Legend of a global plot. */
    class LegendInfo {
    }

    String[] getScalarPlotDefault(int dim, IApplMode appl);

    String[] getMatrixPlotDefault(int dim, IApplMode appl);

    String[][] getMultiScalarPlotDefault(int dim, IApplMode appl);

    String[][] getPlotParameters(int dim, IApplMode appl, PropFeature feature);

    String getVectorPlotDefault(int dim, IApplMode appl);

    String getVectorDeformDefault(int dim, IApplMode appl);

    ParticleForce[] getParticleData(IApplMode mode, String basePal, String[] resolvedDependentVars);

    String getDefaultParticleMass(IApplMode mode);

    Principal[] getPrincipal(IApplMode mode, boolean isGeom3, int sdim, int curveType);

    int[] getInletBoundaries();

    LegendInfo getDefaultGlobalLegend();

    void createDefaultPlots(int dim, IApplMode appl, String dataSet, StudyFeature studyFeature);
}
