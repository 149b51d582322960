/*
 * Handles export, import, dependency calculation and item listing for four workflow-related
 * sections: workflows, workflow tokens, workflow templates and workflow scripts. doExport runs a
 * GET service or reads a shared table and stores the resulting binder in taskData under the key
 * section + "_" + item. doImport and the import path of calculateDependencies read their data back
 * under that same key, so the naming must stay in step across all three methods. A workflow import
 * runs in stages: it checks the target for an existing workflow, then deletes it or keeps it, adds
 * the workflow, and finally adds or edits each step along with its aliases, scripts and
 * exit-condition keys.
 */
package cmu.sections;

import cmu.CmuManager;
import cmu.CmuSection;
import cmu.CmuSectionInterface;
import cmu.CmuTaskActionData;

import zendatra.common.ExecutionContext;
import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.workflow.WfScriptManager;
import zendatra.shared.SharedObjects;
import zendatra.shared.workflow.WorkflowScriptUtils;

import java.util.Properties;
import java.util.Vector;

/**
 * Holds no fields, so every method works only from its arguments, taskData and shared tables, and
 * one instance can serve any number of items.
 */
public class WorkflowSections implements CmuSectionInterface
{
  /**
  * Calculate dependencies. Dependencies are added to the <code>taskData</code>.
  */
  public void calculateDependencies(String section, String item,
    Workspace ws,
    CmuTaskActionData taskData,
    ExecutionContext cxt)
  throws ServiceException
  {
		// isImport stays false when the option check throws, so after logging the error the method
		// continues as a non-import run.
		boolean isImport = false;
    try
		{
      isImport = taskData.checkActionOption("isImport");
		}
		catch (DataException d)
		{
			taskData.error(d, "csCmuErrorExecutingAction");
		}

    // sectionKey is the column name that identifies an item in this section; it is used as the
    // local key passed to GET services.
    CmuSection cmuSection = CmuManager.getCmuSection(section);
    String sectionKey = cmuSection.getSectionItemPrimaryKey();
    // Only the workflows section produces dependencies; for any other section the method adds
    // nothing.
    if (section.equalsIgnoreCase("workflows"))
    {
      DataBinder wfBinder = null;
      if (isImport) // get item binder from result sets created during import
      {
        // On import there is no source database, so the binder is the one doExport stored, e.g.
        // under "workflows_X" for item X.
        wfBinder = taskData.getResultBinder(section + "_" + item);
      } 
      else
      {
        try
        {
          wfBinder = new DataBinder();
          wfBinder.putLocal(sectionKey, item);
          // The alias query and the later dSecurityGroup lookup both read from wfBinder, so
          // GET_WORKFLOW must fill it before either runs.
          taskData.executeService("GET_WORKFLOW",wfBinder, ws);
        }
        catch (Exception e)
        {
          throw new ServiceException(e);
        }
      }
      
      DataResultSet aliasSet = null;

      if (!isImport) // get alias information
      {

        ResultSet rset = null;
        try
        {
          // QwfAliasByID takes its parameters from wfBinder, so it depends on the values the
          // service has just placed there.
          rset = ws.createResultSet("QwfAliasByID",wfBinder);
        }
        catch (DataException d)
        {
          taskData.error(d, "csCmuErrorCheckingDependencies");
          throw new ServiceException(d);
        }

        aliasSet = new DataResultSet();
        // Copying into a DataResultSet lets the alias loop below walk this set the same way as the
        // set built on the import path.
        aliasSet.copy(rset);
      }
      else 
      {
        // On import, the alias rows are rebuilt from each exported step's dAliases field into the
        // same two columns the query returns.
        DataResultSet stepSet = (DataResultSet)wfBinder.getResultSet("WorkflowSteps");
        aliasSet = new DataResultSet(new String[]{"dAlias", "dAliasType"});
        for (stepSet.first(); stepSet.isRowPresent(); stepSet.next())
        {
          String aliases = ResultSetUtils.getValue(stepSet, "dAliases");
          // The field is split on tab characters into a flat list that alternates alias name and
          // alias type.
          Vector v = StringUtils.parseArray(aliases, '\t', '^');
          int num = v.size();
          for (int i = 0; i < num; ++i)
          {
            Vector row = new Vector();
            row.addElement(v.elementAt(i));
            // The ++i consumes the paired type, so each pass advances two elements; [a, token, b,
            // alias] yields the rows (a, token) and (b, alias).
            row.addElement(v.elementAt(++i));
            aliasSet.addRow(row);
          }
        }
      }

      for (aliasSet.first(); aliasSet.isRowPresent(); aliasSet.next())
      {
        String name = ResultSetUtils.getValue(aliasSet, "dAlias");
        String type = ResultSetUtils.getValue(aliasSet, "dAliasType");
        // A "token" type becomes a workflowtokens dependency and an "alias" type becomes an
        // aliases dependency; any other type adds nothing.
        if (type.equals("token"))
        {
          taskData.addDependency(item, "workflowtokens", name);
        }
       else if (type.equals("alias"))
       {
         taskData.addDependency(item,"aliases", name);
       }
      }
      //add the security group of the workflow as a dependency
      String secGroup = "";
      try
      {
        // A missing dSecurityGroup is fatal: the error is logged and a ServiceException ends
        // dependency calculation.
        secGroup = wfBinder.get("dSecurityGroup");
      }
      catch (DataException d)
      {
        taskData.error(d, "csCmuDataMissing");
        throw new ServiceException(d);
      }

      boolean needGroup = true; 
      // On a non-import run needGroup stays true, so the source security group is always added as
      // a dependency.
      if (isImport) // Only add as a dependency if group doesn't exist in target system
      {
        String customSecGroup = null;
        // The metadata override replaces the source group here, matching the group that doImport
        // will put on the workflow.
        customSecGroup = taskData.getCurrentSectionMetadata("workflowSecurityGroup");
        if (customSecGroup != null && customSecGroup.length() > 0)
        {
          secGroup = customSecGroup;
        }
        
        try
        {
          DataBinder serviceBinder = new DataBinder();
          serviceBinder.putLocal("dGroupName", secGroup);
          // QUERY_GROUP looks up the group on the target; a non-empty SECURITY_GROUPS set means
          // the group exists and no dependency is needed.
          taskData.executeService("QUERY_GROUP",serviceBinder,ws);
          DataResultSet group = (DataResultSet)serviceBinder.getResultSet("SECURITY_GROUPS"); 
          if (!group.isEmpty())
          {
            CmuManager.trace("cmu","Group found in target system.");
            needGroup = false;
          }
        }
        catch (Exception e)
        {
          // Any failure in the lookup, including a missing result set, falls back to adding the
          // group as a dependency.
          needGroup = true;
        }
      }

      if (needGroup)
      {
        taskData.addDependency(item, "securitygroups", secGroup); 
      }
    }
  }

