/*
 * Collects one workflow task's data into a serializable holder. It keeps a name-keyed map of
 * TaskAttribute objects, an ordered list of names for display columns, wrapped attachments, system
 * action names and optional comments. Each Task-taking constructor first runs the no-arg
 * constructor, which creates the map, then fills the map in one of three ways: a fixed set of
 * system fields, the fields named by column definitions, or the fields named by user preferences.
 * Payload values chosen by XPath are added afterwards through updateTaskPayloadAttributes, which
 * reads the payload element captured at construction or stored under "PAYLOAD". Callers then read
 * or change values by name, serialize the payload to text, check whether release is offered, or
 * parse a document id from the first attachment's URI.
 */
package oracle.imaging.axf.servicemodules.bpel.workflow;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import oracle.bpel.services.workflow.task.model.ActionType;
import oracle.bpel.services.workflow.task.model.AttachmentType;
import oracle.bpel.services.workflow.task.model.Task;
import oracle.bpel.services.workflow.user.model.ColumnType;
import oracle.bpel.services.workflow.user.model.UserPreferenceType;
import oracle.bpel.services.workflow.user.model.UserPreferences;
import oracle.imaging.axf.AxfServiceLocator;
import oracle.imaging.axf.dmslogging.AxfTimingLogPoint;
import oracle.imaging.axf.resources.AxfException;
import oracle.imaging.axf.service.AxfConfigurationService;
import oracle.imaging.axf.servicemodules.bpel.workflow.util.BpelUtility;
import oracle.imaging.axf.xml.AxfXmlNamespaceContextFactory;

import org.w3c.dom.Element;

/**
 * This class contains task and its attribute information.
 */
public class TaskInfo implements Serializable
{
  //Prefix of the user preference names holding inbox columns
  private String BPELUSERCOLUMNCONSTANT = "usrPrfinboxCol";
  /**
   * Shared logger, written to when an XPath expression fails to evaluate and when getDocumentId
   * finds no document id key in the attachment URI.
   */
  private static final Logger logger = Logger.getLogger("oracle.imaging.axf");
  /**
   * Query key that getDocumentId searches for in the first attachment's URI; indexOf is used, so
   * the match is exact and case-sensitive.
   */
  private final static String DOCUMENT_ID_URL_KEY = "DocumentId";

  //The task ID
  protected String taskID;

  //The payload
  protected Element payload;

  //A map of names to TaskAttributes
  protected TaskPayloadMap<String,TaskAttribute> taskAttributes;

  //The task attachments
  protected ArrayList<TaskAttachmentAttribute> attachments =
    new ArrayList<TaskAttachmentAttribute>();

  /**
   * Attribute names in display order, kept apart from the map so that the map need not keep any
   * order. Only the column and preference constructors fill it; the single-Task constructor and
   * the initialize methods leave it as it was. getTaskAttributeNames returns this same live list,
   * and toString tests it for TASKNUMBER.
   */
  protected ArrayList<String> sortedAttribute = new ArrayList<String>();

  //The task comments
  protected ArrayList<TaskComment> taskComments;

  //The task system actions
  protected ArrayList<String> actions = new ArrayList<String>();
  
  //The configuration service
  private AxfConfigurationService confSvc;

  /**
   * A locator instance is created on every construction, while the configuration service itself is
   * fetched through the static accessor on the next lines.
   */
  private AxfServiceLocator svcLocator;

  /**
   * This is the default Constructor and it sets the AXF configuration service and create a 
   * collection of tasks attribute
   * 
   */
  public TaskInfo() {
    // Log point opened with true here and ended by exit() below; every other constructor runs this
    // one first, so each construction records this step as well as its own.
    AxfTimingLogPoint logPoint = new AxfTimingLogPoint(true);
    svcLocator = new AxfServiceLocator();
    confSvc = AxfServiceLocator.getConfigurationService();
    // The map is built with a reference to this instance. It must exist before any initializer
    // runs, because all of them put into it; the other constructors get it through this().
    taskAttributes = new TaskPayloadMap<String,TaskAttribute>(this);
    logPoint.exit();
  } 


  /**
   * This constructor accepts the Task object as parameter, which contains
   * all the available information about a particular task. All the 
   * information is put up into some collection such that it becomes
   * easy to render it or to get values from it.
   * 
   * @params task
   * @throws AxfException
   * @see Task
   */
  protected TaskInfo(Task task) throws AxfException
  { 
    // Runs the no-arg constructor so that taskAttributes exists before any system attribute is
    // stored.
    this();
    AxfTimingLogPoint logPoint = new AxfTimingLogPoint(true);
    // Stores the fixed set of system fields, such as TASKID, TASKNUMBER, TITLE and OUTCOME, plus
    // PAYLOAD when the task has one and ATTACHMENTS. No column list is involved, so
    // sortedAttribute stays empty on this path.
    initializeSystemAttributes(task);
    // Wraps each task attachment in a TaskAttachmentAttribute, in the order the Task lists them;
    // getDocumentId later reads the first one.
    updateAttachment(task);
    // Copies the action names, so isTaskReleaseable and getActions work without keeping the Task.
    addSystemActions(task);
    logPoint.exit();
  }

  /**
   * This method updates the task payload attributes
   * 
   * @params List<TaskPayloadAttribute>
   * @throws AxfException
   */
  public void updateTaskPayloadAttributes
    (List<TaskPayloadAttribute> attr) throws AxfException{
      AxfTimingLogPoint logPoint = new AxfTimingLogPoint (false);
      // A null list is ignored. An empty list still reaches initializePayloadAttributes and adds
      // nothing.
      if(attr != null)
      {
        // Evaluates each XPath against the payload and puts the attribute into the map under its
        // own name, replacing any entry with the same name. On the first failing expression it
        // throws AxfException; attributes earlier in the list stay stored.
        initializePayloadAttributes(attr);
      }      
      logPoint.exit();
  }
  
