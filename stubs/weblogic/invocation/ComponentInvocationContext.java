/* Stand-in of the application server's invocation context: the partition a call runs in. */
package weblogic.invocation;

public interface ComponentInvocationContext
{
  boolean isGlobalRuntime();

  String getPartitionName();
}
