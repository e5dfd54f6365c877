/*
 * Collects feature items in insertion order and turns them into their names. Every constructor
 * starts from an empty list and then adds through add or addAll, which ignore a null argument.
 */
package com.zentaria.applapi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class FeatureList {
  private List<FeatureItem> items;

  public FeatureList() {
    items = new ArrayList();
  }

  public FeatureList(FeatureItem item) {
    this();
    add(item);
  }

  public FeatureList(FeatureItem[] items) {
    this();
    addAll(items);
  }

  public FeatureList(Collection<FeatureItem> items) {
    this();
    addAll(items);
  }

  public void add(FeatureItem item) {
    if (item != null)
      items.add(item);
  }

  public void addAll(FeatureItem[] items) {
    if (items != null)
      this.items.addAll(Arrays.asList(items));
  }

  public void addAll(Collection<FeatureItem> items) {
    if (items != null)
      this.items.addAll(items);
  }

  public void addAll(FeatureList list) {
    if (list != null)
      this.items.addAll(list.items);
  }

  public String[] toStringArray() {
    String[] stringList = new String[items.size()];
    // Names keep the items' order; an empty list gives an empty array.
    for (int i = 0; i < stringList.length; i++)
      stringList[i] = items.get(i).getName();
    return stringList;
  }

  public int size() {
    return this.items.size();
  }
}
