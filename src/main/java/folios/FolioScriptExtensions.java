/*
 * Registers script functions that page templates call to load folio data into the request's
 * DataBinder as named result sets. The constructor fills three parallel tables that map each
 * function name to a row of integers. evaluateFunction reads that row to check the argument count,
 * convert arguments, pick the branch to run and choose the return type. Most branches draw on the
 * Service running the page: its workspace for queries, its cached "FolioObject" binder for node
 * data, or a temporary binder swap for a template search. mergeTemplateData and getTopicInfo
 * support the template branch by combining that search with the user's saved template list.
 */
package folios;

import zendatra.common.ExecutionContext;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ScriptExtensionsAdaptor;
import zendatra.common.ScriptInfo;
import zendatra.common.ScriptUtils;
import zendatra.common.ServiceException;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.PropParameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.serialize.DataBinderLocalizer;
import zendatra.server.PageMerger;
import zendatra.server.Service;
import zendatra.server.UserProfileEditor;
import zendatra.server.UserProfileManager;
import zendatra.server.script.ScriptExtensionUtils;
import zendatra.shared.AdditionalRenditions;
import zendatra.shared.SharedObjects;
import zendatra.shared.TopicInfo;
import zendatra.shared.UserData;

import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class FolioScriptExtensions extends ScriptExtensionsAdaptor
{
  public FolioScriptExtensions()
  {
    // No script variables are provided, only functions.
    m_variableTable = new String[] {
    };

    // Position in this array is the function's id, and it must match column 0 of the row at the
    // same position in m_functionDefinitionTable.
    m_functionTable = new String[] {
    //  0                      1                    2                 3
      "cpdLoadLinks",         "cpdLoadArchivedLinks",  "cpdLoadExtraFormFields",
      "cpdCreateGUIDSet",
        "cpdLoadNavSet",        "cpdLoadPropSet",    "cpdLoadRootPropSet",
        "cpdLoadRootNavSet",    "cpdLoadChildLinks", "cpdLoadTemplates",
        "cpdLoadRenditions"
    };

    // Each row is {switch case, required argument count, first argument type, second argument
    // type, return type}. A negative count skips the count check. A type of 0 converts the
    // argument to a string, 1 converts it to a long, and -1 leaves it unconverted. The last column
    // goes to computeReturnObject, so every function returns its boolean success flag.
    m_functionDefinitionTable = new int[][] {
    //  0                       1                     2             3             4
       {  0, 2, 0, 0, 1 },    { 1, 2, 0, 0, 1 },    { 2, 1, 0, -1, 1 },
       {  3, 2, 1, 0, 1 },
       {  4, 2, 0, 0, 1 },{ 5, 2, 0, 0, 1 },{ 6, 1, 0, -1, 1 },
       {  7, 1, 0, -1, 1 },{ 8, 2, 0, 0, 1 },{ 9, 1, 0, -1, 1 },
       {  10, 0, -1, -1, 1 }
    };
  }

  public boolean evaluateFunction( ScriptInfo info, Object[] args, ExecutionContext context )
  {
    // The row from m_functionDefinitionTable matched to the called function name.
    int[] config = (int[])info.m_entry;
    String function = info.m_key;

    DataBinder binder = ScriptExtensionUtils.getBinder( context );
    PageMerger pageMerger
       = ScriptExtensionUtils.getPageMerger( context );
    // Without a row, a binder to write into or a page merger, the call is reported as not handled.
    if( config == null || binder == null || pageMerger == null )
    {
      return false;
    }

    // Branches that query the database or read the folio cache need the Service, and they skip
    // that work when it is null.
    Service service = null;
    if( context instanceof Service )
    {
      service = (Service)context;
    }

    // Check number of args
    int nargs = args.length-1;
    // The args array has one extra slot at the end for the return value, so nargs counts only the
    // caller's arguments.
    int allowedParams = config[1];
    if( allowedParams >= 0 && allowedParams != nargs )
    {
      String msg = LocaleUtils.encodeMessage(
          "csScriptEvalNotEnoughArgs", null, function, ""+allowedParams );
      throw new IllegalArgumentException( msg );
    }

    // Get first argument ( possibly of type int or string )
    String sArg1 = null;
    String sArg2 = null;
    long lArg1 = 0;
    // Arguments are converted as the table says. For cpdCreateGUIDSet(5, "guids"), the row {3, 2,
    // 1, 0, 1} gives lArg1 = 5 and sArg2 = "guids". For cpdLoadLinks both arguments stay strings.
    if( nargs > 0 )
    {
      if( config[2] == 0 )
      {
        sArg1 = ScriptUtils.getDisplayString( args[0], context );
      }
      else if( config[2] == 1 )
      {
        lArg1 = ScriptUtils.getLongVal( args[0], context );
      }
    }
    if( nargs > 1 )
    {
      if( config[3] == 0 )
      {
        sArg2 = ScriptUtils.getDisplayString( args[1], context );
      }
    }

    // Interpret and execute function
    boolean bResult = false;
    int iResult = 0;
    double dResult = 0.0;
    Object oResult = null;
    // Cases 8, 1 and 0 share one body. They differ only in which named query runs and which binder
    // values feed it, and all then copy the rows into a result set named by the second argument.
    switch( config[0] )
    {
    case 8: // fall through
    case 1: // fall through
    case 0:
      {
        String docName = sArg1;
        String setName = sArg2;
        String targetQuery = null;
        boolean isLinkForDocName = false;
        // The query reads its parameters from the request binder, so the id or name is put there
        // as a local value before createResultSet runs.
        if( config[0] == 1 )
        {
          targetQuery = "QcpdArchivedLinksForID";
          binder.putLocal( "dID", docName );
        }
        else if( config[0] == 0 )
        {
          targetQuery = "QcpdLinksForDocName";
          binder.putLocal( "dDocName", docName );
          isLinkForDocName = true;
        }
        else if( config[0] == 8 && service != null )
        {
          // For child links the first argument is a parent revision id. That revision's name and
          // release state decide between the archived query and the folio query for a revision
          // type.
          Properties props = new Properties();
          props.put( "dID", docName );
          Workspace ws = service.getWorkspace();
          ResultSet rset = null;
          try
          {
            rset = ws.createResultSet( "QdocInfo", new PropParameters( props ) );
          }
          catch( DataException d )
          {
            SystemUtils.traceDumpException( "folios", "unable to find parent info",
                d );
            return false;
          }
          String pDocName = ResultSetUtils.getValue( rset, "dDocName" );
          String pRelState = ResultSetUtils.getValue( rset, "dReleaseState" );
          if( pDocName == null || pRelState == null)
          {
            return false;
          }
          boolean isArchive = ("YUIE").indexOf( pRelState ) < 0;
          if( isArchive )
          {
            targetQuery = "QcpdArchivedLinksForParentID";
          }
          else
          {
            targetQuery = "QcpdFolioLinksForRevType";
            binder.putLocal( "dRevisionType", ("YUI").indexOf( pRelState ) < 0 ? "Latest" : "LatestReleased" );
            binder.putLocal( "dCpdParentDocName", pDocName );
          }
        }

        if( service != null )
        {
          Workspace ws = service.getWorkspace();
          try
          {
            ResultSet rset = ws.createResultSet( targetQuery, binder );
            binder.attemptRawSynchronizeLocale( rset );
            //Make a copy so that we can modify the result set without
            // modifying the original in the cached query.
            DataResultSet drset = new DataResultSet();
            if( isLinkForDocName )
            {
              // Links looked up by document name are limited to FolioMembershipContentInfoSize
              // rows, or 100 when that setting is absent; the other queries copy every row.
              drset.copy( rset, SharedObjects.getEnvironmentInt( "FolioMembershipContentInfoSize", 100) );
            }
            else
            {
              drset.copy( rset );
            }
            binder.addResultSet( setName, drset );
          }
          catch( Exception e )
          {
            SystemUtils.traceDumpException( "folios",
                "loadCpdDocLinks: Unable to compute links", e );
          }
        }
        // True is returned even when the query failed and was only traced, or when no Service was
        // present.
        bResult = true;
        break;
      }
    case 2:
      {
        // Publishes the shared CpdExtraFormFields table under the name given by the only argument.
        String fieldSetName = sArg1;
        // Fetch from the shared tables
        DataResultSet drset
            = SharedObjects.getTable( "CpdExtraFormFields" );
        binder.addResultSet( fieldSetName, drset );
        bResult = true;
        break;
      }
    case 3:
      {
        // The first argument, converted to a long and cast to int, is the number of GUIDs to
        // generate; the set is stored under the second argument's name.
        DataResultSet drset = FolioDataHelper.generateGUIDSet( (int)lArg1 );
        binder.addResultSet( sArg2, drset );
        bResult = true;
        break;
      }
    case 4: // Loads the nav set of the given node
      bResult = false;
      if( service != null )
      {
        // A null set from the helper leaves bResult false, and nothing is added.
        DataBinder folioBinder = (DataBinder)service.getCachedObject( "FolioObject" );
        DataResultSet drset = FolioDataHelper.getNodeNavSetById( folioBinder, sArg1 );
        if ( drset != null )
        {
          // Rewinds the set to its first row so loops over it start at the beginning.
          drset.first();
          binder.addResultSet( sArg2, drset );
          bResult = true;
        }
      }
      break;
    case 5: // Loads the properties of the given node
      {
        bResult = false;
        if( service != null )
        {
          DataBinder tmpBinder = (DataBinder)service.getCachedObject( "FolioObject" );
          // Localizing works on a shallow copy rather than on the cached binder itself.
          DataBinder folioBinder = tmpBinder.createShallowCopy();
          DataBinderLocalizer localizer = new DataBinderLocalizer( folioBinder, context );
          localizer.localizeBinder( 1 );
          Map props = null;
          try
          {
            props = FolioDataHelper.getNodeProperties( folioBinder, sArg1 );
          }
          catch( DataException d )
          {
            SystemUtils.traceDumpException( "folios",
                "cpdLoadPropSet: Unable to load properties set", d );
          }

          // If the helper throws, the error is traced and props stays null, so the function
          // returns false.
          if( props != null )
          {
            //make a copy of retrieved properties (we
            // need a cached data result set)
            // and add it into provided local data
            DataResultSet drset = ResultSetUtils
                .createResultSetFromProperties( (Properties)props );
            binder.addResultSet( sArg2, drset );
            bResult = true;
          }
        }
      }
      break;
      case 6: // Command is assumed to return the root properties
      // The root's properties are the folio binder's local data, turned into a result set named by
      // the only argument.
      if( service != null )
      {
        bResult = false;
        DataBinder folioBinder = (DataBinder)service.getCachedObject( "FolioObject" );
        if( folioBinder != null )
        {
          //make a copy of retrieved properties (we
          // need a cached data result set)
          // and add it into provided local data
          DataResultSet drset = ResultSetUtils
              .createResultSetFromProperties( folioBinder.getLocalData() );
          binder.addResultSet( sArg1, drset );
          bResult = true;
        }
      }
      break;
    case 7:
      if( service != null )
      {
        DataBinder folioBinder = (DataBinder)service.getCachedObject( "FolioObject" );
        DataResultSet drset = FolioDataHelper.createDataResultSetFromNamedTable( "FOLIO_NAV_FIELDS" );
        // Builds a single row: column 0 holds the folio's RootNode value and column 1 holds the
        // type "node".
        Vector v = drset.createEmptyRow();
        v.setElementAt( folioBinder.getAllowMissing( "RootNode" ), 0 );
        v.setElementAt( "node", 1 );
        drset.addRow( v );
        binder.addResultSet( sArg1, drset );
        bResult = true;
      }
      break;
    case 9:
    {
      if (service != null)
      {
        // A separate binder carries the search parameters. The Service's own binder is swapped out
        // while createResultSetSQL runs, so the search reads its inputs from dsBinder and leaves
        // its result there under resultName.
        DataBinder dsBinder = new DataBinder();
        dsBinder.putLocal("resultName", sArg1);
        dsBinder.putLocal("dataSource", "Documents");
        try
        {
          //look for xcst format documents that are enabled as templates
          dsBinder.putLocal("whereClause", "dFormat='text/xcst' AND (xCpdIsTemplateEnabled IS NULL OR  xCpdIsTemplateEnabled<>0)");
          DataBinder tmpBinder = service.getBinder();
          service.setBinder(dsBinder);
          try
          {
            service.createResultSetSQL();
          }
          finally
          {
            service.setBinder(tmpBinder);
          }
        }
        catch(Exception s2)
        {
          SystemUtils.dumpException("folios", s2);
        }

        // A missing result, for example after a failed search, makes the function return false.
        DataResultSet templateSet = (DataResultSet)dsBinder.getResultSet(sArg1);
        if(templateSet == null)
        {
          return false;
        }
        // The user's pne_portal profile topic holds the saved "PneCpdTemplates" list, which may be
        // null; mergeTemplateData handles that case.
        TopicInfo topicInfo = getTopicInfo(context,"pne_portal");
        if (topicInfo == null)
        {
          return false;
        }
        DataBinder data = topicInfo.m_data;
        if (data == null)
        {
          return false;
        }
        DataResultSet oldPneSet = (DataResultSet)data.getResultSet("PneCpdTemplates");
        DataResultSet newPneSet = mergeTemplateData(oldPneSet, templateSet);
        try
        {
          // Sort the result set by title
          ResultSetUtils.sortResultSet(newPneSet, new String[]{"dDocTitle"});
        }
        catch(DataException e)
        {
          Report.trace("folios", "Failed to sort template set", e);
        }

        // A sort failure is only traced, and the merged set is published either way.
        binder.addResultSet(sArg1, newPneSet);
        bResult = true;
      }
      break;
    }
    case 10:
      // Takes no arguments and publishes under the fixed name AdditionalRenditions only when the
      // shared table exists.
      String renSetName = "AdditionalRenditions";
      AdditionalRenditions renSet = (AdditionalRenditions)SharedObjects.getTable( "AdditionalRenditions" );
      if( renSet != null )
      {
        binder.addResultSet( renSetName, renSet );
      }
      break;

    // An id with no case is reported as not handled.
    default: return false;
    }

    // The return value goes in the slot after the caller's arguments.
    args[nargs] = ScriptExtensionUtils.computeReturnObject( config[4],
        bResult, iResult, dResult, oResult );
    return true;
  }

  /**
   * Builds the template list shown to the user. Templates still found by the search keep their
   * saved position and values, saved templates no longer found are dropped, and new ones are
   * appended as enabled. For saved rows A, B, C and search results B, C, D, the result is B with
   * order 1, C with 2 and D with 3, because count advances for every saved row, dropped ones
   * included.
   */
  protected DataResultSet mergeTemplateData(DataResultSet pneSet, DataResultSet templateSet)
  {
    //compose a new result set
    String[] navColumns = new String[] {"cpdTemplateOrder", "cpdIsEnabled"};
    int navNum = navColumns.length;
    int colNum = templateSet.getNumFields();
    // Columns are the search's own fields followed by cpdTemplateOrder and cpdIsEnabled.
    String[] columns = new String[navNum + colNum];
    for(int i = 0; i < (colNum + navNum); i++)
    {
      if(i < colNum)
      {
        columns[i] = templateSet.getFieldName(i);
      }
      else
      {
        columns[i] = navColumns[i - colNum];
      }
    }

    DataResultSet newPneSet = new DataResultSet(columns);
    if(pneSet != null)
    {
      // The saved set is cloned before it is iterated, and any extra saved columns are merged into
      // the new set's fields. With no saved set, an empty set with the same columns is used, so
      // the first loop adds nothing.
      pneSet = pneSet.shallowClone();
      newPneSet.mergeFields(pneSet);
    }
    else
    {
      pneSet = new DataResultSet(columns);
    }
    try
    {
      // Both sets must have a dDocName column; otherwise a DataException ends the merge and the
      // rows added so far are returned.
      int index = ResultSetUtils.getIndexMustExist(pneSet, "dDocName");
      int tIndex = ResultSetUtils.getIndexMustExist(templateSet, "dDocName");
      int count = 0;
      DataBinder params = new DataBinder();
      //preserve prior assignments
      for(pneSet.first(); pneSet.isRowPresent(); pneSet.next())
      {
        String docName = pneSet.getStringValue(index);
        Vector row = templateSet.findRow(tIndex, docName);
        if(row != null)
        {
          // Values from the matching search row are merged with the saved row's values, and the
          // order is set to the saved row's position.
          Properties props = templateSet.getCurrentRowProps();
          Properties pneProps =  pneSet.getCurrentRowProps();
          DataBinder.mergeHashTables(pneProps, props);
          pneProps.put("cpdTemplateOrder", "" + count);
          params.setLocalData(pneProps);
          row = newPneSet.createRow(params);
          newPneSet.addRow(row);
          //delete any enabled that were preserved
          templateSet.deleteCurrentRow();
        }
        ++count;
      }

      //add any new ones
      for(templateSet.first(); templateSet.isRowPresent(); templateSet.next())
      {
        // Only search rows with no saved match remain here, because matched ones were deleted
        // above. Each is appended after all saved positions and marked enabled.
        params.setLocalData(templateSet.getCurrentRowProps());
        params.putLocal("cpdTemplateOrder", "" + count++);
        params.putLocal("cpdIsEnabled", "1");
        newPneSet.addRow(newPneSet.createRow(params));
      }
    }
    catch( DataException d )
    {
      SystemUtils.traceDumpException( "folios", "Error creating template list.", d );
    }
    return newPneSet;
  }

  /**
   * Looks up a user profile topic and caches it in the execution context under a key built from
   * the user name and the topic, so later calls with the same context skip the profile load.
   * Returns null when there is no UserData or when loading fails. Failures are not cached, so the
   * next call tries again.
   */
  protected TopicInfo getTopicInfo(ExecutionContext cxt, String topic)
  {
    TopicInfo topicInfo = null;
    UserData userData = (UserData)cxt.getCachedObject("UserData");
    if (userData != null)
    {
      String topicCacheKey = "UserProfileTopic-" + userData.m_name + ":" + topic;
      topicInfo = (TopicInfo)cxt.getCachedObject(topicCacheKey);
      if (topicInfo == null)
      {
        try
        {
          UserProfileManager manager = new UserProfileManager(userData, null, cxt);
          manager.init();
          UserProfileEditor upEditor = manager.getProfileEditor();
          topicInfo = upEditor.loadTopicInfo(topic);
          cxt.setCachedObject(topicCacheKey, topicInfo);
        }
        catch(ServiceException e)
        {
          SystemUtils.trace(null, "Unable to load topic info " + topic + " for user " + userData.m_name + ". " + e.getMessage());
        }
      }
    }
    return topicInfo;
  }

  /**
   * Returns a fixed release description string; the argument is not used.
   */
  public static Object idcVersionInfo (Object o)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 105127 $";
  }
}
