/*
 * Backs a three-stop configuration train: pick a BPEL connection, then a composite, service and
 * operation, then map each payload element to a value source. setBpelConfig must be called first.
 * It saves the incoming WorkflowConfig as XML and keeps a deserialized copy in bpelConfig, and the
 * train edits only that copy, so cancelTrain can rebuild the starting state from the XML. The
 * choice lists (components, services, operations, payload, values) are built lazily and cached in
 * fields. Whenever an upstream choice changes they are cleared in cascade, and each clear also
 * nulls the matching setting in bpelConfig. Payload edits live in a map of PayloadItem objects and
 * are written back to bpelConfig as a payload mapping only when the payload stop is validated.
 */
package oracle.imaging.ui.backing;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.faces.event.ActionEvent;
import javax.faces.event.ValueChangeEvent;
import javax.faces.model.SelectItem;

import oracle.adf.view.rich.component.rich.data.RichTable;
import oracle.adf.view.rich.component.rich.data.RichTreeTable;
import oracle.adf.view.rich.context.AdfFacesContext;
import oracle.adf.view.rich.event.DialogEvent;
import oracle.imaging.Application;
import oracle.imaging.Connection;
import oracle.imaging.FieldType;
import oracle.imaging.ImagingException;
import oracle.imaging.NameId;
import oracle.imaging.ServicesFactory;
import oracle.imaging.ValidationException;
import oracle.imaging.WorkflowFunction;
import oracle.imaging.bpel.BpelComposite;
import oracle.imaging.bpel.BpelDiscoveryService;
import oracle.imaging.bpel.BpelOperation;
import oracle.imaging.bpel.BpelPayloadItem;
import oracle.imaging.bpel.PayloadMapping;
import oracle.imaging.common.Persistence;
import oracle.imaging.common.StringHelper;
import oracle.imaging.factory.InProcessServicesFactory;
import oracle.imaging.ui.model.connection.BpelData;
import oracle.imaging.ui.resources.ResourceStrings;
import oracle.imaging.validation.ValidationService;

import org.apache.myfaces.trinidad.event.SelectionEvent;
import org.apache.myfaces.trinidad.model.ChildPropertyTreeModel;
import org.apache.myfaces.trinidad.model.RowKeySet;
import org.apache.myfaces.trinidad.model.RowKeySetTreeImpl;
import org.apache.myfaces.trinidad.model.TreeModel;

/**
 * The stop IDs declared below are the only values that getTrainRoute, validateCurrentStop and
 * prepareToEnterStop compare against, and setCurrentStopId comes from the superclass.
 */
public class BpelConfigState extends TrainStopSupport
{
  // Train stop IDs
  private static final String TRAIN_STOP_BPEL_JNDI      = "bpelJndi";
  private static final String TRAIN_STOP_BPEL_COMPONENT = "bpelComponent";
  private static final String TRAIN_STOP_BPEL_PAYLOAD   = "bpelPayload";
  /**
   * The list order is the route order returned by getTrainRoute: connection (JNDI), then
   * component, then payload. The list is static and shared by every instance.
   */
  private static final List<String> STOP_IDS            = new ArrayList<String>();
  static
  {
    STOP_IDS.add(TRAIN_STOP_BPEL_JNDI);
    STOP_IDS.add(TRAIN_STOP_BPEL_COMPONENT);
    STOP_IDS.add(TRAIN_STOP_BPEL_PAYLOAD);
  }

  // application field prefix 
  private static final String APPLICATION_PREFIX = "IPM.APP.";
  /**
   * Blank entry with a null value. getMappingValueChoices inserts it at index 0 after sorting, so
   * it is always first and lets a mapping be unset.
   */
  private SelectItem choiceBlankItem             = new SelectItem();
  /**
   * Literal entry whose value is the FORMAT_VALUE key. getMappingLiteralChoices adds it for every
   * payload type except boolean and complex.
   */
  private SelectItem choiceLiteralItem           = new SelectItem();
  
  /**
   * Resolved lazily by getBpelDiscoveryService. It stays null unless the services factory is
   * in-process, and then every discovery-backed choice getter skips its lookup.
   */
  private BpelDiscoveryService bpelService;
  /**
   * Root list handed to the ChildPropertyTreeModel. It is replaced only through setInstance, which
   * also discards the cached payloadModel.
   */
  private Object payloadInstance           = null;
  private TreeModel payloadModel           = null;
  /**
   * Full discovery result, including inactive composites. getSelectedBpelComponent searches this
   * list, while components holds choices for the active ones only.
   */
  private List<BpelComposite> composites;
  private List<SelectItem> components;
  private List<SelectItem> services;
  private List<SelectItem> operations;
  /**
   * Top-level payload items of the chosen operation. getPayloadItem indexes into this list with
   * tree row keys, so it has to be the list the tree model was built from.
   */
  private List<BpelPayloadItem> payload;
  private RichTreeTable payloadTreeTable;
  /**
   * Starts empty, so the first getDisclosedRowKeys call with a bound tree table expands the whole
   * tree.
   */
  private RowKeySet disclosedRowKeys       = new RowKeySetTreeImpl();
  /**
   * Editable mapping per payload item id, in depth-first tree order. It stays null until
   * getPayloadValues builds it, and clearPayload resets it.
   */
  private Map<String, PayloadItem> values;
  /**
   * Each edit/initial pair backs a value editor dialog. The edit field is bound to the dialog, and
   * the initial copy is restored when the dialog is cancelled.
   */
  private String editFormatValue;
  private String initialFormatValue;
  private String editScUrlKey;
  private String initialScUrlKey;
  private String editScUrlXpath;
  private String initialScUrlXpath;

  // initial copy of BPEL configuration settings (for undo)
  private String originalBpelConfig;
  // current BPEL configuration settings
  private Application.WorkflowConfig bpelConfig;
  /**
   * Application fields that can supply payload values. getMappingApplicationFieldChoices and
   * getApplicationFieldDefinitions iterate this list directly, so it has to be set before the
   * payload stop builds its choices or is validated.
   */
  private List<FieldDefinition> fieldDefinitions;
  // header for BPEL config page
  private String bpelHeader;
  private List<ChoiceItem> standardChoiceItems;
  private List<ChoiceItem> systemChoices;
  private List<ChoiceItem> literalChoiceItems;
  /**
   * bpelConfig stores only the composite DN and the service name. These objects are kept so that
   * services and operations can be looked up from them.
   */
  private BpelComposite composite;
  private BpelComposite.Service service;
  private ResourceStrings resStrings = new ResourceStrings();
  /**
   * Filled on the first getConnectionChoices call and never cleared in this class. Later calls on
   * the same instance return the same array.
   */
  private SelectItem[] bpelConnectionChoices;
  private BpelData bpelData;
  /**
   * Bound table of the format value dialog. formatValueItemSelectionListener reads the selected
   * SelectItem from it by row index.
   */
  private RichTable formatValueChoicesTable;
  /**
   * Value of the choice picked in the format value table, held until the Add button is pressed. A
   * value that starts with APPLICATION_PREFIX names an application field.
   */
  private String formatValueItem;
  
  public BpelConfigState()
  {
    super();
    choiceBlankItem.setValue(null);
    choiceBlankItem.setLabel("");
    // The literal item's label is resolved once, with the user locale at construction time.
    choiceLiteralItem.setValue(WorkflowFunction.FORMAT_VALUE.getKey());
    choiceLiteralItem.setLabel(WorkflowFunction.FORMAT_VALUE.getLabel(super.getUserLocale()));

    // Every new instance starts the train at the JNDI stop.
    setCurrentStopId(TRAIN_STOP_BPEL_JNDI);
  }

  
  // ========================================================================
  // PUBLIC INSTANCE METHODS
  // ========================================================================

