/*
 * Returns the text of the count-th node whose tag equals the key. checkNode counts matches down
 * and returns 4 on the chosen node so that its text reaches allText. allText stores that text in
 * value and returns 1, and execute reports success only when findNode comes back with 1.
 */
package renreno;

public class SccRuleTagAllText extends SccRule
	{
	// Constructor for setting rule name and key at creation time.

	public SccRuleTagAllText( String ruleName, String ruleKey )
		{
		name = ruleName;
		key = ruleKey;
		}
	
	// Execute the rule.
	
	public int execute( SccRequest request, SccDocument doc )
		{
		// Parse the document looking for the occurance of the key
		// node. If found, drop through to the SccDocument.allText( ) call.
   		// Otherwise return with not found status.
		
   		int sts = doc.findNode( this );
   		if( sts == 1 )
   			return( 1 );
   		else
   			return( 104 );
		}

	// If the incoming tag matches the key for this rule, update it's counter
	// and check to see if it's time to return it in the allText( ) function,
	// otherwise return control to the higher level. The return status values
	// are custom from class to class and are used in conjunction with the
	// status to condition variables in the calling SccDocument.findNode( )
	// function.

	public int checkNode( String tag, String tagParams )
		{
		if( tag.equals( key ) )
			{
   			// The decrement consumes the inherited count: count 3 fires on the third match, and
   			// count 0 or 1 fires on the first. The count is not restored afterwards.
   			if( --count <= 0 )
   				return( 4 );
			}

		return( 2 );
		}
	
    // Take the current tag and text contents and return them to the
    // search function.
    // Return code 1 is the status value maintained by the search
    // function.

    public int allText( String tag, String text )
    	{
		value = text;
    	return( 1 );
    	}

    // Version history and info stuff

    public static Object idcVersionInfo( Object obj )
    	{
    	return( "releaseInfo=dev," + "releaseRevision=" + "$Rev: 88053 $" );
    	}
	}
