/*
 * Provides the service actions that manage custom SOAP definitions: data lists, WSDLs, their
 * complex types, their services and those services' request and response parameters. Each action
 * reads its keys from the request binder's local data, uses getRequiredParam to stop early when a
 * key is absent, hands the work to SoapCustomUtils, and puts results back into the binder as named
 * result sets or merged local values. All methods share the inherited m_binder, m_service and
 * m_currentAction of the running request. getSoapDataTypes lists complex types only from a
 * "ComplexTypes" result set already in the binder, so getSoapComplexTypeList must run earlier in
 * the same request for them to appear.
 */
package soap;

import zendatra.common.AppObjectRepository;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.server.FileService;
import zendatra.server.LegacyDirectoryLocator;
import zendatra.server.MetaService;
import zendatra.server.ServiceHandler;
import zendatra.shared.SecurityUtils;
import zendatra.shared.SharedObjects;
import zendatra.soap.custom.SoapCustomSerializer;
import zendatra.soap.custom.SoapCustomUtils;

import java.util.Properties;
import java.util.Vector;

public class SoapServiceHandler extends ServiceHandler
{
	/**
	 * generateSoapWsdls regenerates the WSDLs through the SoapCustomSerializer.
	 */
	public void generateSoapWsdls()
	{
		// The serializer comes from the shared object repository. Any exception from init,
		// including the NullPointerException raised when no serializer is registered, is caught
		// below.
		SoapCustomSerializer serializer = (SoapCustomSerializer)AppObjectRepository.getObject("SoapCustomSerializer");
		try
		{
			serializer.init();
		}
		catch(Exception e)
		{
			// A failed init does not fail the request. The exception message becomes both the
			// status key and the status text, and the method returns before the success key is
			// set.
			m_binder.putLocal("StatusMessageKey", e.getMessage());
			m_binder.putLocal("StatusMessage", e.getMessage());
			return;
		}

		String msg = "!csSoapWsdlsGeneratedSuccess";
		m_binder.putLocal("StatusMessageKey", msg);
		m_binder.putLocal("StatusMessage", msg);
	}

	/**
	 * getSoapDataLists gets the current list of data list types defined in the 
	 * database.
	 */
	public void getSoapDataLists() throws DataException, ServiceException
	{
		DataResultSet drset = SoapCustomUtils.getDataLists();
		m_binder.addResultSet("DataLists", drset);
	}

	/**
	 * getSoapDataListInfo retrieves the information associated with a particular
	 * data list type defined in the database.
	 */
	public void getSoapDataListInfo() throws DataException, ServiceException
	{
		String dataListName = getRequiredParam("dataListName");
		Properties props = SoapCustomUtils.getDataListInfo(dataListName);
		// The looked-up properties are copied into local data, so each field becomes a top-level
		// response value next to the request's own values.
		DataBinder.mergeHashTables(m_binder.getLocalData(), props);
	}

	/**
	 * addSoapDataList adds a data list type.
	 */
	public void addSoapDataList() throws DataException, ServiceException
	{
		// The return value is ignored. The call only ensures that a missing name fails with
		// csSoapParamMissing before anything is written, and the whole local data, with every
		// other field, is then passed on. The same check-then-pass pattern is used by the other
		// add and update actions.
		getRequiredParam("dataListName");
		SoapCustomUtils.addDataList(m_binder.getLocalData());
	}

	/**
	 * updateSoapDataListInfo updates the information associated with a particular
	 * data list type defined in the database.
	 */
	public void updateSoapDataListInfo() throws DataException, ServiceException
	{
		getRequiredParam("dataListName");
		SoapCustomUtils.updateDataListInfo(m_binder.getLocalData());
	}

	/**
	 * deleteSoapDataList deletes a data list type from the database.
	 */
	public void deleteSoapDataList() throws DataException, ServiceException
	{
		String dataListName = getRequiredParam("dataListName");
		SoapCustomUtils.deleteDataList(dataListName);
	}

