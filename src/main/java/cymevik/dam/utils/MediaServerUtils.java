/*
 * Holds process-wide media server data for conversions and picks a storage location for a file
 * extension. init must run first, since it creates the shared holders and reads the agent path
 * table. loadMediaServerData then fills a location map keyed by ID and a rule list sorted by rule
 * order, both read from the evaluator's conversion tables. getLocationID walks those rules to
 * choose a location ID, getMediaServerLocation returns the loaded settings for an ID, and
 * getPhysicalMediaPath resolves an ID's path by evaluating a script from the agent table.
 */
package cymevik.dam.utils;

import cymevik.convert.ConversionScriptEvaluator;
import cymevik.dam.data.FormatLocationRow;
import cymevik.dam.data.MediaServerLocation;

import zendatra.common.FileUtils;
import zendatra.common.IdcComparator;
import zendatra.common.Report;
import zendatra.common.Sort;
import zendatra.common.StringUtils;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.shared.SharedObjects;

import java.util.Hashtable;
import java.util.Vector;

public class MediaServerUtils
{
	
	/** 
	 * Mediaserver Data Mappings 
	 */

	public static Hashtable m_mediaServerLocations;
	/**
	 * Agent table searched by getPhysicalMediaPath: column 0 holds the location ID and column 1 a
	 * script that evaluates to the physical path.
	 */
	public static DataResultSet m_agentPhysicalPathMap;
	/**
	 * FormatLocationRow rules, kept sorted ascending by rule order so that the first match in
	 * getLocationID is the one with the lowest order.
	 */
	public static Vector m_idMap;

	// Services can use one or more mediaservers in their rules, so
	// this encapsulates access to all mediaserver data that the service needs

	protected static final String VIDEO_RENDITIONS_FILE = "videorenditions_options.hda";

	protected static final String VIDEO_MEDIA_SERVER_LOCATIONS_TABLE = "MediaServerLocations";
	
	/**
	 * Column order matters: loadMediaServerData reads these by position, using index 0 as the key
	 * and passing indexes 1 to 4 to MediaServerLocation.init in this order.
	 */
	protected static final String[] VIDEO_MEDIA_SERVER_COLUMS =
	{
		"mslLocationID",
		"mslRootPath",
		"mslUrlRoot", 
		"mslType", 
		"mslEnabled" 
	};

	protected static final String VIDEO_MEDIA_FORMAT_TO_LOCATIONS_MAP_TABLE = "FormatLocationIDMap";
	
	protected static final String[] VIDEO_MEDIA_FORMAT_TO_LOCATIONS_COLUMNS =
	{
		"flmFormat",
		"flmLocationID",
		"flmEnabled",
		"flmRuleOrder"
	};
	
