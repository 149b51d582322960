/*
 * Plugin filter that rewrites links in three phases chosen by the cached filterParameter. The pre
 * phase clears a per-request doc-name flag on the context. The main phase builds resource links
 * from a path, marks doc-name links for later, or supplies a server-relative site root. The post
 * phase wraps the evaluated doc-name link in a prefix and suffix. Defaults are read once from the
 * environment when the class loads; per-request binder values override them. Nothing runs unless
 * the context holds SSCommon.TRUE_VALUE under SSDoLinkEvaluation.
 */
package jalvivex;

import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.Workspace;
import zendatra.server.DirectoryLocator;
import zendatra.shared.DocumentPathBuilder;
import zendatra.shared.FilterImplementor;
import zendatra.shared.SharedObjects;

public class SSWCMLinkEvaluationFilters implements FilterImplementor
{
	public static String m_defaultLinkPrefix;
	public static String m_defaultLinkSuffix;
	public static String m_defaultDocNamePrefix;
	public static String m_defaultDocNameSuffix;
	public static boolean m_fixupEvenWithSiteId;
	public static String m_defaultServerRelativeSiteRoot;
	/**
	 * Context key holding the flag that carries the doc-name decision from the main phase to the
	 * post phase.
	 */
	public static final String m_strIsDocNameFixup = "SSFixupDocNameLink";
	
	
	static {
		// Runs once at class load, so environment changes made later are not seen by these
		// defaults.
		m_defaultLinkPrefix = SharedObjects.getEnvironmentValue("SSDefaultExternalUrlPrefix");
		m_defaultLinkSuffix = SharedObjects.getEnvironmentValue("SSDefaultExternalUrlSuffix");
		// The web root becomes the default prefix only when no explicit prefix is configured and
		// SSUseDefaultUrlPrefix is not false.
		if(m_defaultLinkPrefix == null && SharedObjects.getEnvValueAsBoolean("SSUseDefaultUrlPrefix", true))
		{
			m_defaultLinkPrefix = DirectoryLocator.getWebRoot(true);
			
			m_defaultLinkPrefix = FileUtils.directorySlashes(m_defaultLinkPrefix);
		}

		m_defaultDocNamePrefix = SharedObjects.getEnvironmentValue("SSDefaultExternalDocNamePrefix");
		m_defaultDocNameSuffix = SharedObjects.getEnvironmentValue("SSDefaultExternalDocNameSuffix");
		// When no explicit doc-name prefix is configured and SSUseDefaultDocNamePrefix is not
		// false, the base absolute root is the default.
		if(m_defaultDocNamePrefix == null && SharedObjects.getEnvValueAsBoolean("SSUseDefaultDocNamePrefix", true))
			m_defaultDocNamePrefix = DocumentPathBuilder.getBaseAbsoluteRoot();
		
		m_fixupEvenWithSiteId = SharedObjects.getEnvValueAsBoolean("SSFixupServerRelativeSiteRootAlways", false);
		m_defaultServerRelativeSiteRoot = SharedObjects.getEnvironmentValue("SSDefaultExternalServerRelativeSiteRoot");
		// With no configured value, the default root is an empty string, so a result is still
		// written in the main phase.
		if(m_defaultServerRelativeSiteRoot == null && SharedObjects.getEnvValueAsBoolean("SSUseDefaultServerRelativeSiteRoot", true))
			m_defaultServerRelativeSiteRoot = "";
	}

	public int doFilter(Workspace workspace, DataBinder binder, ExecutionContext context)
		throws DataException, ServiceException
	{
		if (context == null)
		{
			System.out.println("JalviVex: Plugin filter called without a context.");
			return 0;
		}

		Object parameter = context.getCachedObject("filterParameter");
		if (parameter == null || !(parameter instanceof String))
		{
			System.out.println("JalviVex: Plugin filter called without filter parameter.");
			return 0;
		}
		String filterParameter = (String)parameter;

		// Compared by reference, so only the exact SSCommon.TRUE_VALUE object enables evaluation;
		// an unknown parameter does nothing.
		if (context.getCachedObject("SSDoLinkEvaluation") == SSCommon.TRUE_VALUE)
		{
			if (filterParameter.equals("wcmLinkEvaluation"))
			{
				doWcmLinkEvaluation(workspace, binder, context);
			}
			else if (filterParameter.equals("wcmPreLinkEvaluation"))
			{
				doWcmPreLinkEvaluation(workspace, binder, context);
			}
			else if (filterParameter.equals("wcmPostLinkEvaluation"))
			{
				doWcmPostLinkEvaluation(workspace, binder, context);
			}
		}
		return 0;
	}