  /**
   * This method is a overloaded constructor
   * 
   * @params task
   * @params allColumns
   * @throws AxfException
   */
  protected TaskInfo(Task task, List<ColumnType> allColumns)
    throws AxfException
  {
    this();
    AxfTimingLogPoint logPoint = new AxfTimingLogPoint
      (false);
    // Builds attributes only for the given columns. It appends their resolved names to
    // sortedAttribute in column order and skips names already present.
    initializeSystemAttributes(task,allColumns);    
    updateAttachment(task);
    addSystemActions(task);
    logPoint.exit();
  }

  /**
   * This method is also a overloaded constructor
   * 
   * @params task
   * @params preference
   * @throws AxfException 
   */
  protected TaskInfo(Task task, UserPreferences preference)
    throws AxfException {
    this();
    AxfTimingLogPoint logPoint = new AxfTimingLogPoint(false);
    //Setting task ID
    this.taskID = task.getSystemAttributes().getTaskId();
    
    // With no payload the field stays null, and getPayload can then fall back only to a "PAYLOAD"
    // map entry, which this path never creates.
    if( task.getPayload() != null )
    {
     this.payload = task.getPayloadAsElement();
    }    
    
    //Getting the attachments from task attributes
    updateAttachment(task);
    
    //Adding the system Actions
    addSystemActions(task);
    
    // With no preferences object the constructor returns before any attribute is stored, leaving
    // the map and sortedAttribute empty while attachments and actions are already filled.
    if(preference == null)
    {
     return;
    }
    
    //Getting user prefernce as List
    List prefList = preference.getUserPreference();
    List<String> columns = null;    
    // A non-empty preference list picks the columns from the preferences. An empty list falls
    // through to the nine default columns in the else branch.
    if(prefList.size()>0){
      columns = new ArrayList<String>();
    for( int k=0; k<prefList.size(); k++ )
    {
      UserPreferenceType pref = (UserPreferenceType)prefList.get(k);
      String name = pref.getName();
      int colOrder = 0;
      String attrName = null;
      // Only preferences whose name contains the prefix are treated as inbox columns; all others
      // are passed over without effect.
      if(name.contains(this.BPELUSERCOLUMNCONSTANT))
      {
        //get the display order
        try {
        // The text after the prefix is parsed as the column order; for example, "usrPrfinboxCol3"
        // gives 3. If that text is not a number, NumberFormatException jumps to the catch before
        // attrName is read, so that preference adds no column. Columns are appended in the order
        // the preference list holds them.
        colOrder =
          Integer.parseInt(name.substring(
            this.BPELUSERCOLUMNCONSTANT.length()));
        //get the attribute name
        attrName =
          BpelUtility.getTaskAttribute(pref.getValue());
        //add to the attribute list
        if(attrName != null) columns.add(attrName);
        // initializeAttributes also returns on a null name, so this check only saves the call.
        if(attrName != null)
        {
        // The resolved name is also passed as the display name. For the fixed system fields,
        // initializeAttributes ignores it and uses its own label.
        initializeAttributes(attrName,attrName,task);
        }
      } catch (Exception e) {
          // Any exception while parsing, resolving or initializing drops only this preference, and
          // the loop goes on with the next one. One example is a NullPointerException when the
          // task lacks the updatedBy or fromUser sub-object.
          colOrder = 0;
      }
      
      }      
    }
    }
    else
    {
      // Used when the preference list is empty: task number, title, priority, assigned user,
      // assigned group, state, create date, expired date and outcome, in that order, which becomes
      // the display order.
      columns = new ArrayList<String>();
      columns.add("TASKNUMBER");
      // The display name given here has no effect, because TASKNUMBER and the other system fields
      // get fixed labels inside initializeAttributes.
      initializeAttributes("TASKNUMBER",
                           "Task Number",task);
      
      columns.add("TITLE");
      initializeAttributes("TITLE",
                           "Title",task);
      
      columns.add("PRIORITY");
      initializeAttributes("PRIORITY",
                           "Priority",task);
  
      columns.add("ASSIGNEDUSER");
      initializeAttributes("ASSIGNEDUSER",
                           "Assigned User",task);
      
      columns.add("ASSIGNEDGROUP");
      initializeAttributes("ASSIGNEDGROUP",
                           "Assigned Group",task);
      
      columns.add("STATE");
      initializeAttributes("STATE",
                           "State",task);
      
      columns.add("CREATEDATE");
      initializeAttributes("CREATEDATE",
                           "Create Date",task);
      
      columns.add("EXPIREDDATE");
      initializeAttributes("EXPIREDDATE",
                           "Expired Date",task);
      
      columns.add("OUTCOME");
      initializeAttributes("OUTCOME",
                           "Outcome",task);
      
    }
    // sortedAttribute starts empty on this path, so afterwards it equals columns. Repeated
    // preference columns are kept here, unlike the column constructor, which skips names it
    // already has.
    this.sortedAttribute.addAll(columns);
    // Shrinks the backing array to the number of columns, since the list is not added to again
    // after construction.
    this.sortedAttribute.trimToSize();    
    logPoint.exit();
  }
  
  /**
   * This method updates the task attachment attributes
   * 
   * @params task
   */
  private void updateAttachment(Task task)
  {
    AxfTimingLogPoint logPoint = new AxfTimingLogPoint (false);
    // size() is called directly, so the Task must return a non-null list; each element is cast to
    // AttachmentType.
    List attch = task.getAttachment();
    this.attachments.clear();
    for(int i=0; i< attch.size(); i++)
    {
      AttachmentType attachmentType = (AttachmentType)attch.get(i);
      this.attachments.add(new TaskAttachmentAttribute(attachmentType));
    }
    logPoint.exit();
  }
  