  /**
   * Called by the containing managed bean to set the BPEL configuration.
   * The configuration is saved and then a new instance of WorkflowConfig
   * is deserialized from the saved XML. This instance is what is updated
   * by the train stops. If no connection is set and exactly one connection
   * is available, that connection is selected.
   * 
   * @param aBpelConfig  The BPEL configuration.
   * @throws ImagingException
   */
  public void setBpelConfig(Application.WorkflowConfig aBpelConfig) throws ImagingException
  {
    // save original and update the current
    originalBpelConfig = Persistence.objToXml(aBpelConfig);
    // The round trip through XML yields a separate working copy. originalBpelConfig keeps the XML
    // so cancelTrain can rebuild the starting state from it.
    bpelConfig = (Application.WorkflowConfig) Persistence.xmlToObj(originalBpelConfig, Application.WorkflowConfig.class);
    
    // if no connection defined yet and only one choice available, default to that one
    if (bpelConfig.getConnection() == null)
    {
      // Calling getConnectionChoices here also fills its cache, so the connection list is loaded
      // as soon as the config arrives.
      SelectItem[] choices = getConnectionChoices();
      if (choices != null && choices.length == 1)
      {
        // The value goes through setConnection, which runs clearAll first. Any composite DN,
        // service, operation or payload mapping already in the config is nulled before the single
        // connection is stored.
        setConnection( (NameId) choices[0].getValue());
      }
    }
  }
  
  /**
   * Get the current configuration settings.
   * @return The configuration settings as currently defined.
   */
  public Application.WorkflowConfig getBpelConfig()
  {
    // Returns the live working copy, the same object returned by getUpdatedBpelConfig and
    // getUpdatedConfigSettings, so changes made through it affect this state directly.
    return bpelConfig;
  }
  
  /**
   * Get the current configuration settings.
   * @return The configuration settings as currently defined.
   */
  public Application.WorkflowConfig getUpdatedBpelConfig()
  {
    return bpelConfig;
  }

  /**
   * Set the BPEL field definitions.
   * @param theFieldDefinitions The definitions.
   */
  public void setFieldDefinitions(List<FieldDefinition> theFieldDefinitions)
  {
    fieldDefinitions = theFieldDefinitions;
  }
  
  /**
   * Returns the list exactly as it was set.
   */
  public List<FieldDefinition> getFieldDefinitions()
  {
    return fieldDefinitions;
  }
  
  /**
   * Set the header for the BPEL config page.
   * @param aHeader The header text.
   */
  public void setBpelHeader(String aHeader)
  {
    bpelHeader = aHeader;
  }
  
  /**
   * Get the page header text.
   * @return Page header text.
   */
  public String getBpelHeader()
  {
    return bpelHeader;
  }

  /**
   * Called by a train stop to commit its changes. Returns the updated
   * configuration settings.
   * @return The updated configuration settings.
   */
  public Application.WorkflowConfig getUpdatedConfigSettings()
  {
    return bpelConfig;
  }
  
  /**
   * Called by JSF framework to inject the payload treetable component
   * into this class
   * 
   * @param aPayloadTreeTable  RichTreetableTable
   */
  public void setPayloadTreeTable(RichTreeTable aPayloadTreeTable)
  {
    payloadTreeTable = aPayloadTreeTable;
  }
  
  /**
   * Get the current payload treetable from the session state.
   * 
   * @return payloadTreeTable  RichTreetableTable
   */
  public RichTreeTable getPayloadTreeTable()
  {
    return payloadTreeTable;
  }
  
  /**
   * Set the BPEL connection for the configuration. If the current 
   * connection is different than the new connection, then all adjacent
   * settings (user-defined component, service, operation) will be cleared.
   * @param connection The new connection.
   */
  public void setConnection(NameId connection)
  {
    // clearAll runs before the new connection is stored. It nulls the cached component, service
    // and operation lists and the payload, so the next getComponentChoices call rediscovers
    // composites for the new connection.
    NameId current = bpelConfig.getConnection();
    if (current == null ? connection != null : !current.equals(connection)) clearAll();
    bpelConfig.setConnection(connection);
  }
  
  public NameId getConnection()
  {
    return bpelConfig.getConnection();
  }
  
  /**
   * Set the BPEL component instance for the configuration.
   * @param aComposite BPEL component instance.
   */
  public void setComposite(BpelComposite aComposite)
  {
    composite = aComposite;
    // Only the DN goes into bpelConfig. The composite object stays in the composite field for
    // getServiceChoices and getSelectedService to use.
    if (composite != null) bpelConfig.setCompositeDn(composite.getCompositeDn());
    else                   bpelConfig.setCompositeDn(null);
  }
  
  public BpelComposite getComposite()
  {
    return composite;
  }

  /**
   * Set the BPEL web service instance for the configuration.
   * @param aService BPEL web service instance.
   */
  public void setService(BpelComposite.Service aService)
  {
    service = aService;
    // bpelConfig keeps just the service name. getOperationChoices and getPayload later turn that
    // name back into a Service through getSelectedService on the current composite.
    if (service != null) bpelConfig.setService(service.getName());
    else                 bpelConfig.setService(null);
  }
  
  public BpelComposite.Service getService()
  {
    return service;
  }
  
  /**
   * Set the BPEL web service operation for the configuration.
   * @param operation The BPEL web service operation.
   */
  public void setOperation(String operation)
  {
    // The operation is kept only as a name in bpelConfig; no local field mirrors it.
    bpelConfig.setOperation(operation);
  }
  
  public String getOperation()
  {
    return bpelConfig.getOperation();
  }
  
  
  // ========================================================================
  // PUBLIC INSTANCE METHODS--CHOICES
  // ========================================================================
  
  /**
   * Get the set of BPEL connections to choose from.
   * @return The choices.
   */
  public SelectItem [] getConnectionChoices()
  {
    // Built once per instance. If the listing failed, the array holds only the connections
    // gathered before the error, and that partial array stays cached.
    if (bpelConnectionChoices == null)
    {
      List<SelectItem> choices = new ArrayList<SelectItem>();
      try
      {
        // Each item's label is the connection name, its value is the connection's NameId, and the
        // description is copied only when one exists.
        for (Connection bpelCon: getBpelData().listConnections())
        {
          SelectItem item = new SelectItem();
          item.setLabel(bpelCon.getName());
          item.setValue(bpelCon.toNameId());
          if (bpelCon.getDescription() != null) item.setDescription(bpelCon.getDescription());
          choices.add(item);
        }
      } catch (Exception e)
      {
        // The error is shown in the UI instead of being thrown, so the page still gets an array,
        // possibly empty.
        super.reportErrorInUI(e);
      }
      bpelConnectionChoices = choices.toArray(new SelectItem[choices.size()]);
    }

    return bpelConnectionChoices;
  }
  
  /**
   * Get the managed bean handling BPEL connection data.
   * @return The managed bean.
   */
  private BpelData getBpelData()
  {
    if (bpelData == null)
    {
      // The BpelData managed bean is resolved once through the EL expression #{ImagingBpelData}
      // and cached for the life of this instance.
      bpelData = (BpelData) super.elEvaluator.evaluateExpressionToObject(
        "#{ImagingBpelData}", BpelData.class);
    }
    return bpelData;
  }

  
  // ========================================================================
  // PUBLIC INSTANCE METHODS--TREE
  // ========================================================================
  
  /**
   * Get the set of rows in the payload tree that are disclosed. While the
   * set is still empty, all descendants of each root node are added to it
   * so that the whole tree is initially expanded.
   * 
   * @return Set of the disclosed row keys.
   */
  public RowKeySet getDisclosedRowKeys()
  {
    // Only a call that finds the set empty and a tree table bound fills it. After that, the user's
    // own expand and collapse state is returned unchanged.
    if (disclosedRowKeys.isEmpty() && payloadTreeTable != null)
    {
      TreeModel model = (TreeModel) payloadTreeTable.getValue();
      disclosedRowKeys.setCollectionModel(model);
      List<Object> rootNodes = getRootNodes();
      // setRowKey moves the model's current-row cursor, which the table also uses, so the old key
      // is saved here and put back after the loop.
      Object oldKey = model.getRowKey();
      for (Object node : rootNodes)
      {
        model.setRowKey(node);
        disclosedRowKeys.addAll();
      }
      model.setRowKey(oldKey);
    }
    return disclosedRowKeys;
  }

