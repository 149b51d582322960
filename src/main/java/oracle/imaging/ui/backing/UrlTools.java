/*
 * Handles a request that opens an imaging tool from a URL. invokeUrlToolRequest reads banner and
 * navigation-tree flags from the request parameters into a controller. It then looks up the tool
 * class configured under UrlToolImplementer.<ToolName>, creates it, and hands it a request context
 * if the tool reports itself accessible. getInvokeUrlToolRequest lets a page trigger the same work
 * through a property read.
 */
package oracle.imaging.ui.backing;

import java.util.List;

import oracle.imaging.common.ExceptionHandler;
import oracle.imaging.common.logging.LogPoint;
import oracle.imaging.ui.model.ImagingADFBean;
import oracle.imaging.ui.model.urltools.FrameworkControllerImpl;
import oracle.imaging.ui.model.urltools.ImagingUrlTool;
import oracle.imaging.ui.model.urltools.ToolParameters;
import oracle.imaging.ui.model.urltools.ToolRequestContext;

public class UrlTools extends ImagingADFBean {

	/**
	 * Returns true if the boolean string passed in has a
	 * valid true or false value
	 */
	private Boolean isValidBooleanString(String testValue) {
		// Accepts "1" and "0" exactly and "true" or "false" in any case, so "TRUE" passes but
		// "yes" and " 1" fail.
		if (testValue != null &&
                ((testValue.compareTo("1") == 0) ||
                 (testValue.compareToIgnoreCase("true") == 0) ||
                 (testValue.compareTo("0") == 0) ||
                 (testValue.compareToIgnoreCase("false") == 0))) {
			return true;
		}
		return false;
	}

	private Boolean isTrueBooleanString(String testValue) {
		// Meant to be called after isValidBooleanString, since any value other than "1" or true
		// reads as false.
		if (testValue != null &&
                ((testValue.compareTo("1") == 0) ||
                 (testValue.compareToIgnoreCase("true") == 0))) {
			return true;
		}
		return false;
	}

	/**
	 * Invokes the URL tool request and always returns an empty string,
	 * so it can be bound like a getter but acts like a method
	 */
	public String getInvokeUrlToolRequest() {
		LogPoint lp = logger.logEnteringMethod("invokeUrlToolRequest");
		try {
			invokeUrlToolRequest();
		} catch (Exception e) {
			// Errors are only logged here, because invokeUrlToolRequest already logs its own
			// failures and shows the message page.
			logger.logException(lp, e);
		}
		finally{
			logger.exiting(lp);
		}
		return "";
	}
	/**
	 * Invoked at url redirect time; uses property file to get class to invoke for tool; gets tool object and calls ProcessUrlToolRequest() to open tool
	 */
	public void invokeUrlToolRequest() {
		LogPoint lp = logger.logEnteringMethod("invokeUrlToolRequest");
		try {
			// A request that is not a URL toolkit call is sent to the welcome page and nothing
			// else happens.
			if ( !this.getAdfIsolator().getIsUrlToolkitCall() )
			{
				navigateToURL( "Welcome.jspx") ;
				return;
			}
			
			//Create the controller
			FrameworkControllerImpl fci = new FrameworkControllerImpl();
			//Set the controller defaults from request parameters, if any
			ToolParameters tps = new ToolParameters(getExternalContextRequestParameters());
			String lockBanner = tps.getValue("LockBanner");
			// A missing or non-boolean parameter leaves the controller's default untouched.
			if (isValidBooleanString(lockBanner)) {
				fci.setForceLockBanner(isTrueBooleanString(lockBanner));
			}
			String lockNavTree = tps.getValue("LockWorkcenter");
			if (isValidBooleanString(lockNavTree)) {
				fci.setForceLockNavigationTree(isTrueBooleanString(lockNavTree));
			}
			String hideBanner = tps.getValue("HideBanner");
			// Hide flags are read after lock flags so they can override them: HideBanner=0
			// together with LockBanner=1 ends with the banner lock forced off.
			if (isValidBooleanString(hideBanner)) {
				fci.setForceHideBanner(isTrueBooleanString(hideBanner));
				if (!isTrueBooleanString(hideBanner)) {
					fci.setForceLockBanner(false);
				}
			}
			String hideNavTree = tps.getValue("HideWorkcenter");
			// The same rule applies to the navigation tree, where HideWorkcenter set false clears
			// any lock set from LockWorkcenter.
			if (isValidBooleanString(hideNavTree)) {
				fci.setForceHideNavigationTree(isTrueBooleanString(hideNavTree));
				if (!isTrueBooleanString(hideNavTree)) {
					fci.setForceLockNavigationTree(false);
				}
			}
			//Get the ToolName parameter
			String toolName = tps.getValue("ToolName");
			// Without ToolName no tool is opened and the request ends without error.
			if (toolName != null) {
				//Get the implementer for the tool
				List<String> mrBean = this.getValueListFromProperties("UrlToolImplementer." + toolName);
				if (mrBean.size() > 0) {
					String mrBeanArray[] = new String[ mrBean.size()];
					mrBeanArray = mrBean.toArray(mrBeanArray);

					// Only the first configured value is used as the class name.
					String classTypeName = mrBeanArray[0];
					Class urlToolClass = null;
					try {
						urlToolClass = Class.forName(classTypeName);
					} catch (ClassNotFoundException e) { 
						logger.finest(lp, "Exception caught in invokeUrlToolRequest ClassNotFoundException [" + classTypeName + "]");
                        ExceptionHandler.logAndIgnoreException(e);
						urlToolClass = null;
					}
					ImagingUrlTool urlToolBean = null;
					if (urlToolClass != null) {
						try {
							urlToolBean = (ImagingUrlTool)urlToolClass.newInstance();
						} catch (InstantiationException e) {
							logger.finest(lp, "Exception caught in invokeUrlToolRequest InstantiationException [" + classTypeName + "]");
                            ExceptionHandler.logAndIgnoreException(lp, e);
						} catch (IllegalAccessException e) {
							logger.finest(lp, "Exception caught in invokeUrlToolRequest IllegalAccessException [" + classTypeName + "]");
                            ExceptionHandler.logAndIgnoreException(lp, e);
						}
					}

					//If instantiated, determine whether the tool is accessible
					//Initially set to not accessible
					boolean isAccessible = false;
					if (urlToolBean != null) {
						isAccessible = urlToolBean.getIsAccessable(toolName);
					}
					// The tool decides access from its own name; a tool that failed to load or
					// denies access is given no request and nothing further is done.
					if ( isAccessible == true)
					{
						// "skin" takes precedence over "cssset", and either one sets the session
						// skin before the tool runs.
						String skinName = tps.getValue("skin");
						if (skinName == null) {
							skinName = tps.getValue("cssset");
						}
						if (skinName != null) {
							this.setSessionSkinName(skinName);
						}
						//Create the tool request context which will be sent to the
						//Url Tool implementer
						ToolRequestContext trc = new ToolRequestContext(toolName, tps, fci);
						urlToolBean.ProcessUrlToolRequest(trc);
					}
				}
			}
		}
		catch (Exception e) {
			// Any other failure, including one raised by the tool itself, is logged and its
			// message is shown on the error page.
			logger.logException(lp, e);
			showMessagePageError(e.getMessage());
		}
		finally{
			logger.exiting(lp);	
		}
	}
}
