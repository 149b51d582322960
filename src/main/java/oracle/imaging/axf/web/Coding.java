/*
 * Backs the coding step of an invoice task. It reads header values and distribution lines from the
 * current workflow task's XML payload and lets the user add, copy, edit and delete lines in a list
 * held in memory. On save, that list is written back to the payload. Choices for account segments,
 * aliases, projects, tasks, expenditure types and orgs come from the lookup service through lazily
 * built models, which resetComponents clears after each line. Three flags drive the buttons:
 * dirtyInput, editingLine and unsavedChanges. A button either opens a confirmation popup or saves
 * and hands its command to the solution mediator.
 */
package oracle.imaging.axf.web;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.ejb.EJB;
import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.event.ActionEvent;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import oracle.adf.model.BindingContext;
import oracle.adf.model.binding.DCBindingContainer;
import oracle.adf.model.binding.DCIteratorBinding;
import oracle.adf.view.rich.component.rich.RichPopup;
import oracle.adf.view.rich.component.rich.data.RichTable;
import oracle.adf.view.rich.component.rich.fragment.RichRegion;
import oracle.adf.view.rich.component.rich.input.RichInputListOfValues;
import oracle.adf.view.rich.component.rich.layout.RichPanelFormLayout;
import oracle.adf.view.rich.component.rich.layout.RichPanelLabelAndMessage;
import oracle.adf.view.rich.context.AdfFacesContext;
import oracle.adf.view.rich.event.DialogEvent;
import oracle.adf.view.rich.event.ReturnPopupEvent;
import oracle.adf.view.rich.model.ListOfValuesModel;
import oracle.adf.view.rich.render.ClientEvent;
import oracle.imaging.axf.AxfServiceLocator;
import oracle.imaging.axf.data.AxfRequest;
import oracle.imaging.axf.data.AxfResponse;
import oracle.imaging.axf.data.ResponseCommand;
import oracle.imaging.axf.data.beans.AxfSolutionParameters;
import oracle.imaging.axf.data.beans.AxfSolutionParametersPK;
import oracle.imaging.axf.data.version2.AxfConversation;
import oracle.imaging.axf.model.bpel.BpelFacadeBean;
import oracle.imaging.axf.model.bpel.BpelTaskSession;
import oracle.imaging.axf.resources.ResourceStrings;
import oracle.imaging.axf.service.AxfSessionManager;
import oracle.imaging.axf.service.AxfSolutionMediator;
import oracle.imaging.axf.servicemodules.apps.ebs11.data.DistributionInfo;
import oracle.imaging.axf.servicemodules.apps.ebs11.data.ExpenditureOrg;
import oracle.imaging.axf.servicemodules.apps.ebs11.data.ExpenditureType;
import oracle.imaging.axf.servicemodules.apps.ebs11.data.FlexSegmentInfo;
import oracle.imaging.axf.servicemodules.apps.ebs11.data.FlexSegmentValueInfo;
import oracle.imaging.axf.servicemodules.apps.ebs11.data.GLAccountInfo;
import oracle.imaging.axf.servicemodules.apps.ebs11.data.ProjTaskInfo;
import oracle.imaging.axf.servicemodules.apps.ebs11.data.ProjectInfo;
import oracle.imaging.axf.servicemodules.apps.ebs11.data.UserSessionCtxInfo;
import oracle.imaging.axf.servicemodules.apps.ebs11.service.InvoiceLookupService;
import oracle.imaging.axf.servicemodules.apps.ebs11.service.InvoiceValidationService;
import oracle.imaging.axf.servicemodules.bpel.workflow.TaskAttachmentAttribute;
import oracle.imaging.axf.servicemodules.bpel.workflow.TaskInfo;
import oracle.imaging.axf.view.AxfFacesUtil;
import oracle.imaging.axf.view.management.AxfSessionUtil;
import oracle.imaging.axf.view.management.AxfWebConversation;
import oracle.imaging.axf.web.coding.AccountAlias;
import oracle.imaging.axf.web.coding.AccountAliasLOVModel;
import oracle.imaging.axf.web.coding.AccountSegment;
import oracle.imaging.axf.web.coding.AccountSegmentLOVModel;
import oracle.imaging.axf.web.coding.ExpenditureOrgLOVModel;
import oracle.imaging.axf.web.coding.ExpenditureTypeLOVModel;
import oracle.imaging.axf.web.coding.ProjectInfoLOVModel;
import oracle.imaging.axf.web.coding.ProjectTaskInfoLOVModel;
import oracle.imaging.axf.xml.XpathUtil;

import org.apache.myfaces.trinidad.component.UIXIterator;
import org.apache.myfaces.trinidad.event.SelectionEvent;
import org.w3c.dom.Element;

/**
 * Handles the user interaction for the Coding portion of the invoice entry.
 */
public class Coding
{

  /**
   * Shared logger. FINER and FINEST messages are wrapped in isLoggable checks so their strings are
   * only built when those levels are enabled.
   */
  private static final Logger logger = Logger.getLogger("oracle.imaging.axf");

  /**
   * JNDI names used by getInvoiceLookupService and getInvoiceValidationService when the container
   * has not injected the matching field.
   */
  private static final String INVOICE_LOOKUP_SERVICE_REMOTE = "ejb.InvoiceLookupService#oracle.imaging.axf.servicemodules.apps.ebs11.service.InvoiceLookupService";
  private static final String INVOICE_VALIDATION_LOOKUP_SERVICE_REMOTE = "ejb.InvoiceValidationService#oracle.imaging.axf.servicemodules.apps.ebs11.service.InvoiceValidationService";

  /**
   * Segment delimiter, fetched once from the lookup service by getEbsAccountSegmentToken. It joins
   * segment values into an account code during validation and splits an alias's concatenated code
   * in updateSegmentValues.
   */
  private String ebsAccountSegmentToken;
  // indicates if segment validation is needed
  private Boolean isValidationRequired = null;

  /**
   * Filled by injection when the container does it; otherwise getInvoiceLookupService looks it up
   * by JNDI name on first use and keeps the result.
   */
  @EJB
  private InvoiceLookupService _invoiceLookupService;

  @EJB
  private InvoiceValidationService _invoiceValidationService;

  /**
   * Built lazily by getAccountAliasLOVModel and set back to null by resetComponents, so the next
   * line queries with fresh dates.
   */
  private ListOfValuesModel _accountAliasLOVModel;

  /**
   * Alias chosen for the line being entered. Its GLAccountInfo supplies the concatenated code that
   * updateSegmentValues splits into segment values, and copyCurrentlySelectedDistributionLine
   * refills it from a selected line.
   */
  private AccountAlias _accountAlias;

  private String _accountAliasCodeName;

  private RichInputListOfValues _accountAliasInputLOV;

  /**
   * One entry per GL flex segment, in service order. The order matters: values are matched to
   * segments by position when a code is split, and joined in the same order for validation.
   */
  private List<AccountSegment> _accountSegments;

  // keeps the ebs user context. Needed for webservices calls.
  private UserSessionCtxInfo ebsUserContext = null;

  /**
   * Lazily built models for the project, task, expenditure org and expenditure type lists. All are
   * reset to null by resetComponents.
   */
  private ListOfValuesModel _projectInfoItemsModel;

  private ListOfValuesModel _projectTaskInfoItemsModel;

  private ListOfValuesModel _expenditureOrgModel;

  private ListOfValuesModel _expenditureTypeModel;

  /**
   * The popup return values hold display text: task number, org name and expenditure type. The ids
   * actually written to a line are kept separately in projectTaskId, expenditureOrg and
   * expenditureType.
   */
  private String _projectInfoPopupReturnValue;

  private String _projectTaskInfoPopupReturnValue;

  private String _expenditureOrgPopupReturnValue;

  private String _expenditureTypePopupReturnValue;

  /**
   * Name of the chosen project. While it is null or empty, the task list stays disabled and
   * getProjectTaskInfoItemsModel builds no model.
   */
  private String _selectedProjectInfoName;

  private List<ProjTaskInfo> _projectTaskInfoItems;

  private List<ExpenditureOrg> _expenditureOrgItems;

  private List<ExpenditureType> _expenditureTypeItems;

  private RichTable dlTable;

  /**
   * Working copy of the payload's distribution lines. Adds, edits and deletes change only this
   * list until save writes it into the task payload.
   */
  private List<DistributionInfo> distributionLines;

  /**
   * Snapshot of the selected line made by copy or edit. addDistributionLine fills this object
   * instead of a new one, then clears the field.
   */
  private DistributionInfo _copiedLine;

  /**
   * Header values parsed from the payload, cached per transaction. cleanViewScope nulls the field
   * so the next transaction parses them again.
   */
  private Map<String, Object> invoiceHeaderMap;

  /**
   * Set by every change to distributionLines. save returns immediately while it is false.
   */
  private boolean unsavedChanges;

  /**
   * True while a selected line is being edited. In that state addDistributionLine replaces the
   * line at currentLine instead of appending, and the cancel, save and workflow buttons open the
   * popup.
   */
  private boolean editingLine;

  /**
   * Set by the form setters when the user enters a value. Pending input makes the cancel, save and
   * workflow buttons open the popup instead of going ahead.
   */
  private boolean dirtyInput;

  private boolean isTaxLine;

  private XpathUtil xpu;

  /**
   * Ids and codes of the line form. addDistributionLine reads them into a line,
   * copyCurrentlySelectedDistributionLine fills them from a line, and resetComponents clears most
   * of them.
   */
  private BigDecimal projectId = null;

  private String lineType = null;

  private String taxCode = null;

  /**
   * Written as both accounting date and expenditure item date on each added line, and passed to
   * several lookups. Getters reload it from the header map, while a copied line replaces it with
   * that line's accounting date.
   */
  private Timestamp invoiceDate;

  private BigDecimal projectTaskId = null;

  private String expenditureType = null;

  private BigDecimal expenditureOrg = null;

  /**
   * Cached lookup results used by the validators. Null means not loaded yet; resetComponents sets
   * them back to null.
   */
  private List<ExpenditureType> expenditureTypeChoices = null;

  private List<ExpenditureOrg> expenditureOrgChoices = null;

  private List<ProjTaskInfo> projectTaskInfoChoices = null;

  private List<ProjectInfo> projectInfoChoices = null;

  private List<GLAccountInfo> glLineChoices = null;

  private RichPanelFormLayout accountPanelForm;

  /**
   * One-based number of the line being edited, taken from the copied line. addDistributionLine
   * writes the edited line to index currentLine - 1.
   */
  private int currentLine = 0;

  /**
   * Confirmation popup shown by openPopup when a button is pressed while input is pending. Bound
   * from the page through setPopup.
   */
  private RichPopup popup;

  private String commandName = null;

  /**
   * Workflow task whose payload is read, cached after the first lookup. save always reloads it
   * from the session before writing.
   */
  private TaskInfo task = null;

