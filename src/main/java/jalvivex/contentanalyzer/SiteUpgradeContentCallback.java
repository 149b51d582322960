/*
 * Rewrites legacy site links in parsed page content into their upgraded forms. Each handle method
 * gets one piece of content (a JavaScript href, a plain reference, a script block, a style block
 * or a comment) and passes it through one or more fixup callbacks. Each callback supplies a Perl5
 * pattern and builds a replacement from the match groups, mostly by asking m_filterContext for the
 * new link. matchAndFixup drives every callback and is also re-entered from inside callbacks, all
 * sharing the single m_perl matcher, so a callback must read the groups it needs before starting a
 * nested match. Every method returns null when nothing changed.
 */
package jalvivex.contentanalyzer;

import zendatra.common.LocaleUtils;
import zendatra.common.SystemUtils;

import java.util.Vector;

import org.apache.oro.text.perl.MalformedPerl5PatternException;
import org.apache.oro.text.perl.Perl5Util;

public class SiteUpgradeContentCallback extends ContentCallback
{
    /**
     * One matcher is shared by matchAndFixup and every callback, and its group and offset state
     * belongs to whichever match ran last.
     */
    Perl5Util m_perl;
    Vector m_patterns;

	/**
	 * Each fixup is built once per instance and reused. The fragment parameter callbacks inside
	 * m_fixupFragmentInstance rewrite their own pattern on every use, so these objects carry state
	 * from one call to the next.
	 */
	ContentFixupCallback m_fixupLink;
	ContentFixupCallback m_fixupLinkWithTarget;
	ContentFixupCallback m_fixupNodelink;
	ContentFixupCallback m_fixupWeblayoutLink;
	ContentFixupCallback m_fixupFragmentInstance;
	ContentFixupCallback m_fixupCSSUrls;
	ContentFixupCallback m_fixupDynamicListGenericInstances;
	ContentFixupCallback m_fixupAspIncludes;

    public SiteUpgradeContentCallback()
    {
        m_perl = new Perl5Util();
        m_patterns = new Vector();

		m_fixupLink = new LinkFixupCallback();
		m_fixupLinkWithTarget = new LinkWithTargetFixupCallback();
		m_fixupNodelink = new NodelinkFixupCallback();
		m_fixupWeblayoutLink = new WeblayoutUrlFixupCallback();
		m_fixupFragmentInstance = new FragmentInstanceFixupCallback();
		m_fixupCSSUrls = new CSSUrlFixupCallback();
		m_fixupDynamicListGenericInstances = new LegacyDynamicListGenericFixupCallback();
		m_fixupAspIncludes = new AspIncludeFixupCallback();
    }

    /**
     * Runs the link, link-with-target and nodelink fixups in turn, each on the output of the one
     * before, so one string can be rewritten by several of them. Returns the last changed text, or
     * null if none of the three changed anything.
     */
    public String handleJavaScriptRef(String content)
    {
        String currContent = content;
        String newContent = null;
        String newContentPart = null;

		newContentPart = matchAndFixup(currContent, m_fixupLink);
		if (newContentPart != null)
		{
			currContent = newContentPart;
			newContent = newContentPart;
		}
		newContentPart = matchAndFixup(currContent, m_fixupLinkWithTarget);
		if (newContentPart != null)
		{
			currContent = newContentPart;
			newContent = newContentPart;
		}
		newContentPart = matchAndFixup(currContent, m_fixupNodelink);
		if (newContentPart != null)
		{
			currContent = newContentPart;
			newContent = newContentPart;
		}

		return newContent;
    }

    public String handleRef(String content)
    {
		return matchAndFixup(content, m_fixupWeblayoutLink);
	}

