/*
 * Defines two registries of constants. ApiVar holds predefined variables such as normals,
 * frequencies, coordinate transforms and PML parameters. ApiRes holds resource entries such as
 * setting names, option values, frame names and shape-function families. Each constant's
 * constructor hands its descriptor array to the VariableDB database during enum initialization,
 * and every accessor is a static VariableDB lookup keyed by that constant, so the constants carry
 * no state of their own.
 */
package com.zentaria.applapi.variables;

import com.zentaria.model.applapi.DataBase;
import com.zentaria.model.applapi.ResourceDataBase;
import com.zentaria.model.applapi.VariableDataBase;
import com.zentaria.model.internal.FrameType;
import com.zentaria.model.internal.physics.IPhysicalQuantity;
import com.zentaria.model.internal.physics.PhysicalQuantityID;
import com.zentaria.model.param.ParamSpec;

/**
 * Predefined API variables and resource entries.
 */
public class VariableDB extends DataBase {
    
    protected void initDefaults() {
        
    }

    @Override
    protected void initVariables() {
    }

    
    /**
     * Each constant passes a description key followed by any of a size marker (VECTOR, VECTOR_DIMS
     * or MATRIX_DIMS), a physical quantity ID and a LaTeX symbol; the order is not fixed, as r0
     * and raxis show.
     */
    public enum ApiVar implements VariableDataBase {
        /**
         * The three normal constants differ only in description and symbol; their size is given
         * with VECTOR, not SymbolicTensor.VECTOR_DIMS.
         */
        n("Normal_vector", VECTOR, "\\mathbf{n}"),
        dn("Normal_vector_down_direction", VECTOR, "\\mathbf{n}_{\\textrm{down}}"),
        un("Normal_vector_up_direction", VECTOR, "\\mathbf{n}_{\\textrm{up}}"),
        /**
         * t, t1 and t2 share one description key, so only the constant and its symbol tell them
         * apart.
         */
        t("Tangential_vector", VECTOR, "\\mathbf{t}"),
        t1("Tangential_vector", VECTOR, "\\mathbf{t}_1"),
        t2("Tangential_vector", VECTOR, "\\mathbf{t}_2"),
        freq("Frequency", PhysicalQuantityID.FREQUENCY, "f"),
        omega("Angular_frequency", PhysicalQuantityID.ANGULARFREQUENCY, "\\omega"),
        /**
         * Carries the same quantity ID as omega and differs from it only by description and
         * symbol.
         */
        iomega("Complex_angular_frequency", PhysicalQuantityID.ANGULARFREQUENCY, "i\\omega"),

        /**
         * In the coordinate-transform group, T and invT take matrix size and eT vector size, while
         * the determinant and metric entries pass no size marker; all of them are dimensionless.
         */
        T("Coordinate_transform_to_system", SymbolicTensor.MATRIX_DIMS, PhysicalQuantityID.DIMENSIONLESS),
        eT("Base_vector", SymbolicTensor.VECTOR_DIMS, PhysicalQuantityID.DIMENSIONLESS),
        detT("Determinant_of_coordinate_transform_to_system", PhysicalQuantityID.DIMENSIONLESS, "|T|"),
        invT("Coordinate_transform_from_system", SymbolicTensor.MATRIX_DIMS, PhysicalQuantityID.DIMENSIONLESS, "T^{-1}"),
        /**
         * Reuses the description key of detT, so its symbol is what marks the inverse.
         */
        detInvT("Determinant_of_coordinate_transform_to_system", PhysicalQuantityID.DIMENSIONLESS, "|T^{-1}|"),
        /**
         * gSup and gSub share the symbol g and differ only in description.
         */
        gSup("Contravariant_metric_tensor", PhysicalQuantityID.DIMENSIONLESS, "g"),
        gSub("Covariant_metric_tensor", PhysicalQuantityID.DIMENSIONLESS, "g"),
        
