package com.zentaria.applapi.util.coord;

import com.zentaria.applapi.util.AbstractDim;
import com.zentaria.applapi.util.FrameSDim;
import com.zentaria.applapi.util.NDimCoordsys;
import com.zentaria.applapi.util.VariableUtils;
import com.zentaria.applapi.variables.SymbolicTensor;
import com.zentaria.model.applapi.SDimType;
import com.zentaria.model.coord.CoordsysProperty;
import com.zentaria.model.internal.Coordsys;
import com.zentaria.model.internal.Frame;
import com.zentaria.model.internal.FrameType;
import com.zentaria.model.internal.GeomSequence;
import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.properties.BndCoordSystReferenceCheck;
import com.zentaria.nativeutil.properties.AllowedValues;
import com.zentaria.nativeutil.properties.BooleanProp;
import com.zentaria.nativeutil.properties.ComponentNames;
import com.zentaria.nativeutil.properties.IAnnotation;
import com.zentaria.nativeutil.properties.PropSideEffect;
import com.zentaria.nativeutil.properties.PropWrapper;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.RadioGroupProp;
import com.zentaria.nativeutil.properties.StringProp;
import com.zentaria.nativeutil.properties.VectorProp;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.methods.ArrayUtils;
import com.zentaria.util.methods.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Boundary coordinate system.
*/
public class BoundaryCoordsys extends CoordsysBase {

    public BoundaryCoordsys (String identifier) {
        super(identifier);
    }

    @Override
    public String[] getSettingsPropertyNames() {

        List<String>
            names                             = new ArrayList<String>();

        // Frame type is inserted at index 0 so it is listed first; the master-system names and the
        // hidden group name are appended after the superclass names.
        names.addAll(Arrays.asList(super.getSettingsPropertyNames()));
        // Add more names to the result.
        names.add(0, CoordsysProperty.FRAME_TYPE.getName());
        names.add(    CoordsysProperty.REVERSE_NORMAL.getName());
        names.add(    CoordsysProperty.MASTER_SYSTEM.getName());
        names.add(    "boundarySystemHiddenGroup");

        return names.toArray(new String[0]);
    }

    @Override
    public void initialize(PropFeature feat) {

        super.initialize(feat);

        // Check that not running in 1D
        if (coordsys.getGeom().getSdim() == 1) {

            // Thrown before any property is registered, so later code can rely on sdim being 2 or
            // 3.
            throw new FlException("Boundary_systems_not_applicable_in_1D");
        }
        // Register properties
        registerFrameTypeProp();
        registerVectorNames();
        registerReverseNormalProp();
        // Must stay after registerFrameTypeProp: getTangentNames reads the FRAME_TYPE property
        // while the tangent vector property is built.
        registerMasterSystemProps();
    }

    /** Register properties used to save info about frame type
    */
    protected void registerFrameTypeProp() {

        AllowedValues
            prop = new AllowedValues(new String[] {FrameType.material.name(), FrameType.spatial.name()},
                                     new String[] {"Reference_configuration", "Deformed_configuration"});

        Property
            p    = PropertyUtil.createProperty(CoordsysProperty.FRAME_TYPE, prop);

        getPropSet().registerProp(p);
    }

    /** Register vector names
    */
    protected void registerVectorNames() {

        int
            sdim = coordsys.getGeom().getSdim();

        // The name order must match the row order built in buildVariables. Planar 2D rows are t1,
        // n, then the out-of-plane vector; axisymmetric rows put the out-of-plane vector second.
        if (sdim == 2 &&
            coordsys.getGeom().isAxisymmetric()) {

            setCoordValues(new String[] {"t1", "to", "n"});
        }
        else
        if (sdim == 2) {

            setCoordValues(new String[] {"t1", "n", "to"});
        }
        else
        if (sdim == 3) {

            setCoordValues(new String[] {"t1", "t2", "n"});
        }
    }

    /** Register properties used to save info about reversing the normal vector.
    */
    protected void registerReverseNormalProp() {

        BooleanProp
            reverseNormal = (BooleanProp)PropertyUtil.createProperty(CoordsysProperty.REVERSE_NORMAL);

        // Register property
        getPropSet().registerProp(reverseNormal);
    }

