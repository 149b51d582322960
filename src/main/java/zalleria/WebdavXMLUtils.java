package zalleria;

import zendatra.common.IdcStringBuilder;
import zendatra.common.LocaleUtils;
import zendatra.common.Parser;
import zendatra.common.PathUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.MapParameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.serialize.HttpProtocolUtils;
import zendatra.server.DirectoryLocator;
import zendatra.shared.SharedObjects;
import zendatra.shared.schema.SchemaViewConfig;
import zendatra.shared.schema.SchemaViewData;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
* This is a collection of useful methods designed specifically for the
* methods in the protocol classes to encode and decode proper XML elements for
* this webdav implementation
*/
public class WebdavXMLUtils
{
	public static String strPre = "";
	public static String m_docInfoUrlPrefix = "?IdcService=DOC_INFO&coreContentOnly=1&WebdavRequest=1&dID=";
	/** true if config for WebdavXMLUtils is loaded */
	public static boolean m_isConfigLoaded = false;
	
	/** The view can be nested in the metadata option list key. */
	public static String ViewSeparator = "//";
	/** The view key/column string */
	public static String DefaultDisplay = "Display.default";
	
	protected static Hashtable m_propertyFieldMapping = null;
	
  /**
  * creates a Document object and returns it.
  */
  public static Document instantiateDocument() throws DataException
  {
		DocumentBuilder db = null;
		try
		{
			db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		}
		catch(ParserConfigurationException e)
		{
			String msg = LocaleUtils.encodeMessage("csCouldNotInstantiateDocumentObject", e.getMessage());
			throw new DataException(msg);
		}
		if(db == null)
			return null;
		
		return db.newDocument();
  }
  
  
  /**
  * parses a Document object from the provided InputStream and returns it.
  */
  public static Document parseDocument(InputStream is) throws DataException
  {
		Document d = null;
		try
		{
			InputStreamReader isr = new InputStreamReader(is);
		
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// incoming XML comes from clients, so external entities are not resolved
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setExpandEntityReferences(true);
			dbf.setIgnoringComments(true);
			dbf.setNamespaceAware(true);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Parser.setXMLParserFeatures(db, false, true);
			InputSource ins = new InputSource(isr);
			d = db.parse(ins);
			return d;
		}
		catch(Exception e)
		{
			String msg = LocaleUtils.encodeMessage("csCouldNotParseIncomingWebdavXML", e.getMessage());
			throw new DataException(msg);
		}
  }
  
  
  
  /**
  * Returns a Document XML object with a root
  * element of "multistatus" and some default namespaces
  */
  public static Document getXML() throws DataException
  {
		return getXML("multistatus");
  }
  
  /**
  * Returns a Document XML object with the given root
  * element and some default namespaces
  */
  public static Document getXML(String root) throws DataException
  {
		Document xml = instantiateDocument();
		Element ele = createElement(xml, root);
		ele.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns", "DAV:");
		ele.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:d", "DAV:");
		ele.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:i", "IDC:");
		return xml;
  }
  
  /**
  * This method takes a DataBinder object and reads the
  * content in the "<document>" section and return that as
  * the Webdav incoming XML.
  * If the DataBinder does not contain a document, null is returned.
  */
  public static Document getXML(DataBinder data) throws DataException
  {
		//there must be a document in the response
		//in order to parse the response as folder information.
		if(WebdavUtils.getContentLength(data) > 0)
		{
			Document xml = null;
			try
			{
				xml = parseDocument(WebdavUtils.getInputStream(data));
				return xml;
			}
			catch(IOException e)
			{
				String msg = LocaleUtils.encodeMessage("csCouldNotCreateWebdavInputStreamFromBinder", e.getMessage());
				throw new DataException(msg);
			}
		}
		return null;
  }
  
  /**
  * Load the webdav specific config | environment variables
  */
  public static void loadConfig()
  {
		// Webdav Doc Info URL Config entry
		String tempString = SharedObjects.getEnvironmentValue("WebDAVDocInfoUrlPrefix");
		if (tempString != null)
		{
			m_docInfoUrlPrefix = tempString;
		}
  }
  
  //Static methods and classes for DOM parsing
	
  /**
  * Returns the base "multistatus" element.
  * If there is no such element contained in the document
  * or the document is null, this will return null. */
  public static Element getBase(Document document)
  {
		if(document == null)
			return null;
			
		return document.getDocumentElement();
  }
  
  
  /**
  * Returns the properties from the <prop> tag found in the
  *	document, if any
  * If there are no properties to find or the document is null,
  * the return value will be null.
  */
  public static String[] getReqProperties(Document document)
  {
		Element base = getBase(document);
		if(base != null)
		{
			if(!elementExists(base, "allprop"))
			{
				Element prop = getElement(base, "prop");
				if(prop != null)
				{
					Vector v = getChildNames(prop);
					if(v != null)
						return WebdavUtils.toStringArray(v);
				}
			}
		}
		return null;
  }
  
  /**
  * Parses the request XML for a set head and sets those properties as returned 
  * for a search result 
  * (meta fields to set, e.g. coverage = Gaza)
	*   <d:set>
	*	  <d:prop>
	*		 <d:coverage>Gaza</d:coverage>
	*	  </d:prop>
	*	</d:set>
	*	
	*	Based on the XML in the example (with one child-node in <prop>), the method returns
	*		a map with the entry coverage = Gaza
	*
	* @return map of fields and their values to set  
  */
  public static Map getReqSetProperties(Document document)
  {
		Map p = new HashMap();
		NodeList nl = getBase(document).getChildNodes();
		for(int j = 0; j < nl.getLength(); j++)
		{
			Node n = nl.item(j);
			String name = n.getLocalName();
			if(name != null && name.trim().equalsIgnoreCase("set"))
			{
				Element set = (Element) n;
				Element xmlprops = getElement(set, "prop");
				Vector props = getChildNames(xmlprops);
				for (int i=0; i<props.size(); i++)
				{
					try
					{		
						String str = (String)props.elementAt(i);
						String value = getValue(getElement(xmlprops, str));
						p.put(str,value);
					} catch (Exception e)
					{
					}
				}
			}
		}
	return p;	
  }
  
