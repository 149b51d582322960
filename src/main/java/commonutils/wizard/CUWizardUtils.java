package commonutils.wizard;

import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.server.PageMerger;
import zendatra.server.Service;
import zendatra.shared.SharedObjects;

import java.io.IOException;
import java.util.Properties;
import java.util.Vector;

public class CUWizardUtils {
	
	/**
	 * Get wizard info
	 * @param wizardName
	 * @param binder
	 * @param service
	 * @throws DataException
	 * @throws ServiceException
	 */
	public static void getWizardInfo(String wizardName, DataBinder binder, Service service) throws DataException, ServiceException{
		DataResultSet wizardSet = SharedObjects.getTable("WizardDefinitions");
		int nameIndex = ResultSetUtils.getIndexMustExist(wizardSet, "wdName");
		if(wizardSet.findRow(nameIndex, wizardName)==null)
		{
			// TODO: localize
			throw new ServiceException("The wizard '"+wizardName+"' does not exist.");
		}
		
		Properties wizardProps = wizardSet.getCurrentRowProps();
		String pageDefinition = wizardProps.getProperty("wdPageDefinition");
		
		DataResultSet pageSet = SharedObjects.getTable(pageDefinition);
		DataResultSet filteredSet = new DataResultSet();
		filteredSet.copyFieldInfo(pageSet);

		PageMerger pageMerger = service.getPageMerger();
		try{
			for(pageSet.first();pageSet.isRowPresent();pageSet.next()){
				boolean isIncludePage = false;
				// If the wizard page has a condition then evaluate that condition.
				// If a wizard does not have a condition then it is automatically a candidate for page
				String condition = ResultSetUtils.getValue(pageSet, "wpCondition");
				if(condition!=null && condition.trim().length()!=0){
					String flagStr = pageMerger.evaluateScript(condition);
					isIncludePage = StringUtils.convertToBool(flagStr, false);					
				}else{
					isIncludePage = true;
				}
				
				if(isIncludePage){
					Vector row = pageSet.getCurrentRowValues();
					filteredSet.addRow(row);
				}
			}
		}catch(IOException e){
			throw new ServiceException(e);
		}
		
		// Fill in the wizardProps and filteredSet into binder
		DataBinder.mergeHashTables(binder.m_localData, wizardProps);
		binder.addResultSet("WizardPages", filteredSet);
	}
	
	
	
	public static Object idcVersionInfo(Object obj)
	{
		return "releaseInfo=dev,releaseRevision=$Rev$";
	}
	
	
	
}
