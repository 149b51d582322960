/*
 * Workflow and its nested Step keep WCC workflow fields in the property map inherited from
 * AbstractItem, and each getter casts the stored value to the type its setter accepts. A value of
 * another type stored under a key therefore fails with ClassCastException when read. Workflow also
 * reads three derived entries: the current step, the list of all steps and a map of steps by name,
 * none of which this file sets. Step sorts steps into kinds by matching colon-delimited markers in
 * dWfStepType. Workflows use their name as primary key, and steps use their ID, falling back to
 * the name.
 */
package oracle.wcc.adf.model;

import java.io.Serializable;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.util.ArrayList;

import oracle.wcc.adf.model.util.UnmodifiableHashMap;

/**
 * Data holder for the workflow information returned from WCC.
 */
public class Workflow extends AbstractItem
{
  /**
   * These keys match WCC field names and are used both as property map keys and by the typed
   * getters and setters below.
   */
  public static final String   PROPERTY_DWFID            = "dWfID";                     //$NON-NLS-1$
  public static final String   PROPERTY_DWFTYPE          = "dWfType";                   //$NON-NLS-1$
  public static final String   PROPERTY_DWFNAME          = "dWfName";                   //$NON-NLS-1$
  public static final String   PROPERTY_DWFDESCRIPTION   = "dWfDescription";            //$NON-NLS-1$
  public static final String   PROPERTY_DWFCURRENTSTEPID = "dWfCurrentStepID";          //$NON-NLS-1$
  public static final String   PROPERTY_DWFSTATUS        = "dWfStatus";                 //$NON-NLS-1$
  public static final String   PROPERTY_DSECURITYGROUP   = "dSecurityGroup";            //$NON-NLS-1$
  public static final String   PROPERTY_DCOMPLETIONDATE  = "dCompletionDate";           //$NON-NLS-1$
  
  /**
   * Package-private keys for entries that hold Step objects rather than plain field values; this
   * class only reads them.
   */
  static final String PROPERTY_CURRENT_STEP = "CurrentStep"; //$NON-NLS-1$
  static final String PROPERTY_ALL_STEPS = "AllSteps"; //$NON-NLS-1$
  /**
   * getStepByDWfStepName expects this entry to hold an UnmodifiableHashMap from step name to Step.
   */
  static final String PROPERTY_ALL_STEPS_BY_NAME_MAP = "_InternalAllStepsByName"; //$NON-NLS-1$

  //////
  //
  // Properties
  //
  /////

  public java.math.BigInteger getDWfID()
  {
    // Returns null when the ID was never stored. A value stored under this key as another type,
    // such as Long, fails the cast.
    return (BigInteger)getProperties().get(PROPERTY_DWFID);
  }

  public void setDWfID(java.math.BigInteger value)
  {
    getProperties().put(PROPERTY_DWFID, value);
  }

  public String getDWfType()
  {
    return (String)getProperties().get(PROPERTY_DWFTYPE);
  }

  public void setDWfType(String value)
  {
    getProperties().put(PROPERTY_DWFTYPE, value);
  }

  public String getDWfName()
  {
    return (String)getProperties().get(PROPERTY_DWFNAME);
  }

  public void setDWfName(String value)
  {
    getProperties().put(PROPERTY_DWFNAME, value);
  }

  public String getDWfDescription()
  {
    return (String)getProperties().get(PROPERTY_DWFDESCRIPTION);
  }

  public void setDWfDescription(String value)
  {
    getProperties().put(PROPERTY_DWFDESCRIPTION, value);
  }

  public java.math.BigInteger getDWfCurrentStepID()
  {
    return (BigInteger)getProperties().get(PROPERTY_DWFCURRENTSTEPID);
  }

  public void setDWfCurrentStepID(java.math.BigInteger value)
  {
    getProperties().put(PROPERTY_DWFCURRENTSTEPID, value);
  }

  public String getDWfStatus()
  {
    return (String)getProperties().get(PROPERTY_DWFSTATUS);
  }

  public void setDWfStatus(String value)
  {
    getProperties().put(PROPERTY_DWFSTATUS, value);
  }

  public String getDSecurityGroup()
  {
    return (String)getProperties().get(PROPERTY_DSECURITYGROUP);
  }

  public void setDSecurityGroup(String value)
  {
    getProperties().put(PROPERTY_DSECURITYGROUP, value);
  }

  public java.sql.Timestamp getDCompletionDate()
  {
    return (Timestamp)getProperties().get(PROPERTY_DCOMPLETIONDATE);
  }

  public void setDCompletionDate(java.sql.Timestamp value)
  {
    getProperties().put(PROPERTY_DCOMPLETIONDATE, value);
  }
  
  
  // Implementation Helpers - Core Workflow
  