  /**
   * Collects the row key of every top-level row: the cursor moves to the root level with
   * setRowKey(null), then walks row indexes 0 to rowCount-1. For example, a payload with three
   * top-level items yields three keys. The finally block restores the cursor even if a step fails.
   */
  private List<Object> getRootNodes()
  {
    TreeModel model = (TreeModel) payloadTreeTable.getValue();
    Object oldKey = model.getRowKey();
    ArrayList<Object> rootNodes = new ArrayList<Object>();
    try
    {
      model.setRowKey(null);
      model.setRowIndex(0);
      int childCount = model.getRowCount();
      for (int i = 0; i < childCount; i++)
      {
        model.setRowIndex(i);
        rootNodes.add(model.getRowKey());
      }
    }
    finally
    {
      model.setRowKey(oldKey);
    }
    return rootNodes;
  }

  public void setDisclosedRowKeys(RowKeySet rowKeySet)
  {
    disclosedRowKeys = rowKeySet;
  }

  
  // ========================================================================
  // PUBLIC INSTANCE METHODS--NAVIGATION
  // ========================================================================
  /**
   * Event processor for the cancel button. Causes any changes to be
   * undone.
   * @param event  Triggered event.
   * @return navigation outcome; "cancel".
   */
  public String cancelTrain(ActionEvent event)
  {
    // Rebuilding from the XML saved in setBpelConfig discards every edit made to bpelConfig since
    // then.
    try
    {
      // undo any changes by recreating config settings from original XML
      bpelConfig = (Application.WorkflowConfig) 
        Persistence.xmlToObj(originalBpelConfig, Application.WorkflowConfig.class);
    }
    catch (ImagingException e)
    {
      // The checked ImagingException is rethrown unchecked because this action method can only
      // return a navigation outcome.
      throw new RuntimeException(e);
    }
    return "cancel";
  }

  /**
   * Event processor for the ok button. Causes the configuration settings
   * to remain in their current state.
   * @param event  Triggered event.
   * @return navigation outcome; "finished".
   */
  public String commitTrain(ActionEvent event)
  {
    // Nothing is copied on OK: the train edited bpelConfig in place, and the caller reads it back
    // through getBpelConfig or getUpdatedConfigSettings.
    return "finished";
  }

  /**
   * Called from the abstract superclass to validate the current stop in
   * the configuration train before navigating to another stop. This
   * method calls out to another business logic bean that performs
   * the actual validation.
   * 
   * @param nextStopId   The next stop. This could be the same as the
   *                     current stop.
   * @return The next stop to be displayed; if the value in the parameter
   *         is returned, then the navigation can continue to that stop. Otherwise,
   *         the current stop should be re-displayed and the parameter
   *         will be ignored. This can happen if validation does not
   *         succeed.
   */
  protected String validateCurrentStop(String nextStopId)
  {
    String nextStop = nextStopId;
    // Each stop has its own validator. A stop ID that matches none of them passes nextStopId
    // through unchanged.
    if (getCurrentStopId().equals(TRAIN_STOP_BPEL_JNDI))
    {
      nextStop = validateJndiProperties(nextStopId);
    }
    else if (getCurrentStopId().equals(TRAIN_STOP_BPEL_COMPONENT))
    {
      nextStop = validateBpelComponent(nextStopId);
      // The payload is fetched only when validation lets the user leave the component stop.
      // getPayload reports its own lookup errors, and a null result keeps the user on the
      // component stop.
      if (!nextStop.equals(TRAIN_STOP_BPEL_COMPONENT))
      {
        // if a new component is there to move to, then ensure its
        // payload is set up
        getPayload();
        if (this.payload == null)
        {
          // no payload available; stay on the BPEL component stop
          nextStop = TRAIN_STOP_BPEL_COMPONENT;
        }
      }
    }
    else if (getCurrentStopId().equals(TRAIN_STOP_BPEL_PAYLOAD))
    {
      nextStop = validateBpelPayload(nextStopId);
    }

    return nextStop;
  }

  /**
   * Called from the abstract superclass to prepare for transitioning
   * to the given stop.
   * 
   * @param nextStopId  The next stop to be displayed.
   * @return The local ID of the stop where the train controller
   *         will transition to. By default this will be the same ID
   *         that is passed in, but this method can return a 
   *         different ID if we don't want to go to the desired 
   *         stop yet; for example, if the BPEL component properties
   *         are not set yet, the payload stop is redirected to the
   *         component stop.
   */
  protected String prepareToEnterStop(String nextStopId)
  {
    // Entering the component stop restores its selections from the stored configuration. The
    // stored composite DN is matched against the discovered composites, and a service or operation
    // is preselected only when it is the only choice.
    if (nextStopId.equals(TRAIN_STOP_BPEL_COMPONENT))
    {
      // set up component list
      getComponentChoices();
      if (components != null)
      {
        // see if configuration values exist for component; if so,
        // they become the selected components
        String compositeDn = bpelConfig.getCompositeDn();
        // A null stored DN matches nothing, because equals(null) is false for every composite, so
        // a fresh config falls into the else branch.
        BpelComposite currentComposite = getSelectedBpelComponent(compositeDn);
        if (currentComposite != null)
        {
          setComposite(currentComposite);
          getServiceChoices();
          // Example: a composite with one service whose service has two operations gets that
          // service selected, while the operation keeps whatever value bpelConfig already held.
          if (services != null && services.size() == 1)
          {
            setService( (BpelComposite.Service) services.get(0).getValue() );
            getOperationChoices();
            if (operations != null && operations.size() == 1)
            {
              setOperation( (String) operations.get(0).getValue() );
            }
          }
        }
        else
        {
          // composite not found; set everything to empty and report an error
          setService(null);
          setOperation(null);
          if (compositeDn != null)
          {
            String msg = resStrings.getApplicationString("TEXT_BPEL_COMPONENT_NOT_FOUND", new Object[] {compositeDn});
            reportErrorInUI(msg);
          }
        }
      }
    }
    else if (nextStopId.equals(TRAIN_STOP_BPEL_PAYLOAD))
    {
      // hasComponentProperties checks the stored DN, service and operation. Without all three, the
      // request for the payload stop is turned into a return to the component stop.
      if (hasComponentProperties())
      {
        // set the payload of this component as the instance for the BPEL tree
        setInstance(getPayload());
      }
      else
      {
        // BPEL component properties have not been set up yet, so go back
        nextStopId = TRAIN_STOP_BPEL_COMPONENT;
      }
    }
    
    return nextStopId;
  }

  // Returns the list of all BPEL client config page IDs
  protected List<String> getTrainRoute()
  {
    // The shared static route; the same list object is returned to every caller.
    return STOP_IDS;
  }

  
  // ========================================================================
  // PUBLIC INSTANCE METHODS--COMPONENT SELECTORS
  // ========================================================================
  /**
   * Get the composite labels in a List of SelectItems for the SelectOneChoice object.
   */
  public List<SelectItem> getComponentChoices()
  {
    // Discovery runs only while components is null and a connection and discovery service exist,
    // and the result stays cached until clearComponents. When discovery returns no composites,
    // components stays null, which prepareToEnterStop treats as nothing to select.
    if (components == null && getConnection() != null && getBpelDiscoveryService() != null)
    {
      try
      {
        composites = getBpelDiscoveryService().getComposites(getConnection());
        if (composites != null && composites.size() > 0)
        {
          components = new ArrayList<SelectItem>();
          for (BpelComposite composite: composites)
          {
            // Inactive composites get no choice item, but they stay in composites, so
            // getSelectedBpelComponent can still match a stored DN that points to one.
            if (composite.isActive()) 
            {
              // The BpelComposite itself is the item value, so the select component hands
              // composite objects to setComposite and to the change listener.
              SelectItem item = new SelectItem(composite, composite.getCompositeLabel());
              components.add(item);
            }
          }
          sortSelectItems(components);
        }
      }
      catch (ImagingException e)
      {
        super.reportErrorInUI(e);
      }
    }
    return components;
  }

