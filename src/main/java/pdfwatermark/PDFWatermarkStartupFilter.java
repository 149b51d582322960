/*
 * Prepares the watermark component at two init hooks named by the context's cached
 * filterParameter. After config init it turns on electronic signature support in the environment
 * when that feature passes its check. After services load it creates the component's data, font
 * and temp directories, seeds a custom fonts file, and adds two document metadata fields built
 * from parallel key and value arrays. Setup failures are caught and logged rather than thrown, and
 * every path returns 0.
 */
package pdfwatermark;

import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.Log;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.Workspace;
import zendatra.server.utils.ComponentLocationUtils;
import zendatra.shared.Features;
import zendatra.shared.FilterImplementor;
import zendatra.shared.MetaFieldUtils;
import zendatra.shared.SharedObjects;

import java.io.File;
import java.util.Properties;

/**
 * Filter to perform setup requirements at startup for the PDF Watermark component
 */
public class PDFWatermarkStartupFilter implements FilterImplementor
{

	/**
  * initial init keys for metadata fields
  */
	protected String[] metaFieldKeys = { "dName", "dComponentName", "dCaption", "dType", "dIsRequired", "dIsEnabled", "dIsSearchable", "dIsOptionList", "dDefaultValue", "dOptionListKey", "dOptionListType", "dOrder" };

	/**
  * Metadata definition information of Template Id meta field.
  */
	protected String[] templateIDMetaInfo = { "xPdfwTemplateID", "PDFWatermark", "wwPdfwWatermarkTemplateIDLabel", "Text", "0", "1", "0", "0", "", "", "", "10400" };

	/**
  * Metadata definition information of Template Type meta field.
  */
	protected String[] templateTypeMetaInfo = { "xPdfwTemplateType", "PDFWatermark", "wwPdfwWatermarkTemplateTypeLabel", "Text", "0", "1", "0", "1", "", "PdfwTemplateTypeList", "combo", "10410" };

	/**
  * Simple constructor
  */
	public PDFWatermarkStartupFilter()
	{
		//intentionally blank
	}	// end of default constructor