  /**
  * Parses the request XML for a remove head and returns the names of those properties
  */
  public static Collection getReqRemoveProperties(Document document)
  {
		Collection c = new HashSet();
		NodeList nl = getBase(document).getChildNodes();
		for(int j = 0; j < nl.getLength(); j++)
		{
			Node n = nl.item(j);
			String name = n.getLocalName();
			if(name != null && name.trim().equalsIgnoreCase("remove"))
			{
				Element remove = (Element) n;
				Vector props = getChildNames(getElement(remove, "prop"));
				for (int i=0; i<props.size(); i++)
				{
					c.add(props.elementAt(i));					
				}
			}
		}
	return c;	
  }
  
  
  
  
  
	/**
	* Returns the prefix of documents created via this object.
	* If no specific prefix has been set, "d:" is returned.
	*/
	public static String getPrefix()
	{
		if(strPre.length() != 0)
			return strPre + ":";
		else
			return "d:";
	}
	
	/**
	* Creates an Element with the given name with the given prefix contained within
	* the given Document object and appends to the given Element
	* the created Element is returned.
	*/
	public static Element createElement(Document document, Element e, String name, String prefix)
	{
		Element element = document.createElement(prefix + ":" + name);
		e.appendChild(element);
		return element;
	}
	
	/**
	* Creates an Element with the given name contained within
	* the given Document object and appends to the given Element
	* the created Element is returned.
	*/
	public static Element createElement(Document document, Element e, String name)
	{
		Element element = document.createElement(getPrefix() + name);
		e.appendChild(element);
		return element;
	}
	
	/**
	* Creates an Element with the given name contained within
	* the given Document object and appends to the given Document.
	* This is for initializing the root element
	* the created Element is returned.
	*/
	public static Element createElement(Document document, String name)
	{
		Element element = document.createElement(getPrefix() + name);
		document.appendChild(element);
		return element;
	}
	
	/**
	* Appends the given element to the root element of the given
	* Document object and returns the root element.
	*/
	public static Element addElement(Document document, Element e)
	{
		document.getDocumentElement().appendChild(e);
		return getBase(document);
	}
	
	////////////////////////////////////////////////////////////
	//auxiliary methods to generate dav XML
	////////////////////////////////////////////////////////////
	
	/**
	* appends an error/status response to the given Document with
	* the provided information.
	*/
	public static void addStatus(Document document, String ref, String strStatus)
	{
		Element response = createElement(document, getBase(document), "response");
		Element href = createElement(document, response, "href");
		Element status = createElement(document, response, "status");
		
		setValue(href,ref,document);
		setValue(status, "HTTP/1.1 " + strStatus,document);
	}
	
	/**
	* appends an error/status response to the given Document with
	* the provided information.
	*/
	public static void addErrorAndReport(Document document, String ref, ServiceException e)
	{
		if(e.m_protocolCode == -1)
		{
			//there has been no protocol code set
			e.m_protocolCode = 412;
			e.m_errorCode = -64;
		}
		String strStatus = HttpProtocolUtils.getOpeningHeaderString(e.m_protocolCode);
		
		Element response = createElement(document, getBase(document), "response");
		Element href = createElement(document, response, "href");
		setValue(href,ref,document);
		
		Element status = createElement(document, response, "status");
		setValue(status, strStatus,document);
		
		String message = e.getMessage();
		if(!message.startsWith("!"))
			message = LocaleUtils.encodeMessage(e.getMessage(), null, "");
			
		Element responsedescription = createElement(document, response, "responsedescription");
		setValue(responsedescription, message,document);
	}
	
	/**
	* appends an error/status response including the statusmessage to the given Document with
	* the provided information.
	*/
	public static void addErrorAndReport(Document document, String ref, ServiceException e, String statusMessage)
	{
		if(e.m_protocolCode == -1)
		{
			//there has been no protocol code set
			e.m_protocolCode = 412;
			e.m_errorCode = -64;
		}
		String strStatus = HttpProtocolUtils.getOpeningHeaderString(e.m_protocolCode);
		
		Element response = createElement(document, getBase(document), "response");
		Element href = createElement(document, response, "href");
		setValue(href,ref,document);
		
		Element status = createElement(document, response, "status");
		setValue(status, strStatus,document);
		
		String message = e.getMessage();
		if(!message.startsWith("!"))
			message = LocaleUtils.encodeMessage(e.getMessage(), null, "");
			
		Element responsedescription = createElement(document, response, "responsedescription");
		setValue(responsedescription, message,document);
		
		if (statusMessage != null)
		{
			Element statusmessage = createElement(document, response, "statusmessage");
			setValue(statusmessage, statusMessage, document);
		}
		
	}
	
  /**
  * Appends a Property status response to the given document for the given href.
  * The status will be destilled from the ServiceException provided.
  */
  public static void addWebPropStatError(String ref, ServiceException e, Document document)
  {
		if(e.m_protocolCode == -1)
		{
			//there has been no protocol code set
			e.m_protocolCode = 412;
			e.m_errorCode = -64;
		}
		Element response = createElement(document, getBase(document), "response");
		Element href = createElement(document, response, "href");
		Element propstat = createElement(document, response, "propstat");
		Element status = createElement(document, propstat, "status");
		
		setValue(href,ref,document);
		setValue(status, HttpProtocolUtils.getOpeningHeaderString(e.m_protocolCode),document);
  }
  