	/**
	 * getSoapDataListElements retrieves all of the elements in a particular data 
	 * list type defined in the database.
	 */
	public void getSoapDataListElements() throws DataException, ServiceException
	{
		String dataListName = getRequiredParam("dataListName");
		DataResultSet drset = SoapCustomUtils.getDataListElements(dataListName);
		// Shares the result set name ElementSet with getSoapComplexTypeElements and with the
		// default of getSoapServiceParameters.
		m_binder.addResultSet("ElementSet", drset);
	}

	/**
	 * updateSoapDataListElements updates the elements in a particular data 
	 * list type defined in the database.
	 */
	public void updateSoapDataListElements() throws DataException, ServiceException
	{
		String dataListName = getRequiredParam("dataListName");
		// The whole binder is passed, not just its local data, so updateDataListElements can read
		// more than the single name.
		SoapCustomUtils.updateDataListElements(m_binder, dataListName);
	}

	/**
	 * getSoapWsdlFile gets back a WSDL file for downloading.
	 */
	public void getSoapWsdlFile() throws DataException, ServiceException
	{
		// Under any other service type the method returns without sending anything, because the
		// send-file setters exist only on FileService.
		if (!(m_service instanceof FileService))
		{
			return;
		}

		String wsdlName = m_binder.getLocal("wsdlName");
		// Unlike getRequiredParam, which accepts an empty string, this check also treats a blank
		// or whitespace-only name as missing.
		if ((wsdlName == null) || (wsdlName.trim().isEmpty()))
		{
			throw new ServiceException(LocaleUtils.encodeMessage("csWsdlNameRequired", null));
		}

		// Any forward or back slash is rejected, so the name is used as a single file name. For
		// example, "a/b" throws csWsdlNameInvalidChar.
		if ((wsdlName.contains("/")) || (wsdlName.contains("\\")))
		{
			throw new ServiceException(LocaleUtils.encodeMessage("csWsdlNameInvalidChar", 
				null, wsdlName));
		}

		String webGroupRootDir = LegacyDirectoryLocator.getWebGroupRootDirectory("secure");
		String wsdlFileName = wsdlName + ".wsdl";
		// The path is built by plain concatenation, so it relies on the returned root ending with
		// a separator. For example, name "Orders" gives <root>wsdl/custom/Orders.wsdl, downloaded
		// as Orders.wsdl.
		String wsdlFilePath = webGroupRootDir + "wsdl/custom/" + wsdlFileName;
		FileService fileService = (FileService)m_service;
		// These calls only configure the FileService, which sends the file later. Whether the file
		// exists is not checked here.
		fileService.setSendFile(true);
		fileService.setFile(wsdlFilePath);
		fileService.setDownloadName(wsdlFileName);
		fileService.setDownloadFormat("application/xml");
	}

	/**
	 * getSoapWsdlList gets the list of WSDLs defined in the database.
	 */
	public void getSoapWsdlList() throws DataException, ServiceException
	{
		DataResultSet drset = SoapCustomUtils.getWsdlList();
		m_binder.addResultSet("Wsdls", drset);
	}

	/**
	 * getSoapWsdlInfo retrieves the information associated with a particular
	 * WSDL defined in the database.
	 */
	public void getSoapWsdlInfo() throws DataException, ServiceException
	{
		String wsdlName = getRequiredParam("wsdlName");
		Properties props = SoapCustomUtils.getWsdlInfo(wsdlName);
		DataBinder.mergeHashTables(m_binder.getLocalData(), props);
	}

	/**
	 * updateSoapWsdlInfo updates the information associated with a particular
	 * WSDL defined in the database.
	 */
	public void updateSoapWsdlInfo() throws DataException, ServiceException
	{
		getRequiredParam("wsdlName");
		SoapCustomUtils.updateWsdlInfo(m_binder.getLocalData());
	}

	/**
	 * addSoapWsdl adds a WSDL to the database.
	 */
	public void addSoapWsdl() throws DataException, ServiceException
	{
		getRequiredParam("wsdlName");
		SoapCustomUtils.addWsdl(m_binder.getLocalData());
	}

