/*
 * Connects the content server to an Oracle SOA server. Connection configurations become management
 * Locators, which list deployed composites and their services. A service's WSDL is turned into
 * payload result sets that the user maps to document fields, and at invocation time the mapped
 * payload XML is built and sent. The payload definition is a tree of DataResultSets: obPayload
 * holds the top-level message parts, and each row whose type starts with ComplexType_ names
 * another set holding that element's children. updatePayloadElement walks this tree to emit
 * elements, addSupportingContentElements then overlays XML from renditions or service result sets,
 * and the result is sent through the SOA facade or a JAX-WS Dispatch carrying an OWSM policy.
 * Process and connection configurations, the payload cache and the workflow companion data are all
 * read from the shared ExecutionContext, so callers must place them there first.
 */
package privador;

import privador.security.CSFManager;
import privador.webservices.WSDLUtils;
import privador.webservices.XMLUtils;

import zendatra.common.DataStreamWrapper;
import zendatra.common.EnvUtils;
import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.common.Table;
import zendatra.conversion.CryptoPasswordUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.data.WorkspaceUtils;
import zendatra.filestore.BasicIdcFileDescriptor;
import zendatra.filestore.JaldeTro;
import zendatra.filestore.JaldeTroLoader;
import zendatra.filestore.IdcFileDescriptor;
import zendatra.server.DirectoryLocator;
import zendatra.server.DocProfileManager;
import zendatra.server.ServiceData;
import zendatra.server.ServiceManager;
import zendatra.server.SubjectManager;
import zendatra.server.UserStateCache;
import zendatra.server.workflow.WfCompanionData;
import zendatra.shared.DocProfileData;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.rmi.dgc.VMID;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;

import javax.naming.Context;
import javax.wsdl.Binding;
import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;
import javax.wsdl.Operation;
import javax.wsdl.Part;
import javax.wsdl.Port;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.Dispatch;
import javax.xml.ws.soap.SOAPBinding;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import oracle.fabric.common.NormalizedMessage;
import oracle.fabric.common.NormalizedMessageImpl;
import oracle.fabric.util.XMLUtil;
import oracle.security.jps.service.credstore.PasswordCredential;
import oracle.soa.management.CompositeDN;
import oracle.soa.management.facade.Component;
import oracle.soa.management.facade.ComponentInstance;
import oracle.soa.management.facade.Composite;
import oracle.soa.management.facade.CompositeInstance;
import oracle.soa.management.facade.Locator;
import oracle.soa.management.facade.LocatorFactory;
import oracle.soa.management.facade.Service;
import oracle.soa.management.facade.bpm.BPMInstance;
import oracle.soa.management.util.ComponentInstanceFilter;
import oracle.soa.management.util.CompositeInstanceFilter;
import oracle.webservices.ClientFactory;
import oracle.webservices.ImplType;
import oracle.webservices.WsMetaFactory;
import oracle.xml.parser.schema.XMLSchema;
import oracle.xml.parser.schema.XSDComplexType;
import oracle.xml.parser.schema.XSDElement;
import oracle.xml.parser.schema.XSDGroup;
import oracle.xml.parser.schema.XSDNode;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import weblogic.wsee.jws.jaxws.owsm.SecurityPolicyFeature;

/**
 * OracleIntegration - A class used to define the integration mechanisms with
 * Oracle Workflow.
 */
public class OracleIntegration
{
  /**
   * This class is a wrapper around invocation logic used to go against the Oracle SOA APIs
   * and sending of artifacts to Oracle SOA.
   */


  protected OraBpelManager m_manager = null;
  /**
   * Request context shared by every method. Its cached objects OraBpelprocess, OraBpelconnection,
   * OraBpelPayload and WorkflowCompanionData supply configurations. getSupportingContentElement
   * casts it to a content server Service, so on that path it must be one.
   */
  ExecutionContext m_context = null;

  /**
   * Date Format for Oracle SOA.
   */
  public static String ORA_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";


  /**
   * Create the OracleIntegration object.
   *
   * @param manager
   * @param cxt
   */
  public OracleIntegration(OraBpelManager manager, ExecutionContext cxt)
  {
    // The manager is used to read, lock, write and look up stored configurations. Neither argument
    // is checked for null.
    m_manager = manager;
    m_context = cxt;
  }

  // Mapping for policy names
  // WS-policy, mapping to csf.key policy, wss11_username_token_with_message_protection_client_policy
  private static Map<String, String[]> policyMap = new HashMap<>();

  /**
   * Each key is an OWSM client policy name as reported for a WSDL operation. Each value lists the
   * property suffixes that become child rows under oracle.webservices.security, so the user can
   * map a value for each. For example, wss11_username_token_with_message_protection_client_policy
   * yields rows oracle.webservices.security.csf.key and
   * oracle.webservices.security.recipient.key.alias. A policy not listed here still gets the
   * parent row, but with no children.
   */
  static
  {
    policyMap.put("wss_username_token_client_policy", new String[] { "csf.key"});
    policyMap.put("wss11_username_token_with_message_protection_client_policy",
             new String[] { "csf.key", "recipient.key.alias"});
    policyMap.put("wss11_saml_token_with_message_protection_client_policy",
             new String[] { "saml.issuer.name", "recipient.key.alias", "keystore.encryption.key.csf.key"});
  }

  /**
   * The testBpelLocator service is used to test if we can communicate with the Oracle SOA server.
   * Used when setting up the obConnection artifact.
   *
   * @param binder
   * @param logError
   * @throws ServiceException
   * @throws DataException
   */
  public void testBpelLocator(DataBinder binder, boolean logError) throws ServiceException, DataException
  {
    // Only the connection configuration cached under OraBpelconnection is used; the binder
    // supplies obConfigID for error reports. A missing cache entry logs an error and returns
    // without setting ValidationMessage.
    OraBpelConfig config = (OraBpelConfig) m_context.getCachedObject("OraBpelconnection");
    if (config == null)
    {
      Report.error("privador", null,
                 "csOBConnectionConfigMissing", new Object[] { binder.getLocal("obConfigID")});
      return;
    }


    Locator locator = null;
    // This call runs outside the try, so a failure while gathering credentials escapes as an
    // exception instead of producing the failed message. Its table is discarded because
    // createLocator builds its own.
    createContextProps(config);

    try
    {
      // Success only means a Locator could be created with these properties; no composite is
      // queried. Any Throwable, including errors, is reported and turned into the failed message
      // instead of being thrown to the caller.
      locator = createLocator(config);
      binder.putLocal("ValidationMessage", "wwOBConnectionValidationSucceded");
    }
    catch (Throwable t)
    {
      locator = null;

      getRootException(t);
      Report.error("privador", t,
                 "wwOBConnectionValidationFailed", new Object[] { binder.getLocal("obConfigID")});
      binder.putLocal("ValidationMessage", "wwOBConnectionValidationFailed");
    }
    finally
    {
      if (locator != null)
      {
        // The locator is closed even on success, because it was opened only to prove connectivity.
        locator.close();
      }
    }
  }

  /**
   * Get the root exception that happened in Oracle SOA.
   *
   * @param throwable
   * @return
   */
  private Throwable getRootException(Throwable throwable)
  {
    // Follows getCause to the end of the chain. A throwable with no cause is returned as it is.
    Throwable rootEx = throwable;
    while (rootEx.getCause() != null)
    {
      rootEx = rootEx.getCause();
    }
    return rootEx;
  }

  /**
   * This method retrieves a list of BPEL Compositions from the SOA server.
   * This is used to locate the available processes that are valid.
   *
   * @param config
   * @return List of BpelComposite entries.
   * @throws ServiceException
   * @throws DataException
   */
  public List<BpelComposite> getBpelComposites(OraBpelConfig config) throws ServiceException, DataException
  {
    Locator locator = null;
    try
    {
      // A creation failure is rethrown with the same message key used for listing failures, so
      // callers see one error for both.
      locator = createLocator(config);
    }
    catch (Throwable t)
    {
      locator = null;
      throw new ServiceException(t, "csOBErrorRetrievingComposites", new Object[] { config.m_name});
    }

    List<BpelComposite> active = new ArrayList<BpelComposite>();
    String errMsg = null;
    try
    {
      // retrieve a list of all the composites here..
      errMsg = "csOBErrorRetrievingComposites";
      // errMsg is switched before each phase, so the catch below reports whether listing or
      // evaluating composites failed.
      List<CompositeDN> compositeDN = locator.listComposites();


      errMsg = "csOBProcessEvalError";
      for (CompositeDN compositeDN1 : compositeDN)
      {
        // Each composite is emitted once, or twice when it is the default revision. The second
        // copy carries the revision Default, so a process can be bound to whatever revision is
        // default instead of a fixed one. For a default-revision composite with three services,
        // loopTimes is 2 and two BpelComposite entries share the same three-entry service list.
        int loopTimes = 1;
        // process one composite
        Composite soaComposite = locator.lookupComposite(compositeDN1);
        if (soaComposite == null)
        {
          // A null lookup is logged and skipped, so one bad composite does not stop the listing.
          Report.error("privador", null,
                     "csOBCompositeNull", new Object[] { compositeDN1.getStringDN()});
          continue;
        }
        // Only the mode string active marks the composite active; any other mode, or null, gives
        // false.
        boolean isActive = ("active".equals(soaComposite.getMode())) ? true : false;
        boolean isDefaultComposite = soaComposite.isDefaultRevision();
        if (isDefaultComposite)
        {
          // create a composite without revision to indicate "Default" revision
          loopTimes = 2;
        }
        List<Service> soaServices = soaComposite.getServices();
        // Composites with no services are left out entirely, since there is nothing on them to
        // invoke.
        if (soaServices.size() > 0)
        {
          // add a composite with all services
          List<BpelComposite.Service> services = new ArrayList<BpelComposite.Service>();
          for (Service soaService : soaServices)
          {
            String sName = soaService.getName();
            String url = soaService.getWSDLURL();
            BpelComposite.Service service = new BpelComposite.Service(compositeDN1.getStringDN(), sName, url);
            services.add(service);
          }
          for (int i = 1; i <= loopTimes; i++)
          {
            // relist the service
            BpelComposite composite = new BpelComposite(compositeDN1.getStringDN(), isActive);
            // Both copies of a default composite share one services list object, so changing the
            // list for one changes it for the other.
            composite.setServices(services);
            if (i == 2)
            {
              // set the revision to "Default"
              composite.setRevision("Default");
            }
            active.add(composite);
          }
        }
      }
      
    }
    catch (Exception e)
    {
        throw new ServiceException(e, errMsg, new Object[] { config.m_name});
    }
    finally
    {

      if (locator != null)
      {
        locator.close();
      }
    }
    // The locator is closed in finally. The returned list holds only DN strings, service names and
    // WSDL URLs read before the close.
    return active;
  }
  
