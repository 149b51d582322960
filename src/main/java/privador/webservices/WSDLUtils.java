/*
 * Reads WSDL documents with the javax.wsdl API and pulls out the pieces a BPEL composite
 * integration needs: the embedded XML schema, bindings and their operations, the SOAP messaging
 * style, security policy names, and schema types for message parts. getSchema turns the first
 * schema in the WSDL types section into an XMLSchema. It first copies the definition's namespace
 * declarations onto the schema element and then serializes it with XMLUtils. readWsdlDefinition
 * feeds retrieveOperationNames, which walks each service of a composite, while
 * getBindingOperations gathers operations across all ports. createCompositeId and parseCompositeId
 * build and split composite ids of the form domain/process!revision.
 */
package privador.webservices;

import privador.BpelComposite;

import zendatra.common.IdcStringBuilder;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataException;
import zendatra.shared.SharedObjects;

import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import javax.wsdl.Binding;
import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;
import javax.wsdl.Part;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.wsdl.Types;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.UnknownExtensibilityElement;
import javax.wsdl.extensions.schema.Schema;
import javax.wsdl.extensions.soap.SOAPBinding;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;
import javax.xml.namespace.QName;

import oracle.xml.parser.schema.XMLSchema;
import oracle.xml.parser.schema.XSDBuilder;
import oracle.xml.parser.schema.XSDComplexType;
import oracle.xml.parser.schema.XSDElement;
import oracle.xml.parser.schema.XSDException;
import oracle.xml.parser.schema.XSDNode;
import oracle.xml.parser.schema.XSDSimpleType;

import org.w3c.dom.Element;

/**
 * Utility class for parsing WSDL
 *
 */
public class WSDLUtils
{

	/**
	 * create a XSD schema from a WSDL definition
	 *
	 * @param def the WSDL definition
	 * @param wsdlRoot the root to resolve relative URLs against
	 * @param traceSection
         * @return new XMLSchema instance
	 * @throws ServiceException
	 */
	public static XMLSchema getSchema(Definition def,
																		String wsdlRoot, String traceSection)
		throws ServiceException
	{
		// Only the first schema element under the WSDL types section is used; a WSDL with no types
		// section, or none that is a Schema, leads to a null return.
		Element schemaElement = getSchemaElement(def);
		if (null==schemaElement)
		{
			if (Report.m_verbose)
				Report.trace(traceSection, "No complex or custom types found in WSDL.", null);
			return null;
		}
		// The schema is parsed standalone, outside the WSDL, so prefixes declared on the WSDL root
		// would be unresolved. Copying every declaration onto the schema element keeps them
		// resolvable, but this mutates the element held by the definition.
		Map namespaces = def.getNamespaces();
		for (Object nsobj : namespaces.keySet())
		{
			String ns    = (String)nsobj;
			String nsVal = (String)namespaces.get(nsobj);
			schemaElement.setAttribute("xmlns:" + ns, nsVal);
		}
		XMLSchema schema = null;
		String schemaString = XMLUtils.outputString(schemaElement);
		StringReader reader = new StringReader(schemaString);
		try
		{
			XSDBuilder builder = new XSDBuilder();
			// wsdlRoot must be an absolute URL; it is the base against which relative schema
			// references are resolved, and a malformed value becomes a ServiceException.
			URL url = new URL(wsdlRoot);
			schema = builder.build(reader, url);
		}
                catch (XSDException e)
                {
			throw new ServiceException(e, "csOBWSDLSchemaError");
                }
		catch (MalformedURLException e)
                {
			throw new ServiceException(e, "csOBMalformedWSDLError");
                }
		return schema;
	}

	/**
	 * get a WSDL definition from a BPEL process service
	 *
	 * @param service
	 * @return the wsdl definition as a Definition instance.
	 * @throws DataException
	 */
	public static Definition readWsdlDefinition(BpelComposite.Service service)
		throws DataException
	{
		Definition definition = null;
		String wsdl = service.getWsdlUrl();
		// A service with a null or empty WSDL URL yields null rather than an error.
		if (wsdl!=null && wsdl.length()>0)
			definition = readWsdlDefinition(wsdl);
		return definition;
	}