  /**
   * This method intializes all the basic and system attributes 
   * 
   * @params task
   * @params cols
   */
  private void initializeSystemAttributes
    ( Task task, List<ColumnType> cols )
  {    
    AxfTimingLogPoint logPoint = new AxfTimingLogPoint 
    (false);
    //Setting task ID
    this.taskID = task.getSystemAttributes().getTaskId();
    
    if( task.getPayload() != null  )
    {
      this.payload = task.getPayloadAsElement();
    }
    
    //Initializing regular attributes from task attributes    
    String displayName = "";
    String attrName = null;
    for( ColumnType col : cols)
    {
      //get ColumnType
      //get display name, if no display name
      //then assign column Name as display name
      displayName = col.getDisplayName();
      // A null or empty display name falls back to the raw column name, taken before BpelUtility
      // resolves it. For example, a TEXTATTRIBUTE1 column without a display name is labelled with
      // its own column name; system fields keep their fixed labels either way.
      if( displayName == null || displayName.length() == 0 )
      {
        displayName = col.getColumnName();
      }
      
      attrName = col.getColumnName();
      // Turns the column name into the key that initializeAttributes compares against. A null
      // result makes initializeAttributes do nothing and also keeps the name out of
      // sortedAttribute.
      attrName = BpelUtility.getTaskAttribute(attrName);
        
      //intialize attributes
      initializeAttributes(attrName,displayName,task);
      // The contains test keeps repeated columns out of the list. A repeat still reaches
      // initializeAttributes, so the later column's display name replaces the earlier entry. Each
      // test is linear, so n columns cost O(n²) comparisons.
      if( attrName != null && !this.sortedAttribute.contains(attrName) )
      {
        this.sortedAttribute.add(attrName);
      }
    } 
    
    //Getting the attachments from task attributes
    List attch = task.getAttachment();

    for(int i=0; i< attch.size(); i++)
    {
      AttachmentType attachmentType = (AttachmentType)attch.get(i);
      this.attachments.add(new TaskAttachmentAttribute(attachmentType));
    }
    logPoint.exit();
  }

  /**
   * 
   * This method will inititialize task attributes for given
   * List of attributes
   */
  protected void initializeTaskAttributes(Task task, List<TaskAttribute> attributes){
    AxfTimingLogPoint logPoint = new AxfTimingLogPoint (true);
    //Setting task ID
    this.taskID = task.getSystemAttributes().getTaskId();
    
    if( task.getPayload() != null )
    {
     this.payload = task.getPayloadAsElement();
    }
    Iterator itr = attributes.iterator();
    
    while (itr.hasNext()){
      TaskAttribute attr = (TaskAttribute)itr.next();
      // Only the name of each given TaskAttribute is used. Its value is read again from the Task,
      // and the name also serves as the display name; names the chain does not know add nothing.
      initializeAttributes(attr.getName(),attr.getName(),task);
    }
    logPoint.exit();
  }
  
  /**
   * 
   * This method will inititialize task attributes for given
   * List of attributes
   */
  protected void initializeTaskAttributeNames(Task task, List<String> attributeslist){
    AxfTimingLogPoint logPoint = new AxfTimingLogPoint (true);
    // Removes every entry first, including PAYLOAD, ATTACHMENTS and any XPath attributes, so the
    // map ends up holding only the listed names. sortedAttribute, attachments and actions are left
    // unchanged.
    taskAttributes.clear();
    //Setting task ID
    this.taskID = task.getSystemAttributes().getTaskId();
    
    if( task.getPayload() != null )
    {
     this.payload = task.getPayloadAsElement();
    }
    Iterator itr = attributeslist.iterator();
    
    while (itr.hasNext()){
      String strAttr = (String)itr.next();
      // Each string serves as both key and display name; unrecognized strings are skipped by the
      // chain.
      initializeAttributes(strAttr,strAttr,task);
    }
    logPoint.exit();
  }
  
