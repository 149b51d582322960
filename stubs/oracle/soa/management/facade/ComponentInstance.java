/* Stand-in of the process server's management facade: an instance of a composite's component. */
package oracle.soa.management.facade;

public interface ComponentInstance
{
  String getTitle();

  int getState();

  String getStatus();

  String getNormalizedStateAsString();
}
