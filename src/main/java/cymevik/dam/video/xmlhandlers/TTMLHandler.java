/*
 * Reads the captions of a TTML document into the closed captions result set (captionStartTimeMS,
 * captionEndTimeMS, captionText): one row for each <p> element, from its begin and end times and
 * its text, where <br/> stands for a line break. Times are clock times (hh:mm:ss, hh:mm:ss.fff)
 * or offsets with a unit (12.5s, 400ms, 2m, 1h).
 */
package cymevik.dam.video.xmlhandlers;

import zendatra.data.DataResultSet;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class TTMLHandler extends DefaultHandler
{
	protected DataResultSet m_ccSet;

	/** The text of the caption being read; null outside a caption. */
	protected StringBuilder m_curText;

	protected String m_begin;

	protected String m_end;

	public TTMLHandler(DataResultSet ccSet)
	{
		m_ccSet = ccSet;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts)
	{
		String name = localName.length() > 0 ? localName : qName;
		if (name.equals("p"))
		{
			m_curText = new StringBuilder();
			m_begin = atts.getValue("begin");
			m_end = atts.getValue("end");
		}
		else if (name.equals("br") && m_curText != null)
		{
			m_curText.append('\n');
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
	{
		if (m_curText != null)
		{
			m_curText.append(ch, start, length);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		String name = localName.length() > 0 ? localName : qName;
		if (name.equals("p") && m_curText != null)
		{
			Vector<String> row = new Vector<String>();
			row.add(String.valueOf(parseTime(m_begin)));
			row.add(String.valueOf(parseTime(m_end)));
			row.add(m_curText.toString().trim());
			m_ccSet.addRow(row);
			m_curText = null;
		}
	}

	/** Milliseconds of a TTML time expression; an absent time is 0. */
	public static long parseTime(String time) throws SAXException
	{
		if (time == null || time.length() == 0)
		{
			return 0;
		}
		try
		{
			String t = time.trim();
			if (t.indexOf(':') >= 0)
			{
				String[] parts = t.split(":");
				double secs = 0;
				for (int i = 0; i < Math.min(parts.length, 3); i++)
				{
					secs = secs * 60 + Double.parseDouble(parts[i]);
				}
				return Math.round(secs * 1000);
			}
			String[][] units = { {"ms", "1"}, {"h", "3600000"}, {"m", "60000"}, {"s", "1000"} };
			for (String[] unit : units)
			{
				if (t.endsWith(unit[0]))
				{
					double n = Double.parseDouble(t.substring(0, t.length() - unit[0].length()));
					return Math.round(n * Long.parseLong(unit[1]));
				}
			}
			return Math.round(Double.parseDouble(t) * 1000);
		}
		catch (NumberFormatException e)
		{
			throw new SAXException("invalid TTML time: " + time, e);
		}
	}
}