  /**
   * This method initializes the attributes of a task
   * 
   * @params attrName
   * @params displayName
   * @params task
   */
  private void initializeAttributes
    (String attrName,  String displayName, Task task)
  {
    AxfTimingLogPoint logPoint = new AxfTimingLogPoint 
    (false);
    // A name that could not be resolved arrives as null, and the method then stores nothing.
    if( attrName == null  )
    {
      return;
    }
    //Creating attributes depending on attribute Name
    if(attrName.equals("TASKNUMBER"))
    {
      // Each branch maps one recognized name to one Task getter, and a name outside the chain
      // stores nothing. Matching uses equals, so it is exact and case-sensitive. The system fields
      // down to ACTIONS get fixed labels and ignore displayName.
      taskAttributes.put(attrName,new TaskAttribute
                  (attrName,"Task Number",
                   task.getSystemAttributes().getTaskNumber()));

    }
    else if(attrName.equals("CREATEDATE"))
    {
      taskAttributes.put(attrName,new TaskAttribute
                  (attrName,"Create Date",
                   task.getSystemAttributes().getCreatedDate()));
    }
    else if(attrName.equals("STARTDATE"))
    {
      taskAttributes.put(attrName,new TaskAttribute
                  (attrName,"Start Date",
                   task.getStartDate()));
    }
    else if(attrName.equals("EXPIREDDATE"))
    {
      taskAttributes.put(attrName,new TaskAttribute
                  (attrName,"Expired Date",
                   task.getSystemAttributes().getExpirationDate()));
    }
    else if(attrName.equals("UPDATEDATE"))
    {
      taskAttributes.put(attrName,new TaskAttribute
                  (attrName,"Updated Date",
                   task.getSystemAttributes().getUpdatedDate()));
    }
    else if(attrName.equals("UPDATEDBY"))
    {
      // getUpdatedBy() is dereferenced, so a task without that sub-object throws
      // NullPointerException here. Only the preference constructor catches it, per column.
      taskAttributes.put(attrName,new TaskAttribute
                  (attrName,"Updated By",
                   task.getSystemAttributes().getUpdatedBy().getId()));
    }
    else if(attrName.equals("DUEDATE"))
    {
      taskAttributes.put(attrName,new TaskAttribute
                  (attrName,"Due Date",
                   task.getDueDate()));
    }
    else if(attrName.equals("ENDDATE"))
    {
      taskAttributes.put(attrName,new TaskAttribute
                  (attrName,"End Date",
                   task.getSystemAttributes().getEndDate()));
    }
    else if(attrName.equals("ACQUIREDBY"))
    {
      taskAttributes.put(attrName,new TaskAttribute
                  (attrName,"Acquired By",
                   task.getSystemAttributes().getAcquiredBy()));
    }
    else if(attrName.equals("TASKDEFINITIONNAME"))
    {
      taskAttributes.put(attrName,new TaskAttribute
                  (attrName,"Task Definition Name",
                   task.getSystemAttributes().getTaskDefinitionName()));
    }
    else if(attrName.equals("STATE"))
    {
      taskAttributes.put(attrName,new TaskAttribute
                  (attrName,"State",
                   task.getSystemAttributes().getState()));
    }
    else if(attrName.equals("PRIORITY"))
    {
      taskAttributes.put(attrName,new TaskAttribute
                  (attrName,"Priority",
                   task.getPriority()));
    }
    else if(attrName.equals("OUTCOME"))
    {
      taskAttributes.put(attrName,new TaskAttribute
                  (attrName,"Outcome",
                   task.getSystemAttributes().getOutcome()));
    }
    else if(attrName.equals("TITLE"))
    {
      taskAttributes.put(attrName,new TaskAttribute
                  (attrName,"Title",
                   task.getTitle()));
    }
    else if(attrName.equals("CREATOR"))
    {
      taskAttributes.put(attrName,new TaskAttribute
                  (attrName,"Creator",
                   task.getCreator()));
    }
    else if(attrName.equals("ASSIGNEDDATE"))
    {
      taskAttributes.put(attrName,new TaskAttribute
                  (attrName,"Assigned Date",
                   task.getSystemAttributes().getAssignedDate()));
    }
    else if(attrName.equals("ASSIGNEDUSER"))
    {
      // Stores the assignee list object as the Task returns it, not a formatted string; the same
      // holds for ASSIGNEES, ASSIGNEDGROUP and APPROVERS.
      taskAttributes.put(attrName,new TaskAttribute
                  (attrName,"Assigned User",
                   task.getSystemAttributes().getAssigneeUsers()));
    }
    else if(attrName.equals("ASSIGNEES"))
    {
      taskAttributes.put(attrName,new TaskAttribute
                  (attrName,"Assignees",
                   task.getSystemAttributes().getAssignees()));
    }
    else if(attrName.equals("ASSIGNEDGROUP"))
    {
      taskAttributes.put(attrName,new TaskAttribute
                  (attrName,"Assigned Group",
                   task.getSystemAttributes().getAssigneeGroups()));
    }
    else if(attrName.equals("FROMUSER"))
    {
      // Like UPDATEDBY, this calls getId() on the fromUser sub-object and throws if it is missing.
      taskAttributes.put(attrName,new TaskAttribute
                  (attrName,"From User",
                   task.getSystemAttributes().getFromUser().getId()));
    }
    else if(attrName.equals("OWNERUSER"))
    {
      taskAttributes.put(attrName,new TaskAttribute
                  (attrName,"Owner User",
                   task.getOwnerUser()));
    }
    else if(attrName.equals("OWNERROLE"))
    {
      taskAttributes.put(attrName,new TaskAttribute
                  (attrName,"Owner Role",
                   task.getOwnerRole()));
    }
    else if(attrName.equals("OWNERGROUP"))
    {
      taskAttributes.put(attrName,new TaskAttribute
                  (attrName,"Owner Group",
                   task.getOwnerGroup()));
    }
    else if(attrName.equals("APPROVERS"))
    {
      taskAttributes.put(attrName,new TaskAttribute
                  (attrName,"Approvers",
                   task.getSystemAttributes().getApprovers()));
    }  
    else if(attrName.equals("COLUMN_COMPSITE_VER"))
    {
      // This value and the other composite values below come from the task's getSca() object; the
      // key is used as spelled.
      taskAttributes.put(attrName,new TaskAttribute
                  (attrName,"Composite Version",
                   task.getSca().getCompositeVersion()));
    }
    else if(attrName.equals("COLUMN_PERCENTAGE_COMP"))
    {
      taskAttributes.put(attrName,new TaskAttribute
                  (attrName,"Percentage Complete",
                   task.getPercentageComplete()));
    }
    else if(attrName.equals("COMPOSITE"))
    {
      taskAttributes.put(attrName,new TaskAttribute
                  (attrName,"Composite",
                   task.getSca().getCompositeName()));
    }
    else if(attrName.equals("COMPOSITE_DISTINGUISHED_NAME"))
    {
      taskAttributes.put(attrName,new TaskAttribute
                  (attrName,"Composite Distinguished Name",
                   task.getSca().getCompositeDN()));
    }
    else if(attrName.equals("TASK_DISPLAY_URL"))
    {
      taskAttributes.put(attrName,new TaskAttribute
                  (attrName,"Task Display URL",
                   task.getTaskDisplayUrl()));
    }
    else if(attrName.equals("TASK_NAMESPACE"))
    {
      taskAttributes.put(attrName,new TaskAttribute
                  (attrName,"Task Namespace",
                   task.getSystemAttributes().getTaskNamespace()));
    }
    else if(attrName.equals("APPLICATION_CONTEXT"))
    {
      taskAttributes.put(attrName,new TaskAttribute
                  (attrName,"Application Context",
                   task.getApplicationContext()));
    }
    else if(attrName.equals("IDENTIFIER"))
    {
      taskAttributes.put(attrName,new TaskAttribute
                  (attrName,"Identifier",
                   task.getIdentificationKey()));
    }
    else if(attrName.equals("CATEGORY"))
    {
      taskAttributes.put(attrName,new TaskAttribute
                  (attrName,"Category",
                   task.getCategory()));
    }
    else if(attrName.equals("DOMAIN"))
    {
      taskAttributes.put(attrName,new TaskAttribute
                  (attrName,"Domain",
                   task.getSca().getApplicationName()));
    }
    else if(attrName.equals("ORIGINALASSIGNEEUSER"))
    {
      taskAttributes.put(attrName,new TaskAttribute
                  (attrName,"Original Assignee User",
                   task.getSystemAttributes().getOriginalAssigneeUser()));
    }
    else if(attrName.equals("COMPONENT"))
    {
      taskAttributes.put(attrName,new TaskAttribute
                  (attrName,"Component",
                   task.getSca().getComponentName()));
    }
    else if(attrName.equals("ACTIONS"))
    {
      // Stores the raw system action list, whereas the actions field keeps only the action names.
      taskAttributes.put(attrName,new TaskAttribute
                  (attrName,"Actions",
                   task.getSystemAttributes().getSystemActions()));
    }
    else if(attrName.equals("TEXTATTRIBUTE1"))
    {
      // From here on, the generic text, number, date, URL and form slots use the caller's
      // displayName as their label, because the code gives them no fixed label of their own.
      taskAttributes.put(attrName,new TaskAttribute
                  (attrName,displayName,
                   task.getSystemMessageAttributes().getTextAttribute1()));
    }
    else if(attrName.equals("TEXTATTRIBUTE2"))
    {
      taskAttributes.put(attrName,new TaskAttribute
                  (attrName,displayName,
                   task.getSystemMessageAttributes().getTextAttribute2()));
    }
    else if(attrName.equals("TEXTATTRIBUTE3"))
    {
      taskAttributes.put(attrName,new TaskAttribute
                  (attrName,displayName,
                   task.getSystemMessageAttributes().getTextAttribute3()));
    }
    else if(attrName.equals("TEXTATTRIBUTE4"))
    {
      taskAttributes.put(attrName,new TaskAttribute
                  (attrName,displayName,
                   task.getSystemMessageAttributes().getTextAttribute4()));
    }
    else if(attrName.equals("TEXTATTRIBUTE5"))
    {
      taskAttributes.put(attrName,new TaskAttribute
                  (attrName,displayName,
                   task.getSystemMessageAttributes().getTextAttribute5()));
    }
    else if(attrName.equals("TEXTATTRIBUTE6"))
    {
      taskAttributes.put(attrName,new TaskAttribute
                  (attrName,displayName,
                   task.getSystemMessageAttributes().getTextAttribute6()));
    }
    else if(attrName.equals("TEXTATTRIBUTE7"))
    {
      taskAttributes.put(attrName,new TaskAttribute
                  (attrName,displayName,
                   task.getSystemMessageAttributes().getTextAttribute7()));
    }
    else if(attrName.equals("TEXTATTRIBUTE8"))
    {
      taskAttributes.put(attrName,new TaskAttribute
                  (attrName,displayName,
                   task.getSystemMessageAttributes().getTextAttribute8()));
    }
    else if(attrName.equals("TEXTATTRIBUTE9"))
    {
      taskAttributes.put(attrName,new TaskAttribute
                  (attrName,displayName,
                   task.getSystemMessageAttributes().getTextAttribute9()));
    }
    else if(attrName.equals("TEXTATTRIBUTE10"))
    {
      taskAttributes.put(attrName,new TaskAttribute
                  (attrName,displayName,
                   task.getSystemMessageAttributes().getTextAttribute10()));
    }
    else if(attrName.equals("NUMBERATTRIBUTE1"))
    {
      taskAttributes.put(attrName,new TaskAttribute
                  (attrName,displayName,
                   task.getSystemMessageAttributes().getNumberAttribute1()));
    }
    else if(attrName.equals("NUMBERATTRIBUTE2"))
    {
      taskAttributes.put(attrName,new TaskAttribute
                  (attrName,displayName,
                   task.getSystemMessageAttributes().getNumberAttribute2()));
    }
    else if(attrName.equals("NUMBERATTRIBUTE3"))
    {
      taskAttributes.put(attrName,new TaskAttribute
                  (attrName,displayName,
                   task.getSystemMessageAttributes().getNumberAttribute3()));
    }
    else if(attrName.equals("NUMBERATTRIBUTE4"))
    {
      taskAttributes.put(attrName,new TaskAttribute
                  (attrName,displayName,
                   task.getSystemMessageAttributes().getNumberAttribute4()));
    }
    else if(attrName.equals("NUMBERATTRIBUTE5"))
    {
      taskAttributes.put(attrName,new TaskAttribute
                  (attrName,displayName,
                   task.getSystemMessageAttributes().getNumberAttribute5()));
    }
    else if(attrName.equals("DATEATTRIBUTE1"))
    {
      taskAttributes.put(attrName,new TaskAttribute
                  (attrName,displayName,
                   task.getSystemMessageAttributes().getDateAttribute1()));
    }
    else if(attrName.equals("DATEATTRIBUTE2"))
    {
      taskAttributes.put(attrName,new TaskAttribute
                  (attrName,displayName,
                   task.getSystemMessageAttributes().getDateAttribute2()));
    }
    else if(attrName.equals("DATEATTRIBUTE3"))
    {
      taskAttributes.put(attrName,new TaskAttribute
                  (attrName,displayName,
                   task.getSystemMessageAttributes().getDateAttribute3()));
    }
    else if(attrName.equals("DATEATTRIBUTE4"))
    {
      taskAttributes.put(attrName,new TaskAttribute
                  (attrName,displayName,
                   task.getSystemMessageAttributes().getDateAttribute4()));
    }
    else if(attrName.equals("DATEATTRIBUTE5"))
    {
      taskAttributes.put(attrName,new TaskAttribute
                  (attrName,displayName,
                   task.getSystemMessageAttributes().getDateAttribute5()));
    }
    else if(attrName.equals("URLATTRIBUTE1"))
    {
      taskAttributes.put(attrName,new TaskAttribute
                  (attrName,displayName,
                   task.getSystemMessageAttributes().getUrlAttribute1()));
    }
    else if(attrName.equals("URLATTRIBUTE2"))
    {
      taskAttributes.put(attrName,new TaskAttribute
                  (attrName,displayName,
                   task.getSystemMessageAttributes().getUrlAttribute2()));
    }
    else if(attrName.equals("URLATTRIBUTE3"))
    {
      taskAttributes.put(attrName,new TaskAttribute
                  (attrName,displayName,
                   task.getSystemMessageAttributes().getUrlAttribute3()));
    }
    else if(attrName.equals("URLATTRIBUTE4"))
    {
      taskAttributes.put(attrName,new TaskAttribute
                  (attrName,displayName,
                   task.getSystemMessageAttributes().getUrlAttribute4()));
    }
    else if(attrName.equals("URLATTRIBUTE5"))
    {
      taskAttributes.put(attrName,new TaskAttribute
                  (attrName,displayName,
                   task.getSystemMessageAttributes().getUrlAttribute5()));
    }
    else if(attrName.equals("FORMATTRIBUTE1"))
    {
      taskAttributes.put(attrName,new TaskAttribute
                  (attrName,displayName,
                   task.getSystemMessageAttributes().getFormAttribute1()));
    }
    else if(attrName.equals("FORMATTRIBUTE2"))
    {
      taskAttributes.put(attrName,new TaskAttribute
                  (attrName,displayName,
                   task.getSystemMessageAttributes().getFormAttribute2()));
    }
    else if(attrName.equals("FORMATTRIBUTE3"))
    {
      taskAttributes.put(attrName,new TaskAttribute
                  (attrName,displayName,
                   task.getSystemMessageAttributes().getFormAttribute3()));
    }
    else if(attrName.equals("FORMATTRIBUTE4"))
    {
      taskAttributes.put(attrName,new TaskAttribute
                  (attrName,displayName,
                   task.getSystemMessageAttributes().getFormAttribute4()));
    }
    else if(attrName.equals("FORMATTRIBUTE5"))
    {
      taskAttributes.put(attrName,new TaskAttribute
                  (attrName,displayName,
                   task.getSystemMessageAttributes().getFormAttribute5()));
    }
    logPoint.exit();
  }