  /**
  * This method tests the meta info of a the WebdavXMLUtils class
  * against the given String. It is used to see if the these
  * metadata fields can be categorized as standard meta
  * rather than extended.
  */
  public static boolean isStandardMeta(String name)
  {
		String[] standardMeta = {
			"resourcetype",
			"getcontentlength",
			"lockdiscovery",
			"iscollection",
			"isfolder",
			"getcontenttype",
			"getlastmodified",
			"creationdate",
			"ishidden",
			"isreadonly",
			"displayname",
			"getetag",
			"supportedlock"
			};
			for(int i = 0; i < standardMeta.length; i++)
			{
				if(name.equals(standardMeta[i]))
					return true;
			}
			return false;
  }
  
  public static boolean addStandardMetaProp(String strprop, ResultSet rs, HashMap propsColumnsMap, boolean bCollection, Element prop, Document document, DataResultSet locks)
  {
		boolean bFound = false;
		boolean bAll = false;
		if(strprop == null)
			bAll = true;
		
		
		
		//fill in all the information from the given resultset
		//as a standard meta object and return a boolean
		//of whether it exists and was filled or if
		//it was found and not filled in
		
		String column;
		
		//-----resourcetype -----
		if((bAll || strprop.equals("resourcetype")) && ResultSetUtils.getValue(rs, "resourcetype") == null)
		{
			Element resourcetype = createElement(document, prop, "resourcetype");
			if(bCollection)
			{
				//if it is a collection, then add
				//a collection tag
				createElement(document, resourcetype, "collection");
			}
			bFound = true;
		}
		
		
		
		//-----getcontentlength -----
		if((bAll || strprop.equals("getcontentlength")) && ResultSetUtils.getValue(rs, "getcontentlength") == null)
		{
			column = "getcontentlength";
			if (propsColumnsMap != null)
			{
				String tmpCol = (String)propsColumnsMap.get("getcontentlength");
				if (tmpCol != null)
					column = tmpCol;
			}
			String fileSize = ResultSetUtils.getValue(rs, column);
			if (fileSize == null || fileSize.length() == 0)
				fileSize = ResultSetUtils.getValue(rs, "dFileSize");
			if (fileSize == null || fileSize.length() == 0)
				fileSize = ResultSetUtils.getValue(rs, "VaultFileSize");
			if (fileSize == null || fileSize.length() == 0)
				fileSize = ResultSetUtils.getValue(rs, "WebFileSize");
			if (fileSize == null)
				fileSize = "0";
			setValue(createElement(document, prop, "getcontentlength"), fileSize, document);
			bFound = true;
		}
		
		
		//-----getetag-----
		//make a tag based on dID and dInDate
		if((bAll || strprop.equals("getetag")) && ResultSetUtils.getValue(rs, "getetag") == null)
		{
			Date date = rs.getDateValueByName("dInDate");
			if(date != null)
			{
				String dID = ResultSetUtils.getValue(rs, "dID");
				if(dID == null)
					dID = "";
				
				Element getetag = createElement(document, prop, "getetag");
				setValue(getetag, "\"vault-" + dID + "-" + date.getTime() + "\"", document);
				bFound = true;
			}
		}
		
		
		//-----supportedlock-----
		//The only lock Idc supports is the exclusive write based off checkout
		if ((!bCollection) && (bAll || strprop.equals("supportedlock")) && ResultSetUtils.getValue(rs, "supportedlock") == null)
		{
		
			Element supportedlock = createElement(document, prop, "supportedlock");
			Element lockentry = createElement(document, supportedlock, "lockentry");
			Element lockscope = createElement(document, lockentry, "lockscope");
			createElement(document, lockscope, "exclusive");
			Element locktype = createElement(document, lockentry, "locktype");
			createElement(document, locktype, "write");
			
			bFound = true;
		}
		
		//-----lockdiscovery - WebdavLockManger -----
		//If the file has a webdav lock, then use that to
		//create the XML info, otherwise, if the document is
		//checked out, describe the content server checkout as a lock
		if (locks != null && (bAll || strprop.equals("lockdiscovery")) && ResultSetUtils.getValue(rs, "lockdiscovery") == null)
		{
			//get the lock from the given locks result set and add it.
			String lockID = ResultSetUtils.getValue(rs, "dDocName");
			if (lockID == null)
				lockID = "";
			int docNameIndex = locks.getFieldInfoIndex("dDocName");
			locks.findRow(docNameIndex, lockID, 0, 0);
			WebdavLock lock = null;
			if (locks.isRowPresent())
				lock = WebdavLocksManager.createWebdavLockFromResultSetRow(locks);
			String stringIsCheckedout = ResultSetUtils.getValue(rs, "dIsCheckedOut");
			if (stringIsCheckedout == null)
				stringIsCheckedout = "";
			if (lock != null)
			{
				//there is a lock for this content ID
				//if the item is checked out, then use it,
				//else unlock and remove it
				if (!stringIsCheckedout.equals("0"))
					setLockProp(lock, prop, document);
				else if (stringIsCheckedout.equals("0"))
				{
					try
					{
						WebdavLocksManager.doUnlock(lockID);
					} catch (Exception e)
					{
					}
				}
			} else
			{
				//no webdav lock found
				//only set the lock property
				//if there is a lock on the content server (checkout)
				if (stringIsCheckedout.equals("1"))
				{
					String dDocName = ResultSetUtils.getValue(rs, "dDocName");
					if (dDocName == null)
						dDocName = "";
					String checkoutUser = ResultSetUtils.getValue(rs, "dCheckoutUser");
					if (checkoutUser == null)
						checkoutUser = "";
					setContentServerLockProp(checkoutUser, dDocName, prop, document);
				}
			}
			bFound = true;
		}
		
		
		//-----iscollection-----
		if((bAll || strprop.equals("iscollection")) && ResultSetUtils.getValue(rs, "iscollection") == null)
		{
			Element iscollection = createElement(document, prop, "iscollection");
			if(bCollection)
			{
				setValue(iscollection,"1",document);
			} else
				setValue(iscollection,"0",document);
			bFound = true;
		}
		
		
		//-----isfolder-----
		//this essentially just duplicates bCollection
		if((bAll || strprop.equals("isfolder")) && ResultSetUtils.getValue(rs, "isfolder") == null)
		{
			Element isfolder = createElement(document, prop, "isfolder");
			if(bCollection)
			{
				setValue(isfolder,"1",document);
			} else
				setValue(isfolder,"0",document);
			bFound = true;
		}
		
		
		
		//-----getcontenttype-----
		if((bAll || strprop.equals("getcontenttype")) && ResultSetUtils.getValue(rs, "getcontenttype") == null)
		{
			Element getcontenttype = createElement(document, prop, "getcontenttype");
			if(bCollection)
			{
				setValue(getcontenttype,"httpd/unix-directory",document);
			} else
			{
				column = "dFormat";
				if (propsColumnsMap != null)
				{
					String tmpCol = (String)propsColumnsMap.get("getcontenttype");
					if (tmpCol != null)
						column = tmpCol;
				}
				String contentType = ResultSetUtils.getValue(rs, column);
				if (contentType == null)
					contentType = "";
				setValue(getcontenttype, contentType, document);
			}
			bFound = true;
		}
		
		
		//-----docinfourl-----
		if((bAll || strprop.equals("docinfourl")) && ResultSetUtils.getValue(rs, "docinfourl") == null)
		{
			if (!m_isConfigLoaded)
			{
				loadConfig();
				m_isConfigLoaded = true;
			}
			column = "docinfourl";
			if (propsColumnsMap != null)
			{
				String tmpCol = (String)propsColumnsMap.get("docinfourl");
				if (tmpCol != null)
					column = tmpCol;
			}
			String docinfoString = ResultSetUtils.getValue(rs, column);
			//if no docinfourl is given and this is not a collection,
			//build a DOC_INFO url from the dID
			if ((bCollection == false) && (docinfoString == null))
			{
				String dID = ResultSetUtils.getValue(rs, "dID");
				if (dID == null)
					dID = "";
				String docinfoprefix = DirectoryLocator.getCgiWebUrl(true) + m_docInfoUrlPrefix;
				docinfoString = docinfoprefix + dID;
			}
			if (docinfoString != null)
			{
				Element docinfourl = createElement(document, prop, "docinfourl", "i");
				setValue(docinfourl, docinfoString, document);
			
				bFound = true;
			}
		}
		
		
		//-----getlastmodified-----
		if((bAll || strprop.equals("getlastmodified")) && ResultSetUtils.getValue(rs, "getlastmodified") == null)
		{
			column = "dDocLastModifiedDate";
			if (propsColumnsMap != null)
			{
				String tmpCol = (String)propsColumnsMap.get("getlastmodified");
				if (tmpCol != null)
					column = tmpCol;
			}
			Date date = rs.getDateValueByName(column);
			if(date != null)
			{
				String strDate = getFormattedLastModifiedDate(date);
				Element getlastmodified = createElement(document, prop, "getlastmodified");
				setValue(getlastmodified, strDate, document);
				bFound = true;
			}
		}
		
		
		//-----creationdate-----
		
		if((bAll || strprop.equals("creationdate")) && ResultSetUtils.getValue(rs, "creationdate") == null)
		{
			column = "dDocCreatedDate";
			if (propsColumnsMap != null)
			{
				String tmpCol = (String)propsColumnsMap.get("creationdate");
				if (tmpCol != null)
					column = tmpCol;
			}
			Date date = rs.getDateValueByName(column);
			if(date != null)
			{
				Element creationdate = createElement(document, prop, "creationdate");
				String strDate = getFormattedCreationDate(date);
				setValue(creationdate, strDate, document);
				bFound = true;
			}
		}
		
		
		//-----ishidden-----
		if((bAll || strprop.equals("ishidden")) && ResultSetUtils.getValue(rs, "ishidden") == null)
		{
			column = null;
			String value = null;
			if (propsColumnsMap != null)
			{
				String tmpCol = (String)propsColumnsMap.get("ishidden");
				if (tmpCol != null)
					column = tmpCol;
			}
			
			if (column != null)
				value = ResultSetUtils.getValue(rs, column);
							
			if(value == null || value.length() == 0)
				value = "0";
			
			Element ishidden = createElement(document, prop, "ishidden");
			setValue(ishidden, value, document);
			bFound = true;

		}
		
		//-----isreadonly-----
		if((bAll || strprop.equals("isreadonly")) && ResultSetUtils.getValue(rs, "isreadonly") == null)
		{
			column = null;
			String value = null;
			if (propsColumnsMap != null)
			{
				String tmpCol = (String)propsColumnsMap.get("isreadonly");
				if (tmpCol != null)
					column = tmpCol;
			}
			
			if (column != null)
				value = ResultSetUtils.getValue(rs, column);
							
			if(value == null || value.length() == 0)
				value = "0";
			
			Element isreadonly = createElement(document, prop, "isreadonly");
			setValue(isreadonly, value, document);
			bFound = true;

		}
		
		
		//-----displayname-----
		if((bAll || strprop.equals("displayname")) && ResultSetUtils.getValue(rs, "displayname") == null)
		{
			column = "displayname";
			if (propsColumnsMap != null)
			{
				String tmpCol = (String)propsColumnsMap.get("displayname");
				if (tmpCol != null)
					column = tmpCol;
			}			
			Element displayname = createElement(document, prop, "displayname");
			setValue(displayname, ResultSetUtils.getValue(rs, column), document);
			bFound = true;
		}
	
		//-----displayas-----
		if((bAll || strprop.equals("displayas")) && ResultSetUtils.getValue(rs, "displayname") == null)
		{
			column = "displayname";
			if (propsColumnsMap != null)
			{
				String tmpCol = (String)propsColumnsMap.get("displayname");
				if (tmpCol != null)
					column = tmpCol;
			}			
			Element displayname = createElement(document, prop, "displayas");
			setValue(displayname, ResultSetUtils.getValue(rs, column), document);
			bFound = true;
		}
		return bFound;
  }
  