  /**
   * Builds the JNDI properties from the connection configuration and asks LocatorFactory for a
   * Locator; the caller owns the result and must close it. Any failure becomes
   * csOBErrorGettingLocator with the factory, provider URL, principal and CSF key as message
   * arguments, none of which is the password.
   */
  public Locator createLocator(OraBpelConfig config) throws ServiceException
  {
    Locator locator = null;
    try
    {
      Hashtable contextProps = createContextProps(config);
      // create locator using the property settings
      locator = LocatorFactory.createLocator(contextProps);
      return locator;
    }
    catch (Exception e)
    {
      throw new ServiceException(e, "csOBErrorGettingLocator",
                 new Object[] { config.getInitialContextFactory(),
                 config.getProviderUrl(),
                 config.getSecurityPrincipal(),
                 config.getSecurityCsfKey()
      });
    }
  }
  /**
   * Get all processes.
   * @param loc
   * @return
   * @throws Exception
   */
  @SuppressWarnings("unchecked")
  public List<Component> getAllProcesses(Locator loc) throws Exception
  {
    // Passes a null filter to getComposites and flattens every composite's components into one
    // list. The locator is neither created nor closed here.
    List<Component> list = new ArrayList<Component>();
    for (Composite composite : loc.getComposites(null))
    {
      list.addAll(composite.getComponents());
    } // for
    return list;
  }

  /**
   * The retrievePayloadDefinition service is used to retrieve a payload definition for a bpel process.
   * We build something that closely resembles a schema
   *
   * @param binder
   * @param userData
   * @throws DataException
   * @throws ServiceException
   */
  public void retrievePayloadDefinition(DataBinder binder, UserData userData)
          throws DataException, ServiceException
  {
    // forceLoad rebuilds the payload tables from the WSDL even when the process configuration
    // already holds payload info. Without it, an already loaded process leaves the request binder
    // untouched, apart from merging an empty binder.
    boolean forceLoad = StringUtils.convertToBool(binder.getLocal("forceLoad"), false);
    OraBpelConfig config = (OraBpelConfig) m_context.getCachedObject("OraBpelprocess");
    OraBpelConfig connectionConfig = (OraBpelConfig) m_context.getCachedObject("OraBpelconnection");
    // When the connection was not cached, it is loaded through the process configuration's
    // obConnectionID. That means a process configuration must be cached under OraBpelprocess.
    if (connectionConfig == null)
    {
      String conId = config.getDataValue("obConnectionID");
      connectionConfig = m_manager.retrieveConfiguration(conId, "connection", true);
    }
    String processName = config.getDataValue("obProcess");
    String serviceName = config.getDataValue("obService");
    String operationName = config.getDataValue("obOperation");
    String revTag = config.getDataValue("obRevision");
    String domainId = config.getDataValue("obDomainId");    
    String isWeb = config.getDataValue("obIsWeb");
    boolean isWebBool = StringUtils.convertToBool(isWeb, false);
    
    DataBinder payloadUIBinder = new DataBinder();
    // Blank or whitespace-only process or operation names stop before any SOA call, since neither
    // the composite nor the WSDL operation can be found without them.
    if (processName == null || operationName == null
            || processName.trim().equals("") || operationName.trim().equals(""))
    {
      throw new DataException(null, "csOBErrorNoProcessOrOperation", new Object[] { config.m_name});
    }
    if ((!config.hasPayloadInfo()) || forceLoad)
    {
      String soapLocation = null;
      String wsdlURL = null;

      // retrieve information about the operation
      Locator locator = null;
      List<BpelComposite> composites = null;
      try
      {
        locator = createLocator(connectionConfig);
        
        // The revision Default is what users see, but it maps to an empty revision, so the
        // composite id is built without one.
        if (revTag.equalsIgnoreCase("Default")) {
            revTag = "";
        }
        // create composite id including revision
        String compositeId = WSDLUtils.createCompositeId(domainId, processName, revTag);
        Composite process = locator.lookupComposite(compositeId);
        List<Service> services = process.getServices();
        // Only a service whose name matches obService, ignoring case, and whose WSDL URL is
        // non-empty is used. If none matches, wsdlURL and soapLocation stay null.
        for (Service service : services)
        {
          String sName = service.getName();
          String url = service.getWSDLURL();
          if (!sName.equalsIgnoreCase(serviceName))
          {
            continue;
          }
          Report.trace("privador", "retrievePayloadDefinition: service=" + sName + " url=" + url, null);
          if ((url == null) || (url.length() <= 0))
          {
            continue;
          }
          soapLocation = url;
          wsdlURL = soapLocation;
          break;
        }

      }
      catch (Exception e)
      {
          if (locator != null)
          {
            locator.close();
          }
          throw new ServiceException(e, "csOBErrorGettingDeployedProcesses", new Object[] { config.m_name, processName});
      }
      
     
      try
      {
        Definition definition = WSDLUtils.readWsdlDefinition(wsdlURL);
        String wsdlRoot = null;
        if (soapLocation != null)
        {
          // The WSDL root keeps everything up to and including the last slash, so a URL ending in
          // /proc/client?WSDL gives a root ending in /proc/. It is passed to getSchema as the base
          // location.
          wsdlRoot = soapLocation.substring(0, soapLocation.lastIndexOf('/') + 1);
        }

        XMLSchema schema = WSDLUtils.getSchema(definition, wsdlRoot, "privador");
        Binding binding = WSDLUtils.getBinding(definition, operationName);
        // The binding and the binding operation are both looked up by operation name. Either one
        // missing means the configured operation is not in this WSDL.
        if (binding == null)
        {
          throw new ServiceException(null, "csOBBindingNotFound", new Object[] { operationName});
        }
        BindingOperation operation = WSDLUtils.getBindingOperation(definition, operationName);
        if (operation == null)
        {
          throw new ServiceException(null, "csOBOperationNotFound", new Object[] { operationName, processName});
        }
        Operation op = operation.getOperation();
        String msgStyle = WSDLUtils.getMessagingStyle(binding);
        // Payload Mapping

        DataBinder payloadConfigBinder = new DataBinder();
        // Acquire a lock and re-read the config data. In case the user has already done the mappings we should not reset them.
        String lockDir = m_manager.getConfigDirectory("process");
        // The process configuration directory is locked, and the configuration reread from disk,
        // so mappings saved meanwhile by another request are merged instead of overwritten. The
        // lock is released in finally even if loading fails.
        FileUtils.reserveDirectory(lockDir);
        try
        {

          config = m_manager.readConfigData(config.m_name, "process");
          // Order matters here. First the payload tables are rebuilt from the WSDL, then
          // loadConfigResultSets merges saved mappings into them by row name, and only then is the
          // combined set stored as payload info.
          loadPayloadResultSets(payloadUIBinder, payloadConfigBinder, config, op, serviceName, schema, definition, operation, isWebBool);
          loadConfigResultSets(payloadUIBinder, payloadConfigBinder, config);
        
          config.setPayloadInfo(payloadConfigBinder);

          DataBinder configData = config.m_data;
          Map nsMap = definition.getNamespaces();
          // The WSDL's prefix-to-namespace map is merged into the configuration's local data.
          // updatePayloadElement later looks up a prefix there to write its xmlns declaration.
          DataBinder.mergeHashTables(configData.getLocalData(), nsMap);
        
          m_manager.writeAndUpdateConfigData(config, "process", false, false);
        }
        finally
        {
          FileUtils.releaseDirectory(lockDir);
        }

        try
        {
          // Refresh the subject "privador" so that it is reevaluated
          // against the updated values.
          UserStateCache.checkUserChange(userData);
          SubjectManager.refreshSubjectAll("privador", binder, m_context);
        }
        catch (ServiceException e)
        {
          throw new ServiceException(e, "csSubjectRefreshError", new Object[] { "privador"});
        }
      }
      catch (Exception e)
      {
        // Every failure in this block is wrapped again as csOBErrorReadingWSDL, including the
        // binding, operation and subject-refresh exceptions thrown above.
        throw new ServiceException(e, "csOBErrorReadingWSDL", new Object[0]);
      }
      finally
      {

        if (locator != null)
        {
          locator.close();
        }
      }
    }
    // payloadUIBinder holds the result sets built above for the UI. When the definition was not
    // reloaded it is empty, so merging changes nothing.
    binder.merge(payloadUIBinder);
  }

  /**
   * getPayloadMessage - builds an xml string describing the input message of an operation.
   *
   * @param op
   * @param schema
   * @param msgStyle
   * @param definition
   * @return
   * @throws ServiceException
   */
  protected String getPayloadMessage(Operation op, XMLSchema schema, String msgStyle, Definition definition)
          throws ServiceException
  {
    // Generate the payload element
    Document doc = XMLUtils.getXmlDocument();
    // The root element is named after the operation and gets one child per input part, named after
    // the local name of the part's element.
    Element rootElem = doc.createElement(op.getName());

    List inputParts = op.getInput().getMessage().getOrderedParts(null);
    for (Iterator iterator = inputParts.iterator(); iterator.hasNext();)
    {
      Part part = (Part) iterator.next();
      String partName = part.getName();
      Element partElement = doc.createElement(part.getElementName().getLocalPart());
      String nsPrefix = findPartNameSpace(part, definition);
      if (partName != null)
      {
        // Complex parts are expanded into a skeleton by XMLUtils.buildComplexPart. Simple parts
        // get an empty text node, and in rpc style also a type attribute holding the local name of
        // the part's type.
        XSDNode xmlType = WSDLUtils.getXMLType(part, schema);
        if (WSDLUtils.isComplexType(xmlType))
        {
          // build an xml string for this element
          partElement = XMLUtils.buildComplexPart((XSDComplexType) xmlType, partElement,
                  doc, schema, msgStyle, nsPrefix, "privador");
        }
        else
        {
          partElement.appendChild(doc.createTextNode(""));
          if (msgStyle.equalsIgnoreCase("rpc"))
          {
            partElement.setAttribute("type", part.getTypeName().getLocalPart());
          }
        }
        rootElem.appendChild(partElement);
      }
    }   // iterator
    return XMLUtils.outputString(rootElem);
  }

  /**
   * Returns null when the part has no element name. Otherwise it returns the prefix found by
   * findNameSpace, which may be empty.
   */
  protected String findPartNameSpace(Part part, Definition definition)
  {
    String ns = null;
    QName qName = part.getElementName();
    if (qName == null)
    {
      return ns;
    }
    String uri = qName.getNamespaceURI();
    ns = findNameSpace(uri, definition);
    return ns;
  }

  /**
   * Scans the definition's prefix-to-URI map for an entry whose URI equals nsURI and returns its
   * prefix. When several prefixes are bound to one URI, the result depends on the map's iteration
   * order. An unmatched URI gives an empty string, which callers treat as no prefix.
   */
  protected String findNameSpace(String nsURI, Definition definition)
  {
    String ns = "";
    Map mp = definition.getNamespaces();
    Set keySet = mp.keySet();
    for (Iterator iter = keySet.iterator(); iter.hasNext();)
    {
      String key = (String) iter.next();
      String val = (String) mp.get(key);
      if (val.equals(nsURI))
      {
        ns = key;
        break;
      }
    }
    return ns;
  }

  /**
   * Load any data that had been saved in an OraBpelConfig object.
   *
   * @param UIBinder
   * @param configBinder
   * @param config
   * @throws DataException
   */
  protected void loadConfigResultSets(DataBinder UIBinder, DataBinder configBinder, OraBpelConfig config)
          throws DataException
  {
    // Go through any and all datasets in the UI binder and update with data from the config.
    Map<String, DataResultSet> rsets = UIBinder.getResultSets();
    // For every result set just built from the WSDL, a saved set of the same name is merged into
    // the new one, keyed on the name column, so mappings for fields still present survive a
    // reload. The final mergeResultSets then copies all of the configuration's sets into
    // configBinder.
    for (String rsetName : rsets.keySet())
    {
      DataResultSet UIRset = rsets.get(rsetName);
      DataResultSet configRset = (DataResultSet) config.getData().getResultSet(rsetName);
      if (configRset != null)
      {
        configRset.fillField(5, UIRset.getStringValueByName("namespace"));
        Report.trace("privador", "configRset is not null, going to merge", null);
        UIRset.merge("name", configRset, true);
      }
    }
    configBinder.mergeResultSets(config.getData());
  }