        /**
         * Unlike detT, the two volume factors in this group pass MATRIX_DIMS; F and invF share one
         * description key.
         */
        F("Coordinate_transform_from_X_frame_to_Y_frame", SymbolicTensor.MATRIX_DIMS, PhysicalQuantityID.DIMENSIONLESS),
        detF("Volume_factor_from_X_frame_to_Y_frame", SymbolicTensor.MATRIX_DIMS, PhysicalQuantityID.DIMENSIONLESS),
        invF("Coordinate_transform_from_X_frame_to_Y_frame", SymbolicTensor.MATRIX_DIMS, PhysicalQuantityID.DIMENSIONLESS),
        detInvF("Volume_factor_from_X_frame_to_Y_frame", SymbolicTensor.MATRIX_DIMS, PhysicalQuantityID.DIMENSIONLESS),
        
        /**
         * Passes only a description key, with no quantity, size or symbol.
         */
        RF("Generalized_reaction_force"),
        eigenfrequency("Eigenfrequency", PhysicalQuantityID.FREQUENCY),
        pref("Reference_pressure", PhysicalQuantityID.PRESSURE, "p_{\\textrm{ref}}"),
        modeFreq("Mode_analysis_frequency", PhysicalQuantityID.FREQUENCY),
        avgDelta("Average_thickness", PhysicalQuantityID.LENGTH),
        
        coord("Mapped_coordinate", SymbolicTensor.VECTOR_DIMS, PhysicalQuantityID.LENGTH),
        dGeomChar("Characteristic_distance_for_geometry", PhysicalQuantityID.LENGTH),
        
        isRHS("Is_right_hand_side", PhysicalQuantityID.DIMENSIONLESS),
        
        typicalWavelength("Typical_wavelength",  PhysicalQuantityID.LENGTH),

        MeshVelocity("Mesh_velocity", PhysicalQuantityID.VELOCITY),
        
        PMLfactor("PML_scaling_factor", ""),
        PMLgamma("PML_scaling_curvature_parameter", PhysicalQuantityID.DIMENSIONLESS),
        pole("Pole_distance"),
        
        /**
         * Here the symbol comes second and the size and quantity follow it, which is the reverse
         * of the order used by n.
         */
        r0("Center_coordinate", "\\mathbf{r}_0", SymbolicTensor.VECTOR_DIMS, PhysicalQuantityID.LENGTH),
        /**
         * Gives a size and a symbol but no quantity ID.
         */
        raxis("Center_axis_direction", "\\mathbf{r}_{\\textrm{axis}}", SymbolicTensor.VECTOR_DIMS),
        rdst("Destination_origin", SymbolicTensor.VECTOR_DIMS),
        rsrc("Source_origin", SymbolicTensor.VECTOR_DIMS),
        width("Physical_width"),
        /**
         * Shares its description key with r0 but passes no size marker and uses the symbol z_0.
         */
        z0("Center_coordinate", "z_0", PhysicalQuantityID.LENGTH);
    
        /**
         * Called once per constant when ApiVar is initialized; the registration has to happen here
         * because each accessor below reads only from the database.
         */
        ApiVar(Object... os) {
            VariableDB.getDataBase(this).add(this, os);
        }
        
        @Override public String descr() { return VariableDB.getDescr(this); }
        @Override public String symbol() { return VariableDB.getSymbol(this); }

        @Override public int[] size() { return VariableDB.getSize(this); }
        @Override public IPhysicalQuantity id() { return VariableDB.getID(this); }
        @Override public ParamSpec spec() { return VariableDB.getSpec(this); }
        @Override public String matName() { return VariableDB.getMatName(this); }
        @Override public int[] dimension() { return VariableDB.getDimension(this); }
        @Override public String unit() { return VariableDB.getUnit(this); }
    }

    /**
     * Each resource passes a description key and, optionally, either a short name such as axi or a
     * FrameType, which are read back through shortName and frameType.
     */
    public enum ApiRes implements ResourceDataBase {
        // Predefined resources.
        _card("Card"),
        _group("Group"),
        _lm("Lagrange_multiplier"),
        _mat("Material_parameter"),
        _src("Input_parameter"),
        _fld_act("Field_active"),
        _weak("Weak_active"),
        
        
        // Special nodes/groups/parameters/settings etc.
        AdvancedSettings("Advanced_settings"),
        /**
         * Shares the description key of AdvancedSettings.
         */
        EquationForm("Advanced_settings"),
        form("Equation_form"),
        materialList("Material"),
        userdef("User_defined"),

