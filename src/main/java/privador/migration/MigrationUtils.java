/*
 * Reads an uploaded application XML file and turns each application element into a process-type
 * BPEL configuration, written through the shared OraBpelManager. parseApplicationXMLAndUpload
 * refreshes the static field mapping and metadata copy, parses the file into a DOM, and hands it
 * to parseDocument. parseDocument fills a config binder with connection, service, operation,
 * profile and composite values. addPayloadResultSetsToBinder then builds the obPayload table and
 * one ComplexType_ result set per payload group, calling addResultSetsAndRestToBinder or
 * addComplexPolicyResultSetToBinder for each item. All of this state is static and shared across
 * calls, so populateIpmFieldsMapping must run before any mapping lookup.
 */
package privador.migration;

import privador.BpelManagerLoader;
import privador.OraBpelConfig;
import privador.OraBpelManager;
import privador.webservices.WSDLUtils;

import zendatra.common.FileUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.Table;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.shared.MetaFieldData;
import zendatra.shared.SharedObjects;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class MigrationUtils {
	
	/**
	 * Maps mapping-function names from the XML to the value stored in a payload row. A name that
	 * is not in the map yields null.
	 */
	private static HashMap<String, String> ipmFieldsMapping = new HashMap<String, String>();
	/**
	 * Read once, when the class loads. metaSet holds a copy of it that the FieldValue, AppId and
	 * BatchId lookups walk by caption.
	 */
	private static MetaFieldData metaSetOriginal = (MetaFieldData)SharedObjects.getTable("DocMetaDefinition");
	private static DataResultSet metaSet = new DataResultSet();
	
	/**
	 * Fetched once at class load and used by parseDocument to find the config directory and write
	 * each configuration.
	 */
	protected static OraBpelManager m_manager = BpelManagerLoader
			.getManager();
	
	private static long lastConfigTime = 0;
	
	private static synchronized long nextConfigTime() {
		lastConfigTime = Math.max(System.currentTimeMillis(), lastConfigTime + 1);
		return lastConfigTime;
	}
	
	/**
	 * Runs on every upload, so metaSet is re-copied from the current definitions each time, and
	 * putting the same keys again leaves the map the same size. Several names map to one field;
	 * for example, CreateDate and VolumeDate both give dCreateDate.
	 */
	private static void populateIpmFieldsMapping() {
		metaSet.copy(metaSetOriginal);
		ipmFieldsMapping.put("DocId","dID");
		ipmFieldsMapping.put("DocName","dDocName");
		ipmFieldsMapping.put("Version","dRevisionID");
		ipmFieldsMapping.put("CreateBy","dDocCreator");
		ipmFieldsMapping.put("CreateDate","dCreateDate");
		ipmFieldsMapping.put("ModifyBy","dDocLastModifier");
		ipmFieldsMapping.put("ModifyDate","dDocLastModifiedDate");
		ipmFieldsMapping.put("MimeType","dFormat");
		ipmFieldsMapping.put("DocUrl","DocUrl");
		ipmFieldsMapping.put("DocUrlPath","#[DocUrlPath]");
		ipmFieldsMapping.put("DocUrlRoot","#[DocUrlRoot]");
		ipmFieldsMapping.put("DocSize","dFileSize");
		ipmFieldsMapping.put("VolumeDate","dCreateDate");
		ipmFieldsMapping.put("Volume","xStorageRule");
		ipmFieldsMapping.put("True","#True");
		ipmFieldsMapping.put("False","#False");
	}
	
   /**
    * Parser, SAX and I/O failures are rethrown as a ServiceException, so the request fails, as it
    * does with a ServiceException from parseDocument.
    */
   public static void parseApplicationXMLAndUpload(String applicationXmlPath)throws ServiceException, DataException
   {
	   populateIpmFieldsMapping();
	   DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	    
	   try {
		   		// The features are set before newDocumentBuilder because a builder takes the
		   		// factory's settings at the moment it is created.
		   		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		   		// do not resolve external entities from the uploaded file
		   		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		   		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		   		dbf.setExpandEntityReferences(false);
	            // Using factory get an instance of document builder
	            DocumentBuilder db = dbf.newDocumentBuilder();
	            // parse using builder to get DOM representation of the XML file
	            Document dom = db.parse(applicationXmlPath);
	            parseDocument(dom);
	 
	        }catch(ParserConfigurationException pce) {
	            throw new ServiceException(pce);
	        }catch(SAXException se) {
	            throw new ServiceException(se);
	        }catch(IOException ioe) {
	            throw new ServiceException(ioe);
	        }
   }
   
   /**
    * Scans the shared DocumentProfiles table for a row whose dpDisplayLabel equals applName,
    * ignoring case, and returns that label as stored. For example, application invoices matching
    * label Invoices yields Invoices. With no match it returns an empty string, which then becomes
    * obProfileID.
    */
   private static String getMappedProfile(String applName) {
	   DataResultSet profileSet = SharedObjects.getTable("DocumentProfiles");
	   // The table object is shared, so its cursor is moved back to the first row before scanning.
	   profileSet.first();
	   while(profileSet.isRowPresent()) {
		   Map profileSetProps = profileSet.getCurrentRowMap();
		   if(profileSetProps.get("dpDisplayLabel")!=null && ((String)profileSetProps.get("dpDisplayLabel")).equalsIgnoreCase(applName)){
			   return (String)profileSetProps.get("dpDisplayLabel");
		   }
		   profileSet.next();
	   }
	   return "";
   }
	 
    /**
     * Each application element must contain a name and a bpelConfig element. Inside bpelConfig
     * there must be a connection (with name and id), service, operation, composite and
     * payloadMapping, and each value is read as the first text child. A missing connection aborts
     * with csNoBpelConfigurationFound, even though earlier applications in the list have already
     * been written.
     */
    private static void parseDocument(Document dom) throws ServiceException {
    	String type = "process";
        NodeList applicationElementsList = dom.getDocumentElement().getElementsByTagName("application");
        Node node = null;
        for(int i = 0; i < applicationElementsList.getLength(); i++) {
            node = applicationElementsList.item(i);
            Element applicationElem = (Element) node;
            // The config ID is the prefix bpelProcess followed by the current millisecond clock
            // value, moved forward when needed so that each ID is unique.
            String obConfigID = "bpelProcess" + nextConfigTime();
            OraBpelConfig config = new OraBpelConfig(obConfigID);
            DataBinder bpelBinder = config.getData();
            String applicationName = applicationElem.getElementsByTagName("name").item(0).getFirstChild().getNodeValue();
            Report.trace("privador", "Config ID is "+obConfigID+ " for Application "+applicationName, null);
            String profileName=getMappedProfile(applicationName);
            Element bpelConfigElem = (Element) applicationElem.getElementsByTagName("bpelConfig").item(0);
            Element connectionElem = (Element) bpelConfigElem.getElementsByTagName("connection").item(0);
            if(connectionElem!=null) {
            	String connectionName = connectionElem.getElementsByTagName("name").item(0).getFirstChild().getNodeValue();
            	String connectionId = connectionElem.getElementsByTagName("id").item(0).getFirstChild().getNodeValue();
            	bpelBinder.putLocal("obConfigID", obConfigID);
            	bpelBinder.putLocal("obConfigDescription", "");
            	// Whitespace is stripped from the connection name before the id is appended; for
            	// example, name Main Server and id 7 give MainServer7.
            	bpelBinder.putLocal("obConnectionID", connectionName.replaceAll("\\s", "")+connectionId);
            	bpelBinder.putLocal("obService", bpelConfigElem.getElementsByTagName("service").item(0).getFirstChild().getNodeValue());
            	bpelBinder.putLocal("obOperation",bpelConfigElem.getElementsByTagName("operation").item(0).getFirstChild().getNodeValue());
            	bpelBinder.putLocal("obType", type);
            	bpelBinder.putLocal("obProfileAutoInvoke", "true");
            	bpelBinder.putLocal("obProfileID", profileName);
            	bpelBinder.putLocal("obIsWeb", "true");
            	WSDLUtils.parseCompositeId(bpelConfigElem.getElementsByTagName("composite").item(0).getFirstChild().getNodeValue(), bpelBinder.getLocalData());
            	addPayloadResultSetsToBinder(bpelBinder, bpelConfigElem, applicationName);
            	// The process-type config directory is reserved before writeAndUpdateConfigData
            	// and released after it, so the write happens while that directory is held.
            	String lockDir = m_manager.getConfigDirectory(type);
            	FileUtils.reserveDirectory(lockDir);
            	try {
	    			m_manager.writeAndUpdateConfigData(config, type, true, false);
            	} finally {
	        		FileUtils.releaseDirectory(lockDir);
            	}
            }else {
            	throw new ServiceException("!csNoBpelConfigurationFound");
            }
        }
    }
    
 
    /**
     * Builds the obPayload table that lists the top-level payload groups, and passes each
     * payloadItem on to have its value row added. A payloadMapping element is required; if it has
     * no payloadItem children, nothing is added and hasPayloadMapping stays unset.
     */
    private static void addPayloadResultSetsToBinder(DataBinder bpelBinder, Element bpelConfigElement, String appName) {
    	Element payloadMappingElem = (Element) bpelConfigElement.getElementsByTagName("payloadMapping").item(0);
    	DataResultSet payload = new DataResultSet();
		Table payloadTable = new Table();
		payloadTable.m_colNames = OraBpelConfig.PAYLOAD_TABLE_COLUMNS;
		NodeList nl = payloadMappingElem.getElementsByTagName("payloadItem");
		if (nl != null && nl.getLength() > 0) {
			Report.trace("privador", "Setting hasPayloadMapping to 1", null);
			bpelBinder.putLocal("hasPayloadMapping", "1");
			for (int i = 0; i < nl.getLength(); i++) {
				Element el = (Element) nl.item(i);
				// Each item needs xmlType and key elements that carry text. Its value element may
				// be empty, in which case value stays null.
				String elementType = el.getElementsByTagName("xmlType").item(0).getFirstChild().getNodeValue();
				String key = el.getElementsByTagName("key").item(0).getFirstChild().getNodeValue();
				Report.trace("privador", "elementType is " + elementType, null);
				Report.trace("privador", "key is " + key, null);
				Element valueElem = (Element) el.getElementsByTagName("value").item(0);
				String value = null;
				if(valueElem.getFirstChild()!=null) {
					value = valueElem.getFirstChild().getNodeValue();
				}
				Report.trace("privador", "value is " + value, null);
				// A policy item always adds an oracle.webservices.security row to obPayload. Its
				// key and value become the single string row of
				// ComplexType_oracle.webservices.security.
				if (elementType.equalsIgnoreCase("policy")) {
					String[] rowFirst = new String[OraBpelConfig.PAYLOAD_TABLE_COLUMNS.length];
					rowFirst[0] = "oracle.webservices.security";
					rowFirst[1] = "ComplexType_" + rowFirst[0];
					rowFirst[2] = "1";
					rowFirst[3] = "1";								
					rowFirst[4] = "";
					rowFirst[5] = "";
					payloadTable.m_rows.add(rowFirst);
					addComplexPolicyResultSetToBinder(bpelBinder, key, value, rowFirst[1]);
				}else {
					String mappingFunction = el.getElementsByTagName("mappingFunction").item(0).getFirstChild().getNodeValue();
					// The key must contain at least one dot: the second-to-last part names the
					// group and the last part names the field. For Invoice.amount,
					// ComplexType_Invoice is listed in obPayload if absent and gets the row
					// amount. For Order.Invoice.amount, only ComplexType_Invoice gets the row,
					// because obPayload rows are added only for two-part keys.
					String[] keySplit = key.split("\\.");
					Report.trace("privador", "keySplit is " + keySplit, null);
					Report.trace("privador", "keySplit length is " + keySplit.length, null);
					String curResultSetName = keySplit[keySplit.length - 2];
					// The call below registers the group's result set, so only the first item of a
					// group passes this null check and adds the obPayload row.
					if (bpelBinder.getResultSet("ComplexType_" + curResultSetName) == null && keySplit.length == 2) {
						String[] rowFirst = new String[OraBpelConfig.PAYLOAD_TABLE_COLUMNS.length];
						rowFirst[0] = curResultSetName;
						rowFirst[1] = "ComplexType_" + curResultSetName;
						rowFirst[2] = "1";
						rowFirst[3] = "1";								
						rowFirst[4] = "";
						rowFirst[5] = "";
						payloadTable.m_rows.add(rowFirst);
					} 
					addResultSetsAndRestToBinder(bpelBinder, keySplit[keySplit.length - 1],
							value, elementType, mappingFunction, "ComplexType_" + curResultSetName, appName);
					}					
			}
			// obPayload is added to the binder only if init accepts the table.
			if (payload.init(payloadTable)) {
				bpelBinder.addResultSet("obPayload", payload);
			}
		}    	
    }

	/**
	 * Turns one payload item into a row of resultSetName, choosing the stored value by
	 * mappingFunction, matched ignoring case. FormatValue prefixes #, so abc gives #abc.
	 * SupportingContent prefixes SystemSupport: and makes the row's type ComplexType_ plus the
	 * key. FieldValue, AppId and BatchId replace the value with the dName of a metadata field
	 * whose caption matches. appName uses the application name. Any other function is looked up in
	 * ipmFieldsMapping; for example, DocName gives dDocName, and an unknown function gives null.
	 */
	private static void addResultSetsAndRestToBinder(DataBinder bpelBinder, String key, String value, String type, String mappingFunction, String resultSetName, String appName) {
		if (mappingFunction.equalsIgnoreCase("FormatValue")) {
			value = "#" + value;
		} else if(mappingFunction.equalsIgnoreCase("SupportingContent")) {
			value = "SystemSupport:" + value;
			type = "ComplexType_" + key;
		}else if(mappingFunction.equalsIgnoreCase("FieldValue")){		
			metaSet.first();			
			// The loop does not stop at the first match, so the last matching row wins. If no
			// caption matches, the value from the XML is kept.
			while(metaSet.isRowPresent()) {
				Map metaSetProps = metaSet.getCurrentRowMap();
				if(metaSetProps.get("dCaption")!=null && ((String)metaSetProps.get("dCaption")).equalsIgnoreCase(value)){
					value = (String)metaSetProps.get("dName");
				}
				metaSet.next();
			}
		} else if(mappingFunction.equalsIgnoreCase("appName")){
				value = appName;
		} else if(mappingFunction.equalsIgnoreCase("AppId")) {
			metaSet.first();
			while(metaSet.isRowPresent()) {
				Map metaSetProps = metaSet.getCurrentRowMap();
				if(metaSetProps.get("dCaption")!=null && ((String)metaSetProps.get("dCaption")).equalsIgnoreCase("apIpmApplicationId")){
					value = (String)metaSetProps.get("dName");
				}
				metaSet.next();
			}			
		} else if(mappingFunction.equalsIgnoreCase("BatchId")) {
			metaSet.first();
			while(metaSet.isRowPresent()) {
				Map metaSetProps = metaSet.getCurrentRowMap();
				if(metaSetProps.get("dCaption")!=null && ((String)metaSetProps.get("dCaption")).equalsIgnoreCase("apIpmBatchId")){
					value = (String)metaSetProps.get("dName");
				}
				metaSet.next();
			}			
		} else {
			value = ipmFieldsMapping.get(mappingFunction);
		}		
		
		DataResultSet payload = null;
		if(bpelBinder.getResultSet(resultSetName) == null) {
			payload = new DataResultSet();
		} else {
			payload = (DataResultSet) bpelBinder.getResultSet(resultSetName);
		}
		Table payloadTable = new Table();
		payloadTable.m_colNames = OraBpelConfig.PAYLOAD_TABLE_COLUMNS;
		String[] rowFirst = new String[OraBpelConfig.PAYLOAD_TABLE_COLUMNS.length];
		rowFirst[0] = key;
		rowFirst[1] = type;
		// Column 2 is 1 for ComplexType_ types and 0 otherwise, so a SupportingContent row gets 1.
		if (type.startsWith("ComplexType_")) {
			rowFirst[2] = "1";
		} else {
			rowFirst[2] = "0";
		}
		rowFirst[3] = "1";								
		rowFirst[4] = value;
		rowFirst[5] = "";
		payloadTable.m_rows.add(rowFirst);
		// A new result set is built from the one-row table, while an existing one has the row
		// appended. This way items of the same group build up in file order.
		if(bpelBinder.getResultSet(resultSetName) == null) {
			payload.init(payloadTable);
		} else {			
			payload.addRowWithList(Arrays.asList(rowFirst));
		}
		bpelBinder.addResultSet(resultSetName, payload);
	}

	/**
	 * Builds a fresh one-row string result set for a policy key and value under resultSetName,
	 * replacing any set of that name. Nothing is added if init rejects the table.
	 */
	private static void addComplexPolicyResultSetToBinder(DataBinder bpelBinder, String key, String value, String resultSetName) {
    	DataResultSet payload = new DataResultSet();
		Table payloadTable = new Table();
		payloadTable.m_colNames = OraBpelConfig.PAYLOAD_TABLE_COLUMNS;
    	String[] rowFirst = new String[OraBpelConfig.PAYLOAD_TABLE_COLUMNS.length];
		rowFirst[0] = key;
		rowFirst[1] = "string";
		rowFirst[2] = "0";
		rowFirst[3] = "1";								
		rowFirst[4] = value;
		rowFirst[5] = "";
		payloadTable.m_rows.add(rowFirst);
		if (payload.init(payloadTable)) {
			bpelBinder.addResultSet(resultSetName, payload);
		}
    }
    public static Object idcVersionInfo(Object ignored)
    {
        return "releaseInfo=dev,releaseRevision=$Rev: 154170 $";
    }
}
