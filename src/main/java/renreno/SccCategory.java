/*
 * Mutable record for one computed category: its name, numeric score, winner and loser flags (both
 * false until set), a minimum word length and a table of SccKeywordWeight entries keyed by string.
 * It has no behaviour of its own.
 */
package renreno;

import java.util.Hashtable;

/*
 *   Data container for "calculated" category.
 */
public class SccCategory
{
        public String                           name;               /* Category Name    */
        public long                             score;              /* Score assigned   */
        public boolean                          winner = false;     /* Assignment score */
        public boolean                          loser  = false;     /* Assignment score */
        public int                              minWordLen;
        public Hashtable<String, SccKeywordWeight>  keywords;           /* KeywordLookupTable pointers */
	
	public static Object idcVersionInfo( Object obj )
        {
                return "releaseInfo=dev,releaseRevision=$Rev: 88053 $";
        }
}