  /**
   * Event processor for changes to the BPEL component choice.
   * @param valueChangeEvent Triggered event.
   */
  public void bpelComponentChangeListener(ValueChangeEvent valueChangeEvent)
  {
    BpelComposite newComponent = (BpelComposite) valueChangeEvent.getNewValue();
    BpelComposite oldComponent = (BpelComposite) valueChangeEvent.getOldValue();

    // clear BPEL component settings as necessary
    boolean newNull = (newComponent == null);
    boolean oldNull = (oldComponent == null);
    // Changing from no composite to one, or the reverse, clears the dependent service, operation
    // and payload state.
    if ((newNull && !oldNull) || (oldNull && !newNull))
    {
      clearServices();
      clearOperations();
      clearPayload();
    }
    else if (!newComponent.getCompositeDn().equalsIgnoreCase(oldComponent.getCompositeDn()))
    {
      clearServices();
      clearOperations();
      clearPayload();
    }
  }

  /**
   * Get the BPEL component service names in a List of SelectItems for the SelectOneChoice object.
   */
  public List<SelectItem> getServiceChoices()
  {
    // set up for service selection based on current composite
    if (services == null && composite != null)
    {
      BpelComposite process = composite;
      // services stays null when the composite has no services, so prepareToEnterStop then selects
      // nothing.
      if (process != null && process.getServices() != null && process.getServices().size() > 0)
      {
        services       = new ArrayList<SelectItem>();
        for (BpelComposite.Service service: process.getServices())
        {
          // Each Service object is the item value, labelled with its name.
          SelectItem item = new SelectItem(service, service.getName());
          services.add(item);
        }
        sortSelectItems(services);
      }
    }
    return services;
  }

  /**
   * Event processor for changes to the BPEL service choice.
   * @param valueChangeEvent Triggered event.
   */
  public void bpelServiceChangeListener(ValueChangeEvent valueChangeEvent)
  {
    BpelComposite.Service newService = (BpelComposite.Service) valueChangeEvent.getNewValue();
    BpelComposite.Service oldService = (BpelComposite.Service) valueChangeEvent.getOldValue();

    // if value has changed, store it and clear the dependent settings
    if (newService != null && !newService.equals(oldService))
    {
      setService(newService);
      clearOperations();
      clearPayload();
    }
  }

  /**
   * Get the BPEL service operations in a List of SelectItems for the SelectOneChoice object.
   */
  public List<SelectItem> getOperationChoices()
  {
    // set up for operation selection based on current composite and service
    if (operations == null && bpelConfig.getService() != null && getBpelDiscoveryService() != null)
    {
      try
      {
        // get the operations for the selected service
        BpelComposite currentComposite = composite;
        // The stored service name is resolved against the current composite field. If composite is
        // null, getSelectedService returns null and that null is what goes to getOperations.
        BpelComposite.Service currentService = getSelectedService(currentComposite, bpelConfig.getService());
        List<BpelOperation> serviceOperations = getBpelDiscoveryService().getOperations(currentService);
        if (serviceOperations != null && serviceOperations.size() > 0)
        {
          operations = new ArrayList<SelectItem>();
          for (BpelOperation op: serviceOperations)
          {
            // With the single-argument SelectItem, the operation name is both the value and the
            // label, so setOperation receives a String.
            SelectItem item = new SelectItem(op.getName());
            operations.add(item);
          }
          sortSelectItems(operations);
        } 
      }
      catch (ImagingException e)
      {
        super.reportErrorInUI(e);
      }
      catch (Exception e)
      {
        // Any other exception from the lookup is also only reported, leaving operations null so a
        // later call tries again.
        super.reportErrorInUI(e);
      }
    }
    return operations;
  }

  /**
   * Event processor for changes to the BPEL operation choice.
   * @param valueChangeEvent Triggered event.
   */
  public void bpelOperationChangeListener(ValueChangeEvent valueChangeEvent)
  {
    String newOperation = (String) valueChangeEvent.getNewValue();
    String oldOperation = (String) valueChangeEvent.getOldValue();

    // Only a change to a different non-null operation clears the payload and its mapping.
    if (newOperation != null && !newOperation.equals(oldOperation))
    {
      clearPayload();
    }
  }

  
  // ========================================================================
  // PUBLIC INSTANCE METHODS--PAYLOAD
  // ========================================================================
  
  private List<BpelPayloadItem> getPayload()
  {
    // set up for payload selection based on current composite and service
    if (payload == null && 
        bpelConfig.getService()   != null && 
        bpelConfig.getOperation() != null && 
        getBpelDiscoveryService() != null)
    {
      try
      {
        // The payload definition is fetched once for the stored service and operation and cached
        // in payload. A failed lookup is reported and leaves payload null, so the next call
        // retries.
        BpelComposite currentComposite = composite;
        BpelComposite.Service currentService = getSelectedService(currentComposite, bpelConfig.getService());
        // A fresh BpelOperation is built from the resolved Service and the stored operation name,
        // not taken from the operation choice list.
        BpelOperation currentOperation = new BpelOperation(currentService, bpelConfig.getOperation());
        this.payload = getBpelDiscoveryService().getPayloadDefinition(currentOperation);
      }
      catch (ImagingException e)
      {
        super.reportErrorInUI(e);
      }
    }

    return payload;
  }
  
  public TreeModel getPayloadModel()
  {
    if (payloadModel == null)
    {
      // Children of each node come from its complexItemParts property. The model's row keys are
      // the index lists that getPayloadItem decodes. getInstance may trigger the payload fetch,
      // and the model stays cached until setInstance nulls it.
      payloadModel = new ChildPropertyTreeModel(getInstance(), "complexItemParts");
    }
    return payloadModel;
  }
  
  /**
   * Set up for viewing and setting of payload value mappings. This maps 
   * the ids of the items in the payload tree to their mapping entries,
   * taking existing entries from the configuration settings where present.
   * The map is built lazily, once a payload is available.
   * 
   * @return The payload items keyed by id.
   */
  public Map<String, PayloadItem> getPayloadValues()
  {
    if (values == null)
    {
      values = new LinkedHashMap<String, PayloadItem>();
      // If no payload is available yet, an empty map is cached and returned. It is filled only
      // after clearPayload resets values and a payload has been loaded.
      if (getPayload() != null)
      {
        addItemsToPayloadValues(values, getPayload());
      }
    }
    return values;
  }
  
  /**
   * Called when an item is selected in the payload tree. This saves the
   * current values of the selected item for the value editors.
   * 
   * @param selectionEvent Triggered event.
   */
  public void payloadTreeTableSelectionListener(SelectionEvent selectionEvent)
  {
    // a row was selected; get it
    Object[] selectedKey = selectionEvent.getAddedSet().toArray();
    // Only the first key of the added set is used.
    if (selectedKey.length > 0)
    {
      BpelPayloadItem item = getPayloadItem(selectedKey[0]);
      if (item != null)
      {
        // we have a valid row; get the corresponding mapping value and 
        // save the current value (to use in case Cancel is pressed); for the
        // SupportingContent mapping the value is split into the backing
        // store key and the xpath
        PayloadItem payloadItem = getPayloadValues().get(item.getId());
        // The stored value is copied before the SupportingContent check, so editFormatValue holds
        // the raw value even for SupportingContent items.
        editFormatValue = payloadItem.getValue();
        initialFormatValue = editFormatValue;
        
        if ("SupportingContent".equals(payloadItem.getMappingFunction()) && payloadItem.getValue() != null)
        {
          // The stored value is split into the backing store key at index 0 and the xpath at index
          // 1. scUrlValueListener later joins them back with a colon.
          String[] scUrlValue = PayloadMapping.parseSupportingContentValue(payloadItem.getValue());
          editScUrlKey = scUrlValue[0];
          editScUrlXpath = scUrlValue[1];
          initialScUrlKey = editScUrlKey;
          initialScUrlXpath = editScUrlXpath;
        }
        else
        {
          // format value or null; blank out the SupportingContent values
          editScUrlKey   = null;
          initialScUrlKey = null;
          editScUrlXpath = null;
          initialScUrlXpath = null;
        }
      }
    }
  }
  
