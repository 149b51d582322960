/*
 * Backs the refinery provider admin pages and actions. retrieveRefineryProviderInfo walks every
 * registered provider, keeps those whose provider data sets IsRefinery, merges in their
 * provider-type row, and builds a "Providers" table whose columns are the union of a fixed list
 * and every property seen. It also publishes a "RefineryExtendedData" table from
 * RefineryProviderManager's status map. The remaining actions are thin triggers into the refinery
 * classes for refreshing provider state, checking the pre-converted queue, expiring a job or
 * waking the queue processor.
 */
package dornenor;

import zendatra.common.HashVector;
import zendatra.common.LocaleResources;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.provider.Provider;
import zendatra.provider.Providers;
import zendatra.refinery.RefineryProviderManager;
import zendatra.refinery.RefineryStatus;
import zendatra.refinery.RefineryUtils;
import zendatra.refinery.TransferManager;
import zendatra.server.ProviderManagerService;
import zendatra.server.QueueProcessor;
import zendatra.shared.SharedObjects;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * Service layer to provide refinery provider info.
 */
public class RefProviderManagerService extends ProviderManagerService
{
	/* ---------------------------------------------------------------------
	 *                          Service Actions
	 * ---------------------------------------------------------------------*/
	/**
	 * Get information about the refinery providers.
	 */
	public void retrieveRefineryProviderInfo()
	{
		//get info about provider types from shared objects
		DataResultSet typeSet = SharedObjects.getTable("ProviderTypes");
		// The full type table is also returned to the page, besides being used below to enrich
		// each provider row.
		m_binder.addResultSet("ProviderTypes", typeSet);

		// Collects column names without duplicates, in insertion order; the required columns
		// always come first even if no provider supplies them.
		HashVector columns = new HashVector();
		//columns needed for this page
		String[] requiredColumns = {"ProviderName", "ProviderDescription",
									"ProviderType", "ConnectionState",
									"IsBadConnection", "IsNew", "LastActivityTs",
									"pInfoService",
									"pAddService",
									"IsEnabled"};
		int len = requiredColumns.length;
		for (int i = 0; i < len; ++i)
		{
			columns.addValue(requiredColumns[i]);
		}

		Vector provInfo = new Vector();
		//loop through the providers and get info about them
		//put info about them into a vector of Properties
		Vector providers = Providers.getAllProviderList();
		int num = providers.size();
		for (int i = 0; i < num; ++i)
		{
			Provider provider = (Provider)providers.elementAt(i);
			// Connection state is refreshed before buildProviderInfo reads getProviderState, so
			// the page shows current values.
			provider.pollConnectionState();
			DataBinder provData = provider.getProviderData();
			boolean isRefinery = StringUtils.convertToBool(provData.getLocal("IsRefinery"), false);

			if (isRefinery)
			{
				Properties props = new Properties();
				buildProviderInfo(props, provData, provider.getProviderState());

				//add all connection type properties
				String type = props.getProperty("ProviderType");
				if (type != null)
				{
					// findRow is used for its side effect of positioning the current row, which
					// getCurrentRowProps then reads.
					Vector row = typeSet.findRow(0, type);
					if (row != null)
					{
						Properties typeProps = typeSet.getCurrentRowProps();
						// Adds the provider type's columns to the provider's own properties.
						DataBinder.mergeHashTables(props, typeProps);
					}
				}

				provInfo.addElement(props);

				//add to hashtable of possible columns
				Enumeration en = props.keys();
				while (en.hasMoreElements())
				{
					String key = (String)en.nextElement();
					// Any property of any refinery provider becomes a column, so providers with
					// different settings share one table.
					columns.addValue(key);
				}
			}
		}

		//create result set from the collected columns
		String[] cols = StringUtils.convertListToArray(columns.m_values);
		DataResultSet drset = new DataResultSet(cols);
		drset.setDateFormat(LocaleResources.m_odbcFormat);

		//add rows to result set
		num = provInfo.size();
		int numColumns = cols.length;
		for (int i = 0; i < num; ++i)
		{
			Properties props = (Properties)provInfo.elementAt(i);
			Vector row = new Vector(numColumns);
			for (int j = 0; j < numColumns; ++j)
			{
				String value = props.getProperty(cols[j]);
				if (value == null)
				{
					// Providers that lack a column get an empty string, keeping every row the same
					// width.
					value = "";
				}
				row.addElement(value);
			}
			drset.addRow(row);
		}

		//set up static table of languages and character sets
		setConnectionLocaleStrings();

		// setConnectionLocaleStrings runs before the table is added to the binder.
		m_binder.addResultSet("Providers", drset);

		String extendedCol[] = {"ProviderName","IsAvailable","IsReadOnly",
								"NumJobsQueued","LastStatus","LastStatusMsg",
								"NextAttemptTs","NextUpdateTs","BusyStatus"};
		DataResultSet refExtendedData = new DataResultSet(extendedCol);
		int numRefCols = extendedCol.length;

		// The map may be null, in which case the extended table is sent with its columns but no
		// rows.
		if (RefineryProviderManager.m_refineryDataMap != null)
		{
			Iterator iter = RefineryProviderManager.m_refineryDataMap.entrySet().iterator();
			while (iter.hasNext())
			{
				Map.Entry entry = (Map.Entry)iter.next();
				String name = (String)entry.getKey();
				RefineryStatus rstat = (RefineryStatus)entry.getValue();
				Vector refRow = new Vector(numRefCols);
				refRow.add(name);
				refRow.add(Boolean.valueOf(rstat.m_isAvailable));
				refRow.add(Boolean.valueOf(rstat.m_isReadOnly));
				// The queued-job count is fetched per provider name.
				refRow.add(Integer.valueOf(RefineryProviderManager.getNumberOfJobsSubmitted(name)));
				refRow.add(rstat.m_lastStatusCode);
				refRow.add(rstat.m_lastStatusMsg);
				refRow.add(Long.valueOf(rstat.m_nextAttempt));
				refRow.add(Long.valueOf(rstat.m_nextUpdate));
				String bstate = rstat.m_busyStatus;
				if (bstate == null)
				{
					// A null busy status is reported as "BUSYUNKNOWN" so the column is never
					// empty.
					bstate = "BUSYUNKNOWN";
				}
				refRow.add(bstate);
				refExtendedData.addRow(refRow);
			}
		}
		m_binder.addResultSet("RefineryExtendedData",refExtendedData);

		// Marks LastStatusMsg as a message field, the same treatment prepConversionJobsTable gives
		// dConvMessage.
		m_binder.setFieldType("LastStatusMsg", "message");
	}

