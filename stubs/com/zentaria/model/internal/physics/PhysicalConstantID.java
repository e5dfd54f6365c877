// Stand-in for the host program's com.zentaria.model.internal.physics.PhysicalConstantID (the host is not part of this project).
package com.zentaria.model.internal.physics;

/** The physical constants the host defines as global variables. */
public enum PhysicalConstantID {
    g_const("9.80665[m/s^2]", "Gravitational_acceleration"),
    N_A_const("6.02214076e23[1/mol]", "Avogadro_constant"),
    k_B_const("1.380649e-23[J/K]", "Boltzmann_constant"),
    Z0_const("376.730313668[ohm]", "Characteristic_impedance_of_vacuum"),
    me_const("9.1093837015e-31[kg]", "Electron_mass"),
    e_const("1.602176634e-19[C]", "Elementary_charge"),
    F_A_const("96485.33212[C/mol]", "Faraday_constant"),
    G_const("6.67430e-11[m^3/(kg*s^2)]", "Gravitational_constant"),
    V_m_const("22.413969545e-3[m^3/mol]", "Molar_volume_of_ideal_gas"),
    epsilon0_const("8.8541878128e-12[F/m]", "Permittivity_of_vacuum"),
    mu0_const("1.25663706212e-6[H/m]", "Permeability_of_vacuum"),
    h_const("6.62607015e-34[J*s]", "Planck_constant"),
    R_const("8.314462618[J/(mol*K)]", "Universal_gas_constant"),
    c_const("299792458[m/s]", "Speed_of_light_in_vacuum"),
    sigma_const("5.670374419e-8[W/(m^2*K^4)]", "Stefan-Boltzmann_constant");

    private final String value;
    private final String descr;

    PhysicalConstantID(String value, String descr) {
        this.value = value;
        this.descr = descr;
    }

    public String varName() {
        return name();
    }

    public String value() {
        return value;
    }

    public String descr() {
        return descr;
    }
}