  /** the bpel facade bean */
  private BpelFacadeBean bpelFacade;

  /**
   * Refreshed from page flow scope each time isReadOnly runs. editDatatableRow reads this field as
   * last set.
   */
  private Boolean readOnlyMode = false;

  /**
   * True for tax lines, so the page can disable line editing.
   */
  private Boolean disableEdit = false;

  /**
   * Runs on a table selection change. It stores the selected line's type in lineType, which
   * addDistributionLine writes back on an edited line, then sets disableEdit from it. A type of
   * "TAX", in any case, disables editing and any other non-null type enables it. A null type or no
   * selection leaves the previous value; for example "tax" compares equal ignoring case and gives
   * true.
   */
  public void updateDisableEdit(SelectionEvent selectionEvent)
  {
    DistributionInfo line = getCurrentlySelectedLine();
    if (line != null)
    {
      lineType = line.getP_line_type_lookup_code();
      if (lineType != null)
      {
        if (lineType.compareToIgnoreCase("TAX") == 0)
        {
          disableEdit = true;
        }
        else
        {
          disableEdit = false;
        }
      }
    }
  }

  /**
       * All possible commands from this form
   */
  private enum ButtonCommands
  {
    /**
     * These names must match the ButtonCommand attribute exactly, because commandButtonPressed
     * passes it to valueOf. valueOf throws IllegalArgumentException for an unknown name and
     * NullPointerException when the attribute is missing.
     */
    CMD_CANCEL, CMD_SAVE, CMD_REQUEST_INFO, CMD_APPROVE, CMD_REJECT, CMD_REASSIGN, CMD_OPEN_INVOICE;
    private static final long serialVersionUID = 1L;
  }

  /**
       * Construct the bean
   */
  public Coding()
  {
    super();
    // One facade per bean. save uses it to push payload changes to the workflow, and dispose
    // releases it.
    bpelFacade = new BpelFacadeBean();

    // Parses header data and distribution lines out of the payload and writes lines back into it.
    xpu = new XpathUtil();
  }

  // ============================= Coding accessor methods

  public void setAccountAliasLOVModel(ListOfValuesModel accountAliasLOVModel)
  {
    this._accountAliasLOVModel = accountAliasLOVModel;
  }

  public ListOfValuesModel getAccountAliasLOVModel()
  {
    // Built once, dated with the header's GL date or, when there is none, with the invoice date.
    // resetComponents clears it so the next call picks up current dates.
    if (_accountAliasLOVModel == null)
    {
      Timestamp glDate = getGLDateFromInvoiceHeaderMap();
      if (glDate == null)
        glDate = getInvoiceDateFromHeaderMap();
      this._accountAliasLOVModel = new AccountAliasLOVModel(this, glDate);
    }
    return _accountAliasLOVModel;
  }

  // ============================= GLAccountInfo accessor methods

  public void setAccountAlias(AccountAlias accountAlias)
  {
    this._accountAlias = accountAlias;
  }

  public AccountAlias getAccountAlias()
  {
    return _accountAlias;
  }

  public void setAccountAliasCodeName(String accountAliasCodeName)
  {
    // Marks the form dirty. When the LOV component is bound, it is also registered as a partial
    // target so the new code shows in the same request.
    this._accountAliasCodeName = accountAliasCodeName;
    dirtyInput = true;
    if (this._accountAliasInputLOV != null)
    {
      AdfFacesContext.getCurrentInstance().addPartialTarget(_accountAliasInputLOV);
      AdfFacesContext.getCurrentInstance().partialUpdateNotify(_accountAliasInputLOV);
    }
  }

  public String getAccountAliasCodeName()
  {
    return _accountAliasCodeName;
  }

  public void setAccountAliasInputLOV(RichInputListOfValues accountAliasInputLOV)
  {
    this._accountAliasInputLOV = accountAliasInputLOV;
  }

  public RichInputListOfValues getAccountAliasInputLOV()
  {
    return _accountAliasInputLOV;
  }

  public void setAccountSegments(List<AccountSegment> accountSegments)
  {
    this._accountSegments = accountSegments;
  }

  public List<AccountSegment> getAccountSegments()
  {
    // Reloads whenever the list is null or empty, so an empty result from the service is requested
    // again on every call. The empty list is assigned before the lookup, so a failed lookup leaves
    // it empty and adds a user message. A missing service returns null while the field keeps the
    // empty list.
    if ((_accountSegments == null) || (_accountSegments.size() < 1))
    {
      _accountSegments = new ArrayList();

      try
      {
        InvoiceLookupService ils = getInvoiceLookupService();
        if (ils == null)
        {

          return null;
        }
        // Keeps a date already set, such as a copied line's accounting date, and otherwise takes
        // the header's invoice date.
        if (this.invoiceDate == null)
        {
          this.invoiceDate = getInvoiceDateFromHeaderMap();
        }

        List<FlexSegmentInfo> flexSegments = ils.lookupGLAccountSegmentList(getEbsUserContext(), invoiceDate);

        if (flexSegments != null)
        {
          for (FlexSegmentInfo fs : flexSegments)
          {
            _accountSegments.add(new AccountSegment(this, fs));
          }
        }
      }
      catch (Exception e)
      {
        logger.log(Level.SEVERE, "Unable to get Account Segments.");
        addUserMessage(new ResourceStrings().getWebString("FAILES_EBS_ACCOUNT"));
      }
    }
    return _accountSegments;
  }

  /**
   * Cycle through the _accountSegments and reset their LOVModels so they will be safely re-generated if need be
   */
  public void resetAccountSegments()
  {
    // Setting each segment's model to null lets it be rebuilt on next use. getAccountSegments may
    // load the segments first, and iterating over its result assumes it did not return null.
    if (logger.isLoggable(Level.FINER))
      logger.log(Level.FINER, "Resetting AccountSegments");
    List<AccountSegment> segs = getAccountSegments();
    for (int i = 0; i < segs.size(); i++)
    {
      segs.get(i).setLovModel(null);
    }
  }

  // ============================= ProjectInfo accessor methods

  public void setProjectInfoItemsModel(ListOfValuesModel _projectInfoItemsModel)
  {
    this._projectInfoItemsModel = _projectInfoItemsModel;
  }

  public ListOfValuesModel getProjectInfoItemsModel()
  {
    // Dated with the GL date when present, otherwise with the invoice date. The invoice date field
    // is re-read from the header on every build, which replaces any date taken from a copied line.
    if (_projectInfoItemsModel == null)
    {
      Timestamp timestamp = getGLDateFromInvoiceHeaderMap();
      invoiceDate = getInvoiceDateFromHeaderMap();
      if (timestamp == null)
        _projectInfoItemsModel = new ProjectInfoLOVModel(this, invoiceDate);
      else
        _projectInfoItemsModel = new ProjectInfoLOVModel(this, timestamp);
    }

    return _projectInfoItemsModel;
  }

  // ============================= ProjectTaskInfo accessor methods

  public void setProjectTaskInfoItemsModel(ListOfValuesModel _projectTaskInfoItemsModel)
  {
    this._projectTaskInfoItemsModel = _projectTaskInfoItemsModel;
  }

  public void resetTaskInfoItemsModel()
  {
    this._projectTaskInfoItemsModel = null;
  }

  public ListOfValuesModel getProjectTaskInfoItemsModel()
  {
    // Returns null until a project name is chosen. The model is keyed by projectId, so only that
    // project's tasks are listed. The model is cached, so resetTaskInfoItemsModel must clear it
    // before a changed project can show its own tasks. A failure while building shows
    // INVALID_PROJECTID and returns null.
    if (_projectTaskInfoItemsModel == null)
    {
      // If we don't have a selected project, we won't return a model
      if ((_selectedProjectInfoName == null) || (_selectedProjectInfoName.length() < 1))
        return null;

      try
      {
        // Note we're passing the selected projectID, this is key to giving
        // back
        // the list of task info items that are actually associated with the
        // currently selected project
        _projectTaskInfoItemsModel = new ProjectTaskInfoLOVModel(this, projectId);
      }
      catch (Exception ex)
      {
        addUserMessage(new ResourceStrings().getWebString("INVALID_PROJECTID"));
        return null;
      }
    }

    return _projectTaskInfoItemsModel;
  }

  /**
   * The task selection stays disabled until a project is selected.
   * @return true if no project is selected
   */
  public boolean isProjectTaskInfoDisabled()
  {
    // Defaults to disabled; only a non-empty project name enables the task selection.
    boolean result = true;
    if ((_selectedProjectInfoName != null) && (_selectedProjectInfoName.length() > 0))
    {
      result = false;
    }

    return result;
  }

  // ============================= ExpenditureOrg accessor methods

  public void setExpenditureOrgItemsModel(ListOfValuesModel _expenditureOrgModel)
  {
    this._expenditureOrgModel = _expenditureOrgModel;
  }

  public ListOfValuesModel getExpenditureOrgItemsModel()
  {
    // Unlike the alias and project models, this one is always dated with the header's invoice date
    // and never with the GL date.
    if (_expenditureOrgModel == null)
    {
      _expenditureOrgModel = new ExpenditureOrgLOVModel(this, getInvoiceDateFromHeaderMap());
    }
    return _expenditureOrgModel;
  }

  // ============================= ExpenditureType accessor methods

  public void setExpenditureTypeItemsModel(ListOfValuesModel _expenditureTypeModel)
  {
    this._expenditureTypeModel = _expenditureTypeModel;
  }

  public ListOfValuesModel getExpenditureTypeItemsModel()
  {
    // Dated with the header's invoice date, like the expenditure org model.
    if (_expenditureTypeModel == null)
    {
      _expenditureTypeModel = new ExpenditureTypeLOVModel(this, getInvoiceDateFromHeaderMap());
    }
    return _expenditureTypeModel;
  }

  // ==================== Accessors not related to LOV models

  public void setProjectInfoPopupReturnValue(String projectInfoPopupReturnValue)
  {
    this._projectInfoPopupReturnValue = projectInfoPopupReturnValue;
  }

  public String getProjectInfoPopupReturnValue()
  {
    return _projectInfoPopupReturnValue;
  }

  public void setProjectTaskInfoPopupReturnValue(String projectTaskInfoPopupReturnValue)
  {
    this._projectTaskInfoPopupReturnValue = projectTaskInfoPopupReturnValue;
    // This setter, like the other dirty-marking setters, makes the buttons treat the form as
    // holding pending input.
    dirtyInput = true;
  }

  public String getProjectTaskInfoPopupReturnValue()
  {
    return _projectTaskInfoPopupReturnValue;
  }

  public void setExpenditureOrgPopupReturnValue(String expenditureOrgPopupReturnValue)
  {
    this._expenditureOrgPopupReturnValue = expenditureOrgPopupReturnValue;
  }

