/* Stand-in of the application server's multitenancy helper: the server runs no partitions. */
package com.oracle.weblogic.lifecycle;

public class MTHelper
{
  public static boolean getMultitenancyEnabled()
  {
    return false;
  }
}
