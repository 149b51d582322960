/*
 * Decides whether the value a query compares a column with falls under a hint's value list: for an
 * "in" hint each value of the query is among the hint's values, for a "notIn" hint none is. A
 * value list is comma separated; quotes, parentheses and case do not count.
 */
package cydemex.shared;

import java.util.Vector;
import zendatra.common.ServiceException;

public class HintValueChecker
{
	protected Vector m_values;
	protected int m_type;

	public void init(String value, int type) throws ServiceException
	{
		m_values = parseValues(value);
		m_type = type;
		if (m_values.size() == 0)
		{
			throw new ServiceException("!csQueryOptimizerInvalidHintValue," + value);
		}
	}

	/** Whether the query's value (of the query's operator type) is covered by the hint. */
	public boolean checkValue(String queryValue, int queryType) throws ServiceException
	{
		Vector values = parseValues(queryValue);
		if (values.size() == 0)
		{
			return false;
		}
		for (int i = 0; i < values.size(); i++)
		{
			boolean isListed = m_values.contains(values.elementAt(i));
			if (isListed == (m_type == QueryTransformer.NOTIN))
			{
				return false;
			}
		}
		return true;
	}

	/** The values of a list such as "('a', 'B')": a, b. */
	protected static Vector parseValues(String value)
	{
		Vector values = new Vector();
		String str = (value == null) ? "" : value.trim();
		if (str.startsWith("(") && str.endsWith(")"))
		{
			str = str.substring(1, str.length() - 1);
		}
		String[] parts = str.split(",");
		for (int i = 0; i < parts.length; i++)
		{
			String part = parts[i].trim();
			if (part.length() > 1 && (part.startsWith("'") && part.endsWith("'")))
			{
				part = part.substring(1, part.length() - 1);
			}
			if (part.length() > 0)
			{
				values.addElement(part.toLowerCase());
			}
		}
		return values;
	}
}
