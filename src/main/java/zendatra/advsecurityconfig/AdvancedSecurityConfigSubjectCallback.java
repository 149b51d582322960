/*
 * Reloads the matching in-memory QueryText field cache when SubjectManager refreshes one of the
 * two security-config subjects, using the workspace set at registration.
 */
package zendatra.advsecurityconfig;

import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataException;
import zendatra.server.SubjectCallbackAdapter;

public class AdvancedSecurityConfigSubjectCallback extends SubjectCallbackAdapter
{

    /** SubjectManager.refresh implementation*/
    @Override
    public void refresh(String subject) throws DataException, ServiceException
    {
        // With no workspace there is nothing to load from, so the refresh is traced and skipped
        // instead of failing.
        if (this.m_workspace == null)
        {
            Report.trace("system", "Skipping memory cache refresh, because there is no database available.", null);
            return;
        }

        // Any other subject, or a null one, is ignored without error.
        if (subject != null && subject.equals("coreQueryTextSecurityConfig"))
        {
            AdvancedSecurityConfigUtils.loadCoreQueryTextFieldsToMemory(this.m_workspace);
        }
        else if (subject != null && subject.equals("ffQueryTextSecurityConfig"))
        {
            AdvancedSecurityConfigUtils.loadFfQueryTextFieldsToMemory(this.m_workspace);
        }
    }

    public static Object idcVersionInfo(Object o)
    {
        return "releaseInfo=dev,releaseRevision=$Rev: 159805 $";
    }
}
