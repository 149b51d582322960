/* Stand-in of the workflow server's client model (the workflow server is an outside server): the members the framework reads. */
package oracle.bpel.services.workflow.task.model;

import java.util.Calendar;
import java.util.List;

import org.w3c.dom.Element;

public interface Task
{
  SystemAttributesType getSystemAttributes();

  SystemMessageAttributesType getSystemMessageAttributes();

  ScaType getSca();

  Object getPayload();

  Element getPayloadAsElement();

  List getAttachment();

  String getTitle();

  String getCreator();

  int getPriority();

  Calendar getStartDate();

  Calendar getDueDate();

  String getOwnerUser();

  String getOwnerRole();

  String getOwnerGroup();

  Object getPercentageComplete();

  String getTaskDisplayUrl();

  String getApplicationContext();

  String getIdentificationKey();

  String getCategory();
}
