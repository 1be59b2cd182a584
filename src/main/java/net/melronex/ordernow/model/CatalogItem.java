/*
 * Shared base model for menu entries: display text, an icon URL, a modification date, a sort key
 * and lists of integer pairs, plus a bitmap kept out of Java serialization. Instances order by
 * sortingId, then by name.
 */
package net.melronex.ordernow.model;

import android.graphics.Bitmap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import lib.base.common.util.Pair2;

public class CatalogItem implements Comparable<CatalogItem>, Serializable
{
  public int sortingId;
  public String uid;
  public String name;
  public String nameBl;
  public String iconUrl;
  public String centsText;
  public String info;
  public String subtitle;
  public Date lastModified;
  public String priceText;

  /**
   * Transient, so it is null after deserialization and has to be set again.
   */
  public transient Bitmap bitmap;

  public ArrayList<Pair2<Integer, Integer>> centsMatches;
  public ArrayList<Pair2<Integer, Integer>> priceMatches;
  public ArrayList<Pair2<Integer, Integer>> subtitleMatches;
  public ArrayList<Pair2<Integer, Integer>> nameMatches;

  public String selectIngredientsLabel;

  public int displayOrder;


  // orders by sorting id first, then by name
  @Override
  public int compareTo(CatalogItem item)
  {
    int compare;

    if (item == null)
      compare = 1;
    else
      compare = this.sortingId - item.sortingId;

    if (compare == 0)
      compare = this.name.compareTo(item.name);

    return compare;
  }
}