	/**
	 * deleteSoapWsdl deletes a WSDL and all of the information associated with 
	 * it from the database.
	 */
	public void deleteSoapWsdl() throws DataException, ServiceException
	{
		String wsdlName = getRequiredParam("wsdlName");
		SoapCustomUtils.deleteWsdl(wsdlName);
	}

	/**
	 * getSoapComplexTypeInfo retrieves the information associated with a particular
	 * complex type defined in the database.
	 */
	public void getSoapComplexTypeInfo() throws DataException, ServiceException
	{
		String wsdlName = getRequiredParam("wsdlName");
		String complexName = getRequiredParam("complexName");
		Properties props = SoapCustomUtils.getComplexTypeInfo(wsdlName, complexName);
		DataBinder.mergeHashTables(m_binder.getLocalData(), props);
	}

	/**
	 * getSoapComplexTypeList gets the list of all the complex types defined for
	 * a particular WSDL.
	 */
	public void getSoapComplexTypeList() throws DataException, ServiceException
	{
		String wsdlName = getRequiredParam("wsdlName");
		DataResultSet drset = SoapCustomUtils.getComplexTypeList(wsdlName);
		m_binder.addResultSet("ComplexTypes", drset);
	}

	/**
	 * updateSoapComplexTypeInfo updates the information associated with a particular
	 * complex type defined in the database.
	 */
	public void updateSoapComplexTypeInfo() throws DataException, ServiceException
	{
		getRequiredParam("wsdlName");
		getRequiredParam("complexName");
		getRequiredParam("complexType");
		// complexType must also be present, in addition to the two identifying names that delete
		// and lookup require.
		SoapCustomUtils.updateComplexTypeInfo(m_binder.getLocalData());
	}

	/**
	 * addSoapComplexType adds a complex type.
	 */
	public void addSoapComplexType() throws DataException, ServiceException
	{
		getRequiredParam("wsdlName");
		getRequiredParam("complexName");
		getRequiredParam("complexType");
		SoapCustomUtils.addComplexType(m_binder.getLocalData());
	}

	/**
	 * deleteSoapComplexType deletes a complex type from the database.
	 */
	public void deleteSoapComplexType() throws DataException, ServiceException
	{
		String wsdlName = getRequiredParam("wsdlName");
		String complexName = getRequiredParam("complexName");
		SoapCustomUtils.deleteComplexType(wsdlName, complexName);
	}

	/**
	 * getSoapComplexTypeElements retrieves all of the elements in a particular complex 
	 * type defined in the database.
	 */
	public void getSoapComplexTypeElements() throws DataException, ServiceException
	{
		String wsdlName = getRequiredParam("wsdlName");
		String complexName = getRequiredParam("complexName");
		DataResultSet drset = SoapCustomUtils.getComplexTypeElements(wsdlName, complexName);
		m_binder.addResultSet("ElementSet", drset);
	}

	/**
	 * updateSoapComplexTypeElements updates the elements in a particular
	 * complex type defined in the database.
	 */
	public void updateSoapComplexTypeElements() throws DataException, ServiceException
	{
		String wsdlName = getRequiredParam("wsdlName");
		String complexName = getRequiredParam("complexName");
		SoapCustomUtils.updateComplexTypeElements(m_binder, wsdlName, complexName);
	}

	/**
	 * getSoapServiceList gets the list of all the services defined for
	 * a particular WSDL.
	 */
	public void getSoapServiceList() throws DataException, ServiceException
	{
		String wsdlName = getRequiredParam("wsdlName");
		DataResultSet drset = SoapCustomUtils.getServiceList(wsdlName);
		m_binder.addResultSet("Services", drset);
	}