  /**
   * This method will intialize all the system attributes.
   * 
   * @params task
   */
  private void initializeSystemAttributes(Task task)
  {
    AxfTimingLogPoint logPoint = new AxfTimingLogPoint
      (false);
    //Setting task ID
    this.taskID = task.getSystemAttributes().getTaskId();

    if( task.getPayload() != null  )
    {
      this.payload = task.getPayloadAsElement();
    }
    
    //intialize attributes
    this.taskAttributes.put("TASKID",new TaskAttribute("TASKID","Task ID",
                                                        this.taskID));

    this.taskAttributes.put("TASKNUMBER",
                            new TaskAttribute
                            ("TASKNUMBER",
                             "Task Number",
                             task.getSystemAttributes().getTaskNumber()));
    
    this.taskAttributes.put("TITLE", new TaskAttribute
                            ("TITLE",
                             "Title",
                             task.getTitle()));
    
    this.taskAttributes.put("CREATEDATE",new TaskAttribute
                            ("CREATEDATE","Create Date",
                             task.getSystemAttributes().getCreatedDate()));
    
    this.taskAttributes.put("EXPIREDDATE",
                            new TaskAttribute
                            ("EXPIREDDATE",
                             "Expired Date",
                             task.getSystemAttributes().getExpirationDate()));

    this.taskAttributes.put("ASSIGNEDDATE",
                            new TaskAttribute
                            ("ASSIGNEDDATE",
                             "Assigned Date",
                             task.getSystemAttributes().getAssignedDate()));
    
    this.taskAttributes.put("ACQUIREDBY",
                            new TaskAttribute
                            ("ACQUIREDBY",
                             "Acquired By",
                             task.getSystemAttributes().getAcquiredBy()));

    this.taskAttributes.put("PRIORITY",new TaskAttribute
                            ("PRIORITY","Priority",
                             task.getPriority()));

    this.taskAttributes.put("ASSIGNEDUSER",
                            new TaskAttribute
                            ("ASSIGNEDUSER",
                             "Assigned User",
                             task.getSystemAttributes().getAssigneeUsers()));

    this.taskAttributes.put("ASSIGNEDGROUP",
                            new TaskAttribute
                            ("ASSIGNEDGROUP",
                             "Assigned Group",
                             task.getSystemAttributes().getAssigneeGroups()));

    this.taskAttributes.put("TASKDEFINITIONNAME",
                            new TaskAttribute
                            ("TASKDEFINITIONNAME",
                             "Task Definition Name",
                             task.getSystemAttributes().getTaskDefinitionName()));
    
    this.taskAttributes.put("STATE",new TaskAttribute
                            ("STATE","State",
                             task.getSystemAttributes().getState()));

    this.taskAttributes.put("APPROVERS",new TaskAttribute
                            ("APPROVERS","Approvers",
                             task.getSystemAttributes().getApprovers()));

    this.taskAttributes.put("OWNERUSER",new TaskAttribute
                            ("OWNERUSER","Owner User",
                             task.getOwnerUser()));

    this.taskAttributes.put("OWNERGROUP",new TaskAttribute
                            ("OWNERGROUP","Owner Group", 
                             task.getOwnerGroup()));

    this.taskAttributes.put("FROMUSER",new TaskAttribute
                            ("FROMUSER","From User",
                             task.getSystemAttributes().getFromUser().getId()));

    this.taskAttributes.put("UPDATEDBY",new TaskAttribute
                            ("UPDATEDBY","Updated By",
                             task.getSystemAttributes().getUpdatedBy().getId()));

    this.taskAttributes.put("CREATOR",new TaskAttribute
                            ("CREATOR","Creator",
                             task.getCreator()));
    
    this.taskAttributes.put("OUTCOME",new TaskAttribute
                            ("OUTCOME","Outcome",
                             task.getSystemAttributes().getOutcome()));
    // PAYLOAD is added only when the task has a payload; getPayload and
    // initializePayloadAttributes fall back to it when the payload field is null.
    if(task.getPayload() != null){
    this.taskAttributes.put("PAYLOAD",new TaskAttribute("PAYLOAD","Payload",task.getPayloadAsElement()));
    }
    // Holds the raw attachment list from the Task, separate from the wrapped objects in the
    // attachments field.
    this.taskAttributes.put("ATTACHMENTS",new TaskAttribute
                            ("ATTACHMENTS","Attachments", task.getAttachment()));
    logPoint.exit();
  }

