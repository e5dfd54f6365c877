package com.zentaria.applapi;

import com.zentaria.model.internal.Selection;

/**
 * A selection map that names the two sides of a selection
 * with up() and down().
 * 
 * */
public class UpDownSelection extends OutwardNormalAssignOrZero {

   public UpDownSelection(final String scope,
                          final Selection selection) {
      super(scope, selection);
   }

   /**
    * Wraps the name, e.g. "T" becomes "up(T)" and "down(T)". The internal name is left unchanged.
    */
   @Override
   protected String getUpName(final String name) {
      return "up("+name+")";
   }
   @Override
   protected String getDownName(final String name) {
      return "down("+name+")";
   }
   @Override
   protected String getInternalName(final String name) {
      return name;
   }
}
