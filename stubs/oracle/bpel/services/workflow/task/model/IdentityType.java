/* Stand-in of the workflow server's client model (the workflow server is an outside server): the members the framework reads. */
package oracle.bpel.services.workflow.task.model;

public interface IdentityType
{
  String getId();
}
