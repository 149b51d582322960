/*
 * Plain holder that stashInCache and getFromCache fill with full cached file paths and the
 * callers' original client file names; altFile may be null or empty when there is no alternate
 * file.
 */
package renreno;

/* SccCacheEntry

   Data holder for "clipman" (Clipboard Manager) entries from the
   SCC cache table.
 */

public class SccCacheEntry
{
	/* Cached file pathnames */
        public String primaryFile;
        public String altFile;
	
	/* "Client" file names */
        public String primaryFileClientName;
        public String altFileClientName;
	
	public static Object idcVersionInfo( Object obj )
        {
                return "releaseInfo=dev,releaseRevision=$Rev: 90848 $";
        }
}