    /** Register properties used to save info about master systems.
    */
    protected void registerMasterSystemProps() {

        int
            sdim = coordsys.getGeom().getSdim();

        //create a hidden group with a hidden radio button, only used for containing the other two properties
        RadioGroupProp
            group                              = new RadioGroupProp("boundarySystemHiddenGroup", "boundarySystemHiddenGroup",
                                                                                                     "globalCartesian",
                                                                                                     new String[] {"manual", "globalCartesian"},
                                                                                                     new String[] {"Manual", "Global_Cartesian"});

        group.annotate().setWidgetType(IAnnotation.WidgetType.RADIO_BUTTON);
        group.annotate().setHidden();

        //create property with array containing the names of the standard vectors
        String[]
            stringArray                        = null;

        // sdim is only 2 or 3 here because initialize rejects 1D, so the else branch is the 3D
        // case.
        if (sdim == 2) {

            stringArray                        = new String[] {"x","y"};
        }
        else {

            stringArray                        = new String[] {"x","y","z"};
        }

        ComponentNames
            stdVectorNamesSt                 = new ComponentNames(sdim, stringArray);

        VectorProp
            tangentDirection                 = PropertyUtil.createVectorProperty(CoordsysProperty.TANGENT_DIRECTION,
                                                                                                   getTangentNames(), stdVectorNamesSt);
        //allowed components of the master coordinate system
        String[]
            stringArray2_                      = new String[] {"1", "2", "3"};

        // The component numbers serve as both stored values and display names.
        AllowedValues
            stringArrayToFormValue           = new AllowedValues(stringArray2_,
                                                                                         stringArray2_);

        //default component depends on whether the geometry is axisymmetric
        String
            defaultValue                       = coordsys.getGeom().isAxisymmetric()? "2" : "3";

        //create the property and convert it to proper property through cast
        StringProp
            coordComp                          = (StringProp) PropertyUtil.createProperty(CoordsysProperty.MASTER_COORD_SYST_COMP, defaultValue,
                                                                                                                          stringArrayToFormValue);

        //register to the group with appropriate names
        group.registerProp("manual", tangentDirection);
        // Each child property is shown under the radio value with the same name. The switcher and
        // MASTER_SYSTEM must use these same strings.
        group.registerProp("globalCartesian", coordComp);

        //setting action checks, wrapping is needed as an intermediate step
        MasterSystemSwitch
            switcher                           = new MasterSystemSwitch(coordsys, group);

        //register group to property set
        getPropSet().registerProp(group);

        //create property for selection in radiobutton
        String[]
            stringArray3                       = new String[] {"manual", "globalCartesian"};

        AllowedValues
            stringArrayToFormName              = new AllowedValues(stringArray3, new String[] {"Manual", "Global_Cartesian"});
        //create the property with global Cartesian as default
        Property
            property                           = PropertyUtil.createProperty(CoordsysProperty.MASTER_SYSTEM, "globalCartesian", stringArrayToFormName);
        //wrap the property to attach the reference check and side effect
        PropWrapper
            replacer                           = new PropWrapper(property);

        //add reference check and side effect
        BndCoordSystReferenceCheck refCheck = new BndCoordSystReferenceCheck(coordsys);
        // The reference property lets the MASTER_SYSTEM value name another coordinate system,
        // checked by BndCoordSystReferenceCheck.
        replacer.setReferenceProp(PropertyUtil.createReferenceProperty(CoordsysProperty.MASTER_SYSTEM, refCheck));

        // Each change of MASTER_SYSTEM runs the switcher, which keeps the hidden group selection
        // in step.
        replacer.addSideEffect(switcher);

        //register property to the property set
        getPropSet().registerProp(replacer);
    }

    // Helper function for names in registerMasterSystemProps
    private String[] getTangentNames() {

        GeomSequence
            geomSeq   = coordsys.getGeom();
        // Requires FRAME_TYPE to be registered already. FrameType.valueOf throws
        // IllegalArgumentException if the stored string is not an enum constant name.
        String
            frameName = (String)PropertyUtil.getProperty(this, CoordsysProperty.FRAME_TYPE);
        FrameType
            ftype     = FrameType.valueOf(frameName);
        Frame
            frame     = ftype.getFrame(geomSeq);
        SDimType
            stype     = SDimType.settingsToType(geomSeq.getSdim(), geomSeq.isAxisymmetric());

        // Drops the out-of-plane coordinate from the frame's coordinate names, leaving sdim-1
        // names to prefix, one per in-plane component.
        return StringUtil.prefixAll("root.t1", (String[])ArrayUtils.removeIndex(frame.coord(), stype.getOutOfPlaneInd()));
    }

    /** Reinitializes and stores the current master system.
    */
    @Override
    public void reInitializeThis() {

        // Set call to the super class
        super.reInitializeThis();
        // Make sure the internal representation of master system is correct
        String
            masterSystem = coordsys.masterSystem();
        // Writes the resolved master system back under its property name, so the stored value
        // matches what buildVariables reads.
        coordsys.set(CoordsysProperty.MASTER_SYSTEM.getName(), masterSystem);
    }

