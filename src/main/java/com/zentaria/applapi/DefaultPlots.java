/*
 * Builds default result plots and helper datasets in an application mode's model, and gives them
 * expressions. Most plot builders follow the same path. createPlotGroup adds a group with a unique
 * tag, a dimension and a source dataset. A child feature is then created under the group's feature
 * list by operation name. Its expression is filled either from a caller's variable, through
 * getCompleteFieldName and ModelPostUtil.getShortExpr, or from the ExpressionInfo defaults of the
 * child's "expr" property. Revolve datasets are looked up before a new one is created, so repeated
 * default plots on the same base dataset share one dataset.
 */
package com.zentaria.applapi;

import com.zentaria.model.analysis.AnalysisID;
import com.zentaria.model.analysis.IAnalysisOperation;
import com.zentaria.model.applapi.IVariableContainer;
import com.zentaria.model.applapi.IVariableData;
import com.zentaria.model.internal.DatasetFeature;
import com.zentaria.model.internal.FrameType;
import com.zentaria.model.internal.LocalSelection;
import com.zentaria.model.internal.Model;
import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.ResultFeature;
import com.zentaria.model.internal.StudyFeature;
import com.zentaria.model.internal.StudyFeatureList;
import com.zentaria.model.internal.physics.Physics;
import com.zentaria.model.internal.physics.PhysicsField;
import com.zentaria.model.operations.ExpressionInfo;
import com.zentaria.model.util.ModelPostUtil;
import com.zentaria.util.methods.FlLocale;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class DefaultPlots {

   /**
    * Creates an empty plot group of the given dimension (1, 2 or 3 in the callers here) that reads
    * from the named dataset. "pg" is only the prefix for uniquetag, so repeated calls give
    * distinct tags.
    */
   public static ResultFeature createPlotGroup(BaseApplMode applMode, String datADataset, int dimension) {
      Model model = applMode.getModel();
      String plotTag = model.result().uniquetag("pg");
      ResultFeature result = (ResultFeature)model.result().create(plotTag, dimension);
      result.set("data", datADataset);
      return result;
   }

   /**
    * Builds a line graph with no variable, so setExpressionFromVariable leaves "expr" untouched,
    * then lets applyDefaultExpression fill it. The result goes two container levels up from the
    * graph, back to the group made by createPlotGroup, so callers get the group, not the graph.
    */
   public static ResultFeature createDefaultPlotGroup(BaseApplMode applMode, String dataADataset) {
      PropFeature plotFeature = createLineGraph(applMode, dataADataset, (String)null);
      applyDefaultExpression(applMode, plotFeature);
      return (ResultFeature)plotFeature.getContainer().getContainer();
   }

   /**
    * Returns the line graph feature, not its group. The x axis is given as an expression equal to
    * the first coordinate name of the spatial frame, so this needs a spatial frame with at least
    * one coordinate.
    */
   public static ResultFeature createLineGraph(BaseApplMode applMode, String datADataset, String variable) {
      ResultFeature plotFeature = createPlotGroup(applMode, datADataset, 1);
      String lineGraphTag = plotFeature.feature().uniquetag("lngr");
      PropFeature lineGraphFeature = (PropFeature)plotFeature.feature().create(lineGraphTag, "LineGraph");
      String[] spaceCoordNames = applMode.getFrame(FrameType.spatial).coord();
      String xdataCoordinateName = spaceCoordNames[0];
      lineGraphFeature.set("xdata", "expr");
      lineGraphFeature.set("xdataexpr", xdataCoordinateName);
      // Applies the graph to the whole selection, so no geometric entity has to be chosen by the
      // caller.
      lineGraphFeature.selection().all();
      setExpressionFromVariable(lineGraphFeature, applMode, variable);
      return (ResultFeature)lineGraphFeature;
   }

   /**
    * Same shape as createLineGraph, but sets no x-axis data and returns the point graph feature
    * itself.
    */
   public static ResultFeature createPointGraph(BaseApplMode applMode, String datADataset, String variable) {
      ResultFeature plotFeature = createPlotGroup(applMode, datADataset, 1);
      String pointGraphTag = plotFeature.feature().uniquetag("ptgr");
      PropFeature pointGraphFeature = (PropFeature)plotFeature.feature().create(pointGraphTag, "PointGraph");
      pointGraphFeature.selection().all();
      setExpressionFromVariable(pointGraphFeature, applMode, variable);
      return (ResultFeature)pointGraphFeature;
   }

   /**
    * Default variant of createRevolvedSurface: builds with no variable, fills the default
    * expression, then returns the group two container levels above the surface.
    */
   public static ResultFeature createDefaultRevolvedSurface(BaseApplMode applMode, String dataADataset) {
      PropFeature plotFeature = createRevolvedSurface(applMode, dataADataset, (String)null);
      applyDefaultExpression(applMode, plotFeature);
      return (ResultFeature)plotFeature.getContainer().getContainer();
   }

   /**
    * The plot reads from a Revolve1D dataset, not from baseDataset directly. That dataset uses the
    * default angles of the four-argument overload and no space variables. A 2D group is then made
    * on that dataset's tag.
    */
   public static ResultFeature createRevolvedSurface(BaseApplMode applMode, String baseDataset, String variable) {
      DatasetFeature revolveDataset = getOrCreateRevolveDataset(applMode, baseDataset, 1, false);
      ResultFeature plotFeature = createPlotGroup(applMode, ((PropFeature)revolveDataset).tag(), 2);
      String surfaceTag = plotFeature.feature().uniquetag("surf");
      PropFeature surface = (PropFeature)plotFeature.feature().create(surfaceTag, "Surface");
      setExpressionFromVariable(surface, applMode, variable);
      return (ResultFeature)surface;
   }

   /**
    * Only "solution" is copied from the base dataset, and "data" is not set on the particle
    * dataset. The base dataset must exist under the given tag, since its "solution" is read
    * directly.
    */
   public static DatasetFeature createParticleDataset(BaseApplMode applMode, String baseDataset) {
      Model model = applMode.getModel();
      String particleTag = model.result().dataset().uniquetag("part");
      PropFeature particleFeature = (PropFeature)model.result().dataset().create(particleTag, "Particle");
      particleFeature.set("solution", applMode.getModel().result().dataset(baseDataset).getString("solution"));
      return (DatasetFeature)particleFeature;
   }

   /**
    * Uses a revolve angle of 225 and a start angle of -90.
    */
   public static DatasetFeature getOrCreateRevolveDataset(BaseApplMode applMode, String baseDataset, int revolveDim, boolean hasSpaceVars) {
      return getOrCreateRevolveDataset(applMode, baseDataset, revolveDim, 225, -90, hasSpaceVars);
   }

   // Reuses an active revolve dataset with matching settings, otherwise creates a new one.
   public static DatasetFeature getOrCreateRevolveDataset(BaseApplMode applMode, String baseDataset, int revolveDim, int revolveAngle, int startAngle, boolean hasSpaceVars) {
      // The dimension picks the operation: 1 gives "Revolve1D", 2 gives "Revolve2D", and any other
      // value throws before the model is touched.
      String revolveOperation;
      if (revolveDim == 1) {
         revolveOperation = "Revolve1D";
      } else {
         if (revolveDim != 2) {
            throw new RuntimeException("Error in default plot generation--wrong revolve dimension");
         }

         revolveOperation = "Revolve2D";
      }

      Model model = applMode.getModel();
      // Only the active dataset list is scanned, so an inactive revolve dataset with matching
      // settings is not reused.
      Iterator iterator = model.result().dataset().getActiveList().iterator();

      // Loop body: each active dataset is tested by the while condition. When the list runs out
      // with no match, a new revolve dataset is created and returned from inside the loop.
      PropFeature dataset;
      do {
         if (!iterator.hasNext()) {
            String revolveTag = model.result().dataset().uniquetag("rev");
            PropFeature revolveDataset = (PropFeature)model.result().dataset().create(revolveTag, revolveOperation);
            revolveDataset.set("data", baseDataset);
            revolveDataset.set("revangle", revolveAngle);
            revolveDataset.set("startangle", startAngle);
            revolveDataset.set("hasspacevars", hasSpaceVars);
            return (DatasetFeature)revolveDataset;
         }

         // Reuse needs four matches: same operation, same "data" tag, revolve angle compared as
         // text, and same "hasspacevars". For example, angle 225 must equal the stored string
         // "225". The start angle is not compared, so a dataset with a different start angle is
         // still reused.
         dataset = (PropFeature)iterator.next();
      } while(!revolveOperation.equals(dataset.getOperationID()) || !dataset.getString("data").equals(baseDataset) || !String.valueOf(revolveAngle).equals(dataset.getString("revangle")) || hasSpaceVars != dataset.getBoolean("hasspacevars"));

      return (DatasetFeature)dataset;
   }

   /**
    * Makes a Surface dataset over baseDataset, limited to the given boundary selection. A unique
    * "surf" tag is taken from the dataset list.
    */
   public static DatasetFeature createSurfaceDataset(BaseApplMode applMode, String baseDataset, LocalSelection boundarySelection) {
      Model model = applMode.getModel();
      String surfaceTag = model.result().dataset().uniquetag("surf");
      PropFeature surfaceDataset = (PropFeature)model.result().dataset().create(surfaceTag, "Surface");
      surfaceDataset.set("data", baseDataset);
      surfaceDataset.setSelection(boundarySelection);
      return (DatasetFeature)surfaceDataset;
   }

   /**
    * Builds a 2D surface plot directly on baseDataset, with no revolve dataset despite the name.
    * It fills the default expression and returns the group two container levels up.
    */
   public static ResultFeature createDefaultRevolve2DPlot(BaseApplMode applMode, String baseDataset) {
      PropFeature revolvePlotFeature = createRevolve2DSurfacePlot(applMode, baseDataset, (String)null);
      applyDefaultExpression(applMode, revolvePlotFeature);
      return (ResultFeature)revolvePlotFeature.getContainer().getContainer();
   }

   /**
    * The group dimension is 2 and the surface is added through createSurface, so the return value
    * is the surface feature.
    */
   public static ResultFeature createRevolve2DSurfacePlot(BaseApplMode applMode, String baseDataset, String variable) {
      ResultFeature plotFeature = createPlotGroup(applMode, baseDataset, 2);
      return createSurface(plotFeature, applMode, variable);
   }

   /**
    * Same as the 2D variant but with a 3D group.
    */
   public static ResultFeature createRevolve3DSurfacePlot(BaseApplMode applMode, String baseDataset, String variable) {
      ResultFeature plotFeature = createPlotGroup(applMode, baseDataset, 3);
      return createSurface(plotFeature, applMode, variable);
   }

   /**
    * Reaches the group through getPlotGroup instead of climbing containers.
    */
   public static ResultFeature createDefaultRevolve3DPlot(BaseApplMode applMode, String baseDataset) {
      ResultFeature plotFeature = createSurfaceFromRevolve2D(applMode, baseDataset, (String)null);
      applyDefaultExpression(applMode, plotFeature);
      return plotFeature.getPlotGroup();
   }

   /**
    * Reuses or creates a Revolve2D dataset (225 degrees, start -90, no space variables) and builds
    * a 3D group on its tag. The surface feature is returned.
    */
   public static ResultFeature createSurfaceFromRevolve2D(BaseApplMode applMode, String baseDataset, String variable) {
      DatasetFeature revolveDataset = getOrCreateRevolveDataset(applMode, baseDataset, 2, false);
      ResultFeature plotFeature = createPlotGroup(applMode, ((PropFeature)revolveDataset).tag(), 3);
      String surfaceTag = plotFeature.feature().uniquetag("surf");
      ResultFeature resultSurface = (ResultFeature)plotFeature.feature().create(surfaceTag, "Surface");
      setExpressionFromVariable((PropFeature)resultSurface, applMode, variable);
      return resultSurface;
   }

   /**
    * Builds a slice plot with no variable, fills the default expression, and returns the enclosing
    * group.
    */
   public static ResultFeature createDefaultSlicePlot(BaseApplMode applMode, String baseDataset) {
      PropFeature slicePlot = createSlicePlot(applMode, baseDataset, (String)null);
      applyDefaultExpression(applMode, slicePlot);
      return (ResultFeature)slicePlot.getContainer().getContainer();
   }

   /**
    * The slice feature is returned, not its 3D group.
    */
   public static ResultFeature createSlicePlot(BaseApplMode applMode, String baseDataset, String variable) {
      ResultFeature plotFeature = createPlotGroup(applMode, baseDataset, 3);
      String sliceTag = plotFeature.feature().uniquetag("slc");
      PropFeature slicePlot = (PropFeature)plotFeature.feature().create(sliceTag, "Slice");
      setExpressionFromVariable(slicePlot, applMode, variable);
      return (ResultFeature)slicePlot;
   }

   /**
    * Unlike the slice builder, this returns the plot group and not the multislice feature.
    */
   public static ResultFeature createMultislicePlot(BaseApplMode applMode, String baseDataset, String variable) {
      ResultFeature plotFeature = createPlotGroup(applMode, baseDataset, 3);
      String multisliceTag = plotFeature.feature().uniquetag("mslc");
      PropFeature multiSlicePlot = (PropFeature)plotFeature.feature().create(multisliceTag, "Multislice");
      setExpressionFromVariable(multiSlicePlot, applMode, variable);
      return plotFeature;
   }

   /**
    * The contour, max/min, surface and isosurface adders below share one pattern. Each takes an
    * existing group, makes a uniquely tagged child by operation name, and sets its expression only
    * when a variable is given.
    */
   public static ResultFeature createContour(ResultFeature parentPlotGroup, BaseApplMode applMode, String variable) {
      String contourTag = parentPlotGroup.feature().uniquetag("con");
      PropFeature result = (PropFeature)parentPlotGroup.feature().create(contourTag, "Contour");
      setExpressionFromVariable(result, applMode, variable);
      return (ResultFeature)result;
   }

   public static ResultFeature createMaxMinSurface(ResultFeature parentPlotGroup, BaseApplMode applMode, String variable) {
      String maxMinSurfaceTag = parentPlotGroup.feature().uniquetag("mms");
      PropFeature result = (PropFeature)parentPlotGroup.feature().create(maxMinSurfaceTag, "MaxMinSurface");
      setExpressionFromVariable(result, applMode, variable);
      return (ResultFeature)result;
   }

   public static ResultFeature createMaxMinVolume(ResultFeature parentPlotGroup, BaseApplMode applMode, String variable) {
      String maxMinVolumeTag = parentPlotGroup.feature().uniquetag("mmv");
      PropFeature result = (PropFeature)parentPlotGroup.feature().create(maxMinVolumeTag, "MaxMinVolume");
      setExpressionFromVariable(result, applMode, variable);
      return (ResultFeature)result;
   }

   public static ResultFeature createSurface(ResultFeature parentPlotGroup, BaseApplMode applMode, String variable) {
      String surfaceTag = parentPlotGroup.feature().uniquetag("surf");
      ResultFeature resultSurface = (ResultFeature)parentPlotGroup.feature().create(surfaceTag, "Surface");
      setExpressionFromVariable((PropFeature)resultSurface, applMode, variable);
      return resultSurface;
   }

   /**
    * The revolveDim argument is used only as the plot group dimension.
    */
   public static ResultFeature createContourPlot(BaseApplMode applMode, String dataADataset, int revolveDim, String variable) {
      ResultFeature plotFeature = createPlotGroup(applMode, dataADataset, revolveDim);
      return createContour(plotFeature, applMode, variable);
   }

   public static ResultFeature createIsosurface(ResultFeature parentPlotGroup, BaseApplMode applMode, String variable) {
      String isosurfaceTag = parentPlotGroup.feature().uniquetag("iso");
      PropFeature result = (PropFeature)parentPlotGroup.feature().create(isosurfaceTag, "Isosurface");
      setExpressionFromVariable(result, applMode, variable);
      return (ResultFeature)result;
   }

   /**
    * Always builds a 3D group and returns the isosurface feature.
    */
   public static ResultFeature createIsosurfacePlot(BaseApplMode applMode, String baseDataset, String variable) {
      ResultFeature plotFeature = createPlotGroup(applMode, baseDataset, 3);
      return createIsosurface(plotFeature, applMode, variable);
   }

   /**
    * Fills the Global feature's expression list with applyDefaultMultiExpr and returns the group.
    */
   public static ResultFeature createDefaultGlobalPlot(BaseApplMode applMode, String baseDataset) {
      ResultFeature plotFeature = createPlotGroup(applMode, baseDataset, 1);
      String globalTag = plotFeature.feature().uniquetag("glob");
      PropFeature globalFeature = (PropFeature)plotFeature.feature().create(globalTag, "Global");
      applyDefaultMultiExpr(applMode, globalFeature);
      return plotFeature;
   }

   /**
    * Unlike createDefaultGlobalPlot, this returns the Global feature. A null variables array
    * leaves the feature's expressions unset.
    */
   public static ResultFeature createGlobalPlot(BaseApplMode applMode, String baseDataset, String[] variables) {
      ResultFeature plotFeature = createPlotGroup(applMode, baseDataset, 1);
      String globalTag = plotFeature.feature().uniquetag("glob");
      PropFeature globalFeature = (PropFeature)plotFeature.feature().create(globalTag, "Global");
      setExpressionsFromVariables(globalFeature, applMode, variables);
      return (ResultFeature)globalFeature;
   }

   /**
    * Only 2 and 3 are accepted. Any other dimension throws before anything is created, naming the
    * application mode in the message.
    */
   public static ResultFeature createLinePlot(int plotDim, BaseApplMode applMode, String baseDataset, String variable) {
      if (plotDim != 2 && plotDim != 3) {
         throw new RuntimeException("Wrong default plot from " + applMode.getApplModeID().getID());
      } else {
         ResultFeature plotFeature = createPlotGroup(applMode, baseDataset, plotDim);
         String lineTag = plotFeature.feature().uniquetag("line");
         PropFeature line = (PropFeature)plotFeature.feature().create(lineTag, "Line");
         setExpressionFromVariable(line, applMode, variable);
         return (ResultFeature)line;
      }
   }

   /**
    * Creates the group and a default-expression surface but returns the group. plotDim is passed
    * through without checking.
    */
   public static ResultFeature createSurfacePlot(int plotDim, BaseApplMode applMode, String baseDataset) {
      ResultFeature plotFeature = createPlotGroup(applMode, baseDataset, plotDim);
      String surfaceTag = plotFeature.feature().uniquetag("surf");
      ResultFeature surface = (ResultFeature)plotFeature.feature().create(surfaceTag, "Surface");
      applyDefaultExpression(applMode, surface);
      return plotFeature;
   }

   public static void addDeformation(PropFeature plotFeature, BaseApplMode applMode) {
      addDeformation(plotFeature, applMode, false);
   }

   /**
    * The Deform child always gets the fixed tag "def", not a uniquetag result. For particle plots,
    * scaling is switched on and fixed at "1". The expression then comes from the Deform branch of
    * applyDefaultArrayExpr.
    */
   public static void addDeformation(PropFeature plotFeature, BaseApplMode applMode, boolean isParticle) {
      PropFeature deformationFeature = (PropFeature)((ResultFeature)plotFeature).feature().create("def", "Deform");
      if (isParticle) {
         deformationFeature.set("scaleactive", true);
         deformationFeature.set("scale", "1");
      }

      applyDefaultArrayExpr(applMode, deformationFeature);
   }

   /**
    * Both this and createColor add a child with a fixed tag and set no properties on it.
    */
   public static ResultFeature createHeight(PropFeature plotFeature, BaseApplMode applMode) {
      return (ResultFeature)((ResultFeature)plotFeature).feature().create("hght", "Height");
   }

   public static ResultFeature createColor(PropFeature plotFeature, BaseApplMode applMode) {
      return (ResultFeature)((ResultFeature)plotFeature).feature().create("col", "Color");
   }

   /**
    * The Deform feature goes under the dataset argument, not the plot. Its expression sweeps a 2D
    * vector around the revolution axis. The first component is scaled by cos and sin of the plot's
    * angle variable, and the second is used as the third coordinate.
    */
   public static void setupVectorDeform(PropFeature dataset, PropFeature plot, BaseApplMode applMode, boolean isParticle) {
      PropFeature deformationFeature = (PropFeature)((ResultFeature)dataset).feature().create("def", "Deform");
      String vectorName = applMode.getPostInfo().getVectorDeformDefault(2, applMode);
      IVariableData varData = applMode.getModel().physics().getVarData();
      String radVar;
      // A null default or a non-vector name leaves the Deform feature with whatever expression it
      // has by default.
      if (vectorName != null && varData.isVector(vectorName)) {
         IVariableContainer varAtts = varData.getVariable(vectorName);
         radVar = varAtts.getDescription();
         String[] deformDirs = varAtts.getComponents();
         // For axisymmetric modes, component index 2 is copied into index 1, so the second deform
         // direction uses the third component.
         if (applMode.isAxisymmetric()) {
            deformDirs[1] = deformDirs[2];
         }

         deformDirs[0] = ModelPostUtil.getShortExpr(deformationFeature, new String[]{deformDirs[0]})[0];
         deformDirs[1] = ModelPostUtil.getShortExpr(deformationFeature, new String[]{deformDirs[1]})[0];
         // Marks the plot as having space variables before its "anglevar" is read for the cos/sin
         // terms.
         plot.set("hasspacevars", true);
         String angVar = plot.getString("anglevar");
         // Example: with angle variable "a" and short components "u" and "w", the result is
         // {"cos(a)*u", "sin(a)*u", "w"}.
         deformationFeature.set("expr", new String[]{"cos(" + angVar + ")*" + deformDirs[0], "sin(" + angVar + ")*" + deformDirs[0], deformDirs[1]});
         deformationFeature.set("descr", FlLocale.getString(radVar));
         deformationFeature.set("descractive", true);
      }

      if (isParticle) {
         deformationFeature.set("scaleactive", true);
         deformationFeature.set("scale", "1");
      }

   }

   /**
    * The arrow feature is created before the variable is checked. A null or non-vector variable
    * therefore leaves an arrow surface with its default expression.
    */
   public static ResultFeature createArrowSurface(ResultFeature plotFeature, BaseApplMode applMode, String variable, int plotDim) {
      IVariableData varData = applMode.getModel().physics().getVarData();
      String arrowSurfaceTag = plotFeature.feature().uniquetag("arws");
      PropFeature arrowSurface = (PropFeature)plotFeature.feature().create(arrowSurfaceTag, "ArrowSurface");
      if (variable != null && varData.isVector(variable)) {
         IVariableContainer varAtts = varData.getVariable(variable);
         String[] exprs = varAtts.getComponents();
         // For axisymmetric modes the second arrow component is taken from the third, the same as
         // in setupVectorDeform.
         if (applMode.isAxisymmetric()) {
            exprs[1] = exprs[2];
         }

         // Each component is shortened against the new arrow feature, one at a time, so every
         // entry is reduced in the feature's own context.
         for(int i = 0; i < exprs.length; ++i) {
            exprs[i] = ModelPostUtil.getShortExpr(arrowSurface, new String[]{exprs[i]})[0];
         }

         // A 2D plot gets only the first two components and a 3D plot gets all of them. Other
         // dimensions throw, but only once a vector variable was found, after the feature already
         // exists.
         switch(plotDim) {
         case 2:
            arrowSurface.set("expr", new String[]{exprs[0], exprs[1]});
            break;
         case 3:
            arrowSurface.set("expr", exprs);
            break;
         default:
            throw new RuntimeException("Wrong dimension in default arrow plot");
         }
      }

      return (ResultFeature)arrowSurface;
   }

   /**
    * Like createArrowSurface, but every component is used as-is, with no axisymmetric swap and no
    * dimension check.
    */
   public static ResultFeature createArrowVolume(ResultFeature plotFeature, BaseApplMode applMode, String variable) {
      IVariableData varData = applMode.getModel().physics().getVarData();
      String arrowVolumeTag = plotFeature.feature().uniquetag("arwv");
      PropFeature arrowVolume = (PropFeature)plotFeature.feature().create(arrowVolumeTag, "ArrowVolume");
      if (variable != null && varData.isVector(variable)) {
         IVariableContainer varAtts = varData.getVariable(variable);
         String[] exprs = varAtts.getComponents();

         for(int i = 0; i < exprs.length; ++i) {
            exprs[i] = ModelPostUtil.getShortExpr(arrowVolume, new String[]{exprs[i]})[0];
         }

         arrowVolume.set("expr", exprs);
      }

      return (ResultFeature)arrowVolume;
   }

   // Maps a default field name to the scoped name of the first matching physics field.
   public static String getCompleteFieldName(BaseApplMode applMode, String fieldName) {
      // Passed to each makeDefaultFieldName call as the set of names it must avoid.
      HashSet disallowedNames = new HashSet();
      String completeFieldName = fieldName;
      Physics applModePhysics = applMode.getModelApplMode();
      // Each physics field of the mode's physics is tested until one's default name equals
      // fieldName.
      Iterator it = applModePhysics.field().iterator();

      // The outer loop runs once. The break leaves only the inner loop, and the code after it
      // always returns.
      while(true) {
         while(it.hasNext()) {
            PhysicsField phf = (PhysicsField)it.next();
            if (fieldName.equals(phf.getField().makeDefaultFieldName(disallowedNames))) {
               List fields = PhysicsApiUtil.getFieldsByApplId(applModePhysics, phf.getApplfieldID());
               if (fields != null && fields.size() > 0) {
                  // Fields with a variable dimension use the first component name of the first
                  // field with the same application field ID. Other fields use that field's own
                  // name. Both get the short scope prefix.
                  if (phf.getField().isVarDim()) {
                     completeFieldName = applModePhysics.shortScopeDot() + ((PhysicsField)fields.get(0)).component()[0];
                  } else {
                     completeFieldName = applModePhysics.shortScopeDot() + ((PhysicsField)fields.get(0)).field();
                  }
                  break;
               }
            }
         }

         // When nothing matched, the caller's original name goes through this step unchanged. In
         // every case the name is expanded against the mode's full scope.
         IVariableData varData = applMode.getModel().physics().getVarData();
         return varData.replaceWithCompleteNames(completeFieldName, applMode.getModelApplMode().scopeDot());
      }
   }

   /**
    * A null variable leaves the feature's "expr" unchanged. The createDefault* builders rely on
    * this before calling applyDefaultExpression.
    */
   public static void setExpressionFromVariable(PropFeature plotFeature, BaseApplMode applMode, String variable) {
      if (variable != null) {
         String completeExpression = getCompleteFieldName(applMode, variable);
         plotFeature.set("expr", ModelPostUtil.getShortExpr(plotFeature, new String[]{completeExpression}));
      }

   }

   /**
    * Writes three arrays of the same length as variables: expressions, descriptions and units.
    * Every unit is the empty string. A description is filled only when the variable data has one
    * for the complete name, and otherwise stays "".
    */
   public static void setExpressionsFromVariables(PropFeature plotFeature, BaseApplMode applMode, String[] variables) {
      if (variables != null) {
         IVariableData varData = applMode.getModel().physics().getVarData();
         String[] completeExpressions = new String[variables.length];
         String[] expressionDescriptions = new String[variables.length];
         Arrays.fill(expressionDescriptions, "");

         for(int j = 0; j < variables.length; ++j) {
            completeExpressions[j] = getCompleteFieldName(applMode, variables[j]);
            IVariableContainer varContainer = varData.getVariable(completeExpressions[j]);
            if (varContainer != null && varContainer.getDescription(completeExpressions[j]) != null) {
               expressionDescriptions[j] = FlLocale.getString(varContainer.getDescription(completeExpressions[j]));
            }
         }

         String[] units = new String[completeExpressions.length];
         Arrays.fill(units, "");
         plotFeature.set("unit", units);
         // The whole array is shortened in a single call, so entries keep the order of the input
         // variables.
         plotFeature.set("expr", ModelPostUtil.getShortExpr(plotFeature, completeExpressions));
         plotFeature.set("descr", expressionDescriptions);
      }

   }

   /**
    * The ExpressionInfo comes from the annotations on the feature's "expr" property. It is bound
    * to this feature only while the default is computed, then set back to null. A null default
    * leaves "expr" and "descr" as they were.
    */
   public static void applyDefaultExpression(BaseApplMode applMode, PropFeature plotFeature) {
      ExpressionInfo exprInfo = (ExpressionInfo)plotFeature.getOperation().getPropSet().getFromAllProperty("expr").getAnnotations().f();
      exprInfo.setFeature(plotFeature);
      ExpressionInfo.Data expressionStructure = exprInfo.getDefaultExprAndDescr(applMode);
      if (expressionStructure != null) {
         // Only the first shortened entry is stored, so "expr" gets a single string here. The
         // array and multi variants store the whole array.
         plotFeature.set("expr", ModelPostUtil.getShortExpr(plotFeature, new String[]{expressionStructure.getExpr()})[0]);
         plotFeature.set("descr", expressionStructure.getDescr());
      }

      exprInfo.setFeature((PropFeature)null);
   }

   /**
    * Deform features ask for the default deformation, and all other features ask for the default
    * array expression. Binding and clearing are the same as in applyDefaultExpression.
    */
   public static void applyDefaultArrayExpr(BaseApplMode applMode, PropFeature plotFeature) {
      ExpressionInfo exprInfo = (ExpressionInfo)plotFeature.getOperation().getPropSet().getFromAllProperty("expr").getAnnotations().f();
      exprInfo.setFeature(plotFeature);
      ExpressionInfo.Data expressionStructure;
      if ("Deform".equals(plotFeature.getOperationID())) {
         expressionStructure = exprInfo.getDefaultDeform(applMode);
      } else {
         expressionStructure = exprInfo.getDefaultArrayExpr(applMode);
      }

      if (expressionStructure != null) {
         plotFeature.set("expr", ModelPostUtil.getShortExpr(plotFeature, expressionStructure.getArrayExpr()));
         plotFeature.set("descr", expressionStructure.getDescr());
      }

      exprInfo.setFeature((PropFeature)null);
   }

   /**
    * Used for Global plots. It stores an array of expressions together with an array of
    * descriptions, where the array variant stores a single description.
    */
   public static void applyDefaultMultiExpr(BaseApplMode applMode, PropFeature plotFeature) {
      ExpressionInfo exprInfo = (ExpressionInfo)plotFeature.getOperation().getPropSet().getFromAllProperty("expr").getAnnotations().f();
      exprInfo.setFeature(plotFeature);
      ExpressionInfo.Data expressionStructure = exprInfo.getDefaultMultiExprAndDescr(applMode);
      if (expressionStructure != null) {
         plotFeature.set("expr", ModelPostUtil.getShortExpr(plotFeature, expressionStructure.getArrayExpr()));
         plotFeature.set("descr", expressionStructure.getArrayDescr());
      }

      exprInfo.setFeature((PropFeature)null);
   }

   public static void setParameterValue(ResultFeature plotFeature, BaseApplMode applMode, String parameterName, String value) {
      // clone copies only the outer array. The row arrays are the same objects getStringMatrix
      // returned, so writing a value also changes those rows before "const" is set.
      String[][] consts = (String[][])((String[][])plotFeature.getStringMatrix("const")).clone();
      IVariableData varData = applMode.getModel().physics().getVarData();
      String completeParamName = varData.replaceWithCompleteNames(parameterName, applMode.getModelApplMode().scopeDot());
      // The parameter is matched by its short form in this feature's context, not by the name the
      // caller passed.
      String shortName = ModelPostUtil.getShortExpr(plotFeature, new String[]{completeParamName})[0];

      // Rows with fewer than two entries are skipped, and only the first matching row is changed.
      // Example: rows {{"p","1"}}, short name "p" and value "2" store {{"p","2"}}.
      for(int i = 0; i < consts.length; ++i) {
         if (consts[i].length >= 2 && shortName.equals(consts[i][0])) {
            consts[i][1] = value;
            plotFeature.set("const", consts);
            return;
         }
      }

      // No matching row, including an empty matrix, is reported as an unchecked exception.
      throw new RuntimeException("No such parameter: " + parameterName);
   }

   /**
    * Checks every study in the list that holds the given study, not only that study itself. The
    * result is true when any one contributes physics and is valid for both the solution and the
    * mode's analysis types. An empty list gives false.
    */
   public static boolean hasApplicableStudy(StudyFeature containing, BaseApplMode applMode, AnalysisID[] solution) {
      StudyFeatureList sl = (StudyFeatureList)containing.getContainer();
      boolean result = false;

      // The loop does not stop at the first hit, so every study's operation is queried.
      for(Iterator it = sl.iterator(); it.hasNext();) {
         PropFeature study = (PropFeature)it.next();
         StudyFeature sf = (StudyFeature)study;
         IAnalysisOperation operation = (IAnalysisOperation)sf.getOperation();
         if (operation.contributesPhysics() && operation.isValid(solution, applMode.getModelApplMode()) && operation.isValidType(applMode.getValidAnalysisTypes(), applMode.getModelApplMode())) {
            result = true;
         }
      }

      return result;
   }

   /**
    * The name is the localized base name, then ", 3D" when threeD is set, then the mode's tag in
    * parentheses, for example "Name, 3D (tag)". getUniqueName is applied before the name is set on
    * the plot group.
    */
   public static void setPlotGroupName(BaseApplMode applMode, ResultFeature plotFeature, String baseName, boolean threeD) {
      String nameBuilder = " (" + applMode.getModelApplMode().getTag() + ")";
      String dimName = "";
      if (threeD) {
         dimName = dimName + ", 3D";
      }

      String generatedName = FlLocale.getString(baseName, true) + dimName + nameBuilder;
      plotFeature.getPlotGroup().name(plotFeature.getPlotGroup().getUniqueName(generatedName));
   }
}
