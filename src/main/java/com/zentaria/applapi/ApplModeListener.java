/*
 * Callbacks for lifecycle events of an application mode, each given the parameter registry and
 * mode.
 */
package com.zentaria.applapi;

public interface ApplModeListener {

  void onStart(ParamRegistry pr, BaseApplMode bam);

  void onStop(ParamRegistry pr, BaseApplMode bam);

  void onUpdate(ParamRegistry pr, BaseApplMode bam);

  void onCreate(ParamRegistry pr, BaseApplMode bam);

  void onRemove(ParamRegistry pr, BaseApplMode bam);
}