	/**
	 * get a WSDL definition from its URL
	 *
	 * @param url
	 * @return the definition
	 * @throws DataException
	 */
	public static Definition readWsdlDefinition(String url)
		throws DataException
	{
		Definition definition = null;
		try
		{
			WSDLFactory wsdlFactory = WSDLFactory.newInstance();
			WSDLReader  wsdlReader  = wsdlFactory.newWSDLReader();
			// importDocuments makes the reader also fetch documents named by wsdl:import, so a
			// definition can span several URLs.
			wsdlReader.setFeature("javax.wsdl.verbose", true);
			wsdlReader.setFeature("javax.wsdl.importDocuments", true);
			definition = wsdlReader.readWSDL(url);
		}
		catch (Throwable e)
		{
			// Any failure, including errors that are not exceptions, is reported as a
			// DataException that carries the URL.
			throw new DataException(e, "csOBWSDLReadError", new Object[] {url});
		}
		return definition;
	}

	/**
	 * get the binding object that creates the specified operation
	 *
	 * @param def
	 * @param opName
	 * @return the binding
	 */
        public static Binding getBinding(Definition def, String opName)
        {
          Binding binding = null;
          // Scans every binding in the definition for an operation with the given name; returns
          // null when none has it.
          Map bindings = def.getBindings();
          for (Iterator iterator = bindings.entrySet().iterator(); iterator.hasNext();)
          {
            Map.Entry entry = (Map.Entry) iterator.next();
            Binding b = (Binding) entry.getValue();
            List    operations = b.getBindingOperations();
            ListIterator listIterator = operations.listIterator();
            while (listIterator.hasNext())
            {
              BindingOperation operation = (BindingOperation) listIterator.next();
              // opName is the receiver, so a null opName throws a NullPointerException here, while
              // an operation with a null name simply does not match.
              if (opName.equals(operation.getName()))
              {
                binding = b;
                break;
              }
            }
          }
          return binding;
        }

	/**
	 * get the schema element from a WSDL definition
	 *
	 * @param def
	 * @return the schema element
	 */
	protected static Element getSchemaElement(Definition def)
	{
		Element  schemaElement = null;
		// Returns null when the WSDL has no types section or no Schema extensibility element.
		Types    types  = def.getTypes();
		if (types!=null)
		{
			ExtensibilityElement schemaExtElem = findExtensibilityElement(types.getExtensibilityElements(), "schema");
			Report.trace("privador", "Schema Ext Element " + schemaExtElem, null);
			if (null!=schemaExtElem && schemaExtElem instanceof Schema)
			{
				schemaElement = ((Schema)schemaExtElem).getElement();
				Report.trace("privador", "Schema Element " + schemaElement, null);
			}
		}
		return schemaElement;
	}

	/**
	 * Get the messaging style of the specified binding object.
	 *
	 * @param binding the binding object
	 * @return the style
	 */
	public static String getMessagingStyle(Binding binding)
	{
		// The SOAP binding element is found by its local name "binding", compared
		// case-insensitively, and is used only if it really is a SOAPBinding.
		ExtensibilityElement soapBindingElem = findExtensibilityElement(binding.getExtensibilityElements(), "binding");
		String  style       = null;
		if (soapBindingElem!=null && soapBindingElem instanceof SOAPBinding)
		{
			SOAPBinding soapBinding = (SOAPBinding)soapBindingElem;
			style = soapBinding.getStyle();
		}
		// If there is no SOAP binding, or it declares no style, the style falls back to
		// "document", so callers never get null.
		if (null==style)
			style = "document";
		return style;
	}

	/**
	 * search the extensibilityElements for a particular extensibilityElement
	 *
	 * @param extElms the list of extensibility elements
	 * @param elementType the type of element desired
	 * @return the matching element
	 */
	protected static ExtensibilityElement findExtensibilityElement(
	  List extElms, String elementType)
	{
		// Returns the first element whose local name matches, ignoring case, or null for a null
		// list or no match.
		if (extElms!=null)
		{
			Iterator iter = extElms.iterator();
			while (iter.hasNext())
			{
				ExtensibilityElement element = (ExtensibilityElement)iter.next();
				if (element.getElementType().getLocalPart().equalsIgnoreCase(elementType))
					return element;
			}
		}
		return null;
	}

