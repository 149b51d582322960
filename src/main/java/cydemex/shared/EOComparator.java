/*
 * Orders String[] rows by element 5 ignoring case, then element 1 ignoring case, then element 2
 * with case, so rows sort on these three columns in turn.
 */
package cydemex.shared;

import zendatra.common.IdcComparator;

public class EOComparator implements IdcComparator
{
	public static Object idcVersionInfo(Object dummy)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 120925 $";
	}
  public int compare(Object obj1, Object obj2) 
  {
    String[] row1 = (String[])obj1;
    String[] row2 = (String[])obj2;
    int comparison = row1[5].toLowerCase().compareTo(row2[5].toLowerCase());
    
    if (comparison == 0)
    {
      comparison= row1[1].toLowerCase().compareTo(row2[1].toLowerCase());
    }
    if (comparison == 0)
    {
      comparison= row1[2].compareTo(row2[2]);
    }
    return comparison;
  }
}
