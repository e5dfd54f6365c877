package com.zentaria.applapi;

/**
 * Common supertype of the objects that contribute to the model of a study step
 * ({@link ModelContributor}, {@link PairConstraint}); used to record which
 * sub-interface a contribution comes from.
 */
public interface ModelEntity2 {
}