  /**
  * This sets the lockdiscovery property based on the
  * given values if the document is found to be checked
  * out in the resultset
  */
  public static void setContentServerLockProp(String checkoutUser, String dDocName, Element ele, Document document)
  {
			Element lockdiscovery = createElement(document, ele, "lockdiscovery");
			Element activelock = createElement(document, lockdiscovery, "activelock");
			Element locktype = createElement(document, activelock, "locktype");
			//Lock types supported in Idc are exclusive write based off of checkout
			createElement(document, locktype, "write");
			Element lockscope = createElement(document, activelock, "lockscope");
			createElement(document, lockscope, "exclusive");
			Element owner = createElement(document, activelock, "owner");
			//no webdav owner element, create string for one		
			setValue(owner,checkoutUser + ": content server",document);
			Element timeout = createElement(document, activelock, "timeout");
			//There is no timeout, Idc has no timeout
			setValue(timeout,"Infinite",document);				
			
			//make our substitute lock token with "opaquelocktoken:" and the dDocName
			Element locktoken = createElement(document, activelock, "locktoken");
			Element href = createElement(document, locktoken, "href");
			String lockToken = "opaquelocktoken:" + StringUtils.urlEncodeEx(dDocName, true, "Full", "UTF-8");
			setValue(href, lockToken, document);
			
			Element depth = createElement(document, activelock, "depth");
			//locks on idc are like a depth of 0
			setValue(depth,"0",document);
  }//end setContentServerLockProp
  
