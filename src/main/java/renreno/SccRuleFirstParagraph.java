/*
 * Picks a representative paragraph from the text of every node whose tag equals the key. execute
 * resets a growable array and lets SccDocument.findNode drive checkNode and allText to collect the
 * texts. It then chooses the first text longer than a percentage of the average length, where the
 * percentage is the inherited count. The array, boost and fill index are per-execute state shared
 * with the callbacks.
 */
package renreno;

import zendatra.common.Report;

public class SccRuleFirstParagraph extends SccRule
	{
	// Define the base number of array elements to hold potential paragraphs
	// in an array. Update this BUMP if longer docs make it hash out.

    private static final int BUMP = 4;

	String[] paras;
	int boost;
    /**
     * fillIdx is both the number of stored paragraphs and the next free slot.
     */
    int fillIdx;

	// Constructor for setting rule name and key at creation time.

	public SccRuleFirstParagraph( String ruleName, String ruleKey )
		{
		name = ruleName;
		key = ruleKey;
		}
	
	// Execute the rule.

	public int execute( SccRequest request, SccDocument doc )
		{
		// Parse the document looking for paragraphs. Store each paragraph
        // found into an array. Pick the first thats longer than the trigger
		// percentage of the average paragraph size.

		paras = new String[ BUMP ];
		boost = BUMP;
        fillIdx = 0;
		
		trace( false, "execute", "Calling findNode for tag " + key );
   		int sts = doc.findNode( this );
		trace( false, "execute", "Back from findNode with status " + sts );
   		// Any findNode status other than 2 is reported as 104, even if some paragraphs were
   		// already collected.
   		if( sts != 2 )
   			return( 104 );
   			
   		// Ditch out if there's nothing to search. There will be something in
   		// this array if there's anything to find at all.

   		if( fillIdx == 0 )
   			{
   			value = null;
			trace( false, "execute", "Nothing found - Abandoning search" );
   			return( 105 );
   			}

   		// Figure out our score cutoff.

   		int totalLen = 0;
   		for( int i = 0; i < fillIdx; i++ )
   			totalLen += paras[i].length( );
   		// Integer math truncates the average before scaling. For example, lengths 10, 50 and 60
   		// give a total of 120 and an average of 40; with count 50 the threshold is 20, so the
   		// 50-character paragraph is chosen over the first.
   		int threshold = (totalLen / fillIdx) * count / 100;

   		// Walk the paragraphs, find the first one longer than the threshold.

   		for( int i = 0; i < fillIdx; i++ )
   			if( paras[i].length( ) > threshold )
   				{
   				value = paras[i];
				trace( false, "execute", "Returning paragraph " + value );
   				return( 1 );
   				}

		trace( false, "execute", "Paragraph selector didn't converge" );
   		// Reached only when no paragraph is strictly longer than the threshold, for instance when
   		// all lengths are equal and count is 100.
   		return( 10003 );
		}

	// If the incoming tag matches the key for this rule, get ready to sort
	// and return it in the allText( ) function, otherwise return controll
	// to the higher level caller telling them to keep parsing.
	// The return status values are custom from class to class and are used
	// in conjunction with the status to condition variables in the
	// SccDocument.findNode( ) function.

	public int checkNode( String tag, String tagParams )
		{
		if( tag.equals( key ) )
   			return( 4 );
		else
   			return( 2 );
		}
	
    // Store the paragraph away for later processing / sorting / returning.

    public int allText( String tag, String text )
    	{
        // Bump up the array size, if needed.

        if( fillIdx == paras.length )
            boostArray( );

        // Store the paragraph and increment the index.

        paras[ fillIdx ] = text;
        fillIdx++;

        // Keep searching.

        return( 2 );
    	}

    // Increment the array by the boost factor while doubling the boost.

    private void boostArray( )
        {
        // Capacity grows 4, 8, 16, 32, because boost starts equal to the size and doubles after
        // each use.
        int newSize = paras.length + boost;
        boost *= 2;

        String[] grown = new String[ newSize ];
        for( int i = 0; i < paras.length; i++ )
            grown[i] = paras[i];

        paras = grown;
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
