/* Stand-in of the process server's management facade: an instance of a composite. */
package oracle.soa.management.facade;

public interface CompositeInstance
{
  long getId();

  String getConversationId();
}