    public String handleScript(String content)
    {
    	String currContent = content;
    	String newContent = null;
    	String newContentPart = null;

    	// Script content is only examined when it holds an "<ssinfo" marker; otherwise null is
    	// returned without running either fixup. The two fixups chain the same way as in
    	// handleJavaScriptRef.
    	if (content != null && content.indexOf("<ssinfo") >= 0)
    	{
			newContentPart = matchAndFixup(currContent, m_fixupFragmentInstance);
			if (newContentPart != null)
			{
				currContent = newContentPart;
				newContent = newContentPart;
			}

			newContentPart = matchAndFixup(currContent, m_fixupDynamicListGenericInstances);
			if (newContentPart != null)
			{
				currContent = newContentPart;
				newContent = newContentPart;
			}
		}

		return newContent;
	}

    public String handleStyle(String content)
    {
		return matchAndFixup(content, m_fixupCSSUrls);
	}

    public String handleComment(String content)
    {
		return matchAndFixup(content, m_fixupAspIncludes);
	}

	/**
	 * Applies the callback's regular expression repeatedly to the content and
	 * replaces each match with the callback's fixup.
	 *
	 * @return the fixed content, or null if nothing was changed
	 */
	protected String matchAndFixup(String content, ContentFixupCallback callback)
	{
		String newContent = null;
		if (content == null || callback == null)
			return null; // Nothing to fix
		try
		{
			String regExp = callback.getRegularExpression();
			if (content == null || regExp == null)
				return null; // Nothing to do.

			boolean contentHasFixup = false;
			int startIndex = 0, endIndex = 0;
			// newContentBuffer holds the whole text with every replacement made so far, while
			// newContent is only its unsearched tail starting at replaceOffset. Offsets from
			// beginOffset and endOffset are relative to that tail, so replaceOffset is added to
			// turn them into buffer positions.
			StringBuffer newContentBuffer = new StringBuffer(content);
			newContent = newContentBuffer.toString();
			int replaceOffset = 0;
			while (m_perl.match(regExp, newContent))
			{
				// The offsets are taken before fixupContent runs, because several callbacks run
				// further matches on m_perl and overwrite them.
				startIndex = m_perl.beginOffset(0);
				endIndex = m_perl.endOffset(0);

				String newMatch = callback.fixupContent(newContent, m_perl);
				if (newMatch != null)
				{
					contentHasFixup = true;
					newContentBuffer.replace(startIndex + replaceOffset, endIndex + replaceOffset, newMatch);
					// Adjust end index to the index of next character past what we just replaced.
					endIndex = startIndex + newMatch.length();
				}
				// The next search starts just after the replacement, or after the unchanged match,
				// so replaced text is never searched again. Example: in "a javascript:link('x') b"
				// RE_LINK matches 2 to 22. A replacement of length 10 goes in at 2, endIndex
				// becomes 12, and the next search covers only " b", which starts at buffer index
				// 12.
				replaceOffset += endIndex;
				newContent = newContentBuffer.toString().substring(replaceOffset);
			}
			// The full buffer is returned only if at least one callback returned text; a match
			// whose fixup returned null stays as it was.
			if (contentHasFixup)
				newContent = newContentBuffer.toString();
			else
				newContent = null;
		}
		catch (MalformedPerl5PatternException e)
		{
			SystemUtils.errorEx(e,
				LocaleUtils.encodeMessage("csSSUpgradePatternError", null, callback.getRegularExpression()),
				"jalvivex");
			e.printStackTrace();
			newContent = null;
		}
		catch (Exception e)
		{
			// Any runtime failure inside a callback, such as a bad substring index, is logged and
			// makes the whole result null, so fixups already made in this call are dropped too.
			SystemUtils.errorEx(e,
				LocaleUtils.encodeMessage("csSSUpgradeFixupError", null, content, callback.getRegularExpression()),
				"jalvivex");
			e.printStackTrace();
			newContent = null;
		}

		return newContent;
	}

	/**
	 * Follows StringBuffer.replace's rules. When start equals end this is a pure insertion, which
	 * the fixups that locate an empty group rely on.
	 */
	public static String replaceSubString(String str, int start, int end, String repl)
	{
		StringBuffer strBuf = new StringBuffer(str);
		strBuf.replace(start, end, repl);
		return strBuf.toString();
	}

