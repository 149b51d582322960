/*
 * Keeps a table of timed jobs in a data file under the app data directory, and mirrors each row
 * into the server's scheduler event table. Every public operation first reads the whole file with
 * loadEvents, which validates each row. It then changes the table in memory and writes it back
 * with saveEvents. saveEvents validates again and calls addIdcSystemEvents before writing, so the
 * scheduler table and the start and end hour environment values are refreshed before the file is
 * written. init must run first, because it sets m_eventDir and m_fieldDefaultMap, which loading,
 * default filling and saving all read. All state lives in static fields that every caller shares.
 */
package commonutils.scheduledtimeevents;

import zendatra.common.FileUtils;
import zendatra.common.LocaleResources;
import zendatra.common.NumberUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.PropParameters;
import zendatra.data.ResultSetUtils;
import zendatra.resource.ResourceUtils;
import zendatra.server.DirectoryLocator;
import zendatra.shared.SharedObjects;

import java.util.Properties;
import java.util.Vector;

/**
 * Utility class for managing scheduled time jobs.  The scheduled time
 * events are loaded from the event table and are used to generate new rows
 * in the system event table, m_eventsList.  Each row in the system events table
 * corresponds to a job that is run by the Scheduler.
 * The scheduled time events are stored in this component table, and
 * not in a system table.  Events and their hour values are cached on the
 * system in global Shared Objects.
 */
public class ScheduledTimeEvents
{
  /**
   * Set by init to the app data directory plus "scheduledtimeevents/". loadEvents and saveEvents
   * read and write m_eventFileName inside this directory.
   */
  public static String m_eventDir = null;
  public static String m_eventFileName = "events.hda";
  /**
   * Names the result set inside the data file. The service handler also uses it as the name under
   * which it returns events to the caller.
   */
  public static String m_eventTableName = "ScheduledTimeEvents";
  /**
   * Required schema. validateEvents rejects any table that lacks one of these columns, and
   * loadEvents builds an empty table from them when the file has none. The request-driven update
   * and add paths read one request key for each name, suffixed with that name.
   */
  public static String[] m_eventFields =
  {
    // The name of the time event
    "eventName",
    // The description shown in the GUI
    "eventCaption",
    // The number of interval values
    "interval",
    // The interval type of the number of interval values (hours or days)
    "intervalType",
    // The hour the event starts to run (0 - 23)
    "startHour",
    // The hour the event ends running (1 - 24)
    "endHour",
  };
  /**
   * Only these exact, case-sensitive strings pass validateEventIntervalType.
   */
  public static String[] m_intervalTypes =
  {
    "inHours",
    "inDays",
  };

  /**
   * Inclusive bounds checked by validateEventInterval and validateEventHour: interval 1..365,
   * start hour 0..23, end hour 1..24.
   */
  public static int MAX_INTERVAL = 365;
  public static int MIN_START_HOUR = 0;
  public static int MAX_START_HOUR = 23;
  public static int MIN_END_HOUR = 1;
  public static int MAX_END_HOUR = 24;

  /**
   * Maps each defaultable field to its default as text. init builds it and addEventDefaults reads
   * it, so addEventDefaults depends on init having run.
   */
  public static Properties m_fieldDefaultMap = null;

  /**
   * Defaults applied when a table lacks a column: once a day, starting at hour 0 and ending at
   * hour 2.
   */
  public static int DEFAULT_INTERVAL = 1;
  public static String DEFAULT_INTERVAL_TYPE = "inDays";
  public static int DEFAULT_START_HOUR = 0;
  public static int DEFAULT_END_HOUR = 2;

  /**
   * Initialize Scheduled Time Events component.
   * @throws DataException
   * @throws ServiceException
   */
  public static void init() throws DataException, ServiceException
  {
    // Set the directory where the Scheduled Time Events data file is stored
    m_eventDir = DirectoryLocator.getAppDataDirectory() + "scheduledtimeevents/";
    // If the directory does not exist, create one
    FileUtils.checkOrCreateDirectory(m_eventDir, 2);

    // Each init call builds a new map that replaces the previous one. The values are stored as
    // strings because table cells are text; for example, DEFAULT_INTERVAL 1 is stored as "1".
    m_fieldDefaultMap = new Properties();
    // The default interval value
    m_fieldDefaultMap.put("interval", "" + DEFAULT_INTERVAL);
    // The default interval value type
    m_fieldDefaultMap.put("intervalType", DEFAULT_INTERVAL_TYPE);
    // The default hour to start running the events
    m_fieldDefaultMap.put("startHour", "" + DEFAULT_START_HOUR);
    // The default hour to stop running the events
    m_fieldDefaultMap.put("endHour", "" + DEFAULT_END_HOUR);

    // Load the event table from the filesystem, which will validate all of
    // the events and create default values in the table as needed.
    DataResultSet drset = loadEvents();

    // Update the Content server system events table with the scheduled time
    // event values and cache the Content server events table.
    addIdcSystemEvents(drset);
  }

