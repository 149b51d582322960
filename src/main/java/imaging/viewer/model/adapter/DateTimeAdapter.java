/*
 * Maps Date to and from the XML Schema dateTime text form for JAXB, going through a Calendar
 * because DatatypeConverter reads and prints Calendar values rather than Date.
 */
package imaging.viewer.model.adapter;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.xml.bind.DatatypeConverter;
import javax.xml.bind.annotation.adapters.XmlAdapter;

public class DateTimeAdapter extends XmlAdapter<String, Date> {
	@Override
	public Date unmarshal(final String datatimeString) {
		return DatatypeConverter.parseDateTime(datatimeString).getTime();
	}

	@Override
	public String marshal(final Date datatime) {
		// A new GregorianCalendar carries the default time zone, so the printed text has that
		// zone's offset while the instant stays the same.
		final Calendar cal = new GregorianCalendar();
		cal.setTime(datatime);
		return DatatypeConverter.printDateTime(cal);
	}

	/* Returns the release revision string of this class */
	public static Object idcVersionInfo(Object o)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 119080 $";
	}
}
