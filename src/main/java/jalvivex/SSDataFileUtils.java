/*
 * Replaces [!--$ ... --] tokens in page and data file text with computed URLs. Any token it cannot
 * or should not evaluate is left in place verbatim. evaluateDataFileTokens resolves tokens through
 * SSLink parsing and SSLinkFunctions. evaluateTokens evaluates only function names listed by the
 * caller, skips tokens inside anchor tags, and dispatches to computeWeblayoutLink or
 * computeRenditionLink. Both link builders call the SSCommon pre-evaluate, evaluate and
 * post-evaluate filters in that order, falling back to their own resolution when the evaluate
 * filter returns null.
 */
package jalvivex;

import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.common.Validation;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.server.DataUtils;
import zendatra.server.Service;
import zendatra.shared.DocumentPathBuilder;
import zendatra.shared.SharedObjects;

import java.io.CharConversionException;
import java.util.Properties;
import java.util.Vector;

public class SSDataFileUtils
{
	/**
	 * Token delimiters; the trimmed text between them is treated as a function call such as
	 * wcmUrl('resource','groups/x.gif').
	 */
	private static final String  MARKER_START     = "[!--$";
	private static final String  MARKER_END       = "--]";
	private static final int     MARKER_START_LEN = MARKER_START.length();  
	private static final int     MARKER_END_LEN   = MARKER_END.length();
	
	/**
	 * Process-wide cache of whether the docGetRenditionPath script function exists. Null means not
	 * yet probed; otherwise it holds Boolean.TRUE or Boolean.FALSE, which is why
	 * computeRenditionLink can compare it with ==.
	 */
	public static Boolean m_bHasCytaFen = null;

	/**
	 * For "x[!--$f()--]y" the start marker is at 1, the token text runs from 6 up to the end
	 * marker at 9, and the next search starts at 12, just past "--]". A token that evaluates to
	 * null is copied back unchanged, markers included. Input with no start marker is returned as
	 * the same object.
	 */
	public static String evaluateDataFileTokens(Service s, String sFile)
	{
		int iStartToken = sFile.indexOf(MARKER_START);
		if( iStartToken == -1 ) return sFile;

		String sOriginalToken, sToken, sReplacedToken;
		boolean bTrace = SystemUtils.isActiveTrace("jalvivex") && SystemUtils.m_verbose;
		// Twice the input length leaves room for replacements longer than their tokens.
		StringBuffer sb = new StringBuffer(sFile.length() * 2);

		int iLastEnd = 0; // end position of previous token
		int iEndToken;
		while( iStartToken >= 0 )
		{
			sb.append(sFile.substring(iLastEnd, iStartToken));

			// Search for end of token
			iEndToken = sFile.indexOf(MARKER_END, iStartToken + MARKER_START_LEN);
			if( iEndToken < 0 )
			{
				iLastEnd = iStartToken;
				break;
			}
			sToken = sFile.substring(iStartToken + MARKER_START_LEN, iEndToken).trim();
			sOriginalToken = sToken;

			sReplacedToken = evaluateToken(s, sToken);

			if( null == sReplacedToken )
			{
				sb.append(sFile.substring(iStartToken, iEndToken + MARKER_END_LEN));
			}
			else
			{
				sb.append(sReplacedToken);
				if (bTrace)
				{
					SystemUtils.trace("jalvivex", "evaluateDataFileTokens: original token = '" + sOriginalToken + "'");
					SystemUtils.trace("jalvivex", "evaluateDataFileTokens: replacement = '" + sReplacedToken + "'");
				}
			}

			iLastEnd = iEndToken + MARKER_END_LEN;
			iStartToken = sFile.indexOf(MARKER_START, iLastEnd); // starting next token
		}

		// Append remaining part of template
		if( iLastEnd < sFile.length() )
		{
			sb.append(sFile.substring(iLastEnd));
		}

		return sb.toString();
	}