  /**
   * Get one or more scheduled time events.
   * @param eventNames a comma list of event names
   * @return a scheduled time events result set
   * @throws DataException
   * @throws ServiceException
   */
  public static DataResultSet getEvents(String eventNames) 
    throws DataException, ServiceException
  {
    // Splits the comma-separated list into separate names, for example "a,b" into [a, b], then
    // filters the table by them.
    Vector eventList = StringUtils.parseArrayEx(eventNames, ',', '^', true);
    return getEvents(eventList);
  }

  /**
   * Get one or more scheduled time events.
   * @param eventNameList a Vector of event names
   * @return a scheduled time events result set
   * @throws DataException
   * @throws ServiceException
   */
  public static DataResultSet getEvents(Vector eventNameList) 
    throws DataException, ServiceException
  {
    // Load the events from the filesystem
    DataResultSet drset = loadEvents();

    // The result starts with the loaded table's columns and no rows, so the caller gets an empty
    // table, not null, when no name matches.
    DataResultSet filteredSet = new DataResultSet();
    // Filtered set
    filteredSet.copyFieldInfo(drset);

    // Get name field index
    int nameIndex = ResultSetUtils.getIndexMustExist(drset, "eventName");

    // Rows come out in the order of the requested names. A name that is not found is skipped
    // without error, and a name listed twice is copied twice.
    int numEvents = eventNameList.size();
    for (int i = 0; i < numEvents; i++)
    {
      // Get event name
      String eventName = (String)eventNameList.elementAt(i);
      // Find event row
      if (drset.findRow(nameIndex, eventName) != null)
      {
        // Get its row values to add
        Vector rowValues = drset.getCurrentRowValues();
        // findRow leaves the cursor on the matched row, which is why getCurrentRowValues called
        // right after it returns that event's values.
        filteredSet.addRow(rowValues);
      }
    }
    return filteredSet;
  }

  /**
   * Get all scheduled time events.
   * @return a scheduled time events result set
   * @throws DataException
   * @throws ServiceException
   */
  public static DataResultSet getAllEvents() 
    throws DataException, ServiceException
  {
    // Load the events from the filesystem
    DataResultSet drset = loadEvents();
    // Returns the table just read and validated. Nothing is kept in memory between calls, so each
    // call reads the file again.
    return drset;
  }

  /**
   * Update scheduled time events.
   * @param updateSet an update scheduled time events result set
   * @throws DataException
   * @throws ServiceException
   */
  public static void updateEvents(DataResultSet updateSet) 
    throws DataException, ServiceException
  {
    // Get all current events
    DataResultSet drset = loadEvents();
    // Get name field index
    int nameIndex = ResultSetUtils.getIndexMustExist(drset, "eventName");

    // Add any default fields that are missing from the update set
    addEventDefaults(updateSet);
    // Validate the update set (throws an exception if any field is invalid)
    validateEvents(updateSet, false);

    // Loop through each row of the update set
    updateSet.first();
    // Defaults and validation were applied to updateSet before this loop, so one bad update row
    // aborts the call before anything is merged or saved. Each row is rebuilt against drset's
    // columns, which drops any extra columns in updateSet. A row with a new name is appended; a
    // row with an existing name replaces the old row as a whole.
    while (updateSet.isRowPresent())
    {
      // Get name from update set
      String eventName = ResultSetUtils.getValue(updateSet, "eventName");

      // Get row properties
      Properties rowProps = updateSet.getCurrentRowProps();
      // Initialize parameters for addRow with current properties
      PropParameters params = new PropParameters(rowProps);
      // Create row, which will match the original drset schema
      Vector rowValues = drset.createRow(params);

      // Update or add row
      if (drset.findRow(nameIndex, eventName) == null)
      {
        // Add row
        drset.addRow(rowValues);
      }
      else
      {
        // Update row
        int currentRow = drset.getCurrentRow();
        // findRow moved the cursor to the matching row, so getCurrentRow gives the index to
        // overwrite.
        drset.setRowValues(rowValues, currentRow);
      }
      updateSet.next();
    }

    // Save drset out to filesystem
    saveEvents(drset);
  }

