/*
 * Runs a set of categorization requests against one document and reports the outcome as a numeric
 * status code. categorize checks its inputs, builds an SccDocument, parses the document at docUrl,
 * stores the native path on it and then passes that same parsed document to each SccRequest in
 * order. mapErrorCodeToString turns any status into readable text. lastError keeps the parser's
 * message from the most recent failed parse.
 */
package renreno;

import zendatra.common.Report;
import zendatra.common.ServiceException;

import java.util.Vector;

/*************************************************************/
/* SCC */
/*************************************************************/

public class Scc
	{

	// FIELDS
        public String lastError = null;

	//	constructor
    public Scc() {
    	}

    /*************/
    /* CATEGORIZE */
    /*************/

    public int categorize( String nativeDocUrl, String docUrl, Vector vecRequest ) throws ServiceException
    	{
	trace( false, "categorize", "Call to search doc " + docUrl );
	long startCatCallAt = System.currentTimeMillis();

        // Cleared on every call so that a message from an earlier call does not survive; it is set
        // again only when parsing fails.
        lastError = null;

        // check input parms
    	if ( vecRequest == null ) {
    		// Only a null list is rejected with 101; an empty Vector passes, the loop runs zero
    		// times and the call still returns 1.
    		trace( false, "categorize", "No Requests" );
     		return( 101 );
    		}
    	// Only docUrl is checked; nativeDocUrl may be null and is stored on the document
    	// unchanged.
    	if ( (docUrl == null) ) {
   		trace( false, "categorize", "No Document" );
    		return( 102 );
    		}

        // create the document handler
        SccDocument doc = null;
        try {
                trace( false, "categorize", "Creating SccDocument" );
                doc = new SccDocument( );
                trace( false, "categorize", "Created SccDocument" );
        	}
	catch( Exception e ) {
   		trace( false, "categorize", "Exception " + e + " doing new SccDocument( )" );
		// No case in mapErrorCodeToString covers 10002, so it maps to "No Message Text for Error
		// Code 10002".
		return( 10002 );
	        }

        // parse the structured document
    	trace( false, "categorize", "Calling doc.parse for " + docUrl );
        long startParseAt = System.currentTimeMillis();
        // A status of 1 means success; any other value is handed straight back to the caller, with
        // the document's message copied into lastError.
        int sts = doc.parse( docUrl );
        long endParseAt = System.currentTimeMillis();
        if ( sts != 1 ) {
    		trace( false, "categorize", "ERROR - Problem parsing " + docUrl + " : " + doc.m_lastError );
	        lastError = doc.m_lastError;
		return( sts );
		}
    	trace( false, "categorize", "doc.parse completed in " + ( endParseAt - startParseAt ) + " millis" );
        // The native path is set only after a successful parse and before any request runs, so
        // every request sees it.
        doc.m_nativeFilepath = nativeDocUrl;

        // Execute each request
        for( int i=0; i < vecRequest.size(); i++ )
        	{
        	// Each element must be an SccRequest or a ClassCastException is thrown. Values from
        	// execute are not checked, so the result of categorize does not reflect how the
        	// individual requests went.
        	SccRequest req = (SccRequest)vecRequest.elementAt( i );
        	req.execute( doc );
        	}

	// Finished
    	long endCatCallAt = System.currentTimeMillis();
    	trace( false, "categorize", "categorize completed in " + ( endCatCallAt - startCatCallAt ) + " millis" );

	// cleanup
	doc = null;
	return( 1 );
    	}


    /*****************/
    /* MAP ERROR CODE */
    /*****************/

    public String mapErrorCodeToString ( int lErrCode ) {

        String sMsg = null;

        // Codes are grouped by range: 1 is success, 101–103 are warnings, 1001–1006 are errors and
        // 10001 is severe.
        switch ( lErrCode ) {

            // Success Codes

            case 1:
                sMsg = "STS_SUCCESS - Request Satisfied";
                break;

           // Warning Codes

            case 101:
                sMsg = "WRN_NOREQUESTS - Request List is empty";
                break;

            case 102:
                sMsg = "WRN_NODOCUMENT - No Document to process";
                break;

            case 103:
                sMsg = "WRN_NORULEFIRED - None of the rules fired";
                break;

            // Error Codes

            case 1001:
                sMsg = "ERR_URLNOTFOUND - Document not found";
                break;

            case 1002:
                sMsg = "ERR_SAXPARSEEXCEPTION - SAX Parse Exception thrown while parsing document";
                break;

            case 1003:
                sMsg = "ERR_SAXEXCEPTION - SAX Exception thrown while parsing document";
                break;

            case 1005:
                sMsg = "ERR_UNSUPPORTEDRULE - Rule not supported for this Request type";
                break;

            case 1006:
                sMsg = "ERR_UNKNOWNRULE - Unknown Rule";
                break;

            // Severe Errors

            case 10001:
                sMsg = "SEV_NYI - This function is Not Yet Implemented";
                break;

            default:
                // An unmapped code still produces text that includes the number, so the result is
                // never null.
                sMsg = "No Message Text for Error Code " + lErrCode;
            }

        return( sMsg );
        }

    public static Object idcVersionInfo(Object userData)
        {
        return("releaseInfo=dev,releaseRevision=$Rev: 88053 $");
        }

	// TRACE
    protected void trace( boolean bIsLevel, String sCaller, String sMsg ) {
		// getClass gives the runtime class, so a subclass's traces carry its own name, in the form
		// "Class.caller( ) - msg".
		String sTrace = ( getClass().getName() ) + "." + sCaller + "( )" + " - " + sMsg;
		Report.trace( "renreno", sTrace, null );
		// When the flag is set the line is also echoed to standard output; every call in
		// categorize passes false.
		if ( bIsLevel ) {
			System.out.println( sTrace );
			}
		}

	}
