/*
 * Builds expressions for normal-component variables over the boundaries of a domain selection.
 * getSelections splits the boundaries of the selection's geometry into three groups, by which
 * adjacent domains lie inside the selection. It records each group's kind in upDowns by position,
 * and getExpression uses that record to resolve a "u"-prefixed, "d"-prefixed or plain name for the
 * selection at that position. Below three dimensions, out-of-plane components become zero. The
 * static helpers form, for a multiphysics interface, the union of the selections of features
 * matching a dimension and a set of field IDs.
 */
package com.zentaria.applapi;

import com.zentaria.applapi.util.SelectionUtils;
import com.zentaria.applapi.variables.Expression2;
import com.zentaria.applapi.variables.VariableDB;
import com.zentaria.model.applapi.SDimType;
import com.zentaria.model.applapi.SimpleSelection;
import com.zentaria.model.internal.Frame;
import com.zentaria.model.internal.GeomSequence;
import com.zentaria.model.internal.ModelEntityTag;
import com.zentaria.model.internal.ModelFactory;
import com.zentaria.model.internal.ModelTags;
import com.zentaria.model.internal.Selection;
import com.zentaria.model.internal.physics.Physics;
import com.zentaria.model.internal.physics.PhysicsFeature;
import com.zentaria.model.internal.physics.PhysicsFeatureList;
import com.zentaria.util.classes.IndexSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class OutwardNormalAssignOrZero
  extends ScopedNameBuilder
{
  private enum UpDown { Up, 
    Down, 
    Internal;
  }
  
  private Selection selection;
  /**
   * Slot i holds the group kind of the i-th selection from the latest getSelections call; unset
   * slots fall back to the plain name.
   */
  private UpDown[] upDowns;
  
  public OutwardNormalAssignOrZero(BaseApplMode appl, String[] fieldIDs)
  {
    this(appl, selectionFor(appl, null, fieldIDs));
  }
  
  public OutwardNormalAssignOrZero(BaseApplMode appl, Selection selection) {
    this(appl.getModelApplMode().scopeDot(), selection);
    // Only a selection at the interface's full space dimension, that is a domain selection, is
    // accepted.
    if (SelectionUtils.selectionDim(selection) != appl.getNSDims()) {
      throw new RuntimeException("Cannot only compute outward normals from a domain selection");
    }
  }
  

  public OutwardNormalAssignOrZero(String scope, Selection selection)
  {
    super(scope, "");
    this.selection = selection;
  }
  
  @Override
  public Expression2 getExpression(String var, int index)
  {
    Selection selection = getSelection();
    GeomSequence seq = selection.getModel().geom(selection.geom());
    SDimType sdim = SDimType.settingsToType(seq.getSdim(), seq.isAxisymmetric());
    if (seq.getSdim() < 3)
    {
      // Normal components out of the plane are zero
      for (Frame f : new HashSet<Frame>(Arrays.asList(new Frame[] { seq.getSpatialFrame(), seq.getMaterialFrame(), seq.getMeshFrame(), seq.getGeometryFrame() })))
      {
        String[] coords = f.coord();
        for (int i : sdim.getOutOfPlaneInd())
        {
          if (var.equals(VariableDB.ApiVar.n.name() + coords[i]))
          {
            return new Expression2().appendText("0");
          }
        }
      }
    }
    Expression2 expr = new Expression2();
    // Without a prior getSelections call, or for a slot with no group, the plain resolved name is
    // used.
    if ((this.upDowns == null) || (this.upDowns[index] == null))
    {
      expr.appendText(resolve(var));
    } else {
      switch (this.upDowns[index])
      {
      case Up: 
        expr.appendText(getUpName(var));
        break;
      case Down: 
        expr.appendText(getDownName(var));
        break;
      case Internal: 
        expr.appendText(getInternalName(var));
        break;
      default:
        break;
      }
    }
    return expr;
  }
  
  @Override
  public List<Selection> getSelections(int index)
  {
    // Reset on every call, even when null is returned below, so earlier groups never leak into
    // later expressions.
    this.upDowns = new UpDown[3];
    Selection selection = getSelection();
    GeomSequence seq = selection.getModel().geom(selection.geom());
    // Only the boundary level, one below the space dimension, is split; other indices give null.
    if (index != seq.getSdim() - 1) {
      return null;
    }
    
    List<Selection> sels = new ArrayList(3);
    
    // Sort the boundaries by which adjacent domain lies in the selection
    int[][] upDown = seq.getUpDown();
    IndexSet upInds = new IndexSet(upDown[0].length);
    IndexSet downInds = new IndexSet(upDown[0].length);
    IndexSet internalInds = new IndexSet(upDown[0].length);
    IndexSet bndInds = new IndexSet(selection.entities(index + 1));
    // Example: boundary 1 between domains 2 and 0 with selection {2} is Up; between 2 and 3 with
    // selection {2, 3} it is Internal; with neither domain selected it is left out.
    for (int i = 0; i < upDown[0].length; i++) {
      if ((bndInds.contains(upDown[0][i])) && 
        (!bndInds.contains(upDown[1][i]))) {
        upInds.add(i + 1);
      } else if ((bndInds.contains(upDown[1][i])) && 
        (!bndInds.contains(upDown[0][i]))) {
        downInds.add(i + 1);
      } else if ((bndInds.contains(upDown[0][i])) && 
        (bndInds.contains(upDown[1][i]))) {
        internalInds.add(i + 1);
      }
    }
    // Groups are numbered consecutively in the order Up, Down, Internal, skipping empty ones, so
    // each upDowns slot lines up with its selection.
    int upDownInd = 0;
    if (upInds.size() > 0) {
      this.upDowns[(upDownInd++)] = UpDown.Up;
      sels.add(new SimpleSelection(selection.getModel(), seq.tag(), index)
        .set(upInds.toArray()));
    }
    if (downInds.size() > 0) {
      this.upDowns[(upDownInd++)] = UpDown.Down;
      sels.add(new SimpleSelection(selection.getModel(), seq.tag(), index)
        .set(downInds.toArray()));
    }
    if (internalInds.size() > 0) {
      this.upDowns[(upDownInd++)] = UpDown.Internal;
      sels.add(new SimpleSelection(selection.getModel(), seq.tag(), index)
        .set(internalInds.toArray()));
    }
    
    return sels;
  }
  

  public static Selection selectionFor(BaseApplMode appl, PhysicsFeature feature, String[] fieldIDs)
  {
    int edim = appl.getSDimMax();
    return selectionForEdim(appl, feature, fieldIDs, edim);
  }
  
  /**
   * Returns the physics selection unchanged for a non-multiphysics interface. Otherwise, with null
   * field IDs, the owning sub-mode's field IDs are used, so the feature must be non-null. Then
   * unions the selections of features at edim that are active, or of all features when the physics
   * node is inactive.
   */
  public static Selection selectionForEdim(BaseApplMode appl, PhysicsFeature feature, String[] fieldIDs, int edim) {
    Physics physics = appl.getModelApplMode();
    if (!(appl instanceof MultiphysicsMode))
      return physics.selection();
    if (fieldIDs == null) {
      BaseApplMode subAppl = ((MultiphysicsMode)appl).getSubAppByID(feature.getApplfeature().getApplModeID().getID());
      fieldIDs = subAppl != null ? subAppl.getFieldIDs() : null;
    }
    
    PhysicsFeatureList pfl = physics.feature();
    

    try
    {
      // History is disabled while building the union and re-enabled in finally, even if an
      // exception is thrown.
      appl.getModel().hist().disable();
      
      Selection sel = SelectionUtils.emptyCopy(SelectionUtils.selectionAtDimension(physics.selection(), edim));
      
      for (Iterator iterator = pfl.iterator(); iterator.hasNext();) {
        PhysicsFeature pf = (PhysicsFeature)iterator.next();
        if ((pf.isActive()) || (!physics.isActive()))
        {


          if (pf.getEdim() == edim) {
            boolean match = true;
            ModelEntityTag tag = createModelEntityTag(ModelTags.FieldTag.name(), pf.getApplfeature().getFieldTags());
            
            // A feature matches only if its field tags match every given ID; an empty ID array
            // matches every feature at edim.
            for (String fieldID : fieldIDs) {
              ModelEntityTag tag2 = createModelEntityTag(ModelTags.FieldTag.name(), new String[] { fieldID });
              match &= tag.match(tag2);
            }
            if (match) {
              sel = sel.union(pf.selection());
            }
          } }
      }
      return sel;
    } finally {
      appl.getModel().hist().enable();
    }
  }
  
  static ModelEntityTag createModelEntityTag(String tag, String[] values)
  {
    ModelEntityTag met = ModelFactory.eINSTANCE.createModelEntityTag();
    met.setTag(tag);
    met.setValues(values);
    return met;
  }
  
  protected String getUpName(String var)
  {
    return resolve("u" + var);
  }
  
  protected String getDownName(String var)
  {
    return resolve("d" + var);
  }
  
  protected String getInternalName(String var)
  {
    return resolve(var);
  }
  
  protected Selection getSelection()
  {
    return this.selection;
  }
}