  public String getExpenditureOrgPopupReturnValue()
  {
    return _expenditureOrgPopupReturnValue;
  }

  public void setExpenditureTypePopupReturnValue(String expenditureTypePopupReturnValue)
  {
    this._expenditureTypePopupReturnValue = expenditureTypePopupReturnValue;
    dirtyInput = true;
  }

  public String getExpenditureTypePopupReturnValue()
  {
    return _expenditureTypePopupReturnValue;
  }

  public void setSelectedProjectInfoName(String selectedProjectInfoName)
  {
    this._selectedProjectInfoName = selectedProjectInfoName;
    dirtyInput = true;
  }

  public String getSelectedProjectInfoName()
  {
    return _selectedProjectInfoName;
  }

  public void setProjectTaskInfoItems(List<ProjTaskInfo> projectTaskInfoItems)
  {
    this._projectTaskInfoItems = projectTaskInfoItems;
    dirtyInput = true;
  }

  public List<ProjTaskInfo> getProjectTaskInfoItems()
  {
    return _projectTaskInfoItems;
  }

  public void setExpenditureOrgItems(List<ExpenditureOrg> expenditureOrgItems)
  {
    this._expenditureOrgItems = expenditureOrgItems;
  }

  public List<ExpenditureOrg> getExpenditureOrgItems()
  {
    return _expenditureOrgItems;
  }

  public void setExpenditureTypeItems(List<ExpenditureType> expenditureTypeItems)
  {
    this._expenditureTypeItems = expenditureTypeItems;
  }

  public List<ExpenditureType> getExpenditureTypeItems()
  {
    return _expenditureTypeItems;
  }

  /*
     * Had to create custom setter/getters for the List of values because
     * the selectOneChoice does not explicitly unset the selected item
     * when clicking the already selected item to deselect.   Without
     * this code, if you selected an item from the list of values and
     * then clicked the selected item to deselect, it will remain selected
     * and the query using the bindings will still return based on that
     * value.  This will force the selected item to clear if it is picked
     * again.  This fix turned out to be incredibly simple:   If the value
     * that is incoming is the same as the current value, set it to null.
     */
  public void setExpenditureOrg(BigDecimal expenditureOrg)
  {
    if ((this.expenditureOrg != null) && this.expenditureOrg.equals(expenditureOrg))
    {
      this.expenditureOrg = null;
    }
    else
    {
      this.expenditureOrg = expenditureOrg;
    }
  }

  public String getExpenditureType()
  {
    return expenditureType;
  }

  public void setExpenditureType(String expenditureType)
  {
    if ((this.expenditureType != null) && this.expenditureType.equals(expenditureType))
    {
      this.expenditureType = null;
    }
    else
    {
      this.expenditureType = expenditureType;
    }
  }

  /**
   * Get the current invoice header map. The information is read from the current payload and kept in the view scope.
   * 
   * @return map of current Invoice Header Data.
   */
  public Map<String, Object> getInvoiceHeaderMap()
  {
    // Work in the master payload now
    if (invoiceHeaderMap == null)
    {
      // The empty map assigned first is what remains if parsing throws. The date and org getters
      // then read nulls instead of failing.
      invoiceHeaderMap = new HashMap<String, Object>();

      try
      {
        //get the invoice node
        invoiceHeaderMap = xpu.getInvoiceHeaderData(getCurrentPayload());
        // put the vals in the viewscope
        AdfFacesContext.getCurrentInstance().getViewScope().put("invoiceHeaderMap", invoiceHeaderMap);
      }
      catch (Exception e)
      {
        logger.warning("Error getting invoice header data");
        e.printStackTrace();
      }
    }
    return invoiceHeaderMap;
  }

  /**
   * Retrieve the document URL from the attachments Element.
   * 
   * @return String of the document URL
   */
  public String getDocumentURL()
  {
    // Takes the URI of the task's first attachment. With no task or no attachments, the result is
    // an empty string, which isDocumentURLDisabled turns into a disabled link.
    String myURI = "";
    if (task == null)
    {
      task = getCurrentTask();
    }
    if (task != null)
    {
      if (task.getAttachments().size() > 0)
      {
        myURI = task.getAttachments().get(0).getAttachmentURI();
      }
    }
    return myURI;
  }

  public boolean isDocumentURLDisabled()
  {
    boolean myDisabled = true;
    if (getDocumentURL().length() > 0)
    {
      myDisabled = false;
    }
    return myDisabled;
  }

  public void handleDialog(DialogEvent event)
  {

  }

  public void openPopup(UIComponent source)
  {
    // The popup is aligned after the end of the pressed component and launched from it. getPopup
    // returns whatever setPopup bound.
    RichPopup popup = getPopup();
    RichPopup.PopupHints hints = new RichPopup.PopupHints();
    hints.add(RichPopup.PopupHints.HintTypes.HINT_ALIGN_ID, source)
        .add(RichPopup.PopupHints.HintTypes.HINT_LAUNCH_ID, source)
        .add(RichPopup.PopupHints.HintTypes.HINT_ALIGN, RichPopup.PopupHints.AlignTypes.ALIGN_AFTER_END);
    popup.show(hints);
  }

  /**
   * Escapes a value so it can be placed inside a single quoted JavaScript string.
   */
  private static String escapeScriptString(String value)
  {
    // Backslashes are doubled first, so the backslashes added later before quotes and line breaks
    // are not doubled again. Example: a'b becomes a\'b. A null value is returned as null, and
    // string concatenation then inserts the text "null".
    if (value == null)
      return null;
    return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
  }

  /**
   * How a command is formatted:
   * 
   * <pre>    <af:commandButton immediate="false" text="&#35;{AxfStrings.INVOICE_DLG_CANCEL}" id="cb1">
         <f:attribute name="ButtonCommand" value="CMD_CANCEL"/>
       </af:commandButton></pre>
   * Commands from this are sent to the server to retrieve the next action; the format of the outgoing string is: <br>
   * command <br>
   * wf task outcome (not always present)<br>
   * invoice's Outcome (not always present)
   * 
   * @param actionEvent
   */
  public void commandButtonPressed(ActionEvent actionEvent)
  {
    // Dispatches on the button's ButtonCommand attribute. Cancel with pending input (dirty or
    // editing) opens the popup; otherwise it drops the view scope and selection and runs the
    // command without saving. Save without pending input writes the lines and clears the view
    // scope but sends no command. Approve, reject, reassign and request-info save, clear, reset
    // the selection and then run the command. Open invoice opens the documentUrl attribute in a
    // window named "invoice".
    UIComponent component = actionEvent.getComponent();
    // this is getting the action off of the commandButton on the page
    Map<String, Object> attributes = component.getAttributes();
    String buttonCommand = (String) attributes.get("ButtonCommand");

    // Stored only; no method here reads it.
    commandName = buttonCommand;
    if (logger.isLoggable(Level.FINER))
      logger.log(Level.FINER, "Button pressed on coding form: " + buttonCommand);
    switch (ButtonCommands.valueOf(buttonCommand))
    {
      case CMD_CANCEL:
        // We will not abandon the transaction with unsaved changes
        if ((dirtyInput == true) || (editingLine == true))
        {
          openPopup(component);
          return;
        }
        else
        {
          // No changes: abandon the data of the transaction and send the command
          cleanViewScope();
          // Clearing the selection also resets disableEdit, so the next task starts with editing
          // enabled.
          resetSelectedRowKeys();
          executeCommand(buttonCommand.toString());
          return;
        }

      case CMD_OPEN_INVOICE:
        String url = (String) attributes.get("documentUrl");
        if (logger.isLoggable(Level.FINER))
          logger.log(Level.FINER, "Opening document in new window: " + url);
        AxfSessionUtil.executeClientScript("window.open('" + escapeScriptString(url) + "','invoice')");
        break;

      case CMD_SAVE:
        // Nothing pending, so save writes any line changes and the view scope is cleared for the
        // next transaction. No workflow command is sent for save.
        if ((dirtyInput == false) && (editingLine == false))
        {
          save();
          cleanViewScope();
          return;
        }
        else if ((editingLine == true) && FacesContext.getCurrentInstance().getMessages().hasNext())
        {
          // Editing and user messages will keep the save from going
          // further.
          logger.log(Level.FINER, "User messages present for display");
          return;
        }
        else
        {
          // Dirty input pops up a dialog
          openPopup(component);
          return;
        }

      case CMD_REQUEST_INFO:
      case CMD_APPROVE:
      case CMD_REJECT:
      case CMD_REASSIGN:
        // Workflow commands run only without pending input. save comes before cleanViewScope
        // because the lines live in a field, not in the view scope.
        if ((dirtyInput == false) && (editingLine == false))
        {
          save();
          if (unsavedChanges)
            return;
          cleanViewScope();
          resetSelectedRowKeys();
          executeCommand(buttonCommand.toString());
          return;
        }
        else
        {
          // Dirty input pops up a dialog
          openPopup(component);
          return;
        }
    }
  }

