/*
 * Derives default plot expressions and default result nodes from ExpressionInfo.Data gathered from
 * the physics interface. The mode itself is asked first, then each property, then each feature
 * followed directly by its sub-features, but only those that implement IApplPostInfoProvider. The
 * global, scalar-domain and vector-domain collectors share that walk and differ only in the
 * provider method they call. The single-expression hooks take the first collected entry, so this
 * order decides which expression wins. createPlotsFor adds a global evaluation per global
 * expression and a global plot for frequency or transient studies. It then adds a domain plot for
 * the highest dimension, up to dim, that has scalar expressions.
 */
package com.zentaria.applapi;

import com.zentaria.model.analysis.ComAnalysisID;
import com.zentaria.model.applapi.IApplFeature;
import com.zentaria.model.applapi.IApplPostInfoProvider;
import com.zentaria.model.applapi.IApplProp;
import com.zentaria.model.internal.Model;
import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.ResultFeature;
import com.zentaria.model.internal.StudyFeature;
import com.zentaria.model.internal.physics.PhysicsFeature;
import com.zentaria.model.internal.physics.PhysicsProp;
import com.zentaria.model.operations.ExpressionInfo;
import com.zentaria.model.operations.ExpressionInfo.Data;
import com.zentaria.model.util.ModelPostUtil;
import com.zentaria.util.methods.FlLocale;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Default plot expressions and plots, collected from the physics interface,
    its properties, features and sub-features. */
public class DefaultPostInfo extends AbstractPostInfo {
    
    @Override
    public String[] scalarExpressions(int dim, BaseApplMode mode) {
        // Stays null rather than becoming an empty array when nothing is collected, so
        // getMultiScalarPlotDefault then answers null.
        String[] exprs = null;
        ExpressionInfo.Data[] dataArray = globalPostExprs(mode);
        if(dataArray.length > 0) {
            exprs = new String[dataArray.length];
            for(int i = 0; i < exprs.length; i++) {
                exprs[i] = dataArray[i].getExpr();
            }
        }
        return exprs;
    }
    
    @Override
    public String scalarExpression(int dim, BaseApplMode mode) {
        String expr = null;
        int startFrame = dim;
        // Any dim of 0 or more asks for scalar domain expressions at exactly that dimension, with
        // no fallback to lower ones; a negative dim, such as -1, uses the first global expression
        // instead.
        ExpressionInfo.Data[] dataArray = startFrame >= 0
            ? scalarDomainPostExprs(mode, startFrame)
            : globalPostExprs(mode);
        if(dataArray.length > 0) {
            expr = dataArray[0].getExpr();
        }
        return expr;
    }

    @Override
    public String deformExpression(int dim, BaseApplMode mode) {
        // No deformation default is offered, so getVectorDeformDefault always answers null here.
        return null; 
    }

    @Override
    public String vectorExpression(int dim, BaseApplMode mode) {
        String expr = null;
        // Uses only the first vector expression collected at exactly dim; null when none is found.
        ExpressionInfo.Data[] dataArray = vectorDomainPostExprs(mode, dim);
        if(dataArray.length > 0) {
            expr = dataArray[0].getExpr();
        }
        return expr;
    }
    