	/**
	 * Builds an SSLink from the token and the binder's local siteId; parseWcmUrlFunction is tried
	 * only when parseLinkFunction returns false. When computeUrl finds no target and
	 * SSUseMissingLinkTargetFallback is true (the default), computeLinkTokenUrl supplies the URL.
	 * A ServiceException is printed and yields null, so the caller keeps the token.
	 */
	private static String evaluateToken( Service s, String sToken )
	{
		String sReplacedToken = null;

		try
		{
			String    sSiteId = s.getBinder().getLocal("siteId");
			SSLink theLink     = new SSLink(sToken, sSiteId, s);

			if( theLink.parseLinkFunction() || theLink.parseWcmUrlFunction() )
			{
				sReplacedToken = SSLinkFunctions.computeUrl(s, theLink);
				if( sReplacedToken == null && SharedObjects.getEnvValueAsBoolean("SSUseMissingLinkTargetFallback", true) )
				{
					sReplacedToken = SSLinkFunctions.computeLinkTokenUrl(s, theLink);
					if( SystemUtils.isActiveTrace("jalvivex-urls") ) SystemUtils.trace("jalvivex-urls",  "Server Side Links: Missing Target Fallback: " + sReplacedToken);
				}
			}
		}
		catch( ServiceException e )
		{
			e.printStackTrace();
		}

		return sReplacedToken;
	}

	/**
	 * Same scan as evaluateDataFileTokens, but a token is evaluated only when its function name is
	 * listed in vEvaluatedProps, through the three-argument evaluateToken. A failure on one token
	 * is traced and that token is kept, so the rest of the page is still processed.
	 */
	public static String evaluateTokens(Service s, String sPageBody, Vector vEvaluatedProps) throws ServiceException
	{
		int iStartToken = sPageBody.indexOf(MARKER_START);
		if( iStartToken == -1 ) return sPageBody;

		String sOriginalToken, sToken, sReplacedToken;
		boolean bTrace = SystemUtils.isActiveTrace("jalvivex") && SystemUtils.m_verbose;
		StringBuffer sb = new StringBuffer(sPageBody.length() * 2);

		int iLastEnd = 0; // end position of previous token
		int iEndToken;
		String sTagName;
		while( iStartToken >= 0 )
		{
			sb.append(sPageBody.substring(iLastEnd, iStartToken));

			// Search for end of token
			iEndToken = sPageBody.indexOf(MARKER_END, iStartToken + MARKER_START_LEN);
			if( iEndToken < 0 )
			{
				iLastEnd = iStartToken;
				break;
			}
			sToken = sPageBody.substring(iStartToken + MARKER_START_LEN, iEndToken).trim();
			sOriginalToken = sToken;

			sReplacedToken = null;
			sTagName = getTagNameAt( sPageBody, iStartToken );
			// Tokens inside an <a ...> start tag are never evaluated here and stay verbatim. For
			// example, <a href="[!--$wcmUrl(...)--]"> is left alone, while the same token in <img
			// src=...> is evaluated.
			if( !(sTagName != null && "a".equalsIgnoreCase(sTagName)) )
			{
				boolean bIsPlaceholderOrUnknownToken = true;
				// With SSLeaveNonTagTokensUnevaluatedInContributor set, a token outside any start
				// tag, such as one in body text, is also kept verbatim; by default such tokens are
				// evaluated.
				if( SharedObjects.getEnvValueAsBoolean("SSLeaveNonTagTokensUnevaluatedInContributor", false) )
				{
					if( sTagName == null )
					{
						bIsPlaceholderOrUnknownToken = false;
					}
				}

				if( bIsPlaceholderOrUnknownToken )
				{
					try
					{
						sReplacedToken = evaluateToken(s, sToken, vEvaluatedProps );
					}
					catch( ServiceException e )
					{
						SystemUtils.trace("jalvivex-links",  "Failed to evaluate: " + sOriginalToken );
					}
				}
			}

			if( null == sReplacedToken )
			{
				sb.append(sPageBody.substring(iStartToken, iEndToken + MARKER_END_LEN));
			}
			else
			{
				sb.append(sReplacedToken);
				if (bTrace)
				{
					SystemUtils.trace("jalvivex", "evaluateTokens: original token = '" + sOriginalToken + "'");
					SystemUtils.trace("jalvivex", "evaluateTokens: replacement = '" + sReplacedToken + "'");
				}
			}

			iLastEnd = iEndToken + MARKER_END_LEN;
			iStartToken = sPageBody.indexOf(MARKER_START, iLastEnd); // starting next token
		}

		// Append remaining part of template
		if( iLastEnd < sPageBody.length() )
		{
			sb.append(sPageBody.substring(iLastEnd));
		}

		return sb.toString();
	}

