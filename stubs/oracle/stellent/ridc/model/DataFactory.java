/* Stand-in of the remote client library of the content server: makes the client's data objects. */
package oracle.stellent.ridc.model;

public class DataFactory
{
  public DataResultSet createResultSet()
  {
    return new DataResultSet();
  }
}
