/*
 * Registers a new external namespace for the calling service. init looks up the sibling ERM and
 * records-management handlers on the same service and may lower the shared transaction type.
 * createExternalNamespace validates the request's namespace and display name and rejects
 * duplicates against the stored Namespaces result set. It then appends a row, creates a
 * per-namespace table, saves the binder and publishes the result set through SharedObjects. Any
 * failure sets ermStatusCode to 301 with a message and rethrows; success sets it to 0.
 */
package lorladex;
import zendatra.common.LocaleResources;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.server.Service;
import zendatra.server.ServiceHandler;
import zendatra.shared.SharedObjects;
import java.util.Vector;

import norrano.NorraNoHandler;
import norrano.RecordsProcessingUtils;
import norrano.RmaAccessSecurityHandler;
import norrano.RmaCommonHandler;
import norrano.RmaDispositionsHandler;
import norrano.RmaProcessingHandler;

	public class AdapterOrigHandler extends ServiceHandler
	{
		/**
		 * Static, so once any init sets it to 2 it stays 2 for every instance in the process,
		 * since nothing here sets it back to 4.
		 */
		protected static int m_tranType               = 4;
		protected ErmHandler m_ermHandler                           = null;
		protected AdapterCommonHandler m_adapterCommonHandler       = null;
		protected RmaAccessSecurityHandler m_rmaSecurityHandler     = null;
		protected RmaProcessingHandler m_rmaProcessingHandler       = null;
		protected RmaCommonHandler m_rmaCommonHandler               = null;
		protected NorraNoHandler m_rmaHandler             = null;
		protected RmaDispositionsHandler m_dispositionsHandler      = null;

		public void init(Service service) throws ServiceException, DataException
		{
			super.init(service);
			m_ermHandler = (ErmHandler)m_service.getHandler("lorladex.ErmHandler");
			m_adapterCommonHandler = (AdapterCommonHandler)m_service.getHandler("lorladex.AdapterCommonHandler");
			m_rmaSecurityHandler = (RmaAccessSecurityHandler)m_service.getHandler("norrano.RmaAccessSecurityHandler");
			m_rmaProcessingHandler = (RmaProcessingHandler)m_service.getHandler("norrano.RmaProcessingHandler");
			m_rmaHandler = (NorraNoHandler)m_service.getHandler("norrano.NorraNoHandler");
			m_rmaCommonHandler = (RmaCommonHandler)m_service.getHandler("norrano.RmaCommonHandler");
			m_dispositionsHandler = (RmaDispositionsHandler)m_service.getHandler("norrano.RmaDispositionsHandler");

			if (SharedObjects.getEnvValueAsBoolean("DisableSoftTran", false))
				m_tranType = 2;
		}		

		public void createExternalNamespace() throws DataException, ServiceException
		{
			try
			{
				DataBinder db = ErmHandler.loadExternalDataBinder();
				DataResultSet externalNamespaceRS = (DataResultSet)db.getResultSet("Namespaces");
				// A stored binder without a Namespaces set gets a new empty one with the namespace
				// columns, attached so the save below writes it out.
				if (externalNamespaceRS == null)
				{
					externalNamespaceRS = new DataResultSet(AdapterConstants.m_externalNamespaceColumnInfo);
					db.addResultSet("Namespaces", externalNamespaceRS);
				}
				String extNamespace = m_binder.getLocal("namespace");
				if ((extNamespace == null) || (extNamespace.length() == 0))
					throw new ServiceException(LocaleResources.getString("csErmExternalParameterMissing", null, "namespace"));
				String sourceRegEx = "[a-zA-Z0-9_]+";
				String alphaRegEx = "[a-zA-Z]+";
				// Checks run in order: at most 16 characters, first character a letter, then only
				// letters, digits and underscore. For example "Ab_1" passes, "1ab" fails the
				// first-letter check and "ab-c" fails only the last one.
				if (extNamespace.length() > 16)
					throw new ServiceException(LocaleResources.getString("csErmExternalParameterExceedsMaximumSize", null, "namespace", Integer.toString(16)));	
				if (! extNamespace.substring(0,1).matches(alphaRegEx))
					throw new ServiceException(LocaleResources.getString("csErmExternalParameterFirstCharMustBeAlpha", null, "namespace", extNamespace));		
				if (! extNamespace.matches(sourceRegEx))
					throw new ServiceException(LocaleResources.getString("csErmExternalParameterInvalidNonAlphaNumerics", null, "namespace", extNamespace));
				String namespaceDisplayName = m_binder.getLocal("namespaceDisplayName");
				if ((namespaceDisplayName == null) || (namespaceDisplayName.length() == 0))
					namespaceDisplayName = extNamespace;
				// A defaulted display name equals the namespace and so is at most 16 characters,
				// meaning only an explicitly supplied one can exceed 50.
				if (namespaceDisplayName.length() > 50)
					throw new ServiceException(LocaleResources.getString("csErmExternalParameterExceedsMaximumSize", null, "namespaceDisplayName", Integer.toString(50)));
				// The duplicate scan ignores case, so "Finance" is rejected when "FINANCE" is
				// already stored.
				externalNamespaceRS.first();
				while (externalNamespaceRS.isRowPresent())
				{
					String namespace = ResultSetUtils.getValue(externalNamespaceRS, AdapterConstants.m_externalNamespaceColumnInfo[0]);
					if (extNamespace.equalsIgnoreCase(namespace))
						throw new ServiceException(LocaleResources.getString("csErmExternalNamespaceAlreadyExists", null, extNamespace));
					externalNamespaceRS.next();
				}
				// Values are added in the column order of m_externalNamespaceColumnInfo: the
				// namespace, an empty second column, then the display name.
				Vector externalNamespaceRow = new Vector();
				externalNamespaceRow.add(extNamespace);
				externalNamespaceRow.add("");
				externalNamespaceRow.add(namespaceDisplayName);
				externalNamespaceRS.addRow(externalNamespaceRow);
				// The table name is "NS" plus the namespace, e.g. "NSFinance", with columns taken
				// from the ExternalRetentionManager.Namespace table definition.
				String createNamespaceTableName = "NS" + extNamespace;
				DataResultSet namespaceItemsRS = SharedObjects.getTable("ExternalRetentionManager.Namespace");
				RecordsProcessingUtils.setupAndCreateTable(m_workspace, createNamespaceTableName, namespaceItemsRS, null);
				// Saving comes after table creation, so a failed create leaves the stored binder
				// without the new row. The result set is published to SharedObjects only after a
				// successful save.
				ErmHandler.saveExternalDataBinder(db);
				SharedObjects.putTable("Namespaces", externalNamespaceRS);
			}
			catch (DataException e)
			{
				m_binder.putLocal("ermStatusCode", "301");
				// Service and data errors get a localized message, while runtime errors below pass
				// their raw message through.
				m_binder.putLocal("ermStatusMessage", LocaleResources.localizeMessage(e.getMessage(), m_service));
				throw e;
			}
			catch (ServiceException e)
			{
				m_binder.putLocal("ermStatusCode", "301");
				m_binder.putLocal("ermStatusMessage",LocaleResources.localizeMessage( e.getMessage(), m_service));
				throw e;
			}
			catch (RuntimeException e)
			{
				m_binder.putLocal("ermStatusCode", "301");
				m_binder.putLocal("ermStatusMessage", e.getMessage());
				throw e;
			}
			// Reached only when no exception was thrown above.
			m_binder.putLocal("ermStatusCode","0");

		}
}
