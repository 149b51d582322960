/*
 * Hooks server filter events, choosing the action from the string cached under "filterParameter",
 * and always returns CONTINUE. On "extraAfterConfigInit" it enables refinery settings, fills the
 * watched-field table and flags whether any enabled outgoing provider is a refinery. On
 * "checkUpdateDocInfo" it compares the incoming metadata with the stored DOC_INFO row and, when a
 * watched field changed, marks the update for resubmission through "doUpdateResubmit". On
 * "submitConversionOverJMS" it hands the binder to JMSPublisher. The shared state is the
 * "ChangeMetadataFieldCausesIBRResubmit" table, which must be filled at config time before update
 * checks read it.
 */
package dornenor;

import dornenor.jms.JMSPublisher;

import zendatra.common.ExecutionContext;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.provider.Provider;
import zendatra.provider.Providers;
import zendatra.server.Service;
import zendatra.shared.FilterImplementor;
import zendatra.shared.SharedObjects;
import zendatra.util.IdcVector;

import java.util.List;
import java.util.Map;
import java.util.Vector;

public class InboundRefinerySupportFilter implements FilterImplementor
{
	public InboundRefinerySupportFilter()
	{
	}

	public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt) throws DataException, ServiceException
	{
		String param = null;
		Object paramObj = cxt.getCachedObject("filterParameter");
		// A missing or non-string parameter means the event is not one this filter handles, so it
		// passes through.
		if (paramObj == null || (!(paramObj instanceof String)))
		{
			return CONTINUE;
		}
		param = (String)paramObj;
		if(param.equals("extraAfterConfigInit"))
		{

			// Runs before the provider scan, so the environment values and the watched-field table
			// are set even when no refinery provider is found.
			this.turnOnRefinery();

			boolean hasRefinery = false;
			Vector outgoingProv = Providers.getProvidersOfType("outgoing");
	        for (int i = 0; i < outgoingProv.size(); ++i )
	        {
	            Provider tmpProv = (Provider) outgoingProv.elementAt(i);
	            if (tmpProv.isEnabled())
	            {
		            DataBinder provData = tmpProv.getProviderData();

		            // Reassigned for every enabled provider; the break keeps the first true value,
		            // so the trace below reports only when no enabled provider has IsRefinery set.
		            hasRefinery = StringUtils.convertToBool(provData.getLocal("IsRefinery"), false);
					if (hasRefinery)
					{
						SharedObjects.putEnvironmentValue("HasInboundRefineryProvider", "1");
						if (SystemUtils.m_verbose)
						{
							Report.trace("dornenor", "IBR Support enabled", null);
						}
						break;
					}
	            }
	        }

			if (SystemUtils.m_verbose && !hasRefinery)
			{
				Report.trace(null, "The InboundRefinery Support Component is enabled, but there are no available IBR providers.",  null);
			}

			return CONTINUE;
		}
		else if(param.equals("checkUpdateDocInfo"))
		{
			if (cxt instanceof Service)
			{
				Service svc = (Service) cxt;

				// An update already flagged for resubmission is not checked again, so a second
				// pass through this filter leaves the stored field list and status untouched.
				boolean reConvert = DataBinderUtils.getBoolean(binder, "doUpdateResubmit", false);
				if(reConvert)
				{
					return CONTINUE;
				}

				ResultSet orgDocInfo = binder.getResultSet("DOC_INFO");
				if (orgDocInfo != null )
				{
					// Rows come from configuration plus any names appended by
					// initWatchedMetadataFieldsList; each row is tested in order until the first
					// one that changed.
					DataResultSet ibrWatchFields = SharedObjects.getTable("ChangeMetadataFieldCausesIBRResubmit");
					ibrWatchFields.first();
					while (ibrWatchFields.isRowPresent())
					{
						Map<String, String> rowMap = ibrWatchFields.getCurrentRowMap();
						String fld = rowMap.get("ibrChangedMetafieldCausesResubmit");

						reConvert = checkResubmitForConversion(binder, orgDocInfo, fld);

						if (reConvert)
						{
							// Records every changed DOC_INFO column, not only watched ones, joined
							// with a trailing comma; if dDocTitle and xComments changed the value
							// is "dDocTitle,xComments,".
							StringBuffer resubmitFieldsChanged = new StringBuffer();
							for (int i = 0; i < orgDocInfo.getNumFields(); i++)
							{
								if (checkResubmitFieldChange(binder, orgDocInfo, orgDocInfo.getFieldName(i)))
								{
									resubmitFieldsChanged.append(orgDocInfo.getFieldName(i) + ",");
								}
							}
							binder.putLocal("ChangedFieldsOnIBRResubmit", resubmitFieldsChanged.toString());
							// doUpdateResubmit is read later by
							// RefServiceHandler.conditionaladvanceDocumentState to send the item
							// back for conversion instead of advancing it.
							binder.putLocal("doUpdateResubmit", "1");
							binder.putLocal("dStatus", "GENWWW");
							// The Service return value is set to FALSE and the loop stops at the
							// first changed watched field.
							svc.setReturnValue(Boolean.FALSE);
							return CONTINUE;
						}
						ibrWatchFields.next();
					}
				}
			}
		}
		else if (param.equals("submitConversionOverJMS"))
		{
			if (cxt instanceof Service)
			{
				JMSPublisher.getInstance().sendIbrRequest(binder);
				return CONTINUE;
			}
		}
		return CONTINUE;
	}

	/**
	 * Configure the InboundRefinerySupport component:
	 *  - turn on Content Refinery
	 *  - determine watched metadata fields
	 *  - turn on 'Additional Renditions'
	 */
	protected void turnOnRefinery()
	{
		this.initWatchedMetadataFieldsList();

		String isContentRefineryPresent = SharedObjects.getEnvironmentValue("IsContentRefineryPresent");
		if (isContentRefineryPresent == null)
		{
			SharedObjects.putEnvironmentValue("IsContentRefineryPresent", "1");
		}

		// Forces at least one additional rendition: a configured 0 becomes 1, while 3 is left as
		// it is.
		int minNumAdditionalRends = 1;
		int numAdditionalRends = SharedObjects.getEnvironmentInt(NUM_ADDITIONAL_RENDITIONS, 0);
		if (numAdditionalRends < minNumAdditionalRends)
		{
			SharedObjects.putEnvironmentValue(NUM_ADDITIONAL_RENDITIONS,
											  String.valueOf(minNumAdditionalRends));
		}
	}

	protected void initWatchedMetadataFieldsList()
	{
		String changeStr = SharedObjects.getEnvironmentValue(ChangeMetadataFieldListCausesResubmit);
		if (changeStr != null && changeStr.length() > 0)
		{
			DataResultSet ibrWatchFields = SharedObjects.getTable("ChangeMetadataFieldCausesIBRResubmit");
			boolean updatedTable = false;
			// Splits the comma-separated environment value into names; each becomes a row whose
			// second column records "ServerConfiguration" as its source.
			List<String> flds = StringUtils.makeListFromSequence(changeStr, ',', ',', 32);
			for (int i = 0; i < flds.size(); i++ )
			{
				IdcVector<String> row = new IdcVector<String>();
				row.add(flds.get(i));
				row.add("ServerConfiguration");
				ibrWatchFields.addRow(row);
				updatedTable = true;
			}
			// The table is stored back only when at least one name was added.
			if (updatedTable)
			{
				SharedObjects.putTable("ChangeMetadataFieldCausesIBRResubmit", ibrWatchFields);
			}
		}
	}

	/**
	 * Check if a job should be submitted to ibr for reconversion, e.g. metadata for fields when conversion matters has changed.
	 * @param binder - DataBinder
	 * @param docInfo - doc_info from database
	 * @param metaNameKey - name of the watched metadata field
	 * @return true if a field changed that might require re-conversion.
	 */
	protected boolean checkResubmitForConversion(DataBinder binder, ResultSet docInfo, String metaNameKey)
	{
		boolean change = false;
		// A field missing from DOC_INFO yields null and is treated as unchanged.
		String old = ResultSetUtils.getValue(docInfo, metaNameKey);
		if (old != null)
		{
			String newVal = binder.getLocal(metaNameKey);

			// Case is ignored, so "Draft" to "DRAFT" is no change; a field absent from the local
			// data gives null, which equalsIgnoreCase treats as a change.
			change = !old.equalsIgnoreCase(newVal);
		}
		return change;
	}
	
	protected boolean checkResubmitFieldChange(DataBinder binder, ResultSet docInfo, String metaNameKey) throws DataException
	{
		boolean change = false;
		String old = ResultSetUtils.getValue(docInfo, metaNameKey);
		if (old != null)
		{
			// Unlike checkResubmitForConversion this reads with binder.get, which looks beyond
			// local data and declares DataException.
			String newVal = binder.get(metaNameKey);

			change = !old.equalsIgnoreCase(newVal);
		}

		return change;
	}

	public static final String NUM_ADDITIONAL_RENDITIONS = "NumAdditionalRenditions";

	public static final String ChangeMetadataFieldListCausesResubmit = "ChangeMetadataFieldListCausesResubmit";

	public static Object idcVersionInfo(Object arg)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 152873 $";
	}
}
