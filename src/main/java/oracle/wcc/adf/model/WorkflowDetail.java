/* The steps a revision went through in one workflow, each with its actions. */
package oracle.wcc.adf.model;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.List;

public class WorkflowDetail extends AbstractItem
{
  public String getDDocName()
  {
    return (String)getProperties().get("Document.dDocName");
  }

  public java.util.ArrayList<StepDetail> getStepDetails()
  {
    return (java.util.ArrayList<StepDetail>)(List<?>)getProperties().get("StepDetails");
  }

  /** The step the workflow is in (the one in progress), or null. */
  public StepDetail getCurrentStepDetail()
  {
    for (StepDetail stepDetail : getStepDetails())
    {
      if (stepDetail.getStatus() == StepDetail.Status.IN_PROGRESS)
      {
        return stepDetail;
      }
    }
    return null;
  }

  /** One step of the workflow: its values, its status and its actions in order. */
  public static class StepDetail extends AbstractItem
  {
    public enum Status
    {
      IN_PROGRESS,
      COMPLETED,
      REJECTED
    }

    public Status getStatus()
    {
      return (Status)getProperties().get("Status");
    }

    /** Whether the step in progress waits for the user. */
    public boolean isAssignedToMe()
    {
      return Boolean.TRUE.equals(getProperties().get("IsAssignedToMe"));
    }

    @SuppressWarnings("unchecked")
    public List<Action> getActions()
    {
      return (List<Action>)getProperties().get("Actions");
    }

    /** The action taken last in the step. */
    public String getLastWfAction()
    {
      List<Action> actions = getActions();
      return actions == null || actions.isEmpty() ? null : actions.get(actions.size() - 1).getWfAction();
    }

    @Override
    protected Serializable getPrimaryKeyValue()
    {
      return getProperties().get("dWfStepName");
    }

    /** One action of a step: what was done, when, by whom. */
    public static class Action extends AbstractItem
    {
      public String getWfAction()
      {
        return (String)getProperties().get("wfAction");
      }

      public Timestamp getWfActionTs()
      {
        return (Timestamp)getProperties().get("wfActionTs");
      }

      public String getWfMessage()
      {
        return (String)getProperties().get("wfMessage");
      }

      @Override
      protected Serializable getPrimaryKeyValue()
      {
        return getWfActionTs();
      }
    }
  }

  @Override
  protected Serializable getPrimaryKeyValue()
  {
    return getDDocName();
  }
}