  /**
   * This method intializes the payload attributes.
   * 
   * @params xPathAttributes
   * @throws AxfException
   */
  private void initializePayloadAttributes
    (List<TaskPayloadAttribute> xPathAttributes)throws AxfException
  {
    AxfTimingLogPoint logPoint = new AxfTimingLogPoint (false);
    // Prefers the payload element captured at construction and falls back to the "PAYLOAD" map
    // entry only when that is null.
    Element payloadElement = this.payload;
    if( (payloadElement == null) &&
        ( taskAttributes.get("PAYLOAD") != null ))
    {
      //get payload as Element
      payloadElement =
        (Element)taskAttributes.get("PAYLOAD").getValue();

    }
    // With no payload at all, it returns without error and without storing any of the XPath
    // attributes.
    if( payloadElement == null )
    {
      return;
    }

    // One XPath object is built per call and reused for every expression in the list.
    XPathFactory xpf = XPathFactory.newInstance();
    XPath xp = xpf.newXPath();


    for( TaskPayloadAttribute attr : xPathAttributes)
    {
      try
      {
        // The namespace context is set on each pass; any prefix used in an expression must be
        // known to this context, or evaluation throws.
        xp.setNamespaceContext
          (AxfXmlNamespaceContextFactory.getAxfNamespaceContext());
        // A STRING evaluation of a path that matches no node yields an empty string, not null. A
        // non-matching expression therefore stores "" instead of failing.
        String result =
          (String)xp.evaluate(attr.getXpath(),payloadElement,XPathConstants.STRING);
        if( result == null )
        {
          throw new AxfException
            ( "TCM-91216",
                  new Object[]{attr.getXpath()});
        }
        // The caller's TaskPayloadAttribute object itself is changed and placed in the map, so the
        // caller and the map share it afterwards.
        attr.setValue(result);
        taskAttributes.put(attr.getName(),attr);
      }
      catch( XPathExpressionException e )
      {
        // Logged at SEVERE, then rethrown as AxfException with the same key and the failing XPath
        // as the null case, so callers see only one exception type.
        logger.log(Level.SEVERE, e.getMessage(), e);
        throw new AxfException
          ( "TCM-91216",
                new Object[]{attr.getXpath()}, e );
      }
    }
    logPoint.exit();
  }


