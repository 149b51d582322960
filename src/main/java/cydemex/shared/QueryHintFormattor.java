/*
 * Picks among the hints found for a query and writes them in the database's hint syntax: an index
 * hint for each chosen table, "/*+ INDEX(alias index) ... *" + "/", placed after the statement's verb.
 */
package cydemex.shared;

import java.util.Vector;
import zendatra.common.StringUtils;

public class QueryHintFormattor
{
	/** Whether the query already carries a hint of the database's own syntax. */
	public boolean hasNativeHint(String query)
	{
		return query != null && (query.indexOf("/*+") >= 0 || query.indexOf("--+") >= 0);
	}

	/**
	 * Keeps the list's first element (the clause's aliases) and the first hint; a further hint is
	 * kept only where both it and the first allow combining.
	 */
	public Vector chooseHints(Vector hints)
	{
		if (hints == null || hints.size() < 2)
		{
			return hints;
		}
		Vector chosen = new Vector();
		chosen.addElement(hints.elementAt(0));
		String[] first = null;
		for (int i = 1; i < hints.size(); i++)
		{
			String[] hint = (String[])hints.elementAt(i);
			if (first == null)
			{
				first = hint;
				chosen.addElement(hint);
			}
			else if (StringUtils.convertToBool(first[HintStore.ALLOWCOMBINE], false)
				&& StringUtils.convertToBool(hint[HintStore.ALLOWCOMBINE], false))
			{
				chosen.addElement(hint);
			}
		}
		return chosen;
	}

	/** The hints as " /*+ INDEX(alias index) *" + "/", null when there is none. */
	public StringBuffer formatHint(Vector hints)
	{
		StringBuffer buf = new StringBuffer();
		for (int i = 0; hints != null && i < hints.size(); i++)
		{
			Object obj = hints.elementAt(i);
			if (!(obj instanceof String[]) || ((String[])obj).length <= HintStore.ALIASORVALUEKEY)
			{
				continue;
			}
			String[] hint = (String[])obj;
			String alias = hint[HintStore.ALIASORVALUEKEY];
			if (alias == null || alias.length() == 0 || alias.indexOf(':') >= 0)
			{
				alias = hint[HintStore.TABLE];
			}
			buf.append(buf.length() == 0 ? " /*+ " : " ");
			buf.append("INDEX(").append(alias).append(' ').append(hint[HintStore.INDEX]).append(')');
		}
		if (buf.length() == 0)
		{
			return null;
		}
		return buf.append(" */");
	}
}
