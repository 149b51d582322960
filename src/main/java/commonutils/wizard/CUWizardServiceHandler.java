/*
 * Service-handler actions for starting a wizard. cuGetWizardInfo loads the wizard definition and
 * its applicable pages into the binder through CUWizardUtils.getWizardInfo. When no page applies,
 * it sets IsExitWizard and points RedirectParams at the exit service; otherwise it records the
 * first page. cuRedirectToWizardPage must run afterward, since it reads wdPage, wdServiceParams
 * and that condition.
 */
package commonutils.wizard;

import zendatra.common.ServiceException;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.server.PageMerger;
import zendatra.server.ServiceHandler;
import zendatra.shared.SharedObjects;

import java.io.IOException;

public class CUWizardServiceHandler extends ServiceHandler {

	
	public void cuGetWizardInfo() throws DataException, ServiceException{
		String wizardName = m_binder.getLocal("wdWizard");
		if(wizardName==null || wizardName.length()==0){
			// TODO: Localize
			throw new ServiceException("The wizard parameter is missing.");
		}
		
		CUWizardUtils.getWizardInfo(wizardName,m_binder, m_service);
		
		// If IsExitWizard is already true, no page lookup or redirect is set here.
		boolean isExitWizard = m_service.isConditionVarTrue("IsExitWizard");
		if(!isExitWizard){
			DataResultSet pageSet = (DataResultSet)m_binder.getResultSet("WizardPages");
			if(pageSet.isEmpty()){
				// No page of the wizard applies, redirect to the exit service
				DataResultSet wizardSet = SharedObjects.getTable("WizardDefinitions");
				int nameIndex = ResultSetUtils.getIndexMustExist(wizardSet, "wdName");
				if(wizardSet.findRow(nameIndex, wizardName)!=null){
					// The exit service value becomes the whole of RedirectParams, with no wizard
					// or page parameters added.
					String exitService = ResultSetUtils.getValue(wizardSet, "wdExitService");
					m_service.setConditionVar("IsExitWizard", true);
					m_binder.putLocal("RedirectParams", exitService);
				}
			}else{
				// Get the first page's info
				pageSet.first();
				String pageName = ResultSetUtils.getValue(pageSet, "wpName");				
				m_binder.putLocal("wdPage", pageName);
				String serviceParams = ResultSetUtils.getValue(pageSet, "wpServiceParams");
				m_binder.putLocal("wdServiceParams", serviceParams);
			}
		}
	}
	
	public void cuRedirectToWizardPage() throws DataException, ServiceException{
		boolean isExitWizard = m_service.isConditionVarTrue("IsExitWizard");
		if(isExitWizard){
			// Redirection is done in cuGetWizardInfo
			return;
		}
		
		StringBuffer buffer = new StringBuffer();
		String serviceParams = m_binder.getLocal("wdServiceParams");
		try {
			PageMerger pageMerger = m_service.getPageMerger();
			serviceParams = pageMerger.evaluateScript(serviceParams);
		} catch (IOException e) {
			throw new ServiceException(e);
		}
		buffer.append(serviceParams);
		
		String wizardName = m_binder.getLocal("wdWizard");
		// For service params "IdcService=X", wizard "W" and page "P", the result is
		// "IdcService=X&wdWizard=W&wdPage=P".
		buffer.append("&wdWizard="+wizardName);

		String pageName = m_binder.getLocal("wdPage");
		buffer.append("&wdPage="+pageName);
		
		String redirectParams = buffer.toString();
		m_binder.putLocal("RedirectParams", redirectParams);
	}

	public static Object idcVersionInfo(Object obj)
	{
		return "releaseInfo=dev,releaseRevision=$Rev$";
	}
}
