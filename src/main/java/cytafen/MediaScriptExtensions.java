/*
 * Adds seven script functions and evaluates them against the Service found in the execution
 * context. The constructor builds two parallel tables: a function name's position matches the
 * first entry of its definition row. evaluateFunction reads the row attached to the call, checks
 * the argument count and converts up to two arguments to strings. It then runs the case that row
 * selects. Each case either changes the service (redirect URL, binder environment values, result
 * sets) or returns a string result. Number formatting reuses one locale NumberFormat cached on the
 * service.
 */
package cytafen;

import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.IdcLocale;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.ScriptExtensionsAdaptor;
import zendatra.common.ScriptInfo;
import zendatra.common.ScriptUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.ResultSetUtils;
import zendatra.server.Service;
import zendatra.server.script.ScriptExtensionUtils;
import zendatra.shared.UserData;

import java.text.NumberFormat;
import java.util.Properties;
import java.util.Vector;

public class MediaScriptExtensions extends ScriptExtensionsAdaptor
{
    public MediaScriptExtensions()
    {
        // The comment index on each name equals the first entry of the row at the same position
        // below, which is the case evaluateFunction switches on. A new function must be added to
        // both arrays.
        m_functionTable = new String[]
        {
            "redirectToUrl",    // 0
            "setMediaTemplateRedirectType",             // 1
            "setMediaMetaFileData", 	// 2
            "formatNumberLocale",       // 3
            "loadRsFromPropString",     // 4
            "formatFileSize",               // 5
            "getMediaExtention"		// 6
        };
        // Columns are: switch case, exact argument count (-1 for any), conversion codes for the
        // first and second argument (0 means read as a display string), and the return type code
        // given to computeReturnObject. For example, formatFileSize {5, 1, 0, -1, -1} takes one
        // string argument.
        m_functionDefinitionTable = new int[][]
        {
            {0, 1,  0,   -1, 0},
            {1, 0, -1,   -1, 0},
            {2, 2,  0,    0, -1, 0},
            {3, 1,  0,   -1, -1},
            {4, 2,  0,    0, -1},
            {5, 1,  0,   -1, -1},
            {6, 1,  0,   -1, 0}
        };
    }

