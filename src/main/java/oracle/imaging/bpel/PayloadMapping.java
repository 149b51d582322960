/*
 * The workflow functions the administration offers for a payload mapping, grouped as its choice
 * lists show them, and the values some of them take.
 */
package oracle.imaging.bpel;

import java.util.Arrays;
import java.util.List;

import oracle.imaging.FieldType;
import oracle.imaging.WorkflowFunction;

public class PayloadMapping
{
  /** The document's own values. */
  public static List<WorkflowFunction> getStandardChoicesList()
  {
    return Arrays.asList(WorkflowFunction.DOCUMENT_ID, WorkflowFunction.APPLICATION_ID, WorkflowFunction.APPLICATION_NAME,
      WorkflowFunction.SUPPORTING_CONTENT);
  }

  /** The system's values at the time of the submission. */
  public static List<WorkflowFunction> getSystemChoicesList()
  {
    return Arrays.asList(WorkflowFunction.CURRENT_DATE, WorkflowFunction.CURRENT_USER);
  }

  /** Fixed values (the free literal is FORMAT_VALUE, offered apart). */
  public static List<WorkflowFunction> getLiteralChoicesList()
  {
    return Arrays.asList(WorkflowFunction.BOOLEAN_TRUE, WorkflowFunction.BOOLEAN_FALSE);
  }

  /** The kind of value an application field of the type given gives. */
  public static WorkflowFunction.FunctionType getMappingType(FieldType fieldType)
  {
    switch (fieldType)
    {
      case NUMBER:
        return WorkflowFunction.FunctionType.NUMBER;
      case DECIMAL:
        return WorkflowFunction.FunctionType.DECIMAL;
      case DATE:
      case DATETIME:
        return WorkflowFunction.FunctionType.DATE;
      default:
        return WorkflowFunction.FunctionType.TEXT;
    }
  }

  /** A supporting content value "KEY:XPATH" as its backing store key and its xpath (null when absent). */
  public static String[] parseSupportingContentValue(String value)
  {
    int colon = value.indexOf(':');
    return (colon < 0) ? new String[] { value, null } : new String[] { value.substring(0, colon), value.substring(colon + 1) };
  }
}
