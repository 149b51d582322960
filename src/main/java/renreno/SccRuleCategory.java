/*
 * Base for rules that hand categorization to an external engine instead of walking document nodes:
 * the factory builds a subclass by reflection, then calls setup, which records the rule name and
 * key and splits the key into engine and taxonomy parts. Subclasses supply getVersion, and the
 * node callbacks here just return 7.
 */
package renreno;

// This is just a tag class to identify external categorizer wrapper rules.
// All concrete categorizer rule classes must extend this abstract class or
// must include a method named idcVersionInfo( ) that returns the proper
// version string.
// Concrete classes that are intended to be used as external categorizer
// engine wrapper classes must implement all abstract methods, but the
// allText( ) and checkNode( ) functions are meaningless for these classes
// since the search strings are parsed out of the binder prior to getting
// here.

public abstract class SccRuleCategory extends SccRule
	{
	// Give external Rule classes somewhere to store the taxonomy name
	// extracted from the rule key.

	public String catEngine = "";
	public String taxonomy = "";

 	// Keep the compiler from bitching.

	public SccRuleCategory(){ }
	public SccRuleCategory(String ruleName, String ruleKey){}

 	// The concrete external categorizer wrapper rule classes will be
	// first initialized via a call to this func. The return code is
	// set to true/false depending on whether the rule was correctly
	// setup or not.

	public boolean setup(String sccBinder, String ruleName, String ruleKey)
		{
		name = ruleName;
		key = ruleKey;
		
		// Break the rule name into engine name / taxanomoy name if it
		// is discernible from the rule string.
		
		int idx = ruleKey.indexOf("/");
		// The split is at the first slash only, so a key of "eng/a/b" gives catEngine "eng" and
		// taxonomy "a/b". With no slash, catEngine keeps its initial empty value and the whole key
		// becomes the taxonomy.
		if( idx != -1 )
			{
			catEngine = ruleKey.substring( 0, idx );
			taxonomy = ruleKey.substring( idx + 1 );
			}
		else
			taxonomy = ruleKey;
			
		// This base version never fails and does not read sccBinder.
		return( true );
		}

 	// Node callbacks that have no meaning for categorizer engine rules.

	public int checkNode( String tagName, String tagParams ){ return( 7 ); }
	public int allText( String tagName, String text ){ return( 7 ); }

	public abstract String getVersion();
	
	// Version history and info stuff

	public static Object idcVersionInfo( Object obj )
		{
		return( "releaseInfo=dev," + "releaseRevision=" + "$Rev: 88053 $" );
		}
	}