  /**
   * Update scheduled time events.
   * By default the time event template attributes are prefixed with:
   *  update:eventXXX:startHour
   * @param props request properties
   * @throws DataException
   * @throws ServiceException
   */
  public static void updateEvents(Properties props) 
    throws DataException, ServiceException
  {
    // Get all current events
    DataResultSet drset = loadEvents();

    // Process events that should be updated
    processUpdateEvents(drset, props);

    // Process events that should be added
    processAddEvents(drset, props);

    // Save drset out to filesystem
    saveEvents(drset);
  }

  /**
   * Delete a scheduled time event.
   * @param eventName the name of the event to delete
   * @throws DataException
   * @throws ServiceException
   */
  public static void deleteEvent(String eventName) 
    throws DataException, ServiceException
  {
    // A null name returns without touching the file. A name that is not found still causes a save,
    // which rewrites the file and refreshes the scheduler table.
    if (eventName == null) return;

    // Get all current events
    DataResultSet drset = loadEvents();
    // Get name field index
    int nameIndex = ResultSetUtils.getIndexMustExist(drset, "eventName");

    if (drset.findRow(nameIndex, eventName) != null)
    {
      // Delete event row
      drset.deleteCurrentRow();
    }
    // Save drset out to filesystem
    saveEvents(drset);
  }

  /**
   * Delete one or more scheduled time events.
   * @param eventNames the names of the events to delete, separated by commas.
   * @throws DataException
   * @throws ServiceException
   */
  public static void deleteEvents(String eventNames) 
    throws DataException, ServiceException
  {
    // A null list returns without loading or saving, as in deleteEvent.
    if (eventNames == null) return;

    // Get all current events
    DataResultSet drset = loadEvents();
    // Get name field index
    int nameIndex = ResultSetUtils.getIndexMustExist(drset, "eventName");

    // Separate the list of names so they can be deleted
    Vector eventNameList = StringUtils.parseArrayEx(eventNames, ',', '^', true);
    // Each name is looked up in the table as it stands after earlier deletions. Missing names are
    // ignored, and the file is saved once at the end.
    int numEvents = eventNameList.size();
    for (int i = 0; i < numEvents; i++)
    {
      // Get the current event name to delete
      String curEventName = (String)eventNameList.elementAt(i);

      if (drset.findRow(nameIndex, curEventName) != null)
      {
        // Delete event row
        drset.deleteCurrentRow();
      }
    }
    // Save drset out to filesystem
    saveEvents(drset);
  }

  /**
   * Load scheduled time events from the filesystem.
   * @return a scheduled time events result set
   * @throws DataException
   * @throws ServiceException
   */
  public static DataResultSet loadEvents() 
    throws DataException, ServiceException
  {
    // If the eventDir does not exist, create it
    FileUtils.checkOrCreateDirectory(m_eventDir, 2);

    // Setup DataBinder to load from file system
    DataBinder binder = new DataBinder();
    // The false flag makes this call read the file, while saveEvents passes true to write it.
    ResourceUtils.serializeDataBinder(m_eventDir, m_eventFileName, binder, false, false);

    // Get the event result set
    DataResultSet drset =
      (DataResultSet)binder.getResultSet(m_eventTableName);

    // First run: the file holds no table yet, so an empty table with the full schema is used, and
    // validation passes with zero rows.
    if (drset == null)
    {
      // If no schema is defined (the first time), create a default result set
      drset = new DataResultSet(m_eventFields);
    }

    // Add any default fields that are missing from the loaded table
    addEventDefaults(drset);

    // Validate loaded events (make sure everything is correct)
    validateEvents(drset, true);

    // With isLoad true, validateEvents turns any bad row into a ServiceException. One invalid row
    // in the file therefore makes every operation built on loadEvents fail. Validation may also
    // have filled empty captions with the event name in this in-memory copy.
    return drset;
  }

  /**
   * Save scheduled time events to the filesystem.
   * @param drset the scheduled time events result set
   * @throws DataException
   * @throws ServiceException
   */
  public static void saveEvents(DataResultSet drset) 
    throws DataException, ServiceException
  {
    // Validate events before they are saved
    validateEvents(drset, false);

    // Update the Content server system events table with the scheduled time
    // event values and cache the Content server events table.
    addIdcSystemEvents(drset);

    // The eventDir should already exist
    //   but just to be sure check or create it
    FileUtils.checkOrCreateDirectory(m_eventDir, 2);

    // For the DataBinder to write out to the file system
    DataBinder binder = new DataBinder();
    // Add the result set to the DataBinder
    binder.addResultSet(m_eventTableName, drset);

    // Write the DataBinder out to file system
    ResourceUtils.serializeDataBinder(m_eventDir, m_eventFileName, binder, true, false);
  }

