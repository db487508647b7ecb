/*
 * Data-binding property ids: 0 for all properties and 1 for handler.
 */
package it.bradavel.mysilcaremote;

public class BR {
  public static final int _all = 0;

  public static final int handler = 1;
}