  /**
   * Dialog listener for the format value editor. On OK the edited value is
   * stored in the selected payload item; otherwise the initial value is restored.
   * 
   * @param dialogEvent
   */
  public void formatValueListener(DialogEvent dialogEvent)
  {
    // On OK, the target item is found from the tree table's current row key rather than from the
    // earlier selection event.
    if (dialogEvent.getOutcome().equals(DialogEvent.Outcome.ok))
    {
      // only ever store null or a trimmed value
      BpelPayloadItem item = getPayloadItem(payloadTreeTable.getRowKey());
      PayloadItem payloadItem = getPayloadValues().get(item.getId());
      if (editFormatValue != null)
      {
        // Trimming stores a value of blanks as an empty string, not as null.
        payloadItem.setValue(editFormatValue.trim());
      }
      else
      {
        payloadItem.setValue(null);
      }

      AdfFacesContext afContext = AdfFacesContext.getCurrentInstance();
      // Registering the tree as a partial target makes the table re-render with the new mapping
      // value.
      afContext.addPartialTarget(payloadTreeTable);
    }
    else
    {
      // cancel: restore the initial value, which may be null
      formatValueItem = null;
      editFormatValue = initialFormatValue;
    }
  }
  
 
  /**
   * Event processor for user selection of an item in the format value choice
   * component of the payload value editor.
   * 
   * @param selectionEvent Triggered event.
   */
  public void formatValueItemSelectionListener(SelectionEvent selectionEvent)
  {
    // determine which row was selected and get the corresponding choice item
    Object[] selectedKey = selectionEvent.getAddedSet().toArray();
    // The choices table's added set holds Integer row indexes, and getRowData turns each index
    // back into the SelectItem shown in that row.
    Integer index = (Integer) selectedKey[0];
    SelectItem choice = (SelectItem) formatValueChoicesTable.getRowData(index);
    formatValueItem = (String) choice.getValue();
  }
  
  /**
   * Event processor for Add button in the payload value editor. Determines the
   * selected mapping, adds any markup required for it, and sets its value in 
   * the payload edit text field.
   * 
   * @param actionEvent  Triggered event.
   */
  public void addFormatValueItemActionListener(ActionEvent actionEvent)
  {
    if (formatValueItem != null)
    {
      WorkflowFunction function = null;
      String functionMarkup     = null;
      
      // Example: the item "IPM.APP.Invoice" gives the field name "Invoice" and the markup "[" +
      // DOCUMENT_FIELDVALUE key + ":Invoice]".
      if (formatValueItem.startsWith(APPLICATION_PREFIX))
      {
        // application field item
        function = WorkflowFunction.DOCUMENT_FIELDVALUE;
        String fieldName = formatValueItem.substring(APPLICATION_PREFIX.length());
        functionMarkup = '[' + function.getKey() + ":" + fieldName + ']';
      }
      else
      {
        // standard, system or literal item
        function = WorkflowFunction.getWorkflowFunction(formatValueItem);
        if (function != null)
        {
          functionMarkup = '[' + function.getKey();
          // When isValueRequired is true, a colon and the localized TEXT_BPEL_PARAMETER text go
          // inside the brackets; otherwise the markup is just the key in brackets.
          if (function.isValueRequired()) functionMarkup += ":" + super.getResourceStrings().getApplicationString("TEXT_BPEL_PARAMETER");
          functionMarkup += ']';
        }
      }
      
      // update field with current markup
      if (functionMarkup != null)
      {
        // Markup is appended, so pressing Add several times builds one format string out of
        // several functions.
        if (editFormatValue == null)  editFormatValue = functionMarkup;
        else                          editFormatValue += functionMarkup;
      }
    }
  }
    
  /**
   * Dialog listener for the supporting content editor. On OK the key and
   * xpath are stored in the selected payload item; otherwise the initial
   * values are restored.
   * 
   * @param dialogEvent
   */
  public void scUrlValueListener(DialogEvent dialogEvent)
  {
    if (dialogEvent.getOutcome().equals(DialogEvent.Outcome.ok))
    {
      // only ever store null or a value built from the trimmed key and xpath
      BpelPayloadItem item = getPayloadItem(payloadTreeTable.getRowKey());
      PayloadItem payloadItem = getPayloadValues().get(item.getId());
      // The value is stored only when both parts are present; otherwise it becomes null. Example:
      // key "K" and xpath " /a/b " are stored as "K:/a/b".
      if (editScUrlKey != null && editScUrlXpath != null)
      {
        payloadItem.setValue(editScUrlKey.trim() + ":" + editScUrlXpath.trim());
      }
      else
      {
        payloadItem.setValue(null);
      }

      AdfFacesContext afContext = AdfFacesContext.getCurrentInstance();
      afContext.addPartialTarget(payloadTreeTable);
    }
    else
    {
      // cancel
      editScUrlKey = initialScUrlKey;
      editScUrlXpath = initialScUrlXpath;
    }
  }
  
  public void setEditFormatValue(String aValue)
  {
    // Bound to the format value text field; addFormatValueItemActionListener appends markup to the
    // same field.
    editFormatValue = aValue;
  }
  
  public String getEditFormatValue()
  {
    return editFormatValue;
  }
  
  // add the payload items (recursively for complex types) to the values map,
  // using existing configuration entries where available
  private void addItemsToPayloadValues(Map<String, PayloadItem> values, 
                                       List<BpelPayloadItem> payloadItems)
  {
    // Walks the payload tree depth first, so parents come before their children in the map. An id
    // found in the configured mapping reuses a copy of that entry with its function and value;
    // otherwise a blank item with only id and XML type is created.
    for (BpelPayloadItem bpelPayloadItem : payloadItems)
    {
      PayloadItem item = getCurrentPayloadItem(bpelPayloadItem.getId());
      if (item == null)
      {
        item = new PayloadItem();
        item.setId(bpelPayloadItem.getId());
        item.setXmlType(bpelPayloadItem.getType());
      }
        
      // A repeated id replaces the earlier item but keeps its original position, because
      // re-putting a key in a LinkedHashMap does not change its order.
      values.put(bpelPayloadItem.getId(), item);
      
      if (bpelPayloadItem.isComplexType())
      {
        addItemsToPayloadValues(values, bpelPayloadItem.getComplexItemParts());
      }
    }
  }

  /*
   * Return a copy of the configured payload mapping entry for the given payload id.
   */
  private PayloadItem getCurrentPayloadItem(String id)
  {
    // Linear search by key, so the first configured entry with a matching id wins.
    if (this.bpelConfig.getPayloadMapping() != null)
    {
      for (Application.WorkflowConfig.PayloadItem item : this.bpelConfig.getPayloadMapping())
      {
        if (id.equals(item.getKey()))
        {
          // make a copy to avoid shared references with the configured mapping
          return new PayloadItem(item);
        }
      }
    }
    return null;  // not found
  }

  /**
   * Get the id of the facet to show for the mapping values column.
   */
  public String getMappingValueFacet()
  {
    // Rows whose type is policy get the POLICY facet. Everything else, including complex or
    // unresolvable rows, gets STANDARD.
    String payloadFieldType = getPayloadFieldType(payloadTreeTable.getRowKey());
    if ("policy".equals(payloadFieldType)) return "POLICY";
    else                                   return "STANDARD";
  }
  