  /**
   * Add the default field value to a table.
   * @param drset the scheduled time events result set
   * @throws DataException
   */
  public static void addEventDefaults(DataResultSet drset) 
    throws DataException
  {
    // Only these four columns get defaults. eventName and eventCaption have none, so a table that
    // lacks them still fails validation later.
    String[] fields = {"interval", "intervalType", "startHour", "endHour"};
    
    // Loop through each field and make sure it exists in the table
    int numFields = fields.length;
    // appendList collects the new column definitions, and appendMap marks their names so the fill
    // loop below knows which columns to set.
    Vector appendList = new Vector();
    Properties appendMap = new Properties();
    for (int i = 0; i < numFields; i++)
    {
      // Get the current field name
      String fieldName = fields[i];
      // Create a fieldInfo value
      FieldInfo fi = new FieldInfo();
      // getFieldInfo returns false when the column is absent, and only then is a definition
      // queued. A column that already exists keeps its values, even empty ones.
      if (!drset.getFieldInfo(fieldName, fi))
      {
        fi.m_name = fieldName;
        // Use the same field type (6) for all of the default fields
        fi.m_type = 6;
        // Add default field
        appendList.addElement(fi);
        appendMap.put(fieldName, "1");
      }
    }
    // Add default fields to result set
    drset.mergeFieldsWithFlags(appendList, 0);
    // Checked after the merge call: when no column was added, the existing rows are left
    // untouched.
    if (appendList.size() == 0) return;

    // Fields added, so insert the default values
    numFields = drset.getNumFields();

    // Every row gets the defaults in the new columns. For example, a table with only eventName and
    // eventCaption ends up with interval 1, intervalType inDays, startHour 0 and endHour 2 in each
    // row.
    drset.first();
    while (drset.isRowPresent())
    {
      for (int i = 0; i < numFields; i++)
      {
        // Get the field name
        String fieldName = drset.getFieldName(i);
        // If the field name is in the added field list, set the default value
        if (appendMap.getProperty(fieldName) != null)
        {
          // Get the default value
          String fieldValue = m_fieldDefaultMap.getProperty(fieldName);
          // Set the current value to the default value
          drset.setCurrentValue(i, fieldValue);
        }
      }
      // Go to next row
      drset.next();
    }
  }

  /**
   * Validate each row in the scheduled time events table.
   * @param drset the scheduled time events result set
   * @param isLoad should be set to true when the values are being
   * loaded from disk
   * @throws DataException
   * @throws ServiceException
   */
  public static void validateEvents(DataResultSet drset, boolean isLoad)
    throws DataException, ServiceException
  {
    // Setup default error message
    String errorMsg = null;

    // Any exception from the checks below, including exceptions from the library calls, is caught
    // and rethrown as a single type chosen by isLoad. Only its message is kept.
    try
    {
      // Make sure all of the fields exist
      int numFields = m_eventFields.length;
      // Checks that every schema column exists before any row is read, so the value reads below
      // can rely on the columns.
      for (int i = 0; i < numFields; i++)
      {
        String fieldName = m_eventFields[i];
        ResultSetUtils.getIndexMustExist(drset, fieldName);
      }

      // Row numbers start at 1 for the error message, and the first failing row stops validation.
      int rowNumber = 1;
      // The cursor is moved here, so a caller must call first() again before reading drset. The
      // caption check below also writes into the current row.
      drset.first();
      while (drset.isRowPresent())
      {
        // Get values
        String eventName = ResultSetUtils.getValue(drset, "eventName");
        String eventCaption = ResultSetUtils.getValue(drset, "eventCaption");
        String interval = ResultSetUtils.getValue(drset, "interval");
        String intervalType = ResultSetUtils.getValue(drset, "intervalType");
        String startHour = ResultSetUtils.getValue(drset, "startHour");
        String endHour = ResultSetUtils.getValue(drset, "endHour");

        // Validate event name
        validateEventName(eventName, rowNumber);

        // Validate caption (may be updated)
        validateEventCaption(drset, eventName, eventCaption);

        // Validate interval
        validateEventInterval(eventName, interval);

        // Validate intervalType
        validateEventIntervalType(eventName, intervalType);

        // Validate startHour
        validateEventHour(eventName, startHour, true);
        
        // Validate endHour
        validateEventHour(eventName, endHour, false);

        // Move to next row
        rowNumber++;
        drset.next();
      }
    }
    catch (Exception e)
    {
      errorMsg = e.getMessage();
      // On load, the message is localized, prefixed and raised as a ServiceException. On save or
      // update, it stays a DataException with the raw message.
      if (isLoad)
      {
        errorMsg = LocaleResources.localizeMessage(errorMsg, null);
        errorMsg = "The scheduled time events could not be loaded.  "
          + errorMsg;
        throw new ServiceException(errorMsg);
      }
      else
      {
        throw new DataException(errorMsg);
      }
    }
  }