        // Constants used in parameters/properties
        // Material
        from_mat("From_material"),
        fromMaterialModel("From_material/model"),
        dommat("Domain_material"),
        boundaryMaterial("Boundary_material"),
        exteriorMaterial("Exterior_material"),
        interiorMaterial("Interior_material"),

        fromSolver("From_solver"),
        on("On"),
        off("Off"),
        Material("Material"),
        manual("Manual"),
        automatic("Automatic"),
        /**
         * Its identifier minput, obtained through Enum.name(), is the prefix of the model-input
         * variable names built by PhysicalQuantityVariable.
         */
        minput("Model_input"),
        isotropic("Isotropic"),
        diagonal("Diagonal"),
        symmetric("Symmetric"),
        anisotropic("Anisotropic"),
        init("Initial_values"),

        /**
         * Shares its description key with init and adds the short name initbnd.
         */
        initBoundary("Initial_values", "initbnd"),
        AxialSymmetry("Axial_symmetry", "axi"),
        Discretization("Discretization", "disc"),
        GlobalEquations("Global_equations", "ge"),
        globalEqDescr("Equation"),
        /**
         * WeakGlobalContribution and WeakContribution carry the same description and the same
         * short name, so neither text tells them apart; only the constant does.
         */
        WeakGlobalContribution("Weak_contribution", "weak"),
        WeakContribution("Weak_contribution", "weak"),
        InteriorBoundaryContribution("Weak_contribution_on_mesh_boundaries", "ibweak"),
        weakExpression("Weak_expression"),
        // Quadrature settings
        QuadratureSettings("Quadrature_settings"),
        integrationOrder("Integration_order"),
        axisymmetricQuadrature("Multiply_by_2piR"),
        quadratureFrame("Integrate_on_frame"),
        quadratureSettingsGroup("Quadrature_settings"),
        automaticQuadrature("Use_automatic_quadrature_settings"),
        // Frame names
        spatialFrame("Spatial", FrameType.spatial),
        materialFrame("Material", FrameType.material),
        meshFrame("Mesh", FrameType.mesh),
        geometryFrame("Geometry", FrameType.geometry),
        AuxiliaryField("Auxiliary_dependent_variable", "aux"),
        AuxiliaryVariableX("Auxiliary_dependent_variable_X"),
        shapeFunction("Shape_function"),
        fieldVariableName("Field_variable_name"),
        initialTimeDerivative("Initial_time_derivative"),
        initialValue("Initial_value"),
        initialValueU("Initial_value_u"),
        initialValueUt("Initial_value_ut"),
        differentiationFrame("Define_derivatives_with_respect_to_frame"),
        /**
         * A constant called name does not hide the final Enum.name() method, so calls such as
         * ApiRes.minput.name() still return the constant's identifier.
         */
        name("Name"),
        equation("#f(u,ut,utt,t)"),
        description("Description"),
        // Weak constraint.
        WeakConstraint("Weak_constraint", "wc"),
        weakConstraints("Use_weak_constraints"),
        LagrangeMultiplier("Lagrange_multiplier"),
        lagrangeMultiplierVariable("Lagrange_multiplier_variable", "lm"),
        constraintType("Constraint_type"),
        symmetricConstraint("Bidirectional,_symmetric"),
        unidirectionalConstraint("Unidirectional"),
        userDefined("User_defined"),
        constraintExpression("Constraint_expression"),
        constraintForce("Constraint_force_expression"),
        PointwiseConstraint("Pointwise_constraint", "constr"),
        GlobalConstraint("Global_constraint", "gconstr"),
        constraintVariableX("Constraint_variable_X"),