  /**
  * This method adds the lockdiscovery child for the given element
  * and then several lockinfo children. The values used
  * for this are from the input WebdavLock. The elements are
  * created with the default prefix of WebdavXMLUtils which is "d"
  **/
  public static void setLockProp(WebdavLock lock, Element ele, Document document)
  {
		Date now = new Date();
		long timeleft = lock.getExpirationDate() - now.getTime();
		
		Element lockdiscovery = createElement(document, ele, "lockdiscovery");
		Element activelock = createElement(document, lockdiscovery, "activelock");
		Element locktype = createElement(document, activelock, "locktype");
		createElement(document, locktype, lock.getType());
		Element lockscope = createElement(document, activelock, "lockscope");
		createElement(document, lockscope, lock.getScope());
		Element webdavLockOwner = lock.getOwner();
		
		Element owner = createElement(document, activelock, "owner");
		
		//copy the owner's children into this document
		for (int i=0;i<webdavLockOwner.getChildNodes().getLength();i++)
		{
			owner.appendChild(rip(webdavLockOwner.getChildNodes().item(i), document));
		}
		
		Element timeout = null;
		if (timeleft >= 0)
		{
			timeout = createElement(document, activelock, "timeout");
			setValue(timeout,"Second-" + (timeleft / 1000),document);
		} //else, leave the timeout null
		
		Element locktoken = createElement(document, activelock, "locktoken");
		Element href = createElement(document, locktoken, "href");
		setValue(href, lock.getToken(), document);
		Element depth = createElement(document, activelock, "depth");
		setValue(depth,lock.getDepth(),document);
  }//end setLockProp
  
  public static void setLockProp(WebdavFileReference file, Document document) throws DataException
  {
		setLockProp(file.getLock(), document); 
  } //end setLockProp for WebdavFileReference
  
  
  
  public static void setLockProp(WebdavLock lock, Document document)
  {
		setLockProp(lock, getBase(document), document); 
  } //end setLockProp for WebdavLock
    
  /**
  * This method adds the lockdiscovery child for the given element
  * and then several lockinfo children. The values used
  * for this are from the lock of the input webdavfilereference. The elements are
  * created with the default prefix of WebdavXMLUtils which is "d"
  **/
  public static void setLockProp(WebdavFileReference file, Element prop, Document document) throws DataException
  {
		WebdavLock lock = file.getLock();
		setLockProp(lock, prop, document);
  } //end setLockProp for WebdavFileReference
  
  //methods for building XML from DataResultSet Objects
  
