/* Stand-in of the workflow server's client model (the workflow server is an outside server): the members the framework reads. */
package oracle.bpel.services.workflow.user.model;

import java.util.List;

public interface UserPreferences
{
  List getUserPreference();
}
