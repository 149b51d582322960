/*
 * Provides a service method that detaches a document from one entity value by deleting the
 * matching DocTags rows. siebelecmDetachDocument reads dDocName, siebelEntityField and
 * siebelEntityValue from local data, rejects the request if any are absent, and builds the delete
 * with the same quoting as the filter's version. An error is raised when nothing was removed;
 * otherwise the releaseddocuments subject is notified.
 */
package obdatro;

import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataException;
import zendatra.server.ServiceHandler;
import zendatra.server.SubjectManager;

public class SiebelEcmServiceHandler extends ServiceHandler
{

	public void siebelecmDetachDocument() throws ServiceException, DataException
	{
		String docName = m_binder.getLocal("dDocName");
		String siebelEntityField = m_binder.getLocal("siebelEntityField");
		String siebelEntityValue = m_binder.getLocal("siebelEntityValue");
		// Collects every absent name so that one error lists them all, for example "dDocName
		// siebelEntityValue " when two are missing; empty strings are not caught here.
		String missingArgs = "";

		if (docName == null)
		{
			missingArgs += "dDocName ";
		}
		if (siebelEntityField == null)
		{
			missingArgs += "siebelEntityField ";
		}
		if (siebelEntityValue == null)
		{
			missingArgs += "siebelEntityValue ";
		}

		if (missingArgs.length() > 0)
		{
			String msg = LocaleUtils.encodeMessage("csSEIDetachDocMissingArguments",
					null, missingArgs);
			throw new ServiceException(msg);
		}

		// executeSQL returns the affected row count, which decides success below.
		long rows = m_workspace.executeSQL(getDocTagRowDeleteStatement(docName,
				siebelEntityField, siebelEntityValue));

		// Zero rows means the document had no such tag, and this is reported as a failure rather
		// than as a silent success.
		if (rows < 1)
		{
			throw m_service.buildServiceException(null, "!csSEIDetachDocNoDocTagRowDeleted", -1);
		}

		// Reached only after at least one row was deleted.
		SubjectManager.notifyChanged("releaseddocuments");

	}

	/**********************************************************************************************
	 * Get SQL delete statement for the DocTags table.
	 **********************************************************************************************/

	protected String getDocTagRowDeleteStatement(String dDocName, String tagField,
			String tagValue)
	{
		dDocName = StringUtils.createQuotableString(dDocName);
		tagField = StringUtils.createQuotableString(tagField);
		tagValue = StringUtils.createQuotableString(tagValue);
		return "delete from DocTags where dDocName='" + dDocName + "' and tagName='"
				+ tagField + "' and tagValue='" + tagValue + "'";
	}

	public static Object idcVersionInfo(Object arg)
	{
		// Returns a fixed release descriptor string; arg is not used.
		return "releaseInfo=dev,releaseRevision=$Rev: 89756 $";
	}

}