    /**
     * Evaluates custom script function.
     * 
     * @param info script info wrapping function name and parameter
     *                 information that has been parsed from script
     * @param args an array of objects containing the function name,
     *                 optional list of formal parameters passed to the function, and
     *                 a return object for the function.
     * @param cxt execution context used to run function
     * @return true if function is handled, otherwise false
     * @throws ServiceException
     */
    public boolean evaluateFunction(ScriptInfo info, Object [] args,
            ExecutionContext cxt)
        throws ServiceException
    {
        int[] config = (int[])info.m_entry;
        String function = info.m_key;
        // The last slot of args holds the return value, so it is not counted as an argument.
        int nargs = args.length - 1;
        int allowedParams = config[1];
        // Any count other than the fixed one is rejected. redirectToUrl called with two arguments
        // gives nargs 2 against 1 and throws, even though the message key speaks of too few
        // arguments.
        if (allowedParams >= 0 && allowedParams != nargs)
        {
            String msg = LocaleUtils.encodeMessage(
                    "csScriptEvalNotEnoughArgs", null, function, "" + allowedParams);
            throw new IllegalArgumentException(msg);
        }

        // The message is built before the lookup because getService takes it as the error text for
        // a context without a Service.
        String msg = LocaleUtils.encodeMessage("csScriptMustBeInService",
                null, function, "Service");
        Service service = ScriptExtensionUtils.getService(cxt, msg);
        DataBinder binder = service.getBinder();
        UserData userData = (UserData)cxt.getCachedObject("UserData");
        // Every function needs cached UserData; without it, evaluation stops here before any case
        // runs.
        if (userData == null)
        {
            msg = LocaleUtils.encodeMessage("csUserDataNotAvailable", null, function);
            throw new ServiceException(msg);
        }

        // An argument is converted only when its code is 0; otherwise its string stays null.
        String sArg1 = null, sArg2 = null;
        if (nargs > 0)
        {
            if (config[2] == 0)
            {
                sArg1 = ScriptUtils.getDisplayString(args[0], cxt);
            }
            else if (config[2] == 1)
            {
            }
        }

        if (nargs > 1)
        {
            if (config[3] == 0)
            {
                sArg2 = ScriptUtils.getDisplayString(args[1], cxt);
            }
            else if (config[3] == 1)
            {
            }
        }

        // Only oResult is set by the cases. The other three keep their defaults and all four go to
        // computeReturnObject with the row's return type code.
        boolean bResult = false;
        int iResult = 0;
        double dResult = 0.0;
        Object oResult = null;
        switch (config[0])
        {

        case 0:
            // The redirect URL is set on the service, and oResult stays null.
            service.setRedirectUrl(sArg1);
            break;
        case 1:
            // Marks the request by overriding the HTTP_ACCEPT_ENCODING environment value.
            binder.setEnvironmentValue("HTTP_ACCEPT_ENCODING", "media/redirect");
            break;
        case 2:
        	// Same marker as case 1, plus the meta file extension from the first argument and the
        	// content type from the second.
        	binder.setEnvironmentValue("HTTP_ACCEPT_ENCODING", "media/redirect");
            binder.setEnvironmentValue("META_FILE_EXTENSION", sArg1);
            binder.setEnvironmentValue("MEDIA_CONTENT_TYPE", sArg2);
            break;
            
        case 3:
        {
            NumberFormat numberFmt = getUserLocaleNumberFormat(service);
            // Input that is not a number is returned unchanged. "1234.5" in a US English locale
            // becomes "1,234.5".
            oResult = sArg1;
            if (NumberUtils.isDouble(sArg1))
            {
                oResult = numberFmt.format(NumberUtils.parseDouble(sArg1, -1.0));
            }
            break;
        }
        case 4:
        {
            Properties props = new Properties();
            // The second argument is comma-separated name=value pairs, such as "a=1,b=2". The
            // result set built from them is stored in the binder under the name given as the first
            // argument.
            StringUtils.parsePropertiesEx(props, sArg2, ',', ',', '=');
            binder.addResultSet(sArg1, ResultSetUtils.createResultSetFromProperties(props));
            break;
        }
        case 5:
        {
            NumberFormat numberFmt = getUserLocaleNumberFormat(service);
            // Text that cannot be parsed as a long counts as 0 bytes.
            Long sizeValue = NumberUtils.parseLong(sArg1, 0L);
            String sizeString = NumberUtils.formatHumanizedBytes(sizeValue, 0, cxt);

            // Only a result of exactly "<number> <unit>" is reformatted; any other shape is
            // returned as formatFileSize produced it.
            String[] sizeStringComponents = sizeString.split(" ");
            oResult = sizeString;

            // Split apart the result and format the numeric part
            // for the user's locale.
            if (sizeStringComponents.length == 2 && NumberUtils.isDouble(sizeStringComponents[0]))
            {
                String localeFormattedNumber;

                // Kilobytes are rounded to a whole number, so "12.6 KB" becomes "13 KB". Other
                // units keep the locale's decimals, so "1.5 MB" shows as "1,5 MB" in a German
                // locale.
                if (sizeStringComponents[1].toUpperCase().compareTo("KB") == 0)
                {
                    // If the units are in kilobytes, we show zero decimal places.
                    localeFormattedNumber = numberFmt.format(Math.round(NumberUtils.parseDouble(sizeStringComponents[0], -1.0)));
                }
                else
                {
                    // For other units, use the locale format's default decimal places.
                    localeFormattedNumber = numberFmt.format(NumberUtils.parseDouble(sizeStringComponents[0], -1.0));
                }

                oResult = localeFormattedNumber + " " + sizeStringComponents[1];
            }
            break;
        }
        case 6:
        	oResult = FileUtils.getExtension(sArg1);
        	break;
        default:
            // False tells the caller that this extension did not handle the function.
            return false;
        }

        // The result goes into the reserved last slot of args.
        args[nargs] = ScriptExtensionUtils.computeReturnObject(config[4], bResult,
                iResult, dResult, oResult);
        return true;
    }

    /**
     * Builds the format from the service's cached UserLocale on the first call and stores it under
     * LocaleNumberFormat. Later calls for the same service get that same instance back.
     */
    protected NumberFormat getUserLocaleNumberFormat(Service service)
    {
        if (service.getCachedObject("LocaleNumberFormat") == null)
        {
            IdcLocale userLocale = (IdcLocale)service.getCachedObject("UserLocale");
            service.setCachedObject("LocaleNumberFormat",
                    NumberFormat.getInstance(userLocale.m_locale));
        }
        return (NumberFormat)service.getCachedObject("LocaleNumberFormat");
    }

    /**
     * Appends a "Header: value" line to a list cached on the service under CustomHttpHeaders,
     * creating the list on first use; repeated headers are added again.
     */
    protected void setHttpHeader(Service service, String header, String value)
    {
        @SuppressWarnings("unchecked")
        Vector<String> headers = (Vector<String>)service.getCachedObject("CustomHttpHeaders");
        if (headers == null)
        {
            headers = new Vector<String>();
            service.setCachedObject("CustomHttpHeaders", headers);
        }
        headers.addElement(header + ": " + value);
    }

	public static Object idcVersionInfo(Object dummy) {
		return "releaseInfo=dev,releaseRevision=$Rev: " +
				"82395 $";
	}
}
