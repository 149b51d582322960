/*
 * Splits a query string on & into key/value pairs returned in a Properties object, keeping only
 * pairs with both a non-empty key and a non-empty value.
 */
package pelravia.server;

import java.util.Properties;
import java.util.StringTokenizer;

public class SctStringUtils
{
	//  This method splits a URL query string into separate Key/Value pairs
  public static Properties getQueryParms( String query )
  {
    Properties parms = new Properties( );
    StringTokenizer tokenizer = new StringTokenizer( query, "&" );
    while ( tokenizer.hasMoreTokens( ) )
    {
      String phrase = tokenizer.nextToken( );
      int idx = phrase.indexOf( "=" );
      // The split is at the first =, so 'a=1&b=&=x&k=p=q' yields a=1 and k='p=q', while 'b=' and
      // '=x' are dropped; a repeated key keeps its last value, and no URL decoding is done.
      if ( idx > 0 && idx < phrase.length( ) - 1 )
      {
        parms.put( phrase.substring( 0, idx ), phrase.substring( idx + 1 ) );
      } // if ( idx > 0 && idx < phrase.length( ) - 1 )
    } // while ( tokenizer.hasMoreTokens( ) )
    return parms;
  } // end of getQueryParms( ) method

  static public Object idcVersionInfo( Object o )
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 79461 $";
  } // end of idcVersionInfo( ) static method

} // end of class SctStringUtils