    @Override
    public void createPlotsFor(int dim, BaseApplMode mode, StudyFeature stdFea, String dataSet) {
        Model model = mode.getModel();

        // Add global evaluations, and global plots.
        ExpressionInfo.Data[] dataArray = globalPostExprs(mode);
        if(dataArray.length > 0) {
            // One global evaluation node per expression.
            for(Data data : dataArray) {
                // A fresh unique tag with the "gev" prefix is taken for each expression, so
                // repeated calls add nodes instead of clashing.
                String geTag = model.result().numerical().uniquetag("gev");
                PropFeature getFea = model.result().numerical().create(geTag, "EvalGlobal");
                getFea.set("data", dataSet);
                // The expression is shortened relative to the new node before it is stored, and
                // only the first entry of the one-element result is used.
                String[] shortExprs = ModelPostUtil.getShortExpr(getFea, new String[] {data.getExpr()});
                getFea.set("expr", shortExprs[0]);
                // An empty description is not set; a non-empty one is stored as its localised
                // text.
                if(data.getDescr().length() > 0) {
                    getFea.set("descr", FlLocale.getString(data.getDescr()));
                }
                // The label is read back from the node's "descr" property and passed through
                // getUniqueName before naming the node.
                getFea.name(getFea.getUniqueName(getFea.getString("descr")));
            }
            // Create a 1D global plot of these expressions for frequency or time-dependent studies.
            if(PhysicsApiUtil.isValidForStudy(mode, stdFea, mode.getModelApplMode(), ComAnalysisID.Frequency, ComAnalysisID.Transient)) {
                String idPlotGroupTag = model.result().uniquetag("pg");
                ResultFeature idPlot = model.result().create(idPlotGroupTag, 1);
                idPlot.set("data", dataSet);
                PropFeature idGlob = idPlot.feature().create("glob1", "Global");
                String[] exprs = new String[dataArray.length];
                for(int i = 0; i < exprs.length; i++) {
                    exprs[i] = dataArray[i].getExpr();
                }
                // All expressions are shortened in a single call against the Global feature,
                // keeping their order.
                String[] shortExprs = ModelPostUtil.getShortExpr(idGlob, exprs);
                idGlob.set("expr", shortExprs);
            }
        }

        // Add scalar domain plots, using the highest dimension up to dim that has expressions.
        dataArray = new ExpressionInfo.Data[0];
        int startFrame = dim;
        // Tries dim, then dim-1, and so on down to 0. The post-decrement leaves startFrame one
        // below the dimension that answered, and the next step undoes this. For dim 3 with only 2D
        // expressions, 3 is empty (startFrame becomes 2), then 2 answers (startFrame becomes 1),
        // and adding 1 gives 2. With no expressions at all, startFrame ends at 0 and nothing is
        // plotted.
        while(startFrame >= 0 && (dataArray.length == 0)) {
            dataArray = scalarDomainPostExprs(mode, startFrame--);
        }
        startFrame += 1;
        if(dataArray.length > 0) {
            // Only the first collected scalar expression and its description are plotted.
            String descr = FlLocale.getString(dataArray[0].getDescr());
            // For a 1D model only expressions found at dimension 1 are plotted; point-level (0)
            // expressions create nothing.
            if(dim == 1) {
                if(startFrame == 1) {
                    // 1D geometry plot.
                    PropFeature graph = DefaultPlots.createLineGraph(mode, dataSet, (String) null);
                    String[] shortExprs = ModelPostUtil.getShortExpr(graph, new String[] {dataArray[0].getExpr()});
                    graph.set("expr", shortExprs[0]);
                    if(descr.length() > 0) {
                        graph.set("descr", descr);
                    }
                    // Also create a revolved surface for axisymmetric models.
                    if(mode.isAxisymmetric()) {
                        PropFeature surf = DefaultPlots.createRevolvedSurface(mode, dataSet, null);
                        shortExprs = ModelPostUtil.getShortExpr(surf, new String[] {dataArray[0].getExpr()});
                        surf.set("expr", shortExprs[0]);
                        if(descr.length() > 0) {
                            surf.set("descr", descr);
                        }
                    }
                }
            } else if(dim == 2) {
                // Dimension 1 expressions go to a line plot and dimension 2 ones to a revolved 2D
                // surface plot, while dimension 0 leaves plot null and adds nothing.
                PropFeature plot = null;
                if(startFrame == 1) {
                    // 1D geometry plot.
                    plot = DefaultPlots.createLinePlot(dim, mode, dataSet, null);
                } else if(startFrame == 2) {
                    plot = DefaultPlots.createRevolve2DSurfacePlot(mode, dataSet, null);
                }
                if(plot != null) {
                    String[] shortExprs = ModelPostUtil.getShortExpr(plot, new String[] {dataArray[0].getExpr()});
                    plot.set("expr", shortExprs[0]);
                    if(descr.length() > 0) {
                        plot.set("descr", descr);
                    }
                }
                // The extra revolved surface is built only for axisymmetric models whose
                // expressions came from dimension 2.
                if(startFrame == 2) {
                    // Also create the revolved surface plot for axisymmetric models.
                    if(mode.isAxisymmetric()) {
                        PropFeature surf = DefaultPlots.createSurfaceFromRevolve2D(mode, dataSet, null);
                        String[] shortExprs = ModelPostUtil.getShortExpr(surf, new String[] {dataArray[0].getExpr()});
                        surf.set("expr", shortExprs[0]);
                        if(descr.length() > 0) {
                            surf.set("descr", descr);
                        }
                    }
                }
            } else if(dim == 3) {
                // Dimension 1 gives a line plot, 2 a revolved 3D surface plot and 3 a slice plot;
                // dimension 0 creates nothing.
                PropFeature plot = null;
                if(startFrame == 1) {
                    // 3D line plot.
                    plot = DefaultPlots.createLinePlot(dim, mode, dataSet, null);
                } else if(startFrame == 2) {
                    plot = DefaultPlots.createRevolve3DSurfacePlot(mode, dataSet, null);
                } else if(startFrame == 3) {
                    plot = DefaultPlots.createSlicePlot(mode, dataSet, null);
                }
                if(plot != null) {
                    String[] shortExprs = ModelPostUtil.getShortExpr(plot, new String[] {dataArray[0].getExpr()});
                    plot.set("expr", shortExprs[0]);
                    if(descr.length() > 0) {
                        plot.set("descr", descr);
                    }
                }
            }
        }
        return;
    }

