/*
 * Records which document is the current data file and the revision id requested for it, and points
 * a file service at the web URL of a region template document. qdPrepareRendition puts dDocName
 * into the binder as SS_DATAFILE and pushes it on the SS:DataFileStack evaluation stack. When a
 * dID is given, it also stores that dID in a map kept in the service's object cache under
 * QD_CACHED_RENDITION_MAP. qdPrepareDelivery picks a template name from the request, then the
 * environment, then a built-in name. It builds that template's web URL into fileUrl and has the
 * FileService derive the web file name from it.
 */
package jalvivex.quickdiff;

import zendatra.common.FileUtils;
import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.server.FileService;
import zendatra.server.ServiceHandler;
import zendatra.shared.DocumentPathBuilder;
import zendatra.shared.SharedObjects;

import java.util.HashMap;
import java.util.Map;

import jalvivex.SSCommon;

/**
 * <p>The Service Handler that performs QuickDiff specific services.</p>
 */
public class SSQDFileServiceHandler extends ServiceHandler
{
    /** Cache key of the rendition map */
    public static final String QD_CACHED_RENDITION_MAP = "QuickDiff:RenditionMap";

    /**
     * <p>Sets the data file from dDocName and records its dID in the
     * cached rendition map.</p>
     */
    public void qdPrepareRendition()
        throws ServiceException, DataException
    {
        // dDocName is required, so a request without it fails here before anything is put in the
        // binder or the stack.
        String dataFile = SSCommon.getRequiredLocal(m_binder, "dDocName");

        m_binder.putLocal("SS_DATAFILE",dataFile);
        SSCommon.pushEvaluationData(m_service, "SS:DataFileStack", dataFile);

        // The map is only created or updated when dID is present and non-empty, so a request
        // without dID leaves any earlier mapping untouched.
        String renditionDocumentId = m_binder.getLocal("dID");
        if ((renditionDocumentId != null) && (renditionDocumentId.length() != 0))
        {
        	@SuppressWarnings("unchecked")
			Map<String, String> renditionMap = (Map<String, String>)m_service.getCachedObject(QD_CACHED_RENDITION_MAP);
            // The map is created lazily on first use and lives in the service cache, so every
            // later call on the same service adds to the same map.
            if (renditionMap == null)
            {
                renditionMap = new HashMap<String, String>();
                m_service.setCachedObject(QD_CACHED_RENDITION_MAP, renditionMap);
            }
            // Keys are lower-cased, so "MyPage" and "mypage" share one entry, and a later dID for
            // either replaces the earlier one.
            renditionMap.put(dataFile.toLowerCase(), renditionDocumentId);
        }
    }

    /**
     * <p>Resolves the region template and sets the web file name from
     * its URL.</p>
     */
    public void qdPrepareDelivery()
        throws ServiceException, DataException
    {
        // The template name falls back in order: the regionTemplate request value, then the
        // SSQuickDiffDefaultRegionTemplate environment value, then the literal
        // SS_DEFAULT_REGION_TEMPLATE; an empty string counts as missing at each step.
        String templateDocName = m_binder.getLocal("regionTemplate");
        if ((templateDocName == null) || (templateDocName.length() == 0))
        {
            templateDocName = SharedObjects.getEnvironmentValue("SSQuickDiffDefaultRegionTemplate");
            if ((templateDocName == null) || (templateDocName.length() == 0))
            {
                templateDocName = "SS_DEFAULT_REGION_TEMPLATE";
            }
        }
        if ((templateDocName == null) || (templateDocName.length() == 0))
        {
            String msg = LocaleUtils.encodeMessage("csSSQuickDiffRegionTemplateMissing", null);
            throw new ServiceException(msg);
        }

        // Compute URL of the file to get rendition from
        DataBinder infoBinder = new DataBinder();
        // A false result from getDocInfo means the template's info could not be found, which
        // becomes the csSSQuickDiffRegionTemplateUnavailable error below.
        if (SSCommon.getDocInfo(templateDocName, m_service, infoBinder,false,
                                "webPath"))
        {
            String webPath = infoBinder.getLocal("webPath");

            String urlDir = DocumentPathBuilder.computeWebUrlDir(infoBinder, false);
            // The URL joins the computed web directory of the template with only the last name
            // segment of its webPath.
            String fullUrl = urlDir + FileUtils.getName(webPath);

            m_binder.putLocal("fileUrl", fullUrl);
            // fileUrl is put in the binder before this call, which reads it.
            FileService fs = (FileService) m_service;
            fs.createWebFileNameFromRelativeUrl();
        }
        else
        {
            String msg = LocaleUtils.encodeMessage("csSSQuickDiffRegionTemplateUnavailable", null);
            throw new ServiceException(msg);
        }
    }
}