  /**
   * Takes the command key, look up (in AXFConfiguration), the namespace of the command that needs to be executed
   * against the currently selected solution.
   * 
   * @param command_key
   */
  private void executeCommand(String command_key)
  {
    // we're going to bootstrap the solution mediator to handle the request.
    AxfSessionUtil sessionUtil = new AxfSessionUtil();

    // get the solutionNamespace and cid from the session, the conversation should already be
    // created, so we're not going to set any pid.
    String solutionNamespace = (String) AxfFacesUtil.getELValue("#{AxfConversationContainer.activeConversation.axfConversation.solutionNamespace}");
    // The command namespace comes from a solution parameter keyed by the active command namespace,
    // this class's configured name, the command key and the solution namespace. A missing or empty
    // value logs a warning and sends nothing.
    String commandNamespace = null;

    // look up the namespace used for completing this task with the solution that was
    // identified in the session
    AxfSolutionParametersPK key = new AxfSolutionParametersPK(sessionUtil.getActiveCommandNamespace(),
        "oracle.imaging.axf.web.backing.Coding", command_key, solutionNamespace);

    AxfSolutionParameters param = AxfServiceLocator.getConfigurationService().getSolutionParameter(key);
    if (param != null)
      commandNamespace = param.getParameterValue();

    if ((commandNamespace == null) || (commandNamespace.length() < 1))
    {
      logger.log(Level.WARNING, "Cannot execute NULL command, check your coding configuration");
      return;
    }

    /* build an axf request object with the command namespace and solution */
    AxfRequest request = new AxfRequest();
    // The request carries the solution namespace and the active conversation id from the
    // conversation container, plus the namespace found above. It is executed by the mediator taken
    // from the binding context.
    request.setSolutionNamespace(solutionNamespace);
    request.setConversationId((String) AxfFacesUtil.getELValue("#{AxfConversationContainer.activeCid}"));
    request.setCommandNamespace(commandNamespace);

    // send the request to the axf solution mediator
    AxfSolutionMediator solutionMediator = AxfFacesUtil.getSolutionMediatorFromDC();
    AxfResponse response = solutionMediator.execute(request);
    String errorMessage = response.getErrorMessage();
    // Any error message is shown to the user. A browser window opens only when some command is
    // OPEN_BROWSER and the first command is OPEN_BROWSER with a value starting "http:". Example:
    // commands [REFRESH, OPEN_BROWSER] set url in the loop, but the first entry fails the check,
    // so nothing opens.
    if ((errorMessage != null) && (errorMessage.length() > 0))
    {
      logger.log(Level.WARNING, "There was an error processing the request: " + errorMessage);
      addUserMessage(errorMessage);

      // Are we supposed to open a window?
      String url = null;
      List<ResponseCommand> responseCommands = response.getResponseCommands();
      for (ResponseCommand cmd : responseCommands)
      {
        if (cmd.getCommand().equals("OPEN_BROWSER"))
        {
          url = cmd.getValue();
        }
      }
      if (url == null)
      {
        // no response command - just returns, prolly redundant but useful in debugbility
        return;
      }
      List<ResponseCommand> commands = response.getResponseCommands();
      if ((commands.size() > 0) && commands.get(0).getCommand().equals("OPEN_BROWSER")
          && commands.get(0).getValue().startsWith("http:"))
      {
        AxfSessionUtil.executeClientScript("window.open('" + escapeScriptString(commands.get(0).getValue()) + "','invoice')");
      }
      return;

    }
    else
    {
      // Get some session updated
      AxfSessionManager sm = AxfFacesUtil.getSessionManagerFromDC();
      // get the PID from the response and do stuff with that...
      if (response.getPid() != null)
      {
        // Get the parameters from the session
        HashMap<String, String> pid = null;
        String cid = response.getConversationId();
        AxfConversation convo = sm.getConversation(cid);
        pid = convo.getParameterSet(response.getPid()).getParameters();
        // we should now have a response that contains the httpUrl, axfpid,
        // and the next solution into the session

        if ((pid != null) && pid.containsKey("TASK_FLOW_ID"))
        {
          // if there is a task flow id, don't reset the session, it will be done
          // when the region is refreshed in the if clause below. 

          String tfid = pid.get("TASK_FLOW_ID");

          // re-initialize the coding tab to point at the new task flowId
          AxfWebConversation webConvo = (AxfWebConversation) AxfFacesUtil.getELValue("#{AxfConversationContainer.activeConversation}");
          if ((tfid != null) && (webConvo != null))
          {
            webConvo.setTaskFlowId(tfid);
            webConvo.setPid(response.getPid());
            RichRegion region = webConvo.getRegionBinding();
            if (region != null)
            {
              // ok go refresh the region...
              AdfFacesContext adfContext = AdfFacesContext.getCurrentInstance();
              // Reset this backing bean
              resetSession();

              if (adfContext != null)
              {
                adfContext.addPartialTarget(region);
              }
            }
            // Runs whenever a task flow id and web conversation exist, even without a region
            // binding. Each named iterator is re-queried if present, so the current task and
            // metadata panels reflect the new flow; missing iterators are skipped.
            DCBindingContainer bc = (DCBindingContainer) BindingContext.getCurrent().getCurrentBindingsEntry();
            if (bc != null)
            {
              DCIteratorBinding dc = bc.findIteratorBinding("currentTaskIterator");
              if (dc != null)
              {
                dc.executeQuery();
              }
              dc = null;
              dc = bc.findIteratorBinding("bottomPanelMetadataBlocksIterator");
              if (dc != null)
              {
                dc.executeQuery();
              }
              dc = null;
              dc = bc.findIteratorBinding("bottomMetadataTableTabsIterator");
              if (dc != null)
              {
                dc.executeQuery();
              }
            }
            return;
          } // end if tfid
        }
        else
        {
          // Without a task flow id, the response can only open a browser window, under the same
          // first-command and "http:" rule as the error branch.
          String url = null;
          List<ResponseCommand> responseCommands = response.getResponseCommands();
          for (ResponseCommand cmd : responseCommands)
          {
            if (cmd.getCommand().equals("OPEN_BROWSER"))
            {
              url = cmd.getValue();
            }
          }
          if (url == null)
          {
            // no response command - just returns, prolly redundant but useful in debugbility
            return;
          }
          List<ResponseCommand> commands = response.getResponseCommands();
          if ((commands.size() > 0) && commands.get(0).getCommand().equals("OPEN_BROWSER")
              && commands.get(0).getValue().startsWith("http:"))
          {
            AxfSessionUtil.executeClientScript("window.open('" + escapeScriptString(commands.get(0).getValue()) + "','invoice')");
          }
        }
      } // end if pid != null
    }
  }

  /**
   * Gets the distribution lines. They are read once from the current payload.
   * 
   * @return the distribution lines
   */
  public List<DistributionInfo> getDistributionLines()
  {
    // Loaded once from the payload. A parse failure or null result becomes an empty list, so
    // callers never receive null and addDistributionLine can append. The list stays until
    // resetSession drops it.
    if (distributionLines == null)
    {
      if (logger.isLoggable(Level.FINEST))
        logger.log(Level.FINEST, "Initializing DistributionLines from payload");
      try
      {
        distributionLines = xpu.getDistributionLines(getCurrentPayload());
      }
      catch (Exception e)
      {
        logger.warning(e.toString());
      }
    }
    // if there were no distribution lines, instantiate an empty list.
    if (distributionLines == null)
      distributionLines = new ArrayList<DistributionInfo>();

    return distributionLines;
  }

  /**
   * Write the distribution lines back out to the task payload and update the payload of the workflow task.
   */
  public void save(String outcome)
  {
    if (logger.isLoggable(Level.FINER))
      logger.log(Level.FINER, "Saving changes");
    // Without line changes, nothing is written, not even the outcome.
    if (unsavedChanges == false)
      return;
    try
    {
      // The cached task is dropped so the lines are written into the payload of the task currently
      // held in the session.
      task = null;
      task = getCurrentTask();
      xpu.updateDistributionLines(distributionLines, task.getPayload());

      if (outcome != null)
      {
        // An outcome, when given, is stored as the task's OUTCOME attribute before the payload is
        // pushed.
        task.setTaskAttributeValue("OUTCOME", outcome);
      }
      // now update the workflow with the payload in the body...
      String cid = (String) AxfFacesUtil.getELValue("#{AxfConversationContainer.activeCid}");
      // The facade returns the updated task, which is handed back to the session. Without a
      // conversation id, only the local payload holds the lines, yet unsavedChanges is still
      // cleared.
      if (cid != null)
      {
        task = bpelFacade.updatePayload(cid, task);
        setCurrentTask(task);
      }
      else
      {
        logger.warning("Could not get conversationID to update payload");
      }
      unsavedChanges = false;
    }
    catch (Exception e)
    {
      e.printStackTrace();
      addUserMessage(new ResourceStrings().getWebString("SYSTEM_ERROR_MESSAGE"));
    }
  }

  /**
   * Saves the things off
   */
  public void save()
  {
    save(null);
  } // end save( null );

  public InvoiceLookupService getInvoiceLookupService()
  {
    // Prefers the injected bean and otherwise looks it up by JNDI name; a successful lookup is
    // kept for later calls. While it stays null, every call adds SYSTEM_ERROR_MESSAGE to the page
    // and returns null, which the callers here check before use.
    if (_invoiceLookupService == null)
    {
      InitialContext ic = null;
      try
      {
        ic = new InitialContext();
      }
      catch (NamingException e)
      {
        logger.log(Level.WARNING, "Unable to create initial context", e);
      }
      if (ic != null)
      {
        try
        {
          _invoiceLookupService = (InvoiceLookupService) ic.lookup(INVOICE_LOOKUP_SERVICE_REMOTE);
        }
        catch (Exception e)
        {
          logger.log(Level.WARNING, "Unable to lookup: " + INVOICE_LOOKUP_SERVICE_REMOTE);
        }
      }
    }

    if (_invoiceLookupService == null)
    {
      addUserMessage(new ResourceStrings().getWebString("SYSTEM_ERROR_MESSAGE"));
    }
    return _invoiceLookupService;
  }

  public InvoiceValidationService getInvoiceValidationService()
  {
    // Same lookup pattern as getInvoiceLookupService: injected bean first, then a JNDI lookup by
    // name, with a user error message on each call that still finds nothing.
    if (_invoiceValidationService == null)
    {
      InitialContext ic = null;
      try
      {
        ic = new InitialContext();
      }
      catch (NamingException e)
      {
        logger.log(Level.WARNING, "Unable to create initial context", e);
      }
      if (ic != null)
      {
        try
        {
          _invoiceValidationService = (InvoiceValidationService) ic.lookup(INVOICE_VALIDATION_LOOKUP_SERVICE_REMOTE);
        }
        catch (Exception e)
        {
          logger.log(Level.WARNING, "Unable to lookup: " + INVOICE_VALIDATION_LOOKUP_SERVICE_REMOTE);
        }
      }
    }
    if (_invoiceValidationService == null)
    {
      addUserMessage(new ResourceStrings().getWebString("SYSTEM_ERROR_MESSAGE"));
    }
    return _invoiceValidationService;
  }

  /**
   * Gets the runnung total of the distribution lines listed.
   * 
   * @return the runningLineTotal
   */
  public double getRunningLineTotal()
  {
    // Sums line amounts as doubles, skipping lines without an amount. It reads the field directly,
    // so it reports 0 until the lines are loaded. Example: 10.10, 5 and a null amount give about
    // 15.1.
    double runningTotal = 0;
    if (distributionLines != null)
    {
      for (DistributionInfo line : distributionLines)
      {
        if (line.getP_amount() != null)
          runningTotal += line.getP_amount().doubleValue();
      }
    }
    return runningTotal;
  }