	/**
	 * getSoapServiceInfo retrieves the information associated with a particular
	 * service defined in the database.
	 */
	public void getSoapServiceInfo() throws DataException, ServiceException
	{
		String wsdlName = getRequiredParam("wsdlName");
		String serviceName = getRequiredParam("serviceName");
		Properties props = SoapCustomUtils.getServiceInfo(wsdlName, serviceName);
		DataBinder.mergeHashTables(m_binder.getLocalData(), props);
	}

	/**
	 * updateSoapServiceInfo updates the information associated with a particular
	 * service defined in the database.
	 */
	public void updateSoapServiceInfo() throws DataException, ServiceException
	{
		getRequiredParam("wsdlName");
		getRequiredParam("serviceName");
		getRequiredParam("idcServiceName");
		// idcServiceName must also be present, as it is in addSoapService.
		SoapCustomUtils.updateServiceInfo(m_binder.getLocalData());
	}

	/**
	 * addSoapService adds a service to the database.
	 */
	public void addSoapService() throws DataException, ServiceException
	{
		getRequiredParam("wsdlName");
		getRequiredParam("serviceName");
		getRequiredParam("idcServiceName");
		SoapCustomUtils.addService(m_binder.getLocalData());
	}

	/**
	 * deleteSoapService deletes a service defined in the database.
	 */
	public void deleteSoapService() throws DataException, ServiceException
	{
		String wsdlName = getRequiredParam("wsdlName");
		String serviceName = getRequiredParam("serviceName");
		SoapCustomUtils.deleteService(wsdlName, serviceName);
	}

	/**
	 * getSoapServiceParameters retrieves the input or output parameters for a
	 * particular service defined in the database. With two or more action
	 * parameters, the first selects request ("isRequest") or response and the
	 * second names the result set; otherwise the "isRequest" binder value is used.
	 */
	public void getSoapServiceParameters() throws DataException, ServiceException
	{
		String wsdlName = getRequiredParam("wsdlName");
		String serviceName = getRequiredParam("serviceName");
		
		String rsetName = "ElementSet";
		boolean isRequest = true;
		// Action parameters take precedence over the binder. With ("isRequest", "ReqParams"),
		// request elements go into ReqParams. Any other first value, such as "isResponse", selects
		// response elements.
		if (m_currentAction.getNumParams() >= 2)
		{
			String param = m_currentAction.getParamAt(0);
			if (param.equals("isRequest"))
			{
				isRequest = true;
			}
			else
			{
				isRequest = false;
			}

			rsetName = m_currentAction.getParamAt(1);
		}
		else
		{
			// With fewer than two action parameters, the binder's isRequest decides. If it is
			// absent it defaults to false, so response parameters are returned under ElementSet.
			isRequest = StringUtils.convertToBool(m_binder.getLocal("isRequest"), false);
			rsetName = "ElementSet";
		}

		DataResultSet drset = SoapCustomUtils.getServiceElements(wsdlName, serviceName, isRequest);
		m_binder.addResultSet(rsetName, drset);
	}

	/**
	 * updateSoapServiceParameters updates the request or response parameters
	 * of a service from the data in the binder.
	 */
	public void updateSoapServiceParameters() throws DataException, ServiceException
	{
		String wsdlName = getRequiredParam("wsdlName");
		String serviceName = getRequiredParam("serviceName");
		// No action parameters are consulted here. A missing isRequest means the response
		// parameters are the ones updated.
		boolean isRequest = StringUtils.convertToBool(m_binder.getLocal("isRequest"), false);
		SoapCustomUtils.updateServiceParameters(m_binder, wsdlName, serviceName, isRequest);
	}

