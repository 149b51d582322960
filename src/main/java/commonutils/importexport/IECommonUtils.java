/*
 * Helpers shared by import and export. They decide whether a manifest item should be processed,
 * read trimmed manifest values, copy a stream result set into a DataResultSet, run a sub-service
 * through its full action cycle, and append rows that describe metadata fields.
 */
package commonutils.importexport;

import commonutils.streambinder.StreamDataBinder;
import commonutils.streambinder.StreamResultSet;

import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.server.PageMerger;
import zendatra.server.Service;

import java.io.IOException;
import java.util.Vector;

public class IECommonUtils
{
	public static final String MANIFEST_SET_NAME = "ImportExportManifest";

	/**
	 * Returns true only when three checks pass in order. The archive binder must flag the item's
	 * Name as present. The item's import or export script, when non-empty, must evaluate to true.
	 * For imports, the request binder must also have the Name flag set. Missing flags count as
	 * false.
	 */
	public static boolean canProcessManifestItem(StreamDataBinder archiveBinder,
		DataResultSet drset, boolean isImport, DataBinder binder, Service service)
		throws IOException, DataException
	{
		String name = getResultSetValue(drset, "Name");
		String script = null;
		if (isImport)
		{
			script = getResultSetValue(drset, "ImportScript");
		}
		else
		{
			script = getResultSetValue(drset, "ExportScript");
		}
		String tempStr = archiveBinder.getLocal(name);
		boolean isInArchive = StringUtils.convertToBool(tempStr, false);
		if (!isInArchive)
		{
			return false;
		}
		// script is never null here because getResultSetValue turns a missing value into an empty
		// string.
		if (!script.equals(""))
		{
			PageMerger pageMerger = service.getPageMerger();
			tempStr = pageMerger.evaluateScript(script);
			boolean isScript = StringUtils.convertToBool(tempStr, false);
			if (!isScript)
			{
				return false;
			}
		}
		if (isImport)
		{
			tempStr = binder.getLocal(name);
			boolean isImportSelected = StringUtils.convertToBool(tempStr, false);
			if (!isImportSelected)
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Null becomes an empty string and other values are trimmed, so callers can compare with
	 * equals without null checks.
	 */
	public static String getResultSetValue(DataResultSet drset, String field)
	{
		String value = ResultSetUtils.getValue(drset, field);
		if (value == null)
		{
			value = "";
		}
		else
		{
			value = value.trim();
		}
		return value;
	}

	public static DataResultSet copyStreamToDataResultSet(StreamResultSet srset)
	{
		DataResultSet drset = new DataResultSet();
		drset.copy(srset);
		return drset;
	}

	/**
	 * The calls follow the service lifecycle: handlers must exist and be initialized before the
	 * action phases run.
	 */
	public static void executeSubServiceCode(Service service)
		throws DataException, ServiceException
	{
		service.createHandlersForService();
		service.initHandlers();
		service.preActions();
		service.doActions();
		service.postActions();
		service.updateSubjectInformation(true);
		service.updateTopicInformation(service.getBinder());
	}

	public static void addMetaFieldRow(DataResultSet drset, String name, String caption,
		String type, boolean isExport)
	{
		// This is computed before the new row is added, so it is one less than the row's own
		// position. With three existing rows it is 2, and with none it is -1.
		int index = drset.getNumRows()-1;
		int numFields = drset.getNumFields();
		Vector row = new Vector();
		// Values are placed by position, so the set needs at least thirteen fields or setElementAt
		// throws.
		row.setSize(numFields);
		row.setElementAt(name, 0);
		row.setElementAt(caption, 1);
		row.setElementAt(type, 2);
		row.setElementAt("0", 3);
		row.setElementAt("1", 4);
		row.setElementAt("1", 5);
		if (type.equals("CheckBox"))
		{
			row.setElementAt("1", 6);
			row.setElementAt("view://YesNoList", 7);
			row.setElementAt("strict", 8);
			row.setElementAt("1", 9);
		}
		else
		{
			row.setElementAt("0", 6);
			row.setElementAt("", 7);
			row.setElementAt("", 8);
			row.setElementAt("", 9);
		}
		row.setElementAt("", 10);
		row.setElementAt("", 11);
		row.setElementAt(""+index, 12);
		// History fields keep the checkbox settings, except that column 9 is forced to 0.
		if (name.endsWith("DispositionsHistory") || name.endsWith("VitalsHistory"))
			row.setElementAt("0", 9);
		drset.addRow(row);
	}

    public static Object idcVersionInfo(Object obj)
    {
        String info = "releaseInfo=" + "dev"   + "," +
                "releaseRevision=" + "$Rev: 170758 $";
        return info;
    }
}
