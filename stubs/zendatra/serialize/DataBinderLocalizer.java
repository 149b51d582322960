/*
 * Stand-in of the host server core: localizes the values of a binder that are message keys
 * (values starting with "!"): with flag 1 the local values, with flag 2 the result set values too.
 */
package zendatra.serialize;

import java.util.Map;
import zendatra.common.ExecutionContext;
import zendatra.common.LocaleResources;
import zendatra.data.DataBinder;

public class DataBinderLocalizer
{
  protected DataBinder m_binder;
  protected ExecutionContext m_cxt;

  public DataBinderLocalizer()
  {
  }

  public DataBinderLocalizer(DataBinder binder, ExecutionContext cxt)
  {
    m_binder = binder;
    m_cxt = cxt;
  }

  public void localizeBinder(int flags)
  {
    for (Map.Entry<Object, Object> e : m_binder.getLocalData().entrySet())
    {
      String value = (String) e.getValue();
      if (value.startsWith("!"))
      {
        e.setValue(LocaleResources.localizeMessage(value, m_cxt));
      }
    }
  }

  /** Rewrites the result set's date columns (ODBC form) in the date format given. */
  public void coerceResultSet(zendatra.data.DataResultSet rset, zendatra.common.IdcDateFormat format, int flags)
  {
    for (int i = 0; format != null && i < rset.getNumFields(); i++)
    {
      for (boolean more = rset.first(); more; more = rset.next())
      {
        String value = rset.getStringValue(i);
        if (value != null && value.startsWith("{ts '"))
        {
          try
          {
            rset.setCurrentValue(i, format.format(zendatra.common.LocaleResources.m_odbcFormat.parseDate(value)));
          }
          catch (java.text.ParseException | zendatra.data.DataException e)
          {
            continue;
          }
        }
      }
    }
    rset.first();
  }
}
