/*
 * Lists the JVM time zone IDs that the locale's time zone format can parse and prepares such a
 * list for display. getTimeZones builds a three-column result set with empty configuration and
 * description columns. prepareTimeZonesForDisplay then keeps only IDs containing '/' plus UTC, and
 * sorts the rows with DefaultSharedLocalizationHandler's TimeZoneComparator. When a display style
 * is requested, it also fills an lcLabel column using the CommonLocalizationHandler produced by
 * the factory.
 */
package brabelor;

import zendatra.common.CommonLocalizationHandler;
import zendatra.common.CommonLocalizationHandlerFactory;
import zendatra.common.ExecutionContext;
import zendatra.common.IdcLocale;
import zendatra.common.LocaleResources;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.Sort;
import zendatra.common.SystemUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.shared.localization.DefaultSharedLocalizationHandler;
import zendatra.shared.localization.SharedLocalizationHandler;
import zendatra.util.IdcVector;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

public class OracleSharedLocalizationHandler
  implements SharedLocalizationHandler
{

  public void verifyPrerequisites()
    throws ServiceException
  {
    final String[] ORACLE_NLS_CLASSES = {"oracle.i18n.text.DisplayNames",
                                         "oracle.i18n.util.TimeZone"};
    CommonLocalizationHandlerFactory.verifyClasses(ORACLE_NLS_CLASSES);
  }

  public DataResultSet getTimeZones(ExecutionContext context)
  {
    DataResultSet timeZones = new DataResultSet(new String [] {
                                                  "lcTimeZone",
                                                  "lcTimeZoneConfiguration",
                                                  "lcTimeZoneDescription"});

    // The system locale is used both when there is no context and when the context has no locale
    // resource at index 0.
    IdcLocale locale = null;
    if (null == context)
    {
      locale = LocaleResources.getSystemLocale();
    } else
    {
      locale = (IdcLocale) context.getLocaleResource(0);      
    }
    if (null == locale)
    {
      locale = LocaleResources.getSystemLocale();
    }
    String[] tzs = TimeZone.getAvailableIDs();
    for (String tz : tzs)
    {
      // Only IDs that this locale's time zone format can parse are kept. The others are dropped
      // and are traced only in a development environment.
      if (locale.m_tzFormat.parseTimeZone(null, tz, 0) == null)
      {
        if (SystemUtils.m_isDevelopmentEnvironment)
        {
          Report.trace("localization", null,
                       "apUnableToLookUpTimeZone",
                       new Object[] {tz});
        }
      } else
      {
        // Every kept row gets empty strings for the configuration and description columns.
        Vector v = new IdcVector();
        v.add(tz);
        v.add(""); // Configuration
        v.add(""); // Description
        timeZones.addRow(v);
      }
    }
    return timeZones;
  }

  public void prepareTimeZonesForDisplay(DataResultSet tz, 
                                         ExecutionContext context,
                                         int displayStyle)
  {
    // Remove time zones other than those with location, or 'UTC'
    FieldInfo nameField = new FieldInfo();
    tz.getFieldInfo("lcTimeZone", nameField);
    // The cursor moves on only when a row is kept, so no next() follows a delete. Example:
    // America/Chicago and UTC stay, while EST is removed.
    for (tz.first(); tz.isRowPresent(); )
    {
      String id = tz.getStringValue(nameField.m_index);
      if ((id.indexOf('/') == -1) && (!id.equals("UTC")))
      {
        tz.deleteCurrentRow();
      } else
      {
        tz.next();
      }
    }

    int rowCount = tz.getNumRows();
    // Each row is paired with its TimeZone so the comparator can order rows by zone. The sorted
    // Vectors are then written back by index.
    Object[][] zones = new Object[rowCount][];
    for (int i = 0; i < rowCount; i++)
    {
      Vector row = tz.getRowValues(i);
      String timeZoneName = (String) row.elementAt(nameField.m_index);
      TimeZone zone = LocaleResources.getTimeZone(timeZoneName, context);
      zones[i] = new Object[] {zone, row};
    }
    DefaultSharedLocalizationHandler handler = new 
      DefaultSharedLocalizationHandler();
    Sort.sort(zones, 0 , rowCount - 1, 
              handler.new TimeZoneComparator());
    for (int i = 0; i < rowCount; i++)
    {
      Vector row = (Vector) zones[i][1];
      tz.setRowValues(row, i);
    }

    // Add labels if they are not already added
    if (displayStyle > 0)
    {
      FieldInfo labelField = new FieldInfo();
      // The lcLabel column is added only when it is missing, so repeated calls reuse one column.
      if (!tz.getFieldInfo("lcLabel", labelField))
      {
        labelField.m_name = "lcLabel";
        List finfo = new ArrayList();
        finfo.add(labelField);
        tz.mergeFieldsWithFlags(finfo, 2);
      }

      try
      {
        // Labels come from whichever handler the factory creates, not necessarily the Oracle one.
        // A DataException silently stops labeling, and rows labeled before it keep their values.
        CommonLocalizationHandler clh = CommonLocalizationHandlerFactory
          .createInstance();

        for (tz.first(); tz.isRowPresent(); tz.next())
        {
          String id = tz.getStringValue(nameField.m_index);
          String label = clh.getTimeZoneDisplayName(id, displayStyle, context);
          tz.setCurrentValue(labelField.m_index, label);          
        }
      } catch (DataException ignored)
      {
      }
    }
  }

  /**
   * This allows us to see what version of this file is in the jar file
   */
  static public Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 123149 $";
  }
}