  /**
   * Validate the event name.
   * @param eventName the name of the scheduled time event
   * @param rowNumber the row number of the scheduled time event
   * @throws DataException
   */
  public static void validateEventName(String eventName, int rowNumber)
    throws DataException
  {
    // Make sure event name is not missing
    if (eventName.length() == 0)
    {
      // Only an empty name fails. The row number locates it; for example, a failure on the third
      // row reads "row 3".
      String errorMsg = "The event name is missing in row " + rowNumber + ".";
      throw new DataException(errorMsg);
    }
  }

  /**
   * Validate the event caption.
   * @param drset the scheduled time events result set
   * @param eventName the name of the scheduled time event
   * @param eventCaption the description of the scheduled time event
   * @throws DataException
   */
  public static void validateEventCaption(DataResultSet drset, String eventName, String eventCaption)
    throws DataException
  {
    // Make sure the event caption is not missing
    if (eventCaption.trim().equals(""))
    {
      // Missing event caption, so use the event name as the caption
      eventCaption = eventName;

      // Get current row value of event caption
      int captionIndex = ResultSetUtils.getIndexMustExist(drset, "eventCaption");

      // Set the event caption, since the original value did not exist
      drset.setCurrentValue(captionIndex, eventCaption);
    }
  }

  /**
   * Validate the event interval.
   * @param eventName the name of the scheduled time event
   * @param intervalStr the number of hours/days between each execution
   * @throws DataException
   */
  public static void validateEventInterval(String eventName, String intervalStr)
    throws DataException
  {
    // Make sure interval value is greater than zero and at most MAX_INTERVAL
    int interval = NumberUtils.parseInteger(intervalStr, 0);
    // Text that cannot be parsed becomes 0 and fails like zero: "0", "abc" and "366" are rejected,
    // while "365" passes. The message repeats the original text.
    if (interval <= 0 || interval > MAX_INTERVAL)
    {
      String errorMsg = "The event '" + eventName + "' has an invalid interval value ("
          + intervalStr + ").";
      throw new DataException(errorMsg);
    }
  }

  /**
   * Validate the event intervalType.
   * @param eventName the name of the scheduled time event
   * @param intervalType the interval type (inHours or inDays)
   * @throws DataException
   */
  public static void validateEventIntervalType(String eventName, String intervalType)
    throws DataException
  {
    // Make sure the event intervalType is valid
    boolean isValid = false;
    int numValidTypes = m_intervalTypes.length;
    for (int i = 0; i < numValidTypes; i++)
    {
      // Exact, case-sensitive match, so "InDays" or " inDays" fails.
      if (intervalType.equals(m_intervalTypes[i]))
      {
        isValid = true;
        break;
      }
    }

    if (!isValid)
    {
      String errorMsg = "The event '" + eventName + "' has an invalid interval type value ("
          + intervalType + ").";
      throw new DataException(errorMsg);
    }
  }

  /**
   * Validate the event hour.
   * @param eventName the name of the scheduled time event
   * @param hourStr the hour the event should start or end running
   * @param isStartHour set to true if hourStr is a start hour
   * @throws DataException
   */
  public static void validateEventHour(String eventName, String hourStr, boolean isStartHour)
    throws DataException
  {
    // Get hour limits
    int minHour = isStartHour ? MIN_START_HOUR : MIN_END_HOUR;
    // Start hours allow 0..23 and end hours allow 1..24, so 24 passes only as an end hour and 0
    // passes only as a start hour.
    int maxHour = isStartHour ? MAX_START_HOUR : MAX_END_HOUR;
    // Get the hour field name
    String hourField = (isStartHour) ? "start hour" : "end hour";

    // Text that cannot be parsed becomes -1, which is below both minimums, so it always fails. The
    // message then shows the parsed number rather than the raw text.
    int hour = NumberUtils.parseInteger(hourStr, -1);
    if (hour < minHour || hour > maxHour)
    {
      String errorMsg = "The event '" + eventName + "' has an invalid " 
        + hourField + " value (" + hour + ").";
      throw new DataException(errorMsg);
    }
  }

