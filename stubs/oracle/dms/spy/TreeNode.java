/* Stand-in of the application server's monitoring library (DMS): a node of the metric tree. */
package oracle.dms.spy;

public interface TreeNode
{
  String getName();
}
