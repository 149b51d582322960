/*
 * Turns a rule type name and key into a configured SccRule. Most names map straight to a
 * constructor. OPTION_LIST, CATEGORY and FILETYPE also pull lookup data from the binder, and
 * CATEGORY loads its class by name from the CategorizerEngine table and then calls setup on it. A
 * null or unrecognized name gives null, while missing or broken configuration for a known name
 * raises SccException, so callers must handle both outcomes. Every step is traced under the
 * renreno section.
 */
package renreno;

import zendatra.common.Report;
import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.server.Service;

import java.util.Vector;

// Implementation of an Abstract Factory for creating SccRule objects of
// the correct type. Given the name of a rule type, this class decides
// which of the SccRule classes to use. Once a specific class is selected,
// this code will construct the class, and return a reference to the new
// object to the caller.

public class SccRuleFactory
	{
	public SccRuleFactory(){ }
	
    // Associate a class with a rule type name.
	
    public static SccRule createRule( Service sccHandler, DataBinder sccBinder, String strRuleName, String key )
			throws SccException
		{
		// If name is empty, return null.

		if( strRuleName == null )
			{
			trace( false, "createRule", "Null Rule Name" );
			return( null );
			}
			
		// Attempt to map the rule name to a specialized rule class.
	
		if( strRuleName.equals( "TAG_TEXT" ) )
			return( new SccRuleTagText( strRuleName, key ) );
	
		if( strRuleName.equals( "TAG_ALLTEXT" ) )
			return( new SccRuleTagAllText( strRuleName, key ) );
	
		if( strRuleName.equals( "TEXT_REMAINDER" ) )
			return( new SccRuleTextRemainder( strRuleName, key ) );
	
		if( strRuleName.equals( "TEXT_ALLREMAINDER" ) )
			return( new SccRuleTextAllRemainder( strRuleName, key ) );

		if( strRuleName.equals( "TEXT_FULL" ) )
			return( new SccRuleTextFull( strRuleName, key ) );

		if( strRuleName.equals( "TEXT_ALLFULL" ) )
			return( new SccRuleTextAllFull( strRuleName, key ) );

		if( strRuleName.equals( "TEXT_NEXT" ) )
			return( new SccRuleTextNext( strRuleName, key ) );

		if( strRuleName.equals( "TEXT_ALLNEXT" ) )
			return( new SccRuleTextAllNext( strRuleName, key ) );

		if( strRuleName.equals( "FIRST_PARAGRAPH" ) )
			return( new SccRuleFirstParagraph( strRuleName, key ) );

		if( strRuleName.equals( "FIRST_SENTENCE" ) )
			return( new SccRuleFirstSentence( strRuleName, key ) );

		if( strRuleName.equals( "TAG_TEXT_AS_DATE" ) )
			{
			SccRuleTagTextAsDate rule = null;
			rule = new SccRuleTagTextAsDate( strRuleName, key );
			// The date rule copies the client date format from the calling service at creation
			// time, so sccHandler must be non-null for this type.
			rule.m_userDateFormat = sccHandler.getClientDateFormat();
			return( rule );
			}

        // The next rules can't really be handled by the standard setup, since
        // they access data that must be loaded from the binder.
		
		if( strRuleName.equals( "OPTION_LIST" ) )
			{
			SccRuleOptionList rule = null;
			
			rule = new SccRuleOptionList( strRuleName, key );
			
			// Fetch the catagories and stash them in the rule object.
			// Rules generated from ruletype OPTION_LIST never use the stemming algorithm.

            rule.m_doStem = false;
			trace( false, "createRule", "Calling loadCategories for key " + rule.key );
			// loadCategories reads the list named by the key using the rule's inherited flags. A
			// null result is turned into an exception rather than returning a half-built rule.
			rule.m_cats = SccUtils.loadCategories( sccBinder, rule.key, rule.flags );
			if( rule.m_cats == null )
				{
				trace( false, "createRule", "Unknown or Corrupted Option List " + rule.key );
				throw new SccException( "Unknown or Corrupted Option List " + rule.key );
				}
			
			// Pull the proximity search value out of the binder and set up the (never changing)
			// proximity word count for the rule class.

            String proxCount = sccBinder.getLocal( "sccProximityWordcount" );
			// Integer.parseInt throws NumberFormatException for text that is not a decimal
			// integer, and that exception is not converted to SccException here.
			rule.m_proximityWordCount = Integer.parseInt( proxCount );
            trace( false, "createRule", "Setting OPTION_LIST proximity count to " + rule.m_proximityWordCount );

			String spanPunc = sccBinder.getLocal( "sccProximitySpanPunctuation" );
			// Only the exact lowercase string "true" enables span punctuation; any other text
			// leaves it off.
			rule.m_spanPunc = "true".equals( spanPunc );
            trace( false, "createRule", "Setting OPTION_LIST SpanPunctuation to " + rule.m_spanPunc );
			
			return( rule );
			}
			
		// Handle space reserved for categorization engines.
		
		if( strRuleName.equals( "CATEGORY" ) )
			{
			// Pull the CategorizerEngine rows from the CC data binder. There's an
			// error if the set is empty or not defined at all.

			trace( false, "createRule", "Setting up Categorizer rule" );

			DataResultSet drs = (DataResultSet) sccBinder.getResultSet( "CategorizerEngine" );
			if( drs == null || drs.getNumRows() == 0 )
				{
				trace( false, "createRule", "CategorizerEngine list empty or missing from CC Binder" );
				throw new SccException( "CategorizerEngine list empty or missing from CC Binder" );
				}

			// Parse the CatRulName into engine name and taxonomy name, should it exist. If there
			// was no engine name found it defaults to the first row in the list.
			
			drs.first();
			String catEngineName = "";
			String catEngineClassName = "";
			String catEngineSetup = "";
			Vector row = null;
			int idx = key.indexOf( "/" );
			if( idx != -1 )
				{
				catEngineName = key.substring( 0, idx );
				
				// Column 0 holds the engine name. For example, the key "engA/topics" looks up the
				// row whose first column is "engA".
				row = drs.findRow( 0, catEngineName );
				if( row == null )
					{
					trace( false, "createRule", "CategorizerEngine not found for name " + catEngineName );
					throw new SccException( "CategorizerEngine not found for name " + catEngineName );
					}
				}
			else
				row = drs.getCurrentRowValues();
					
			// Find out what other useful stuff we need to know about this
			// categorizer engine.
			
			catEngineClassName = (String)row.elementAt( 1 );
			catEngineSetup = (String)row.elementAt( 2 );
				
			// Create a new rule class object.
			
			Class cat = null;
			try
				{
				cat = Class.forName( catEngineClassName );
				}
			catch( ClassNotFoundException cnf )
				{
				trace( false, "createRule", "ClassNotFound thrown for " + catEngineClassName );
				throw new SccException( "ClassNotFound thrown for " + catEngineClassName );
				}

			// Create an SccRuleCategory object.

			SccRuleCategory catrc = null;
			try
				{
				// newInstance needs an accessible no-argument constructor. A class that is not an
				// SccRuleCategory fails the cast with ClassCastException, which is not caught
				// here.
				catrc = (SccRuleCategory)cat.newInstance();
				}
			catch( InstantiationException ie )
				{
				trace( false, "createRule", "InstantiationException " + ie + " thrown for " + catEngineClassName );
				throw new SccException("InstantiationException thrown for " + catEngineClassName );
				}
			catch( IllegalAccessException ia )
				{
				trace( false, "createRule", "InstantiationException " + ia + " thrown for " + catEngineClassName );
				throw new SccException("InstantiationException thrown for " + catEngineClassName );
				}

			// Setup the newly generated object calling it's setup( ) function.
			
			if( !catrc.setup( catEngineSetup, strRuleName, key ) )
				{
				trace( false, "createRule", "SccRuleCategory.setup() failed for " + catEngineClassName );
				throw new SccException( "SccRuleCategory.setup() failed for " + catEngineClassName );
				}
					
			// Return the new rule object. The rule name and key have already
			// been passed to it in the setup( ) call.
			
			return( catrc );
			}
		
		// Snarf up the filetype to value map from a scs table and store
		// it inside the SccRule object
		
		if( strRuleName.equals( "FILETYPE" ) )
			{
			SccRuleFiletype rule = null;
			
			rule = new SccRuleFiletype( strRuleName, key );
			
			// Fetch the filetype map and stash it in the rule object.
			
			trace( false, "createRule", "Calling loadFiletypeMap for key " + rule.key );
			// The filetype map is read from the binder under the rule key, and
			// SccRuleFiletype.execute later looks up file extensions in it.
			rule.map = SccUtils.loadScsFiletypeEquiv( sccBinder, rule.key );
			if( rule.map == null )
				{
				trace( false, "createRule", "Non existant Filetype map " + rule.key + " for SccRuleFiletype" );
				throw new SccException( "SccUtils.loadFiletypeMap() failed for " + rule.key );
				}
			
			return( rule );
			}
		
		// We made it to the end. This means no rule could be found to match
		// the incoming rule name.
		
		trace( false, "createRule", "Unknown Rule Name " + strRuleName );

		return( null );
		}

    // Version history and info stuff.

    public static Object idcVersionInfo( Object obj )
    	{
    	return( "releaseInfo=dev," + "releaseRevision=" + "$Rev: 88053 $" );
    	}
    
    // Generic call for programmer defined trace information.

    protected static void trace( boolean force, String caller, String msg )
    	{
    	// Messages are prefixed with the class and caller, e.g. "SccRuleFactory.createRule( ) -
    	// Null Rule Name". Setting force also echoes the line to standard output.
    	String origin = "SccRuleFactory." + caller + "( )";
    	String fullMsg = origin + " - " + msg;
    	Report.trace( "renreno", fullMsg, null );
    	if( force )System.out.println( fullMsg );
    	}
	}