	/////////////////////////////////////////////////////////////////////////////////
	// CALLBACK CLASSES
	/////////////////////////////////////////////////////////////////////////////////

	public abstract class ContentFixupCallback
	{
		/**
		 * A null pattern makes matchAndFixup return null at once, so a callback without a pattern
		 * changes nothing.
		 */
		public String m_regExp = null;

		public String getRegularExpression() { return m_regExp; }
		public void setRegularExpression(String s) { m_regExp = s; }
		/**
		 * Returning null means the current match is left as it is. Subclasses override this to
		 * build replacement text from perl's current match.
		 */
		public String fixupContent(String orig, Perl5Util perl) { return null; }
	}

	/**
	 * Anchored at the start of the text. Group 1 is an optional first path segment ending in a
	 * slash. Group 2 runs from "groups/" through any "@..." segments and "documents/" up to the
	 * first quote.
	 */
	public static final String RE_WEBLAYOUT_URL = "/^(/?[^/'\"]*/)?(groups/[^/'\"]+/(?:@[^/'\"]+/)*documents/[^'\"]+)/";

	public class WeblayoutUrlFixupCallback extends ContentFixupCallback
	{
		public WeblayoutUrlFixupCallback()
		{
			super();
			setRegularExpression(RE_WEBLAYOUT_URL);
		}

		public String fixupContent(String url, Perl5Util perl)
		{
			String newUrl = null;
			String g0 = perl.group(1);
			boolean okayToReplace = false;
			// A relative prefix, one not starting with a slash, must equal the current relative
			// web root once both are in "/.../" form, e.g. "cs/" becomes "/cs/". A missing, empty
			// or slash-led prefix is always accepted, and when no web root is known a relative
			// prefix is never replaced.
			if (g0 != null && g0.length() != 0 && g0.charAt(0) != '/')
			{
				String httpRelWebRoot = m_filterContext.computeHttpRelativeWebRoot();
				if (httpRelWebRoot == null || httpRelWebRoot.length() == 0)
				{
					okayToReplace = false;
				}
				else
				{
					String srcRelWithRoot = canonicalizeHttpRelativeWebRoot(g0);
					okayToReplace = srcRelWithRoot.equals(httpRelWebRoot);
				}
			}
			else
			{
				okayToReplace = true;
			}
			if (okayToReplace)
			{
				String newDocUrl = perl.group(2);
				newUrl = m_filterContext.computeNewWeblayoutUrl(newDocUrl);
			}
			return newUrl;
		}

		/**
		 * Turns backslashes into slashes and adds a leading and a trailing slash where missing,
		 * e.g. cs\web becomes /cs/web/. Null or empty input is returned unchanged.
		 */
		public String canonicalizeHttpRelativeWebRoot(String httpRelWebRoot)
		{
			if(httpRelWebRoot == null || httpRelWebRoot.length() == 0)
			{
				return httpRelWebRoot;
			}

			// Normalize to the "/.../" form so that equivalent roots compare equal.

			httpRelWebRoot = httpRelWebRoot.replace('\\','/');

			if (httpRelWebRoot.charAt(0) != '/')
			{
			   httpRelWebRoot = "/" + httpRelWebRoot;
			}

			if (httpRelWebRoot.charAt(httpRelWebRoot.length() -1) != '/')
			{
			   httpRelWebRoot = httpRelWebRoot + "/";
			}

			return httpRelWebRoot;
		}
	}

	/**
	 * Group 1 is the numeric node id. The optional quotes and trailing semicolon are part of the
	 * match, so the whole javascript:nodelink(...) call is replaced.
	 */
	public static final String RE_NODELINK = "/javascript:nodelink\\s*\\(\\s*['\"]?(\\d+)['\"]?()\\s*\\);?/";
	public class NodelinkFixupCallback extends ContentFixupCallback
	{
		public NodelinkFixupCallback()
		{
			super();
			setRegularExpression(RE_NODELINK);
		}

