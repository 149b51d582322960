/*
 * Service handler methods for managing external sources. removeSources deletes each
 * comma-separated source name from the stored ExternalSource table and its per-source result sets,
 * then saves the data binder and republishes the shared table. It can also drop the source's
 * database tables, and it deletes the scheduled task, history, folder, freeze and optional
 * related-content rows tied to the source. loadRemoveableExternalSourceNameToOptionList builds an
 * option list of every source except the default Physical one.
 */
package lorladex;

import commonutils.cache.CUTimedSharedObjects;

import zendatra.common.LocaleResources;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.PropParameters;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.ServiceHandler;
import zendatra.server.SubjectManager;
import zendatra.shared.SharedObjects;

import java.util.Properties;
import java.util.Vector;

public class ErmSourceMgmtHandler extends ServiceHandler
{
	public void removeSources() throws ServiceException, DataException
	{
		// Dropping the source tables is opt-in; a missing or unparsable flag keeps them.
		boolean deleteTables = StringUtils.convertToBool(m_binder.getLocal("deleteSourceTables"), false);
		String extSources = m_binder.getLocal("dSources");
		if(extSources == null || extSources.length() == 0) throw new ServiceException("csSpecifySourceName");
		DataBinder db = ErmHandler.loadExternalDataBinder();
		DataResultSet externalSourceRS = (DataResultSet)db.getResultSet("ExternalSource");
		// Example: "SrcA,SrcB" removes SrcA completely, including saving and republishing, before
		// SrcB is checked, so an error on SrcB leaves SrcA already removed.
		String extSourceNames[] = extSources.split(",");
		for(int i = 0; i < extSourceNames.length; i++)
		{
			String extSourceName = extSourceNames[i];
			// The default source is refused before name validation, in any letter case.
			if(extSourceName.equalsIgnoreCase("Physical")) throw new ServiceException("csCannotDeleteDefaultSource");
			AdapterUtils.validateExternalSourceName(extSourceName);
			
			// The getValue and deleteCurrentRow calls below act on the result set's current row,
			// so they depend on this lookup leaving it on the matched source.
			Vector sourceRow = AdapterUtils.findRowFromDataResultSet(externalSourceRS, AdapterConstants.m_externalSourceColumnInfo[0], extSourceName);
			if(sourceRow == null) throw new ServiceException(LocaleResources.getString("csErmExternalSourceNotExist", null, extSourceName));
			String tableName = ResultSetUtils.getValue(externalSourceRS, "tableName");
			// An empty tableName ends the whole method without removing this source or handling
			// any later names.
			if(tableName == null || tableName.length() == 0) return;
			externalSourceRS.deleteCurrentRow();
			db.removeResultSet(extSourceName + "Map");
			db.removeResultSet(extSourceName + "CustomMetaDefinition");
			ErmHandler.saveExternalDataBinder(db);
			SharedObjects.putTable("ExternalSource", externalSourceRS);
			Workspace ws = m_service.getWorkspace();
			if(ws != null && deleteTables)
			{
				// Each source owns a base table plus six suffixed ones; for tableName "Ext" these
				// are Ext, ExtRM, ExtPV, ExtPH, ExtRH, ExtXM and ExtRS.
				ws.deleteTable(tableName + "");
				ws.deleteTable(tableName + "RM");
				ws.deleteTable(tableName + "PV");
				ws.deleteTable(tableName + "PH");
				ws.deleteTable(tableName + "RH");
				ws.deleteTable(tableName + "XM");
				ws.deleteTable(tableName + "RS");
			}
			// Bumping the file timestamp and notifying the subject tells other caches of the
			// source list and dynamic queries to reload.
			CUTimedSharedObjects.setLastUpdatedTime("ExternalSourcesFileLastUpdatedToShared", "file", ErmHandler.getExternalSourceFileFullPath());
			SubjectManager.notifyChanged("externalDynamicQueries");
			Properties props = new Properties();
			PropParameters args = new PropParameters(props);
			props.put("dInData", "dSource=" + extSourceName);
			// For source "Ext" the parameters are dInData "dSource=Ext", dOutData "dSource=Ext%"
			// and dSource "Ext".
			props.put("dOutData", "dSource=" + extSourceName + "%");
			props.put("dSource", extSourceName);
			if(ws != null)
			{
			ws.execute("DsourceScheduledTasks", args);
			ws.execute("DsourceScheduledTasksHistory", args);
			ws.execute("DsourceRecordsFoldersMap", args);
			ws.execute("DsourceFreezeReasonsMap", args);
			ws.execute("DsourceFreezeState", args);
			if (SharedObjects.getEnvValueAsBoolean("IsRelatedContentInstalled", false))
				ws.execute("DsourceRelatedContent",args);
			}
		}

	}
	public void loadRemoveableExternalSourceNameToOptionList()
			throws DataException, ServiceException
    	{
        	DataResultSet drset = SharedObjects.getTable("ExternalSource");
	        // Each option row holds the source name as value, the constant list key
	        // "ExternalSourceList", and the display name as shown text.
	        String[] columns = { "dValue", "dKey", "dOption" };
	        
	        DataResultSet externalSourceOptionList = new DataResultSet(columns);
	        // the default Physical source cannot be removed, so leave it out
	        for(drset.first(); drset.isRowPresent(); drset.next())
	        {
	            String sourceName = ResultSetUtils.getValue(drset, "sourceName");
	            if(!sourceName.equalsIgnoreCase("Physical"))
	            {
	            	String displayName = ResultSetUtils.getValue(drset, "sourceDisplayName");
		            Vector v;
			        v = new Vector(3);
			                
			        v.add(sourceName);
			        v.add("ExternalSourceList");
			        v.add(displayName);
	
		            externalSourceOptionList.addRow(v);	            	
	            }
	        }
        m_binder.addResultSet("RemoveableExternalSourceList", externalSourceOptionList);
    	}
	
	    public static Object idcVersionInfo(Object arg){
	        return "releaseInfo=dev,releaseRevision=$Rev$";
	    }

}