	/**
	* looks to see if the given property or metadata existed in the the given
	* resultset and writes a <d:(propertyName)> element with the information
	* from the resultset. i.e. ___foldername___ will be extracted and set
	* inside of the <d:prop> element if specified.
	*/
	public static void writeItems(ResultSet itemsInfo, String[] requestProps, HashMap propsColumnMap, HashMap fieldsToHide, String hrefPrefix, boolean isCollection, Document document, boolean ignoreHrefKeyForFirstItem) throws DataException
	{
		if(!hrefPrefix.endsWith("/"))
			hrefPrefix += '/';
		
		// retrieve locks for optimization
		DataResultSet locks = null;
		if (((requestProps == null) || ((StringUtils.findStringIndex(requestProps, "lockdiscovery") >= 0))) && (ResultSetUtils.getValue(itemsInfo, "lockdiscovery") == null))
		{
			int docNameIndex = itemsInfo.getFieldInfoIndex("dDocName");
			if (docNameIndex >= 0)
			{
				Collection<String> docNames = new HashSet<String>();
				for (itemsInfo.first(); itemsInfo.isRowPresent(); itemsInfo.next())
				{
					String dDocName = itemsInfo.getStringValue(docNameIndex);
					docNames.add(dDocName);
				}
				if (docNames.size() > 0)
				{
					int counter = 0;
					Map<String, String> params = new HashMap<String, String>();
					MapParameters parameters = new MapParameters(params);
					IdcStringBuilder ids = new IdcStringBuilder();
					// query the locks in batches of 25 ids
					for (String dDocName: docNames)
					{
						if (counter > 0)
							ids.append(',');
						ids.append(WebdavLocksManager.sha1HexEncodeHash(dDocName));
						if (++counter == 25)
						{
							params.put("lID", ids.toStringNoRelease());
							ResultSet rset = WebdavLocksManager.m_workspace.createResultSet("QwebdavLockIn", parameters);
							if (rset != null)
							{
								if (locks == null)
								{
									locks = new DataResultSet();
									locks.copyFieldInfo(rset);
								}
								locks.merge("lID", rset, false);
							}
							ids.setLength(0);
							counter = 0;
						}
					}
					if (counter > 0)
					{
						params.put("lID", ids.toStringNoRelease());
						ResultSet rset = WebdavLocksManager.m_workspace.createResultSet("QwebdavLockIn", parameters);
						if (rset != null)
						{
							if (locks == null)
							{
								locks = new DataResultSet();
								locks.copyFieldInfo(rset);
							}
							locks.merge("lID", rset, false);
						}
						ids.setLength(0);
						counter = 0;
					}
					if (locks != null && locks.getNumRows() > 0)
						locks.createIndex(null, new int[] {locks.getFieldInfoIndex("dDocName")});
				}
			}
		}
		
		Element base = getBase(document);
		boolean isFirstItem = true;
		for(itemsInfo.first(); itemsInfo.isRowPresent() ; itemsInfo.next())
		{
			boolean aPropNotFound = false;
			Element response = createElement(document, base, "response");
			Element href = createElement(document, response, "href");
			String hrefKey = (String)propsColumnMap.get("href");
			String hrefStr = hrefPrefix;
			boolean doNotSkipThisItem = (!isFirstItem || !ignoreHrefKeyForFirstItem);
			if (doNotSkipThisItem && hrefKey != null)
			{
				hrefStr = hrefPrefix + ResultSetUtils.getValue(itemsInfo, hrefKey);
				if (isCollection && (!hrefStr.endsWith("/")))
					hrefStr += '/';
			}
			isFirstItem = false;
			hrefStr = encodePath(hrefStr);
			setValue(href,hrefStr,document);
			
			Element propstat = createElement(document, response, "propstat");
			Element prop = createElement(document, propstat, "prop");
			
			Element notpropstat = null;
			Element notprop = null;
			//if prop names were given, then get the properties from
			//the datasource or use the standard meta to write some values
			if(requestProps != null)
			{
				for(int i = 0; i < requestProps.length; i++)
				{
					String propName = requestProps[i];
					if (propName.equals("href"))
						continue;
					String columnName = (String)propsColumnMap.get(propName);
					if (columnName == null)
						columnName = propName;
					
					///////////////
					//get the value of that metadata from the dataresultset
					//if the metadata exists, fill it in as that property
					String value = null;
					if (propName.equals("getlastmodified"))
					{
						Date date = itemsInfo.getDateValueByName(columnName);
						if(date != null)
						{
							value = getFormattedLastModifiedDate(date);
						}
					} else if (propName.equals("creationdate"))
					{
						Date date = itemsInfo.getDateValueByName(columnName);
						if(date != null)
						{
							value = getFormattedCreationDate(date);
						}
					} else if (propName.equals("parentname") && (propsColumnMap.get(propName) == null))
					{
						value = hrefPrefix;
					} else 
					{
						value = ResultSetUtils.getValue(itemsInfo, columnName);
					}
					
					if(value != null)
					{
						if(value.length() != 0)
						{
							// If the property has a view based option list, convert
							// the value to the view's display value.
							// Only a single value is supported here.

							ResultSet rsDocMeta = SharedObjects.getTable("DocMetaDefinition");
							SchemaViewConfig views = (SchemaViewConfig)SharedObjects.getTable("SchemaViewConfig");
							DataResultSet drset = new DataResultSet();
							drset.copy(rsDocMeta);

							Map<String, String[]> args = new HashMap<String, String[]>(); 	
							do	{	
							if (propName.equals(drset.getStringValueByName("dName")))
							{
								//find the view key, view column
								String optionListKey = drset.getStringValueByName("dOptionListKey");
								if( optionListKey != null  &&  optionListKey.trim().length() > 0  && optionListKey.contains("view://"))
								{	  									
									String viewName = optionListKey.substring(optionListKey.indexOf(ViewSeparator)+2);  									
									//Schema Views should be defined 
									SchemaViewData def = (SchemaViewData)views.getData(viewName);
									
									ResultSet rset = null;
									
									// assume key to use for relative/primary key to the view 
									args.put("primaryKey", new String[]{value});
									if( def != null)
									{  
										rset = def.getViewValues(args);
										if(rset == null)
										{
											Report.trace("webdav", "Unable to retrieve values for " + viewName + " with argument value = " + args.get("primaryKey")[0], null);  												
										}
										else
										{
											//we got the view reference.  assume primary column in this dataresultset,
											//to perform lookup. Can we assume it is the default display?
											value = rset.getStringValueByName(DefaultDisplay);
										}
									}
									else
									{
										Report.trace("webdav", "Schema view data for view " + viewName + "is null", null);
									}
								}
							}
							}while(drset.next());  
							args.clear();
							
						}
						Element meta = null;
				    	if(!isStandardMeta(requestProps[i]))
				    		meta = createElement(document, prop, requestProps[i], "i");
				    	else
			    			meta = createElement(document, prop, requestProps[i]);
			    	
			    	setValue(meta,value,document);
					} else
					{
						//the meta was not found or is blank
						//if it is a standard meta property
						//and the adder methods find that
						//as an addable property, then the
						//property will be added by this method
						//inside the method.
						boolean added = false;
						if(isStandardMeta(propName))
							added = addStandardMetaProp(propName, itemsInfo,propsColumnMap, isCollection, prop, document, locks);
						
						if(!added)
						{
							if(notpropstat == null)
							{
								notpropstat = createElement(document, response, "propstat");
								notprop = createElement(document, notpropstat, "prop");
							}
							createElement(document, notprop, requestProps[i]);
							aPropNotFound = true;
						}
					}
				}
			} else
			{
				//no properties to get so get all of them
				//from the datasource
				int numFields = itemsInfo.getNumFields();
				FieldInfo fi;
				String value;
				for(int i = 0; i < numFields; i++)
				{
					//add the property to the propstat and also values
					String fieldName = itemsInfo.getFieldName(i);
					if (fieldsToHide == null || fieldsToHide.get(fieldName) == null)
					{
						fi = new FieldInfo();
						itemsInfo.getIndexFieldInfo(i, fi);
						value = itemsInfo.getStringValue(i);
						
						Element meta = null;
						if(!isStandardMeta(fi.m_name))
							meta = createElement(document, prop, fi.m_name, "i");
						else
							meta = createElement(document, prop, fi.m_name);
						
						setValue(meta,value,document);
					}
				}
				//when getting all the props we need to add the standard meta
				addStandardMetaProp(null, itemsInfo,propsColumnMap, isCollection, prop, document, locks);
			}
			//add the status of the response, either 200
			//or 404 and a not propstat together with not prop
			Element status = createElement(document, propstat, "status");
			setValue(status,"HTTP/1.1 200 OK",document);
			if(aPropNotFound)
			{
				if(notpropstat == null)
				{
					notpropstat = createElement(document, response, "propstat");
					notprop = createElement(document, notpropstat, "prop");
				}
				Element notstatus = createElement(document, notpropstat, "status");
				setValue(notstatus, "HTTP/1.1 404 Not Found",document);
			}
		}
	}
  