	/**
	 * search the extensibilityElements for a particular extensibilityElement
	 *
	 * @param extElms the list of extensibility elements
	 * @param elementType the type of element desired
	 * @return the matching element(s)
	 */
	protected static List<ExtensibilityElement> findExtensibilityElements(
	  List extElms, String elementType)
	{
		// Unlike findExtensibilityElement, this collects every match and returns an empty list,
		// never null, when nothing matches.
		List<ExtensibilityElement> foundExtElems = new ArrayList<ExtensibilityElement>();
		if (extElms!=null)
		{
			Iterator iter = extElms.iterator();
			while (iter.hasNext())
			{
				ExtensibilityElement element = (ExtensibilityElement)iter.next();
				if (element.getElementType().getLocalPart().equalsIgnoreCase(elementType))
					foundExtElems.add(element);
			}
		}
		return foundExtElems;
	}

	/**
	 * get the security policy applied to the binding operation matching the specified service name
	 * and operation
	 *
	 * @param def the WSDL definition
	 * @param serviceName
	 * @param findOperation
	 * @return the security policy name
	 */
	public static String getSecurityPolicy(Definition def, String serviceName, BindingOperation findOperation)
	{
		// The service is looked up in the definition's target namespace, so serviceName must be
		// its local name only.
		Service service = def.getService(new QName(def.getTargetNamespace(), serviceName));
		Map ports = service.getPorts();
		for (Iterator iterator = ports.entrySet().iterator(); iterator.hasNext();)
		{
			Map.Entry entry = (Map.Entry) iterator.next();
			Port   port    = (Port) entry.getValue();
			Binding binding = port.getBinding();
			List    operations = binding.getBindingOperations();
			ListIterator listIterator = operations.listIterator();
			while (listIterator.hasNext())
			{
				BindingOperation operation = (BindingOperation) listIterator.next();
				// Operations are matched by name only, so the same operation name in another
				// port's binding also matches.
				if (operation.getName().equals(findOperation.getName()))
				{

					/*
					 * Look up the policy references attached to the binding
					 * that contains the operation.
					 */
					List<ExtensibilityElement> policyRefs = findExtensibilityElements(binding.getExtensibilityElements(), "PolicyReference");
					// Policy references are read from the binding that holds the operation, not
					// from the operation itself, and the first one whose URI starts with "#wss"
					// decides the result.
					for (ExtensibilityElement policyRef : policyRefs)
					{
						UnknownExtensibilityElement extElement = (UnknownExtensibilityElement)policyRef;
						String uri = extElement.getElement().getAttribute("URI");

						if (uri.startsWith("#wss"))
						{
							/* Convert from server policy to client policy:
							   wss11_message_service_username_token_policy =>
							   wss11_message_client_username_token_policy
							*/

							String clientPolicy = uri.substring(1).replace("_service_", "_client_");

							// An "_or_" policy is reduced to its prefix followed by the plain username token client policy
							if (clientPolicy.endsWith("_or_username_token_client_policy"))
							{
								// Example: "#wss11_saml_or_username_token_service_policy" becomes
								// "wss11_saml_or_username_token_client_policy", which ends with
								// the "_or_" suffix, so the text up to the first underscore is
								// kept and the result is "wss11_username_token_client_policy".
								return clientPolicy.substring(0, clientPolicy.indexOf('_')) + "_username_token_client_policy";
							}
							else
							{
								// Example: "#wss11_message_service_username_token_policy" is
								// returned as "wss11_message_client_username_token_policy".
								return clientPolicy;
							}
						}
					}
				}
			}
		}
		// Reached when no matching operation's binding has a "#wss" policy reference.
		return null;
	}