  /**
   * Checks if the workflow is basic.
   * 
   * @return 
   *  <code>true</code> if the workflow is basic.
   */
  public boolean isBasicWorkflow()
  {
    // The comparison ignores case, and a null type gives false because equalsIgnoreCase(null) is
    // false.
    return "Basic".equalsIgnoreCase(getDWfType()); //$NON-NLS-1$
  }

  /**
   * Checks if the workflow is criteria.
   * 
   * @return 
   *  <code>true</code> if the workflow is criteria.
   */
  public boolean isCriteriaWorkflow()
  {
    // Like isBasicWorkflow: ignores case, and a null type gives false.
    return "Criteria".equalsIgnoreCase(getDWfType()); //$NON-NLS-1$
  }

  /**
   * Gets the current step of the workflow.
   * 
   * @return 
   *  the current step, or <code>null</code> if it doesn't exist.
   */
  public Step getCurrentStep()
  {
    // Returns null when no current step has been stored.
    return (Step) getProperties().get(PROPERTY_CURRENT_STEP);
  }

  /**
   * Gets the steps data, containing a list of all steps in the workflow. 
   * 
   * @return 
   *  the steps info, or <code>null</code> for no data.
   * 
   * @see #getStepByDWfStepName(String)
   * @see #getCurrentStep()
   * @see Step#isReview()
   * @see Step#isSignature()
   * @see Step#isCheckin()
   */
  public ArrayList<Step> getAllSteps()
  {
    // Unchecked cast of the stored entry; returns null when none is stored.
    return (ArrayList<Step>) getProperties().get(PROPERTY_ALL_STEPS);
  }

  /**
   * Gets the step with the specified name.
   * 
   * @param dWfStepName 
   *  the step name.
   *  
   * @return 
   *  the step info matching the specified name, or <code>null</code>
   *  if the step is not found.
   */
  Step getStepByDWfStepName(final String dWfStepName)
  {
    // A null name is rejected before the lookup, instead of relying on how the map handles null
    // keys.
    if (dWfStepName == null)
      throw new NullPointerException("dWfStepName"); //$NON-NLS-1$

    // The steps are kept in a map keyed by step name.
    final UnmodifiableHashMap<String, Step> steps = 
      (UnmodifiableHashMap<String, Step>)getProperties().get(PROPERTY_ALL_STEPS_BY_NAME_MAP);
    // Only an assertion. With assertions disabled, a missing map makes the next line throw
    // NullPointerException.
    assert steps != null;
    
    // Returns null when no step is stored under that name.
    return steps.get(dWfStepName);
  }
  

  @Override
  protected Serializable getPrimaryKeyValue()
  {
    // The workflow name, not dWfID, identifies a workflow.
    return getDWfName();
  }
  
  
  
  /**
   * Data holder for the step information returned from WCC.
   */
  public static class Step extends AbstractItem
  {

    public static final String PROPERTY_DWFSTEPDESCRIPTION = "dWfStepDescription"; //$NON-NLS-1$
    public static final String PROPERTY_DWFSTEPID = "dWfStepID"; //$NON-NLS-1$
    public static final String PROPERTY_DWFSTEPISALL = "dWfStepIsAll"; //$NON-NLS-1$
    public static final String PROPERTY_DWFSTEPISSIGNATURE = "dWfStepIsSignature"; //$NON-NLS-1$
    public static final String PROPERTY_DWFSTEPNAME = "dWfStepName"; //$NON-NLS-1$
    public static final String PROPERTY_DWFSTEPTYPE = "dWfStepType"; //$NON-NLS-1$
    public static final String PROPERTY_DWFSTEPWEIGHT = "dWfStepWeight"; //$NON-NLS-1$

    public String getDWfStepDescription()
    {
      return (String)getProperties().get(PROPERTY_DWFSTEPDESCRIPTION);
    }

    public void setDWfStepDescription(final String value)
    {
      getProperties().put(PROPERTY_DWFSTEPDESCRIPTION, value);
    }

    public java.math.BigInteger getDWfStepID()
    {
      return (java.math.BigInteger)getProperties().get(PROPERTY_DWFSTEPID);
    }

    public void setDWfStepID(final java.math.BigInteger value)
    {
      getProperties().put(PROPERTY_DWFSTEPID, value);
    }

    public Boolean getDWfStepIsAll()
    {
      return (Boolean)getProperties().get(PROPERTY_DWFSTEPISALL);
    }

    public void setDWfStepIsAll(final Boolean value)
    {
      getProperties().put(PROPERTY_DWFSTEPISALL, value);
    }

    public Boolean getDWfStepIsSignature()
    {
      return (Boolean)getProperties().get(PROPERTY_DWFSTEPISSIGNATURE);
    }

    public void setDWfStepIsSignature(final Boolean value)
    {
      getProperties().put(PROPERTY_DWFSTEPISSIGNATURE, value);
    }

    public String getDWfStepName()
    {
      return (String)getProperties().get(PROPERTY_DWFSTEPNAME);
    }

    public void setDWfStepName(final String value)
    {
      getProperties().put(PROPERTY_DWFSTEPNAME, value);
    }