	/**
	 * The function name is the trimmed text before the first '(', or the whole token when there is
	 * none or the token starts with '('. It must equal a trimmed entry of vEvaluatedProps;
	 * otherwise null is returned and the token stays. A listed name with no branch below throws.
	 */
	public static String evaluateToken( Service s, String sToken, Vector vEvaluatedProps ) throws ServiceException
	{
		String sFunctionName;
		String sReplacedToken = null;
		int iLeftParen;

		// Determine which function to call
		iLeftParen = sToken.indexOf("(");
		if( iLeftParen > 0 )
		{
			sFunctionName  = sToken.substring(0, iLeftParen);
		}
		else
		{
			sFunctionName  = sToken;
		}
		sFunctionName = sFunctionName.trim();

		boolean bFound = false;
		for( int iKnown = 0; iKnown < vEvaluatedProps.size(); iKnown++ )
		{
			if( sFunctionName.equals(((String)vEvaluatedProps.elementAt(iKnown)).trim()) )
			{
				bFound = true;
				break;
			}
		}

		if (bFound)
		{
			if ( sFunctionName.equals("ssWeblayoutUrl") )
			{
				Vector vRenditionParms = parseParamList(sToken,false);
				if( vRenditionParms.size() != 1 )
				{
					throw new ServiceException("Bad parameter list for ssWeblayoutUrl");
				}
				String sWeblayoutParam = (String)vRenditionParms.elementAt(0); // inclusive of leading groups/ or fragments/
				sReplacedToken = SSDataFileUtils.computeWeblayoutLink(s, sWeblayoutParam);
			}
			else if ( sFunctionName.equals("wcmUrl") )
			{
				// Unlike ssWeblayoutUrl, wcmUrl arguments go through the XML-escape and
				// header-style decoders before splitting. At least a purpose and a target are
				// required. A purpose other than resource or rendition leaves the result null, so
				// the token is kept.
				Vector vWcmUrlParms = parseParamList(sToken,true);
				if( vWcmUrlParms.size() < 2 )
				{
					throw new ServiceException("Bad parameter list for wcmUrl");
				}

				String sPurpose = (String)vWcmUrlParms.elementAt(0);
				if( sPurpose.equals("resource") )
				{
					String sWeblayoutParam = (String)vWcmUrlParms.elementAt(1); // inclusive of leading groups/ or fragments/
					sReplacedToken = SSDataFileUtils.computeWeblayoutLink(s, sWeblayoutParam);
					if( sReplacedToken == null || sReplacedToken.equals("") )
					{
						// A null or empty link rewraps the trimmed token in its markers, so the
						// output keeps the token instead of an empty string.
						sReplacedToken = MARKER_START + sToken + MARKER_END;
					}
				}
				else if( sPurpose.equals("rendition") )
				{
					// A rendition needs a third argument naming the rendition, as in
					// wcmUrl('rendition','doc1','web').
					if( vWcmUrlParms.size() < 3 )
					{
						throw new ServiceException("Bad parameter list for wcmUrl");
					}
					String sRenditionOrWeblayout = (String)vWcmUrlParms.elementAt(1);
					String sRenditionSpec = (String)vWcmUrlParms.elementAt(2);
					sReplacedToken = SSDataFileUtils.computeRenditionLink(s, sRenditionOrWeblayout, sRenditionSpec);
					if( sReplacedToken == null || sReplacedToken.equals("") )
					{
						sReplacedToken = MARKER_START + sToken + MARKER_END;
					}
				}
			}
			else if (sFunctionName.equals("HttpRelativeWebRoot"))
			{
				sReplacedToken = DocumentPathBuilder.getRelativeWebRoot();
			}
			else
			{
				throw new ServiceException("No implementation for evaluating '" + sFunctionName + "' in data files!");
			}
		}
		return sReplacedToken;
	}

