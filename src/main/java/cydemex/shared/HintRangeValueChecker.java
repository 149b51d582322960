/*
 * The value checker of a "range" hint: its value is "low,high", and a query's values must lie
 * within them, both included (as numbers where both bounds are numbers, else as text).
 */
package cydemex.shared;

import java.util.Vector;
import zendatra.common.ServiceException;

public class HintRangeValueChecker extends HintValueChecker
{
	@Override
	public void init(String value, int type) throws ServiceException
	{
		super.init(value, type);
		if (m_values.size() != 2)
		{
			throw new ServiceException("!csQueryOptimizerInvalidHintRange," + value);
		}
	}

	@Override
	public boolean checkValue(String queryValue, int queryType) throws ServiceException
	{
		Vector values = parseValues(queryValue);
		for (int i = 0; i < values.size(); i++)
		{
			String value = (String)values.elementAt(i);
			if (compare(value, (String)m_values.elementAt(0)) < 0 || compare(value, (String)m_values.elementAt(1)) > 0)
			{
				return false;
			}
		}
		return values.size() > 0;
	}

	protected static int compare(String value, String bound)
	{
		try
		{
			return Double.compare(Double.parseDouble(value), Double.parseDouble(bound));
		}
		catch (NumberFormatException e)
		{
			return value.compareTo(bound);
		}
	}
}