    @Override
    protected VariableBundle buildVariables(VariableBundle vb) {

        GeomSequence
            geomSeq   = coordsys.getGeom();
        int
            sdim      = geomSeq.getSdim();
        // Guaranteed by initialize, which rejects 1D.
        assert(sdim >= 2);

        // Get boundary orientation matrix (n,t1,t2) where first row t1 etc
        SDimType
            stype     = SDimType.settingsToType(sdim, geomSeq.isAxisymmetric());
        String
            frameName = coordsys.getString(CoordsysProperty.FRAME_TYPE.getName());
        FrameType
            ftype     = FrameType.valueOf(frameName);
        Frame
            frame     = ftype.getFrame(coordsys.getGeom());

        FrameSDim
            fsdim     = new FrameSDim(frame);

        SymbolicTensor
            normal    = new SymbolicTensor(fsdim, null, "root.n", SymbolicTensor.VECTOR_DIMS);

        // Make sure out of plane is zero
        normal = VariableUtils.zeroOutOfPlane(normal);
        // And switch sign on the normal if so desired
        if (coordsys.reversedNormal()) {

           // The sign flip is applied before any tangent is built, so reversing the normal also
           // flips n x t11 and the rows derived from it.
           normal = normal.negate();
        }

        SymbolicTensor
            tmp       = null;
        String[]
            txnames = new String[3],
            tynames = new String[3];

        // Stays -1 unless the global Cartesian branch sets it. Only 2 and 3 select special 2D row
        // orders below.
        int
            type    = -1;

        // masterSystem is "manual", "globalCartesian", or otherwise the identifier of another
        // coordinate system.
        if ( coordsys.masterSystem().equals("manual") ) {

            txnames = stype.make3Vector( coordsys.tangentDirection() );
            // Alternative tangent: shifted component order with 1 added to the first component
            tynames = new String[]{ txnames[2],  txnames[0] + "+1", txnames[1] };
        }
        else if ( !coordsys.masterSystem().equals("globalCartesian") ) {

            Coordsys
                otherCoord = (Coordsys)coordsys.getModel().coordSystem(coordsys.masterSystem());
            String
                coordComp  = coordsys.coordSystComp();

            for ( int i=0; i<3; i++ ) {
                // Example: component "2" of system "sys1" gives T21_sys1, T22_sys1, T23_sys1.
                txnames[i] = "T" + coordComp + (i+1) + "_" + otherCoord.identifier();
            }
            // Alternative tangent with the components in shifted order
            tynames = new String[]{ txnames[2], txnames[0], txnames[1] };
        }
        else {

            String
                compNumber = coordsys.coordSystComp();

            // The chosen axis becomes a unit vector. The alternative below is the next axis
            // cyclically, e.g. {1,0,0} gives {0,1,0}.
            if ( compNumber.equals("1") ) {

                type    = 1;
                txnames = new String[] {"1", "0", "0"};
            }
            else if ( compNumber.equals("2") ) {

                type    = 2;
                txnames = new String[] {"0", "1", "0"};
            }
            else if ( compNumber.equals("3") ) {

                type    = 3;
                txnames = new String[] {"0", "0", "1"};
            }
            else {

               assert(false);
            }
            tynames = new String[] {txnames[2], txnames[0], txnames[1]};
        }

        String[][]
            tensExpr = null;

        SymbolicTensor
            t1       = new SymbolicTensor(new NDimCoordsys(sdim), null, txnames);
        // Gram-Schmidt step: removes the normal component of t1, so t11 lies in the tangent plane.
        SymbolicTensor
            t11      = t1.subtract(normal.dot(t1).multiply(normal));
        t11      = t11.divideByScalar(t11.normeps());
        // n x t11 is the second tangent, orthogonal to both n and t11.
        SymbolicTensor
            t12      = normal.cross(t11);

        // Norm of tangent vector, it is a measure of possible singularity of the projection of the given vector.
        SymbolicTensor
            t1Norm   = t1.subtract(normal.dot(t1).multiply(normal)).norm();


        SymbolicTensor
            t2       = new SymbolicTensor(new NDimCoordsys(sdim), null, tynames);
        SymbolicTensor
            t21      = t2.subtract(normal.dot(t2).multiply(normal));
        t21      = t21.divideByScalar(t21.normeps());
        SymbolicTensor
            t22      = normal.cross(t21);

        // Every branch gives a right-handed orthonormal triad. For example (t11, n x t11, n) here,
        // and (t11, n, t11 x n) in planar 2D, which is why t12 is negated there.
        if ( sdim == 3 ) {

            tensExpr = new String[][] {t11.toStringRows(), t12.toStringRows(), normal.toStringRows()};
            tmp      = new SymbolicTensor(new AbstractDim[] {vb.getSourceDim(), vb.getTargetDim()}, null, new String[][] {t21.toStringRows(), t22.toStringRows(), normal.toStringRows()});
        }
        else {
            // 2D.
            if ( geomSeq.isAxisymmetric() && type == 2 ) {
                // Axisymmetric: the second vector has flipped sign.
                tensExpr = new String[][] {t12.toStringRows(), t11.negate().toStringRows(), normal.toStringRows()};
                tmp      = new SymbolicTensor(new AbstractDim[] {vb.getSourceDim(), vb.getTargetDim()}, null, new String[][] {t22.toStringRows(), t21.negate().toStringRows(), normal.toStringRows()});
            }
            else if ( !geomSeq.isAxisymmetric() && type == 3 ) {

                // In planar 2D the normal has no out-of-plane part, so axis 3 projects unchanged.
                // t11 is then the out-of-plane direction and goes to the third row.
                tensExpr = new String[][] {t12.toStringRows(), normal.toStringRows(), t11.toStringRows()};
                tmp      = new SymbolicTensor(new AbstractDim[] {vb.getSourceDim(), vb.getTargetDim()}, null, new String[][] {t22.toStringRows(), normal.toStringRows(), t21.toStringRows()});
            }
            else {

                if ( geomSeq.isAxisymmetric() ) {

                    tensExpr = new String[][] {t11.toStringRows(), t12.toStringRows(), normal.toStringRows()};
                    tmp      = new SymbolicTensor(new AbstractDim[] {vb.getSourceDim(), vb.getTargetDim()}, null, new String[][] {t21.toStringRows(), t22.toStringRows(), normal.toStringRows()});
                }
                else {

                    tensExpr = new String[][] {t11.toStringRows(), normal.toStringRows(), t12.negate().toStringRows()};
                    tmp      = new SymbolicTensor(new AbstractDim[] {vb.getSourceDim(), vb.getTargetDim()}, null, new String[][] {t21.toStringRows(), normal.toStringRows(), t22.negate().toStringRows()});
                }
            }
        }

        // Each branch sets tmp alongside tensExpr, so both candidates exist for the if below.
        SymbolicTensor
            primary = new SymbolicTensor(new AbstractDim[] {vb.getSourceDim(), vb.getTargetDim()}, null, tensExpr);

        // Use the alternative tangent where the projection of the given tangent vanishes.
        SymbolicTensor
            tmp2    = VariableUtils.applyFunction("if",
                                              t1Norm.applyBinary(">", new SymbolicTensor("1E-10")),
                                              primary, tmp);
        // Where the given tangent is nearly parallel to the normal (projected length at most
        // 1E-10), the matrix built from the alternative tangent is used instead.
        vb.setTransform(tmp2);

        // The transpose is the inverse only because the rows are orthonormal. This matches
        // isOrthonormal returning true.
        vb.setInverseTransform(vb.getTransform().transpose());

        return vb;
    }