		public String fixupContent(String url, Perl5Util perl)
		{
			String newUrl = null;
			String nodeId = perl.group(1);
			newUrl = m_filterContext.computeNewNodelink(nodeId);
			return newUrl;
		}
	}

	public static final String RE_NODELINK_WITH_SITEID = "/javascript:nodelink\\(\\s*['\"]?(\\d+)['\"]?\\s*(?:,\\s*['\"]([^'\")]+)['\"])\\s*\\);?/";

	public static final String RE_LINK = "/javascript:link\\s*\\(\\s*['\"]([^'\")]+)['\"]\\s*\\);?/";
	public class LinkFixupCallback extends ContentFixupCallback
	{
		public LinkFixupCallback()
		{
			super();
			setRegularExpression(RE_LINK);
		}

		public String fixupContent(String content, Perl5Util perl)
		{
			String newContent = null;
			// Reads m_perl rather than the perl argument; matchAndFixup passes m_perl, so both
			// name the same matcher.
			String fullPath = m_perl.group(1);

			newContent = m_filterContext.computeNewLink(fullPath, null);
			return newContent;
		}
	}

	// Link to handle link() with Target attribute
	public static final String RE_LINK_WITH_TARGET = "/javascript:link\\s*\\(\\s*['\"]([^'\")]+)['\"]\\s*,\\s*['\"]?([^'\")]+?)['\"]?\\s*\\);?/";
	public static final String RE_LINK_WITH_TARGET_AND_SITEID = "/javascript:link\\s*\\(\\s*['\"]?[^'\")]+['\"]?\\s*,\\s*['\"]?([^'\")]+)['\"]?\\s*,\\s*['\"]?([^'\")]+)['\"]?\\s*\\);?/";

	public class LinkWithTargetFixupCallback extends ContentFixupCallback
	{
		public LinkWithTargetFixupCallback()
		{
			super();
			setRegularExpression(RE_LINK_WITH_TARGET);
		}

		public String fixupContent(String url, Perl5Util perl)
		{
			// Group 1 is the quoted path and group 2 the target, whose quotes are optional and
			// whose lazy match keeps a trailing quote out of it.
			String fullPath = perl.group(1);
			String target = perl.group(2);

			return m_filterContext.computeNewLink(fullPath, target);
		}
	}

	/**
	 * Group 2 captures the opening quote, if any, and the \2 back reference requires the same
	 * closing quote. Group 1 is url( with that quote, group 3 the bare address and group 4 the
	 * closing quote and parenthesis, e.g. url('a.gif') gives url(', a.gif and ').
	 */
	public static final String RE_CSS_URL = "/(url\\(\\s*(['\"]?))([^'\")]*)((\\2)\\s*\\))/";

    // Check to see if CSS url() is weblayout
    public class CSSUrlFixupCallback extends ContentFixupCallback
    {
        public CSSUrlFixupCallback()
        {
            super();
            setRegularExpression(RE_CSS_URL);
        }

        public String fixupContent(String content, Perl5Util perl)
        {
           String newUrl =  null;
           // All three groups are read before the nested matchAndFixup, which reuses m_perl and
           // would replace them. Only the address goes to the weblayout fixup, whose pattern is
           // anchored at its start, and the result is wrapped back in the original url( ) text.
           String urlTagPart = perl.group(1);
           String urlPart = perl.group(3);
           String urlTailPart = perl.group(4);

           newUrl = matchAndFixup(urlPart, m_fixupWeblayoutLink);
           if (newUrl != null)
           {
			   newUrl = urlTagPart + newUrl + urlTailPart;
           }
           return newUrl;
        }
    }

