/*
 * Runs a named resource include through the page merger and splits its output into dialog markup
 * and script. The include is evaluated against a temporary layer of local data, so values it sets
 * do not leak back. The real locals are then restored and given dialogMarkup, dialogScript and
 * setJsGlobal. A missing or empty dialogIncludeName is rejected with a service error.
 */
package commonutils.dialogwindow;

import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.SystemUtils;
import zendatra.server.PageMerger;
import zendatra.server.ServiceHandler;

import java.io.IOException;
import java.util.Properties;

public class DialogServiceHandler extends ServiceHandler
{
	public DialogServiceHandler()
	{
	}
	
	public void constructStandardDialog() throws ServiceException
	{
		String dialogIncludeName = m_binder.getLocal("dialogIncludeName");
		String setJsGlobal = m_binder.getLocal("setJsGlobal");
		// An absent flag is stored back as an empty string, so later page code always finds the
		// key.
		if(setJsGlobal == null)
			setJsGlobal = "";
		
		if (dialogIncludeName != null && dialogIncludeName.length() > 0)
		{
			PageMerger pm = m_service.getPageMerger();
			Properties oldProps = m_binder.getLocalData();
			// The new Properties uses the old ones as defaults, so the include can read current
			// locals while its writes land in a throwaway layer.
			m_binder.setLocalData(new Properties(oldProps));

			try
			{
				String result = pm.evaluateResourceInclude(dialogIncludeName);
				String[] ret = DialogUtils.parseOutHtmlAndJavascript(result);
				m_binder.setLocalData(oldProps);
				m_binder.putLocal("dialogMarkup",ret[0]);
				m_binder.putLocal("dialogScript",ret[1]);
				if (SystemUtils.m_verbose)
				{
					try
					{
						Report.debug("commonutils.markup", ret[0], null);
						Report.debug("commonutils.script", ret[1], null);
					}
					catch (Exception e)
					{
						// don't care if we can't write out the debug trace
					}
				}
				m_binder.putLocal( "setJsGlobal", setJsGlobal);
			}
			catch (IOException e)
			{
				SystemUtils.traceDumpException("idocscript", null, e);
				m_binder.setLocalData(oldProps);
				throw new ServiceException(e.toString());
			}
		}
		else
		{
			String msg = LocaleUtils.encodeMessage("csDialogScriptNotInitialized", null);
			throw new ServiceException(msg);
		}	
			
	}

    public static Object idcVersionInfo(Object obj)
    {
        String info = "releaseInfo=" + "dev"   + "," +
                "releaseRevision=" + "$Rev: 63567 $";
        return info;
    }
}