	public void doWcmPreLinkEvaluation(Workspace workspace, DataBinder binder, ExecutionContext context)
	{
		// Cleared before each evaluation, so a doc-name flag from an earlier link does not carry
		// over.
		context.setCachedObject(m_strIsDocNameFixup, SSCommon.FALSE_VALUE);
	}

	public void doWcmLinkEvaluation(Workspace workspace, DataBinder binder, ExecutionContext context)
	{
		String linkType = binder.getLocal("wcmLinkEvaluationType");
		if(linkType != null && linkType.equals("resource"))
		{
			String docName = binder.getLocal("wcmLinkEvaluationDocName");
			String path = binder.getLocal("wcmLinkEvaluationPath");
			if(docName != null && docName.length() != 0)
			{
				// No result is written here; the post phase builds it from wcmLinkEvaluationLink.
				context.setCachedObject(m_strIsDocNameFixup, SSCommon.TRUE_VALUE);				
			}
			else if(path != null && path.length() != 0)
			{
				String linkPrefix = binder.getLocal("SSLinkUrlEvaluationPrefix");
				String linkSuffix = binder.getLocal("SSLinkUrlEvaluationSuffix");
				
				if(linkPrefix == null)
					linkPrefix = m_defaultLinkPrefix;
				if(linkSuffix == null)
					linkSuffix = m_defaultLinkSuffix;
				
				// With both prefix and suffix null, no result is written. With prefix "/web/",
				// path "img/x.gif" and no suffix, the result is "/web/img/x.gif".
				if(linkPrefix != null || linkSuffix != null)
				{
					String link = "";
					if(linkPrefix != null)
						link += linkPrefix;
					link += path;
					if(linkSuffix != null)
						link += linkSuffix;
					
					binder.putLocal("wcmLinkEvaluationResult", link);
				}
			}
		}
		else if(linkType != null && linkType.equals("serverrelativesiteroot"))
		{
			String siteId = binder.getLocal("siteId");
			// The root is supplied only when no siteId is present, unless
			// SSFixupServerRelativeSiteRootAlways is set.
			if(m_fixupEvenWithSiteId || siteId == null)
			{
				String root = binder.getLocal("SSLinkEvaluationServerRelativeSiteRoot");
				if(root == null)
					root = m_defaultServerRelativeSiteRoot;
				
				binder.putLocal("wcmLinkEvaluationResult", root);
			}
		}
	}

	public void doWcmPostLinkEvaluation(Workspace workspace, DataBinder binder, ExecutionContext context)
	{
		// Acts only when the main phase flagged a doc-name resource link for this evaluation.
		if (context.getCachedObject(m_strIsDocNameFixup) == SSCommon.TRUE_VALUE)
		{
			String linkPrefix = binder.getLocal("SSLinkDocNameEvaluationPrefix");
			String linkSuffix = binder.getLocal("SSLinkDocNameEvaluationSuffix");
			
			if(linkPrefix == null)
				linkPrefix = m_defaultDocNamePrefix;
			if(linkSuffix == null)
				linkSuffix = m_defaultDocNameSuffix;
			
			String linkType = binder.getLocal("wcmLinkEvaluationType");
			String docName = binder.getLocal("wcmLinkEvaluationLink");
			
			// A result is written only for resource links that have a non-empty evaluated link and
			// at least a prefix or a suffix.
			if(linkType != null && linkType.equals("resource") && 
					(linkPrefix != null || linkSuffix != null) &&
					docName != null && docName.length() != 0)
			{
				String link = "";
				if(linkPrefix != null)
					link += linkPrefix;
				link += docName;
				if(linkSuffix != null)
					link += linkSuffix;
				binder.putLocal("wcmLinkEvaluationResult", link);
			}
		}
	}
}