  /**
   * @return task ID
   */
  public String getTaskID()
  {
    // Stays null until a constructor, an initializer or setTaskID sets it.
    return taskID;
  }

  /**
   * This method is used to set task id
   * 
   * @param id
   */
  public void setTaskID(String id){
    // Changes only the field; a TASKID entry already in the map keeps its old value.
    this.taskID = id;
  }
  /**
   * @return Number of task attributes this task has.
   */
  public int getNumberOfTaskAttributes()
  {
    // Counts map entries, which can exceed the size of sortedAttribute, because TASKID, PAYLOAD,
    // ATTACHMENTS and XPath attributes are never listed there.
    return taskAttributes.size();
  }

  /**
   * This method is used to get the value of particular attribute.
   * 
   * @param attributeName
   * @return TaskAttributeValue
   */
  public Object getTaskAttributeValue(String attributeName)
  {
    AxfTimingLogPoint logPoint =new AxfTimingLogPoint
    (false);
    // Returns the stored value object as it is. Null means either that no entry exists or that the
    // stored value is null, and callers cannot tell the two apart.
    TaskAttribute temp = taskAttributes.get(attributeName);
    logPoint.exit();
    if( temp != null  )
    {
      return temp.getValue();
    }
    return null;

  }

  /**
   * This method sets the value of a given attribute.
   * @param attributeName
   * @param attributeValue
   * @throws AxfException
   */
  public void setTaskAttributeValue
    (String attributeName, Object attributeValue)
    throws AxfException
  {
    AxfTimingLogPoint logPoint = new AxfTimingLogPoint (false);
    // Only an existing attribute can be changed; an unknown name throws AxfException with that
    // name rather than adding a new entry.
    if( taskAttributes.get(attributeName) == null  )
    {
      throw new AxfException
        ("TCM-91247",new Object[]{attributeName});
    }
    // Changes the stored TaskAttribute in place, so anyone holding that object or the map sees the
    // new value.
    taskAttributes.get(attributeName).setValue(attributeValue);
    logPoint.exit();
  }

  /**
   * This method sets the display name of a given attribute
   * @param attributeName
   * @param displayName
   */
  protected void setTaskAttributeDisplayName(String attributeName, String displayName){
    // An unknown name is silently ignored here, unlike setTaskAttributeValue, which throws.
    if( taskAttributes.get(attributeName) == null  )
    {
     return;
    }
    taskAttributes.get(attributeName).setDisplayName(displayName);
  }
  /**
   * This method returns all the task attributes as a collection.
   */
  public final TaskPayloadMap<String,TaskAttribute> getTaskAttributes()
  {
    // Returns the live map, not a copy, so changes made through it affect this object; final stops
    // subclasses from overriding the getter.
    return taskAttributes;
  }