  /**
   * Get a list of mapping choices for a value in the payload.
   * @return List of choices.
   */
  public Collection<SelectItem> getMappingValueChoices()
  {
    String payloadFieldType = getPayloadFieldType(payloadTreeTable.getRowKey());
    
    // Rebuilt on every call from the selected row's payload type: standard, application field,
    // system and literal choices are collected, then sorted by label.
    List<SelectItem> choices = new ArrayList<SelectItem>();
    choices.addAll(getMappingStandardChoices(payloadFieldType));
    choices.addAll(getMappingApplicationFieldChoices(payloadFieldType));
    choices.addAll(getMappingSystemChoices(payloadFieldType));
    choices.addAll(getMappingLiteralChoices(payloadFieldType));
    sortSelectItems(choices);
    // The blank item is inserted after sorting, so it is always first, whatever its empty label
    // would sort as.
    choices.add(0, choiceBlankItem);

    return choices;
  }
  
  /**
   * Get a list of mapping choices for the format value dialog.
   * @return List of choices.
   */
  public Collection<SelectItem> getFormatValueDialogChoices()
  {
    // The dialog builds a text format value, so standard, application and system choices are
    // filtered as for a string field. Literal choices are filtered as for boolean, which keeps the
    // matching literal functions but leaves out the plain literal item; this list has no blank
    // entry.
    String payloadFieldType = "string";
    
    List<SelectItem> choices = new ArrayList<SelectItem>();
    choices.addAll(getMappingStandardChoices(payloadFieldType));
    choices.addAll(getMappingApplicationFieldChoices(payloadFieldType));
    choices.addAll(getMappingSystemChoices(payloadFieldType));
    choices.addAll(getMappingLiteralChoices("boolean"));
    sortSelectItems(choices);

    return choices;
  }
  
  private final Collection<SelectItem> getMappingStandardChoices(String payloadFieldType)
  {
    List<SelectItem> choices = new ArrayList<SelectItem>();
    for (ChoiceItem item : getStandardChoiceItems())
    {
      if (item.getChoiceType().mapsToPayloadType(payloadFieldType, false))
      {
        choices.add(item);
      }
    }
    return choices;
  }
  
  /**
   * Built once per instance from PayloadMapping's standard list, with labels in the user locale at
   * first use. The same ChoiceItem objects are reused in every choice list.
   */
  private final List<ChoiceItem> getStandardChoiceItems()
  {
    if (standardChoiceItems == null)
    {
      standardChoiceItems = new ArrayList<ChoiceItem>();
      for (WorkflowFunction function: PayloadMapping.getStandardChoicesList())
      {
        ChoiceItem item = new ChoiceItem();
        item.setValue(function.getKey());
        item.setLabel(function.getLabel(super.getUserLocale()));
        item.setChoiceType(function.getType());
        standardChoiceItems.add(item);
      }
    }
    return standardChoiceItems;
  }
  
  private Collection<SelectItem> getMappingApplicationFieldChoices(String payloadFieldType)
  {
    List<SelectItem> choices = new ArrayList<SelectItem>();
    // Example: a field named Amount becomes the value "IPM.APP.Amount" with label "Amount".
    // getUpdatedPayloadMapping strips the prefix again.
    for (FieldDefinition fieldDef : getFieldDefinitions())
    {
      // can this application document field be mapped to this payload field type?
      if (fieldDef.getType().mapsToPayloadType(payloadFieldType, false))
      {
        SelectItem item = new SelectItem();
        item.setValue(APPLICATION_PREFIX + fieldDef.getName());
        item.setLabel(fieldDef.getName());
        choices.add(item);
      }
    }
    return choices;
  }
  
  private Collection<SelectItem> getMappingSystemChoices(String payloadFieldType)
  {
    List<SelectItem> choices = new ArrayList<SelectItem>();
    for (ChoiceItem item : getSystemChoiceItems())
    {
      if (item.getChoiceType().mapsToPayloadType(payloadFieldType, false))
      {
        choices.add(item);
      }
    }
    return choices;
  }

  private List<ChoiceItem> getSystemChoiceItems()
  {
    // Cached like the standard items, from PayloadMapping's system list.
    if (systemChoices == null)
    {
      systemChoices = new ArrayList<ChoiceItem>();
      for (WorkflowFunction function: PayloadMapping.getSystemChoicesList())
      {
        ChoiceItem item = new ChoiceItem();
        item.setValue(function.getKey());
        item.setLabel(function.getLabel(super.getUserLocale()));
        item.setChoiceType(function.getType());
        systemChoices.add(item);
      }
    }
    return systemChoices;
  }
  
  private Collection<SelectItem> getMappingLiteralChoices(String payloadFieldType)
  {
    List<SelectItem> choices = new ArrayList<SelectItem>();
    
    for (ChoiceItem item : getLiteralChoiceItems())
    {
      if (item.getChoiceType().mapsToPayloadType(payloadFieldType, false))
      {
        choices.add(item);
      }
    }

    // literal: for everything but boolean and complex
    if (!payloadFieldType.equals("boolean") && !payloadFieldType.equals("complex"))
    {
      choices.add(choiceLiteralItem);
    }
    
    return choices;
  }

  private final List<ChoiceItem> getLiteralChoiceItems()
  {
    // Cached like the standard items, from PayloadMapping's literal list.
    if (literalChoiceItems == null)
    {
      literalChoiceItems = new ArrayList<ChoiceItem>();
      for (WorkflowFunction function : PayloadMapping.getLiteralChoicesList())
      {
        ChoiceItem item = new ChoiceItem();
        item.setValue(function.getKey());
        item.setLabel(function.getLabel(super.getUserLocale()));
        item.setChoiceType(function.getType());
        literalChoiceItems.add(item);
      }
    }
    return literalChoiceItems;
  }

  /**
   * Every change of the root list has to go through here, because nulling payloadModel is what
   * makes getPayloadModel wrap the new list.
   */
  private void setInstance(List anInstance)
  {
    // clear cached model
    payloadInstance = anInstance;
    payloadModel = null;
  }
  
  private Object getInstance()
  {
    // A null instance means no payload yet, so each call retries getPayload until one is
    // available.
    if (payloadInstance == null)
    {
      setInstance(getPayload());
    }
    
    return payloadInstance;
  }
  
  // clear all local and BPEL configuration component values
  private void clearAll()
  {
    // Runs in dependency order: component, then service, operation and payload, each also nulling
    // its value in bpelConfig.
    clearComponents();
    clearServices();
    clearOperations();
    clearPayload();
  }

  // clear components
  private void clearComponents()
  {
    components = null;
    bpelConfig.setCompositeDn(null);
  }
  
  // clear services
  private void clearServices()
  {
    services = null;
    bpelConfig.setService(null);
  }
  
  // clear operations
  private void clearOperations()
  {
    operations = null;
    bpelConfig.setOperation(null);
  }

  // Set the payload to null for a Component, Service or Operation change.
  private void clearPayload()
  {
    // values is dropped too, so the edit map is rebuilt for the new payload. The configured
    // payload mapping is removed as well, since its keys belong to the previous operation.
    payload = null;
    values = null;
    setInstance(payload);

    bpelConfig.setPayloadMapping(null);
  }
  
  private BpelComposite getSelectedBpelComponent(String componentDn)
  {
    // Exact, case-sensitive DN match over all discovered composites, active or not. Returns null
    // when nothing has been discovered yet.
    if (composites != null)
    {
      for (BpelComposite composite : composites)
      {
        if (composite.getCompositeDn().equals(componentDn))
        {
          return composite;
        }
      }
    }
    return null;
  }
  
  private BpelComposite.Service getSelectedService(BpelComposite process, String serviceName)
  {
    // Matches the service by exact name, and returns null when the composite or its service list
    // is missing or no name matches.
    if (process != null && process.getServices() != null)
    {
      for (BpelComposite.Service service: process.getServices())
      {
        if (service.getName().equals(serviceName)) return service;
      }
    }
    return null;
  }
  