	/**
	 * Return only providers that are refinery providers.
	 * @return Vector - providers
	 */
	protected Vector getVectorRefineryProvidersOnly()
	{
		// Collects outgoing providers flagged IsRefinery, including disabled ones, since isEnabled
		// is not checked here.
		Vector refProviders = new Vector();
		Vector outgoingProv = Providers.getProvidersOfType("outgoing");
		for (int i = 0; i < outgoingProv.size() ; ++i )
		{
			Provider tmpProv = (Provider) outgoingProv.elementAt(i);
			DataBinder binder = tmpProv.getProviderData();
			boolean isRefinery = StringUtils.convertToBool(binder.getLocal("IsRefinery"), false);
			if (isRefinery)
			{
				refProviders.add(tmpProv);
			}
		}
		return refProviders;
	}

	/* ---------------------------------------------------------------------
	 * 							Query Filters
	 * ---------------------------------------------------------------------*/
	/**
	 * Before query to retrieve refinery conversion jobs: prepare
	 * the table for output
	 */
	public void prepConversionJobsTable()
	{
		m_binder.setFieldType("dConvMessage", "message");
	}

	/* ---------------------------------------------------------------------
	 *                          Admin Actions
	 * ---------------------------------------------------------------------*/
	/**
	 * Retrieve the latest information on refinery provider states.
	 */
	public void forceRefineryProvidersUpdate() throws ServiceException, DataException
	{
		// The TransferManager must be initialised before the provider state update uses it.
		TransferManager tman = new TransferManager(this);
		tman.init();
		RefineryProviderManager.updateProviderStateInfo(tman);
	}

	/**
	 * Force a check of the pre-converted refinery job queue.
	 */
	public void forceRefineryJobsUpdate()
	{
		RefineryUtils.forcePreConvertedQueueCheck();
	}

	/**
	 * Expire a conversion job.
	 * @throws DataException
	 */
	public void expireJob() throws DataException
	{
		// Runs the named query with the request binder as parameters, so the job identifier must
		// already be in m_binder.
		m_workspace.execute("UrefineryExpireSingleJob", m_binder);
	}

	/**
	 * Force the refinery {@link QueueProcessor} to update its status.
	 */
	public void forceRefineryQueueProcessor()
	{
		QueueProcessor.setRefineryJobChanged();
	}

	public static Object idcVersionInfo(Object arg)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 124124 $";
	}
}