    /** The global expressions from the mode, its properties, features and sub-features. */
    protected ExpressionInfo.Data[] globalPostExprs(BaseApplMode mode) {
        // Entries are appended in visiting order: mode, properties, features, then each feature's
        // sub-features right after it.
        List<Data> dataL = new ArrayList<Data>();
        // Ask mode.
        if(mode instanceof IApplPostInfoProvider) {
            IApplPostInfoProvider modeInfo = (IApplPostInfoProvider)mode;
            // The mode and properties are queried with a null feature, whereas features and
            // sub-features pass their own PhysicsFeature.
            Data[] modeE = modeInfo.getGlobalPostExprs(mode, null);
            dataL.addAll(Arrays.asList(modeE));
        }
        for(PhysicsProp propFea : mode.getModelApplMode().prop()) {
            IApplProp baseProp = propFea.getProp();
            // Ask prop.
            if(baseProp instanceof IApplPostInfoProvider) {
                IApplPostInfoProvider propInfo = (IApplPostInfoProvider)baseProp;
                Data[] propE = propInfo.getGlobalPostExprs(mode, null);
                dataL.addAll(Arrays.asList(propE));
            }
        }
        for(PhysicsFeature feaFea : mode.getModelApplMode().feature()) {
            IApplFeature baseFea = feaFea.getApplfeature();

            // Ask feature.
            if(baseFea instanceof IApplPostInfoProvider) {
                IApplPostInfoProvider feaInfo = (IApplPostInfoProvider)baseFea;
                Data[] feaE = feaInfo.getGlobalPostExprs(mode, feaFea);
                dataL.addAll(Arrays.asList(feaE));
            }

            // Only direct sub-features are visited; features nested below them are not asked.
            for(PhysicsFeature feature: feaFea.feature()) {
                IApplFeature subFeature = feature.getApplfeature();
                
                // Ask sub feature.
                if(subFeature instanceof IApplPostInfoProvider) {
                    IApplPostInfoProvider subInfo = (IApplPostInfoProvider)subFeature;
                    ExpressionInfo.Data[] subE = subInfo.getGlobalPostExprs(mode, feature);
                    dataL.addAll(Arrays.asList(subE));
                }
            }
        }

        // Returns an empty array, not null, when no provider contributes.
        return dataL.toArray(new Data[dataL.size()]);
    }
    