	/**
	 * Group 2 is the tag name, reused through \2 so the end tag must match it. The s flag lets the
	 * lazy body in group 3 span lines, and only tags with a fragmentid attribute match.
	 */
	public static final String RE_FRAGMENTINSTANCE_TAG = "/(<(fragmentinstance|element)\\s+[^>]*fragmentid=[^>]*>)(.*?)(</\\2\\s*>)/s";
	public static final String RE_FRAGMENT_LIBRARY_ATTRIBUTE = "/\\s+library=['\"]server:([^'\"]+)['\"]/";
	public static final String RE_FRAGMENT_ID_ATTRIBUTE = "/\\s+fragmentid=['\"]([^'\"]+)['\"]/";
	public static final String RE_ID_ATTRIBUTE = "/\\s+id=['\"]([^'\"]+)['\"]/";

	// In the parameter expressions group 1 is empty and group 2 holds the parameter value.
	public static final String RE_ASP_FRAGMENT_PARAMETER_PREFIX = "/\\sssPutVar\\s*\\(\\s*\"";
	/**
	 * Each prefix and suffix is joined around a parameter name to form one pattern. The empty
	 * group 1 sits just before the value's opening quote, after any whitespace, and the managed
	 * url fixup inserts text there.
	 */
	public static final String RE_ASP_FRAGMENT_PARAMETER_SUFFIX = "\"\\s*,\\s*()\\s*\"([^\"]*)\"/s";

	public static final String RE_HCSP_FRAGMENT_PARAMETER_PREFIX = "/";
	public static final String RE_HCSP_FRAGMENT_PARAMETER_SUFFIX = "\\s*=\\s*()\\s*\"([^\"]*)\"/s";

	public static final String RE_JSP_FRAGMENT_PARAMETER_PREFIX = "/\"\\s*";
	/**
	 * In JSP text the value is delimited by backslash-escaped quotes, and the lazy value group
	 * stops at the first escaped quote.
	 */
	public static final String RE_JSP_FRAGMENT_PARAMETER_SUFFIX = "\\s*=\\s*()\\s*\\\\\"(.*?)\\\\\"/s";

	public class FragmentInstanceFixupCallback extends ContentFixupCallback
	{
		/**
		 * This array runs parallel to m_parameterFixupCallbacks: index i pairs a parameter type
		 * with its callback, so both must keep the same length and order.
		 */
		String[] m_parameterTypes = new String[]{ "url", "managedurl" };
		FragmentInstanceContentFixupCallback[] m_parameterFixupCallbacks;

		public FragmentInstanceFixupCallback()
		{
			super();
			setRegularExpression(RE_FRAGMENTINSTANCE_TAG);
			m_parameterFixupCallbacks = new FragmentInstanceContentFixupCallback[] {
				new UrlContentFixupCallback(),
				new ManagedUrlContentFixupCallback()};
		}

		public String fixupContent(String content, Perl5Util perl)
		{
			String newContent = null;
			boolean contentHasFixup = false;

			// The groups are read first because the attribute matches below reuse perl and
			// overwrite them.
			String startTag = perl.group(1);
			String body = perl.group(3);
			String endTag = perl.group(4);
			String newBody = body;

			// Extract attributes we need (library, fragmentId, and instance id)
			String libraryId = null;
			String fragmentId = null;
			String instanceId = null;
			// Each attribute is looked up only if the one before was found, and all three must be
			// non-empty for any parameter to be processed.
			if (perl.match(RE_FRAGMENT_LIBRARY_ATTRIBUTE, startTag))
			{
				libraryId = perl.group(1);
				if (perl.match(RE_FRAGMENT_ID_ATTRIBUTE, startTag))
				{
					fragmentId = perl.group(1);
					if (perl.match(RE_ID_ATTRIBUTE, startTag))
						instanceId = perl.group(1);
				}
			}
			if (libraryId == null || fragmentId == null || instanceId == null ||
				libraryId.length() <= 0 || fragmentId.length() <= 0 || instanceId.length() <= 0)
			{
				// Attributes we need are not valid.  Skip processing.
			}
			else
			{
				for (int i = 0; i < m_parameterTypes.length; i++)
				{
					String paramType = m_parameterTypes[i];
					FragmentInstanceContentFixupCallback cb = m_parameterFixupCallbacks[i];
					// For each of the params that match the current type in this fragment,
					// find the corresponding value in the instance body and convert
					// according to the param type.
					Vector paramNames = m_filterContext.getFragmentParamNames(libraryId, fragmentId, paramType);
					for (int j = 0; paramNames != null && j < paramNames.size(); j++)
					{
						String paramName = (String)paramNames.elementAt(j);
						// Instance parameters are named instance id, underscore, parameter name.
						// For instance "frag1" and parameter "link" the pattern looks for
						// frag1_link.
						String theParameter = instanceId + "_" + paramName;
						cb.setFragmentInstanceParameterName(theParameter);
						// The callback's pattern is rebuilt for this name first. Each pass runs on
						// the body as rewritten so far, so the fixups for every parameter of both
						// types build on one another's output.
						String newBodyPart = matchAndFixup(newBody, cb);
						if (newBodyPart != null)
						{
							newBody = newBodyPart;
							contentHasFixup = true;
						}
					}
				}
				if (contentHasFixup)
					newContent = startTag + newBody + endTag;
			}
			return newContent;
		}