    /**
     * The rows depend on the symbolic normal root.n rather than on constants.
     */
    public boolean isLinear() {

        return false;
    }

    public boolean isOrthonormal() {

        return true;
    }

    public boolean isRelativeToFrame(FrameType ftype) {

        boolean
            res = false;

        // A system without stored properties is treated as spatial.
        if (!coordsys.hasProperty(CoordsysProperty.FRAME_TYPE.getName()) ||
            coordsys.getProperties().size() == 0) {

            // Default value corresponds to spatial.
            res = ftype.equals(FrameType.spatial);
        }
        else {

            String
                type = coordsys.getString(CoordsysProperty.FRAME_TYPE.getName());
            FrameType
                ft   = FrameType.valueOf(type);

            // A material-frame system also counts as relative to the spatial frame. Other frame
            // types leave res false.
            if (ft.equals(FrameType.material)) {
                // 2D/3D.
                res = ftype.equals(FrameType.material) ||
                      ftype.equals(FrameType.spatial);
            }
            else if (ft.equals(FrameType.spatial)) {

                res = ftype.equals(FrameType.spatial);
            }
        }

        return res;
    }

    /** Property sideeffect class used to check which radio button is chosen and to copy the
    *  correct string into form property.
    */
    private static class MasterSystemSwitch
        implements PropSideEffect {

        private Property
            property;
        private PropFeature
            feature;

        public MasterSystemSwitch(PropFeature feat, Property prop) {

            feature           = feat;
            property          = prop;
        }

       /** When "manual" is selected it copies that string to the form property, otherwise
        *   it sets "globalCartesian".
        */
       public void activate(Property prop) {

           // Any value other than "manual", including null or another system's identifier, selects
           // "globalCartesian" in the hidden group.
           String
               selectedProp = feature.getString(prop.getName());

           if ( "manual".equals(selectedProp) ) {

               feature.set(property.getName(), "manual");
           }
           else {

               feature.set(property.getName(), "globalCartesian");
           }
       }
    }
}