  /**
   * Validate the event hour range.
   * @param eventName the name of the scheduled time event
   * @param startHourStr the hour the event should start running
   * @param endHourStr the hour the event should end running
   * @throws DataException
   */
  public static void validateEventHourRange(String eventName, 
    String startHourStr, String endHourStr)
    throws DataException
  {
    // Values that cannot be parsed count as 0.
    int startHour = NumberUtils.parseInteger(startHourStr, 0);
    int endHour = NumberUtils.parseInteger(endHourStr, 0);
    // Equal hours fail too, because the range must strictly increase. For example, start 14 and
    // end 2 fail and are reported as "2 PM - 2 AM".
    if (startHour >= endHour)
    {
      // Convert start hour from 0..23 to 1..12 and a AM/PM string
      String[] startHourValues = ScheduledTimeEventsUtils.getHourValues(startHour);
      // Convert end hour from 0..23 to 1..12 and a AM/PM string
      String[] endHourValues = ScheduledTimeEventsUtils.getHourValues(endHour);

      String errorMsg = "The event '" + eventName + "' has an invalid hour range '"
          + startHourValues[0] + " " + startHourValues[1]
          + " - " + endHourValues[0] + " " + endHourValues[1] + "'.";
      throw new DataException(errorMsg);
    }
  }

  /**
   * Process update scheduled time events request parameters.
   * This parses out the request attributes and applies them to the
   * existing rows of the result set.
   * @param drset the original scheduled time events result set
   * @param props request properties
   * @throws DataException
   */
  public static void processUpdateEvents(DataResultSet drset, Properties props) 
    throws DataException
  {
    // Get the total number of update event requests
    int numEvents = NumberUtils.parseInteger(props.getProperty("numUpdateScheduledEvents"), 0);

    // Get name field index
    int nameIndex = ResultSetUtils.getIndexMustExist(drset, "eventName");

    // Get the number of valid event fields
    int numFields = m_eventFields.length;

    // Initialize parameters for createRow
    PropParameters params = new PropParameters(null);

    // Update each requested event in the result set
    // Use the event field names as attribute suffix
    for (int i = 1; i <= numEvents; i++)
    {
      // Construct the event request prefix
      String prefix = "update:event" + i;
      
      // Get event name
      String eventNameKey = prefix + ":eventName";
      // Request keys follow update:event<i>:<field>, counted from 1 to numUpdateScheduledEvents.
      // For example, update:event2:startHour sets the start hour of the second event being
      // updated.
      String eventName = props.getProperty(eventNameKey);

      // Validate event name (make sure it exists)
      if (drset.findRow(nameIndex, eventName) == null)
      {
        // An unknown name aborts the whole request. Nothing is saved, because updateEvents saves
        // only after both process steps return.
        String errorMsg = "The scheduled time event '" + eventName + "' does not exist.";
        throw new DataException(errorMsg);
      }

      // Get the original row properties
      Properties oldProps = drset.getCurrentRowProps();
      // Use the original values as the default value
      Properties updateProps = new Properties(oldProps);

      // Update field values
      for (int j = 0; j < numFields; j++)
      {
        // Get the field name
        String fieldName = m_eventFields[j];
        // Construct the field attribute name
        String fieldKey = prefix + ":" + fieldName;
        // Get the field value
        String fieldValue = props.getProperty(fieldKey);
        // If the request has a value, use this update value
        if (fieldValue != null)
        {
          // Fields the request omits fall back to the old row through the Properties defaults
          // built above, so only the fields given change. A value given as an empty string still
          // overwrites the old value.
          updateProps.put(fieldName, fieldValue);
        }
      }

      // Initialize parameters for createRow with current properties
      params.m_properties = updateProps;
      // Create row, which will match the original drset schema
      Vector rowValues = drset.createRow(params);
      // Update existing row
      int currentRow = drset.getCurrentRow();
      // Overwrites the row where findRow left the cursor. No validation happens here; it runs
      // later in saveEvents.
      drset.setRowValues(rowValues, currentRow);
    }
  }

