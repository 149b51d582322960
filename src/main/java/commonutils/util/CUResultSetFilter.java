package commonutils.util;

import zendatra.data.ResultSetFilter;

import java.util.Vector;

/**
 * Simple implementation of Idc ResultSetFilter.
 * Skips the first numToSkip rows and stops once maxRows rows have been copied.
 */
public class CUResultSetFilter implements ResultSetFilter
{
	private int m_numToSkip;
	private int m_maxRows;
	private boolean m_isPaginatedCopy;
	private int m_numRowsProcessed;
	
	public CUResultSetFilter(int maxRows, int numToSkip)
	{
		m_numToSkip = numToSkip;
		m_maxRows = maxRows;
		m_isPaginatedCopy = true;
		m_numRowsProcessed = 0;
	}
	
	// 1 accepts the row, 0 rejects it, -1 stops copying
	public int checkRow(String val, int numCopiedRows, Vector row)
	{
		int retVal = 1;
		if(m_isPaginatedCopy){
			if(numCopiedRows>=m_maxRows){
				retVal = -1;
			}else{
				if(m_numRowsProcessed<m_numToSkip){
					retVal = 0;
				}
			}
		}
		m_numRowsProcessed++;
		
		return retVal;
	}
	
	public static Object idcVersionInfo(Object obj)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 73791 $";
	}
}