	/**
	 * return the XML schema type that a WSDL part used to describe element contents
	 *
	 * @param part
	 * @param wsdlTypes
	 * @return the XML schema type
	 */
	public static XSDNode getXMLType(Part part, XMLSchema wsdlTypes)
	{
		Report.trace("privador", "getXMLType: part=" + part.getElementName(), null);
		if (null==wsdlTypes)
		{
			Report.trace("privador", "getXMLType: No WSDL Types", null);
			return null;
		}
		XSDNode xmlType = null;
		// Parts that have no element name, as when the part is declared with a type, yield null.
		if (part.getElementName()!=null)
		{
			String elemName = part.getElementName().getLocalPart();
			String elemNS   = part.getElementName().getNamespaceURI();
			Report.trace("privador", "getXMLType:  element Name=" + elemName + "  elementNS=" + elemNS, null);
			XSDElement elemDecl = wsdlTypes.getElement(elemNS, elemName);
			Report.trace("privador", "getXMLType: element declration=" + elemDecl, null);
			if (elemDecl == null) // fall back to the first node in the schema node table
			{
				// Hashtable enumeration order is not defined, so the fallback node can be any
				// XSDNode in the table.
				Hashtable nodes = wsdlTypes.getXMLSchemaNodeTable();
				Enumeration e = nodes.elements();
				while (e.hasMoreElements())
				{
					Object obj = e.nextElement();
					if (obj instanceof XSDNode)
					{
						xmlType = (XSDNode)obj;
						break;
					}
				}
			}
			else
			{
                          // Found by namespace and local name, so an element declared under a
                          // different namespace is not found and the fallback above is used.
                          xmlType = elemDecl.getType();
			}
		}
		return xmlType;
	}

	/**
	 * Retrieve a comma separated list of service names
	 *
	 * @param process
	 * @return Comma separated list of service names
	 */
	public static String retrieveServices(BpelComposite process)
	{
		IdcStringBuilder servStr = new IdcStringBuilder();
		List<BpelComposite.Service> services = process.getServices();
		// Example: services named A, B and C give "A,B,C"; a composite with no services gives an
		// empty string.
		for (BpelComposite.Service service : services)
		{
			if (servStr.length() > 0)
				servStr.append(',');
			servStr.append(service.getName());
		}
		return servStr.toString();
        }

	/**
	 * Retrieve the operation names of all services of a composite
	 *
	 * @param process the composite whose services are read
	 * @return the operation names, separated by ',' and with ';' between services
	 * @throws DataException
	 */
	public static String retrieveOperationNames(BpelComposite process)
		throws DataException
	{
		IdcStringBuilder opStr = new IdcStringBuilder();
		List<BpelComposite.Service> services = process.getServices();
		int serviceCount = 0;
		for (BpelComposite.Service service : services)
		{
			if (serviceCount++ > 0)
				opStr.append(';');
			int groupStart = opStr.length();
			String wsdl = service.getWsdlUrl();
			// Services without a WSDL URL add no operation names.
			if (wsdl!=null && wsdl.length()!=0)
			{
				try
				{
					Definition definition = readWsdlDefinition(service);
					if (definition!=null)
					{
						List<BindingOperation> operations = getBindingOperations(definition, service.getName());
						for (BindingOperation operation : operations)
						{
							if (opStr.length() > groupStart)
								opStr.append(',');
							opStr.append(operation.getName());
						}
					}
				}
				catch (DataException e)
				{
					// When the BpelIgnoreWsdlReadError setting is true, an unreadable WSDL is
					// logged as a warning and that service contributes no names; otherwise the
					// whole call fails, with the WSDL URL in the error.
					if (SharedObjects.getEnvValueAsBoolean("BpelIgnoreWsdlReadError", false))
					{
						Report.warning("privador", "Unable to read wsdl definition for service : " + service.getName() + " from URL : " + service.getWsdlUrl(), null);
					}
					else
					{
						throw new DataException(e, "csOBOperationsError", new Object[] {wsdl});
					}
				}
			}
		}
		return opStr.toString();
	}

	/**
	 * Retrieve service binding operations from a WSDL
	 *
	 * @param definition
	 * @param serviceName
	 * @return a list of binding operations
	 */
	public static List<BindingOperation> getBindingOperations(Definition definition, String serviceName)	{
		List<BindingOperation> operations = new ArrayList<BindingOperation>();
		// Returns an empty list when the service is not found. Operations from every port are
		// appended as they are, so a binding shared by two ports has its operations listed twice.
		Service service = definition.getService(new QName(definition.getTargetNamespace(), serviceName));
		if (service!=null)
		{
			Map ports = service.getPorts();
			Iterator iter = ports.entrySet().iterator();
			while (iter.hasNext())
			{
				Map.Entry entry = (Map.Entry) iter.next();
				Port port = (Port) entry.getValue();
				Binding b = port.getBinding();
				List<BindingOperation> ops = b.getBindingOperations();
				operations.addAll(ops);
			}
		}
		return operations;
	}