  /**
   * Called when initial "Create" action happens. Loads the fields from the WSDL.
   *
   * @param UIBinder
   * @param configBinder
   * @param config
   * @param op
   * @param serviceName
   * @param schema
   * @param definition
   * @param operation
   */
  protected void loadPayloadResultSets(DataBinder UIBinder, DataBinder configBinder, OraBpelConfig config,
          Operation op, String serviceName, XMLSchema schema, Definition definition,
          BindingOperation operation, boolean isWeb)
  {
    Report.trace("privador", "OracleIntegration.loadPayloadResultSets() method Start", null);
    // Builds obPayload with one row per input message part. Column 0 holds the element name, 1 the
    // type, 2 and 3 the minimum and maximum occurrences, 4 is left empty and 5 holds the namespace
    // prefix. Complex parts get type ComplexType_ followed by the name, plus a child result set of
    // that name built recursively by buildComplexResultSet.
    DataResultSet payload = new DataResultSet();
    Table payloadTable = new Table();
    payloadTable.m_colNames = OraBpelConfig.PAYLOAD_TABLE_COLUMNS;

    List inputParts = op.getInput().getMessage().getOrderedParts(null);

    // add the security policy structure to the table
    String securityPolicy = WSDLUtils.getSecurityPolicy(definition, serviceName, operation);
    
    // The security row is added only when the WSDL names a policy for the service, the server runs
    // on WebLogic and the process uses the isWeb path. Only that path calls sendMessage, which
    // applies policy properties.
    if (securityPolicy != null && (EnvUtils.getAppServerType().equalsIgnoreCase("weblogic")) && isWeb) 
    {
          String[] rowFirst = new String[OraBpelConfig.PAYLOAD_TABLE_COLUMNS.length];
          rowFirst[0] = "oracle.webservices.security";
          // A ComplexType_ type makes updatePayloadElement and addSupportingContentElements treat
          // this row as a nested element whose children are the policy properties.
          rowFirst[1] = "ComplexType_" + rowFirst[0];
          rowFirst[2] = "1";
          rowFirst[3] = "1";
          rowFirst[4] = "";
          rowFirst[5] = "";
          payloadTable.m_rows.add(rowFirst);
          
          DataResultSet complexPayload = new DataResultSet();
          Table complexTable = new Table();
          complexTable.m_colNames = OraBpelConfig.PAYLOAD_TABLE_COLUMNS;
          String[] policyMappings = policyMap.get(securityPolicy);
          if (policyMappings != null)
          {
              for (String policies : policyMappings)
              {
                  String[] rowMaps = new String[OraBpelConfig.PAYLOAD_TABLE_COLUMNS.length];
                  rowMaps[0] = "oracle.webservices.security." + policies;
                  rowMaps[1] = "string";
                  rowMaps[2] = "0";
                  rowMaps[3] = "1";
                  rowMaps[4] = "";
                  rowMaps[5] = "";
                  complexTable.m_rows.add(rowMaps);
              }
          }
          
          if (complexPayload.init(complexTable))
          {
              // A saved security set is reused for both binders, so values the user entered for
              // policy properties survive a reload. Otherwise only the UI binder gets the fresh,
              // unmapped set.
              if (config.getData().getResultSet(rowFirst[1]) != null)
              {
                  
                  configBinder.addResultSet(rowFirst[1], config.getData().getResultSet(rowFirst[1]));
                  UIBinder.addResultSet(rowFirst[1], config.getData().getResultSet(rowFirst[1]));
              }
              else
              {
                  UIBinder.addResultSet(rowFirst[1], complexPayload);
              }
          }
      }

    for (Iterator iterator = inputParts.iterator(); iterator.hasNext();)
    {
      Part part = (Part) iterator.next();
      String partName = part.getName();
      if (partName != null)
      {
        XSDNode xmlType = WSDLUtils.getXMLType(part, schema);
        String[] row = new String[OraBpelConfig.PAYLOAD_TABLE_COLUMNS.length];
        row[0] = part.getElementName().getLocalPart();
        row[1] = xmlType.getName();
        row[2] = "" + 1;
        row[3] = "" + 1;
        row[4] = "";
        row[5] = findPartNameSpace(part, definition);
        // The row is added to the table before its type is rewritten below. The table holds the
        // array reference, so the rewrite still takes effect.
        payloadTable.m_rows.add(row);

        if (WSDLUtils.isComplexType(xmlType))
        {
          row[1] = "ComplexType_" + row[0];
          buildComplexResultSet(UIBinder, row[1], (XSDComplexType) xmlType, definition);
        }
      }
    }
    String rsName = "obPayload";
        
    // If init fails, both binders still get an empty obPayload set, so later lookups find a set
    // instead of null.
    if (payload.init(payloadTable))
    {
      UIBinder.addResultSet("obPayload", payload);
      configBinder.addResultSet("obPayload", payload);
    }
    else
    {
      Report.trace("privador", "Unable to initialize payload table.", null);
      UIBinder.addResultSet(rsName, new DataResultSet());
      configBinder.addResultSet(rsName, new DataResultSet());
    }
  }

  /**
   * Adds one result set named rsName listing the element children of the complex type's group,
   * recursing for each child that is itself complex. A type nested three levels deep therefore
   * yields three result sets linked through ComplexType_ names. A type with no group adds nothing,
   * leaving its ComplexType_ row pointing at no set, which updatePayloadElement skips.
   */
  protected void buildComplexResultSet(DataBinder binder, String rsName, XSDComplexType complexType, Definition definition)
  {
    XSDGroup group = complexType.getTypeGroup();
    if (group != null)
    {
      // Create the result set
      DataResultSet payload = new DataResultSet();
      Table payloadTable = new Table();
      payloadTable.m_colNames = OraBpelConfig.PAYLOAD_TABLE_COLUMNS;
      Vector nodes = group.getNodeVector();
      Enumeration groupEnum = nodes.elements();
      while (groupEnum.hasMoreElements())
      {
        XSDNode item = (XSDNode) groupEnum.nextElement();
        // element definitions only
        if ((item.getNodeType() == 3))
        {
          XSDElement element = (XSDElement) item;
          String typeName;
          String row[] = createPayloadRow(element, definition, binder);
          payloadTable.m_rows.add(row);

          if (WSDLUtils.isComplexType(item))
          {
            // complex type
            typeName = row[1];
            row[1] = "ComplexType_" + row[0];
            buildComplexResultSet(binder, row[1],
                    (XSDComplexType) WSDLUtils.getElementTypeNode(item),
                    definition);
          }
        }
      }
      if (payload.init(payloadTable))
      {
        binder.addResultSet(rsName, payload);
      }
      else
      {
        String errMsg = "Unable to initialize complex type table.";
        Report.trace("privador", errMsg, null);
        binder.addResultSet(rsName, new DataResultSet());
      }
    }
  }

  /**
   * Builds a row in the same column layout as loadPayloadResultSets. The type comes from the
   * element's referenced local name, the occurrence bounds from the schema, and column 5 from
   * resolving the element's target namespace to a prefix. No namespace leaves column 5 empty.
   */
  public String[] createPayloadRow(XSDElement element, Definition definition, DataBinder binder)
  {
    String typeName = element.getRefLocalname();
    String row[] = new String[OraBpelConfig.PAYLOAD_TABLE_COLUMNS.length];
    row[0] = element.getName();
    row[1] = typeName;
    row[2] = "" + element.getMinOccurs();
    row[3] = "" + element.getMaxOccurs();
    row[4] = "";
    row[5] = "";
    // look up namespace to name
    String nspace = element.getTargetNS();
    if (nspace != null)
    {
      row[5] = findNameSpace(element.getTargetNS(), definition);
    }
    return row;
  }

  /**
   * Update configuration Payload mappings.
   *
   * @param binder
   * @throws ServiceException
   * @throws DataException
   */
  public void updateConfigurationPayloadMappings(DataBinder binder) throws ServiceException, DataException
  {
    // Acquire a lock and re-read the config data. In case the user has updated data from another instance.
    String lockDir = m_manager.getConfigDirectory("process");
    FileUtils.reserveDirectory(lockDir);
    try
    {
      // The mappings come from the binder cached under OraBpelPayload, not from the request
      // binder. Without it, the save fails before anything is written, and the finally block still
      // releases the lock. hasPayloadMapping is then set to 1 to mark the process as mapped.
      String name = binder.get("obConfigID");
      OraBpelConfig config = m_manager.readConfigData(name, "process");

      DataBinder payloadBinder = (DataBinder) m_context.getCachedObject("OraBpelPayload");
      if (payloadBinder == null)
      {
        throw new ServiceException(null, "csOBErrorGettingMappingCache", new Object[] { name});
      }
      config.replacePayloadInfo(payloadBinder);
      config.setDataValue("hasPayloadMapping", "1");
      m_manager.writeAndUpdateConfigData(config, "process", false, false);
    }
    finally
    {
      FileUtils.releaseDirectory(lockDir);
    }
  }

  /**
   * Build XML for WebService.
   *
   * @param config
   * @param serviceBinder
   * @return
   * @throws DataException
   * @throws ServiceException
   */
  public String buildPayloadXml(OraBpelConfig config, DataBinder serviceBinder) throws DataException, ServiceException
  {
    // The payload tree is read from the process configuration's own data, so mappings must already
    // be stored there. serviceBinder supplies the document values that the mappings refer to.
    if (!config.hasPayloadInfo())
    {
      throw new ServiceException(null, "csOBPayloadMissingError", new Object[] { config.m_name});
    }
    DataBinder payloadBinder = config.getData();
    DataResultSet rs = (DataResultSet) payloadBinder.getResultSet("obPayload");
    if (rs == null)
    {
      throw new ServiceException(null, "csOBErrorUnableToFindPayloadRS", new Object[] { "obPayload"});
    }

    // Create the document, add the payload to the document.
    Document doc = XMLUtils.getXmlDocument();
    // obPayload is only a temporary wrapper; the element returned is one of its children.
    Element payload = doc.createElement("obPayload");
    updatePayloadElement(serviceBinder, payloadBinder, rs, payload, doc);

    // Add mapping xml content to the payload
    addSupportingContentElements(serviceBinder, doc, rs, payload, payloadBinder);

    
    // The wrapper normally has one child, the message part element. When the security row also
    // produced an element, that element comes first because its row precedes the parts, so the
    // part is the second child. Any other count, such as zero, returns null, which invokeService
    // reports as an empty payload.
    NodeList children = payload.getChildNodes();
    if (children.getLength() == 2)
    {
      return XMLUtils.outputCompactString((Element) children.item(1));
    } else
    {
      if (children.getLength() == 1)
      {
        return XMLUtils.outputCompactString((Element) children.item(0));
      }
    }
    return null;
  }