  private String getPayloadFieldType(Object rowKey)
  {
    String payloadFieldType = null;

    // Example: a simple item of type int yields "int". A complex item, an unresolvable row key or
    // a simple item with no type yields "complex".
    BpelPayloadItem payloadItem = getPayloadItem(rowKey);
    if (payloadItem != null && payloadItem.isSimpleType())
    {
      payloadFieldType = payloadItem.getType();
    }
    // anything that is not a simple type is treated as complex
    if (payloadFieldType == null)
    {
      payloadFieldType = "complex";
    }
    
    return payloadFieldType;
  }
  
  private BpelPayloadItem getPayloadItem(Object rowKey)
  {
    BpelPayloadItem payloadItem = null;
    
    // Returns null for any row key that is not an ArrayList, or while no payload is loaded.
    if (rowKey instanceof ArrayList && payload != null)
    {
      // the row key is a list of indexes, one per tree level:
      // 1 element: [root]
      // 2 elements: [root, child]
      // 3 elements: [root, subroot, child]
      // etc.
      ArrayList rowKeyList = (ArrayList) rowKey;
      
      // index of the top-level payload item
      int complexItemRootIndex = (Integer) rowKeyList.get(0);
      
      if (rowKeyList.size() == 1)
      {
        // the rowkey contains the top-level node
        payloadItem = payload.get(complexItemRootIndex);
      }
      else
      {
        // one or more children of a complex payload item
        // get the first/top-level node
        List<BpelPayloadItem> complexItems = payload.get(complexItemRootIndex).getComplexItemParts();
        
        // descend to the leaf payload item pointed to by the rowkey
        // pick out the child index at each level in the list of complex types
        int lastRowKeyIndex = rowKeyList.size()-1;
        // The loop visits only the middle indexes. Example: the key [2, 0, 3] takes top-level item
        // 2, then its part 0 (i = 1), and finally leaf 3 of that part's list.
        for (int i = 1; i < lastRowKeyIndex; i++)
        {
          int key = (Integer) rowKeyList.get(i);
          complexItems = complexItems.get(key).getComplexItemParts();
        }
        
        // pick out the leaf index and retrieve the element 
        int simpleIndex = (Integer) rowKeyList.get(lastRowKeyIndex);
        payloadItem = complexItems.get(simpleIndex);
      }
    }
    return payloadItem;
  }

  private BpelDiscoveryService getBpelDiscoveryService()
  {
    if (bpelService == null)
    {
      try
      {
        ServicesFactory servicesFactory = getServicesFactory();
        // Only an InProcessServicesFactory can supply the discovery service. With any other
        // factory the field stays null and the lookup is repeated on every call.
        if (servicesFactory != null && servicesFactory instanceof InProcessServicesFactory)
        {
          InProcessServicesFactory serviceFactoryImpl = (InProcessServicesFactory) servicesFactory;
          bpelService = serviceFactoryImpl.getBpelDiscoveryService();
        }
      }
      catch (Exception e)
      {
        reportErrorInUI(e);
      }
    } 
    return bpelService;
  }

  /**
   * Validate the BPEL JNDI property values held in this instance of workflow configuration
   * settings.
   * @param stopId  The current train stop ID.
   * @return The stop ID that should be navigated to based on the validation result. If
   *         the stopId that is passed in is returned, the navigation to that stop
   *         can proceed.
   */
  private String validateJndiProperties(String stopId)
  {
    // validate JNDI property values
    ValidationService validationService = getValidationService();
    if (validationService != null)
    {
      try
      {
        // A ValidationException keeps the user on the JNDI stop. Any other ImagingException is
        // reported but still lets navigation go on to stopId, and no check runs at all when no
        // validation service is available.
        validationService.validateBpelConfigGeneral(getUpdatedConfigSettings());
      }
      catch (ValidationException e)
      {
        reportErrorInUI(e);
        return TRAIN_STOP_BPEL_JNDI;
      }
      catch (ImagingException e)
      {
        reportErrorInUI(e);
      }
    }
    return stopId;
  }

  /**
   * Validate the BPEL component property values held in this instance of workflow configuration
   * settings.
   * @param stopId  The current train stop ID.
   * @return The stop ID that should be navigated to based on the validation result. If
   *         the stopId that is passed in is returned, the navigation to that stop
   *         can proceed.
   */
  private String validateBpelComponent(String stopId)
  {
    // validate BPEL-specific property values
    ValidationService validationService = getValidationService();
    if (validationService != null)
    {
      try
      {
        // Same pattern as the JNDI check: only a ValidationException holds the user on the
        // component stop.
        validationService.validateBpelConfigComponent(getUpdatedConfigSettings());
      }
      catch (ValidationException e)
      {
        reportErrorInUI(e);
        return TRAIN_STOP_BPEL_COMPONENT;
      }
      catch (ImagingException e)
      {
        reportErrorInUI(e);
      }
    }
    return stopId;
  }

  /**
   * Validate the BPEL payload property values held in this instance of workflow configuration
   * settings.
   * @param stopId  The current train stop ID.
   * @return The stop ID that should be navigated to based on the validation result. If
   *         the stopId that is passed in is returned, the navigation to that stop
   *         can proceed.
   */
  public String validateBpelPayload(String stopId)
  {
    // validate BPEL-specific property values
    ValidationService validationService = getValidationService();
    if (validationService != null)
    {
      try
      {
        // The mapping is rebuilt from the current edits first, so the validator sees them.
        // bpelConfig therefore carries the new mapping even when validation then fails and the
        // user stays on the payload stop.
        updatePayloadMappings();
        validationService.validateBpelConfigPayload(getUpdatedConfigSettings(), getApplicationFieldDefinitions());
      }
      catch (ValidationException e)
      {
        reportErrorInUI(e);
        return TRAIN_STOP_BPEL_PAYLOAD;
      }
      catch (ImagingException e)
      {
        reportErrorInUI(e);
      }
    }
    return stopId;
  }
  
  private void checkForMissingItems(List<BpelPayloadItem> items, List<String> missingItems,
                                    List<Application.WorkflowConfig.PayloadItem> mapping)
  {
    for (BpelPayloadItem item : items)
    {
      if (!item.isSimpleType()) checkForMissingItems(item.getComplexItemParts(), missingItems, mapping);
      else if (item.isSimpleType() && item.isRequired())
      {
        // element is required; search for it in the mapping
        boolean valueProvided = false;
        for (Application.WorkflowConfig.PayloadItem payloadItem : mapping)
        {
          if (payloadItem.getKey().equals(item.getId()))
          {
            valueProvided = payloadItem.getMappingFunction() != null;
            break;
          }
        }
        if (!valueProvided) missingItems.add(item.getId());
      }
    }
  }

  public String updatePayloadMappings()
  {
    // Replaces the whole configured payload mapping with the list built from the edit map, so
    // items the user left without a function disappear from the configuration.
    this.bpelConfig.setPayloadMapping(getUpdatedPayloadMapping());
    return "";
  }