  /**
  * Retrieve items from section specified by <code>section</code> and return
  * in <code>DataResultSet</code>.
  */
  public DataResultSet retrieveSectionItems(String section, Workspace ws, ExecutionContext cxt)
    throws ServiceException
  {
    String serviceName = null;
    String rsetName = null;
    DataResultSet drset = null;

    // Tokens and scripts are read from shared tables rather than services; loadTokens runs first
    // so the WorkflowTokens table reflects the current tokens.
    if (section.equalsIgnoreCase("workflowtokens"))
    {
     WfScriptManager.loadTokens();
  	 drset = SharedObjects.getTable("WorkflowTokens");
    }
	else if (section.equalsIgnoreCase("workflowscripts"))
	{
      drset = SharedObjects.getTable("WorkflowScripts");
	}
    else
    {
      if (section.equalsIgnoreCase("workflows"))
      {
        // Workflows and templates are listed through their list services, and the named result set
        // is taken from the service binder.
        serviceName = "GET_WORKFLOWS";
        rsetName = "Workflows";
      }
      else if (section.equalsIgnoreCase("workflowTemplates"))
      {
        serviceName = "GET_WF_TEMPLATES";
        rsetName = "WfTemplates";
      }


      DataBinder binder = new DataBinder();
      try
      {

        // The static executeService variant is used because this method has no task data; any
        // failure is rethrown with a localized message.
        CmuTaskActionData.executeService(serviceName, binder, ws, cxt);
      }
      catch (Exception e)
      {
        throw new ServiceException(LocaleUtils.encodeMessage("csCmuErrorRetrievingSectionItems",
            null), e);
      }

      drset = (DataResultSet)binder.getResultSet(rsetName);
    }
    return drset;
  }