			/**
			* Base class for fixing up the parameter values of a fragment instance.
			*
			*/
		public abstract class FragmentInstanceContentFixupCallback extends ContentFixupCallback
		{
			String m_paramName = null;

			/**
			 * Must be called before the callback is used, since its pattern depends on the name;
			 * the pattern is rebuilt on every call.
			 */
			public void setFragmentInstanceParameterName(String pName)
			{
				m_paramName = pName;
				buildRegularExpression(pName);
			}

			public void buildRegularExpression(String paramName)
			{
				String paramPattern = null;

				// The extension from m_filterContext picks the syntax, compared ignoring case. asp
				// values are the second argument of ssPutVar, jsp values sit between
				// backslash-escaped quotes, and any other extension uses a plain name="value"
				// pair.
				String extension = m_filterContext.getFileExtension();
				if (extension.equalsIgnoreCase("asp"))
				{
					paramPattern = RE_ASP_FRAGMENT_PARAMETER_PREFIX + paramName + RE_ASP_FRAGMENT_PARAMETER_SUFFIX;
				}
				else
				if (extension.equalsIgnoreCase("jsp"))
				{
					paramPattern = RE_JSP_FRAGMENT_PARAMETER_PREFIX + paramName + RE_JSP_FRAGMENT_PARAMETER_SUFFIX;
				}
				else
				{
					paramPattern = RE_HCSP_FRAGMENT_PARAMETER_PREFIX + paramName + RE_HCSP_FRAGMENT_PARAMETER_SUFFIX;
				}

				setRegularExpression(paramPattern);
			}

			String getParameterValue(Perl5Util perl)
			{
				// The parameter value is the second group in all match expressions
				String theParameter = perl.group(2);
				return theParameter;
			}
		}

		public class UrlContentFixupCallback extends FragmentInstanceContentFixupCallback
		{
			public UrlContentFixupCallback()
			{
				super();
			}

			public String fixupContent(String content, Perl5Util perl)
			{
				String newContent = null;

				String url = getParameterValue(perl);

				String originalContent = perl.group(0);
				// Perl5Util's begin and end are relative to the start of the whole match, so they
				// index into originalContent directly.
				int startIndex = perl.begin(2);
				int endIndex = perl.end(2);

				// The match state is read before this call, because handleJavaScriptRef runs new
				// matches on the same matcher. A value that none of its fixups change leaves the
				// parameter untouched.
				String newUrl = SiteUpgradeContentCallback.this.handleJavaScriptRef(url);

				if (newUrl != null)
					newContent = replaceSubString(originalContent, startIndex, endIndex, newUrl);

				return newContent;
			}
		}

		public class ManagedUrlContentFixupCallback extends FragmentInstanceContentFixupCallback
		{
			public ManagedUrlContentFixupCallback()
			{
				super();
			}

