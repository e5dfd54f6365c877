/*
 * Exposes an array of physical-quantity inputs supplied by implementers.
 */
package com.zentaria.applapi;

import com.zentaria.applapi.util.PhysicalQuantityInput;

public interface DescriptorProvider {
    PhysicalQuantityInput[] getInputs();
}