	/**
	 * Scans backwards from iIndex. Reaching '>' first, or the start of the text with no '<', means
	 * the token is not in a start tag, and null is returned. After a '<' it skips whitespace and
	 * collects letters, so '<img src="' gives img and '< a href=' gives a. A '<' followed by '/'
	 * or '!' collects no letters and gives null.
	 */
	public static String getTagNameAt( String sContent, int iIndex )
	{
		// Does token appear as part of starting open tag (<tagname)?
		// If so, return tag name. Else null.
		String sTagName = null;
		try
		{
			int    iSearchPos = -1 + iIndex;
			int    iDoneCode  = 0;
			char   c;

			search_for_tag_open_or_newline:
			while( iSearchPos >= 0 )
			{
				c = sContent.charAt(iSearchPos);
				if( c == '>' ) return null; // ending previous tag or maybe comment
				if( c == '<' ) { iDoneCode = 1; break search_for_tag_open_or_newline; }
				iSearchPos--;
			}

			if( iDoneCode == 1 )
			{
				iSearchPos++;
				search_for_tag_name_or_not:
				for( ; iSearchPos < iIndex; iSearchPos++ )
				{
					c = sContent.charAt(iSearchPos);
					// The empty statement makes whitespace just advance the loop; the first other
					// character ends it.
					if( Validation.isSpace(c) );
					else break search_for_tag_name_or_not;
				}

				sTagName = "";
				search_for_end_of_tag_name:
				for( ; iSearchPos < iIndex; iSearchPos++ )
				{
					c = sContent.charAt(iSearchPos);
					if( Validation.isAlpha(c) ) sTagName += c;
					else
						break search_for_end_of_tag_name;
				}
				if( sTagName.length() == 0 ) sTagName = null;
			}
		}
		catch( Exception e )
		{
			SystemUtils.dumpException(null, e);
		}

		return sTagName;
	}

