/*
 * Scans a result set for the distinct values of one column, up to a limit, reporting progress
 * while it reads and releasing the result set when done.
 */
package cydemex.indexer;

import zendatra.common.LocaleUtils;
import zendatra.data.DataException;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.indexer.IndexerBuildChanges;

import java.math.BigDecimal;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Custom class that utilizes part of IndexerBuildChanges.
 */
public class EOIndexerBuildChanges extends IndexerBuildChanges
{
	
	/**
	 * Collects the distinct values of the given field from the result set,
	 * up to the given maximum, reporting progress every 100 values.
	 */
	protected Vector getFieldFromRows(ResultSet rset, String fieldname, 
		String status, int max)
		throws DataException
	{
		// Fails with a DataException when the field is absent, before any row is read.
		int index = ResultSetUtils.getIndexMustExist(rset, fieldname);
		Vector rows = new Vector();
		int rowCount = 0;
		Hashtable revClassIds = new Hashtable();
		for(rset.first(); rset.isRowPresent(); )
		{
			String revClassId = rset.getStringValue(index);
			// A repeated value is skipped, but the cursor still advances at the bottom of the
			// loop.
			if (revClassIds.get(revClassId) == null)
			{
				revClassIds.put(revClassId, "1");
				rows.addElement(revClassId);
				
				++rowCount;
				if (rowCount % 100 == 0)
				{
					//	report progress with the number of values collected so far
					String msg = LocaleUtils.encodeMessage(status, null,
						"" + rowCount);
					m_data.reportProgress(1, msg, BigDecimal.valueOf(-1),
						BigDecimal.valueOf(-1));
				}
				// With max 250, progress is reported at 100 and 200, and the loop stops at the
				// 250th distinct value. A max of zero or less never matches, so every row is read.
				if (rowCount == max)
				{
					break;
				}
			}
			rset.next();
		}
		rset.closeInternals();
		return rows;
	}
	
	/**
	 * Returns revision versioning information.
	 */
    public static Object idcVersionInfo(Object arg) {
        // Returns a fixed string and ignores arg.
        return "releaseInfo=dev,releaseRevision=$Rev: 172256 $";
    }
	
}