	/**
	 * Create the mediaserver data holders and fetch the agent path map
	 */
	public static void	init()
	{
		m_mediaServerLocations = new Hashtable();
		m_agentPhysicalPathMap = SharedObjects.getTable("IbrMediaServerLocations");
		m_idMap = new Vector();
	}

			
	/**
	 * Load the data tables used to determine what
	 * mediaservers to use and how to use them.
	 */
	public static boolean loadMediaServerData(ConversionScriptEvaluator evaluator)
	{
		String[][] table = null;
		DataResultSet rs = null;
		try
		{
			rs = evaluator.getConversionDataTable("MediaServerLocations");
			table = ResultSetUtils.createStringTable( rs, VIDEO_MEDIA_SERVER_COLUMS);
			// Note [][0] is the LocationID which is the primary key.
			for (int i = 0; i < table.length; i++)
			{
				String id = table[i][0];
				// Rows with a null or empty ID are skipped, and a repeated ID replaces the earlier
				// entry because put overwrites by key.
				if (id != null && id.length() > 0)
				{
					MediaServerLocation msl = new MediaServerLocation();
					msl.init(id, table[i][1], table[i][2], table[i][3], table[i][4]);
					m_mediaServerLocations.put(id, msl);
				}
			}
			// Note [][0] is the format pattern to match
			rs = evaluator.getConversionDataTable("FormatLocationIDMap");
			table = ResultSetUtils.createStringTable( rs, VIDEO_MEDIA_FORMAT_TO_LOCATIONS_COLUMNS);
			for (int i = 0; i < table.length; i++)
			{
				String name = table[i][0];
				if (name != null && name.length() > 0)
				{
					FormatLocationRow flr = new FormatLocationRow();
					flr.init(
						table[i][0], table[i][1], table[i][2], table[i][3]);
					m_idMap.add(flr);
				}
			}

			// Sort the rules on their rule order.
			IdcComparator cmp = new IdcComparator()
			{
				public int compare(Object obj1, Object obj2)
				{
					FormatLocationRow rule1 = (FormatLocationRow)obj1;
					FormatLocationRow rule2 = (FormatLocationRow)obj2;
					if(rule1.m_ruleOrder > rule2.m_ruleOrder)
					{
						return 1;
					}
					else if(rule1.m_ruleOrder < rule2.m_ruleOrder)
					{
						return -1;
					}
					return 0;
				}
			};
			// Rules loaded with orders 3, 1, 2 end up in the order 1, 2, 3.
			Sort.sortVector(m_idMap,cmp);
			
		}
		catch (Exception badTables)
		{
			// Any failure returns false after tracing, but locations and rules read before the
			// failure stay in the shared holders.
			Report.trace("refinery",null,badTables);
			return false;
		}
		return true;
	}


	/**
	 * Look up location data for a specific location ID
	 */
	public static MediaServerLocation getMediaServerLocation(
		String locationID)
	{
		return (MediaServerLocation)m_mediaServerLocations.get(locationID);
	}

		
	/**
	 * Simple resolution of the physical path to a location, no other 
	 * knowledge required
	 */
	public static String getPhysicalMediaPath(
		String locationID, ConversionScriptEvaluator evaluator)
	{
		String path = null;

		// Null when no row has this ID in column 0 or when the script evaluates to null; otherwise
		// the evaluated path gets its slashes normalised.
		Vector ibrmslRow = m_agentPhysicalPathMap.findRow(0, locationID);
		if (ibrmslRow != null)
		{
			String pathScript = (String)ibrmslRow.elementAt(1);
			path = evaluator.evaluateScript(pathScript);
			if (path != null)
			{
				path = FileUtils.directorySlashes(path);
			}
		}
		
		return path;
	}


	/**
	 * Using the preference data, determine the best location
	 * based on the file extension.
	 */
	public static String getLocationID(
		String mediaExt, ConversionScriptEvaluator evaluator)
	{
		String serverLocationId = null;
		// Only the first enabled matching rule counts. For example, with enabled mp4 rules of
		// order 1 and 2, the order 1 rule's evaluated location ID is returned. The result is null
		// when nothing matches.
		for (int r = 0; r < m_idMap.size(); r++)
		{
			// For each rule, see if the format matches the media
			FormatLocationRow flr = (FormatLocationRow)m_idMap.elementAt(r);

			// Skip rules that are not enabled
			boolean isenabled
				= StringUtils.convertToBool(
					evaluator.evaluateScriptEx(flr.m_isEnabled, true), false);
			if (isenabled)
			{
				String format = flr.m_format;
				// A missing format is evaluated as an empty script rather than passing null to the
				// evaluator.
				if(format == null) format = "";
				String formatPattern = evaluator.evaluateScript(format);
				boolean matched = StringUtils.match(mediaExt, formatPattern, true);
				if (matched)
				{
					serverLocationId = evaluator.evaluateScript(flr.m_locationID);
					break;
				}		
			}
		}
		
		return serverLocationId;
	}

	public static Object idcVersionInfo(Object o)
	{
		return "releaseInfo=dev,"+
				 "releaseRevision=$Rev: 65901 $";
	}
}