  /*
  * This method modifies the payload object, which is the xml document constructed for the 
  * payload data sent to the SOA service.
  * It adds supporting xml content associated with Complex element types
  * It uses the binder object to get the supporting content rendition id associated with a 
  * complex element type in the payload xml structure
  * Iterates through all fields associated with a process with Complex element type fields
  * For each Complex element type field, gets the supporting content rendition id from the
  * mapping info associated with the field, parses the xml structure associated with the rendition id
  * adds the xml structure to the payload object into the currently processed Complex element type field. 
    */
  
  protected void addSupportingContentElements(DataBinder serviceBinder, Document doc, DataResultSet rs, 
      Element payload, DataBinder payloadBinder) throws ServiceException, DataException{
      
      // Walks the same result set tree after updatePayloadElement and fills complex elements from
      // other sources. A Support: or SystemSupport: mapping names a rendition and a path inside
      // it, and the children found there are merged into the element matching the row's name. A
      // ResultSet: mapping names a set in serviceBinder whose rows fill repeated copies of that
      // element. Any other complex row recurses into its child set, with that element as the new
      // context.
      XPath xPath = XPathFactory.newInstance().newXPath();
      rs.first();
      while (rs.isRowPresent())
      {
        Map props = rs.getCurrentRowMap();
        String name = (String) props.get("name");
        String type = (String) props.get("type");
        String ns = (String) props.get("namespace");
        if (ns != null && ns.length() > 0)
        {
          name = ns + ":" + name;
        }
        
        if (type.startsWith("ComplexType_"))
        {
          String mapping = (String) props.get("mapping");
          if (mapping != null && (mapping.startsWith("Support:") 
                  || mapping.startsWith("SystemSupport:")))
            {
              // get supporting content rendition id
              String supContentMapping = mapping.substring(mapping.indexOf(":") + 1);
              String supContentKey = supContentMapping.substring(0, supContentMapping.indexOf(":"));
              // For the mapping Support:rend1:order.items, supContentKey is rend1 and xPathExp is
              // /order/items, because dots become path steps. The mapping must contain a second
              // colon after the key.
              String xPathExp = "/" + supContentMapping.substring(supContentKey.length() + 1).replace(".", "/");

              // resultNode(child of payload document) is the result of evaluating the xpath expression
              Element resultNode = null;
              try
              {
                // The payload element is found by evaluating the row's bare name, without its
                // prefix, as an XPath relative to the current element. A failed evaluation leaves
                // resultNode null.
                resultNode = (Element) xPath.evaluate((String) props.get("name"), payload, XPathConstants.NODE);
              }
              catch (XPathExpressionException e)
              {
                resultNode = null;
              }   
              
              // check if the supporting content mapping is apps rendition
              // or system rendition type
              boolean isSystemRendition = false;
              if (mapping.startsWith("SystemSupport:")) {
                  isSystemRendition = true;
              }
              
              // mappedElement is the result of the evaluating the mapping expression
              // with rendition id being evaluated first
              Element mappedElement = getSupportingContentElement(serviceBinder, xPathExp, supContentKey, isSystemRendition);
             
              // Map each child element of the mapped element into the payload
              if (mappedElement != null)
              {
                  // Only element children of the selected rendition element are merged, each
                  // through mapNodeToDocument, so text placed directly under it is ignored.
                  NodeList childNodes = mappedElement.getChildNodes();
                  int cnLength = childNodes.getLength();
                  for (int index = 0; index < cnLength; index++)
                  {
                      if (childNodes.item(index).getNodeType() == Node.ELEMENT_NODE)
                      {
                          Element childNode = (Element)childNodes.item(index);
                          mapNodeToDocument(childNode, doc, xPath, resultNode);
                      }
                  }
              }
              
            }    
          else if (mapping != null && mapping.startsWith("ResultSet:"))  {
              DataResultSet curRs = (DataResultSet) payloadBinder.getResultSet(type);
              // get resultset mapping
              String resultSetMapping = mapping.substring(mapping.indexOf(":") + 1);

              // resultNode(child of payload document) is the result of evaluating the xpath expression
              Element resultNode = null;
              try
              {
                resultNode = (Element) xPath.evaluate((String) props.get("name"), payload, XPathConstants.NODE);
              }
              catch (XPathExpressionException e)
              {
                resultNode = null;
              }   

              // Process the resultset mapping
              DataResultSet mappingResultSet = (DataResultSet) serviceBinder.getResultSet(resultSetMapping);

              // Add the mapping to the xml document
              if (mappingResultSet != null) {
                  mapResultSetToNode(mappingResultSet, xPath, resultNode);  
              }

          }
        else
        {
          // recursive extraction to populate remaining complex childnodes if any
          DataResultSet nextRs = (DataResultSet) payloadBinder.getResultSet(type);
          if (nextRs != null)
          {
            Element childElem = null;
            try
            {
              childElem = (Element) xPath.evaluate((String) props.get("name"), payload, XPathConstants.NODE);
            }
            catch (XPathExpressionException e)
            {
              Report.error("privador", "childElem is null " + name, null);
              childElem = null;
            }
            addSupportingContentElements(serviceBinder, doc, nextRs, childElem, payloadBinder);
          }
        }
      }
      rs.next();
    }
    // The present map is shared state that mapNodeToDocument fills while merging repeated
    // subtrees. Resetting it after each result set keeps names seen in one pass from marking nodes
    // in the next; recursive calls reset it at the end of each nested set too.
    XMLUtils.clearPresentMap();
  }
  
  /**
   * Loads a rendition of the current revision by running the GET_FILE service internally, parses
   * it as XML and returns the element selected by xPathExp. It returns null when the file does not
   * parse or when the path matches no element.
   */
  protected Element getSupportingContentElement(DataBinder binder, String xPathExp, String rendName, boolean sysRendition)
          throws DataException, ServiceException
  {
    String documentID = binder.getLocal("dID");

    DataBinder newBinder = new DataBinder();
    newBinder.putLocal("Rendition", rendName);
    newBinder.putLocal("dID", documentID);
    
    // SystemSupport: mappings set AuxRenditionType to system, so GET_FILE looks among system
    // renditions.
    if (sysRendition)
    {
        newBinder.putLocal("AuxRenditionType", "system");
    }


    // execute get file service
    zendatra.server.Service parentService = (zendatra.server.Service) m_context;
    Workspace systemWorkSpace = WorkspaceUtils.getWorkspace("system");


    ServiceData serviceData = ServiceManager.getFullService("GET_FILE");
    if (serviceData == null)
    {
      throw new DataException(LocaleUtils.encodeMessage("csNoServiceDefined", null, "GET_FILE"));
    }

    // Setup the service
    zendatra.server.Service service = ServiceManager.createService(serviceData.m_classID,
            systemWorkSpace,
            null, newBinder, serviceData);

    service.initDelegatedObjects();
    service.setUserData(parentService.getUserData());
    service.setConditionVar("IsInternalLoadOnly", true);
    // isError stays true unless every step completes, and cleanUp is told so; the exception itself
    // still propagates to the caller.
    boolean isError = true;
    try
    {
      // createService doesn't start everything, our Filestore wants this
      // to be initialized now
      service.setSendFlags(true, true);

      // Call the service functions for "Get File"
      service.globalSecurityCheck();
      service.preActions();
      service.doActions();
      service.postActions();

      // update the subject information like dStatus, dSecurityGroup etc
      // cache is missing from the DOCUMENTS subject as these are updated during preaction, doactions and postactions.
      service.updateSubjectInformation(true);
      isError = false;
    } finally
    {
      service.cleanUp(isError);
    }

    // The nested service's file store and download stream are still read after cleanUp to locate
    // the file. If the stream's descriptor is not an IdcFileDescriptor, a new descriptor is built
    // from the same Rendition and dID values.
    JaldeTro service_fs = service.m_fileStore;
    DataStreamWrapper dataStreamWrapper = service.getDownloadStream(false);
    Object m_desc = dataStreamWrapper.m_descriptor;
    BasicIdcFileDescriptor d = null;
    //Smartly create a descriptor only if the request descriptor is of correct type.
    if ((m_desc instanceof IdcFileDescriptor))
    {
      Report.trace("privador", "Descriptor is just fine", null);
      d = (BasicIdcFileDescriptor) m_desc;
    }
    else
    {
      Report.trace("privador", "Going to create Descriptor", null);
      m_desc = service_fs.createDescriptor(newBinder, null, service);
      d = (BasicIdcFileDescriptor) m_desc;
    }

    InputStream responseStream = null;
    try
    {
      responseStream = service_fs.getInputStream(d, null);
    } catch (IOException iex)
    {
      throw new ServiceException(iex);
    }

    DocumentBuilder parser = null;
    Document dc = null;
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    try
    {
      // do not resolve external entities or DTDs referenced by the supporting content
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    } catch (ParserConfigurationException ex)
    {
      Report.trace("privador", ex.getMessage(), null);
    }
    try
    {
      parser = factory.newDocumentBuilder();
    } catch (ParserConfigurationException ex)
    {
      Report.trace("privador", ex.getMessage(), null);
    }

    try
    {
      if (parser != null)
      {
        // Parse and read failures are only traced, so a rendition that is not XML yields null and
        // the caller maps nothing.
        dc = parser.parse(responseStream);
      }
    } catch (SAXException oex)
    {
      Report.trace("privador", oex.getMessage(), null);
    } catch (IOException iex)
    {
      Report.trace("privador", iex.getMessage(), null);
    } finally
    {
      if (responseStream != null)
      {
        try
        {
          responseStream.close();
        } catch (IOException cex)
        {
          Report.trace("privador", cex.getMessage(), null);
        }
      }
    }

    // Select the requested element from the document
    Element docElement = null;
    if (dc == null)
    {
        return docElement;
    }
    
    // A mapping that ends right after the rendition key, such as Support:rend1:, produces the path
    // / and so selects the root element, whose children are then merged.
    if (xPathExp.equals("/"))
    {
        docElement = dc.getDocumentElement();
    } else
    {
      XPath xPath = XPathFactory.newInstance().newXPath();
      Element resultNode = null;
      try
      {
        resultNode = (Element) xPath.evaluate(xPathExp, dc, XPathConstants.NODE);
        if (resultNode instanceof Element)
        {
            docElement = resultNode;
        }
      } 
      catch (XPathExpressionException e)
      {
          Report.trace("privador", e.getMessage(), null);
          resultNode = null;
      }
    }

    return docElement;
  }
  
