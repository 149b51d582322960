/*
 * Scores a fixed list of categories against the whole document text and sets value to the best
 * category name. The factory fills m_cats, m_doStem, m_proximityWordCount and m_spanPunc before
 * execute runs. execute fetches tokenized or normalized text and calls searchText for each
 * category; each keyword is either a plain phrase or two phrases joined by an operator. Each
 * search routine counts occurrences and feeds them to updateScore, which adds weighted counts or
 * flags the category as a forced winner or loser. The node callbacks are not used and return 7.
 */
package renreno;

import zendatra.common.Report;

import java.util.Enumeration;

public class SccRuleOptionList extends SccRule
	{
	public SccCategory[] m_cats;
	public boolean m_doStem = false;
    public boolean m_spanPunc = false;
	public int m_proximityWordCount = 0;
	
	// Constructor for setting rule name and key at creation time.

	public SccRuleOptionList( String ruleName, String ruleKey )
		{
		name = ruleName;
		key = ruleKey;
		}
	
	// Execute the rule.

	public int execute( SccRequest request, SccDocument doc )
		{
		// Loop over the stored categories searching for normalized
		// versions of the keywords in the normalized document text.
		// If there's a winner, break out of the loop and lock it in.
		// The category score is calculated by searchText( ).

		String text = "";
		// m_spanPunc alone decides which form of the document text is searched.
		if( m_spanPunc )
			{
			trace( false, "execute", "Calling SccDocument.getTokenizedText( )" );
			trace( false, "execute", "Call SccDocument.getTokenizedText( ) ..." );
			text = doc.getTokenizedText();
			}
		else
			{
			trace( false, "execute", "Calling SccDocument.getNormalizedText( )" );
			trace( false, "execute", "Call SccDocument.getNormalizedText( ) ..." );
			text = doc.getNormalizedText();
			}
		trace( false, "execute", "Searching document text >>>" + text + "<<<" );

		// m_cats must be non-null; the factory rejects a null list before execute can run.
		for( int i = 0; i < m_cats.length; i++ )
			{
			// Search the text for an instance of each keyword. Set the score field
			// based on the resulting keyword counts, then test to see if we
			// have a winner or a loser.

			SccCategory cat = m_cats[i];
			// Flags and score are cleared before each search, and the loop stops at the first
			// category flagged as a winner.
			cat.score = 0;
			cat.winner = false;
			cat.loser = false;

			searchText( cat, text );

			if( cat.winner )
				break;
			}
			
		// Walk the scores, and return the biggest one that is over the count threshold,
		// and isn't a loser, unless there was a winner.

		long maxScore = 0;
		String catName = "";
		boolean forceWinner = false;

		trace( false, "execute", "Checking category scores" );
		// Categories are checked in array order. The first non-loser winner wins outright;
		// otherwise the highest score strictly above zero wins, and ties keep the earlier
		// category. For example, scores 3, 5, 5 pick the second category.
		for( int i = 0; i < m_cats.length; i++ )
			{
			trace( false, "execute", "Category " + i + "; name = " + m_cats[i].name + "; score = " + m_cats[i].score );
			if( !m_cats[i].loser )
				{
				if( m_cats[i].winner )
					{
					forceWinner = true;
					catName = m_cats[i].name;
					break;
					}
					
				if( (m_cats[i].score > maxScore) )
					{
					maxScore = m_cats[i].score;
					catName = m_cats[i].name;
					}
				}
			}

		// Without a forced winner, the best score must reach count; with count 4, a top score of 3
		// returns 110.
		if( !forceWinner && maxScore < count )
			{
			trace( false, "execute", "Min score threshold not exceeded" );
			return( 110 );
			}

		value = catName;
		return( 1 );
		}

	// Possible boolean rulekey fields.

	String relOpAnd = " $$AND$$ ";
	String relOpOr = " $$OR$$ ";
	String relOpAndNot = " $$AND_NOT$$ ";
	String relOpNear = " $$NEAR$$ ";
	
	// Search the text for an instance of each keyword and calculate the
	// category score. Return immediately if we're a winner or a loser.
	// If the rule key contains an advanced rule field or fields, calculate
	// these seperately before the default boolean AND is applied.

	protected void searchText( SccCategory cat, String text )
		{
		Enumeration eKeys = cat.keywords.keys();
		while( eKeys.hasMoreElements() )
			{
            String kwd = (String)eKeys.nextElement();
			// A keyword with no "$$" is a plain phrase. One that contains "$$" but no known
			// operator is also searched as plain text.
			if( kwd.indexOf( "$$" ) == -1 )
                searchTextKwd( cat, text, kwd );
            else
				{
                // Detect complex rule keys, process them and continue.
				
				int idx;
				// Only one operator per keyword is honored, tested in the order AND, OR, AND_NOT,
				// NEAR. " $$AND_NOT$$ " is not mistaken for AND, because the AND pattern needs "$$
				// " right after AND.
				if( ( idx = kwd.indexOf( relOpAnd ) ) != -1 )
					searchTextAnd( cat, text, kwd, idx );
				else if( ( idx = kwd.indexOf( relOpOr ) ) != -1 )
					searchTextOr( cat, text, kwd, idx );
				else if( ( idx = kwd.indexOf( relOpAndNot ) ) != -1 )
					searchTextAndNot( cat, text, kwd, idx );
				else if( ( idx = kwd.indexOf( relOpNear ) ) != -1 )
					searchTextNear( cat, text, kwd, idx );
				else
     				searchTextKwd( cat, text, kwd );
                }

			// A winner or loser flag is final for this category, so its remaining keywords are
			// skipped.
			if( cat.winner || cat.loser )
				break;
    		}
		}

	// Handle keywords with AND stuck in the middle of them.

	protected void searchTextAnd( SccCategory cat, String text, String kwd, int idx )
		{
		// If either part is missing, return without qualifying the category.

		String pre = null;
		String post = null;
		String normKwd;
		// Splitting happens on the normalized keyword, so the operator text must survive
		// normalizeText unchanged for splitString to find it.
		normKwd = SccUtils.normalizeText( kwd, false );
		pre = splitString( normKwd, relOpAnd, true );
		post = splitString( normKwd, relOpAnd, false );

		// Find the lesser of the two part counts and score with it.

		int preCount = getOccCount( text, pre );
		int postCount = getOccCount( text, post );

		// AND scores the smaller count, so 2 hits of the first phrase and 5 of the second score 2.
		if( preCount > postCount )
			updateScore( cat, kwd, postCount );
		else
			updateScore( cat, kwd, preCount );
		}

	// Handle keywords with $$OR$$ in the middle of them.
	// Unlike the AND operator, we just add in missing post or pre
	// contributions.

	protected void searchTextOr( SccCategory cat, String text, String kwd, int idx )
		{
		// If either part is missing, treat it as a zero count, return it's
		// value as the total.

		String pre = null;
		String post = null;
		String normKwd;
    	normKwd = SccUtils.normalizeText( kwd, false );
		pre = splitString( normKwd, relOpOr, true );
		post = splitString( normKwd, relOpOr, false );

		// Score with the sum of the two part counts.

		int preCount = getOccCount( text, pre );
		int postCount = getOccCount( text, post );

		// OR scores the sum, so 2 and 5 hits score 7.
		updateScore( cat, kwd, preCount + postCount );
		}

	// Handle keywords with AND_NOT instead of a space in the middle of them.
	// We just find the first keyword and see if there is any instance of the
	// second keyword anywhere in the document. If we looked closer, we'd
	// see if any instance was close enough to be excluded, but this parsing
	// is just too simple minded for that.

	protected void searchTextAndNot( SccCategory cat, String text, String kwd, int idx )
		{
		String pre = null;
		String post = null;
		String normKwd;
    	normKwd = SccUtils.normalizeText( kwd, false );
		pre = splitString( normKwd, relOpAndNot, true );
		post = splitString( normKwd, relOpAndNot, false );

		// Score with the first part count only if the second part is absent.

		int preCount = getOccCount( text, pre );
		int postCount = getOccCount( text, post );

		// AND_NOT scores the first phrase's count only when the second phrase appears nowhere in
		// the text; otherwise nothing is added.
		if( postCount == 0 )
			updateScore( cat, kwd, preCount );
		}
		
	// Handle keywords with $$NEAR$$ instead of a space in the middle of them.
	// Unlike the rest of the $$OPERATOR$$ logic, this requires the document
	// be normalized, then remain intact for the duration of the search
	// effort (which SccDocument.normalizedText( ) does. DO NOT STEM FOR
	// $$NEAR$$

	protected void searchTextNear( SccCategory cat, String text, String kwd, int idx )
		{

		// If either part is missing, return without qualifying the category.

		String pre = null;
		String post = null;
		int proxScore = 0;
		String normKwd;
    	normKwd = SccUtils.normalizeText( kwd, false );

		pre = splitString( normKwd, relOpNear, true );
		post = splitString( normKwd, relOpNear, false );

		// Now, walk forwards looking for an instance of pre. When found, look
		// backwards and forwards for an instance of the 'post' keyword. If one is
        // found, count the spaces in between. If there are no more spaces than the
		// proximity word count, we've got a close instance. Continue working
		// forwards through pre instances, repeating the above procedure, until
		// we exhaust the pre instances from the document.

		int preIdx = text.indexOf( pre, 0 );
		while( preIdx != -1 )
			{
			// head is the last post match whose end does not pass preIdx + 1, and tail is the first
			// one starting at or after preIdx + pre.length() - 2. Each pre match can therefore add
			// up to 2 to the score: one for a close post before it and one for a close post after
			// it.
			int head = text.lastIndexOf( post, preIdx + 2 - post.length( ) );
			int tail = text.indexOf( post, preIdx + pre.length( ) - 2 );
			if( head != -1 )
				{
                String sep = text.substring( head+post.length() - 1, preIdx + 1 );
				// The gap between the end of post and the start of pre counts as close when it has
				// no more spaces than m_proximityWordCount.
				if( SccUtils.countSpaces( sep ) <= m_proximityWordCount )
					proxScore++;
				}

			if( tail != -1 )
				{
				String sep = text.substring( preIdx+pre.length() - 2, tail + 1 );
				if( SccUtils.countSpaces( sep ) <= m_proximityWordCount )
					proxScore++;
				}
				
			if( head == -1 && tail == -1 )
				break;
				
			// Start looking for the next pre just short of the end of the
         	// current pre, so the separating spaces can be shared.
				
			preIdx = text.indexOf( pre, preIdx + pre.length() - 2 );
			}

		updateScore( cat, kwd, proxScore );
		}
	
    protected void searchTextKwd( SccCategory cat, String text, String kwd )
    	{
        String normKwd = SccUtils.normalizeText( kwd, false );
        // The keyword is normalized for searching, but the raw kwd goes to updateScore, which
        // trims it for the weight lookup.
        int count  = getOccCount( text, normKwd );

		trace( false, "searchTextKwd", "Found count " + count + " for keyword " + kwd );

        updateScore( cat, kwd, count );
    	}

    protected int getOccCount( String text, String kwd )
    	{
    	int count = 0;
		int startIdx = 0;
		
		int idx = text.indexOf( kwd, startIdx );

		while( idx != -1 )
			{
			count++;
			trace( false, "getOccCount", "Found " + kwd + " at index " + idx );
			
			// The next search starts at the match's last character, so a trailing pad space can
			// begin the next match; " cat " therefore occurs twice in " cat cat ".
			startIdx = idx + kwd.length() - 1;
			trace( false, "getOccCount", "Continuing search at index " + startIdx );
			
	        idx = text.indexOf( kwd, startIdx );
			}

    	return( count );
    	}
	
	protected void updateScore( SccCategory cat, String kwd, int count )
		{
		if( count == 0 )
			return;

        // The weight is looked up by the trimmed keyword. always is checked before never;
        // otherwise a count of 3 with weight 2 adds 6.
        SccKeywordWeight wt = cat.keywords.get( kwd.trim( ) ) ;
		if( wt.always )
			cat.winner = true;
		else if( wt.never )
			cat.loser = true;
		else
		    cat.score += count * wt.weight;
		}
    
	// Pull a compund keyword apart into it's component phrases.
    // If preOrPost is true, return the first item, otherwise return
    // the 2nd item.

    protected String splitString( String text, String kwd, boolean preOrPost )
    	{
        // For example, "red $$AND$$ blue" with the AND operator gives "red " as the first part and
        // " blue" as the second. The added spaces anchor each phrase at a word edge in spaced
        // text.
        int idx = text.indexOf( kwd );
        if( preOrPost )
            return( text.substring( 0, idx ) + " " );
        else
            return( " " + text.substring( idx+kwd.length() ) );
    	}

    // This function won't ever get called. Skip right through it.

    public int checkNode( String tagName, String tagParams )
    	{
    	return( 7 );
    	}
	
    // This function won't ever get called. Skip right through it.

    public int allText( String tagName, String text )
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

    // Dump a single category to the trace file, if enabled by logic in the
    // normal trace function.

    protected void dumpCat( boolean doTrace, String caller, SccCategory cat )
        {
        trace( doTrace, "dumpCat", "Function called by " + caller );

		Enumeration eKeys = cat.keywords.keys();
		while( eKeys.hasMoreElements() )
			{
			String keyword = (String)eKeys.nextElement();
   			// Each keyword is traced with its character codes separated by " | ", which shows
   			// apart characters that print alike.
   			String buf = "; char codes = ";

   			// Append this keywords character codes to the string buffer.

   			char indChars[] = keyword.toCharArray();
   			for( int chIdx=0; chIdx<indChars.length; chIdx++ )
       			buf += "" + (int)indChars[chIdx] + " | ";

    		trace( doTrace, "dumpCat<"+caller, "Found keyword " + keyword + buf );
    		}
        }
	}