	/**
	 * Accepts three forms: a path starting with groups/ or fragments/ (tested case-insensitively
	 * after trimming), a single name with no slash taken as a dDocName, and anything else, which
	 * throws. The result of either accepted branch goes through filterPostEvaluateLink.
	 */
	public static String computeWeblayoutLink( Service s, String webLayoutString ) throws ServiceException
	{
		webLayoutString = SSCommon.filterPreEvaluateLink(s, "resource", webLayoutString, null);
		String sResult;
		String sWeblayout = webLayoutString.trim().toLowerCase();
		if( sWeblayout.indexOf("groups/") == 0 || sWeblayout.indexOf("fragments/") == 0 )
		{
			sResult = SSCommon.filterEvaluateLink(s, "resource", null, null, null, webLayoutString, null);
			if( sResult == null )
			{
				// The untrimmed, original-case parameter is appended, so groups/public/a.gif
				// becomes the relative web root followed by groups/public/a.gif.
				sResult = DocumentPathBuilder.getRelativeWebRoot() + webLayoutString;
			}
		}
		else if( sWeblayout.indexOf("/") < 0 )
		{
			// a single element is taken as a dDocName
			String sPathOrDoc_Name = webLayoutString;
			sResult = SSCommon.filterEvaluateLink(s, "resource", null, null, sPathOrDoc_Name, null, null );
			if( sResult == null )
			{
				try
				{
					// DocumentPathBuilder.computeWebUrlDir expects DOC_INFO resultset
					DataBinder dataBinder = new DataBinder();
					// The lookup writes into a new binder holding a clone of the service's local
					// data, so the service's own binder is not changed by it.
					dataBinder.setLocalData( (Properties) s.getBinder().getLocalData().clone() );

					if( !SSCommon.getDocInfo(sPathOrDoc_Name, s, dataBinder, false, null) )
					{
						throw new ServiceException("Failed to locate DOC_INFO for content with dDocName '" + webLayoutString + "' in computeWeblayoutLink.");
					}
					ResultSet rsetDocInfo = dataBinder.getResultSet("DOC_INFO");
					if( rsetDocInfo == null || rsetDocInfo.isEmpty() || rsetDocInfo.first() == false )
					{
						throw new ServiceException("Empty DOC_INFO resultset found for content with dDocName '" + webLayoutString + "' in computeWeblayoutLink.");
					}
					else
					{
						// computeWebUrlDir is given a binder that holds only the DOC_INFO result
						// set.
						DataBinder binderForComputeWebUrlDir= new DataBinder();
						binderForComputeWebUrlDir.addResultSet("DOC_INFO", rsetDocInfo);
						String sWebUrlDir = DocumentPathBuilder.computeWebUrlDir(binderForComputeWebUrlDir, false/*bIsAbsoluteUrl*/);
						if( sWebUrlDir != null )
						{
							// A directory that is not root-relative and ends in &webFileName= is a
							// query-string form. The CGI root, or failing that the web root, is
							// put in front of it.
							if( !(sWebUrlDir.startsWith("/")) && sWebUrlDir.endsWith("&webFileName=") )
							{
								// may be HTTP mode path instead of relative path
								String sRelativeWebRoot = SharedObjects.getEnvironmentValue("HttpRelativeCgiRoot" );
								if( sRelativeWebRoot == null ) sRelativeWebRoot = DocumentPathBuilder.getRelativeWebRoot();
								if( sRelativeWebRoot != null ) sWebUrlDir = sRelativeWebRoot + sWebUrlDir;
							}
						}
						// For example, dDocName MyDoc with release state E, revision label 2 and
						// extension gif ends as the directory plus mydoc~2.gif, while release
						// state Y gives mydoc.gif.
						if( "YUI".indexOf(ResultSetUtils.getValue(rsetDocInfo, "dReleaseState")) < 0 )
						{
							// append revision label for release states other than Y, U and I
							String sRevisionAppendedSpecial = ResultSetUtils.getValue(rsetDocInfo, "dRevLabel");
							sPathOrDoc_Name += "~" + sRevisionAppendedSpecial.toLowerCase();
						}
						String sWebExtension = ResultSetUtils.getValue(rsetDocInfo, "dWebExtension");
						// A dot is added only when missing, so gif and .gif both end as .gif.
						if( sWebExtension != null && sWebExtension.length() > 0 )
						{
							if( sWebExtension.charAt(0) != '.' )
							{
								sWebExtension = "." + sWebExtension;
							}
						}
						
						sResult = sWebUrlDir + sPathOrDoc_Name.toLowerCase() + sWebExtension;
					}
				}
				catch( DataException e )
				{
					throw new ServiceException("Failed to locate webpath for content with dDocName '" + webLayoutString + "' in computeWeblayoutLink.");
				}
			}
		} // end: singular element --> dDocName
		else
		{
			throw new ServiceException("Unrecognized parameter syntax in computeWeblayoutLink. Parameter='" + webLayoutString + "'");
		}

		sResult = SSCommon.filterPostEvaluateLink(s, "resource", null, null, sResult);
		return sResult;

	}