  private List<Application.WorkflowConfig.PayloadItem> getUpdatedPayloadMapping()
  {
    // Only items that end up with a mapping function become entries, in the edit map's depth-first
    // order. Example: the function "IPM.APP.Invoice" becomes DOCUMENT_FIELDVALUE with the value
    // "Invoice", and the item's own value is dropped. Any other key is resolved with
    // getWorkflowFunction and keeps the item's value.
    List<Application.WorkflowConfig.PayloadItem> mapping = new ArrayList<Application.WorkflowConfig.PayloadItem>();
    Map<String, PayloadItem> values = getPayloadValues();
    PayloadItem item;
    for (String key : values.keySet())
    {
      item = values.get(key);
      String function = item.getMappingFunction();
      // For policy items the function comes from the value alone: a value that StringHelper counts
      // as non-empty sets POLICY_OVERRIDE, otherwise the function is nulled and the item is left
      // out.
      if ("policy".equals(item.getXmlType()))
      {
        // had this been set to something other than null by the user?
        if (!StringHelper.isNullOrEmpty(item.getValue(), true)) 
        {
          // The function is also written back into the edit item, so the edit map reflects it the
          // next time it is shown.
          item.setMappingFunction(WorkflowFunction.POLICY_OVERRIDE.getKey());
          function = item.getMappingFunction();
        }
        else
        {
          item.setMappingFunction(null);
          function = null;
        }
      }
      
      if (function != null)
      {
        // user-set mapping function--add item to list
        Application.WorkflowConfig.PayloadItem payloadItem = new Application.WorkflowConfig.PayloadItem();
        payloadItem.setKey(item.getId());
        payloadItem.setXmlType(item.getXmlType());
        if (function.startsWith(APPLICATION_PREFIX))
        {
          // copy value of application field
          String fieldName = function.substring(APPLICATION_PREFIX.length());
          payloadItem.setMappingFunction(WorkflowFunction.DOCUMENT_FIELDVALUE);
          payloadItem.setValue(fieldName);
        }
        else
        {
          // copy standard or system function
          payloadItem.setMappingFunction(WorkflowFunction.getWorkflowFunction(function));
          payloadItem.setValue(item.getValue());
        }
        mapping.add(payloadItem);
      }
    }
    
    return mapping;
  }

  // sort select items by label
  private void sortSelectItems(List<SelectItem> choices)
  {
    // Lists with fewer than two items are left as they are.
    if (choices != null && choices.size() > 1)
    {
      Comparator<SelectItem> choiceComparator = new ChoiceComparator();
      Collections.sort(choices, choiceComparator);
    }
  }
  
  // ========================================================================
  // INNER CLASSES
  // ========================================================================
  /**
   * Class that sets up the payload items for placeholding and setting (by substitution)
   * values of the payload items.
   */
  public static class PayloadItem
  {
    private String id;
    private String xmlType;
    private String mappingFunction;
    private String value;

    PayloadItem()
    {    }
    
    /**
     * Reverses the conversion in getUpdatedPayloadMapping. A DOCUMENT_FIELDVALUE entry with the
     * value Invoice becomes the function "IPM.APP.Invoice" with no value; any other entry keeps
     * its function key and its value.
     */
    PayloadItem(Application.WorkflowConfig.PayloadItem aBpelPayloadItem)
    {
      id = aBpelPayloadItem.getKey();
      xmlType = aBpelPayloadItem.getXmlType();
      if (aBpelPayloadItem.getMappingFunction().equals(WorkflowFunction.DOCUMENT_FIELDVALUE))
      {
        mappingFunction = APPLICATION_PREFIX + aBpelPayloadItem.getValue();
        value = null;
      }
      else
      {
        mappingFunction = aBpelPayloadItem.getMappingFunction().getKey();
        value = aBpelPayloadItem.getValue();
      }
    }

    public void setId(String anId)
    {
      this.id = anId;
    }

    public String getId()
    {
      return id;
    }

    public void setXmlType(String anXmlType)
    {
      this.xmlType = anXmlType;
    }

    public String getXmlType()
    {
      return xmlType;
    }
    
    public void setMappingFunction(String aMappingFunction)
    {
      mappingFunction = aMappingFunction;
    }
    
    public String getMappingFunction()
    {
      return mappingFunction;
    }

    /**
     * Set the value of the item in the payload.
     * 
     * @param aValue The new value.
     */
    public void setValue(String aValue)
    {
      this.value = aValue;
    }

    public String getValue()
    {
      return value;
    }
  }

  /**
   * Class that combines application field names, mapping types and field types
   * for use in the UI.
   */
  public static class FieldDefinition implements Serializable
  {
    @SuppressWarnings("compatibility:8187977775494469955")
    private static final long serialVersionUID = 10L;

    private String name;
    private WorkflowFunction.FunctionType type;
    private FieldType fieldType;

    FieldDefinition(Application.FieldDefinition appFieldDef)
    {
      super();
      this.name = appFieldDef.getName();
      // Two types are kept. The mapping type filters which payload field types this field can
      // feed, and the raw field type is passed back to validation through
      // getApplicationFieldDefinitions.
      this.type = PayloadMapping.getMappingType(appFieldDef.getType());
      this.fieldType = appFieldDef.getType();
    }

    public String getName()
    {
      return name;
    }

    public WorkflowFunction.FunctionType getType()
    {
      return type;
    }

    public FieldType getFieldType()
    {
      return fieldType;
    }
  }

  
  /**
   * Class used to sort used choice items by label.
   */
  private class ChoiceComparator implements Comparator
  {
    ChoiceComparator()
    {
      super();
    }
    
    /**
     * Orders by label, ignoring case. Any pair that are not both SelectItems compares as equal.
     */
    public int compare(Object o1, Object o2)
    {
      if (o1 instanceof SelectItem && o2 instanceof SelectItem)
      {
        SelectItem s1 = (SelectItem) o1; 
        SelectItem s2 = (SelectItem) o2;
       return s1.getLabel().compareToIgnoreCase(s2.getLabel());
      }
      else
      {
        return 0;
      }
    }
  }
  
  /**
   * Class used for choices of mapping selection option.
   */
  public static class ChoiceItem extends SelectItem
  {
    /**
     * Function type of this choice, which the getMappingXxxChoices methods test with
     * mapsToPayloadType against the payload field type.
     */
    private WorkflowFunction.FunctionType choiceType;
    public void setChoiceType(WorkflowFunction.FunctionType aChoiceType)
    {
      choiceType = aChoiceType;
    }
    
    public WorkflowFunction.FunctionType getChoiceType()
    {
      return choiceType;
    }
  }


  public void setFormatValueChoicesTable(RichTable aFormatValueChoicesTable)
  {
    this.formatValueChoicesTable = aFormatValueChoicesTable;
  }

  public RichTable getFormatValueChoicesTable()
  {
    return formatValueChoicesTable;
  }

  public void setFormatValueItem(String aFormatValueItem)
  {
    this.formatValueItem = aFormatValueItem;
  }

  public String getFormatValueItem()
  {
    return formatValueItem;
  }

  // do we have the necessary props for the BPEL composite?
  private boolean hasComponentProperties()
  {
    // All three settings must be stored in bpelConfig. Otherwise prepareToEnterStop sends the
    // train back to the component stop instead of showing the payload.
    return bpelConfig.getCompositeDn() != null && 
           bpelConfig.getService()     != null && 
           bpelConfig.getOperation()   != null;
  }

  /**
   * Get the field definitions from the BPEL-specific field list. These
   * are used during BPEL config validation.
   * @return The field definitions as a list.
   */
  private List<Application.FieldDefinition> getApplicationFieldDefinitions()
  {
    // Builds new Application.FieldDefinition objects carrying only the name and the raw field
    // type, which is the form validateBpelConfigPayload takes.
    List<Application.FieldDefinition> defs = new ArrayList<Application.FieldDefinition>();
    for (FieldDefinition bpelField : fieldDefinitions)
    {
      Application.FieldDefinition def = new Application.FieldDefinition();
      def.setName(bpelField.getName());
      def.setType(bpelField.getFieldType());
      defs.add(def);
    }
    
    return defs;
  }

  public void setEditScUrlKey(String editScUrlKey)
  {
    // Bound to the key field of the supporting content dialog; scUrlValueListener reads it on OK
    // or resets it on cancel.
    this.editScUrlKey = editScUrlKey;
  }

  public String getEditScUrlKey()
  {
    return editScUrlKey;
  }

  public void setEditScUrlXpath(String editScUrlXpath)
  {
    // Bound to the xpath field of the same dialog and handled the same way as the key.
    this.editScUrlXpath = editScUrlXpath;
  }

  public String getEditScUrlXpath()
  {
    return editScUrlXpath;
  }
}
