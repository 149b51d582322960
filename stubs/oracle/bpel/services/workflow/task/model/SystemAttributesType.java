/* Stand-in of the workflow server's client model (the workflow server is an outside server): the members the framework reads. */
package oracle.bpel.services.workflow.task.model;

import java.util.Calendar;
import java.util.List;

public interface SystemAttributesType
{
  String getTaskId();

  int getTaskNumber();

  String getTaskNamespace();

  String getTaskDefinitionName();

  String getState();

  String getOutcome();

  Calendar getCreatedDate();

  Calendar getExpirationDate();

  Calendar getUpdatedDate();

  Calendar getEndDate();

  Calendar getAssignedDate();

  IdentityType getUpdatedBy();

  IdentityType getFromUser();

  String getAcquiredBy();

  List getAssigneeUsers();

  List getAssigneeGroups();

  List getAssignees();

  List getApprovers();

  Object getOriginalAssigneeUser();

  List getSystemActions();
}
