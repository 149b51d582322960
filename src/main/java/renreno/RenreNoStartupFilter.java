/*
 * Runs once at server startup and does work only on the "extraAfterServicesLoadInit" hook, and
 * only when a workspace is given. It first fills the directory fields. It then copies config
 * files, stylesheets and a launcher copy into the component data directory, and writes a component
 * copy of zendatra.cfg. Next it rewrites namespace declarations in the copied stylesheets to match
 * the target namespaces of schemas in the lib directory. Finally it sets up SccCache. The
 * SccCopyConfigRegardless setting, true by default, decides whether existing copies are
 * overwritten.
 */
package renreno;

import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.OsUtils;
import zendatra.common.Parser;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.Workspace;
import zendatra.server.DirectoryLocator;
import zendatra.server.LegacyDirectoryLocator;
import zendatra.server.utils.ComponentLocationUtils;
import zendatra.server.utils.SystemPropertiesEditor;
import zendatra.shared.FilterImplementor;
import zendatra.shared.SharedObjects;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class RenreNoStartupFilter implements FilterImplementor
{
	protected static final String COMP_NAME = "RenreNo";
	protected static final String COMP_VERSION = "11.1.1.2.0";
	protected static final String BAT_CAT_EXE = "renreno.BatchCategorizer";
	protected static final String ELEMENT_XSD_SCHEMA = "xsd:schema";
	protected static final String ELEMENT_XSL_TRANSFORM = "xsl:transform";
	protected static final String ATTRIBUTE_TARGET_NAMESPACE = "targetNamespace";
	protected static final String ATTRIBUTE_SEARCHML_NAMESPACE = "xmlns:sml";
	protected static final String ATTRIBUTE_FLEXIONDOC_NAMESPACE = "xmlns:fld";

	/**
	 * Static, so the value read by the latest doFilter call is shared by all instances; when true
	 * every copy below is redone on each startup even if the target already exists.
	 */
	protected static boolean m_copyConfigRegardless = true;

	/**
	 * Empty until doSetupCompDirs fills it; stored with a trailing "/" so file names can be
	 * appended directly.
	 */
	String m_idcBinDir = "";

	String m_compDir = "";

	String m_compClassesDir = "";

	String m_compSetupDir = "";

	String m_compStylesheetsDir = "";

	/**
	 * Kept exactly as DirectoryLocator returns it; m_compDataDir is built by appending to it with
	 * no separator added here.
	 */
	String m_idcDataDir = "";

	/**
	 * Working directory for every copied file, e.g. data dir "/x/data/" gives
	 * "/x/data/renreno/".
	 */
	String m_compDataDir = "";

	String m_weblayoutDir = "";

	/**
	 * Read buffer handed to runCommandSimple for the chmod child process; each read takes at most
	 * 10000 bytes.
	 */
	protected byte[] m_buffer = new byte[10000];

	/**
	 * Reads the copy flag on every call, before the hook name is checked, then dispatches on the
	 * hook name; returns 0 on every path.
	 */
	public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt)throws DataException, ServiceException
	{
		trace(false, "doFilter", "Function Entry");

		m_copyConfigRegardless = SharedObjects.getEnvValueAsBoolean("SccCopyConfigRegardless", true);
		trace(false, "doFilter", "For copyConfigRegardless got " + m_copyConfigRegardless);

		String param = null;
		// The hook name arrives as a cached object on the context; if it is absent or not a
		// String, nothing is done.
		Object paramObj = cxt.getCachedObject("filterParameter");
		if( (paramObj == null) || !(paramObj instanceof String) )
		{
			return 0;
		}
		else
		{
			param = (String)paramObj;
			trace(false, "doFilter", "Function entry wth param = " + param);
			if(param.equals("extraAfterConfigInit")
				|| param.equals("extraBeforeCacheLoadInit") )
			{
				return 0;
			}
			else if(param.equals("extraAfterServicesLoadInit"))
			{
				if(ws == null)
				{
					return 0;
				}

				// Order matters: the directory fields must be set first because both following
				// steps build every path from them, and doCheckSetup creates the stylesheet copies
				// that doSetupExport then parses and rewrites.
				doSetupCompDirs();
				doCheckSetup(ws, binder, cxt);
				doSetupExport( ws, binder, cxt);
				doSetupUploadCache( ws, binder, cxt);
			}
			else if(param.equals("initSubjects"))
			{
				return 0;
			}
			else
			{
				return 0;
			}
		}

		return 0;
	}

	protected void doSetupUploadCache(Workspace ws, DataBinder binder, ExecutionContext cxt) throws DataException, ServiceException
	{
		trace(false, "doSetupUploadCache", "Function entry ...");
		SccCache.setupCache();
		trace(false, "doSetupUploadCache", "Normal exit");
	}

	/**
	 * Any exception is traced and reported but not rethrown, so fields not yet assigned keep their
	 * previous values, which start out empty.
	 */
	protected void doSetupCompDirs()
	{
		trace(false, "doSetupCompDirs", "Determine component Directories ...");
		try
		{
			// RenreNo/
			m_compDir = FileUtils.getDirectory(ComponentLocationUtils.computeAbsoluteComponentLocation(COMP_NAME)) + "/";
			trace(false, "doSetupCompDirs", "Component root directory is " + m_compDir);

			// ucm/ibm_cm/bin/
			m_idcBinDir = SystemUtils.getBinDir() + "/";
			trace(false, "doSetupCompDirs", "Instance bin directory is " + m_idcBinDir);

			// ucm/idc/weblayout/
			m_weblayoutDir = SharedObjects.getEnvironmentValue("WeblayoutDir");
			trace(false, "doSetupCompDirs", "Weblayout root directory is " + m_weblayoutDir);

			m_compSetupDir = m_compDir + "setup/";
			m_compClassesDir = m_compDir + "classes/";
			m_compStylesheetsDir = m_compDir + "stylesheets/";

			// ucm/ibm_cm/data/
			m_idcDataDir = DirectoryLocator.getAppDataDirectory();

			// ucm/ibm_cm/data/renreno/
			m_compDataDir = m_idcDataDir + COMP_NAME.toLowerCase() + "/";
		}
		catch( Exception e )
		{
			trace(false, "doSetupCompDirs", "Unexpected Exception " + e);
			SystemUtils.err(e, "Unable to execute RenreNo Startup Filter.");
		}
	}

	/**
	 * Each copy follows one rule: copy when the target is missing or the copy flag is set. Every
	 * exception is traced and reported rather than thrown, and the method always returns 0.
	 */
	protected int doCheckSetup(Workspace ws, DataBinder binder, ExecutionContext cxt) throws DataException, ServiceException
	{
		try
		{
			// ucm/ibm_cm/bin/zendatra.cfg
			String idcCfg = FileUtils.getAbsolutePath( m_idcBinDir, "zendatra.cfg");

			// ucm/ibm_cm/data/renreno/
			FileUtils.checkOrCreateDirectory(m_compDataDir, 1);

			File smlCfg = new File( m_compDataDir + "sx.cfg");
			// The File object serves only for the existence test; the copy itself uses the path
			// strings.
			if( !smlCfg.exists() || m_copyConfigRegardless)
			{
				smlCfg = null;
				FileUtils.copyFile(m_compSetupDir + "sx.cfg", m_compDataDir + "sx.cfg");
				trace(false, "doCheckSetup", "sx.cfg copied from " + m_compSetupDir + " to " + m_compDataDir);
			}

			File flxCfg = new File( m_compDataDir + "xx.cfg");
			if( !flxCfg.exists() || m_copyConfigRegardless)
			{
				flxCfg = null;
				FileUtils.copyFile(m_compSetupDir + "xx.cfg", m_compDataDir + "xx.cfg");
				trace(false, "doCheckSetup", "xx.cfg copied from " + m_compSetupDir + " to " + m_compDataDir);
			}

			File smlXls = new File( m_compDataDir + "searchml_to_scc.xsl");
			if( !smlXls.exists() || m_copyConfigRegardless )
			{
				smlXls = null;
				FileUtils.copyFile(m_compStylesheetsDir + "searchml_to_scc.xsl", m_compDataDir + "searchml_to_scc.xsl");
				trace(false, "doCheckSetup", "searchml_to_scc.xsl copied from " + m_compStylesheetsDir + " to " + m_compDataDir);
			}

			File flxXls = new File( m_compDataDir + "flexiondoc_to_scc.xsl");
			if( !flxXls.exists() || m_copyConfigRegardless )
			{
				flxXls = null;
				FileUtils.copyFile( m_compStylesheetsDir + "flexiondoc_to_scc.xsl",  m_compDataDir + "flexiondoc_to_scc.xsl");
				trace(false, "doCheckSetup", "flexiondoc_to_scc.xsl copied from " + m_compStylesheetsDir + " to " + m_compDataDir);
			}

			// ucm/ibm_cm/bin/Launcher
			String idcServerPath = m_idcBinDir + "Launcher";

			// renreno.BatchCategorizer
			String bcApp = BAT_CAT_EXE;

			// Example: on windows the source becomes bin/Launcher.exe and the target
			// renreno.BatchCategorizer.exe; on other systems the source is
			// bin/Launcher.sh and the target keeps the bare class-style name.
			if( OsUtils.getOSFamily().equals("windows") )
			{
				// ucm/ibm_cm/bin/Launcher.exe
				String exeExt = ".exe";
				idcServerPath += exeExt;
				// renreno.BatchCategorizer.exe
				bcApp += exeExt;
			}
			else
			{
				idcServerPath += ".sh";
			}
			File idcSvr = new File(idcServerPath);

			// ucm/ibm_cm/data/renreno/{XXX}
			File batCat = new File( m_compDataDir + bcApp);
			// When the launcher source does not exist the copy is skipped without any message.
			if( idcSvr.exists() && (!batCat.exists() || m_copyConfigRegardless) )
			{
				batCat = null;
				trace(false, "doCheckSetup", "Copying from " + idcServerPath + " to " + m_compDataDir + bcApp);
				FileUtils.copyFile(idcServerPath, m_compDataDir + bcApp);
				// On unix the copy needs its execute bit set; chmod runs as a child process, and a
				// nonzero exit code is reported but does not stop the rest of setup.
				if( OsUtils.getOSFamily().equals("unix") )
				{
					Vector<String> results = new Vector<String>();
					String [] cmd = new String[]{"chmod", "+x", m_compDataDir + File.separator + bcApp};
					trace(false, "doCheckSetup", "Setting Execute bits on BatchCategorizer");
					int rc = runCommandSimple(cmd, results, m_buffer);
					if( rc != 0)
					{
						SystemUtils.err(null, "Content Categorizer Setup Error:  Unable to set Execute on BatchCategorizer");
					}
				}
			}

			trace(false, "doCheckSetup", "Checking File " + idcCfg);
			// The zendatra.cfg copy is made only when checkFile returns 0.
			if( FileUtils.checkFile(idcCfg, true, false) == 0)
			{
				trace(false, "doCheckSetup", "Re-Checking File " + idcCfg);

				File dbgCfg = new File( idcCfg);
				// If the file is missing the method returns here, so the "Install complete" trace
				// is not written.
				if( !dbgCfg.exists() )
				{
					trace(false, "doCheckSetup", "INTERNAL ERROR: No such file as " + idcCfg);
					return 0;
				}
				else
				{
					// Check whether we have previously written the component version of zendatra.cfg
					File ccIdcCfg = new File( m_compDataDir + "zendatra.cfg");
					// An existing component copy is kept only when the copy flag is false.
					if( ccIdcCfg.exists() && !m_copyConfigRegardless)
					{
						ccIdcCfg = null;
					}
					else
					{
						trace(false, "doCheckSetup", "Saving modified properties to " + m_compDataDir + "zendatra.cfg");
						// Loads the current system properties, then points only the zendatra.cfg
						// path at the component data directory while keeping the config.cfg path,
						// so saveIdc writes the loaded properties into the component copy and
						// leaves the instance file alone.
						SystemPropertiesEditor speProps = new SystemPropertiesEditor();
						speProps.loadProperties();

						trace(false, "doCheckSetup", "Get the current zendatra.cfg and config.cfg paths ...");
						String zendatraCfgFilename = speProps.getIdcFile();
						String configCfgFilename = speProps.getCfgFile();

						trace(false, "doCheckSetup", "Found zendatra.cfg at " + zendatraCfgFilename);
						trace(false, "doCheckSetup", "Found config.cfg at " + configCfgFilename);

						String ccZendatraCfgFilename = m_compDataDir + "zendatra.cfg";
						trace(false, "doCheckSetup", "Set the SystemPropertiesEditor paths to " + ccZendatraCfgFilename + " and " + configCfgFilename);
						speProps.setFilepaths(ccZendatraCfgFilename, configCfgFilename);

						trace(false, "doCheckSetup", "Saving modified properties to " + m_compDataDir + "zendatra.cfg");
						speProps.saveIdc();
					}
				}
			}
		}
		catch( Exception e )
		{
			trace(false, "doCheckSetup", "Unexpected Exception " + e);
			SystemUtils.err(e, "Unable to execute RenreNo Startup Filter.");
		}
		trace(false, "doCheckSetup", "Install complete.");
		return 0;
	}

	/**
	 * Check element AA in xxx.xsl (XSL Stylesheet) is target namespace of AA.xsd (XSD Schema)
	 */
	protected void doSetupExport( Workspace ws, DataBinder binder, ExecutionContext cxt) throws ServiceException
	{
		trace(false, "doSetupExport", "Function entry with m_compDir = " + m_compDir);

		String   abstractPath = "/lib/contentaccess/exporter";

		// Find path to UCM lib directory where XSD Schemas live
		String exepath;

		try
		{
			// The lib directory holding the schemas is found as the directory of the exporter
			// executable; unlike the other setup steps, a lookup failure here is rethrown to
			// doFilter.
			exepath = LegacyDirectoryLocator.getOitFilePath( abstractPath, "type_executable");
			trace(false, "doSetupExport", "Got exepath = " + exepath);
		}catch (ServiceException se)
		{
			trace(false, "doSetupExport", "Unexpected ServiceException " + se);
			throw se;
		}

		// Extract <ucm>/lib/ directory path
		String libDir = FileUtils.getDirectory(exepath) + "/";
		trace(false, "doSetupExport", "Got libDir = " + libDir);

		// Only traced; the stylesheets actually read are the copies in the data directory.
		String stylesheetDir = m_compDir + "stylesheets/";
		trace(false, "doSetupExport", "Got stylesheetDir = " + stylesheetDir);

		// These are the copies made by doCheckSetup. The originals under stylesheets/ are never
		// rewritten, so when the copy flag is true each startup begins again from the originals
		// and patches them anew.
		String sxXSLPath = m_compDataDir + "searchml_to_scc.xsl";
		String xxXSLPath = m_compDataDir + "flexiondoc_to_scc.xsl";

		// Step 1:  Retrieve the Target Namespace from xsd:schema element in <ucm>/lib/SearchML3.xsd
		Document xsdSearchML = parseDoc(libDir + "SearchML3.xsd");
		if( xsdSearchML == null)
		{
			trace(false, "doSetupExport", "Error - Unable to parse " + libDir + "SearchML3.xsd");
			return;
		}

		Document xslSearchML = parseDoc(sxXSLPath);
		if( xslSearchML == null)
		{
			trace(false, "doSetupExport", "Error - Unable to parse " + sxXSLPath);
			return;
		}

		String xmlnsSearchML = getAttribute(xsdSearchML, ELEMENT_XSD_SCHEMA, ATTRIBUTE_TARGET_NAMESPACE);
		trace(false, "doSetupExport", "Got xmlnsSearchML = " + xmlnsSearchML);

		String xmlnsSearchML_old = getAttribute(xslSearchML, ELEMENT_XSL_TRANSFORM, ATTRIBUTE_SEARCHML_NAMESPACE);
		trace(false, "doSetupExport", "Got xmlnsSearchML_old = " + xmlnsSearchML_old);

		// Example: schema targetNamespace "urn:a" and stylesheet xmlns:sml "urn:b" make the
		// attribute become "urn:a" and the file get rewritten; equal values leave the file
		// untouched.
		if( !xmlnsSearchML.equals(xmlnsSearchML_old) )
		{
			trace(false, "doSetupExport", "Replacing SearchML namespace " + xmlnsSearchML_old + " with " + xmlnsSearchML);
			setAttribute(xslSearchML, ELEMENT_XSL_TRANSFORM, ATTRIBUTE_SEARCHML_NAMESPACE, xmlnsSearchML);
			writeDoc(xslSearchML, sxXSLPath);
		}

		// Step 2:  Retrieve the Target Namespace from xsd:Schema element in <ucm>/lib/flexiondoc.xsd
		Document xsdFlexiondoc = parseDoc(libDir + "flexiondoc.xsd");
		if( xsdFlexiondoc == null)
		{
			trace(false, "doSetupExport", "Error - Unable to parse " + libDir + "flexiondoc.xsd");
			return;
		}

		Document xslFlexiondoc = parseDoc(xxXSLPath);
		if( xslFlexiondoc == null)
		{
			trace(false, "doSetupExport", "Error - Unable to parse " + xxXSLPath);
			return;
		}

		String xmlnsFlexiondoc = getAttribute(xsdFlexiondoc, ELEMENT_XSD_SCHEMA, ATTRIBUTE_TARGET_NAMESPACE);
		trace(false, "doSetupExport", "Got xmlnsFlexiondoc = " + xmlnsFlexiondoc);

		String xmlnsFlexiondoc_old = getAttribute(xslFlexiondoc, ELEMENT_XSL_TRANSFORM, ATTRIBUTE_FLEXIONDOC_NAMESPACE);
		trace(false, "doSetupExport", "Got xmlnsFlexiondoc_old = " + xmlnsFlexiondoc_old);

		// Same rule as the SearchML pair: the file is rewritten only when the flexiondoc schema
		// namespace and the xmlns:fld value differ.
		if( !xmlnsFlexiondoc.equals(xmlnsFlexiondoc_old) )
		{
			trace(false, "doSetupExport", "Replacing Flexiondoc namespace " + xmlnsFlexiondoc_old + " with " + xmlnsFlexiondoc);
			setAttribute(xslFlexiondoc, ELEMENT_XSL_TRANSFORM, ATTRIBUTE_FLEXIONDOC_NAMESPACE, xmlnsFlexiondoc);
			writeDoc(xslFlexiondoc, xxXSLPath);
		}
	}

	/**
	 * Returns the value of the first matching attribute in document order, or null when no element
	 * with that name carries the attribute.
	 */
	protected String getAttribute(Node node, String elementName, String attributeName)
	{
		String val;
		Node n = findAttributeNode(node, elementName, attributeName);
		if( n != null)
		{
			val = n.getNodeValue();
			trace(false, "getAttribute", "Got node value " + val);
		}
		else
		{
			val = null;
			trace(false, "getAttribute", "Node not found");
		}
		return val;
	}

	/**
	 * Changes the attribute node in place inside the DOM; nothing is written to disk here, and
	 * when no match is found nothing changes.
	 */
	protected void setAttribute(Node node, String elementName, String attributeName, String value)
	{
		Node n = findAttributeNode(node, elementName, attributeName);
		if( n != null)
		{
			n.setNodeValue(value);
			trace(false, "setAttribute", "Attribute set");
		}
		else
		{
			trace(false, "setAttribute", "Node not found");
		}
	}

	/**
	 * Quick and lazy recursive method to search for ElementName and AttributeName in XML Document
	 */
	protected Node findAttributeNode(Node node, String elementName, String attributeName)
	{
		if( node == null)
		{
			return null;
		}

		int type = node.getNodeType();
		String nodeName = node.getNodeName();
		trace(false, "findAttributeNode", "Got nodeName = " + nodeName);

		Node c;
		NodeList children;
		switch (type)
		{
			case Node.DOCUMENT_NODE:
			{
				trace(false, "findAttributeNode", "Node " + nodeName + " is type Node.DOCUMENT_NODE");
				return findAttributeNode( ((Document)node).getDocumentElement(), elementName, attributeName);
			}

			case Node.ELEMENT_NODE:
			{
				String name = node.getNodeName();
				trace(false, "findAttributeNode", "Node " + name + " is type Node.ELEMENT_NODE");

				if(name.equals(elementName))
				{
					NamedNodeMap nnm = node.getAttributes();
					if( nnm != null)
					{
						int attrs = nnm.getLength();
						trace(false, "findAttributeNode", "Node " + name + " has " + attrs + " Attributes");

						for( int aidx = 0; aidx < attrs; aidx++)
						{
							Node an = nnm.item(aidx);
							String attrName = an.getNodeName();
							trace(false, "findAttributeNode", "Node " + name + " attribute " + aidx + " has name " + attrName);
							if(attrName.equals(attributeName))
							{
								an.getNodeValue();
								trace(false, "findAttributeNode", "Found Node " + name + " with attribute = " + attrName + " and value = " + an.getNodeValue());
								return an;
							}
						}
					}
					else
					{
						trace(false, "findAttributeNode", "Node " + name + " has NO Attributes");
					}
				}

				// Children are searched in order, and the first non-null result ends the search.
				children = node.getChildNodes();
				if (children != null)
				{
					int cc = children.getLength();
					trace(false, "findAttributeNode", "Node " + name + " has " + cc + " children");
					for (int i = 0; i < cc; i++)
					{
						c = children.item(i);
						trace(false, "findAttribute", "Call findAttribute for " + name + " child " + i);
						Node n = findAttributeNode(c, elementName, attributeName);
						if (n != null)
						{
							return n;
						}
					}
				}
				else
				{
					trace(false, "findAttributeNode", "Node " + nodeName + " has NULL children");
				}
				break;
			}

			// These node types skip the name check and go on to the generic child scan after the
			// switch.
			case Node.ENTITY_REFERENCE_NODE:
			case Node.CDATA_SECTION_NODE:
			case Node.TEXT_NODE:
			case Node.COMMENT_NODE:
			case Node.PROCESSING_INSTRUCTION_NODE:
			case Node.ENTITY_NODE:
			case Node.NOTATION_NODE:
			case Node.DOCUMENT_FRAGMENT_NODE:
			case Node.ATTRIBUTE_NODE:
			case Node.DOCUMENT_TYPE_NODE:
			case Node.DOCUMENT_POSITION_CONTAINED_BY:
			case Node.DOCUMENT_POSITION_IMPLEMENTATION_SPECIFIC:
			{
				break;
			}

			// Any node type not listed returns null without searching its children.
			default:
			{
				return null;
			}
		}

		// Reached by the listed non-element types, and by elements whose first child scan found
		// nothing; children are scanned the same way.
		String name = node.getNodeName();
		trace(false, "findAttributeNode", "Node " + name);

		children = node.getChildNodes();
		if (children != null)
		{
			int cc = children.getLength();
			trace(false, "findAttributeNode", "Node " + name + " has " + cc + " children");
			for (int i = 0; i < cc; i++)
			{
				c = children.item(i);
				trace(false, "findAttributeNode", "Call findAttribute for " + name + " child " + i);
				Node n = findAttributeNode(c, elementName, attributeName);
				if (n != null)
				{
					return n;
				}
			}
		}

		return null;
	}

	/**
	 * Builds a new parser on each call, with features set through Parser.setXMLParserFeatures.
	 * Every failure, such as a missing file or malformed XML, is traced and becomes null, which
	 * callers treat as a reason to stop.
	 */
	protected Document parseDoc(String uri)
	{
		trace(false, "parseDoc", "Function entry with uri " + uri);

		try
		{
			// Build new Document
			trace(false, "parseDoc", "Creating Parser");
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			Parser.setXMLParserFeatures( dbf, false, true);
			DocumentBuilder parser = dbf.newDocumentBuilder();
			trace(false, "parseDoc", "Parser Created");

			trace(false, "parseDoc", "Calling parser.parse( ) with " + uri);
			Document doc = parser.parse( new File( uri) );
			trace(false, "parseDoc", "Back from parser.parse( )");
			return doc;
		} catch( SAXParseException spe)
		{
			trace(false, "parseDoc", "Unexpected SAXParseException " + spe + " while parsing file path " + uri);
		} catch( SAXException se)
		{
			trace(false, "parseDoc", "Unexpected SAXException " + se + " while parsing file path " + uri);
		} catch( Exception e)
		{
			trace(false, "parseDoc", "Unexpected Exception " + e + " while parsing file path " + uri);
		}
		return null;
	}

	/**
	 * newTransformer without a stylesheet gives an identity transform, so the DOM is serialized
	 * over the existing file. Transformer errors are wrapped in ServiceException and reach
	 * doFilter.
	 */
	protected void writeDoc(Document doc, String filepath) throws ServiceException
	{
		try
		{
			trace(false, "writeDoc", "Function entry to write " + filepath);

			TransformerFactory tf = TransformerFactory.newInstance();

			trace(false, "writeDoc", "Create Transformer ...");
			Transformer t;
			t = tf.newTransformer();

			trace(false, "writeDoc", "Create DOMSource ...");
			DOMSource src = new DOMSource(doc);

			trace(false, "writeDoc", "Create Output File ...");
			File fo = new File(filepath);

			trace(false, "writeDoc", "Create StreamResult ...");
			StreamResult strResult = new StreamResult(fo);

			trace(false, "writeDoc", "Do the 'transform' ...");
			t.transform(src, strResult);
		}
		catch (TransformerConfigurationException tcex)
		{
			trace(false, "parseDoc", "Unexpected TransformerConfigurationException " + tcex);
			throw new ServiceException(tcex);
		}
		catch (TransformerException te)
		{
			trace(false, "parseDoc", "Unexpected TransformerException " + te);
			throw new ServiceException(te);
		}
		trace(false, "writeDoc", "Normal exit");
	}

	/**
	 * Starts the command, collects stdout and stderr lines on two threads, waits for the process,
	 * and returns its exit value. The results vector is cleared first. A null results argument is
	 * replaced by a local vector, so the lines are then not visible to the caller. An IOException
	 * from exec propagates.
	 */
	public int runCommandSimple( String[] commandLine, Vector<String> results, byte[] buffer) throws IOException
	{
		if( results == null)
		{
			results = new Vector<String>();
		}

		results.removeAllElements();

		Runtime rt = Runtime.getRuntime();

		final byte[] theBuffer = buffer;

		int exitValue = -1;

		Process p = null;
		try
		{
			p = rt.exec(commandLine);
			InputStream[] outputStreams = {p.getInputStream(), p.getErrorStream()};

			Thread[] threads = new Thread[outputStreams.length];

			final Vector<String> theResults = results;
			for( int i = 0; i < outputStreams.length; ++i)
			{
				final InputStream theStream = outputStreams[i];
				threads[i] = new Thread()
				{
					@Override
					public void run( )
					{
						try
						{
							int count;
							//collect the output from the process
							String str = "";
							// Splits accumulated text on "\n"; e.g. a read of "a\nb" adds "a" and
							// keeps "b" pending, and pending text with no final newline is never
							// added.
							while( ( count = theStream.read( theBuffer)) > 0)
							{
								// Bytes are decoded with the platform default charset.
								str += new String( theBuffer, 0, count);
								int index;
								while( ( index = str.indexOf( "\n")) >= 0)
								{
									theResults.addElement( str.substring( 0, index));
									str = str.substring( index + 1);
								}
							}
						}
						catch( Exception ignore)
						{
							SystemUtils.dumpException( "install", ignore);
						}
						finally
						{
							FileUtils.closeObject( theStream);
						}
					}
				};
				threads[i].start();
			}

			//wait for the process to complete normally
			p.waitFor();
			for( int i = 0; i < threads.length; ++i)
			{
				threads[i].join();
			}
		}
		catch( InterruptedException ignore)
		{
			// On interruption the child process is destroyed before its exit value is read in the
			// finally block.
			if( null != p)
			{
				//since we were interrupted, clean up properly
				p.destroy();
			}
		}
		finally
		{
			if( null != p)
			{
				FileUtils.closeObject( p.getOutputStream());
				//get the return value
				exitValue = p.exitValue();
			}
		}
		return( exitValue);
	}

	public static Object idcVersionInfo( Object factory)
	{
		// Returns a fixed string; the factory argument is ignored.
		return( "releaseInfo=dev,releaseRevision=$Rev:\u0020119740\u0020$");
	}

   /**
    * Writes to the "renreno" trace section with the class and method name as a prefix;
    * force also prints to stdout, and every call in this class passes false.
    */
   protected void trace( boolean force, String caller, String msg)
   {
		String origin = getClass().getName() + "." + caller + "( )";  // e.g. com.oracle.ucm.component.exporter.ExportingUtils.getExportNodes( )
  		String fullMsg = origin + " - " + msg;
  		Report.trace(COMP_NAME.toLowerCase(), fullMsg, null);
		if( force)
		{
			System.out.println( fullMsg);
		}
   }
}