  /**
   * Process add scheduled time events request parameters.
   * This parses out the request attributes and adds them as new rows
   * to the result set.
   * @param drset the original scheduled time events result set
   * @param props request properties
   * @throws DataException
   */
  public static void processAddEvents(DataResultSet drset, Properties props) 
    throws DataException
  {
    // Get the total number of add event requests
    int numEvents = NumberUtils.parseInteger(props.getProperty("numAddScheduledEvents"), 0);

    // Get name field index
    int nameIndex = ResultSetUtils.getIndexMustExist(drset, "eventName");

    // Get the number of valid event fields
    int numFields = m_eventFields.length;

    // Initialize parameters for createRow
    PropParameters params = new PropParameters(null);

    // Add each requested event to the result set
    // Use the event field names as attribute suffix
    for (int i = 1; i <= numEvents; i++)
    {
      // Get event name
      String eventName = props.getProperty("eventName" + i);
      // If this is for the first event and the attribute does not contain a
      // suffix, then use this as the event name
      if (eventName == null && i == 1)
      {
        // Only the first added event may use the unsuffixed eventName key. For example, with
        // numAddScheduledEvents 1, eventName=job works the same as eventName1=job.
        eventName = props.getProperty("eventName");
      }
      // A missing name is left empty so that validation reports it
      if (eventName == null)
      {
        eventName = "";
      }

      // Get event caption
      String eventCaption = props.getProperty("eventCaption" + i);
      // If the event caption is not set, then fall back to the unsuffixed caption
      if (eventCaption == null || eventCaption.length() == 0)
      {
        // Use the caption attribute that does not contain a suffix
        eventCaption = props.getProperty("eventCaption");
        // If that caption does not exist either, use the
        // event name as the caption
        if (eventCaption == null)
        {
          // Captions are looked up in this order: eventCaption<i>, then eventCaption, then the
          // event name. The unsuffixed caption is reused for every added event that has no caption
          // of its own. If the unsuffixed caption is empty, the caption stays empty until
          // validation replaces it with the name.
          eventCaption = eventName;
        }
      }

      // Construct the event request prefix
      String prefix = "add:event" + i;

      // Validate event name (make sure it does not exist)
      if (drset.findRow(nameIndex, eventName) != null)
      {
        // A duplicate name stops the request, whether the name is already in the file or was added
        // earlier in this same request, and nothing is saved.
        String errorMsg = "The scheduled time event '" + eventName + "' already exists.";
        throw new DataException(errorMsg);
      }

      // Initialize Properties for the new event
      Properties addProps = new Properties();
      // Add event name
      addProps.put("eventName", eventName);
      // Add event caption
      addProps.put("eventCaption", eventCaption);

      // Add any field values given in the request
      for (int j = 0; j < numFields; j++)
      {
        // Get the field name
        String fieldName = m_eventFields[j];
        // Construct the field attribute name
        String fieldKey = prefix + ":" + fieldName;
        // Get the field value
        String fieldValue = props.getProperty(fieldKey);
        // If the request has a value, use this value
        if (fieldValue != null)
        {
          // Field keys follow add:event<i>:<field>. An add:event<i>:eventName or
          // add:event<i>:eventCaption key overrides the values set above.
          addProps.put(fieldName, fieldValue);
        }
      }

      // Initialize parameters for createRow with current properties
      params.m_properties = addProps;
      // Create row, which contains event values
      Vector rowValues = drset.createRow(params);
      // Add new event row
      drset.addRow(rowValues);
    }
  }

