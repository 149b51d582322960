/*
 * Maps a document's file extension to a value through a table that the factory loads into map
 * before execute runs. It reads only the native file path, and its node callbacks just return -1.
 */
package renreno;

import zendatra.common.FileUtils;

import java.util.Hashtable;

public class SccRuleFiletype extends SccRule
	{
	// The map value must be stuffed into this element for retrieval
	// at runtime.

	public Hashtable map;
	
	// Constructor for setting rule name and key at creation time.

	public SccRuleFiletype( String ruleName, String ruleKey )
		{
		name = ruleName;
		key = ruleKey;
		}
	
	// Execute the rule.
	// After parsing the path, the filetype mapping table captured
	// in the map member variable is used to assign the rule value.

	public int execute( SccRequest request, SccDocument doc )
		{
      // Snarf the extension of the input file and map it to it's type in
      // this objects map list. A missing extension results in the use of
      // the empty key.

      String filepath = doc.m_nativeFilepath;
      // The extension is everything after the last dot in the file name, with case kept, so
      // "/in/Report.PDF" looks up "PDF". A file name with no dot, or one ending in a dot, uses the
      // "" entry.
      String type = FileUtils.getExtension( filepath );

      String mapVal = null;
      if ((type == null) || (type.length() == 0))
         mapVal = (String)map.get( "" );
      else
         mapVal = (String)map.get( type );

      // With no mapping, the rule returns 112 and leaves value unchanged.
      if (mapVal == null)
         return( 112 );

      // Snarf out the map value.

      value = mapVal;

      return( 1 );
      }

    // This function won't ever get called. Skip right through it.

	public int checkNode( String tagName, String tagParams )
		{
		return( -1 );
		}

    // This function won't ever get called. Skip right through it.

    public int allText( String tagName, String text )
		{
		return( -1 );
		}
	
    // Version history and info stuff

    public static Object idcVersionInfo( Object obj )
    	{
    	return( "releaseInfo=dev," + "releaseRevision=" + "$Rev: 88053 $" );
    	}
	}