    /** The scalar domain expressions for the given dimension, from the mode, its properties, features and sub-features. */
    protected ExpressionInfo.Data[] scalarDomainPostExprs(BaseApplMode mode, int dim) {
        // Same walk and order as globalPostExprs, with the requested dimension passed to every
        // provider.
        List<Data> dataL = new ArrayList<Data>();
        // Ask mode.
        if(mode instanceof IApplPostInfoProvider) {
            IApplPostInfoProvider modeInfo = (IApplPostInfoProvider)mode;
            Data[] modeE = modeInfo.getScalarDomainPostExprs(mode, null, dim);
            dataL.addAll(Arrays.asList(modeE));
        }
        for(PhysicsProp propFea : mode.getModelApplMode().prop()) {
            IApplProp baseProp = propFea.getProp();
            // Ask prop.
            if(baseProp instanceof IApplPostInfoProvider) {
                IApplPostInfoProvider propInfo = (IApplPostInfoProvider)baseProp;
                Data[] propE = propInfo.getScalarDomainPostExprs(mode, null, dim);
                dataL.addAll(Arrays.asList(propE));
            }
        }
        for(PhysicsFeature fea : mode.getModelApplMode().feature()) {
            IApplFeature baseFea = fea.getApplfeature();

            // Ask feature.
            if(baseFea instanceof IApplPostInfoProvider) {
                IApplPostInfoProvider feaInfo = (IApplPostInfoProvider)baseFea;
                Data[] feaE = feaInfo.getScalarDomainPostExprs(mode, fea, dim);
                dataL.addAll(Arrays.asList(feaE));
            }

            for(PhysicsFeature feature: fea.feature()) {
                IApplFeature subFeature = feature.getApplfeature();
                
                // Ask sub feature.
                if(subFeature instanceof IApplPostInfoProvider) {
                    IApplPostInfoProvider subInfo = (IApplPostInfoProvider)subFeature;
                    ExpressionInfo.Data[] subE = subInfo.getScalarDomainPostExprs(mode, feature, dim);
                    dataL.addAll(Arrays.asList(subE));
                }
            }
        }
        return dataL.toArray(new Data[dataL.size()]);
    }

    /** The expressions for vector plots, from the mode, its properties, features and sub-features. */
    protected ExpressionInfo.Data[] vectorDomainPostExprs(BaseApplMode mode, int dim) {
        // Same walk and order as the other collectors, calling the vector variant with the
        // requested dimension.
        List<Data> dataL = new ArrayList<Data>();
        // Ask mode.
        if(mode instanceof IApplPostInfoProvider) {
            IApplPostInfoProvider modeInfo = (IApplPostInfoProvider)mode;
            Data[] modeE = modeInfo.getVectorDomainPostExprs(mode, null, dim);
            dataL.addAll(Arrays.asList(modeE));
        }
        for(PhysicsProp propFea : mode.getModelApplMode().prop()) {
            IApplProp baseProp = propFea.getProp();
            // Ask prop.
            if(baseProp instanceof IApplPostInfoProvider) {
                IApplPostInfoProvider propInfo = (IApplPostInfoProvider)baseProp;
                Data[] propE = propInfo.getVectorDomainPostExprs(mode, null, dim);
                dataL.addAll(Arrays.asList(propE));
            }
        }
        for(PhysicsFeature fea : mode.getModelApplMode().feature()) {
            IApplFeature baseFea = fea.getApplfeature();

            // Ask feature.
            if(baseFea instanceof IApplPostInfoProvider) {
                IApplPostInfoProvider feaInfo = (IApplPostInfoProvider)baseFea;
                Data[] feaE = feaInfo.getVectorDomainPostExprs(mode, fea, dim);
                dataL.addAll(Arrays.asList(feaE));
            }

            for(PhysicsFeature feature : fea.feature()) {
                // Ask sub feature.
                IApplFeature subFeature = feature.getApplfeature();
                if(subFeature instanceof IApplPostInfoProvider) {
                    IApplPostInfoProvider subInfo = (IApplPostInfoProvider)subFeature;
                    Data[] subE = subInfo.getVectorDomainPostExprs(mode, feature, dim);
                    dataL.addAll(Arrays.asList(subE));
                }
            }
        }
        return dataL.toArray(new Data[dataL.size()]);
    }
}
