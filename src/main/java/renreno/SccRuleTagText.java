/*
 * Takes the tag parameters of the count-th node whose tag equals the key, doing all its work in
 * checkNode, which SccDocument.findNode calls for each node. Returning 1 from checkNode gives
 * execute its success status, and any other final status becomes 104. allText is never needed and
 * returns 7.
 */
package renreno;

import zendatra.common.Report;

public class SccRuleTagText extends SccRule
	{
	// Constructor for setting rule name and key at creation time.

	public SccRuleTagText( String ruleName, String ruleKey )
		{
		name = ruleName;
		key = ruleKey;
		}
	
	// Execute the rule.
	
	public int execute( SccRequest request, SccDocument doc )
		{
		// Parse the document looking for the occurance of the key
		// node. If found, the value is taken in checkNode( ).
   		// Otherwise return with not found status.
		
   		int sts = doc.findNode( this );
   		if( sts == 1 )
   			return( 1 );
   		else
   			return( 104 );
		}

	// If the incoming tag matches the key for this rule, update it's counter
	// and check to see if it's time to take its text, otherwise return
	// controll back to the higher level caller. The return
	// status values are custom from class to class and are used in
	// conjunction with the status to condition variables in the
	// SccDocument.findNode( ) function.

	public int checkNode( String tag, String tagParams )
		{
		if( tag.equals( key ) )
			{
   			// Each matching tag lowers the inherited count, so count 2 fires on the second match
   			// and count 0 or 1 fires on the first. The value taken is the tag's parameter string,
   			// not its enclosed text.
   			if( --count <= 0 )
   				{
   				// Pull the text contents out and return them to the
   				// search function. There is no allText( ) call required.

   				value = tagParams;
   				trace( false, "checkNode", "Rule fired - value = " + value );
   				return( 1 );
   				}
			}

		return( 2 );
		}
	
    // This function won't ever get called. Skip right through it.

    public int allText( String tag, String text )
		{
		return( 7 );
		}

    // Version history and info stuff

    public static Object idcVersionInfo( Object obj )
    	{
    	return( "releaseInfo=dev," + "releaseRevision=" + "$Rev: 88053 $" );
    	}
    
    // Generic call for programmer defined trace information.

    protected void trace( boolean force, String caller, String msg )
    	{
    	String origin = getClass().getName() + "." + caller + "( )";
    	String fullMsg = origin + " - " + msg;
    	Report.trace( "renreno", fullMsg, null );
    	if( force )System.out.println( fullMsg );
    	}
	}
