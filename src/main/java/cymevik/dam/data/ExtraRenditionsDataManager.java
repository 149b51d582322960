/*
 * Loads rendition settings into one DataBinder. It reads the custom extraRendition_definitions.hda
 * from the app data configuration/dam directory first, then fills in from the system tables listed
 * in DAMResourceTable. Each listed row is loaded by its flag: nameValues fills only local values
 * that are missing or empty, standardTable copies a system table unless a custom table of that
 * name exists, and mergeTable merges the custom rows into the system table on a named column. init
 * must run before the accessors, which read the binder directly; init also passes the local values
 * to the step's script evaluator.
 */
package cymevik.dam.data;

import cymevik.convert.engines.BaseCodeStep;

import zendatra.common.FileUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.resource.ResourceUtils;
import zendatra.server.DirectoryLocator;
import zendatra.shared.SharedObjects;
import zendatra.util.IdcMessageUtils;

import java.util.Hashtable;

/*
 *
 *  Will load 3 types of table sources into a single binder
 *    1. Merges a system table with a custom defined table on a column
 *    2. Uses a certain standard table name
 *    3. Loads from name value pairs - not null
 */

public class ExtraRenditionsDataManager    
{
  /**
   * Step whose script evaluator, result and log receive the loaded data and any failure.
   */
  protected BaseCodeStep m_step;
  protected DataBinder m_binder;
  protected Hashtable m_extraConversionsTable;  
  protected final String F_DATA_FILENAME = "extraRendition_definitions.hda";

  /**
   * Creates the manager for the given step; the data is loaded by init().
   */
  public ExtraRenditionsDataManager(BaseCodeStep step)
  {
    m_step = step;
    m_binder = null;
    m_extraConversionsTable = new Hashtable();
  }

  public boolean init()
  {
    try
    {
      buildExtraRenditionsBinder();
      // Local values go to the step's script evaluator only after the whole binder has been built.
      m_step.m_scriptEvaluator.mergerToBinder(m_binder.getLocalData());
    }
    catch(Exception badRead)
    {
      m_step.m_stepResult.forceFailure(IdcMessageUtils.lc("csCannotLoadImageDefinitionDataError", new Object[0]), badRead);
      Report.trace(null, null, badRead);
      // Clearing the binder makes isInited false and lets a later init rebuild from scratch,
      // because the build is skipped while m_binder is set.
      m_binder = null;
      return false;
    }
    return true;
  }

  public boolean isInited()
  {
    return m_binder != null;
  }

  public DataBinder getRenditionsData()
  {
    return m_binder;
  }

  public DataResultSet getConversionSetTable(String renditionSet)
  {
    // A rendition set not found in the binder is looked up as a shared table of the same name; the
    // result is null if neither exists.
    DataResultSet rs = (DataResultSet)m_binder.getResultSet(renditionSet);
    if(rs == null)
    {
       rs = SharedObjects.getTable(renditionSet);
    }
    return rs;
  }

 public String getData(String name)
 {
   return m_binder.getLocal(name);
 }

  public boolean getDataAsBool(String name, boolean defVal)
  {
    String str = m_binder.getLocal(name);
    // A missing value falls back to defVal through StringUtils.convertToBool.
    return StringUtils.convertToBool(str, defVal);
  }


  protected void buildExtraRenditionsBinder() throws ServiceException, DataException
  {
    if(m_binder == null)
      {
	DataResultSet tablesToLoad = SharedObjects.getTable("DAMResourceTable");
	int numrows = tablesToLoad.getNumRows();
	Report.trace("refinery", "There are " + numrows + " tables to load", null);

      // custom definitions are read first; system defaults fill in what is missing
      String dir = DirectoryLocator.getAppDataDirectory() + "configuration/dam/";
      m_binder = new DataBinder();
      // A checkFile result of 0 is taken to mean the file is present; otherwise the binder stays
      // empty and every default below is used.
      int checkFile = FileUtils.checkFile(dir + F_DATA_FILENAME,true, false);
      if (checkFile == 0)
	{
 	  m_binder = ResourceUtils.readDataBinder(dir, F_DATA_FILENAME);
	}
      else
	{
	  Report.trace("refinery","The file: " + dir + F_DATA_FILENAME + "; not loaded. Error code: " + checkFile, null);
	}
	
      tablesToLoad.first();
      while(tablesToLoad.isRowPresent())
	{
	  String srcTbl = tablesToLoad.getStringValueByName("imtlSrcTableName");
	  String destTbl = tablesToLoad.getStringValueByName("imtlDestTableName");
	  String loadType = tablesToLoad.getStringValueByName("imtlLoadFlags");
	  
	  DataResultSet systemTbl = SharedObjects.getTable(srcTbl);
	  
	  if(loadType.equals("nameValues"))
	    {
	      systemTbl.first();
	      while(systemTbl.isRowPresent())
		{
		  String name = systemTbl.getStringValueByName("imname");
		  String defaultVal = systemTbl.getStringValueByName("imvalue");
		  // Custom values win. Example: custom X=a with system X=b keeps a, while a custom X that
		  // is empty takes b.
		  String curVal = m_binder.getLocal(name);
		  if (curVal == null || curVal.length() == 0)
		    {
		      m_binder.putLocal(name, defaultVal);
		    }
		  systemTbl.next();
		}
	    }
	  else if(loadType.equals("standardTable"))
	    {
	      /*ResultSet*/ 
	      ResultSet customTbl = m_binder.getResultSet(destTbl);
	      // A custom table with the destination name replaces the system table entirely.
	      if(customTbl != null)
		{
		  Report.trace("refinery", "The table " + destTbl + " was custom defined, default table not loaded", null);
		}
	      else 
		{
		  if(systemTbl != null)
		    {
		      // copy the system table to the destination name
		      m_binder.addResultSet(destTbl, systemTbl); 
		    }
		  else
		    {
		      m_step.writeLogEntry(IdcMessageUtils.lc("csRenditionSetLoadMissingTableLogMsg", new Object[]{srcTbl, destTbl}));
		    }
		}
	    }
	  else if(loadType.startsWith("mergeTable"))
	    {
	      /*int */
	      int sepIndx = loadType.indexOf(",");
	      // The merge column follows the comma in the flag, so mergeTable,rendName merges on
	      // rendName.
	      String mergeCol = loadType.substring(sepIndx+1);
	      /*DataResultSet*/ 
	      DataResultSet customTbl = (DataResultSet)m_binder.getResultSet(destTbl);
	      if(customTbl != null)
		systemTbl.merge(mergeCol,customTbl,false);
	      // The merged system table is stored under the destination name and replaces the custom
	      // table in the binder.
	      m_binder.addResultSet(destTbl, systemTbl);
	    }

	  tablesToLoad.next();
	}
    }
  }

  public static Object idcVersionInfo(Object o)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 117682 $";
  }
}