  /**
   * For each event in a table, add a corresponding Content server system event
   * into the IdcScheduledSystemEvents table.
   *
   * Note that the allowEventScript value is the same for all
   * of the events.
   * @param drset the scheduled time events result set
   * @throws DataException
   */
  public static void addIdcSystemEvents(DataResultSet drset) 
    throws DataException
  {
    DataResultSet systemEventSet = null;
    boolean isRecacheEvents = false;

    // Attempt to get the cached ScheduledSystemEvents object
    Object obj = SharedObjects.getObject("globalObjects", "ScheduledSystemEvents");
    // The cached scheduler object decides where the table comes from. With no object cached, the
    // shared IdcScheduledSystemEvents table is edited and stored back at the end. With a
    // CustomScheduledSystemEvents object, its own event list is edited in place. Any other type is
    // rejected before any change is made.
    if (obj == null)
    {
      // If this cached object does not exist, then manually retrieve and 
      // recache the scheduler events table
      systemEventSet = SharedObjects.getTable("IdcScheduledSystemEvents");
      isRecacheEvents = true;
    }
    else if (obj instanceof CustomScheduledSystemEvents)
    {
      // If this cached object exists, then get the m_eventsList directly
      CustomScheduledSystemEvents sse = (CustomScheduledSystemEvents)obj;
      systemEventSet = sse.getSystemEventList();
    }
    else
    {
      // If this cached object exists, but is not CustomScheduledSystemEvents,
      // then return an error.
      String errorMsg = "The ScheduledSystemEvents alias is not valid.";
      throw new DataException(errorMsg);
    }

    // Remove any existing rows that have the key:
    //   <$include scheduled_time_events_allow_script$>
    systemEventSet.first();
    while (systemEventSet.isRowPresent())
    {
      // Get the allowEventScript value
      String allowEventScript = ResultSetUtils.getValue(systemEventSet, "allowEventScript");
      // Every row this method adds carries this marker script. Removing all marked rows first
      // therefore drops scheduler entries for events since deleted from the file, before the
      // current events are added again.
      if (allowEventScript.equals("<$include scheduled_time_events_allow_script$>"))
      {
        // Delete the current row
        systemEventSet.deleteCurrentRow();
      }
      else
      {
        // Move to the next row
        systemEventSet.next();
      }
    }

    // Get the Action/Event field index
    int actionIndex = ResultSetUtils.getIndexMustExist(systemEventSet, "action");

    // Initialize parameters for createRow
    PropParameters params = new PropParameters(null);

    // Each event becomes one scheduler row keyed by its name in the action column. The hours are
    // not stored in that row; they go to the environment below.
    drset.first();
    while (drset.isRowPresent())
    {
      // Get the event attributes (all fields are required)
      String eventName = ResultSetUtils.getValue(drset, "eventName");
      String interval = ResultSetUtils.getValue(drset, "interval");
      String intervalType = ResultSetUtils.getValue(drset, "intervalType");
      String startHour = ResultSetUtils.getValue(drset, "startHour");
      String endHour = ResultSetUtils.getValue(drset, "endHour");

      // For example, an event job with interval 2 and intervalType inHours becomes a row with
      // action job, intervalType inHours, defaultInterval 2 and eventCategory ScheduledWork.
      Properties props = new Properties();
      // The event name to run
      props.put("action", eventName);
      // The lookup key (optional)
      props.put("configIntervalKey", "");
      // key to check to see if the event should run
      props.put("allowEventScript", "<$include scheduled_time_events_allow_script$>");
      // interval type
      props.put("intervalType", intervalType);
      // the default interval value
      props.put("defaultInterval", "" + interval);
      // Set to ScheduledWork
      props.put("eventCategory", "ScheduledWork");

      // Initialize parameters for createRow with current properties
      params.m_properties = props;
      // Create row, which contains event values
      Vector row = systemEventSet.createRow(params);

      // Update or add row
      if (systemEventSet.findRow(actionIndex, eventName) == null)
      {
        // Add row
        systemEventSet.addRow(row);
      }
      else
      {
        // Update row
        int currentRow = systemEventSet.getCurrentRow();
        // Marked rows were all deleted above, so a match here is an unmarked scheduler row that
        // shares the event name, or a row added earlier in this loop for the same name. Either
        // way, it is overwritten.
        systemEventSet.setRowValues(row, currentRow);
      }

      // Put the start hour attribute into the environment.
      String startHourKey = eventName + "_StartHour";
      // Start and end hours are published as <name>_StartHour and <name>_EndHour, for example
      // job_StartHour=0. This method does not remove the values of deleted events.
      SharedObjects.putEnvironmentValue(startHourKey, "" + startHour);

      // Put the end hour attribute into the environment.
      String endHourKey = eventName + "_EndHour";
      SharedObjects.putEnvironmentValue(endHourKey, "" + endHour);

      // Move to next row
      drset.next();
    }

    // Only a table fetched from SharedObjects is stored back. In the cached-object branch, the
    // edits already went into the object's own list.
    if (isRecacheEvents)
    {
      // Put the IdcScheduledSystemEvents table back into SharedObjects
      SharedObjects.putTable("IdcScheduledSystemEvents", systemEventSet);
    }
  }

  /**
   * Return version information for Scheduled Time Events component.
   * @param obj
   * @return version information
   */
  public static Object idcVersionInfo(Object obj)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 89550 $";
  }
}