  /**
   * Enables user to add a disttribution line to the viewscoped distribution lines list. The changes are not written
   * to the payload until save is called.
   * 
   * @param actionEvent
   */
  public void addDistributionLine(ActionEvent actionEvent)
  {
    // Check the current prompted data before doing anything fancy
    if (!(validateProjectData()))
      return;

    GLAccountInfo glInfo = validateAccountSegmentsAndGetAccountInfo();
    // A missing account is accepted only when segment validation is not required and every segment
    // is blank. In that case the line is stored without account info and no message is shown.
    if (glInfo == null && (isSegmentValidationRequired() || isSegmentValuesExist()))
    {
      addUserMessage(new ResourceStrings().getWebString("INVALIDE_EBS_ACCOUNT"));
      return;
    }

    // Get the scope objects
    Map<String, Object> viewScopeMap = AdfFacesContext.getCurrentInstance().getViewScope();
    // The amount comes from the view scope key amtInput, which the page fills or
    // copyCurrentlySelectedDistributionLine sets from the copied line.
    if (viewScopeMap.get("amtInput") == null)
    {
      addUserMessage(new ResourceStrings().getWebString("DISTRIBUTION_AMT_REQ"));
      return;
    }

    // Lets handle the CopyRow scenario here
    DistributionInfo line;
    // Reusing the copied line keeps the fields this form does not edit from the source line.
    if (_copiedLine != null)
    {
      line = _copiedLine;
    }
    else
    {
      line = new DistributionInfo();
    }

    // Are we adding a new line or editing a line?
    if (editingLine)
    {
      line.setP_distribution_line_number(new BigDecimal(currentLine));
    }
    else
    {
      line.setP_distribution_line_number(new BigDecimal(distributionLines.size() + 1));
    }
    line.setP_amount((BigDecimal) viewScopeMap.get("amtInput"));
    line.setP_description((String) viewScopeMap.get("lineDescription"));

    // For a empty line the Line type will not be set. This check will prevent setting it to ITEM for a newly added line
    if (editingLine)
    {
      line.setP_line_type_lookup_code(lineType);
    }

    line.setP_tax_code(taxCode);
    line.setAccountInfo(glInfo);
    // Both dates take invoiceDate as it stands: after a copy, the copied line's accounting date;
    // otherwise whatever the lookups last loaded from the header, possibly null.
    line.setP_accounting_date(invoiceDate);
    line.setP_expenditure_item_date(invoiceDate);

    ProjectInfo projectInfo = new ProjectInfo();
    projectInfo.setP_project_name(_selectedProjectInfoName);
    projectInfo.setP_project_id(projectId);
    line.setProjectInfo(projectInfo);

    ProjTaskInfo projectTaskInfo = new ProjTaskInfo();
    projectTaskInfo.setP_task_id(projectTaskId);
    // The task number is set only when known; otherwise the task info carries only the id.
    if (getProjectTaskInfoPopupReturnValue() != null)
    {
      projectTaskInfo.setP_task_number(getProjectTaskInfoPopupReturnValue());
    }
    line.setProjectTaskInfo(projectTaskInfo);

    ExpenditureType expType = new ExpenditureType();
    expType.setP_expenditure_type(expenditureType);
    expType.setP_description(_expenditureTypePopupReturnValue);
    line.setExpenditureType(expType);

    ExpenditureOrg expOrg = new ExpenditureOrg();
    expOrg.setP_expenditureorg_id(expenditureOrg);
    expOrg.setP_expenditureorg_name(_expenditureOrgPopupReturnValue);
    line.setExpenditureOrg(expOrg);

    if (editingLine)
    {
      distributionLines.set(currentLine - 1, line);
      line.setAdditionalInformation((Map) viewScopeMap.remove("additionalInfoMap"));
    }
    else
    {
      distributionLines.add(line);
    }

    // Clears the edit and copy state, then the form, so the next add starts a fresh line.
    unsavedChanges = true;
    editingLine = false;
    _copiedLine = null;
    
    // Reset the input elements
    resetComponents();
  }

  public void resetLineEntry(ActionEvent event)
  {
    // Drops the pending entry: flags and form values are cleared, enabled alias and segment inputs
    // in the account panel are reset, and the bindings are refreshed.
    editingLine = false;
    dirtyInput = false;
    
    // Reset the input elements
    resetComponents();
    
    // Changes already made to the distribution lines stay pending for the next save.
    AdfFacesContext adfFacesContext = AdfFacesContext.getCurrentInstance();
    // reset the account panel form
    if (accountPanelForm != null)
    {
      resetValue(adfFacesContext, accountPanelForm);
    }
  
    DCBindingContainer bc = (DCBindingContainer) BindingContext.getCurrent().getCurrentBindingsEntry();
    if (bc != null)
    {
      bc.refreshControl();
    }
  }

  private void resetValue(AdfFacesContext adfFacesContext, UIComponent component)
  {
    // Recurses only into label-and-message panels and iterators, which hold the segment inputs.
    // Only enabled list-of-values inputs are reset and re-rendered; disabled ones keep their
    // value.
    List<UIComponent> items = component.getChildren();
    for (UIComponent item : items)
    {
      if ((item instanceof RichPanelLabelAndMessage) || (item instanceof UIXIterator))
      {
        resetValue(adfFacesContext, item);
      }
      if (item instanceof RichInputListOfValues)
      {
        // basically, reset everything that is not disabled
        RichInputListOfValues input = (RichInputListOfValues) item;
        if (!input.isDisabled())
        {
          input.resetValue();
          adfFacesContext.addPartialTarget(input);
        }
      }
    }
  }

  /**
   * Remove this distribution line from the distrbution lines list
   * 
   * @param actionEvent
   */
  public void deleteCurrentDistributionLine(ActionEvent actionEvent)
  {
    // get the currently selected distribution line
    DistributionInfo row = getCurrentlySelectedLine();

    if (row != null)
    {
      if (logger.isLoggable(Level.FINER))
        logger.log(Level.FINER, "Deleting distribution line");
      distributionLines.remove(row);
      unsavedChanges = true;

      // now fixup the line numbers...
      updateDistributionLineNumbers();
    }
  }

  /**
   * Sets the distribution lines table
   * 
   * @param dlTable
   */
  public void setDlTable(RichTable dlTable)
  {
    this.dlTable = dlTable;
  }

  /**
   * get at the rich table
   * 
   * @return the distribution lines table
   */
  public RichTable getDlTable()
  {
    return dlTable;
  }

  /**
   * Edit the selected row.
   * 
   * @param actionEvent
   */
  public void editCurrentlySelectedDistributionLine(ActionEvent actionEvent)
  {
    // The copy runs first because it ends by clearing editingLine; setting the flag afterwards
    // turns the copy into an edit of the selected line.
    copyCurrentlySelectedDistributionLine(actionEvent);
    editingLine = true;
  }

  /**
   * Pulls the values of the currently selected row into the viewscope. The DistributionLine object that represents the
   * selected row is assigned to the _copiedLine attribute. This is used/valiadated by the add distribution lines method
   * which if it finds a _copiedLine assigned, will turn the copiedline into an insert
   * 
   * @param actionEvent
   */
  public void copyCurrentlySelectedDistributionLine(ActionEvent actionEvent)
  {
    // pull the amt values out of the selected distribution line
    Map<String, Object> viewScopeMap = AdfFacesContext.getCurrentInstance().getViewScope();
    // get the selected line
    DistributionInfo line = getCurrentlySelectedLine();
    // dlTable must be bound. With no row selected, the form is left untouched.
    if (line == null)
      return;

    // _copiedLine is built with the DistributionInfo(line) constructor. The table row changes only
    // when addDistributionLine stores the line back.
    _copiedLine = new DistributionInfo(line);
    currentLine = line.getP_distribution_line_number().intValue();
    viewScopeMap.put("amtInput", line.getP_amount());
    viewScopeMap.put("lineDescription", line.getP_description());

    // set the accounting segment values
    GLAccountInfo account = line.getAccountInfo();
    // A line with account info refills the alias and splits its code into the segments. A line
    // without one blanks every segment.
    if (account != null)
    {
      if(_accountAlias == null)
      {
        _accountAlias = new AccountAlias();
      }
      _accountAlias.setCodeName(account.getP_short_alias());
      _accountAlias.setDescription(account.getP_short_alias_description());
      _accountAlias.setGLAccountInfo(account);

      updateSegmentValues();
    }
    else
    {
      try
      {
        for (AccountSegment seg : getAccountSegments())
        {
          seg.updateValue(null);
        }
      }
      catch (Exception e)
      {
        addUserMessage(new ResourceStrings().getWebString("FAILES_EBS_ACCOUNT"));
      }
    }

    // Set the values into the backing bean
    invoiceDate = line.getP_accounting_date();
    // we don't use the defaultline type because 
    // if it is null when we submit then the constraint 
    // in the xpu will catch it.
    lineType = line.getP_line_type_lookup_code();

    taxCode = line.getP_tax_code();

    ProjectInfo projectInfo = line.getProjectInfo();
    if (projectInfo != null)
    {
      _selectedProjectInfoName = projectInfo.getP_project_name();
      projectId = projectInfo.getP_project_id();
    }

    ProjTaskInfo projectTaskInfo = line.getProjectTaskInfo();
    if (projectTaskInfo != null)
    {
      projectTaskId = projectTaskInfo.getP_task_id();
      if (projectTaskInfo.getP_task_number() != null)
      {
        // Going through the setter marks the form dirty. The else branch assigns the field
        // directly, so a missing task number alone does not.
        setProjectTaskInfoPopupReturnValue(projectTaskInfo.getP_task_number());
      }
      else
      {
        _projectTaskInfoPopupReturnValue = null;
      }
    }

    // Set the value of the _expenditureTypePopupReturnValue
    ExpenditureType expType = line.getExpenditureType();
    if (expType != null)
    {
      expenditureType = expType.getP_expenditure_type();
      //expenditureTypePopupreturnvalue keeps track of the currently selected
      //expenditure type
      _expenditureTypePopupReturnValue = expType.getP_expenditure_type();
    }

    // Set the value of the _expenditureOrgPopupReturnValue
    ExpenditureOrg expOrg = line.getExpenditureOrg();
    if (expOrg != null)
    {
      expenditureOrg = expOrg.getP_expenditureorg_id();
      //expenditureOrgPopupReturnValue keeps track of the currently
      //selected
      // expenditure org
      _expenditureOrgPopupReturnValue = expOrg.getP_expenditureorg_name();
    }

    //Copy the contents of the distribution line additional
    //informatin map, to the view scope if additional
    //information is being viewed
    viewScopeMap.put("additionalInfoMap", line.getAdditionalInformation());

    // Note that we're not "editing" the line, we're just copying the data so
    // if the user decides to add, then a new row is copied, else if they hit
    // save, then the current(copied) row is updated.
    editingLine = false;
    // Even a plain copy marks the list as changed, so the next save writes the payload whether or
    // not the copy was added.
    unsavedChanges = true;

  }

  private DistributionInfo getCurrentlySelectedLine()
  {
    // Requires dlTable to be bound. It returns the selected row's data, or null when nothing is
    // selected.
    return (DistributionInfo) dlTable.getSelectedRowData();
  }

  public void addUserMessage(String projectInfoErrorMessage)
  {
    // A null client id makes this a global message, shown in the page's message area rather than
    // next to a component.
    FacesContext.getCurrentInstance().addMessage(null, new FacesMessage(projectInfoErrorMessage));
  }

  public UserSessionCtxInfo getEbsUserContext()
  {
    // Built once, carrying only the invoice's org id (null when the header has no ORG_ID).
    // resetSession drops it so the next task uses its own org.
    if (ebsUserContext == null)
    {
      ebsUserContext = new UserSessionCtxInfo(null, null, null, getOrgIdFromInvoiceHeaderMap());
    }

    return ebsUserContext;
  }

