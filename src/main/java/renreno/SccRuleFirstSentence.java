/*
 * Builds a summary from the opening sentence of each matching node. execute resets the growable
 * paragraph array and lets SccDocument.findNode feed texts through checkNode and allText. It then
 * runs each stored text through a sentence BreakIterator and joins the first sentences with two
 * spaces. The inherited count caps how many sentences are used, with zero meaning all of them.
 */
package renreno;

import zendatra.common.Report;

import java.text.BreakIterator;

public class SccRuleFirstSentence extends SccRule
	{
	// Define the base number of array elements to hold potential paragraphs
	// in an array. Update this BUMP if longer docs make it hash out.

    private static final int BUMP = 4;

	String[] paras;
	int boost;
    int fillIdx;

	// Constructor for setting rule name and key at creation time.

	public SccRuleFirstSentence( String ruleName, String ruleKey )
		{
		name = ruleName;
		key = ruleKey;
		}
	
	// Execute the rule.

	public int execute( SccRequest request, SccDocument doc )
		{
		// Parse the document looking for the value of key. Stash each node
		// found into a string array, then pull off the first setences from
		// each paragraph and store them into the return value.

		paras = new String[ BUMP ];
		boost = BUMP;
        fillIdx = 0;

   		int sts = doc.findNode( this );
   		// Any findNode status other than 2 becomes 104 before the collected paragraphs are looked
   		// at.
   		if( sts != 2 )
   			return( 104 );
   			
   		// Ditch out if there's nothing to search. There will be something in
   		// this array if there's anything to find at all.

   		if( fillIdx == 0 )
   			return( 105 );

   		// We've got the paragraphs now stored up in the array.
   		// Pick off the first setance in each one, saving valid results
   		// in the return value string, until count found sentences have
   		// been found, or there are no more paragraphs to get sentences
		// from.

		int sentCount = 0;
		// value starts null so the first sentence is added without a leading separator. If no
		// paragraph yields a sentence, value stays null.
		value = null;
   		for( int i = 0; i < fillIdx; i++ )
   			{
   			String sent = getFirstSentence( paras[i] );
   			if( sent != null )
   				{
				if( value != null )
					value += "  ";
				else
					value = "";
				value += sent;
				trace( false, "execute", "Adding in sentence " + sent );

				sentCount++;
   				// For example, with count 2 and three paragraphs, the first two sentences found
   				// are joined as "A.  B." and the third paragraph is skipped. Paragraphs that yield
   				// no sentence do not count toward the limit.
   				if( count != 0 && sentCount >= count )
   					break;
   				}
   			}

   		if( sentCount == 0 )
   			return( 106 );

		return( 1 );
		}

	// If the incoming tag matches the key for this rule, get ready to sort
	// and return it in the allText( ) function, otherwise return controll
	// (and the match status) back to the caller for more parsing. The return
	// status values are custom from class to class and are used
	// in conjunction with the status to condition variables in the calling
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
        if( fillIdx == paras.length )
            boostArray( );

        paras[ fillIdx ] = text;
        fillIdx++;

        return( 2 );
    	}

    // Increment the array by the boost factor while doubling the boost.

    private void boostArray( )
        {
        // Capacities grow 4, 8, 16, 32, since boost starts at 4 and doubles after each grow.
        int newSize = paras.length + boost;
        boost *= 2;

        String[] grown = new String[ newSize ];
        for( int i = 0; i < paras.length; i++ )
            grown[i] = paras[i];

        paras = grown;
        }

	// Given a paragraph of text, parse out the first sentence and return it
	// in string form.

	private String getFirstSentence( String para )
		{
		// Snarf out the first sentence, if possible.

		if( para == null )
			return( null );
		
		if( para.length() == 0 )
			return( null );
			
		// getSentenceInstance uses the default locale, so sentence boundaries follow that locale's
		// rules.
		BreakIterator bit = BreakIterator.getSentenceInstance();
		bit.setText( para );
		int start = bit.first();
		// The span from the first boundary to the next is the first sentence, including any
		// trailing whitespace before the next sentence. A result of DONE ends the search with
		// null.
		int end = bit.next();
		if( end == BreakIterator.DONE )
			return( null );

		// Grab the substring out of the paragraph, commit it for posterity
		// and return it to the caller.

		String sent = para.substring( start, end );
		trace( false, "getFirstSentence", "Found sentence " + sent );
		return( sent );
		}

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