  /* Map one resultset object to one xml subtree node object*/
  private void mapOneResultSetRowToNode(Element loopNode, Map props, XPath xPath) throws ServiceException {
    // loop through the subtree nodes and for each individual node, 
    // get the associated fields from the resultset, and populate
    // all fields in the node subtree with values of corresponding fields
    // from the resultset 
     
    // if the mapped subtree is available in the payload document, 
    // the resultset mapping overrides the existing mapping 
    NodeList childNodes = loopNode.getChildNodes();
    // For each element child of loopNode, the field name is its node name and the value is the row
    // column of that name. The path /name, resolved from the document root, is tried first, then
    // the bare name relative to loopNode. Only a node with empty text is filled, so values already
    // set by updatePayloadElement are kept; a row without that column sets empty text.
    for (int index = 0; index < childNodes.getLength(); index++)
    {
        if (childNodes.item(index).getNodeType() == Node.ELEMENT_NODE)
        {
            Element curChildNode = (Element)childNodes.item(index);
            String childNodeTextContent = null;
            String fieldName = curChildNode.getNodeName();
            
            String xPathExp = "/" + fieldName;
            Element resultNode = null;
            
            try
            {
                resultNode = (Element) xPath.evaluate(xPathExp, loopNode, XPathConstants.NODE);
            }
            catch (XPathExpressionException e)
            {
                resultNode = null;
            }
            
            if (resultNode == null) {
                xPathExp = fieldName;
            }
            
            try
            {
                resultNode = (Element) xPath.evaluate(xPathExp, loopNode, XPathConstants.NODE);
            }
            catch (XPathExpressionException e)
            {
                resultNode = null;
            }
            
            Report.trace("privador", "childNodeTextContent before mapping "
                    + (resultNode != null ? resultNode.getTextContent() : null), null);

            // get the corresponding text content from the mapped result set
            if (resultNode != null && 
                    (resultNode.getTextContent() == null ||
                    resultNode.getTextContent().length() == 0)) 
            {
                String textContent = (String)props.get(fieldName);
                Report.trace("privador", "ResultSet:Setting text content " + textContent, null);
                resultNode.setTextContent(textContent); 
            }
              
            
        } 
    }     
  }
  
  /*
  Map the entire resultset one row at a time to one 
  xml node in the xml subtree. Each iteration of this
  method copies the current xml subtree occurrence
  and maps the resultset row.
  */
  private void mapResultSetToNode(DataResultSet resultSet, XPath xPath, Element startNode) throws ServiceException {
      
      // store the original node, programmatically to clone programmatically
      // in order to avoid limitation of one node per resultset record mapping
      if (startNode == null)
      {
          return;
      }
      Element origNode = (Element)startNode.cloneNode(true);
      // origNode is cloned before the first row is mapped, so every extra occurrence starts from
      // the unfilled template. With three rows, startNode takes row one, a clone inserted right
      // after it takes row two, and a second clone after that takes row three; with no rows
      // nothing changes. startNode's parent must be an element, and its next sibling an element or
      // absent, since both are cast to Element.
      Element loopNode = startNode;
      
      int resultSetIndex = 0;
      resultSet.first(); // move the cursor on resultset
      while (resultSet.isRowPresent())
      {
        // get a map of props for each record in result set.
        Map currentRowProps = resultSet.getCurrentRowMap();
        
        // map one row from the resultset to the given node
        mapOneResultSetRowToNode(loopNode, currentRowProps, xPath);  
        
        resultSetIndex++;
        
        // Insert another subtree occurrence if not the last resultset record
        if (resultSetIndex < resultSet.getNumRows())
        {
            Element parent = (Element)loopNode.getParentNode();
            Element nextNode = (Element)loopNode.getNextSibling();
            Element newNode = (Element)origNode.cloneNode( true );
            if ( nextNode != null)
            {
                parent.insertBefore( newNode, nextNode );
            }
            else
            {
                parent.appendChild( newNode);
            }
            loopNode = newNode;
        }
        resultSet.next();
      } 
  }
  
  /* Map to the payload document programmatically. Considers and handles the following cases
   * 1) vanilla mapping where value exists for the xml matching its xpath
   * 2) single array mapping where a new additional value is inserted for an array element value
   * 3) nested array mapping
   * 4) recursive mapping where we go one level deep 
   * 
   * If the value is empty in the payload object and the value is not empty in the 
   * supporting content, the contents of the supporting content node
   * are copied to the payload document.
   */
  private void mapNodeToDocument( Element scNode, Document xmlDocument, XPath xPath, Element startNode) throws ServiceException
  {
      // Merges one supporting content element and its subtree into the payload below startNode. It
      // finds the matching payload element and clones it first when it is an array or a repeated
      // subtree. It then copies text into empty leaves, copies all attributes, and recurses into
      // the children with the matched element as the new start.
      if (scNode.getNodeType() != Node.ELEMENT_NODE)
      {
            return;
      }
      
      if (SystemUtils.isActiveTrace("privador") &&
              SystemUtils.m_verbose)  
      {
          Report.trace("privador", "Element Name = " + scNode.getNodeName() +
                  ", Start Node = " + startNode.getNodeName(), null);
      }
      
      // An XPath starting with / is resolved from the document root even with startNode as
      // context. So the search first looks for a root element of that name and, failing that, for
      // a child of startNode with that name.
      String xPathExp = "/" + scNode.getNodeName();
      Element resultNode = null;
      
      /* absolute search */
      try
      {
            resultNode = (Element) xPath.evaluate(xPathExp, startNode, XPathConstants.NODE);
      }
      catch (XPathExpressionException e)
      {
            resultNode = null;
      }

      if (resultNode == null)
      {
            xPathExp = scNode.getNodeName();
      }
      
      try
      {
            resultNode = (Element) xPath.evaluate(xPathExp, startNode, XPathConstants.NODE);
      }
      catch (XPathExpressionException e)
      {
            resultNode = null;
      }
      
      if (resultNode != null) 
      {
          // Handle nested Array Cases here
          if (XMLUtils.isArrayNode(resultNode)) 
          {
              // Insert another subtree occurrence
              Element parent = (Element)resultNode.getParentNode();
              // For an element that XMLUtils marks as an array, a clone without its array comment
              // is inserted after the last consecutive sibling of the same name, and the clone
              // receives the values. Each supporting occurrence therefore adds one more array item
              // after the existing ones.
              Element newNode = (Element)resultNode.cloneNode( true );
              XMLUtils.removeArrayComment(newNode);
              Element nextNode = (Element)resultNode.getNextSibling();
              
              String currentName = resultNode.getNodeName();
              
              while (nextNode != null && currentName.equals(nextNode.getNodeName()))
              {
                  nextNode = (Element)nextNode.getNextSibling();
              }

              if ( nextNode != null)
              {
                  parent.insertBefore( newNode, nextNode );
              }
              else 
              {
                  parent.appendChild( newNode);
              } 
              resultNode = newNode;
              
          }

          if (XMLUtils.hasChildElements(scNode) && XMLUtils.presentInMap(scNode.getNodeName()) != null)
          {
              // Possibly handle nested array case
              Element parent = (Element)resultNode.getParentNode();
              // An element with element children whose name was recorded in the present map by an
              // earlier occurrence gets its payload subtree cloned and appended under the parent.
              // The clone is marked cloned=true, so its own nested children, whose parent carries
              // the mark, are not cloned again; the mark is removed once this element's last child
              // is processed.
              if (!parent.getAttribute("cloned").equalsIgnoreCase("true"))
              {
                    // Insert another subtree occurrence
                    Element newNode = (Element)resultNode.cloneNode( true );
                    newNode.setAttribute("cloned", "true");
                    parent.appendChild( newNode );
                    resultNode = newNode;
              }
              
          }

          // Leaf elements receive the supporting text when they are empty, and always inside a
          // cloned subtree, so a clone's copied values are replaced instead of kept. Attributes
          // are copied in every case, overwriting payload attributes of the same name.
          if (!XMLUtils.hasChildElements(resultNode)
                && (XMLUtils.ancestorIsCloned(resultNode) ||
                    (resultNode.getTextContent() == null || resultNode.getTextContent().length() == 0)))
          {
              String textContent = scNode.getTextContent();
              resultNode.setTextContent(textContent); 
          }
          // add any attribute values
          NamedNodeMap attrs = scNode.getAttributes();
          for (int index = 0; index < attrs.getLength(); index++)
          {
              Node attrNode = attrs.item(index);
              resultNode.setAttribute(attrNode.getNodeName(), attrNode.getTextContent());
          }
      }

      // Children recurse with resultNode as their start. This element's name is recorded in the
      // present map after its first child element is handled, which lets a later occurrence of the
      // same name be treated as a repeat.
      NodeList childNodes = scNode.getChildNodes();
      for (int index = 0; index < childNodes.getLength(); index++) 
      {
              
          if (childNodes.item(index).getNodeType() == Node.ELEMENT_NODE)
          {
              Element childNode = (Element)childNodes.item(index);
              mapNodeToDocument(childNode, xmlDocument, xPath, resultNode);
              if (XMLUtils.presentInMap(scNode.getNodeName()) == null)
              {
                  XMLUtils.addToPresentMap(scNode.getNodeName());
              }
          }
          
          
          if (XMLUtils.hasChildElements(scNode) && index == childNodes.getLength() - 1 && resultNode != null
                    && resultNode.getAttribute("cloned") != null && resultNode.getAttribute("cloned").equalsIgnoreCase("true"))
          {
              resultNode.removeAttribute("cloned");
          }
      } 
      

  }

  /**
   * This method updates the payload element from a resultset.
   *
   * @param serviceBinder
   * @param payloadBinder
   * @param rs
   * @param elem
   * @param doc
   * @throws ServiceException
   * @throws DataException
   */
  protected void updatePayloadElement(DataBinder serviceBinder, DataBinder payloadBinder, DataResultSet rs, Element elem, Document doc) throws ServiceException, DataException
  {
    // Emits one element per row of rs under elem, recursing into the ComplexType_ set for complex
    // rows, so the XML mirrors the result set tree. A row with prefix ns1 and name order produces
    // an element named ns1:order. For complex rows, the prefix's URI is read from payloadBinder's
    // local data and declared on the element.
    rs.first();
    while (rs.isRowPresent())
    {
      Map props = rs.getCurrentRowMap();
      String name = (String) props.get("name");
      String type = (String) props.get("type");
      String ns = (String) props.get("namespace");
      if (ns != null && ns.length() > 0)
      {
        name = ns + ":" + name;
      }
      Element childElement = doc.createElement(name);

      if (type.startsWith("ComplexType_"))
      {
        DataResultSet nextRs = (DataResultSet) payloadBinder.getResultSet(type);
        if (nextRs == null)
        {
          // A complex row without a child result set produces no element. The cursor must be
          // advanced before continue, or the loop would never end.
          rs.next();
          continue;
        }
        if (ns.length() > 0)
        {
          childElement.setAttribute("xmlns:" + ns, payloadBinder.getLocal(ns));
        }
        updatePayloadElement(serviceBinder, payloadBinder, nextRs, childElement, doc);
      }
      else
      {
        // Simple rows without a mapping produce an empty element. Security property rows are
        // skipped here because sendMessage passes their values as request properties, not as
        // payload.
        String mapping = (String) props.get("mapping");
        
        // ignore w3 SOAP security field
        // mapping is null, ignore
        if (mapping != null && !name.startsWith("oracle.webservices.security"))
        {
          String value = null;
          // A mapping starting with @ is a constant, so @APPROVE gives APPROVE. A mapping starting
          // with # is a template whose bracketed field names are resolved. Anything else is a
          // single field or reserved key resolved by resolveMappingValue.
          if (mapping.startsWith("@"))
          {
            // constant
            value = mapping.substring(1);
          }
          else
          {
            if (mapping.startsWith("#"))
            {
              mapping = mapping.substring(1);
              value = resolveComboTextValue(serviceBinder, mapping);
            }
            else
            {
              value = resolveMappingValue(serviceBinder, mapping);
            }
          }
          // With maxOccurs above 1, the value is split into a list and one element per item is
          // appended directly. childElement is then cleared, so the shared append below adds
          // nothing more. Three items with maxOccurs 2 throw csOBInvalidNumberInFieldMap, and an
          // empty list leaves the single empty element to be appended below. maxOccurs must parse
          // as an integer.
          int max = Integer.parseInt((String) props.get("maxOccurs"));
          if (max > 1)
          {
            List l = StringUtils.makeListFromSequenceSimple(value);
            int size = l.size();
            if (size > max)
            {
              throw new ServiceException(null, "csOBInvalidNumberInFieldMap",
                      new Object[] { name, "" + size});
            }
            for (int i = 0; i < size; i++)
            {
              String v = (String) l.get(i);
              if (i > 0)
              {
                childElement = doc.createElement(name);
              }
              childElement.appendChild(doc.createTextNode(v));
              elem.appendChild(childElement);
            }
            if (size > 0)
            {
              childElement = null;
            }
          }
          else
          {
            childElement.appendChild(doc.createTextNode(value));
          }


        }
      }

      if (childElement != null)
      {
        elem.appendChild(childElement);
      }
      rs.next();
    }
  }