  public Timestamp getInvoiceDateFromHeaderMap()
  {
    // The field is updated only when the header holds a date. Otherwise the current field value is
    // returned, which may be a copied line's date or null.
    Object temp = this.getInvoiceHeaderMap().get(XpathUtil.InvoiceHeaderAttributes.INVOICE_DATE.toString());
    if (temp != null)
    {
      invoiceDate = new Timestamp(((Date) temp).getTime());
    }
    if (logger.isLoggable(Level.FINEST))
      logger.log(Level.FINEST, "Got invoiceDate from invoiceHeaderMap: " + invoiceDate);
    return invoiceDate;
  }

  /**
   * Get the current ORG_ID of the invoice (from the map)
   * 
   * @return the org id, or null if not present
   */
  public BigDecimal getOrgIdFromInvoiceHeaderMap()
  {
    BigDecimal orgId = null;
    // ORG_ID is expected as a String and parsed into a BigDecimal; a non-numeric value throws
    // NumberFormatException to the caller.
    Object temp = this.getInvoiceHeaderMap().get(XpathUtil.InvoiceHeaderAttributes.ORG_ID.toString());
    if (temp != null)
    {
      orgId = new BigDecimal((String) temp);
    }
    if (logger.isLoggable(Level.FINER))
      logger.log(Level.FINER, "Got orgId from invoiceHeaderMap: " + orgId);
    return orgId;
  }

  /**
   * Get current glDate from the header map
   * 
   * @return the gl date, or null if not present
   */
  public Timestamp getGLDateFromInvoiceHeaderMap()
  {
    Timestamp glDate = null;
    // Read fresh from the header map on every call; null when the header has no GL date.
    Object temp = this.getInvoiceHeaderMap().get(XpathUtil.InvoiceHeaderAttributes.GL_DATE.toString());
    if (temp != null)
    {
      glDate = new Timestamp(((Date) temp).getTime());
    }
    if (logger.isLoggable(Level.FINER))
      logger.log(Level.FINER, "Got glDate from invoiceHeaderMap: " + glDate);
    return glDate;
  }

  /**
   * @return the current project id
   */
  public BigDecimal getProjectId()
  {
    return projectId;
  }

  public void setProjectId(BigDecimal projectId)
  {
    //The rich selectOneChoice does not unset the selected value when the user
    //clicks on a selected value in the list, so we have to do this ourselves.
    //This allows the user to deselect selected values.
    if ((this.projectId != null) && this.projectId.equals(projectId))
    {
      this.projectId = null;
    }
    else
    {
      this.projectId = projectId;
    }
  }

  /**
   * This method is needed for copying the currently selected line distribution info to the view scope
   * 
   * @return current taskid
   */
  public BigDecimal getProjectTaskId()
  {
    return projectTaskId;
  }

  /**
   * 
   * @param taskId
   */
  public void setProjectTaskId(BigDecimal taskId)
  {
    //The rich selectOneChoice does not unset the selected value when the
    //user
    //clicks on a selected value in the list, so we have to  do this ourselves.
    //This allows the user to deselect selected values.
    if ((this.projectTaskId != null) && this.projectTaskId.equals(taskId))
    {
      this.projectTaskId = null;
    }
    else
    {
      this.projectTaskId = taskId;
    }
  }

  /**
   * Set the unsaved changes flag to the passed in value.
   * 
   * @param unsavedChanges
   */
  public void setUnsavedChanges(boolean unsavedChanges)
  {
    this.unsavedChanges = unsavedChanges;
  }

  public boolean isUnsavedChanges()
  {
    return unsavedChanges;
  }

  /**
   * @param editingLine
   */
  public void setEditingLine(boolean editingLine)
  {
    this.editingLine = editingLine;
  }

  /**
   * @return boolean true if currently editing a line
   */
  public boolean isEditingLine()
  {
    return editingLine;
  }

  /**
   * Validates the project data associated with a DistributionLine
   */
  private boolean validateProjectData()
  {
    // Project coding is optional: if all four values are empty, the line passes. Otherwise every
    // missing value adds its own message before false is returned. Example: with only projectId
    // set, three messages are shown.
    boolean noErrors = true;
    // We don't want to flag these for no account info
    try
    {
      if ((projectId == null) && (projectTaskId == null) && (expenditureType == null) && (expenditureOrg == null))
        return noErrors;

      if (projectTaskId == null)
      {
        addUserMessage(new ResourceStrings().getWebString("TASKID_REQ"));
        noErrors = false;
      }
      if (projectId == null)
      {
        addUserMessage(new ResourceStrings().getWebString("PROJECTID_REG"));
        noErrors = false;
      }
      if (expenditureType == null)
      {
        addUserMessage(new ResourceStrings().getWebString("EXPENDTYPE_REQ"));
        noErrors = false;
      }
      if (expenditureOrg == null)
      {
        addUserMessage(new ResourceStrings().getWebString("EXPENDORG_REQ"));
        noErrors = false;
      }
    }
    catch (Exception ex)
    {
      noErrors = false;

      addUserMessage(new ResourceStrings().getWebString("INCOMPLETE_PROJECT_INFO"));
    }

    return noErrors;
  }

  public List<ExpenditureType> getExpenditureTypeChoices()
  {
    // The empty list is cached before the lookup. A missing service returns null this time but
    // leaves the empty list, so later calls return it without retrying; a failed lookup also
    // leaves it empty.
    if (expenditureTypeChoices == null)
    {
      if (logger.isLoggable(Level.FINEST))
        logger.log(Level.FINEST, "expenditureTypeChoices was null, initializing...");
      expenditureTypeChoices = new ArrayList<ExpenditureType>();
      try
      {
        InvoiceLookupService lookupService = getInvoiceLookupService();
        if (lookupService == null)
        {
          return null;
        }
        expenditureTypeChoices = lookupService.lookupGLAccountExpenditureType(getEbsUserContext());
      }
      catch (Exception e)
      {
        addUserMessage(new ResourceStrings().getWebString("FAILES_EBS_ACCOUNT"));
      }
    }
    return expenditureTypeChoices;
  }

  /**
   * Validator for the expenditure type input. Reselecting the current type returns early.
   * Otherwise the value is compared with each choice's description, and a value matching no
   * description adds INVALID_EXPENDTYPE.
   */
  public void expenditureTypeChanged(FacesContext facesContext, UIComponent uIComponent, Object object)
  {
    boolean isValid = false;
    if ((object != null) && (object.toString().length() > 0))
    {
      String expenditureType = object.toString();
      //if the user reselected the previously selected item,
      //keep it the same, and it will be unset by setExpenditureType()
      if ((expenditureType != null) && expenditureType.equals(getExpenditureTypePopupReturnValue()))
      {
        return;
      }
      for (ExpenditureType expenditureTypeChoice : getExpenditureTypeChoices())
      {
        if (expenditureTypeChoice.getP_description().equals(expenditureType))
        {
          expenditureType = expenditureTypeChoice.getP_expenditure_type();
          isValid = true;
          break;
        }
      }
      if (!isValid)
      {
        addUserMessage(new ResourceStrings().getWebString("INVALID_EXPENDTYPE"));
      }
    }
  }

  public List<ExpenditureOrg> getExpenditureOrgChoices()
  {
    // Same caching as the type choices: once the empty list is in place, a missing service or
    // failed lookup leaves it empty. The orgs are dated with invoiceDate as it stands.
    if (expenditureOrgChoices == null)
    {
      if (logger.isLoggable(Level.FINEST))
        logger.log(Level.FINEST, "projectInfoChoices was null, initializing...");
      expenditureOrgChoices = new ArrayList<ExpenditureOrg>();
      try
      {
        InvoiceLookupService lookupService = getInvoiceLookupService();
        if (lookupService == null)
        {
          return null;
        }
        expenditureOrgChoices = lookupService.lookupGLAccountExpenditureOrg(getEbsUserContext(), invoiceDate);
      }
      catch (Exception e)
      {
        addUserMessage(new ResourceStrings().getWebString("FAILES_EBS_ACCOUNT"));
      }
    }
    return expenditureOrgChoices;
  }

  /**
   * Validator for the expenditure org input. It matches the submitted name against org names and,
   * on a match, stores that org's id in expenditureOrg. An unmatched name adds INVALID_EXPENDORG,
   * and reselecting the current name returns early.
   */
  public void expenditureOrgChanged(FacesContext facesContext, UIComponent uIComponent, Object object)
  {
    boolean isValid = false;
    if ((object != null) && (object.toString().length() > 0))
    {
      String expOrg = object.toString();
      //if the user reselected the previously selected item,
      //keep it the same, and it will be unset by setExpenditureOrg()
      if (expOrg.equals(getExpenditureOrgPopupReturnValue()))
      {
        return;
      }
      for (ExpenditureOrg expenditureOrgChoice : getExpenditureOrgChoices())
      {
        if (expenditureOrgChoice.getP_expenditureorg_name().equals(expOrg))
        {
          expenditureOrg = expenditureOrgChoice.getP_expenditureorg_id();
          isValid = true;
          break;
        }
      }
      if (!isValid)
      {
        addUserMessage(new ResourceStrings().getWebString("INVALID_EXPENDORG"));
      }
    }
  }

  public List<ProjTaskInfo> getProjectTaskInfoChoices()
  {
    // Tasks are fetched for the projectId current at first load and cached until resetComponents
    // clears the list.
    if (projectTaskInfoChoices == null)
    {
      if (logger.isLoggable(Level.FINEST))
        logger.log(Level.FINEST, "projectTaskInfoChoices was null, initializing...");
      projectTaskInfoChoices = new ArrayList<ProjTaskInfo>();
      try
      {
        InvoiceLookupService lookupService = getInvoiceLookupService();
        if (lookupService == null)
        {
          return null;
        }
        projectTaskInfoChoices = lookupService.lookupGLAccountProjectTask(getEbsUserContext(), projectId);
      }
      catch (Exception e)
      {
        addUserMessage(new ResourceStrings().getWebString("FAILES_EBS_ACCOUNT"));
      }
    }
    return projectTaskInfoChoices;
  }

