/*
 * Names of the workflow's task columns: the key of TaskInfo's attribute for a column of the
 * workflow (its task attribute name, e.g. taskNumber, expirationDate, textAttribute1) or for the
 * key itself; null for a column TaskInfo does not show.
 */
package oracle.imaging.axf.servicemodules.bpel.workflow.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Each lookup upper-cases its argument, so names match in any case, and both a workflow attribute
 * name and a column key give the column key.
 */
public class BpelUtility
{
  /**
   * Filled once by the static block and only read afterwards; its keys are all upper-case, and
   * each value is a column key.
   */
  private static final Map<String, String> keys = new HashMap<String, String>();

  static
  {
    String[][] columns = {
      { "taskNumber", "TASKNUMBER" }, { "createdDate", "CREATEDATE" }, { "startDate", "STARTDATE" },
      { "expirationDate", "EXPIREDDATE" }, { "updatedDate", "UPDATEDATE" }, { "updatedBy", "UPDATEDBY" },
      { "dueDate", "DUEDATE" }, { "endDate", "ENDDATE" }, { "acquiredBy", "ACQUIREDBY" },
      { "taskDefinitionName", "TASKDEFINITIONNAME" }, { "state", "STATE" }, { "priority", "PRIORITY" },
      { "outcome", "OUTCOME" }, { "title", "TITLE" }, { "creator", "CREATOR" }, { "assignedDate", "ASSIGNEDDATE" },
      { "assigneeUsers", "ASSIGNEDUSER" }, { "assignees", "ASSIGNEES" }, { "assigneeGroups", "ASSIGNEDGROUP" },
      { "fromUser", "FROMUSER" }, { "ownerUser", "OWNERUSER" }, { "ownerRole", "OWNERROLE" },
      { "ownerGroup", "OWNERGROUP" }, { "approvers", "APPROVERS" }, { "compositeName", "COMPOSITE" },
      { "identificationKey", "IDENTIFIER" }, { "category", "CATEGORY" }, { "domain", "DOMAIN" },
      { "originalAssigneeUser", "ORIGINALASSIGNEEUSER" }, { "componentName", "COMPONENT" },
      { "systemActions", "ACTIONS" }
    };
    for (String[] column : columns)
    {
      // Upper-casing the attribute name makes the lookup case-insensitive, e.g. "expirationDate"
      // and "EXPIRATIONDATE" both give "EXPIREDDATE".
      keys.put(column[0].toUpperCase(), column[1]);
      // Mapping the key to itself lets a caller pass the column key directly.
      keys.put(column[1], column[1]);
    }
    String[][] flex = { { "TEXTATTRIBUTE", "10" }, { "NUMBERATTRIBUTE", "5" }, { "DATEATTRIBUTE", "5" },
                        { "URLATTRIBUTE", "5" }, { "FORMATTRIBUTE", "5" } };
    for (String[] f : flex)
    {
      // The count comes from the pair's second entry, so TEXTATTRIBUTE gives TEXTATTRIBUTE1 to
      // TEXTATTRIBUTE10 and each other kind gives 1 to 5.
      for (int i = 1; i <= Integer.parseInt(f[1]); i++)
      {
        keys.put(f[0] + i, f[0] + i);
      }
    }
  }

  public static String getTaskAttribute(String columnName)
  {
    // A null name gives null without upper-casing, and an unknown name gives null from the map;
    // "textAttribute3" gives "TEXTATTRIBUTE3".
    return columnName == null ? null : keys.get(columnName.toUpperCase());
  }
}
