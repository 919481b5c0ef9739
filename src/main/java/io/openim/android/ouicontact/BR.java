/*
 * Fixed integer ids for data-binding variables, with _all at 0 meaning every property;
 * DataBinderMapperImpl names only ids 0 and 1.
 */
package io.openim.android.ouicontact;

public class BR {
  public static final int _all = 0;

  public static final int ChatVM = 1;

  public static final int ContactVM = 2;

  public static final int GroupVM = 3;

  public static final int LoginVM = 4;

  public static final int MainVM = 5;

  public static final int SearchVM = 6;

  public static final int cLv = 7;

  public static final int searchVM = 8;

  public static final int user = 9;
}