  /**
   * Replaces the first bracketed field name with its resolved value and recurses until no [
   * remains. For Doc [dDocName] rev [dRevLabel], with dDocName X1 and dRevLabel 2, the first pass
   * gives Doc X1 rev [dRevLabel] and the second Doc X1 rev 2. A resolved value that itself
   * contains [ is expanded again on the next pass.
   */
  protected String resolveComboTextValue(DataBinder binder, String mapping) throws ServiceException, DataException
  {
    if (mapping.indexOf('[') != -1)
    {
      String fieldName = mapping.substring(mapping.indexOf('[') + 1, mapping.indexOf(']'));
      String fieldValue = resolveMappingValue(binder, fieldName);
      mapping = mapping.substring(0, mapping.indexOf('['))
              + fieldValue + mapping.substring(mapping.indexOf(']') + 1);
      return resolveComboTextValue(binder, mapping);
    }
    return mapping;
  }

  /**
   * Maps a key to a string. A few reserved names compute server or document URLs; any other key is
   * read from the binder's active data, and date fields are reformatted to ORA_DATE_FORMAT. A null
   * result becomes an empty string, except on the WCCViewerUrl returns, which leave the method
   * directly.
   */
  protected String resolveMappingValue(DataBinder binder, String key) throws DataException, ServiceException
  {
    String value = null;
    if (key.equals("HttpAbsoluteCgiPath"))
    {
      value = DirectoryLocator.getCgiWebUrl(true);
    }
    else
    {
      if (key.equals("HttpAbsoluteWebRoot"))
      {
        value = DirectoryLocator.getWebRoot(true);
      }
      else
      {
        // idcReference is built as socket:, then HttpServerAddress, a colon and
        // ZendatraServerPort, with the port defaulting to 4444 when unset.
        if (key.equals("idcReference"))
        {
          // need host ip address and port
          value = "socket:" + SharedObjects.getEnvironmentValue("HttpServerAddress") +
                  ":" + SharedObjects.getEnvironmentInt("ZendatraServerPort", 4444);
        }
        else
        {
          if (key.equals("DocUrl"))
          {
            // Use FileStore to get the document URL
            JaldeTro fileStore = JaldeTroLoader.initFileStore(m_context);
            // Setting RenditionId writes into the caller's binder, so later lookups in that binder
            // see it too. The descriptor built from it yields an absolute client URL for the
            // web-viewable file.
            binder.putLocal("RenditionId", "webViewableFile");
            IdcFileDescriptor desc = fileStore.createDescriptor(binder, null, m_context);
            HashMap args = new HashMap();
            args.put("useAbsolute", "1");
            value = fileStore.getClientURL(desc, null, args, m_context);
          }
          else if (key.equals("DocUrlPath"))
          {
            // get the URL (from above) and then return the path and queryString
            String docUrl = binder.getActiveAllowMissing("DocUrl");
            if (docUrl == null)
            {
              // if this value doesn't exist, let's figure this out ourselves
              JaldeTro fileStore = JaldeTroLoader.initFileStore(m_context);
              binder.putLocal("RenditionId", "webViewableFile");
              IdcFileDescriptor desc = fileStore.createDescriptor(binder, null, m_context);
              HashMap args = new HashMap();
              args.put("useAbsolute", "1");
              docUrl = fileStore.getClientURL(desc, null, args, m_context);
            }
            
            try
            {
              URI uri = new URI(docUrl);
              StringBuilder sb = new StringBuilder();
              sb.append(uri.getPath());
              if (uri.getQuery() != null)
              {
                sb.append("?").append(uri.getQuery());
              }
              value = sb.toString();
            }
            catch (URISyntaxException e)
            {
              // An unparsable URL is rethrown unchecked, so it escapes the declared DataException
              // and ServiceException.
              throw new RuntimeException(e);
            }
          }
          else if (key.equals("DocUrlRoot"))
          {
            // get the URL (from above) and then return scheme://authority
            String docUrl = binder.getActiveAllowMissing("DocUrl");
            if (docUrl == null)
            {
              // if this value doesn't exist, let's figure this out ourselves
              JaldeTro fileStore = JaldeTroLoader.initFileStore(m_context);
              binder.putLocal("RenditionId", "webViewableFile");
              IdcFileDescriptor desc = fileStore.createDescriptor(binder, null, m_context);
              HashMap args = new HashMap();
              args.put("useAbsolute", "1");
              docUrl = fileStore.getClientURL(desc, null, args, m_context);
            }

            try
            {
              URI uri = new URI(docUrl);
              value = uri.getScheme() + "://" + uri.getAuthority();
            }
            catch (URISyntaxException e)
            {
              throw new RuntimeException(e);
            }
          }
          
          else if (key.equals("ContentViewLink"))
          {
              String dID = binder.getActiveAllowMissing("dID");
              String dDocName = binder.getActiveAllowMissing("dDocName");
              // Builds a link to the ORABPEL_CONTENT_VIEW service for the revision. A missing dID
              // or dDocName appears in the link as the text null.
              value = DirectoryLocator.getCgiWebUrl(true) + "?IdcService=ORABPEL_CONTENT_VIEW" + "&dID=" + dID + "&dDocName=" + dDocName;
          }
          
          else if (key.equals("WCCViewerUrl")) 
          {
              // Reads the oracle.wcc.adf.url.wccdoc entry of oracle.wcc.adf_Configuration and
              // replaces its {?dDocName,dID} placeholder with ?dID= and the revision id. NA is
              // returned when the table is missing. When only the entry is missing, value stays
              // null and becomes an empty string.
              String dID = binder.getActiveAllowMissing("dID");
              DataResultSet clientConfiguration = SharedObjects.getTable("oracle.wcc.adf_Configuration");
              if (clientConfiguration == null)
              {
                  return "NA";
              }
              
              int configKeyIndex = ResultSetUtils.getIndexMustExist(clientConfiguration, "configKey");
              int configValueIndex = ResultSetUtils.getIndexMustExist(clientConfiguration, "configValue");
              Vector config = clientConfiguration.findRow(configKeyIndex, "oracle.wcc.adf.url.wccdoc");
              
              if (config != null) {
                 return ((String) config.get(configValueIndex)).replace("{?dDocName,dID}", "?dID=" + dID);
              }
              
          }
          else
          {
            // Only fields whose binder type is date are converted. The binder's own parse yields a
            // Date, which is reformatted in UTC as year-month-day, T, time with dot-separated
            // milliseconds and Z.
            String type = binder.getFieldType(key);
            value = binder.getActiveAllowMissing(key);
            if (type != null && type.equals("date") && value != null)
            {
              Date dte = binder.parseDate(key, value);
              SimpleDateFormat formatter = new SimpleDateFormat(ORA_DATE_FORMAT);
              formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
              value = formatter.format(dte);
            }
          }
        }
      }
    }
    if (value == null)
    {
      value = "";
    }
    return value;
  }

  /**
   * updateCompanionData
   *
   * @param binder
   * @throws DataException
   */
  public void updateCompanionData(DataBinder binder) throws DataException
  {
    // Copies conversationId from the binder into the workflow companion data cached on the
    // context, if there is any, so it is stored with that workflow's companion data.
    String conversationId = binder.get("conversationId");
    WfCompanionData cmpData = (WfCompanionData) m_context.getCachedObject("WorkflowCompanionData");
    if (cmpData != null)
    {
      cmpData.m_data.putLocal("conversationId", conversationId);
    }
  }

  /**
   * Retrieve Process Info from the SOA Server.
   *
   * @param config
   * @param conversationId
   * @param isStateOnly
   * @return
   * @throws DataException
   * @throws ServiceException
   */
  public Map retrieveProcessInfo(OraBpelConfig config, String conversationId, boolean isStateOnly)
          throws DataException, ServiceException
  {
    // Finds composite instances by conversationId and uses the first one: its id goes into
    // processId, and retrieveInstanceInfo adds component details. No match, or any failure in
    // between, surfaces as csOBInstanceStatusError wrapping the cause; this includes the not-found
    // exception thrown inside the try.
    Map map = new HashMap();
    String connectionId = config.getDataValue("obConnectionID");
    OraBpelConfig conConfig = m_manager.retrieveConfiguration(connectionId, "connection", true);
    
    // A locator failure propagates as csOBErrorGettingLocator without reaching the finally block
    // below.
    Locator locator = createLocator(conConfig);
    try
    {
      CompositeInstanceFilter filter = new CompositeInstanceFilter();
      filter.setConversationId(conversationId);
      List<CompositeInstance> insts = locator.getCompositeInstances(filter);

      if (insts == null || insts.size() == 0)
      {
        throw new ServiceException(null, "csOBInstanceNotFound",
                new Object[] { conversationId, config.m_name});
      }

      CompositeInstance cmpInstance = insts.get(0);
      long id = cmpInstance.getId();
      map.put("processId", "" + id);

      retrieveInstanceInfo(id, map, locator, isStateOnly);
    }
    catch (Throwable t)
    {
      throw new ServiceException(t, "csOBInstanceStatusError",
              new Object[] { config.m_name, conversationId});
    }
    finally
    {
      if (locator != null)
      {
        locator.close();
      }
    }
    return map;
  }

  /**
   * Retrieve Instance information from the SOA Server given an Instance ID
   *
   * @param id
   * @param map
   * @param locator
   * @param isStateOnly
   * @throws Exception
   */
  protected void retrieveInstanceInfo(long id, Map map, Locator locator, boolean isStateOnly) throws Exception
  {
    // Looks up the component instances of the composite instance and reads only the first, cast to
    // BPMInstance. Title, traces, fault count and stage are added only when isStateOnly is false.
    // Normalized state, status and the numeric state are always added when present, with
    // instanceState stored as an Integer while the other values are strings.
    ComponentInstanceFilter bfilter = new ComponentInstanceFilter();
    bfilter.setCompositeInstanceId("" + id);
    List<ComponentInstance> bInsts = locator.getComponentInstances(bfilter);
    // bpState starts as closed, so no component instance, or a state outside 0 to 9, reports
    // closed. State 2 gives open; states 7 and 12 both give closed.
    String bpState = "closed";
    if (bInsts != null && bInsts.size() > 0)
    {
      BPMInstance bpelInstance = (BPMInstance) bInsts.get(0);
      if (!isStateOnly)
      {
        String str = bpelInstance.getTitle();
        if (str != null)
        {
          map.put("instanceTitle", str);
        }
        
        str = bpelInstance.getDebugTrace();
        if (str != null)
        {
          map.put("instanceDebugTrace", str);
        }
        
        str = bpelInstance.getInstanceTrace();
        if (str != null)
        {
          map.put("instanceTrace", str);
        }
        
        int val = bpelInstance.getNumberOfFaults();
        map.put("instanceFaults", "" + val);
        
        str = bpelInstance.getStage();
        if (str != null)
        {
          map.put("instanceStage", str);
        }
      }

      String bStr = bpelInstance.getNormalizedStateAsString();
      if (bStr != null)
      {
        map.put("instanceNormalizedState", bStr);
      }
      
      bStr = bpelInstance.getStatus();
      if (bStr != null)
      {
        map.put("instanceStatus", bpelInstance.getStatus());
      }

      final int state = bpelInstance.getState();
      map.put("instanceState", state);
      
      // states 0-3 are open states, 4-9 are closed states
      switch (state)
      {
        case 0:
        case 1:
        case 2:
        case 3:
          bpState = "open";
          break;
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
          bpState = "closed";
          break;
        default:
          break;
      }
    }
    map.put("bpState", bpState);
  }