    public String getDWfStepType()
    {
      return (String)getProperties().get(PROPERTY_DWFSTEPTYPE);
    }

    public void setDWfStepType(final String value)
    {
      getProperties().put(PROPERTY_DWFSTEPTYPE, value);
    }

    /**
     * The weight is stored as Integer, unlike the BigInteger step ID.
     */
    public Integer getDWfStepWeight()
    {
      return (Integer)getProperties().get(PROPERTY_DWFSTEPWEIGHT);
    }

    public void setDWfStepWeight(final Integer value)
    {
      getProperties().put(PROPERTY_DWFSTEPWEIGHT, value);
    }

    // Implementation helpers - review step
    
    /**
     * Checks if this step is a review step.
     * 
     * @return 
     *  <code>true</code> if this step is a review step.
     *  
     * @see #getDWfStepType()
     */
    public boolean isReview()
    {
      final String dWfStepType  = getDWfStepType();
      // The tests overlap because they look for markers in the same string. Take ":R:C:CE:":
      // isReview, isReviewAndEdit, isCheckin and isCheckinEdit are all true, but isReviewOnly is
      // false. Take ":C:CN:": isInitialContribution, isCheckin and isCheckinNewRevision are true,
      // and isReview is false.
      return dWfStepType != null && dWfStepType.startsWith(":R:"); //$NON-NLS-1$
    }
    
    /**
     * Checks if this step is a checkin step.
     * 
     * @return 
     *  <code>true</code> if this step is a checkin step.
     *  
     * @see #getDWfStepType()
     */
    public boolean isCheckin()
    {
      final String dWfStepType  = getDWfStepType();
      // This matches ":C:" anywhere in the type, so both review-and-edit steps and initial
      // contribution steps count as check-in steps.
      return dWfStepType != null && dWfStepType.contains(":C:"); //$NON-NLS-1$
    }

    /**
     * Checks if this step is a new revision checkin step.
     * 
     * @return 
     *  <code>true</code> if this step is this kind of checkin step.
     *  
     * @see #getDWfStepType()
     * @see #isCheckin()
     */
    public boolean isCheckinNewRevision()
    {
      final String dWfStepType  = getDWfStepType();
      return dWfStepType != null && dWfStepType.contains(":CN:"); //$NON-NLS-1$
    }
    
    /**
     * Checks if this step is an edit checkin step.
     * 
     * @return 
     *  <code>true</code> if this step is this kind of checkin step.
     *  
     * @see #getDWfStepType()
     * @see #isCheckin()
     */
    public boolean isCheckinEdit()
    {
      final String dWfStepType  = getDWfStepType();
      return dWfStepType != null && dWfStepType.contains(":CE:"); //$NON-NLS-1$
    }
    
    /**
     * Checks if this step is a review-only step.
     * 
     * @return 
     *  <code>true</code> if this step is a review-only step.
     *  
     * @see #getDWfStepType()
     */
    public boolean isReviewOnly()
    {
      // Exact equality: any type that goes on past ":R:" is not review-only, and a null type gives
      // false.
      return ":R:".equals(getDWfStepType()); //$NON-NLS-1$   
    }
    
    /**
     * Checks if this step is a review-and-edit step.
     * 
     * @return 
     *  <code>true</code> if this step is a review-and-edit step.
     *  
     * @see #getDWfStepType()
     */
    public boolean isReviewAndEdit()
    {
      final String dWfStepType  = getDWfStepType();
      // A prefix match, so ":R:C:" followed by further markers still counts as review-and-edit.
      return dWfStepType != null && dWfStepType.startsWith(":R:C:"); //$NON-NLS-1$   
    }

    /**
     * Checks if this step is an initial contribution step.
     * 
     * @return 
     *  <code>true</code> if this step is an initial contribution step.
     *  
     * @see #getDWfStepType()
     */
    public boolean isInitialContribution()
    {
      final String dWfStepType  = getDWfStepType();
      // The prefix must come first; ":R:C:" contains ":C:" but is not an initial contribution.
      return dWfStepType != null && dWfStepType.startsWith(":C:"); //$NON-NLS-1$
    }
    
    /**
     * Checks if this step requires signature.
     * 
     * @return 
     *  <code>true</code> if this step requires signature.
     *  
     * @see #getDWfStepIsSignature()
     */
    public boolean isSignature()
    {
      final Boolean dWfStepIsSignature = getDWfStepIsSignature();
      // A missing flag counts as false.
      return dWfStepIsSignature != null && (boolean)dWfStepIsSignature;
    }
    
    @Override
    protected Serializable getPrimaryKeyValue()
    {
      // The step ID is preferred, and the name is used only when no ID is stored; this returns
      // null if neither is set.
      Serializable pkv = getDWfStepID();
      if (pkv == null)
        pkv = getDWfStepName();
      return pkv;
    }    
  }  
}