  /**
  * Perform an action before doing an actual action.
  * @param actionName name of the action.
  * @param section that was selected.
  * @param items of the section.
  */
  public boolean doPreAction(String actionName, String section,
    DataResultSet items, Workspace ws, CmuTaskActionData taskData,
    ExecutionContext cxt)
  {
    // Always returns true; nothing is prepared before an action in these sections.
    return true;
  }

  /**
  * Do any post actions after an action has completed.
  * @param actionName name of the action.
  * @param section that was selected.
  * @param successSet <code>DataResultSet</code> containing the section items
  * that were processed successfully.
  */
  public boolean doPostAction(String actionName, String section,
    DataResultSet successSet, Workspace ws, CmuTaskActionData taskData,
    ExecutionContext cxt)
  {
    // Always returns true; no cleanup or follow-up runs after an action in these sections.
    return true;
  }

  /**
  * Import selected items specified by <code>item</code> from section specified by
  * <code>section</code> to the target system.
  */
  public boolean doImport(String section, String item,
      Workspace ws,
      CmuTaskActionData taskData,
      ExecutionContext cxt)
  {
    // isSuccess records a failed stage; the workflow path returns as soon as it turns false,
    // before the next service call.
    boolean isSuccess = true;

    boolean isOverwrite = false;
    String customSecGroup = null;
    try
    {
      // A missing option or metadata entry aborts the import of this item and returns false.
      isOverwrite = taskData.checkActionOption("isOverwrite");
      customSecGroup = taskData.getCurrentSectionMetadata("workflowSecurityGroup");
    }
    catch (DataException d)
    {
      taskData.error(d, "csCmuActionOptionNotFound");
      return false;
    }



    CmuSection cmuSection = CmuManager.getCmuSection(section);
    String sectionKey = cmuSection.getSectionItemPrimaryKey();
    if (section.equals("workflows"))
    {

      // For each step, these keys are copied from "stepName:key" entries in the exported binder by
      // addConditionalKeys.
      String[] conditionKeys = {"HasAdditionalExitCondition", "wfAdditionalExitCondition"};

      boolean wfExists = false;
      // This binder was stored by doExport and holds the Workflow and WorkflowSteps sets, plus an
      // optional WorkflowStepEvents set.
      DataBinder binder = taskData.getResultBinder(section + "_" + item);
      DataResultSet wfSet = (DataResultSet)binder.getResultSet("Workflow");
      if (wfSet == null)
      {
        taskData.error(null, LocaleUtils.encodeMessage("csCmuErrorSourceSetMissing",null, "Workflow"));
        return false;
      }
      try
      {
        int  keyIndex = ResultSetUtils.getIndexMustExist(wfSet, sectionKey);
        // findRow also positions wfSet on the matching row, which getCurrentRowProps reads below;
        // without a match the import fails.
        if (wfSet.findRow(keyIndex,item) == null)
        {
          taskData.error(null, LocaleUtils.encodeMessage("csCmuErrorSourceItemMissing",null, item));
          return false;
        }
      }
      catch (DataException d)
      {
        taskData.error(d, LocaleUtils.encodeMessage("csCmuSectionItemColumnNotFound", null, sectionKey));
        return false;
      }

      boolean isCriteria = false;
      Properties wfProps = wfSet.getCurrentRowProps();
      DataBinder wfBinder = new DataBinder();
      // The row properties are cloned so the putLocal and removeLocal calls below change only
      // wfBinder and leave wfSet untouched.
      wfBinder.setLocalData((Properties)wfProps.clone());
      DataBinder.mergeHashTables(wfBinder.getLocalData(), binder.getLocalData());
      // The source dWfID is dropped before ADD_WORKFLOW; the new ID is later read back from this
      // same binder as newID.
      wfBinder.removeLocal("dWfID");

      String type = wfBinder.getAllowMissing("dWfType");
      // Criteria and SubWorkflow types select DELETE_WORKFLOWCRITERIA when an existing copy must
      // be removed.
      if (type.equals("Criteria") || type.equals("SubWorkflow"))
      {
        isCriteria = true;
      }

      // check to see if workflow exists in target repository
      DataBinder infoBinder = new DataBinder();
      try
      {
        infoBinder.putLocal("dWfName", wfBinder.get("dWfName"));
        // A successful lookup by name means the workflow exists on the target, and infoBinder then
        // holds its status, ID and steps.
        taskData.executeService("GET_WORKFLOW",infoBinder,ws);
        wfExists = true;
      }
      catch (Exception e)
      {
        // A thrown lookup counts as "not found" only when the binder still gained a Workflow set;
        // otherwise the check itself failed and the import stops.
        if (infoBinder.getResultSet("Workflow") == null)
        {
          taskData.error(e, "csCmuErrorCheckingForPreviousVersion");
          return false;
          }
      }

      // if there is an in process workflow and overwrite is specified the workflow is not deleted
      boolean isActiveWf = false;

      // remove previous version if necessary
      if (wfExists)
      {
          // Outcomes for an existing workflow: without overwrite it is an error; with overwrite,
          // an INPROCESS workflow is kept and updated in place, and any other is deleted and then
          // re-added.
          String delService = (isCriteria) ? "DELETE_WORKFLOWCRITERIA" : "DELETE_WORKFLOW";
          if (isOverwrite)
          {
            String wfStatus = infoBinder.getAllowMissing("dWfStatus");
            if (wfStatus != null && wfStatus.equals("INPROCESS"))
            {
              isActiveWf = true;

              taskData.info(LocaleUtils.encodeMessage("csCmuSectionUpdatingItem",null, item));
            }
            else
            {
              try
              {
                taskData.info(LocaleUtils.encodeMessage("csCmuSectionDeletingItem",null, item));
                taskData.executeService(delService,infoBinder,ws);
              }
              catch (Exception e)
              {
                taskData.error(e, LocaleUtils.encodeMessage("csCmuUnableToRemoveItem",null,item));
                isSuccess = false;
              }
            }
          }
          else
          {
            taskData.error(null, LocaleUtils.encodeMessage("csCmuItemAlreadyExists",null, item));
            isSuccess = false;
          }
      }

      // A failed delete or a refused overwrite ends the import here, before ADD_WORKFLOW runs.
      if (!isSuccess)
      {
        return isSuccess;
      }

      // add workflow
      if (!isActiveWf) // update of an active wf is a special case, handled later
      {
        try
        {
          // if custom security group is specified, replace security group for 
          // workflow before importing. The custom security group is stored as a 
          // meta data property
          if (customSecGroup != null && customSecGroup.length() >0)
          {
            // The custom group is applied only on the add path, so an active workflow that is
            // updated in place keeps its current group.
            wfBinder.putLocal("dSecurityGroup", customSecGroup);
          }
          
          taskData.info(LocaleUtils.encodeMessage("csCmuSectionAddingItem",null, item));
          taskData.executeService("ADD_WORKFLOW",wfBinder,ws);
        }
        catch (Exception s)
        {
          taskData.error(s, LocaleUtils.encodeMessage("csCmuErrorImportingItem",null,item));
          isSuccess = false;
        }
      }
      
      if (!isSuccess)
      {
        return isSuccess;
      }
      String newID = null;
      try 
      {
        // add workflow steps
        if (isActiveWf)
        {
          // An active workflow keeps its existing ID; a re-added one takes the ID that
          // ADD_WORKFLOW placed in wfBinder.
          newID = infoBinder.get("dWfID");
        }
        else
        {
          newID = wfBinder.get("dWfID");
        }
        
        DataResultSet wfSteps = (DataResultSet)binder.getResultSet("WorkflowSteps");


        // special case handling for active wf
        // make sure number of steps is the same
        if (isActiveWf)
        {
          DataResultSet oldSteps = (DataResultSet)infoBinder.getResultSet("WorkflowSteps");
          // An in-place update needs the same step count and the same step names in row order; for
          // example, [contribution, review] against [contribution, approve] fails at the second
          // row.
          if (oldSteps.getNumRows() != wfSteps.getNumRows())
          {
            isSuccess = false;
          }

          // make sure step names are the same
          if (isSuccess)
          {
            String oldStepName = null;
            String newStepName = null;
            for (wfSteps.first(); wfSteps.isRowPresent(); wfSteps.next())
            {
              // Setting oldSteps to wfSteps' row index makes the name comparison positional rather
              // than a lookup by name.
              oldSteps.setCurrentRow(wfSteps.getCurrentRow());
              oldStepName = ResultSetUtils.getValue(oldSteps, "dWfStepName");
              newStepName = ResultSetUtils.getValue(wfSteps, "dWfStepName");
              if (!oldStepName.equals(newStepName))
              {
                isSuccess = false;
                break;
              }
            }
          }

          if (!isSuccess)
          {
            // After this error the step loop is skipped and the method returns false.
            taskData.error(null, LocaleUtils.encodeMessage("csCmuWorkflowActiveWfStepMismatch",null, item));
          }
        }

        if (isSuccess)
        {
          for (wfSteps.first(); wfSteps.isRowPresent(); wfSteps.next())
          {
            DataBinder wfStepBinder = new DataBinder();
            // Each step binder starts from the exported workflow's local data, with the step row
            // merged on top.
            wfStepBinder.setLocalData((Properties)binder.getLocalData().clone());
            Properties stepProps = wfSteps.getCurrentRowProps();
            DataBinder.mergeHashTables(wfStepBinder.getLocalData(), stepProps);
            // The source step ID is removed and the target workflow ID is set, so each step
            // attaches to the workflow on the target.
            wfStepBinder.removeLocal("dWfStepID");
            wfStepBinder.putLocal("dWfID", newID);

            String wfStepName = wfStepBinder.get("dWfStepName");

            // contribution step may have aliases, add them as well
            if (wfStepName.equals("contribution"))
            {
              // The contribution step is only edited, never added: its target dWfStepID is fetched
              // by calling GET_WORKFLOW with the new ID and name.
              DataBinder tmpBinder = new DataBinder();
              tmpBinder.putLocal("dWfID", newID);
              tmpBinder.putLocal("dWfName", wfBinder.get("dWfName"));

              taskData.executeService("GET_WORKFLOW", tmpBinder,ws);
              DataResultSet newSet = (DataResultSet)tmpBinder.getResultSet("WorkflowSteps");
              String newStepID = ResultSetUtils.findValue(newSet, "dWfStepName", "contribution", "dWfStepID");
              wfStepBinder.putLocal("dWfStepID", newStepID);
              String aliasStr = wfStepBinder.get("dAliases");
              // dAliases is paired as in calculateDependencies, and each name and type pair is
              // sent through its own ADD_WORKFLOWALIASES call.
              Vector v = StringUtils.parseArray(aliasStr, '\t', '^');
              int numAliases = v.size();
              for (int i = 0; i < numAliases; ++i)
              {
                wfStepBinder.putLocal("aliases", (String)v.elementAt(i));
                wfStepBinder.putLocal("dAliasType", (String)v.elementAt(++i));
                taskData.executeService("ADD_WORKFLOWALIASES", wfStepBinder, ws);
              }

              // empty script fields if they're not empty

              // don't import workflow step scripts 
              wfStepBinder.putLocal("wfEntryScript","");
              // All three script fields are blanked before the edit, so no source scripts are
              // carried onto the contribution step.
              wfStepBinder.putLocal("wfExitScript","");
              wfStepBinder.putLocal("wfUpdateScript","");
              taskData.executeService("EDIT_WORKFLOWSTEP",wfStepBinder,ws);
            }
            else
            {
              //Import step event scripts, if available
              boolean hasWfStepData = false;
              // Exported step events are matched by step name; findRow positions the set so that
              // row's properties can be merged in.
              DataResultSet wfEventSet = (DataResultSet)binder.getResultSet("WorkflowStepEvents");
              if (wfEventSet != null)
              {
                int evtIndex = ResultSetUtils.getIndexMustExist(wfEventSet, "dWfStepName");
                if (wfEventSet.findRow(evtIndex, wfStepName) == null)
                {
                  taskData.info(LocaleUtils.encodeMessage("csCmuWorkflowStepEventMissing",null, wfStepName));
                }
                else
                {
                  Properties wfStepEventProps = wfEventSet.getCurrentRowProps();
                  DataBinder.mergeHashTables(wfStepBinder.getLocalData(),wfStepEventProps);
                  hasWfStepData = true;
                }
              }

              // Without matching event data, the script fields are emptied so the step is saved
              // with no scripts.
              if (!hasWfStepData)
              {
                // remove wf step scripts when step event data is not 
                // available.
                wfStepBinder.putLocal("wfEntryScript","");
                wfStepBinder.putLocal("wfExitScript","");
                wfStepBinder.putLocal("wfUpdateScript","");
              }
              // The exported binder and the step binder go to WorkflowScriptUtils to exchange
              // script information for this step name.
              WorkflowScriptUtils.exchangeScriptStepInfo(wfStepName, binder, 
                  wfStepBinder, false, false);

              // This sets HasAdditionalExitCondition, wfAdditionalExitCondition and ConditionKeys
              // on the step binder before it is saved.
              addConditionalKeys(wfStepName, conditionKeys, binder, wfStepBinder);

              // keep the existing step ID for an active workflow
              if (isActiveWf)
              {
                // For an active workflow, dWfStepID is taken from the existing workflow's step of
                // the same name so the step is edited rather than duplicated.
                DataResultSet activeSteps = (DataResultSet)infoBinder.getResultSet("WorkflowSteps");
                wfStepBinder.putLocal("dWfStepID", ResultSetUtils.findValue(activeSteps, "dWfStepName", wfStepName, "dWfStepID"));
              }

              String service = (isActiveWf) ? "EDIT_WORKFLOWSTEP" : "ADD_WORKFLOWSTEP";
              taskData.executeService(service, wfStepBinder,ws);
            }
          }
        }
        }
        catch (Exception e)
        {
         // Any exception from the step stages is logged against the item, and the remaining steps
         // are not processed.
         taskData.error(e, LocaleUtils.encodeMessage("csCmuErrorImportingItem",null,item));
         isSuccess = false;
        }
      } 
      else 
      {
      // Tokens, templates and scripts share one flow: check whether the item exists, then add it,
      // edit it or refuse it.
      String infoService = "";
      String editService = "";
      String addService = "";

      DataBinder serviceBinder = new DataBinder();
      if  (section.equalsIgnoreCase("workflowtokens"))
      {
        editService = "EDIT_WORKFLOW_TOKEN";
        addService = "ADD_WORKFLOW_TOKEN";
        // A token's data is looked up first as a set inside a stored binder, then as a standalone
        // set, and its current row becomes the service input.
        DataResultSet itemSet = taskData.getResultSetFromBinder(section + "_" +  item);
        if (itemSet == null)
        {
          itemSet = taskData.getResultSet(section + "_" +  item);        
        }
        serviceBinder.setLocalData(itemSet.getCurrentRowProps());
      }
      else if (section.equalsIgnoreCase("workflowtemplates"))
      {
        infoService = "GET_WF_TEMPLATE";
        editService = "EDIT_WF_TEMPLATE";
        addService = "ADD_WF_TEMPLATE";
        // Templates and scripts reuse the exported binder directly as the service binder, so it
        // must still hold sectionKey.
        serviceBinder = taskData.getResultBinder(section + "_" + item);
      }
      else if (section.equalsIgnoreCase("workflowscripts"))
      {
        infoService = "GET_WORKFLOW_SCRIPT";
        editService = "EDIT_WORKFLOW_SCRIPT";
        addService = "ADD_WORKFLOW_SCRIPT";
        serviceBinder = taskData.getResultBinder(section + "_" + item);
      }

      boolean itemExists = true;
      if (section.equals("workflowtokens"))
      {
        try
        {
          // Tokens are checked against the reloaded WorkflowTokens table rather than through a GET
          // service, so infoService stays empty for them.
          WfScriptManager.loadTokens();
        }
        catch (ServiceException s)
        {
          taskData.error(s, LocaleUtils.encodeMessage("csCmuErrorImportingItem", null, item));
          return false;
        }

        DataResultSet tokenSet = addItemFromTable("WorkflowTokens", item);
        if (tokenSet.isEmpty())
        {
          itemExists = false;
        }
      }
      else
      {
        try
        {
          // A ServiceException from the info service means the item is absent, while a
          // DataException (sectionKey missing from the binder) aborts the import.
          DataBinder infoBinder = new DataBinder();
          infoBinder.putLocal(sectionKey, serviceBinder.get(sectionKey));
          taskData.executeService(infoService,infoBinder, ws);
        }
        catch (ServiceException s)
        {
          itemExists = false;
        }
        catch (DataException d)
        {
          taskData.error(d, "csCmuErrorExecutingService");
          return false;
        }
      }

      // Decision: the item exists without overwrite, so error; it exists with overwrite, so
      // editService runs; it does not exist, so addService runs.
      if (itemExists && !isOverwrite)
      {
        taskData.error(null, LocaleUtils.encodeMessage("csCmuItemAlreadyExists",null, item));
        isSuccess = false;
      }
      else
      {
        String service = (itemExists) ? editService : addService;
        String infoStr = (itemExists) ? "csCmuSectionUpdatingItem" : "csCmuSectionAddingItem";
        try
        {
          taskData.info(LocaleUtils.encodeMessage(infoStr,null, item));
          taskData.executeService(service,serviceBinder,ws);
        }
        catch (Exception e)
        {
          taskData.error(e, LocaleUtils.encodeMessage("csCmuErrorImportingItem",null,item));
          isSuccess = false;
        }
      }
    }

    return isSuccess;
  }