  /**
   * Validator for the task number input. It compares the string form of each choice's task number
   * with the submitted value and, on a match, stores that task's id in projectTaskId. An unmatched
   * value adds INVALID_TASKID.
   */
  public void taskNumberChanged(FacesContext facesContext, UIComponent uIComponent, Object object)
  {
    boolean isValid = false;
    if ((object != null) && (object.toString().length() > 0))
    {
      String taskInfoNumber = object.toString();
      //if the user reselected the previously selected item,
      //keep it the same, and it will be unset by setProjectTaskId()
      if ((taskInfoNumber != null) && taskInfoNumber.equals(getProjectTaskInfoPopupReturnValue()))
      {
        return;
      }
      for (ProjTaskInfo projectTaskInfoChoice : getProjectTaskInfoChoices())
      {
        if (projectTaskInfoChoice.getP_task_number().toString().equals(taskInfoNumber))
        {
          projectTaskId = projectTaskInfoChoice.getP_task_id();
          isValid = true;
          break;
        }
      }
      if (!isValid)
      {
        addUserMessage(new ResourceStrings().getWebString("INVALID_TASKID"));
      }
    }
  }

  public List<ProjectInfo> getProjectInfoChoices()
  {
    // Projects are dated with invoiceDate as it stands and cached like the other choice lists.
    if (projectInfoChoices == null)
    {
      if (logger.isLoggable(Level.FINEST))
        logger.log(Level.FINEST, "projectInfoChoices was null, initializing...");
      projectInfoChoices = new ArrayList<ProjectInfo>();
      try
      {
        InvoiceLookupService lookupService = getInvoiceLookupService();
        if (lookupService == null)
        {
          return null;
        }
        projectInfoChoices = lookupService.lookupGLAccountProjects(getEbsUserContext(), invoiceDate);
      }
      catch (Exception e)
      {
        addUserMessage(new ResourceStrings().getWebString("FAILES_EBS_ACCOUNT"));
      }
    }
    return projectInfoChoices;
  }

  /**
   * Validator for the project input. The submitted value is compared with each project number,
   * skipping choices with no number, and a match stores that project's id in projectId. The early
   * return compares against the selected project name; an unmatched value adds INVALID_PROJECTID.
   */
  public void projectNameValidator(FacesContext facesContext, UIComponent uIComponent, Object object)
  {
    boolean isValid = false;
    if ((object != null) && (object.toString().length() > 0))
    {
      String projectInfoNumber = object.toString();
      //if the user reselected the previously selected item,
      //keep it the same, and it will be unset by setSelectedProjectInfoName()
      if (projectInfoNumber.equals(getSelectedProjectInfoName()))
      {
        return;
      }
      for (ProjectInfo projectInfoChoice : getProjectInfoChoices())
      {
        if ((projectInfoChoice.getP_project_number() != null)
            && projectInfoChoice.getP_project_number().equals(projectInfoNumber))
        {
          isValid = true;
          projectId = projectInfoChoice.getP_project_id();
          break;
        }
      }
      if (!isValid)
      {
        addUserMessage(new ResourceStrings().getWebString("INVALID_PROJECTID"));
      }
    }
  } // end projectNameValidator()

  public boolean isDisableEdit()
  {
    // Recomputed from lineType on every read, so it follows the last copied or selected line. A
    // null lineType leaves the previous value.
    if (lineType != null)
    {
      if (lineType.compareToIgnoreCase("TAX") == 0)
      {
        disableEdit = true;
      }
      else
      {
        disableEdit = false;
      }
    }
    return disableEdit;
  }

  /**
   * Check the page flow to see if we are in readonly mode. We really only need to check the first time through because
   * that information will probably not change during the life of the session.
   * 
   * @return true if in read only mode
   */
  public boolean isReadOnly()
  {
    // The flag is cached in page flow scope under "readOnlyMode", so configuration is read only
    // when that entry is missing. The READ_ONLY parameter is parsed with Boolean.parseBoolean:
    // "TRUE" in any case gives true, anything else false, and a missing parameter gives false.
    Map<String, Object> pfs = AdfFacesContext.getCurrentInstance().getPageFlowScope();
    readOnlyMode = (Boolean) pfs.get("readOnlyMode");
    if (readOnlyMode == null)
    {
      AxfSolutionParametersPK key = new AxfSolutionParametersPK(new AxfSessionUtil().getActiveCommandNamespace(), // command
          // namespace
          "oracle.imaging.axf.web.backing.Coding", // class
          "READ_ONLY", // name
          (String) AxfFacesUtil.getELValue("#{AxfConversationContainer.activeConversation.axfConversation.solutionNamespace}"));

      AxfSolutionParameters param = AxfServiceLocator.getConfigurationService().getSolutionParameter(key);
      if (param != null)
      {
        readOnlyMode = Boolean.parseBoolean(param.getParameterValue());
      }
      else
        readOnlyMode = false;
      pfs.put("readOnlyMode", readOnlyMode);
    }
    if (readOnlyMode == null)
      readOnlyMode = false;
    return readOnlyMode;
  }

  /**
   * disable to value of the project columns in the free form area, and the line type in the distribution lines table
   * according to the axf solution parameter setting "DISABLE_PROJECT".
   *
   * @return True if the project is disabled.
   */
  public boolean isProjectDisabled()
  {
    Map<String, Object> pfs = AdfFacesContext.getCurrentInstance().getPageFlowScope();
    Boolean isProjectDisabled = false;

    // Taken from page flow scope when present; otherwise read from the DISABLE_PROJECT solution
    // parameter under the same key scheme as READ_ONLY.
    isProjectDisabled = (Boolean) pfs.get("isProjectDisabled");

    if (isProjectDisabled == null)
    {
      AxfSolutionParametersPK key = new AxfSolutionParametersPK(new AxfSessionUtil().getActiveCommandNamespace(), // command namespace
          "oracle.imaging.axf.web.backing.Coding", // class
          "DISABLE_PROJECT", // name
          (String) AxfFacesUtil.getELValue("#{AxfConversationContainer.activeConversation.axfConversation.solutionNamespace}"));

      AxfSolutionParameters param = AxfServiceLocator.getConfigurationService().getSolutionParameter(key);
      if (param != null)
      {
        isProjectDisabled = Boolean.parseBoolean(param.getParameterValue());
      }
      else
        isProjectDisabled = false;
      pfs.put("isProjectDisabled", isProjectDisabled);
    }

    return isProjectDisabled;
  }

  public List<GLAccountInfo> getProjectInfoChoices(String search)
  {
    // Returns account aliases, not projects, cached in glLineChoices. They are dated with the GL
    // date, falling back to the invoice date, and fetched once.
    if (glLineChoices == null)
    {
      if (logger.isLoggable(Level.FINEST))
        logger.log(Level.FINEST, "projectInfoChoices was null, initializing...");
      glLineChoices = new ArrayList<GLAccountInfo>();
      try
      {
        InvoiceLookupService lookupService = getInvoiceLookupService();
        if (lookupService == null)
        {
          return null;
        }
        Timestamp glDate = getGLDateFromInvoiceHeaderMap();
        if (glDate == null)
          glDate = this.getInvoiceDateFromHeaderMap();
        glLineChoices = lookupService.lookupGLAccountShortAliasList(getEbsUserContext(), glDate);
      }
      catch (Exception e)
      {
        addUserMessage(new ResourceStrings().getWebString("FAILES_EBS_ACCOUNT"));
      }
    }
    return glLineChoices;
  }

  /**
   * Validator for the alias input. Reselecting the current alias returns early. An exact match on
   * the short alias becomes the current alias, updates the code name (marking the form dirty) and
   * fills the segments from the alias's code. No match adds INVALID_ALIASCODE.
   */
  public void accountAliasValidator(FacesContext facesContext, UIComponent uIComponent, Object object)
  {
    boolean isValid = false;
    if ((object != null) && (object.toString().length() > 0))
    {
      String codeName = object.toString();
      if((getAccountAlias() != null) && codeName.equals(getAccountAlias().getCodeName()))
      {
        return;
      }
      for (GLAccountInfo glLineChoice : getProjectInfoChoices(codeName + "%"))
      {
        if (glLineChoice.getP_short_alias().equals(codeName))
        {
          isValid = true;
          AccountAlias info = new AccountAlias();
          info.setCodeName(glLineChoice.getP_short_alias());
          info.setDescription(glLineChoice.getP_short_alias_description());
          info.setGLAccountInfo(glLineChoice);
          
          setAccountAlias(info);
          setAccountAliasCodeName(glLineChoice.getP_short_alias());
          updateSegmentValues();
          break;
        }
      }
      if (!isValid)
      {
        addUserMessage(new ResourceStrings().getWebString("INVALID_ALIASCODE"));
      }
    }
  } // end accountAliasValidator()

  // update the segments values
  public void updateSegmentValues()
  {
    // Does nothing while the delimiter is unknown. Any exception, including a missing alias, shows
    // FAILES_EBS_ACCOUNT.
    try
    {
      //Use the received combinationCode to fill the value of the several combinations
      //Note: The dist_code_concatenated may have more than one delimiter, not using index to update.
      
      String ebsAccountSegmentDelimiter = getEbsAccountSegmentToken();
      if (ebsAccountSegmentDelimiter != null)
      {
        // quote the delimiter so that it is matched literally
        String escapedDelimiter = Pattern.quote(ebsAccountSegmentDelimiter);
        
        String concatenatedCode = this.getAccountAlias().getGLAccountInfo().getP_dist_code_concatenated();
        // Pieces go to segments by position. Example: with "." and "01.520.7530", segments 1 to 3
        // get "01", "520" and "7530". split drops trailing empty strings, so fewer pieces than
        // segments raise an index error that lands in the catch.
        String[] arr = concatenatedCode.split(escapedDelimiter);
        if (arr.length > 0)
        {
          int i = 0;

          for (AccountSegment seg : getAccountSegments())
          {
            seg.updateValue(arr[i++]);
          }
        }
        else
        {
          // Reached when the code holds only delimiters, since split then returns an empty array.
          // The message includes the code and the quoted delimiter.
          String message = new ResourceStrings().getWebString("FAILED_EBS_SEGMENT_PARSING");
          addUserMessage(MessageFormat.format(message, concatenatedCode, escapedDelimiter));
        }
      }
    }
    catch (Exception e)
    {
      addUserMessage(new ResourceStrings().getWebString("FAILES_EBS_ACCOUNT"));
    }
  }

  private void cleanViewScope()
  {
    // invoiceHeaderMap must be reinitialized. This will need to fire again 
    // and again for each transaction
    AdfFacesContext.getCurrentInstance().getViewScope().clear();
    invoiceHeaderMap = null;
  }

  private void resetSelectedRowKeys()
  {
    // Reset the selected row data (i.e. the selected distribution line)
    if ((getDlTable() != null) && (getDlTable().getSelectedRowKeys() != null))
    {
      getDlTable().getSelectedRowKeys().clear();
    }
    // Re-enables editing for whatever line is selected next.
    disableEdit = false;
  }

