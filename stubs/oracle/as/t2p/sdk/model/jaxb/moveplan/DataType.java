/* Stand-in of the environment-move (test to production) framework that loads and calls the plug-in: the data type of a move-plan property. */
package oracle.as.t2p.sdk.model.jaxb.moveplan;

public enum DataType
{
  STRING, INTEGER, BOOLEAN, PASSWORD
}