  /**
  * Export the item specified by <code>item</code> from section specified by
  * <code>section</code>.
  */
  public boolean doExport(String section, String item,
      Workspace ws,
      CmuTaskActionData taskData,
      ExecutionContext cxt)
  {
    boolean isSuccess = true;

    // Each branch stores its binder under section + "_" + item, the key that doImport and
    // calculateDependencies read back.
    CmuSection cmuSection = CmuManager.getCmuSection(section);
    String sectionKey = cmuSection.getSectionItemPrimaryKey();
    if (section.equals("workflows"))
    {
      DataBinder binder = new DataBinder();
      binder.putLocal(sectionKey, item);
      try
      {
        taskData.executeService("GET_WORKFLOW",binder, ws);
        String wfType = binder.get("dWfType");
        // For criteria and subworkflow types, the QcmuWfQuery columns are added to the Workflow
        // set and its rows merged by dWfID, so the import sees the criteria fields in the Workflow
        // row.
        if (wfType.equalsIgnoreCase("criteria") || wfType.equalsIgnoreCase("subworkflow"))
        {
          ResultSet rset = ws.createResultSet("QcmuWfQuery", binder);
          DataResultSet criteriaSet = new DataResultSet();
          criteriaSet.copy(rset);
          DataResultSet wfSet = (DataResultSet)binder.getResultSet("Workflow");
          wfSet.mergeFields(criteriaSet);
          wfSet.merge("dWfID", criteriaSet, false);
        }
        taskData.addResultBinder(section + "_" + item, binder);
      }
      catch (Exception s)
      {
        // A failure here returns false without logging an error on taskData.
        isSuccess = false;
      }
    } 
    else if (section.equals("workflowtokens"))
    {
      try
      {
        WfScriptManager.loadTokens();
      }
      catch (ServiceException s)
      {
        isSuccess = false;
        taskData.error(s, LocaleUtils.encodeMessage("csCmuErrorExportingItem", null, item));
      }

      if (isSuccess)
      {
        // tokenSet holds at most one row; an empty set means the token was not found and the
        // export returns false.
        DataResultSet tokenSet = addItemFromTable("WorkflowTokens", item);
        if (tokenSet.isEmpty())
        {
          isSuccess = false;
        }
        else
        {
          DataBinder binder = new DataBinder();
          // The set is named with the same key as the binder, which is the name doImport's
          // getResultSetFromBinder looks up.
          binder.addResultSet(section + "_" + item, tokenSet);
          taskData.addResultBinder(section + "_" + item, binder);
        }
      }
    }
    else
    {
      DataBinder serviceBinder = new DataBinder();
      serviceBinder.putLocal(sectionKey, item);
      String serviceName = "";

      DataResultSet wfSet = null;
      int index = -1;
      try
      {
        if (section.equals("workflowtemplates"))
        {
          serviceName = "GET_WF_TEMPLATE";

          // Templates are found by listing all of them and then locating the item's row; scripts
          // are read directly from the scripts file.
          DataBinder tmpBinder = new DataBinder();
          tmpBinder.putLocal(sectionKey, item);
          taskData.executeService("GET_WF_TEMPLATES", tmpBinder, ws);
          wfSet = (DataResultSet)tmpBinder.getResultSet("WfTemplates");
        }
        else if (section.equals("workflowscripts"))
        {
          serviceName = "GET_WORKFLOW_SCRIPT";
          DataBinder binder = WfScriptManager.readScriptsFile();
          wfSet = (DataResultSet)binder.getResultSet("WorkflowScripts");
        }
        // getIndexMustExist throws when the list lacks the sectionKey column, and that is reported
        // as an export error.
        index = ResultSetUtils.getIndexMustExist(wfSet, sectionKey);
      }
      catch (Exception e)
      {
        taskData.error(e, LocaleUtils.encodeMessage("csCmuErrorExportingItem", null, item));
        return false;
      }
      if (wfSet == null)
      {
        taskData.error(null, LocaleUtils.encodeMessage("csCmuErrorExportingItem", null, item));
        return false;
      }

      // findRow positions wfSet on the item's row, and the merge below reads that row's
      // properties.
      if (wfSet.findRow(index, item) == null)
      {
        taskData.error(null, LocaleUtils.encodeMessage("csCmuErrorExportingItem", null, item));
        return false;
      }

      // Merging the row into serviceBinder gives the GET service the full row as input, and the
      // stored binder keeps those values.
      DataBinder.mergeHashTables(serviceBinder.getLocalData(), wfSet.getCurrentRowProps());

      try
      {
        taskData.executeService(serviceName, serviceBinder, ws);
        taskData.addResultBinder(section + "_" + item, serviceBinder);
      }
      catch (Exception s1)
      {
        isSuccess = false;
        taskData.error(s1, LocaleUtils.encodeMessage("csCmuErrorExportingItem", null, item));
      }
    }
    return isSuccess;
  }