  /**
   * Return true if Instance is open else return false.
   *
   * @param config
   * @param conversationId
   * @return
   * @throws ServiceException
   * @throws DataException
   */
  public boolean isInstanceOpen(OraBpelConfig config, String conversationId) throws ServiceException, DataException
  {
    // Queries state only and returns true only when bpState is open. retrieveProcessInfo throws
    // when no instance matches, so an unknown conversation raises an exception instead of
    // returning false.
    Map map = retrieveProcessInfo(config, conversationId, true);
    String status = (String) map.get("bpState");
    if (status == null || status.equals("open") == false)
    {
      return false;
    }
    return true;
  }

  /**
   * Returns true if Instance is closed, else returns false.
   *
   * @param config
   * @param conversationId
   * @return
   * @throws ServiceException
   * @throws DataException
   */
  public boolean isInstanceClosed(OraBpelConfig config, String conversationId) throws ServiceException, DataException
  {
    // Both this method and isInstanceOpen raise an exception on an unknown conversation, so
    // neither is simply the negation of the other.
    Map map = retrieveProcessInfo(config, conversationId, true);
    String status = (String) map.get("bpState");
    if (status == null || status.equals("closed") == false)
    {
      return false;
    }
    return true;
  }

  /**
   * Creates the context properties (how we connect and access the Oracle SOA APIs)
   *
   * @param config
   * @return
   * @throws DataException
   */
  public Hashtable createContextProps(OraBpelConfig config) throws DataException
  {
    // Builds the JNDI environment for LocatorFactory. The initial context factory and provider URL
    // always come from the configuration. A non-blank obSecurityCsfKey takes precedence and
    // supplies the user name and password from the credential store. Otherwise obSecurityPrincipal
    // is used, with obSecurityCredentials resolved through CryptoPasswordUtils from the
    // configuration data.
    Hashtable contextProps = new Hashtable();

    contextProps.put(Context.INITIAL_CONTEXT_FACTORY, 
            config.getDataValue("obInitialContextFactory"));
    contextProps.put(Context.PROVIDER_URL, 
            config.getDataValue("obProviderUrl"));
    
    // use the credential store entry if one is configured
    String obSecurityCsfKey = config.getDataValue("obSecurityCsfKey");
    if(obSecurityCsfKey != null && obSecurityCsfKey.trim().length() > 0) {
        PasswordCredential credential = CSFManager.getCSFCredential(obSecurityCsfKey);
        contextProps.put(Context.SECURITY_PRINCIPAL, 
            credential.getName());
        contextProps.put(Context.SECURITY_CREDENTIALS, 
            (String.valueOf(credential.getPassword())));
    } else {
      contextProps.put(Context.SECURITY_PRINCIPAL,
                    config.getDataValue("obSecurityPrincipal"));
      String credentials = CryptoPasswordUtils.determinePassword("obSecurityCredentials", config.getData(), false);
      contextProps.put(Context.SECURITY_CREDENTIALS, credentials);
    }
    contextProps.put("dedicated.rmicontext", "true");
    return contextProps;
  }

  /**
   * Return a GUID used for the ConversationId
   * @return
   */
  public String getConversationId()
  {
    // Each call creates a new VMID, and its string form becomes the conversation id, so every
    // invocation gets a fresh id.
    VMID vmid = new VMID();
    return vmid.toString();
  }

  /**
   * Invoke the configured SOA service with the payload built from the mappings.
   *
   * @param binder
   * @return
   * @throws ServiceException
   * @throws DataException
   */
  public String invokeService(DataBinder binder) throws ServiceException, DataException
  {
    // The process configuration must be cached under OraBpelprocess. The payload is built first,
    // so an unmapped payload fails before any connection to SOA. The conversation id is put in the
    // binder before sending, so callers can read it even when sending fails later.
    OraBpelConfig config = (OraBpelConfig) m_context.getCachedObject("OraBpelprocess");

    // Build the payload document from the mappings
    String payloadXml = buildPayloadXml(config, binder);
    Report.trace("privador", "OracleIntegration.invokeProcess: payload xml=" + payloadXml, null);
    if (payloadXml == null)
    {
      throw new ServiceException(null, "csOBErrorPayloadXMLisEmpty", new Object[0]);
    }
    String conversationId = getConversationId();
    binder.putLocal("conversationId", conversationId);

    String connectionId = config.getDataValue("obConnectionID");
    OraBpelConfig conConfig = m_manager.retrieveConfiguration(connectionId, "connection", true);
    
    String processId = config.getDataValue("obProcess");
    
    String revTag = config.getDataValue("obRevision");
    
    // isWebRevTag keeps the stored revision text, since revTag is blanked below for Default. It is
    // used only to name the composite in isWeb error messages.
    String isWebRevTag = config.getDataValue("obRevision");
    
    String domainId = config.getDataValue("obDomainId");
    
    String obService =  config.getDataValue("obService");
    String operationName = config.getDataValue("obOperation");
    String isWebString = config.getDataValue("obIsWeb");
    boolean isWeb = StringUtils.convertToBool(isWebString, false);
    String wsdlUrl = null;
    if (revTag.equalsIgnoreCase("Default")) {
        revTag = "";
    }
    
    // create composite id including revision
    String compId = WSDLUtils.createCompositeId(domainId, processId, revTag);
    BpelComposite.Service bService = null;
    Composite process = null;
    Locator locator = null;
    
     try
     {      
        locator = createLocator(conConfig);
        Report.trace("privador", "invokeWebService: composite=" + compId, null);
        process = locator.lookupComposite(compId);
        if (process == null)
        {
          throw new ServiceException(null, "csOBCompositeCouldNotBeFound", new Object[0]);
        }
        List<Service> services = process.getServices();
        // The service is matched by exact, case-sensitive name, unlike retrievePayloadDefinition,
        // which ignores case. No match leaves wsdlUrl and bService null.
        for (Service service : services)
        {
          String sName = service.getName();
          if (obService.equals(sName))
          {
            wsdlUrl = service.getWSDLURL();
            bService = new BpelComposite.Service(process.getCompositeDN().getStringDN(), sName, wsdlUrl);

            Report.trace("privador", "invokeWebService: service name=" + sName + " wsdlUrl=" + wsdlUrl, null);
            break;
          }
        }
        
      }
      catch (Exception e)
      {
          if (locator != null)
          {
              locator.close();
          }
          throw new ServiceException(e, "csOBInvokeError", new Object[] { compId });
      }

      
      // The isWeb path sends through a JAX-WS Dispatch with an OWSM policy and returns here. The
      // other path, below, posts a normalized message through the SOA management facade.
      if (isWeb) {
          if (locator != null)
          {
              locator.close();
          }
          String compositeDN = WSDLUtils.createCompositeId(domainId, processId, isWebRevTag);
          Report.trace("privador", "invokeWebService: wsdlUrl=" + wsdlUrl, null);
          Definition wsdlDefinition = WSDLUtils.readWsdlDefinition(wsdlUrl);
          BindingOperation bindingOperation = WSDLUtils.getBindingOperation(wsdlDefinition, operationName);
          if (bindingOperation == null) {
            throw new ServiceException(null, "csOBInvokeErrorOperationMissing", new Object[] { operationName, compositeDN });
          }

          // there probably could be more than one port associated with an endpoint, instead of 
          // depending on the service name alone, we associate the service with the operation to find 
          // the wsdl port
          javax.wsdl.Service service = 
              wsdlDefinition.getService(new QName(wsdlDefinition.getTargetNamespace(), obService));
          
          Port wsdlPort = null;
          // The port chosen is the first one, in the ports map's order, whose binding contains the
          // configured binding operation, not merely the first port of the service.
          for (Iterator i = service.getPorts().entrySet().iterator(); i.hasNext();)
          {
              Map.Entry entry = (Map.Entry)i.next();
              Port port = (Port)entry.getValue();
              if (port.getBinding().getBindingOperations().contains(bindingOperation))
              {
                  wsdlPort = port;
                  break;
              }
          }
          
          
          Report.trace("privador", "invokeWebService: wsdl port=" + wsdlPort, null);
          if (wsdlPort == null)
          {
            throw new ServiceException(null, "csOBInvokeErrorPortMissing", new Object[] { obService, compositeDN });
          }
          String clientPolicy = WSDLUtils.getSecurityPolicy(wsdlDefinition, obService, bindingOperation);
          Map<String, Object> policyConfig = new HashMap<>();
          DataBinder payloadBinder = config.getData();
          // Each security row's child set contributes its non-empty mappings as name-to-value
          // pairs, which sendMessage copies into the Dispatch request context. Full row names such
          // as oracle.webservices.security.csf.key become the property keys, and the values are
          // used literally, not resolved through resolveMappingValue.
          DataResultSet rs = (DataResultSet)payloadBinder.getResultSet("obPayload");
          rs.first();
          while (rs.isRowPresent())
          {
              Map props = rs.getCurrentRowMap();
              String name = (String) props.get("name");
              if (name.startsWith("oracle.webservices.security"))
              {
                  DataResultSet policyRs = (DataResultSet)payloadBinder.getResultSet((String) props.get("type"));
                  if (policyRs != null && !policyRs.isEmpty())
                  {
                      policyRs.first();
                      while (policyRs.isRowPresent())
                      {
                          Map policyProps = policyRs.getCurrentRowMap();
                          if (policyProps.get("mapping") != null 
                                  && ((String)policyProps.get("mapping")).length() > 0)
                          {
                              policyConfig.put((String)policyProps.get("name"), 
                                               (String)policyProps.get("mapping"));
                          }
                          policyRs.next();
                      }
                  }
                  
              }
              rs.next();
          }
          
          
          Binding binding = WSDLUtils.getBinding(wsdlDefinition, operationName);
          if (binding == null) {
            throw new ServiceException(null, "csOBInvokeErrorBindingMissing", new Object[] { operationName, compositeDN });
          }
          
          
          dumpPayloadToWorkflow(payloadXml);
        
          // okay, let's send the message to the endpoint
              sendMessage(binding, service, wsdlPort, wsdlUrl, payloadXml, clientPolicy, policyConfig, conversationId, operationName);
          
          
          
          return conversationId;
      }
      
      
      Definition definition = null;
      BindingOperation bOp = null;
      Operation op = null;
      try
      {
            
        // bService is null when the configured service name was not among the composite's
        // services.
        if (bService == null)
        {
          throw new ServiceException(null, "csOBServiceCouldNotBeFound", new Object[0]);
        }
        definition = WSDLUtils.readWsdlDefinition(bService);
        bOp = WSDLUtils.getBindingOperation(definition, operationName);
        // post the message
        op = bOp.getOperation();
        Report.trace("privador", "invokeWebService: operation=" + op.getName(), null);
        
      }
      catch (Exception e)
      {
        throw new ServiceException(e, "csOBInvokeError", new Object[] { compId });
      }
      finally
      {
          if (locator != null)
          {
              locator.close();
          }
      }
      
      
      String opName = null;
      String partName = null;
      try
        {
            // Only the first key the input message's part map yields is used as the part name, and
            // the whole parsed payload document is placed under it.
            Service deliveryService = process.getService(bService.getName());
            NormalizedMessage nm = new NormalizedMessageImpl();
            nm.addProperty("tracking.conversationId", conversationId);
            DOMParser domParser = new DOMParser();
            domParser.parse(new StringReader(payloadXml));
            Map partsMap = op.getInput().getMessage().getParts();
            Set<String> set = partsMap.keySet();
            Iterator iterator = set.iterator(); 
            if (iterator.hasNext()) {
                String key = (String)iterator.next();
                partName = key;
            }
            XMLDocument document = domParser.getDocument();
            nm.getPayload().put(partName, document);
            opName = op.getName();
            // An operation with no output is one-way and is posted. Otherwise request is used, and
            // its response is not read here.
            if (op.getOutput() == null) {
                deliveryService.post(opName, nm);

            } else {
                deliveryService.request(opName, nm);

            }
        }
        catch (Throwable t)
        {
            // A root cause whose message contains compatible is only traced, and the conversation
            // id is returned just as for a successful send. Every other failure is wrapped in
            // csOBInvokeServiceError.
            Throwable rootEx = getRootException(t);
            if (rootEx.getMessage() != null && rootEx.getMessage().contains("compatible")) {
                Report.trace("privador", "Expected error. Caused when using Non-Is Web method for dissimilar SOA and UCM Versions. Please Enable IsWeb and try.", rootEx);
            } else {
                throw new ServiceException(t, "csOBInvokeServiceError",
                        new Object[] { config.m_name, bService.getName(), partName, opName });
            }
        }
        return conversationId;

  }
  