  /**
  * Creates some rudimentary XML for an imc|navigate service and puts those folders in there.
  * each folder gets a folder name and a URL. Only folder elements are added
  * if there are no folders, then no responses are added to the XML
  */
  public static void writeSimpleFoldersXML(ArrayList folderNames, String[] props, WebdavFileReference fileRef, Document document) throws DataException
  {
		String[] cols = {"foldername", //the name of the folder to appear in the folder string
										"ishidden",
										"isreadonly",
										"dCreateDate"}; //the current date
		DataResultSet foldersInfo = new DataResultSet(cols);
		String now = (new Date()).toString();
		for(int i = 0; i < folderNames.size(); i++)
		{
			Vector v = new Vector();
			v.addElement(folderNames.get(i));
			
			// Set default value of ishidden and isreadonly as 0, since a Folder is never hidden or readonly.
			v.addElement("0");
			v.addElement("0");
			v.addElement(now);
			foldersInfo.addRow(v);
		}
		HashMap propsColumnMap = new HashMap();
		propsColumnMap.put("href", "foldername");
		propsColumnMap.put("displayname", "foldername");
		
		writeItems(foldersInfo, props, propsColumnMap, null, fileRef.getFullPath(), true, document, false);
  }
  
  /**
  * Writes a Response tag with collection meta info
  */
  public static void writeCollectionInfoXML(WebdavFileReference fileRef, String[] props, String name, Document document)
  {
		Element base = getBase(document);
		boolean bAll = false;
		if(props == null)
			bAll = true;
			
		/*
		response: must contain a single href and exactly one "propstat" |or| "status"
		href
		propstat: must contain zero or one "responsedescription"
		responsedescription
		status
		collection: zero length element to identify ResourceType
		file: zero length element to identify ResourceType
		resourcetype: zero length element to identify ResourceType
		displayname: should be human-readable name of the resource
		*/
		
		Element response = createElement(document, base, "response");
			Element href = createElement(document, response, "href");
			String hrefString = fileRef.getPrePath() + fileRef.getPath();
			hrefString = encodePath(hrefString);
			setValue(href,hrefString,document);
			
			Element propstat = createElement(document, response, "propstat");
				Element prop = createElement(document, propstat, "prop");
				if(bAll || WebdavUtils.exists(props, "resourcetype"))
				{
					Element resourcetype = createElement(document, prop, "resourcetype");
					createElement(document, resourcetype, "collection");
				}
				
				if(bAll || WebdavUtils.exists(props, "displayname"))
				{
					Element elename = createElement(document, prop, "displayname");
					if(name == null || name.length() == 0)
					{
						if(fileRef.getPathSize() == 0)
							name = "Content Server WebDAV Root";
						else
							name = fileRef.getFinalPathElement();
					}
					setValue(elename, name ,document);				
				}
			Element status = createElement(document, propstat, "status");
			setValue(status,"HTTP/1.1 200 OK",document);
	}
  
	public static void writeXMLToStream(Document document, OutputStream bao) throws Exception
	{
	
		if(document == null)
			return;
		
		TransformerFactory tFactory = TransformerFactory.newInstance();
		Transformer transformer = tFactory.newTransformer();
		DOMSource source = new DOMSource(document);
		StreamResult result = new StreamResult(bao);
		transformer.transform( source, result);
	
	}
	
	///////////////////
	//Abstraction methods which use DOM internally
	///////////////////
	
	public static void setPrefix(Element element, String strPrefix)
	{
		element.setPrefix(strPrefix);
	}
	
	public static void setNamespace(Element element, String strName)
	{
		element.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns", strName + ":");
	}
	
	public static void setNamespace(Element element, String ele, String strName)
	{
		element.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:"+ele, strName + ":");
	}
	
	public static Element getElement(Element element, String name)
	{
		NodeList nl = element.getChildNodes();
		for(int i = 0; i < nl.getLength();  i++)
		{
			Node n = nl.item(i);
			String local = n.getLocalName();
			if(local != null && local.trim().equalsIgnoreCase(name) )
				return (Element) n;
		}
		return null;
	}
	
	public static String getName(Element element)
	{
		return element.getLocalName().trim();
	}
	
	public static boolean elementExists(Element element, String name)
	{
		return getElement(element, name) != null;
	}
	
	public static Element setAttribute(Element element, String name, String value)
	{
		element.setAttribute(name, value);
		return element;
	}
	
	public static Element setAttributeNS(Element element, String url, String name, String value)
	{
		element.setAttributeNS(url, name, value);
		return element;
	}
	
	public static Element setValue(Element element, String value, Document document)
	{
		Node node = document.createTextNode(value);
		element.appendChild(node);
		return element;
	}
	