	/**
  * filter method
  * @param Workspace w
  * @param DataBinder b
  * @param ExecutionContext cxt - contains a filterParameter cached object
  * specifying which init filter point has been called.  If the value of this
  * parameter is 'extraAfterServicesLoadInit' then we know that it is time to
  * run the setup portion of the startup process.
  * @return - The integer value is ignored.
  */
	public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt) throws DataException, ServiceException
	{
		String param = null;
		Object paramObj = cxt.getCachedObject("filterParameter");
		// Hooks other than the four named ones fall through to return 0, as do two of the named
		// ones.
		if(((paramObj == null) || (!(paramObj instanceof String))))
		{
			return 0;	// we don't care..outta here
		}

		param = (String)paramObj;

		// Each call handles only the hook it was given, so the ESig check and setup run at
		// separate calls.
		if(param.equals("extraAfterConfigInit"))
		{
			doCheckESig(ws, binder, cxt);
		}
		else if(param.equals("extraBeforeCacheLoadInit"))
		{
			// nothing to do at this point
		}
		else if(param.equals("extraAfterServicesLoadInit"))
		{
			doSetup(ws, binder, cxt);
		}
		else if(param.equals("initSubjects"))
		{
			// nothing to do at this point
		}

		return 0;
	}	// end of doFilter

	/**
  * Run all setup procedures here.
  */
	protected int doSetup(Workspace ws, DataBinder binder, ExecutionContext cxt)
	{
		trace(false, "doSetup", "Function Entry");

		try
		{
			// The component root is the directory part of the computed component location; a slash
			// is appended so the subpaths below join directly.
			String compDir = FileUtils.getDirectory(ComponentLocationUtils.computeAbsoluteComponentLocation("PDFWatermark")) + "/";
			trace(false, "doSetup", "Component root directory is " + compDir);
			String compResourcesDir = compDir + "resources/";
			String compSetupDir = compDir + "setup/";
			// Used as is, so ZendatraDir must end with a separator for idcDir + "data/" to form a
			// proper path.
			String idcDir = SharedObjects.getEnvironmentValue("ZendatraDir");
			trace(false, "doSetup", "Instance root directory is " + idcDir);
			String idcDataDir = idcDir + "data/";
			String compDataDir = idcDataDir + "pdfwatermark/";
			String compFontDir = compDataDir + "fonts/";
			String compTempDir = compDataDir + "temp/";
			String weblayoutDir = SharedObjects.getEnvironmentValue("WeblayoutDir");
			trace(false, "doSetup", "Weblayout root directory is " + weblayoutDir);

			trace(false, "doSetup", "For compDir we got " + compDir);
			trace(false, "doSetup", "For idcDir we got " + idcDir);
			trace(false, "doSetup", "For compTempDir we got " + compTempDir);
			trace(false, "doSetup", "For compDataDir we got " + compDataDir);
			trace(false, "doSetup", "For compResourcesDir we got " + compResourcesDir);
			trace(false, "doSetup", "For compSetupDir we got " + compSetupDir);
			trace(false, "doSetup", "For compFontDir we got " + compFontDir);
			trace(false, "doSetup", "For idcDataDir we got " + idcDataDir);

			trace(false, "doSetup", "Creating component data dir ...");
			// The data dir is created before the fonts dir beneath it and before the fonts file is
			// copied into it.
			FileUtils.checkOrCreateDirectory(compDataDir, 1);

			trace(false, "doSetup", "Creating component fonts dir ...");
			FileUtils.checkOrCreateDirectory(compFontDir, 1);

			File pcf = new File(compDataDir + "PdfwCustomFonts.hda");
			// Copied from the setup dir only when absent, so an existing file is never overwritten
			// here.
			if(!pcf.exists())
			{
				trace(false, "doSetup", "Copying empty PdfwCustomFonts.hda ...");
				pcf = null;
				FileUtils.copyFile(compSetupDir + "PdfwCustomFonts.hda", compDataDir + "PdfwCustomFonts.hda");
			}

			trace(false, "doSetup", "Creating component temp dir ...");
			// The temp dir path comes from PdfwUtils; compTempDir above is only traced.
			FileUtils.checkOrCreateDirectory(PdfwUtils.getPdfwTempDir(), 1);

			// Each field is added only when no definition exists yet, so later startups skip this
			// step.
			if(!MetaFieldUtils.hasDocMetaDef("xPdfwTemplateID"))
			{
				try
				{
					// Keys and values pair by position, e.g. dName with xPdfwTemplateID and dOrder
					// with 10400.
					Properties props = loadMetaProps(metaFieldKeys, templateIDMetaInfo);
					MetaFieldUtils.updateMetaDataFromProps(ws, null, props, "xPdfwTemplateID", true);
				}
				catch(DataException de)
				{
					// Both exception kinds are rewrapped as a localized ServiceException, which
					// the outer catch logs; the second field is then not attempted.
					String errMsg = LocaleUtils.encodeMessage("csPdfwErrUnexpectedExceptionAddingMetadataField", null, de);
					throw new ServiceException(LocaleResources.localizeMessage(errMsg, null));
				}
				catch(ServiceException se)
				{
					String errMsg = LocaleUtils.encodeMessage("csPdfwErrUnexpectedExceptionAddingMetadataField", null, se);
					throw new ServiceException(LocaleResources.localizeMessage(errMsg, null));
				}
			}

			if(!MetaFieldUtils.hasDocMetaDef("xPdfwTemplateType"))
			{
				try
				{
					String optListName = "PdfwTemplateTypeList";
					Properties props = loadMetaProps(metaFieldKeys, templateTypeMetaInfo);
					MetaFieldUtils.updateMetaDataFromProps(ws, null, props, "xPdfwTemplateType", true);
					// The option list gets a single entry and is set only when the field is newly
					// added here.
					MetaFieldUtils.setOptionList(ws, cxt, optListName, "PDFW_Template\n");
				}
				catch(DataException de)
				{
					String errMsg = LocaleUtils.encodeMessage("csPdfwErrUnexpectedExceptionAddingMetadataField", null, de);
					throw new ServiceException(LocaleResources.localizeMessage(errMsg, null));
				}
				catch(ServiceException se)
				{
					String errMsg = LocaleUtils.encodeMessage("csPdfwErrUnexpectedExceptionAddingMetadataField", null, se);
					throw new ServiceException(LocaleResources.localizeMessage(errMsg, null));
				}
			}

			trace(false, "doSetup", "Setup Configuration Complete.");
		}
		catch(Exception e)
		{
			// Any failure stops setup at that step without rethrowing, and the filter still
			// returns 0.
			trace(false, "doSetup", "Fatal Error: Unexpected Exception " + e);

			SystemUtils.err(e, "Unable to execute PDFWatermark setup filter.");
		}

		return 0;

	} // end of doSetup

	/**
  * Enable ESig support if Feature is enabled.
  */
	protected void doCheckESig(Workspace ws, DataBinder binder, ExecutionContext cxt)
	{
		trace(false, "doCheckESig", "Function Entry");

		// Only when the feature check passes for level 1.0; otherwise the environment value is
		// left unset.
		if(Features.checkLevel("ElectronicSignatures", "1.0"))
		{
			trace(false, "doCheckESig", "Enabling Signature support");
			SharedObjects.putEnvironmentValue("PDFW_ESIG_ENABLED", "true");
		}
	} // end of doCheckESig

	/**
  * Properties creator for meta fields.
  */
	protected Properties loadMetaProps(String[] keys, String[] values) throws ServiceException
	{
		// Mismatched lengths throw through showError before any property is built.
		if(keys.length != values.length)
		{
			showError("Unequal key and value counts in Properties load");
		}

		Properties p = new Properties();

		for(int idx = 0; idx < keys.length; ++idx)
		{
			p.put(keys[idx], values[idx]);
		}

		return p;
	} // end of loadMetaProps method

	/**
  * Returns version information for the PDF Watermark Component Startup
  * Configuration Component
  *
  * @param Object o - thrown away
  * @return The string containing version information
  */
	public static Object idcVersionInfo(Object o)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 92323 $";
	}

	/**
  * Simple error reporting without stacktrace
  * @param String msg - A custom message string
  */
	protected void showError(String msg) throws ServiceException
	{
		// Logs the message as an error, then throws it unlocalized so the caller stops.
		Log.error("Error Configuring PDF Watermark: " + msg + " - Cannot Continue");

		throw new ServiceException(msg);
	} // End of Error Display

	/**
  * Standardized debug tracing.
  * param boolean force - when true write to trace and System.out.println
  * param String caller - calling method name without ( )
  * param String msg - The actual trace line.
  */
	protected void trace(boolean force, String caller, String msg)
	{
		// Same format as the request filter's trace, under the pdfwatermark section.
		String origin = this.getClass().getName() + "." + caller + "( )";
		String fullMsg = origin + " - " + msg;

		Report.trace("pdfwatermark", fullMsg, null);

		if(force)
		{
			System.out.println(fullMsg);
		}
	} // End of trace method

} // end of PDFWatermarkStartupFilter class