			public String fixupContent(String content, Perl5Util perl)
			{
				String newContent = null;

				// Group 1 is the empty group before the value's quote, so start equals end and the
				// text is inserted rather than replacing anything. For example, in the plain form
				// name="/a.gif" becomes name=HttpRelativeWebRoot & "/a.gif".
				int startIndex = perl.begin(1);
				int endIndex = perl.end(1);

				if (startIndex >= 0 && endIndex >= startIndex)
				{
					String originalContent = perl.group(0);
					String newUrl = "HttpRelativeWebRoot & ";

					newContent = replaceSubString(originalContent, startIndex, endIndex, newUrl);
				}

				return newContent;
			}
		}
	}

	/**
	 * The \1 and \2 back references force every marker to use the same form as the first pair,
	 * either escaped (&lt; and &gt;) or raw (< and >). The empty group 3 marks where the new
	 * parameter goes, just after "nodeId=...&amp;".
	 */
	public static final String RE_LEGACY_DYNAMIC_LIST_GENERIC = "/href='(&lt;|<)\\$HttpCgiPath\\$(&gt;|>)\\?IdcService=SS_GET_PAGE&amp;nodeId=\\1\\$nodeId\\$\\2&amp;()\\1\\$ssFragmentInstanceId\\$\\2_NextRow=\\1\\$ssNextRow\\$\\2\\1\\$ssPreviewParam\\$\\2'/";

	public class LegacyDynamicListGenericFixupCallback extends ContentFixupCallback
	{
		public LegacyDynamicListGenericFixupCallback()
		{
			super();
			setRegularExpression(RE_LEGACY_DYNAMIC_LIST_GENERIC);
		}

		public String fixupContent(String content, Perl5Util perl)
		{
			String newContent = null;
			String oldTemplate = perl.group(0);
			String sep1 = perl.group(1);
			String sep2 = perl.group(2);
			int matchIndex = perl.begin(3);

			StringBuffer newTemplateBuf = new StringBuffer(oldTemplate);
			// The new parameter reuses the markers found. With raw markers it inserts
			// siteId=<$url(siteId)$>&amp; just before <$ssFragmentInstanceId$>, at group 3's
			// offset within the match.
			String siteIdParam = "siteId=" + sep1 + "$url(siteId)$" + sep2 + "&amp;";
			newTemplateBuf.insert(matchIndex, siteIdParam);
			newContent = newTemplateBuf.toString();

			return newContent;
		}
	}

	/**
	 * Group 1 is the first segment of the virtual path, slashes included. The match ends there, so
	 * only that segment can be replaced.
	 */
	public static final String RE_ASP_INCLUDE = "/#INCLUDE\\s+virtual\\s*=\\s*['\"](/[^/]+/)/i";

	public class AspIncludeFixupCallback extends ContentFixupCallback
	{
        public AspIncludeFixupCallback()
        {
			super();
			setRegularExpression(RE_ASP_INCLUDE);
		}

		public String fixupContent(String content, Perl5Util perl)
		{
			String newContent = null;
			String url = perl.group(0); // e.g. #include virtual="/Corp/img/co_disclaim"
			String httpRelWebRoot = perl.group(1); // e.g. "/Corp/"
			if (httpRelWebRoot == null || httpRelWebRoot.length() <= 0)
				return null;
			int startIndex = perl.begin(1);
			int endIndex = perl.end(1);

			String currHttpRelRoot = m_filterContext.computeHttpRelativeWebRoot();
			// The segment is replaced only when a current root is known and differs from it. An
			// equal root returns null, so the text stays as it is.
			if (currHttpRelRoot != null && !httpRelWebRoot.equals(currHttpRelRoot))
			{
				// Change the link to one that contains the custom http relative root
				newContent = replaceSubString(url, startIndex, endIndex, currHttpRelRoot);
			}
			return newContent;
		}
	}
}