  private void resetComponents()
  {
    // Clean out the local values, so that any select lists dependent on
    // a previous selection will be flushed and query from scratch
    // We may want to go thru the session bindings and find lov components
    // and call: refreshControl() instead of just reseting all, this would
    // definitely be a touch more efficient
    _accountAliasLOVModel = null;
    _accountAlias = null;
    _accountAliasCodeName = null;
    _accountSegments = null;

    // Reset the project list of values objects
    _projectInfoItemsModel = null;
    _projectTaskInfoItemsModel = null;
    _expenditureOrgModel = null;
    _expenditureTypeModel = null;

    // Reset the return values
    _projectInfoPopupReturnValue = null;
    _projectTaskInfoPopupReturnValue = null;
    _expenditureOrgPopupReturnValue = null;
    _expenditureTypePopupReturnValue = null;
    _selectedProjectInfoName = null;
    _projectTaskInfoItems = null;
    _expenditureOrgItems = null;
    _expenditureTypeItems = null;

    projectId = null;

    // invoiceDate is cleared too, so the next lookup reloads it from the header.
    invoiceDate = null;
    projectTaskId = null;

    // Set the attributes we use to fill out the instance information
    expenditureType = null;
    expenditureOrg = null;

    expenditureTypeChoices = null;
    expenditureOrgChoices = null;

    projectTaskInfoChoices = null;
    projectInfoChoices = null;

    glLineChoices = null;

    dirtyInput = false;
    
    // reset the amount and description inputs
    AdfFacesContext.getCurrentInstance().getViewScope().remove("amtInput");
    AdfFacesContext.getCurrentInstance().getViewScope().remove("lineDescription");
  }

  /**
   * Reset the whole session
   */
  public void resetSession()
  {
    // Clears everything tied to the current task: the form, edit state, view scope, lines, task,
    // header map, user context and cached validation flag. The next task then reloads all of it
    // from its own payload. The segment delimiter and service references are kept.
    resetComponents();
    expenditureOrg = null;
    accountPanelForm = null;
    currentLine = 0;
    editingLine = false;

    cleanViewScope();

    // Clear the payload, because we're on to other things...
    distributionLines = null;
    _accountAliasInputLOV = null;
    task = null;
    isValidationRequired = null;
    invoiceHeaderMap = null;

    ebsUserContext = null;
  }

  /**
   * Check if at least one of the segment values is exist.
   * Not: the segment value may be empty string "". (aggregation segment), so we don't check it.
   * @return true if at least one segment has a value
   */
  private boolean isSegmentValuesExist()
  {
    // Checks every segment and reports whether any holds a non-empty value. Together with
    // isSegmentValidationRequired, it decides whether the account must be validated.
    boolean isValueExist = false;
    for (AccountSegment seg : getAccountSegments())
    {
      if ((seg != null) && (seg.getValue() != null) && (seg.getValue().length() > 0))
      {
        isValueExist = true;
      }
    }
    return isValueExist;
  }

  /**
   * Validates the EBS Account information entered for the current line on the UI.
   * 
   * @return Returns the account information object found in EBS if validation is successful.
   *         Otherwise it returns null. A validation error message is also added to the current
   *         context by this method in the event of non successful validation.
   */
  private GLAccountInfo validateAccountSegmentsAndGetAccountInfo()
  {
    if (logger.isLoggable(Level.FINER))
      logger.entering(this.getClass().getName(), "validateAccountSegmentsAndGetAccountInfo");

    // With validation not required and all segments blank, returns null without a message, and
    // addDistributionLine accepts the line without an account.
    GLAccountInfo acct = null;

    boolean nonAggregateCheckFailed = false; // true if segment values don't have correct aggregation information

    if (!isSegmentValidationRequired() && !isSegmentValuesExist())
    {
      return acct;
    }

    // Check for missing segments 
    for (AccountSegment seg : getAccountSegments())
    {
      // Every segment is checked and each problem gets its own message, so the user sees all bad
      // segments at once before the method returns null.
      if ((seg == null) || (seg.getValue() == null) || (seg.getValue().length() < 1))
      {
        addUserMessage(new ResourceStrings().getWebString("SEGMENT_REQ"));
        nonAggregateCheckFailed = true;
      }
      // validate the segment value against its value set
      FlexSegmentValueInfo flexSegment = new FlexSegmentValueInfo();
      flexSegment.setP_flex_value(seg.getValue());
      flexSegment.setP_flex_value_id(seg.getFlexSegmentInfo().getP_flex_value_set_id());
      if (!((AccountSegmentLOVModel) seg.getLovModel()).isValueValid(flexSegment))
      {
        addUserMessage(seg.getName() + new ResourceStrings().getWebString("INVALID_SEGMENT"));
        nonAggregateCheckFailed = true;
      }
    } // end check for aggregation
    if (nonAggregateCheckFailed)
    {
      return acct;
    }

    // All segments have values...
    try
    {
      InvoiceValidationService validationService = getInvoiceValidationService();
      if (validationService == null)
      {
        return null;
      }
      // needed to construct a combination, typically this is a '.' or '-'
      String accountDelimiter = getEbsAccountSegmentToken();
      // Build up the combination of the account
      StringBuffer accountNumber = new StringBuffer();
      Iterator<AccountSegment> asi = getAccountSegments().iterator();
      while (asi.hasNext())
      { // Put the value of the current segment into the account number
        accountNumber.append(asi.next().getValue());
        // add a delimiter if there are any more values
        if (asi.hasNext())
        {
          accountNumber.append(accountDelimiter);
        }
      }

      // Get the account back from the validationService
      acct = validationService.validateAccountCode(getEbsUserContext(), accountNumber.toString(),
          getGLDateFromInvoiceHeaderMap());

      // validationErrorMessage of the account could contains information about possible errors
      // but we still may receive an account.
      // For aggregated accounts (i.e. accounts with some segments blank),
      // if you call this procedure, it will always throw an error, but other than
      // that, it should
      // function normally.
      if (acct.getValidationErrorMessage() != null)
      {
        // A validation message from the service is shown to the user, and the account is discarded
        // even though one came back.
        addUserMessage(acct.getValidationErrorMessage());
        acct = null;
      }
    }
    catch (Exception ex)
    {
      // Exceptions are swallowed without a message, returning null. Because this point is past the
      // early return, addDistributionLine then shows its generic invalid-account message.
      acct = null;
    }
    if (logger.isLoggable(Level.FINER))
      logger.exiting(this.getClass().getName(), "validateAccountSegmentsAndGetAccountInfo", acct);
    return acct;
  } // end validateAccountSegmentsAndGetAccountInfo()

  /**
   * Refreshes the account segments of the panel form
   * 
   * @param returnPopupEvent
   */
  public void accountAliasReturnFromDialog(ReturnPopupEvent returnPopupEvent)
  {
    // Re-renders the account panel so segment values filled during alias validation appear once
    // the dialog closes.
    if (accountPanelForm != null)
    {
      AdfFacesContext.getCurrentInstance().addPartialTarget(accountPanelForm);
      AdfFacesContext.getCurrentInstance().partialUpdateNotify(accountPanelForm);
    }

  }

  /**
   * 
   * @return the current payload based on the current task...
   */
  public Element getCurrentPayload()
  {
    // Uses the cached task or loads it from the session. With no task in the session, this returns
    // null, and the XpathUtil calls receive null as payload.
    if (task == null)
    {
      task = getCurrentTask();
    }
    if (task == null)
    {
      return null;
    }
    else
    {
      return task.getPayload();
    }
  }

  public void setAccountPanelForm(RichPanelFormLayout accountPanelForm)
  {
    this.accountPanelForm = accountPanelForm;
  }

  public RichPanelFormLayout getAccountPanelForm()
  {
    return accountPanelForm;
  }

  /**
   * @param taskInfo
   */
  private void setCurrentTask(TaskInfo taskInfo)
  {
    // Hands the updated task to a task session, so later getCurrentTask calls return the saved
    // version.
    BpelTaskSession taskSession = new BpelTaskSession();
    taskSession.setCurrentTask(taskInfo);

  }

  /**
   * Retrieves a TaskInfo Object from the current session
   * 
   * @return The current TaskInfo object
   */
  private TaskInfo getCurrentTask()
  {
    TaskInfo taskInfo;
    // A short-lived session is opened, read and disposed. The TaskInfo it returned is used after
    // disposal.
    BpelTaskSession taskSession = new BpelTaskSession();
    taskInfo = taskSession.getCurrentTask();
    taskSession.dispose();
    return taskInfo;

  }

  /**
   * Sets the popup value
   * 
   * @param popup
   */
  public void setPopup(RichPopup popup)
  {
    this.popup = popup;
  }

  public RichPopup getPopup()
  {
    return popup;
  }

  /**
   * @return the accountSegmentToken-
   * @throws Exception
   */
  public String getEbsAccountSegmentToken() throws Exception
  {
    // Fetched once. While the lookup service is unavailable, it stays null and is requested again
    // on the next call.
    if (ebsAccountSegmentToken == null)
    {
      InvoiceLookupService lookupService = getInvoiceLookupService();
      if (lookupService != null)
      {
        // Ask the service for the account segment delimiter token
        ebsAccountSegmentToken = lookupService.lookupGLAccountDelimiter(getEbsUserContext());
      }
    }
    return ebsAccountSegmentToken;
  }

  public boolean isSegmentValidationRequired()
  {
    // The service answer is cached until resetSession. A failing lookup returns true without
    // caching, so validation is enforced and the service is asked again next time.
    if (isValidationRequired == null)
    {
      InvoiceLookupService lookupService = getInvoiceLookupService();
      if (lookupService != null)
      {
        try
        {
          isValidationRequired = lookupService.isSegmentValidationRequired(getEbsUserContext());
        }
        catch (Exception ex)
        {
          return true;
        }
      }
    }
    return (isValidationRequired == null) || isValidationRequired;
  }

  public void editDatatableRow(ClientEvent clientEvent)
  {
    //If we're not in readonly mode
    if (!readOnlyMode)
    {
      copyCurrentlySelectedDistributionLine(null);
      editingLine = true;
    }
  }

  /**
   * Update the distribution line numbers. This method is useful when the order of distribution lines is changed This
   * operation should be invoked whenever the DISTRIBUTIONS list in the XML Payload is modified...
   */
  private void updateDistributionLineNumbers()
  {
    if ((distributionLines == null) || (distributionLines.size() < 1))
      return;

    int lineNumber = 1;
    for (DistributionInfo line : distributionLines)
    {
      line.setP_distribution_line_number(new BigDecimal(lineNumber++));
    }

  }

  public void dispose()
  {
    // Releases the facade once; the field is then nulled, so a second dispose call does nothing.
    if (bpelFacade != null)
    {
      bpelFacade.dispose();
    }
    bpelFacade = null;

  }

  protected void finalize() throws Throwable
  {
    if (logger.isLoggable(Level.FINE))
    {
      logger.log(Level.FINE, "Cleaning up instance of Coding: " + this);
    }
    // Releases the facade when the garbage collector finalizes the bean, in case dispose was never
    // called.
    dispose();
    super.finalize();
  }

}