  /**
   * Builds the provider URL, then /services/, the composite id, a slash, the service name and
   * ?WSDL. When the composite id contains !Default or !default, everything from the first ! is cut
   * so the default revision is addressed.
   */
  private String getWsdlUrl(OraBpelConfig processConfig)
          throws ServiceException, DataException
  {
    String connectionId = processConfig.getDataValue("obConnectionID");
    OraBpelConfig conConfig = m_manager.retrieveConfiguration(connectionId, "connection", true);
    
    String obProviderUrl = conConfig.getDataValue("obProviderUrl");
    String processId = processConfig.getDataValue("obProcess");
    String revTag = processConfig.getDataValue("obRevision");
    String domainId = processConfig.getDataValue("obDomainId");
    String compositeDN = WSDLUtils.createCompositeId(domainId, processId, revTag);
    String obService = processConfig.getDataValue("obService");
    if (compositeDN.contains("!Default") || compositeDN.contains("!default")) {
        compositeDN = compositeDN.substring(0, compositeDN.indexOf("!"));
    }
    StringBuilder wsdl = new StringBuilder(obProviderUrl);
    wsdl.append("/services/");
    wsdl.append(compositeDN).append("/" + obService + "?WSDL");
    return wsdl.toString();
  }
  

  private void dumpPayloadToWorkflow(String payloadXml)
  {
    StringBuilder sb = new StringBuilder();
    sb.append("Sending document to workflow. The payload is :");
    sb.append(payloadXml);
    Report.trace("privador", sb.toString(), null);
  }
  

   /**
    * Creates a JRF JAX-WS service for the WSDL service QName and adds a SOAP 1.1 port at the
    * endpoint. The payload is sent through a PAYLOAD-mode Dispatch of Source, so the stack builds
    * the SOAP envelope around the payload element. The value returned by invoke is ignored.
    */
   public void sendMessage(Binding binding, javax.wsdl.Service wsdlService, Port wsdlPort, String wsdlUrl, String payloadXml, String clientPolicy, Map<String, Object> policyConfig, String conversationId, String operationName)
     throws ServiceException
    {
        
        try {
            SecurityPolicyFeature[] features = null;
            if (clientPolicy != null) {
                // The WSDL policy name is prefixed with oracle/ to form the OWSM policy URI, so
                // wss_username_token_client_policy becomes
                // oracle/wss_username_token_client_policy. With no policy, the Dispatch is created
                // without a feature.
                features = new SecurityPolicyFeature[]{new SecurityPolicyFeature("oracle/" + clientPolicy)};
            }        
            String bindNS = binding.getQName().getNamespaceURI();
            QName serviceQName = wsdlService.getQName();
            // The port QName combines the binding's namespace with the WSDL port's local name.
            QName portName = new QName(bindNS, wsdlPort.getName());
            // A trailing ?WSDL is removed in any letter case, so a URL ending in /Svc?wsdl becomes
            // one ending in /Svc; other URLs are used unchanged.
            URL endpointURL = new URL(wsdlUrl.toUpperCase(Locale.ENGLISH).endsWith("?WSDL") 
                                      ? wsdlUrl.substring(0, wsdlUrl.length() - 5) : wsdlUrl);
                                      
            WsMetaFactory jrfWsMetaFactory =
                   WsMetaFactory.newInstance(ImplType.JRF);
            ClientFactory jrfClientFactory =
                   jrfWsMetaFactory.createClientFactory();
            javax.xml.ws.Service wsService = 
                   jrfClientFactory.create(serviceQName); 
            wsService.addPort(portName, SOAPBinding.SOAP11HTTP_BINDING, endpointURL.toExternalForm());
            
            Report.trace("privador", "endpointURL :  => " + endpointURL.toExternalForm(), null);        
            Report.trace("privador", "clientPolicy :  => " + clientPolicy, null);
            Report.trace("privador", "bindNS :  => " + bindNS, null);
            Report.trace("privador", "serviceQName :  => " + serviceQName, null);
            Report.trace("privador", "portName :  => " + portName, null);
            Report.trace("privador", "conversationId :  => " + conversationId, null);
        
            Dispatch<Source> dispatch = null;
            
            if (features != null)
            {
                dispatch = wsService.createDispatch(portName, Source.class, javax.xml.ws.Service.Mode.PAYLOAD, features);
            } 
            else
            {
                dispatch = wsService.createDispatch(portName,
                           Source.class,
                           javax.xml.ws.Service.Mode.PAYLOAD);
            }
            
            Map<String, Object> reqContext = dispatch.getRequestContext();
            // The request context is copied before the policy values, conversationId and
            // SOAPAction are added. It is restored in finally, so none of them stays on the
            // Dispatch after the call.
            Map<String, Object> reqContextOrig = new HashMap<String, Object>(reqContext);
            for (String key : policyConfig.keySet())
            {
                reqContext.put(key, policyConfig.get(key));
            }
            
            if (conversationId != null)
            {
                reqContext.put("conversationId", conversationId);
            }
            reqContext.put(BindingProvider.SOAPACTION_USE_PROPERTY, true);
            // SOAPAction is sent as the bare operation name.
            reqContext.put(BindingProvider.SOAPACTION_URI_PROPERTY, operationName);
            
            dumpRequestContext(reqContext);
            
            Report.trace("privador", "payloadXml :  => " + payloadXml, null);
            DOMSource domSource = new DOMSource(XMLUtil.elementFromString(payloadXml)); 
            
            try
            {            
                dispatch.invoke(domSource);
            } 
            catch (RuntimeException e)
            {
                // invoke may return null for a one-way operation and the Dispatch invocation then
                // triggers an unjustified NullPointerException
                if (e instanceof NullPointerException || (e.getMessage() != null && e.getMessage().contains(NullPointerException.class.getName())))
                {
                    Report.trace("privador", "Expected error. Caused when using invoke instead of invokeOneWay.", e);
                }
                else
                {
                    throw e;
                }
            } 
            finally
            {
                reqContext.clear();
                reqContext.putAll(reqContextOrig);
            }

        }
        catch (MalformedURLException e)
        {
            // Only a malformed endpoint URL is wrapped as csOBSendMessageError; other runtime
            // failures from invoke propagate unchanged.
            throw new ServiceException(e, "csOBSendMessageError", new Object[] { wsdlUrl});
        }
    }
    
    /**
     * Traces every request context entry, including the mapped policy values.
     */
    private void dumpRequestContext(Map<String, Object> reqContext)
    {
        for (String key : reqContext.keySet())
        {
            Report.trace("privador", "Request Context : " + key + " => " + reqContext.get(key), null);
        }
    }
   
    public void soaEvalAndQueueInvoke(DataBinder binder, zendatra.server.Service service)
            throws DataException, ServiceException
    {
        // NoSOAEval set to true in the request skips the whole evaluation.
        String noSOAEval = binder.getLocal("NoSOAEval");
        if (StringUtils.convertToBool(noSOAEval, false)) {
            Report.trace("privador", "Skipping soaEval.  NoSOAEval flag set ", null);
            return;
        }

        // Loads the document profile for the binder's document, then compares each process's
        // obProfileID with the profile's display label, not its internal name. Every process
        // mapped to that label with obProfileAutoInvoke true is queued, all with the same dID and
        // the current user's name. The actual invocation happens later, from the queued message.
        DocProfileManager.loadDocumentProfile(binder, service, true);
        String profileName = binder.getLocal("dpName");

        DocProfileData data = DocProfileManager.getProfile(profileName);
        DataBinder profileBinder = data.getData();
        String displayProfileName = profileBinder.getActiveAllowMissing("dpDisplayLabel");

        Map processMap = m_manager.m_processMap;
        Report.trace("privador", "evaluating SOA for profile : "
                     + displayProfileName + " Total processes : " + processMap.size(), null);

        Set s = processMap.keySet();
        for (Iterator iter = s.iterator(); iter.hasNext();)
        {
            String name = (String)iter.next();
            OraBpelConfig config = (OraBpelConfig)processMap.get(name);
            String obProfileID = config.getDataValue("obProfileID");
            String obProfileAutoInvoke = config.getDataValue("obProfileAutoInvoke");
            Report.trace("privador", "Checking process " + name +
                               " Mapped Profile : " + obProfileID +
                               " Profile Auto Invoke : " + obProfileAutoInvoke , null);
            if (obProfileID != null && obProfileAutoInvoke != null &&
                obProfileID.equals(displayProfileName) && StringUtils.convertToBool(obProfileAutoInvoke, false))
                {
                  queueInvoke(binder.get("dID"),
                      config.getDataValue("obConfigID"),
                      obProfileID,
                      service.getUserData().m_name);
                }

        }
    }

    /**
     * Hands the document id, process configuration id, profile id and user name to the
     * JMSPublisher singleton; nothing is invoked in this call.
     */
    public void queueInvoke(String dID, String obConfigID, String obProfileID, String user)
        throws DataException, ServiceException
    {
        JMSPublisher.getInstance().sendBpelInject(dID, obConfigID, obProfileID, user);
    }


  /**
   * Ignores its argument and returns a constant string.
   */
  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 169369 $";
  }
}