	/**
	 * When the rendition filter returns null, the URL comes from evaluating Idoc script. The web
	 * rendition uses ssWeblayoutUrl, other renditions use docGetRenditionPath when that function
	 * exists, and otherwise a GET_FILE service URL is built. filterPostEvaluateLink runs in every
	 * case.
	 */
	public static String computeRenditionLink( Service s, String sDocOrPath, String sRendition ) throws ServiceException
	{
		sDocOrPath = SSCommon.filterPreEvaluateLink(s, "rendition", sDocOrPath, sRendition);
		String path = SSCommon.filterEvaluateLink(s, "rendition", null, null, sDocOrPath, null, sRendition);

		if( path == null )
		{
			// The probe result is cached once it succeeds. If the probe throws, the field stays
			// null, this call takes the GET_FILE branch, and the next call probes again.
			if( SSDataFileUtils.m_bHasCytaFen == null )
			{
				try
				{
					String sScriptResult = null;
					sScriptResult = s.getPageMerger().evaluateScript("<$idocTestForFunction(\'docGetRenditionPath\')$>");
					SSDataFileUtils.m_bHasCytaFen =  StringUtils.convertToBool(sScriptResult, false) ? Boolean.TRUE : Boolean.FALSE;
				}
				catch( Exception ex2)
				{
					SystemUtils.dumpException(null, ex2);
				}
			}

			// Both values are converted by toIdocLiteral before being placed inside quoted script
			// arguments.
			String sLitDocOrPath = SSCommon.toIdocLiteral(sDocOrPath);
			String sLitRendition = SSCommon.toIdocLiteral(sRendition);

			String sURLFunctionCall = "";
			String sGenerationScriptUrl = "";
			if( "web".equalsIgnoreCase(sRendition) )
			{
				sGenerationScriptUrl = "<$ssWeblayoutUrl('" + sLitDocOrPath + "')$>";
			}
			else if( SSDataFileUtils.m_bHasCytaFen == Boolean.TRUE )
			{
				// use the digital asset manager's rendition path function
				String sDocGetRenditionPathCall = "docGetRenditionPath";
				String sDocGetRenditionPathArgs = "\'" + sLitRendition + "\', \'" + sLitDocOrPath + "\'";

				sGenerationScriptUrl = "<$" + sDocGetRenditionPathCall + "(" + sDocGetRenditionPathArgs + ")$>";
			}
			else
			{
				// GET_FILE service for content items (rather than links)
				// Latest revision instead of latest released revision for SSContributor links
				boolean bIsContributorContext = DataUtils.getLocalBoolean(s.getBinder(), "SSContributor", false );
				// Requests with SSContributor true in local data get the latest revision; all
				// others get the latest released revision.
				sGenerationScriptUrl = "<$HttpCgiPath$>?IdcService=GET_FILE" + "&dDocName=<$url('" + sLitDocOrPath + "')$>";
				sGenerationScriptUrl += "&Rendition=<$url('" + sLitRendition + "')$>";
				sGenerationScriptUrl += "&RevisionSelectionMethod=" + (bIsContributorContext ? "Latest" : "LatestReleased");
			}

			sURLFunctionCall = sGenerationScriptUrl;

			path = SSScriptExtensions.evaluateIncludeXmlEx(s, sURLFunctionCall, false);
		}

		return SSCommon.filterPostEvaluateLink(s, "rendition", null, null, path);
	}

	/**
	 * Returns the text between each matching pair of quotes, in order; function names, commas and
	 * parentheses outside quotes are ignored. For example, wcmUrl('rendition',"doc1",'web') gives
	 * rendition, doc1, web. A quote of the other kind inside a parameter is kept, so 'a"b' gives
	 * a"b, and there is no escape character. An unterminated quote empties the whole result.
	 */
	public static Vector parseParamList( String sToken, boolean bXmlDecode )
	{
		Vector vResult = new Vector();
		boolean bDQuote = true;
		boolean bInParam = false;
		StringBuffer sbCurToken = new StringBuffer();

		if( bXmlDecode )
		{
			// Decoding runs before the quote scan, so the scan sees the decoded text; if
			// header-style decoding fails, the XML-decoded text is used as is.
			char[] asXmlToken = new char[sToken.length()];
			sToken.getChars(0,asXmlToken.length,asXmlToken,0);
			sToken = StringUtils.decodeXmlEscapeSequence(asXmlToken,0,asXmlToken.length);
			try
			{
				sToken = StringUtils.decodeHttpHeaderStyle(sToken);
			}
			catch( IllegalArgumentException e )
			{
				// leave as is
			}
		}

		for( int i=0; i<sToken.length(); i++ )
		{
			if( !bInParam )
			{
				// search for starting param boundary
				if( sToken.charAt(i) == '\'' )
				{
					bDQuote = false;
					bInParam = true;
				}
				else if( sToken.charAt(i) == '"' )
				{
					bDQuote = true;
					bInParam = true;
				}
			}
			else
			{
				// search for ending param boundary
				if( bDQuote )
				{
					if( sToken.charAt(i) == '"' )
					{
						bInParam = false;
						vResult.add(sbCurToken.toString());
						sbCurToken.setLength(0);
					}
					else
					{
						sbCurToken.append(sToken.charAt(i));
					}
				}
				else
				{
					if( sToken.charAt(i) == '\'' )
					{
						bInParam = false;
						vResult.add(sbCurToken.toString());
						sbCurToken.setLength(0);
					}
					else
					{
						sbCurToken.append(sToken.charAt(i));
					}
				}
			}
		}

		if( bInParam )
		{
			// no matching quote
			vResult.clear();
		}

		return vResult;
	}
}