        GeneralExtrusion("General_extrusion", "genextr"),
        order("Element_order"),
        coordinateSystem("Coordinate_system"),
        materialCoordinateSystem("Material_coordinate_system"),
        scalingCoordinateSystem("Scaling_coordinate_system"),
        CoordinateSystemX("Coordinate_system_x"),
        CoordinateSystemSelection("Coordinate_system_selection"),
        GlobalSystem("Global_coordinate_system"),
        /**
         * Repeats the Integration_order key that integrationOrder also uses.
         */
        gporder("Integration_order"),
        ShapeProperty("Shape_function", "shf"),
        mgLevel("Multigrid_level"),
        showAllModelInputs("Show_all_model_inputs"),
        editModelInputs("Make_all_model_inputs_editable"),

        frame("Frame_type"),

        TensorComponent(",_x_component"),
        FirstTimeDerivative(",_first_time_derivative"),
        SecondTimeDerivative(",_second_time_derivative"),
        StateVariable("State_variable_X"),
          
        // Pair 
        pairs("Pairs"),
        PairSection("Pair_selection"),
        Continuity("Continuity", "cont"),
        DependentVariableGradient("Gradient_of_X"),
        DependentVariableGradientComponent("Gradient_of_X_Y_component"),
        DivergenceOfX("Divergence_of_X"),
        CurlOfX("Curl_of_X"),
        CurlOfXcomponentY("Curl_of_X_Y_component"),
        TangentialX("Tangential_X"),
        RefPressureCheck("Reference_pressure"),
        DesiredNumerOfModes("Desired_number_of_modes"),
        SearchForModesAround("Search_for_modes_around"),
        ConstraintSettings("Constraint_settings"),
        Pair("Pair", ""),
        
        // discretization.
        
        elementType("Element_type"),
        mixedOrder("Mixed_order"),
        equalOrder("Equal_order"),
        PeriodicCondition("Periodic_condition", "pc"),
        PeriodicType("Type_of_periodicity"),
        AntiPeriodicity("Antiperiodicity"),
        DestinationDomains("Destination_selection", "dd"),
        specifyDestination("SpecifyDestination"),
        StudyStep("Show_equation_assuming"),
   
 
        EquationSection("Equation"),
        shapeFunctionType("Shape_function_type"),
        shlag("Lagrange"),
        shherm("Hermite"),
        sharg_2_5("Argyris"),
        shdisc("Discontinuous_Lagrange"),
        shhwdisc("Nodal_discontinuous_Lagrange"),
        shdens("Discontinuous_scalar_density"),
        shdiv("Divergence"),
        shcurl("Curl"),
        shbub("Bubble"),
        shgp("Gauss_point_data"),
        /**
         * sheulbps and sheulb3d share the description Beam.
         */
        sheulbps("Beam"),
        sheulb3d("Beam"),
        none("None"),
        harmonicPerturbation("Harmonic_perturbation"),
        /**
         * Differs from harmonicPerturbation only in letter case and the added short name hp; the
         * description is the same.
         */
        HarmonicPerturbation("Harmonic_perturbation", "hp"),
        shode("ODE"),
        //Scaling 
        ScalingType("Type"),
        Cartesian("Cartesian"),
        Spherical("Spherical"),
        Cylindrical("Cylindrical"),
        General("General"),
         // Pml
        PMLorder("PML_order"),
        stretchingType("Coordinate_stretching_type"),
        polynomial("Polynomial"),
        logarithmic("Logarithmic"),
        elliptic("Elliptic"),
        rational("Rational"),
        
        wavelengthSourceType("Typical_wavelength_from"),
        fromPhysics("Physics_interface"),
        wavelengthSource("Physics"),
        overwritesFreeDeformation("Domain_which_overwrites_free_deformation"),
        freeDeformationControlsBoundaries("Free_deformation_controls_boundaries"),
        valueType("Value_type");
        
        /**
         * Registers each resource during enum initialization; descr, shortName and frameType all
         * read the stored values back by constant.
         */
        ApiRes(Object... os) {
            VariableDB.getDataBase(this).add(this, os);
        }
        
        @Override public String descr() { return VariableDB.getDescr(this); }
        @Override public String shortName() { return VariableDB.getShortName(this); }
        @Override public FrameType frameType() { return VariableDB.getFrame(this); }

    }
}
