// Stand-in for the host program's com.zentaria.model.applapi.IApplPostInfo (the host is not part of this project).
package com.zentaria.model.applapi;

import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.StudyFeature;

/**
 * Default post-processing of a physics interface: default plot expressions and plots.
 */
public interface IApplPostInfo {

    /** A force acting on particles: its name and expression. */
    class ParticleForce {
        private final String name;
        private final String expression;

        public ParticleForce(String name, String expression) {
            this.name = name;
            this.expression = expression;
        }

        public String getName() {
            return name;
        }

        public String getExpression() {
            return expression;
        }
    }

    /** Principal components of a tensor: name and component expressions. */
    class Principal {
        private final String name;
        private final String[] components;

        public Principal(String name, String[] components) {
            this.name = name;
            this.components = components;
        }

        public String getName() {
            return name;
        }

        public String[] getComponents() {
            return components;
        }
    }

    /** Legend of a global plot. */
    class LegendInfo {
        private final String[] labels;

        public LegendInfo(String[] labels) {
            this.labels = labels;
        }

        public String[] getLabels() {
            return labels;
        }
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