  /**
   * Copies the shared table's column layout plus at most one row whose first column equals item;
   * when nothing matches, the result is an empty set with the same fields.
   */
  public static DataResultSet addItemFromTable(String table, String item)
  {
    DataResultSet drset = new DataResultSet();
    DataResultSet wfSet = SharedObjects.getTable(table);

    drset.copyFieldInfo(wfSet);
    Vector values = wfSet.findRow(0, item);
    if (values != null)
    {
      drset.addRow(values);
    }

    return drset;
  }


	/**
	 * For each key, reads the local value "stepName:key" from fromBinder, defaulting to empty, and
	 * writes it under the plain key in toBinder; with step "review", for example, it reads
	 * "review:HasAdditionalExitCondition" and sets ConditionKeys to
	 * "HasAdditionalExitCondition,wfAdditionalExitCondition".
	 */
	public static void addConditionalKeys(String stepName, String[] keys, DataBinder fromBinder, DataBinder toBinder)
	{
      String keyStr = "";
      for (int i = 0; i < keys.length; ++i)
      {
        if (i != 0)
        {
          keyStr += ",";
        }

        keyStr += keys[i];

        String lookup = stepName + ":" + keys[i];
        String val = fromBinder.getLocal(lookup);
        if (val == null)
        {
          val = "";
        }


        toBinder.putLocal(keys[i], val);
      }

      toBinder.putLocal("ConditionKeys", keyStr);
    }


    /**
     * Ignores its argument and returns a fixed release-info string that embeds the revision
     * keyword value.
     */
    public static Object idcVersionInfo(Object arg)
    {
          final String vi = "$Rev: 95780 $";
          return "releaseInfo=dev,releaseRevision=" + vi;
    }
}