	/**
	 * Returns the BindingOperation matching the operation name
	 *
	 * @param def
	 * @param opName
	 * @return the binding operation
	 */
        public static BindingOperation getBindingOperation(Definition def, String opName)
        {
          BindingOperation operation = null;
          Map bindings = def.getBindings();
          // Searches all bindings by operation name, the same way getBinding does, but returns the
          // operation instead of its binding.
          for (Iterator iterator = bindings.entrySet().iterator(); iterator.hasNext();)
          {
            Map.Entry entry = (Map.Entry) iterator.next();
            Binding   binding = (Binding) entry.getValue();
            List      operations = binding.getBindingOperations();
            ListIterator iterator2 = operations.listIterator();
            while (iterator2.hasNext())
            {
              BindingOperation op = (BindingOperation) iterator2.next();
              if (opName.equals(op.getName()))
              {
                operation = op;
                break;
              }
            }
          }
          return operation;
        }

	/**
	 * Find if a given XSDNode is of complex type. A complex type node is of
	 * complex type; an element node is, if its type is of complex type and its
	 * reference is neither anyType nor anySimpleType.
	 * @param node the XSD node
	 * @return whether the node is of complex type
	 */
	public static boolean isComplexType(XSDNode node)
	{
		boolean result = false;
		if (node instanceof XSDComplexType)
			result = true;
		else if (node instanceof XSDSimpleType)
			result = false;
		else if (node instanceof XSDElement)
		{
			// An element that refers to anyType or anySimpleType counts as simple, whatever its
			// type resolves to.
			String refLocalName = node.getRefLocalname();
			if ("anyType".equals(refLocalName) || "anySimpleType".equals(refLocalName))
				result = false;
			else
			{
				// Recurses on the element's type, so the result depends on whether that type node
				// is an XSDComplexType.
				XSDNode type = getElementTypeNode(node);
				result = isComplexType(type);
			}
    	}
		return result;
	}


	/**
	 * Given an XSDNode corresponding to an element declaration, this method returns
	 * the XSDNode corresponding to the elements type.
	 * @param node node corresponding to an element decl
	 * @return the type node of the element decl
	 *
	 */
	public static XSDNode getElementTypeNode(XSDNode node)
	{
		// Precondition: node must be an XSDElement; any other node makes the cast throw
		// ClassCastException.
		XSDElement element = (XSDElement)node;
		return element.getType();
	}

	/**
	 * Compute a BPEL Process Id corresponding to domainId, process name and revision tag.
	 * @param domainId
	 * @param processName
	 * @param revTag
	 * @return the process Id
	 */
	public static String createCompositeId(String domainId, String processName, String revTag)
	{
		// Example: domain "dom", process "proc" and revision "1.0" give "dom/proc!1.0", which
		// parseCompositeId splits back apart.
		return domainId + '/' + processName + '!' + revTag;
	}

	/**
	 * Split a BPEL Process Id into domain id, process and revision tag and put them
	 * into the binder as obDomainId, obProcess and obRevision.
	 *
	 * @param compositeId
	 * @param binder is the binder into which results are put
	 */
	public static void parseCompositeId(String compositeId, Map binder)
	{
		int index = compositeId.indexOf('/');
		int bindex = compositeId.indexOf('!');
		// A '/' or '!' that is missing (index -1) or at position 0 is rejected; the error is only
		// traced and nothing is put into the binder.
		if (index <= 0 || bindex <= 0)
			Report.trace("privador", null, "csOBParseCompositeIdError", new Object[] {compositeId});
		else
		{
			// Example: for "dom/proc!1.0", '/' is at 3 and '!' at 8, so obDomainId="dom",
			// obProcess=substring(4,8)="proc" and obRevision="1.0".
			String domainId = compositeId.substring(0, index);
			String processId = compositeId.substring(index + 1, bindex);
			String revTag = compositeId.substring(bindex + 1);
			binder.put("obDomainId", domainId);
			binder.put("obProcess", processId);
			binder.put("obRevision", revTag);
		}
	}
  public static Object idcVersionInfo(Object arg)
  { return "releaseInfo=dev,releaseRevision=$Rev: 121764 $"; }
}