	public static String getValue(Element element)
	{
		if(element == null)
			return "";
		Node n = element.getFirstChild();
		if(n == null)
			return "";
		return n.getNodeValue();
	}
	
	public static Vector getChildNames(Element element)
	{
		if(element != null)
		{
			Vector v = new Vector();
			NodeList nl = element.getChildNodes();
			for(int i = 0; i < nl.getLength(); i++)
			{
				String name = nl.item(i).getLocalName();
				if(name != null)
					v.addElement(name);
			}
			
			return v;
		}
		return null;
	}
	
	public static Element appendChild(Element element, Element e2)
	{
		element.appendChild(e2);
		return element;
	}
	
	//recursive to get all the inner values
	public static String getChildrenStringValues(Element element)
	{
		//go through all the child elements, if they also have children,
		//recurse through that. always putting the result in <element></element>
		String value = "";
		NodeList nl = element.getChildNodes();
		for(int i = 0; i < nl.getLength();  i++)
		{
			Node n = nl.item(i);
			if(n.getNodeType() == Node.ELEMENT_NODE)
				value += getStringValue((Element) n);
		}
		return value;
	}
	
	public static String getInsideStringValue(Element element)
	{
		String value = getChildrenStringValues(element);
		if(value.length() == 0)
		{
			//if there were no children, then get this node's value
			value = getValue(element);
		}
		return value;
	}
	
	public static String getStringValue(Element element)
	{
		//flatten this entire element, Including inner Elements
		String value = getInsideStringValue(element);
		if(value.length() == 0)
		{
			//if there were none, then this is the self closing tag
			value = "<" + element.getLocalName() + "/>";
		} else 
		{
			value = "<" + element.getLocalName() + ">" + value + "</" + element.getLocalName() + ">";
		}
		return value;
	}
	
	/**
	* Imports the given node into the given document. An element is
	* rebuilt by name with its children moved into it.
	*/
	public static Node rip(Node n, Document d)
	{
		Node rep = d.importNode(n.cloneNode(true), true);
		if(rep.getNodeType() == Node.ELEMENT_NODE)
		{
			String name = rep.getNodeName();
			Element element = d.createElement(name);
			NodeList nodes = rep.getChildNodes();
			// appending moves each child out of the live list
			while(nodes.getLength() > 0)
			{
				element.appendChild(nodes.item(0));
			}
			rep = element;
		}
		return rep;
	}
	
	public static Element fromString(String input) throws DataException
	{
		String inputString = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + input;
		byte[] inputBytes = null;
		try
		{
			inputBytes = inputString.getBytes("UTF8");
		} catch(UnsupportedEncodingException e)
		{
			String msg = LocaleUtils.encodeMessage("csCouldNotGetBytesFromInputStream", e.getMessage());
			throw new DataException(msg);
		}
		ByteArrayInputStream bais = new ByteArrayInputStream(inputBytes);
		Document tempxml = parseDocument(bais);
		Element result = getBase(tempxml);
		return (Element) result.cloneNode(true);
	}
	
	public static String elementToString(Element e)
	{
		if(e == null)
			return null;
		return getStringValue(e);
	}
	
	/**
  * formats the date object to "EEE, dd MMM yyyy HH:mm:ss 'GMT'" format
  * @param date date object to format
  * @return formatted date string
  */
  public static String getFormattedLastModifiedDate(Date date) {
    String rDate;
    
    SimpleDateFormat df =
        new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);

    rDate = df.format(WebdavUtils.getGMTDate(date));

    return rDate; 
 }
  
  /**
   * Returns the creation date in ISO 8601 format (GMT)
   */
  public static String getFormattedCreationDate(Date date) {
    String rDate;
    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
    rDate = df.format( WebdavUtils.getGMTDate(date));

    return rDate; 
  }
	
	/**
	* encodes the given path, leaving slashes and periods unencoded
	* and all other characters. it preserves a path with
	* a trailing slash.
	*
	* for clients protocol byte encoding must be Full encoding
	*/
	public static String encodePath(String path)
	{
		//keep the slash based on the rules of the DataResultSet
		//versus Unix
		boolean addSlash = false;
		if(path.endsWith("/"))
			addSlash = true;
			
		String[] cols = PathUtils.makeStringArrayFromPath(path);
		for(int i = 0; i < cols.length; i++)
		{
			cols[i] = StringUtils.encodeUrlStyle(cols[i],'%', false, "Full", "UTF-8");
		}
		String returnPath = PathUtils.makePathFromArray(cols);
		if(addSlash)
			returnPath += "/";
		
		return returnPath;
	}
	
	/**
	* Writes to the given document a propstat response to denote
	* that the given properties were set and or deleted and the status
	*/
	public static void writePropPatchResponse(WebdavFileReference fileRef, Map<String, String> propsToSet, Collection<String> propsToDelete, Document document, int status)
	{
		Element base = getBase(document);
		Element response = createElement(document, base, "response");
			Element href = createElement(document, response, "href");
			setValue(href, fileRef.getFullPath(), document);
		
			// Create a propstat element for each property to indicate whether setting/deleting
			// the property was successful or not
			List<String> l = new ArrayList<String>();
			for (String propName: propsToSet.keySet())
				l.add(propName);
			for (String propName: propsToDelete)
				l.add(propName);
			for (String propName: l)
			{
				Element propstat = createElement(document, response, "propstat");
					Element prop = createElement(document, propstat, "prop");
						createElement(document, prop, propName);
				
					Element statusElement = createElement(document, propstat, "status");
				setValue(statusElement, HttpProtocolUtils.getOpeningHeaderString(status), document);
			}
	}
	
	/**
  * Called for version information
  */
  public static Object  idcVersionInfo(Object arg)
  {
		return "releaseInfo=dev,releaseRevision=$Rev: 121860 $";
  }
}//end WebdavXMLUtils class