  /**
   * This method is used to get the payload
   */
  public Element getPayload()
  {
    //get payload
    if(( this.payload == null ) &&
       ( this.taskAttributes.get("PAYLOAD") != null ))
    {
        // Caches the map's PAYLOAD value in the field, so later calls skip the lookup. The cast
        // relies on that entry holding an Element, as initializeSystemAttributes stores it.
        this.payload = (Element) this.taskAttributes.get("PAYLOAD").getValue();
    }    
    return this.payload;
  }

  /**
   * This method returns an ArrayList containing the sorted attribute names as String.
   */
  public ArrayList getTaskAttributeNames()
  {
    // Returns the live display-order list, as a raw ArrayList of attribute-name strings.
    return sortedAttribute;
  }

  /**
   * This method is used to get task attachments.
   */
  public ArrayList<TaskAttachmentAttribute> getAttachments()
  {
    // Returns the live attachment list in Task order; the first element is the one getDocumentId
    // parses.
    return attachments;
  }

  
  /**
   * 
   * This method will return the payload as a string.
   * If the payload cannot be transformed to a string,
   * null will be returned.
   */
  public String getPayloadAsString(){
     AxfTimingLogPoint logPoint = new AxfTimingLogPoint
    (false);
     String payloadString = null;
     try {
      //Get TransformerFactory object instace
      TransformerFactory tFactory = TransformerFactory.newInstance();
      //Transformer Object
      Transformer transformer = tFactory.newTransformer();

      //Output stream to which xml source will be directed
      ByteArrayOutputStream os = new ByteArrayOutputStream();

      //java print writer object to create xml String from source
      //using stream result
      PrintWriter po = new PrintWriter( os );
      // A null payload or any transform error lands in the catch below, which makes the method
      // return null.
      transformer.transform(new DOMSource(this.getPayload()), new StreamResult(po));
      po.flush();
      // The PrintWriter encoded the text with the platform default charset, and toString decodes
      // it with that same default, so the two match.
      payloadString = os.toString();
      } catch (Exception e) {
      // Every exception is swallowed without logging; null is the only sign that serialization
      // failed.
      payloadString = null;
      } finally{
        // Kept in finally so the log point ends on both success and failure.
        logPoint.exit();
      }
    return payloadString;
  }

  /**
   * This method is used to add The Actions available in the 
   * system
   * 
   * @params task
   */
  private void addSystemActions( Task task )
  {
    AxfTimingLogPoint logPoint = new AxfTimingLogPoint
      (false);
    // The raw list holds ActionType items, and their names are appended to actions. Only the
    // constructors call this, once per object.
    List ac = task.getSystemAttributes().getSystemActions();
    for( int i=0; i< ac.size(); i++ )
    {
      //Add action names
      actions.add(((ActionType)ac.get(i)).getAction());
    }
    logPoint.exit();
  }

  /**
   * @return List of actions
   */
  public List<String> getActions()
  {
    return actions;
  }
  
  
  /**
  * This method is used to check if a task can be released
  * 
  * @return true if the RELEASE action is available for the task
  */
  public boolean isTaskReleaseable()
  {
   // Exact, case-sensitive match against the action names copied at construction; later changes to
   // the task are not seen.
   if( actions != null  )
   {
     if( actions.contains("RELEASE") )
     {
       return true;
     }
   }
   return false;
  }
  
  
  /**
   * This method is used to set comments in TaskInfo
   * @param listOfComment
   */
  public void setTaskComments(ArrayList<TaskComment> listOfComment){
    // Stores the caller's list by reference; getTaskComments returns null until this has been
    // called.
    taskComments=listOfComment;
  }
  
  
  /**
   * This method is used to get comments present on a task
   * @return comments
   */
  public ArrayList<TaskComment> getTaskComments(){
    return taskComments;
  }

  /**
  * This method gets the document id from the URL of the first attachment.
  */
  public String getDocumentId(){
    String result = null;
    // Try to get the attachment
    if (attachments == null || attachments.size() <= 0){
      return null;
    }

    // Only the first attachment is looked at; any later attachments never affect the result.
    TaskAttachmentAttribute attachment = attachments.get(0);
    if (attachment == null){
      return null;
    }

    // get the URL of the attachment to parse in the next block
    String attachmentUri = attachment.getAttachmentURI();
    if (attachmentUri == null || attachmentUri.length() <= 0){
      return null;
    }
    
    // find the index of the document id key in the URI
    int docIdStartIndex = attachmentUri.indexOf(DOCUMENT_ID_URL_KEY);
    // For example, "...?DocumentId=123&x=1" gives temp "DocumentId=123&x=1", with '=' at 10 and
    // '&' at 14, so the result is "123". Without a trailing '&', the value runs to the end:
    // "DocumentId=45" gives "45". The first '=' and '&' after the key bound the value.
    if (docIdStartIndex != -1){
    // pull out the document id from the URI
      // cut of the first part of the string
      String temp = attachmentUri.substring(docIdStartIndex, attachmentUri.length());
      // find the index of where the document id value starts
      int equalsIndex = temp.indexOf("=");
      // find the index of where the document id value ends
      int ampersandIndex = temp.indexOf("&");
      if (ampersandIndex == -1){
        // there was no ampersand trailing the document id in the URL, set the 
        // index to the end of the string
        ampersandIndex = temp.length();
      }
      // pull out the document id substring
      result = temp.substring(equalsIndex +1, ampersandIndex);
    }
    else {
      // When the key is absent, the URI is logged at INFO and the method returns null.
      logger.log(Level.INFO, "There was no document id in the attachment URL. URL was ["+
       attachmentUri + "].");
    }
    return result;
  }

  /**
   * The number is shown only when TASKNUMBER appears in sortedAttribute, not merely in the map. An
   * object built from a Task alone has TASKNUMBER in the map but an empty list, so it prints
   * number="unavailable".
   */
  @Override
  public String toString() {
      return "TaskInfo(id=\"" + taskID + "\", number=\"" + (getTaskAttributeNames().contains("TASKNUMBER") ? getTaskAttributeValue("TASKNUMBER") : "unavailable") + "\")";
  }
}