	/**
	 * getSoapDataTypes gets the set of data types that can be used to specify data
	 * for data list elements, complex type elements, or service parameters.
	 */
	public void getSoapDataTypes() throws DataException, ServiceException
	{
		DataResultSet typeSet = new DataResultSet(new String[] {"soapDataType"});
		m_binder.addResultSet("DataTypes", typeSet);

		// Add an empty row first
		Vector row = typeSet.createEmptyRow();
		typeSet.addRow(row);

		// Now add the built-in types for SOAP
		Vector elementTypeList = SoapCustomSerializer.m_elementDataTypeList;
		int numTypes = elementTypeList.size();
		for(int i = 0; i < numTypes; i++)
		{
			String elementType = (String)elementTypeList.elementAt(i);
			row = typeSet.createEmptyRow();
			row.setElementAt(elementType, 0);
			typeSet.addRow(row);
		}

		// Now add in all the data list types
		DataResultSet drset = SoapCustomUtils.getDataLists();
		int nameIndex = ResultSetUtils.getIndexMustExist(drset, "dataListName");
		// This map records names already added, so each data list name appears once even if
		// several rows carry it. For example, rows Colors, Colors, Sizes yield d:Colors and
		// d:Sizes.
		Properties dataListMap = new Properties();
		String curDataListName, curComplexName;
		// first() rewinds the result set. The next() call at the end of each pass is what ends the
		// loop.
		drset.first();
		while (drset.isRowPresent())
		{
			curDataListName = drset.getStringValue(nameIndex);
			if (dataListMap.getProperty(curDataListName) == null)
			{
				row = typeSet.createEmptyRow();
				row.setElementAt("d:" + curDataListName, 0);
				typeSet.addRow(row);
				dataListMap.put(curDataListName, "1");
			}

			drset.next();
		}

		// Now add in all the complex types
		DataResultSet complexSet = (DataResultSet)m_binder.getResultSet("ComplexTypes");
		if (complexSet != null)
		{
			Properties complexMap = new Properties();
			// nameIndex is reused for the complexName column. The rows follow the same
			// first-occurrence rule as the data lists.
			nameIndex = ResultSetUtils.getIndexMustExist(complexSet, "complexName");
			complexSet.first();
			while (complexSet.isRowPresent())
			{
				curComplexName = complexSet.getStringValue(nameIndex);
				if (complexMap.getProperty(curComplexName) == null)
				{
					row = typeSet.createEmptyRow();
					row.setElementAt("c:" + curComplexName, 0);
					typeSet.addRow(row);
					complexMap.put(curComplexName, "1");
				}

				complexSet.next();
			}
		}
	}

	/**
	 * getRequiredParam gets the specified parameters out of the DataBinder. If 
	 * the parameter does not exist in the DataBinder, then throw an exception.
	 */
	protected String getRequiredParam(String name) throws DataException
	{
		String value = m_binder.getLocal(name);
		// Only null counts as missing, so an empty string is returned as is.
		if (value == null)
		{
			String errorMsg = LocaleUtils.encodeMessage("csSoapParamMissing", null, name);
			throw new DataException(errorMsg);
		}
		return value;
	}
	
	/**
	 * getDocMetaDataInfo retrieves the meta-data used for document check-in
	 */
	public void getDocMetaDataInfo() throws DataException, ServiceException
	{
		// Metadata is loaded only when the running service is a MetaService. The account list
		// below is added whatever the service type.
		if (m_service instanceof MetaService)
		{
			MetaService metaService = (MetaService)m_service;
			metaService.getDocMetaDataInfo();
		}

		// If UseCollaboration is true, then also get the current list of accounts.
		boolean useCollaboration = SharedObjects.getEnvValueAsBoolean("UseCollaboration", false);
		if (useCollaboration == true)
		{
			m_binder.putLocal("useAccounts", "1");
			// privilege defaults to 1 when the binder has no value for it. The resulting
			// accessible accounts are published as the option list Accounts, with useAccounts set
			// to 1 to flag that they are present.
			int privilege = NumberUtils.parseInteger(m_binder.getLocal("privilege"), 1);
			Vector accountList = SecurityUtils.getAccessibleAccounts(
				m_service.getUserData(), false, privilege, m_service);
			m_binder.addOptionList("Accounts", accountList);
		}
	}

  	/**
  	 * Ignores its argument and always returns the same fixed release-info string.
  	 */
  	public static Object idcVersionInfo(Object arg)
  	{
  		return "releaseInfo=dev,releaseRevision=$Rev: 141709 $";
  	}
}
