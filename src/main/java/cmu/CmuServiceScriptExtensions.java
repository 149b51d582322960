/*
 * Adds three script functions: cmuCrumbTrail builds a comma list of a section and its ancestors,
 * cmuUrlEscape7Bit percent-escapes a string, and cmuLcMessage localizes a message key. The
 * constructor's tables map each name to a row whose first entry picks the case in evaluateFunction
 * and whose second gives the required argument count. evaluateFunction checks that count, runs the
 * case, and writes the result into the last slot of args.
 */
package cmu;

import zendatra.common.ExecutionContext;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.ScriptExtensionsAdaptor;
import zendatra.common.ScriptInfo;
import zendatra.common.ScriptUtils;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataSerializeUtils;
import zendatra.server.script.ScriptExtensionUtils;

public class CmuServiceScriptExtensions extends ScriptExtensionsAdaptor
{
	public CmuServiceScriptExtensions()
	{
		/** Functions implemented in this class.  Used for script compilation. */
		m_functionTable = new String[]
		{
			"cmuCrumbTrail",
			"cmuUrlEscape7Bit",
			"cmuLcMessage"
		};
		// Row order matches m_functionTable; evaluateFunction reads only the first two columns.
		m_functionDefinitionTable = new int[][]
		{
			{ 0, 1, 0, -1, 0 },		// cmuCrumbTrail 
			{ 1, 1, 0, -1, 0 },
			{ 2, 1, 0, -1, 0 }
		};
	}

	/**
	 * Always returns true without setting bVal or sVal.
	 */
	public boolean evaluateValue(ScriptInfo info, boolean[] bVal,
			String[] sVal, ExecutionContext context, boolean isConditional) {
		return true;
	}

	public boolean evaluateFunction(ScriptInfo info, Object[] args,
		ExecutionContext context) throws ServiceException
	{
		// Get information about the function being evaluated.
		String function = info.m_key;
    	int[] config = (int[])info.m_entry;
		// The last slot of args is reserved for the result, so there is one real argument fewer;
		// for example, cmuCrumbTrail(x) arrives as two slots with nargs 1.
		int nargs = args.length - 1;
    	int nparams = config[1];
    	if( nparams >= 0 && nparams != nargs )
    	{
			String errorMessage = LocaleUtils.encodeMessage(
				"csScriptEvalNotEnoughArgs", null, function, new Integer( nparams ) );
			throw new IllegalArgumentException( errorMessage );
    	}

		// Call function-specific code.
		Object oResult = null;
		DataBinder binder = ScriptExtensionUtils.getBinder(context);
		switch( config[0] )
		{
		// implement the functions
		case 0:
			{
				// Without a request binder the function is not evaluated, and false is returned.
				if (binder == null) {
					return false;
				}
				if (args[0] == null) {
					String errorMessage = LocaleUtils.encodeMessage(
							"csScriptEvalFunctionRequiresNumberArgs", null, function);
					throw new IllegalArgumentException(errorMessage);
				}
				String secName = ScriptUtils.getDisplayString(args[0], context);
				// Walks up the getParent links, prepending each ancestor: if b's parent is a and a
				// has none, the result is "a,b". An unknown starting section leaves the result
				// null.
				CmuSection section = CmuManager.getCmuSection(secName);
				if (section != null) {
					String result = secName;
					String parent = section.getParent();
					while (parent != null && parent.length() > 0) {
						result = parent + "," + result;
						section = CmuManager.getCmuSection(parent);
						parent = null;
						if (section != null) {
							parent = section.getParent();
						}
					}
					oResult = result;
				}
			}
			break;
		case 1:
			{
				String sArg1 = ScriptUtils.getDisplayString(args[0], context);
				// A null encoding falls back to UTF8 inside cmuUrlEscape7Bit.
				String clientEncoding = DataSerializeUtils.determineEncoding(binder, null);
				// URL encode string
				oResult = cmuUrlEscape7Bit(sArg1, (char)0x25, clientEncoding);
			}
			break;
		case 2:
			{
	 			String sArg1 = ScriptUtils.getDisplayString(args[0], context);
				cmuCheckNonEmpty(sArg1); // throws if sArg1 is empty
				oResult = LocaleResources.localizeMessage(sArg1, context);
			}
			break;
		}
		// The result goes into the reserved last slot; for cmuCrumbTrail on an unknown section it
		// is null.
		args[nargs] = oResult;
		return true;
	}




	/**
	 * Keeps 7-bit bytes as they are, except single and double quotes, and writes every other byte
	 * as esc plus two lower-case hex digits. With esc '%' and UTF-8, "é'" becomes "%c3%a9%27", and
	 * a space stays a space.
	 */
	public static String cmuUrlEscape7Bit(String input, char esc, String encoding)
	{
		int len = input.length();
		StringBuffer output = new StringBuffer(len);

		if (encoding == null)
		{
			encoding = "UTF8";
		}

		byte[] byteBuf = null;
		try
		{
			byteBuf = input.getBytes(encoding);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// An unsupported encoding falls back to the platform default rather than failing.
			byteBuf = input.getBytes();
		}

		int bufLen = byteBuf.length;
		for (int i = 0; i < bufLen; i++)
		{
			byte b = byteBuf[i];
			if (((b & 0x80) == 0) && (b != 0x27) && (b != 0x22))
			{
				output.append((char)b);
			}
				else
			{
				output.append(esc);
				if ((b & 0xff) < 16)
				{
					output.append('0');
				}
				output.append(Integer.toHexString(b&0xff));
			}
		}

		return output.toString();
	}


	/**
	 * Null is treated as empty, so both null and "" throw.
	 */
	public static void cmuCheckNonEmpty(String val) throws IllegalArgumentException
	{
		if (val == null)
			val = "";
		// reject an empty value
		int len = val.length();
		if (len == 0)
		{
			String msg = LocaleUtils.encodeMessage("csPageMergerNoAttribute", null, val);
			throw new IllegalArgumentException(msg);
		}
	}

	public static Object idcVersionInfo(Object rev)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 66719 $";
	}
}
