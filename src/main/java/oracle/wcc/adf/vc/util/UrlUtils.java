/*
 * Builds the links the UI hands out for documents, folders, renditions, help and sign-in, and
 * turns incoming request parameters back into revisions, folders, profiles and localization
 * preferences. Every download link depends on whether the revision's WCC instance has proxied
 * content enabled. If it does, the link goes through this application's /wccproxy servlet.
 * Otherwise it goes straight to the instance's absolute CGI URL with an IdcService command.
 * Absolute links are assembled by getApplicationUrl, which caches the scheme, host and port as a
 * request attribute, so most methods need a current FacesContext backed by an HttpServletRequest.
 * The request readers take their values from TaskFlowBean inside a bounded task flow and from HTTP
 * parameters otherwise, and they report failures through registerErrorMessage and a null result
 * rather than by throwing.
 */
package oracle.wcc.adf.vc.util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;

import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import oracle.adf.share.ADFContext;
import oracle.i18n.util.locale.LocaleUtil;
import oracle.wcc.adf.model.AssetBasketItem;
import oracle.wcc.adf.model.Attachment;
import oracle.wcc.adf.model.ConfigurationManager;
import oracle.wcc.adf.model.DocumentManager;
import oracle.wcc.adf.model.Folder;
import oracle.wcc.adf.model.FolderManager;
import oracle.wcc.adf.model.LocalizationPreferences;
import oracle.wcc.adf.model.Profile;
import oracle.wcc.adf.model.Rendition;
import oracle.wcc.adf.model.Revision;
import oracle.wcc.adf.model.WccContext;
import oracle.wcc.adf.model.WccException;
import oracle.wcc.adf.model.WccInstance;
import oracle.wcc.adf.model.WccInstanceConfiguration;
import oracle.wcc.adf.model.WccLogger;
import oracle.wcc.adf.model.form.FormManager;
import oracle.wcc.adf.model.impl.LocalizationPreferencesImpl;
import oracle.wcc.adf.model.util.StringUtils;
import oracle.wcc.adf.vc.TaskFlowBean;
import oracle.wcc.adf.vc.WccExceptionHandler;
import oracle.wcc.adf.vc.resource.DisBundle;
import oracle.wcc.adf.vc.resource.DocInfoBundle;
import oracle.wcc.adf.vc.resource.MainBundle;

/**
 * Utility methods for generating application and content URLs.
 */
public final class UrlUtils 
{
    
    /** Specifies the type of revision that gets retrieved in the URL. */
    public enum RevisionSelection
    {
        
        /** Specifies the specific revision. */
        SPECIFIC_REVISION,
        
        /** Specifies the latest released revision. */
        LATEST_RELEASED
        
    }
    
    /**
     * Appended to the request's context path by promptForAuthentication to build the redirect
     * target, for example /wcc/adfAuthentication?login=true for context /wcc.
     */
    public static final String AUTHENTICATION_SERVLET_LOGIN_URL = "/adfAuthentication?login=true";
    
    /**
     * Ends with an open end_url= parameter. logout concatenates the end URL directly after it, so
     * whatever follows this constant becomes the value of end_url.
     */
    public static final String AUTHENTICATION_SERVLET_LOGOUT_URL = "/adfAuthentication?logout=true&end_url=";
    
    /**
     * Used by getHelpTopicUrl only when TaskFlowBean supplies no help servlet path; it is then
     * placed after the request's context path.
     */
    public static final String OHW_SERVLET_PATH = "/wccuh";
    
    /**
     * getRenditionUrl substitutes this name for the rendition's own name when the rendition
     * reports isIndexData, so the download asks for indexData instead.
     */
    public static final String DAM_RENDITION_TOKEN = "indexData";
    
    /**
     * Compared with Rendition.getRendType in getRenditionsBundleUrl; a match adds an
     * AuxRenditionType of media for that bundle entry.
     */
    public static final String DAM_CONVERSION_MEDIA_TYPE = "video";
    
    /**
     * Shared by all static methods; messages are passed as several arguments and joined by
     * WccLogger rather than concatenated here.
     */
    private static final WccLogger s_Logger = WccLogger.getLogger();
    
    /**
     * Prefix for request-attribute keys. Using the class name keeps the cached scheme-host-port
     * attribute from clashing with attributes set by other code on the same request.
     */
    private static final String CACHE_PREFIX = UrlUtils.class.getName() + ".";
    
    /**
     * All members are static; the private constructor keeps the class from being instantiated.
     */
    private UrlUtils()
    {
        super();
    }

    /**
     * Returns the full URL for downloading a native file for a given revision.
     * <p>
     * If Content Proxying is enabled, then content is streamed through the
     * Content Proxy Servlet otherwise it is directly downloaded from the
     * Content Server.
     * 
     * @param revision the revision for which the file will be retrieved
     * @param selection specifies the type of revision to retrieve
     * @param externalUse specifies the server path type (i.e.: context-relative
     *        or absolute) to return
     * @return the URL string if revision is not <code>null</code>
     * @throws NullPointerException if any of the arguments is <code>null</code>
     * @throws IllegalArgumentException if revision has missing properties
     * @see Revision#getDDocName()
     * @see Revision#getDID()
     * @see Revision#getWccInstanceName()
     */
    public static final String getNativeFileUrl(Revision revision,
            RevisionSelection selection, boolean externalUse)
    {
        // Null arguments are rejected with a NullPointerException that names the argument, before
        // any property is read.
        if (revision == null)
        {
            throw new NullPointerException("revision");
        }
        
        if (selection == null)
        {
            throw new NullPointerException("selection");
        }
        
        // An empty dDocName is normalized to null and so fails like a missing one. The name is
        // checked even for SPECIFIC_REVISION, where getDownloadUrl never reads it, so both
        // selections have the same preconditions.
        String dDocName = StringUtils.normalizeEmptyStringToNull(revision
                .getDDocName());
        if (dDocName == null)
        {
            throw new IllegalArgumentException(
                    "Revision must have DDocName property");
        }
        
        // dID is required for LATEST_RELEASED too, because getDownloadUrl asserts it whatever the
        // selection is.
        BigInteger dID = revision.getDID();
        if (dID == null)
        {
            throw new IllegalArgumentException(
                    "Revision must have DID property");
        }
        
        // A null rendition adds no Rendition parameter, which is how the native file is requested.
        // With SPECIFIC_REVISION, dID 42 and direct access this gives
        // <cgiUrl>?IdcService=GET_FILE&dID=42&noCache=1&showSlimError=1.
        return getDownloadUrl(revision, selection, null/* rendition */,
                DownloadType.NATIVE, externalUse);
    }
    
    /**
     * Returns the full URL for downloading a web-viewable file for a given
     * revision.
     * <p>
     * If Content Proxying is enabled, then content is streamed through the
     * Content Proxy Servlet otherwise it is directly downloaded from the
     * Content Server.
     * 
     * @param revision the revision for which the file will be retrieved
     * @param selection specifies the type of revision to retrieve
     * @param externalUse specifies the server path type (i.e.: context-relative
     *        or absolute) to return
     * @return the URL string if revision is not <code>null</code>
     * @throws NullPointerException if any of the arguments is <code>null</code>
     * @throws IllegalArgumentException if revision has missing properties 
     * @see Revision#getWccInstanceName()
     * @see Revision#getDDocName()
     * @see Revision#getDID()
     */
    public static final String getWebViewableUrl(Revision revision,
            RevisionSelection selection, boolean externalUse)
    {
        if (revision == null)
        {
            throw new NullPointerException("revision");
        }
        
        if (selection == null)
        {
            throw new NullPointerException("selection");
        }
        
        // Same validation as getNativeFileUrl: both dDocName and dID must be present for either
        // selection.
        String dDocName = StringUtils.normalizeEmptyStringToNull(revision
                .getDDocName());
        if (dDocName == null)
        {
            throw new IllegalArgumentException(
                    "Revision must have DDocName property");
        }
        
        BigInteger dID = revision.getDID();
        if (dID == null)
        {
            throw new IllegalArgumentException(
                    "Revision must have DID property");
        }
        
        // Passing the rendition name web with DownloadType.WEB makes getDownloadUrl add
        // Rendition=web and, for direct access only, noSaveAs=1. For dID 42 through the proxy with
        // externalUse false the result is /wccproxy/d?dID=42&Rendition=web.
        return getDownloadUrl(revision, selection, "web", DownloadType.WEB,
                externalUse);
    }
    
    /**
     * Returns the URL for viewing the specified revision.
     * <p>
     * This method requires a valid FacesContext.
     *  
     * @param revision the revision
     * @return the viewer URL
     * @throws NullPointerException if revision is <code>null</code>
     * @throws IllegalArgumentException if revision has missing properties 
     * @see Revision#getDID()
     * @see Revision#getDDocTitle()
     * @see Revision#getWccInstanceName()
     * @see Revision#getDCreateDate()
     */
    public static final String getViewerUrl(Revision revision)
    {
        // Unlike the download builders, this one does not need dDocName; the viewer is addressed
        // by dID, title and instance name.
        if (revision == null)
        {
            throw new NullPointerException("revision");
        }
        
        BigInteger dID = revision.getDID();
        if (dID == null)
        {
            throw new IllegalArgumentException(
                    "Revision must have DID property");
        }
        
        // Only null is rejected here. An empty title passes and is sent as an empty documentTitle
        // value.
        String dDocTitle = revision.getDDocTitle();
        if (dDocTitle == null)
        {
            throw new IllegalArgumentException(
                    "Revision must have DDocTitle property");
        }
        
        // The viewer path is appended to the request's servlet path with no scheme, host or
        // context path. The result, such as /faces/oracle/imaging/viewer/page/viewer.jspx?..., is
        // therefore relative to the context root.
        HttpServletRequest req = getHttpServletRequestFromFacesContext();
        
        StringBuilder url = new StringBuilder(500);
        url.append(req.getServletPath());
        url.append("/oracle/imaging/viewer/page/viewer.jspx?");

        // The instance name comes from the WccInstance looked up with the revision's instance
        // name, not directly from the revision, so the instance's own name is what gets encoded.
        String wccInstanceName = WccContext.getWccInstance(revision.getWccInstanceName()).getName();
        url.append("serverInstance=");
        url.append(encode(wccInstanceName));
        url.append("&documentId=");
        // dID is appended without encoding, since BigInteger.toString yields only digits and an
        // optional minus sign.
        url.append(dID);
        url.append("&documentTitle=");
        url.append(encode(dDocTitle));
        
        
        // createdOn is optional and carries Timestamp.getTime, the milliseconds since the epoch,
        // as a plain number.
        Timestamp createDate = revision.getDCreateDate();
        if (createDate != null)
        {
            url.append("&createdOn=");
            url.append(createDate.getTime());    
        }
        
        // The locale comes from the session's preferred language. Each part is added only when
        // non-empty, so a Locale with language en and no country or variant yields only
        // language=en, and a null locale adds none of the three.
        Locale locale = WccContext.getWccSession()
                .getLocalizationPreferences().getPreferredLanguage();
        
        if (locale != null)
        {
            String country = locale.getCountry();
            if (!StringUtils.isNullOrEmpty(country))
            {
                url.append("&country=");
                url.append(encode(country));
            }
            
            String language = locale.getLanguage();
            if (!StringUtils.isNullOrEmpty(language))
            {
                url.append("&language=");
                url.append(encode(language));
            }
            
            String variant = locale.getVariant();
            if (!StringUtils.isNullOrEmpty(variant))
            {
                url.append("&variant=");
                url.append(encode(variant));
            }
            

        }

        // The remaining viewer options are fixed: both fit modes are FIT_WIDTH, and the horizontal
        // splitter is set to 150 and starts collapsed. Encoding FIT_WIDTH leaves it unchanged.
        url.append("&pageFitMode=");
        url.append(encode("FIT_WIDTH"));
        
        url.append("&thumbnailFitMode=");
        url.append(encode("FIT_WIDTH"));
        
        url.append("&horizontalSplitterPosition=");
        url.append(150);
        
        url.append("&horizontalSplitterCollapsed=");
        url.append(true);
        
        return url.toString();
    }
    
    /**
     * Returns the full URL for downloading a revision attachment file.
     * 
     * @param revision the parent revision for which the file will be retrieved
     * @param attachment the attachment for which the file will be retrieved
     * @return the URL string if parameters are not <code>null</code>
     * @throws NullPointerException if any of the parameters is <code>null</code>
     * @throws IllegalArgumentException if parent's DID or the attachment's
     *         external rendition name are missing
     * @see Revision#getDID()
     * @see Revision#getWccInstanceName()
     * @see Attachment#getExtRenditionName()
     */
    public static final String getAttachmentUrl(Revision revision,
            Attachment attachment)
    {
        // Both arguments are checked before either one's properties are read.
        if (revision == null)
        {
            throw new NullPointerException("revision");
        }
        
        if (attachment == null)
        {
            throw new NullPointerException("attachment");
        }
        
        // The parent's dID identifies the revision whose attachment is fetched; the attachment
        // itself supplies only the rendition name.
        BigInteger dID = revision.getDID();
        if (dID == null)
        {
            throw new IllegalArgumentException(
                    "Revision must have DID property");
        }

        // An empty external rendition name is normalized to null and rejected like a missing one.
        String extRenditionName = StringUtils.normalizeEmptyStringToNull(attachment
                .getExtRenditionName());
        if (extRenditionName == null)
        {
            throw new IllegalArgumentException(
                    "Attachment must have extRenditionName property");
        }
        
        // Attachments are always fetched from the specific revision with a context-relative URL.
        // DownloadType.ATTACHMENT makes getDownloadUrl add IsAttachment=1 right after the
        // Rendition value.
        return getDownloadUrl(revision, RevisionSelection.SPECIFIC_REVISION,
                extRenditionName, DownloadType.ATTACHMENT, false /* externalUse */);
    }

    /**
     * Returns the full URL for downloading a rendition file.
     * 
     * @param revision the revision for which the file will be retrieved
     * @param rendition the rendition for which the file will be retrieved
     * @return the URL string if parameters are not <code>null</code>
     * @throws NullPointerException if any of the parameters is <code>null</code>
     * @throws IllegalArgumentException if revision's DID or the rendition's
     *         external rendition name are missing
     * @see Revision#getDID()
     * @see Revision#getDDocName()
     * @see Revision#getWccInstanceName()
     */
    public static final String getRenditionUrl(Revision revision, Rendition rendition)
    {
         // Null checks come first, then the required properties, and only then is the rendition
         // kind used to choose how the URL is built.
         if (revision == null)
        {
            throw new NullPointerException("revision");
        }
        
        if (rendition == null)
        {
            throw new NullPointerException("rendition");
        }
        
        BigInteger dID = revision.getDID();
        if (dID == null)
        {
            throw new IllegalArgumentException("Revision must have DID property");
        }

        // The rendition name is required up front, even though only the final attachment branch
        // uses it.
        String extRenditionName = StringUtils.normalizeEmptyStringToNull(rendition.getRendName());
        
        if (extRenditionName == null)
        {
            throw new IllegalArgumentException("Attachment must have extRenditionName property");
        }

        // The branch order decides the outcome. A rendition flagged as both native and web is
        // treated as native. The video check reads the revision, not the rendition, and so applies
        // only to renditions that are none of native, web or dynamic conversion.
        String url="";
        
        if(rendition.isNativeRendition())
            //Native Rendition
            url = getNativeFileUrl(revision, RevisionSelection.SPECIFIC_REVISION, true);
        else if(rendition.isWebRendition())
        {
            // For the application/hcsp web format the rendition's own URL is reused, and the
            // no-cache, slim-error and no-save-as flags are appended after an ampersand. Every
            // other web format goes through getWebViewableUrl.
            if(rendition.getRendFormat().equals("application/hcsp"))
            {
                url = rendition.getRendUrl()+"&noCache=1&showSlimError=1&noSaveAs=1";
            }
            else
            {
                // Native and web renditions delegate with externalUse true, so these branches
                // return absolute URLs, unlike getAttachmentUrl.
                url = getWebViewableUrl(revision, RevisionSelection.SPECIFIC_REVISION, true);
            }
        }
        else if(rendition.isDynamicConversion())
            url = getDynamicConversionUrl(revision);
        else if(revision.isVideoAsset())
        {
            // For video assets the rendition URL is returned exactly as the rendition reports it,
            // with nothing appended.
            url = rendition.getRendUrl();
        }
        else
        {   
            // In the fallback branch an index-data rendition is requested under the indexData
            // name. Everything else is downloaded as an attachment of the specific revision with
            // an absolute URL.
            if(rendition.isIndexData())
                extRenditionName = DAM_RENDITION_TOKEN;
            //attachment
            url = getDownloadUrl(revision, RevisionSelection.SPECIFIC_REVISION,
                    extRenditionName, DownloadType.ATTACHMENT, true /* externalUse */);
        }
        
        // The result is never the initial empty string, because every branch assigns url.
        return url;
        
    }
    
    /**
     * Returns the URL of the Information page for a single content item.
     * 
     * @param asset the asset for which the properties will be retrieved
     * @return the Information page URL
     * @throws IllegalArgumentException if parameter dDocName is missing
     */
    public static final String getAssetItemPropertiesUrl(AssetBasketItem asset)
    {
        // asset must be non-null, because getDDocName is called on it before any check. An empty
        // name is normalized to null and rejected.
        String dDocName = StringUtils.normalizeEmptyStringToNull(asset
                .getDDocName());
        if (dDocName == null)
        {
            throw new IllegalArgumentException("dDocName");
        }
        
        HttpServletRequest req = getHttpServletRequestFromFacesContext();
        // Level 2 gives scheme, host and port plus context path and servlet path. With context
        // /wcc, servlet /faces and dDocName DOC1 the result ends in
        // /wcc/faces/wccdoc?dDocName=DOC1.
        StringBuilder url = getApplicationUrl(req, 2);
        
        url.append("/wccdoc?");
        url.append("dDocName=");
        url.append(encode(dDocName));
        return url.toString();
    }
    
    /**
     * Returns the URL of the Information page for a single revision.
     * 
     * @param asset the asset for which the revision properties will be
     *            retrieved
     * @param assetRevision the asset revision for which the properties will be
     *            retrieved
     * @return the Information page URL
     * @throws IllegalArgumentException if parameters dDocName or dID are
     *         missing
     */
    public static final String getAssetRevisionPropertiesUrl(
            AssetBasketItem asset, AssetBasketItem.AssetRevision assetRevision)
    {
        String dDocName = StringUtils.normalizeEmptyStringToNull(asset
                .getDDocName());
        // dID is read before the dDocName check, so both asset and assetRevision must be non-null
        // for either exception to be reached.
        BigInteger dID = assetRevision.getDID();
        if (dDocName == null)
        {
            throw new IllegalArgumentException("dDocName");
        }
        if (dID == null)
        {
            throw new IllegalArgumentException("dID");
        }
        
        StringBuilder url = new StringBuilder();
        // The item URL already ends in a query, so dID is joined with an ampersand, for example
        // .../wccdoc?dDocName=DOC1&dID=42. Both are taken from the arguments, not checked against
        // each other.
        url.append(getAssetItemPropertiesUrl(asset));
        url.append("&");
        url.append("dID=");
        url.append(dID);
        return url.toString();
    }
    
    /**
     * Returns the URL for download of an item rendition.
     * 
     * @param rendition the item rendition for which the URL will be retrieved
     * @return the content download URL
     */
    public static final String getAssetRenditionUrl(
            AssetBasketItem.Rendition rendition)
    {
        // dID is guarded only by an assertion here, not by an exception as in the public
        // Revision-based builders.
        BigInteger dID = rendition.getDID();
        assert dID != null;
        
        String wccInstanceName = rendition.getWccInstanceName();
        // The rendition's own instance name decides between proxied and direct access.
        WccInstance wccInstance = WccContext.getWccInstance(wccInstanceName);
        
        String renditionUrl = null;
        
        // Video renditions other than native and web use their own URL.
        if (rendition.isVideoRendition() && !rendition.isNativeRendition() &&
            !rendition.isWebRendition())
        {
            // Video renditions other than native and web keep their stored URL. A video native or
            // web rendition falls through to the generic builder below.
            renditionUrl = rendition.getRenUrl();
        }
        else
        {
            // A null builder from getWccInstanceCgiUrl means the instance proxies content, so the
            // absolute proxy servlet base is used instead.
            StringBuilder url = getWccInstanceCgiUrl(wccInstance);
            if (url == null)
            {
                // Proxy content download.
                url = getContentProxyServletBaseUrl();
                url.append("/d?");
                url.append("dID=");
                url.append(dID);
                // The rendition flag chooses the parameters. Flag n adds nothing; flag w adds
                // Rendition=web; any other value, including null, adds Rendition=<label> followed
                // by IsAttachment=1. For dID 42, flag x and label Preview the proxied result is
                // <proxy>/d?dID=42&Rendition=Preview&IsAttachment=1.
                if (!"n".equals(rendition.getRenFlag()))
                {
                    url.append("&Rendition=");
                    if ("w".equals(rendition.getRenFlag()))
                    {
                        url.append(encode("web"));
                    }
                    else
                    {
                        url.append(encode(rendition.getRenLabel()));
                    }
                }
                // The flag test is repeated so that IsAttachment=1 always comes after the
                // Rendition value.
                if (!"n".equals(rendition.getRenFlag()) && !"w".equals(rendition.getRenFlag()))
                {
                    url.append("&IsAttachment=1");
                }
            }
            else
            {
                // Direct download.
                url.append("?IdcService=GET_FILE&");
                url.append("dID=");
                url.append(dID);
                // The direct form applies the same flag rules as the proxied form.
                if (!"n".equals(rendition.getRenFlag()))
                {
                    url.append("&Rendition=");
                    if ("w".equals(rendition.getRenFlag()))
                    {
                        url.append(encode("web"));
                    }
                    else
                    {
                        url.append(encode(rendition.getRenLabel()));
                    }
                }
                if (!"n".equals(rendition.getRenFlag()) &&
                    !"w".equals(rendition.getRenFlag()))
                {
                    url.append("&IsAttachment=1");
                }
                // Only the direct form carries noCache and showSlimError; the proxied form above
                // ends after the rendition parameters.
                url.append("&noCache=1");
                url.append("&showSlimError=1");
            }
            // Both access branches end here, so the string is built from whichever builder was
            // chosen.
            renditionUrl = url.toString();
            
        }
        return renditionUrl;
    }
    
    /**
     * Returns the URL of a content image resolved from the thumbnail or primary rendition.
     * 
     * @param revision the revision for which the content image will be
     *            retrieved
     * @return the content image URL
     * @throws IllegalArgumentException if revision's dID is missing
     * @see Revision#getDID()
     */
    public static final String getThumbnailImageUrl(Revision revision)
    {
        // Only the revision and its dID are checked; the rendition fields may be null and then
        // lead to a null URL.
        if (revision == null)
        {
            throw new NullPointerException("revision");
        }
        
        BigInteger dID = revision.getDID();
        if (dID == null)
        {
            throw new IllegalArgumentException(
                    "Revision must have DID property");
        }
        
        // Delegates to the private overload, which returns null when neither rendition field holds
        // exactly T, G or P, so callers must handle a null URL.
        return getThumbnailImageUrl(revision.getWccInstanceName(),
                                    revision.getDID(),
                                    revision.getDRendition1(),
                                    revision.getDRendition2());
    }
    
    /**
     * Returns the URL for the default thumbnail of the default revision of a
     * search result.
     * 
     * @param revision the revision for which the thumbnail will be retrieved
     * @return the thumbnail URL
     * @throws NullPointerException if revision is <code>null</code>
     * @throws IllegalArgumentException if asset's dID is missing
     * @see AssetBasketItem.AssetRevision#getDID()
     */
    public static final String getThumbnailImageUrl(
            AssetBasketItem.AssetRevision revision)
    {
        // Same checks as the Revision overload, with the message naming an asset.
        if (revision == null)
        {
            throw new NullPointerException("revision");
        }
        
        BigInteger dID = revision.getDID();
        if (dID == null)
        {
            throw new IllegalArgumentException(
                    "Asset must have DID property");
        }
        
        // Same delegation as the Revision overload; a null result means the asset revision has no
        // usable thumbnail rendition.
        return getThumbnailImageUrl(
                revision.getWccInstanceName(), revision.getDID(),
                revision.getDRendition1(), revision.getDRendition2());
    }

    /**
     * Returns the annotation download URL for a specified revision and annotation
     * file type.
     * 
     * @param revision the revision
     * @param type the annotation file type (<code>"pdf"</code> or <code>"tiff"</code>)
     * @return the annotation download URL
     * @throws AssertionError if revision is <code>null</code> or type is not recognized
     */
    public static final String getAnnotationDownloadUrl(Revision revision, String type)
    {
        // Preconditions here are enforced only by assertions, not by exceptions as in the other
        // public builders.
        assert revision != null;

        BigInteger dID = revision.getDID();
        assert dID != null;
        
        String annotationUrl = null;
        String cmd = null;
        String service = null;
        // Each supported type maps to two values: a short proxy command used when proxying, and a
        // service name used for direct access. Any other type leaves both null.
        if ("pdf".equals(type))
        {
            cmd = "pdfa";
            service = "GET_ANNOTATED_PDF";
        }
        else if ("tiff".equals(type))
        {
            cmd = "tifa";
            service = "GET_ANNOTATED_TIFF";
        }
        
        String wccInstanceName = revision.getWccInstanceName();
        WccInstance wccInstance = WccContext.getWccInstance(wccInstanceName);
        WccInstanceConfiguration wccInstanceConfiguration = 
            wccInstance.getWccInstanceConfiguration();
        
        StringBuilder urlsb = new StringBuilder(80);
        
        // The proxied form is context-relative, for example /wccproxy/pdfa/42 for type pdf and dID
        // 42. The direct form is absolute, for example
        // <cgiUrl>?IdcService=GET_ANNOTATED_PDF&dID=42.
        if (wccInstanceConfiguration.isProxiedContentEnabled())
        {
            assert cmd != null;
            
            urlsb.append("/wccproxy");
            urlsb.append("/");
            urlsb.append(cmd);
            urlsb.append("/");
            urlsb.append(dID);
            
        }
        else
        {
            assert service != null;
            
            // The instance's configured absolute CGI URL is used as given; the service and dID
            // follow as the query.
            String cgiUrl = ConfigurationManager.getInstance().getHttpAbsoluteCgiUrl(wccInstance);
            urlsb.append(cgiUrl);
            urlsb.append("?IdcService=");
            urlsb.append(service);
            urlsb.append("&");
            urlsb.append("dID=");
            urlsb.append(dID);
        }
        
        annotationUrl = urlsb.toString();
        
        return annotationUrl;
    }
    
    /**
     * Returns the document Information page URL for a specified asset revision.
     * <p>
     * This method can be used to generate an URL that can be bookmarked as well
     * as shared with other users.
     * 
     * @param revision a revision for which the document properties will be
     *        retrieved
     * @param selection specifies the type of revision to retrieve
     * @param externalUse specifies the server path type (i.e.: context-relative
     *        or absolute) to return
     * @return the Information page URL
     * @throws NullPointerException if any of the arguments is <code>null</code>
     * @throws IllegalArgumentException if revision has missing properties
     * @see Revision#getDDocName()
     * @see Revision#getDID()
     */
    public static final String getDocumentPropertiesUrl(Revision revision,
            RevisionSelection selection, boolean externalUse)
    {
        // Validation matches the download builders: selection must be given and both dDocName and
        // dID must be present whichever selection is chosen.
        if (revision == null)
        {
            throw new NullPointerException("revision");
        }
        
        if (selection == null)
        {
            throw new NullPointerException("selection");
        }
        
        String dDocName = StringUtils.normalizeEmptyStringToNull(revision.getDDocName());
        if (dDocName == null)
        {
            throw new IllegalArgumentException("Revision must have DDocName property");
        }
        
        BigInteger dID = revision.getDID();
        if (dID == null)
        {
            throw new IllegalArgumentException("Revision must have DID property");
        }
        
        // externalUse picks an absolute URL at level 2 of getApplicationUrl, or a context-relative
        // one that starts at the servlet path, such as /faces.
        HttpServletRequest req = getHttpServletRequestFromFacesContext();
        StringBuilder url = null;
        if (externalUse)
        {
            url = getApplicationUrl(req, 2);
        }
        else
        {
            url = new StringBuilder(50);
            url.append(req.getServletPath());
        }

        url.append("/wccdoc?");
        
        // SPECIFIC_REVISION puts dID first, followed by an ampersand, so the query always ends
        // with dDocName. LATEST_RELEASED omits dID. Examples: /faces/wccdoc?dID=42&dDocName=DOC1
        // versus /faces/wccdoc?dDocName=DOC1.
        switch (selection)
        {
        case SPECIFIC_REVISION:
            url.append("dID=");
            url.append(dID);
            url.append("&");
            break;
        
        case LATEST_RELEASED:
            break;
            
        // Only reached if RevisionSelection gains a constant that is not handled above.
        default:
            throw new UnsupportedOperationException(
                    "Selection method not supported: " + selection);
        
        }
        
        url.append("dDocName=");
        // dDocName is form-encoded, so a name with spaces or ampersands cannot split the query.
        url.append(encode(dDocName));

        return url.toString();
    }
    
    /**
     * Returns the revision associated with the dDocName of the current request.
     * <p>
     * This method retrieves the dDocName parameter from the current request
     * scope using the FacesContext. If the document does not exist or cannot be
     * resolved then an error message is registered.
     * 
     * @return the revision if valid; otherwise <code>null</code>
     */
    public static final Revision getLatestRevisionFromRequest()
    {
        Revision revision = null;
        
        String dDocName;

        // In a bounded task flow the name comes from TaskFlowBean; otherwise it comes from the
        // dDocName parameter of the current HTTP request.
        if (TaskFlowBean.isBoundedTaskFlow())
        {
            dDocName = TaskFlowBean.getDDocName();
        }
        else
        {
            HttpServletRequest request = getHttpServletRequestFromFacesContext();
            dDocName = request.getParameter("dDocName");
        }
        
        
        // Only null counts as missing here. Unlike getRevisionFromRequest, an empty value is not
        // normalized and is passed to findByDDocName unchanged.
        if (dDocName == null)
        {
            registerErrorMessage(DocInfoBundle.class,
                    "ERROR_MESSAGE_MISSING_DDOCNAME");
        }
        else
        {
            try
            {
                DocumentManager manager = DocumentManager.getInstance();
                // The lookup uses the null instance name and false as its third argument, whereas
                // resolveRevision passes true for the same call.
                revision = manager.findByDDocName(null/*wccInstanceName*/, dDocName, false);
            }
            catch (Exception e)
            {
                // Every exception is caught. An error is registered only when WccExceptionHandler
                // classifies it as a user error, and null is returned in every failure case.
                WccException userError = WccExceptionHandler.getUserError(e);
                
                if (userError != null)
                {
                    registerErrorMessage(DocInfoBundle.class,
                            "ERROR_MESSAGE_INVALID_DOCUMENT");
                }
            }
        }
        
        return revision;
    }

    /**
     * Returns the revision associated with the current request.
     * <p>
     * This method retrieves the dID and dDocName parameters from the current
     * request scope using the FacesContext. If the revision does not exist or
     * cannot be resolved then warning and error messages are added (as
     * appropriate).
     * 
     * @return the revision if valid; otherwise <code>null</code>
     */
    public static final Revision getRevisionFromRequest()
    {
        
        Revision revision = null;
        
        String dID;
        String dDocName;
        
        // In a bounded task flow, in-place navigation reads the request-scoped dID and dDocName
        // kept by TaskFlowBean; otherwise it reads the task flow's own values.
        if (TaskFlowBean.isBoundedTaskFlow())
        {
            if (TaskFlowBean.isInplaceNavigation())
            {
                dID = TaskFlowBean.getRequestScopeDID();
                dDocName = TaskFlowBean.getRequestScopeDDocName();
            }
            else
            {
                dID = TaskFlowBean.getDID();
                dDocName = TaskFlowBean.getDDocName();
            }
        }
        else
        {
            HttpServletRequest request = getHttpServletRequestFromFacesContext();

            // Get request parameters.
            dID = request.getParameter("dID");
            dDocName = request.getParameter("dDocName");    
        }
        
        // Empty values are normalized to null, so an empty dID parameter falls back to resolving
        // by dDocName alone.
        dID = StringUtils.normalizeEmptyStringToNull(dID);
        dDocName = StringUtils.normalizeEmptyStringToNull(dDocName);

        // Resolve the revision.
        if (dID == null)
        {
            // With no dID, resolveRevision either finds the latest revision for dDocName or
            // registers the missing-parameters error when dDocName is also absent.
            revision = resolveRevision(null/*dID*/, dDocName);
        }
        else
        {
            BigInteger dIDL;
            try
            {
                // A dID that is not an integer, such as abc, registers an invalid-dID error and
                // returns null without trying dDocName.
                dIDL = new BigInteger(dID);
            }
            catch (NumberFormatException nfe)
            {
                dIDL = null;
                
                registerErrorMessage(DocInfoBundle.class,
                        "ERROR_MESSAGE_INVALID_DID");
            }

            if (dIDL != null)
            {
                // A parsed dID is resolved together with dDocName, so resolveRevision can check
                // that the two match.
                revision = resolveRevision(dIDL, dDocName);          
            }
            
        }
        
        return revision;
    }
    
    /**
     * Returns the revision for the specified version if <code>dID</code> is
     * specified; the latest revision if only <code>dDocName</code> is
     * specified.
     * <p>
     * If the revision cannot be found then an appropriate error or warning
     * message is registered.
     * <p>
     * Examples:
     * <ul>
     * <li>The <code>dID</code> and <code>dDocName</code> arguments must match; otherwise return
     * <code>null</code> and add an error message</li>
     * <li>If the <code>dID</code> argument specifies a version that cannot be
     * retrieved and <code>dDocName</code> is specified, then return the latest revision and add a warning message</li>
     * <li>If the revision (for this <code>dDocName</code>) cannot be retrieved
     * then return <code>null</code> and add an error message</li>
     * <li>If both <code>dID</code> and <code>dDocName</code> are <code>null</code>
     * then return <code>null</code> and add an error message</li>
     * </ul>
     * 
     * @param dID the version's DID
     * @param dDocName the version's DDocName
     * @return the specified or latest revision if a valid parameter
     *         combination is specified; otherwise <code>null</code>
     */
    public static final Revision resolveRevision(BigInteger dID,
            String dDocName)
    {
        // The result stays null unless a lookup succeeds; every failure path registers a message
        // instead of throwing.
        Revision revision = null;
        
        // Normalization makes an empty dDocName behave exactly like a missing one in all of the
        // branches below.
        dDocName = StringUtils.normalizeEmptyStringToNull(dDocName);
        
        if ((dID == null) && (dDocName == null))
        {
            // With neither identifier there is nothing to look up, so only the error is
            // registered.
            registerErrorMessage(
                    DocInfoBundle.class,
                    "ERROR_MESSAGE_MISSING_DDOCNAME_AND_DID");
        }
        else if (dID != null)
        {
            try
            {
                DocumentManager manager = DocumentManager.getInstance();
                // A dID lookup takes priority; dDocName is used only to check the match or as a
                // fallback.
                revision = manager.findByDID(null/*wccInstanceName*/, dID);

                // If the dDocName is specified, then it must match the
                // revision's dDocName.
                if (dDocName != null && !dDocName.equals(revision.getDDocName()))
                {
                    // A mismatch discards the found revision rather than falling back to dDocName.
                    // For example, dID 42 belonging to DOC2 requested with dDocName DOC1 returns
                    // null with the mismatch error.
                    revision = null;
                    registerErrorMessage(
                        DocInfoBundle.class,
                        "ERROR_MESSAGE_DDOCNAME_DID_MISMATCH");
                }
            }
            catch (Exception e)
            {
                // Failures of the dID lookup end up here. If the exception is not a user error,
                // nothing is registered and null is returned.
                WccException userError = WccExceptionHandler.getUserError(e);
                
                if (userError != null)
                {   
                    // Without dDocName there is nothing to fall back to, so the requested revision
                    // is reported invalid.
                    if (dDocName == null)
                    {
                        registerErrorMessage(
                            DocInfoBundle.class,
                            "ERROR_MESSAGE_INVALID_REVISION");    
                    }
                    else
                    {
                        try
                        {
                            // On error, try resolving the latest revision
                            // associated with the dDocName.
                            
                            DocumentManager manager = DocumentManager.getInstance();
                            // Falls back to the latest revision for dDocName and warns that it
                            // replaced the requested one. The warning always goes to MessageUtils,
                            // even in a bounded task flow, while errors go through
                            // registerErrorMessage.
                            revision = manager.findByDDocName(null/*wccInstanceName*/, dDocName,
                                    true);
                            
                            MessageUtils
                                    .addWccWarningMessage(
                                        DocInfoBundle.class,
                                        "WARNING_MESSAGE_LATEST_REVISION_INSTEAD_OF_SPECIFIED");
                        }
                        catch (Exception e2)
                        {
                            // If the fallback also fails, the document itself is reported invalid,
                            // again only for user errors.
                            userError = WccExceptionHandler.getUserError(e2);
                            
                            if (userError != null)
                            {
                                registerErrorMessage(
                                    DocInfoBundle.class,
                                    "ERROR_MESSAGE_INVALID_DOCUMENT");
                            }
                        }
                    }
                }
            }
        }
        else
        {
            // The remaining case is a dDocName-only lookup, which the assertion records.
            assert (dID == null) && (dDocName != null);
            
            try
            {
                DocumentManager manager = DocumentManager.getInstance();
                // Same user-error-only reporting as the dID branch, for a lookup by name alone.
                revision = manager.findByDDocName(null/*wccInstanceName*/, dDocName,
                        true);
            }
            catch (Exception e)
            {
                // Only add an error message if we are unable to resolve.
                WccException userError = WccExceptionHandler.getUserError(e);
                
                if (userError != null)
                {
                    registerErrorMessage(
                            DocInfoBundle.class,
                            "ERROR_MESSAGE_INVALID_DOCUMENT");
                }
            }
        }
        
        return revision;
    }

    /**
     * Returns the full URL for a folder.
     * <p>
     * This URL can be bookmarked as well as shared with other users.
     * If a folder page URL template is defined it is used; otherwise the URL
     * uses the fFolderGUID property to identify the folder.
     * 
     * @param folder the folder
     * @return the full folder URL
     * @throws NullPointerException if folder is <code>null</code>
     * @throws IllegalArgumentException if folder has missing properties
     */
    public static final String getFolderUrl(Folder folder)
    {
        // The GUID is required even when a template is used, because the fallback URL and the
        // template helper both rely on it.
        if (folder == null)
        {
            throw new NullPointerException("folder");
        }
        
        // An empty GUID is normalized to null and rejected.
        String fFolderGUID = StringUtils.normalizeEmptyStringToNull(folder.getFFolderGUID());
        if (fFolderGUID == null)
        {
            throw new IllegalArgumentException("Folder must have FFolderGUID property");
        }

        String returnURL = null;
        // A folder page URL template from TaskFlowBean takes precedence and may build the link
        // from the folder's path or its GUID. The fallback always uses the GUID.
        String urlTemplate = TaskFlowBean.getFolderPageUrlTemplate();
        if (urlTemplate != null)
        {
            returnURL = getFolderLinkURLfromTemplate(urlTemplate, folder);
        }
        else
        {
            HttpServletRequest req = getHttpServletRequestFromFacesContext();
            // The fallback is absolute at level 2. With context /wcc and servlet /faces it ends in
            // /wcc/faces/wccmain?fFolderGUID=<encoded GUID>.
            StringBuilder url = getApplicationUrl(req, 2);

            url.append("/wccmain?fFolderGUID=");
            url.append(encode(fFolderGUID));

            returnURL = url.toString();
        }
        return returnURL;
    }
    
    /**
     * Returns the full URL for a folder.
     * <p>
     * This URL can be bookmarked as well as shared with other users.
     * This URL uses the folder's absolute path to identify the folder.
     * 
     * @param path the folder's absolute path
     * @param externalUse specifies whether the path is external (i.e.: relative
     *            to the application's base URL) or internal (i.e.: relative to
     *            the current request context)
     * @return the full folder URL
     * @throws NullPointerException if path is <code>null</code>
     */
    public static final String getFolderUrl(String path, boolean externalUse)
    {
        // Only null is rejected; an empty path produces path= with no value.
        if (path == null)
        {
            throw new NullPointerException("path");
        }
        
        HttpServletRequest req = getHttpServletRequestFromFacesContext();
        StringBuilder url;
        // The same absolute-versus-servlet-relative choice is made as in getDocumentPropertiesUrl.
        if (externalUse)
        {
            url = getApplicationUrl(req, 2);
        }
        else
        {
            url = new StringBuilder(50);
            url.append(req.getServletPath());
        }

        url.append("/wccmain?path=");
        // The path is form-encoded, so / becomes %2F and a space becomes a plus sign. For example,
        // /Docs/My Folder gives path=%2FDocs%2FMy+Folder.
        url.append(encode(path));

        return url.toString();
    }
    
    /**
     * Returns the folder associated with the current request.
     * <p>
     * This method retrieves the fFolderGUID and path parameters from the
     * current request scope using the FacesContext. If the folder does not
     * exist or cannot be resolved then an appropriate error message is
     * registered.
     * 
     * @param folderRequired specifies whether a missing folder should be
     *            considered invalid or not
     * @return the folder if valid; otherwise <code>null</code>
     * @throws SecurityException if the folder GUID is not well-formed
     */
    public static final Folder getFolderFromRequest(boolean folderRequired)
    {
        Folder folder = null;
        
        // Get request parameters.
        String fFolderGUID = null;
        String path = null;
        
        // A folder already resolved by the task flow is returned as it is, and all the parameter
        // checks below are skipped.
        if (TaskFlowBean.isBoundedTaskFlow())
        {
            // Use the already resolved folder if available.
            folder = TaskFlowBean.getResolvedFolder();
            if (folder == null)
            {
                fFolderGUID = TaskFlowBean.getFFolderGUID();
                path = TaskFlowBean.getPath();
            }
        }
        else
        {
            HttpServletRequest request = getHttpServletRequestFromFacesContext();
            fFolderGUID = request.getParameter("fFolderGUID");
            path = request.getParameter("path");
        }
        
        // Determine a folder identifier and retrieve the folder.
        if (folder == null)
        {
            // Exactly one identifier must be given. Neither is an error only when folderRequired
            // is true; both is always reported as ambiguous; an empty value of either is reported
            // as an invalid parameter.
            if (fFolderGUID == null && path == null)
            {
                if (folderRequired)
                {
                    registerErrorMessage(MainBundle.class,
                            "ERROR_MESSAGE_MISSING_FOLDER");
                }
            }
            else if (fFolderGUID != null && path != null)
            {
                registerErrorMessage(MainBundle.class,
                        "ERROR_MESSAGE_AMBIGUOUS_FOLDER_REFERENCE");    
            }
            else if (fFolderGUID != null && fFolderGUID.isEmpty())
            {
                registerErrorMessage(MainBundle.class,
                        "ERROR_INVALID_PARAMETER_VALUE",
                        "fFolderGUID");
            }
            else if (fFolderGUID != null && !isSafeFolderGuidFromRequest(fFolderGUID))
            {
                // A GUID that fails the format check throws instead of registering a message.
                // Callers therefore get a SecurityException rather than a null folder. The
                // empty-GUID case is handled by the earlier branch and never reaches this check.
                throw new SecurityException("Invalid folder GUID");
            }
            else if (path != null && path.isEmpty())
            {
                registerErrorMessage(MainBundle.class,
                        "ERROR_INVALID_PARAMETER_VALUE",
                        "path");
            }
            else
            {
                // By this point exactly one identifier is non-null and non-empty, which the
                // assertion records.
                assert (fFolderGUID != null) != (path != null);
                try
                {
                    if (fFolderGUID != null)
                    {
                        assert path == null;
                        // Both lookups pass a null instance name, so the folder is resolved on
                        // whatever instance FolderManager uses for null.
                        folder = FolderManager.getInstance().findByGuid(null, fFolderGUID);
                    }
                    else
                    {
                        assert path != null;
                        folder = FolderManager.getInstance().findByPath(null, path);
                    }        
                }
                catch (Exception e)
                {
                    // As with revisions, only user errors are reported; any other failure simply
                    // leaves the folder null.
                    WccException userError = WccExceptionHandler.getUserError(e);
                    if (userError != null)
                    {
                        registerErrorMessage(MainBundle.class,
                                "ERROR_MESSAGE_CANNOT_RESOLVE_FOLDER");
                    }
                }
            }
        }
        return folder;
    }

    /**
     * Verifies whether a folder GUID taken from the request is well-formed.
     * 
     * @param fFolderGUID the folder GUID
     * @return true if its length is between 1 and 256, all characters are
     *         letters, digits or one of <code>-_:</code>, and a trash folder
     *         GUID is the current user's trash folder; otherwise false
     */
    private static boolean isSafeFolderGuidFromRequest(String fFolderGUID)
    {
        // The length must be between 1 and 256 characters; null or empty input fails at once.
        if (fFolderGUID == null || fFolderGUID.length() == 0 || fFolderGUID.length() > 256)
        {
            return false;
        }
        // Character.isLetterOrDigit accepts any Unicode letter or digit, not only ASCII. Together
        // with underscore, hyphen and colon, a value like FLD_abc:1-x passes, while one containing
        // /, % or a space fails.
        for (int i = 0; i < fFolderGUID.length(); ++i)
        {
            char c = fFolderGUID.charAt(i);
            boolean valid = Character.isLetterOrDigit(c) ||
                            c == '_' || c == '-' || c == ':';
            if (!valid)
            {
                return false;
            }
        }
        
        // A GUID with the trash prefix is accepted only if it equals the value of
        // getUserTrashFolderGuid(null); every other trash GUID is refused, even if it is
        // well-formed.
        if (fFolderGUID.startsWith("FLD_TRASH:"))
        {
            return fFolderGUID.equals(FolderManager.getInstance().getUserTrashFolderGuid(null));
        }
        
        return true;
    }
    
    /**
     * Returns the Content Proxy Servlet URL for upload of temporary files.
     * 
     * @param externalUse specifies the server path type (i.e.: context-relative
     *            or absolute) to return
     * @return the URL.
     * @see #getContentProxyServletBaseUrl()
     */
    public static final String getTemporaryUploadUrl(boolean externalUse)
    {
        // The proxy command for temporary uploads. The upload and delete builders differ only in
        // this command.
        String cmd = "/u";
        String url;
        if (externalUse)
        {
            // The external form is absolute, for example <app>/wcc/wccproxy/u.
            StringBuilder sb = getContentProxyServletBaseUrl();
            sb.append(cmd);
            url = sb.toString();
        }
        else
        {
            HttpServletRequest req = getHttpServletRequestFromFacesContext();
            // The internal form is context path plus /wccproxy plus the command, for example
            // /wcc/wccproxy/u. It does not use the configured application URL.
            url = req.getContextPath() + "/wccproxy" + cmd;
        }
        
        return url;
    }
    
    /**
     * Returns the Content Proxy Servlet URL for deletion of temporary uploaded
     * files.
     *
     * @param externalUse specifies the server path type (i.e.: context-relative
     *            or absolute) to return
     * @return the URL.
     * @see #getContentProxyServletBaseUrl()
     */
    public static final String getDeleteTemporaryUploadUrl(boolean externalUse)
    {
        // Same absolute-or-relative choice as getTemporaryUploadUrl, with the delete command /du.
        String cmd = "/du";
        String url;
        if (externalUse)
        {
            StringBuilder sb = getContentProxyServletBaseUrl();
            sb.append(cmd);
            url = sb.toString();
        }
        else
        {
            HttpServletRequest req = getHttpServletRequestFromFacesContext();
            url = req.getContextPath() + "/wccproxy" + cmd;
        }
        return url;
    }
    
    /**
     * Returns the URL for a specified help topic ID.
     * 
     * @param helpTopicId the help topic ID
     * @return the help topic URL
     * @throws NullPointerException if helpTopicId is <code>null</code>
     */
    public static final String getHelpTopicUrl(String helpTopicId)
    {
        if (helpTopicId == null)
        {
            throw new NullPointerException("helpTopicId");
        }

        // The preferred language must be set, because its toString value is encoded as the locale
        // parameter. A Locale for fr_CA gives locale=fr_CA.
        Locale preferredLanguage = WccContext.getWccSession()
                .getLocalizationPreferences().getPreferredLanguage();

        HttpServletRequest req = getHttpServletRequestFromFacesContext();
        // A servlet path from TaskFlowBean replaces the default context path plus /wccuh entirely;
        // it is used as given.
        String ruiOHWContextServletPath = TaskFlowBean.getOHWContextServletPath();

        StringBuilder url = new StringBuilder(50);
        if (ruiOHWContextServletPath == null)
        {
            url.append(req.getContextPath());
            url.append(OHW_SERVLET_PATH);
        }
        else
        {
            url.append(ruiOHWContextServletPath);
        }
        url.append("?topic=");
        // The topic ID is form-encoded before the locale, so the result reads like
        // <path>?topic=<id>&locale=<locale>.
        url.append(encode(helpTopicId));
        url.append("&locale=");
        url.append(encode(preferredLanguage.toString()));

        s_Logger.log(Level.FINER, "help topic URL = ", url.toString());

        return url.toString();
    }

    /**
     * Returns the application URL fragment including the context and servlet
     * paths: e.g. <code>"http://example.com/wcc/faces"</code>
     * 
     * @return the application URL without a trailing slash
     */
    public static final String getApplicationServletBaseUrl()
    {
        // Level 2 of getApplicationUrl: scheme, host and port, then context path, then servlet
        // path.
        StringBuilder sb = getApplicationUrl(getHttpServletRequestFromFacesContext(), 2);
        return sb.toString();
    }
    
    /**
     * Returns the application URL fragment prior to the context path:
     * e.g. <code>"http://example.com"</code>
     * 
     * @return the application URL without a trailing slash
     */
    public static final String getBaseApplicationUrl()
    {
        return getBaseApplicationUrl(getHttpServletRequestFromFacesContext());
    }

    /**
     * Returns the application URL fragment prior to context.
     * 
     * @param httpRequest the HTTP request
     * @return the application URL without a trailing slash
     */
    public static final String getBaseApplicationUrl(HttpServletRequest httpRequest)
    {
        // Level 0 gives only scheme, host and port, taken from the configured application URL when
        // one is set.
        StringBuilder sb = getApplicationUrl(httpRequest, 0);
        return sb.toString();
    }
    
    /**
     * Returns the profile for uploading a content item retrieved from the
     * dpTriggerValue parameter of the current request.
     * 
     * @return the profile if a valid dpTriggerValue has been specified;
     *         otherwise <code>null</code>
     */
    public static final Profile getUploadProfileFromRequest()
    {
        // The numeric selector is interpreted by getProfileFromRequest: 1 searches the upload
        // profiles.
        return getProfileFromRequest(1 /*upload*/);
    }
    
    /**
     * Gets the advanced search profile from the request parameters.
     * <p>
     * This method uses the FacesContext.
     * 
     * @return the profile
     */
    public static final Profile getAdvancedSearchProfileFromRequest()
    {
        // 2 searches the advanced search profiles; any other number makes getProfileFromRequest
        // throw.
        return getProfileFromRequest(2 /*search*/);
    }
    
    /**
     * Returns the URL for dynamic conversion of a file for a given revision.
     * <p>
     * The URL always points directly to the Content Server.
     * 
     * @param revision the revision for which the rendition file will be
     *            retrieved
     * @return the URL string if revision is not <code>null</code>
     * @throws NullPointerException if revision is <code>null</code>
     * @throws IllegalArgumentException if revision has missing properties
     * @see Revision#getDID()
     * @see Revision#getWccInstanceName()
     */
    public static final String getDynamicConversionUrl(Revision revision)
    {
        if (revision == null)
        {
            throw new NullPointerException("revision");
        }
        
        // Only dID is required; unlike the download builders, dDocName is not checked.
        BigInteger dID = revision.getDID();
        if (dID == null)
        {
            throw new IllegalArgumentException(
                    "Revision must have DID property");
        }
        
        String wccInstanceName = revision.getWccInstanceName();
        WccInstance wccInstance = WccContext.getWccInstance(wccInstanceName);

        // Always uses the instance's absolute CGI URL, whether or not the instance proxies
        // content.
        String url = ConfigurationManager.getInstance().getHttpAbsoluteCgiUrl(wccInstance);

        // The suffix is joined directly onto the CGI URL, giving
        // <cgiUrl>/_p/min?IdcService=GET_DYNAMIC_CONVERSION&dID=42 for dID 42.
        url = url + "/_p/min?IdcService=GET_DYNAMIC_CONVERSION&dID=" + dID;
        
        return url;
    }
    
    /**
     * Returns the localization preferences retrieved from parameters
     * preferredLanguage, formattingLocale, timeZone, and dateTimeFormatPattern
     * specified on the current request.
     * <p>
     * This method uses the FacesContext to retrieve all parameters. If the
     * localization parameters are not defined, then it returns
     * <code>null</code>. An invalid date and time format pattern is ignored.
     * 
     * @return the localization preferences; <code>null</code> if neither of the
     *         localization parameters is specified
     * @see LocalizationPreferences#getPreferredLanguage()
     * @see LocalizationPreferences#getTimeZone()
     * @see LocalizationPreferences#getFormattingLocale()
     * @see LocalizationPreferences#getDateTimeFormatPattern()
     */
    public static final LocalizationPreferences getLocalizationPreferencesFromRequest()
    {
        
        String preferredLanguage;
        String formattingLocale;
        String timeZone;
        String dateTimeFormatPattern;

        // Inside a bounded task flow all four values come from TaskFlowBean; otherwise they come
        // from HTTP parameters of the same names.
        if (TaskFlowBean.isBoundedTaskFlow())
        {
            preferredLanguage = TaskFlowBean.getPreferredLanguage();
            formattingLocale = TaskFlowBean.getFormattingLocale();
            timeZone = TaskFlowBean.getTimeZone();
            dateTimeFormatPattern = TaskFlowBean.getDateTimeFormatPattern();
        }
        else
        {
            HttpServletRequest request = getHttpServletRequestFromFacesContext();
            preferredLanguage = request.getParameter("preferredLanguage");
            formattingLocale = request.getParameter("formattingLocale");
            timeZone = request.getParameter("timeZone");
            dateTimeFormatPattern = request.getParameter("dateTimeFormatPattern");
        }

        LocalizationPreferences lp = null;
        // Preferences are created if at least one of the four values is non-empty; if all are null
        // or empty the method returns null.
        if (!StringUtils.isNullOrEmpty(preferredLanguage) ||
            !StringUtils.isNullOrEmpty(formattingLocale) ||
            !StringUtils.isNullOrEmpty(timeZone) ||
            !StringUtils.isNullOrEmpty(dateTimeFormatPattern))
        {
            // Each empty value becomes null in the created preferences. TimeZone.getTimeZone
            // returns GMT for an unknown ID instead of failing, so a mistyped time zone is not
            // rejected here.
            Locale pl = StringUtils.isNullOrEmpty(preferredLanguage) ?
                    null : LocaleUtil.getLocaleFromString(preferredLanguage);
            Locale fl = StringUtils.isNullOrEmpty(formattingLocale) ?
                    null : LocaleUtil.getLocaleFromString(formattingLocale);
            TimeZone tz = StringUtils.isNullOrEmpty(timeZone) ?
                    null : TimeZone.getTimeZone(timeZone);
            dateTimeFormatPattern = StringUtils.isNullOrEmpty(dateTimeFormatPattern) ?
                    null : dateTimeFormatPattern;

            // Validate the date format pattern before instantiating the object.
            if (dateTimeFormatPattern != null)
            {
                try
                {
                    // The SimpleDateFormat is built only to test the pattern. A pattern with an
                    // unknown letter, such as yyyy-q-dd, throws IllegalArgumentException and is
                    // dropped, while the other three values are kept.
                    new SimpleDateFormat(dateTimeFormatPattern);
                }
                catch (IllegalArgumentException exp)
                {
                    s_Logger.log(Level.FINE, "Date time format pattern defined on the request is not valid: ", 
                            dateTimeFormatPattern, "  Falling back to system default format.");
                    dateTimeFormatPattern = null;
                }
            }
            
            // The instance receives the cleaned values, so any of the four may be null.
            lp = LocalizationPreferencesImpl.newInstance(pl, fl, tz, dateTimeFormatPattern);
        }
        
        return lp;
    }
    
    /**
     * Returns the current URI path and query string. 
     * 
     * @param request the current HTTP request
     * @return the current URI path and query (relative URL)
     * @throws NullPointerException if request is <code>null</code>
     */
    public static String getIncomingRequestUrl(HttpServletRequest request)
    {
        if (request == null)
        {
            throw new NullPointerException("request");
        }
        
        // getRequestURI is not decoded and excludes the query string. The raw query is appended so
        // the address can be replayed exactly, for example /wcc/faces/wccdoc?dDocName=A%20B.
        String incomingUrl = request.getRequestURI();
        
        // Use non-decoded query string.
        String queryString = request.getQueryString();
        // Without a query string only the URI is returned, with no trailing question mark.
        if (queryString != null)
        {   
            incomingUrl += '?' + queryString;
        }
        
        return incomingUrl;
    }
    
    /**
     * Return the coao.js file
     * 
     * @return coao.js
     */
    public static String getCoaoJS()
    {
        // no context path so context is not added
        StringBuilder url = new StringBuilder();
        // The result is the same for every call, because nothing here depends on the request.
        url.append("/wccproxy");
        url.append("/coao");
        return url.toString();
    }

    /**
     * Sends a redirect to the authentication servlet to trigger an
     * authentication check.
     * 
     * @param request the current HTTP request
     * @param response the current HTTP response
     * @throws IOException on redirect I/O errors
     * @throws NullPointerException if request or response is <code>null</code>
     * @throws ServletException 
     */
    public static void promptForAuthentication(HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException
    {
        if (request == null)
        {
            throw new NullPointerException("request");
        }
        
        if (response == null)
        {
            throw new NullPointerException("response");
        }
        
        // Set the URI to be used on successful authentication.
        String incomingUrl = getIncomingRequestUrl(request);
        
        s_Logger.log(Level.FINE,
                "Setting incoming request URL in the HttpSession: ",
                incomingUrl);
        
        // getSession(false) never creates a session, so the success URL is stored there only if a
        // session already exists.
        HttpSession httpSession = request.getSession(false);
        if (httpSession != null)
        {
            httpSession.setAttribute("success_url", incomingUrl);
        }
        
        // The same key is always written to the ADF session scope, so the URL is in both stores
        // when an HTTP session exists and in the ADF scope alone otherwise.
        Map sessionScope = ADFContext.getCurrent().getSessionScope();
        assert sessionScope != null;
        sessionScope.put("success_url", incomingUrl);
        
        // Prompt for authentication.
        String authUrl = request.getContextPath() + AUTHENTICATION_SERVLET_LOGIN_URL;
        s_Logger.log(Level.FINE, "Authentication URL: ", authUrl);
        
        // encodeRedirectURL may add the session ID for clients without cookies, so it is applied
        // before the redirect is sent.
        authUrl = response.encodeRedirectURL(authUrl);
        s_Logger.log(Level.FINE, "Redirecting to encoded URL: ", authUrl);
        // sendRedirect commits the response; nothing may be written to it after this call.
        response.sendRedirect(authUrl);
    }
    
    /**
     * Logs out the current user from the application session and redirects to
     * the configured custom logout URL or to the application
     * (i.e.: <code>/faces/wccmain</code>) otherwise.
     * 
     * @throws IOException on redirection I/O errors
     */
    public static 
            void logout() throws IOException
    {
        // The request is taken from the FacesContext, so logout must run during a JSF request.
        FacesContext ctx = FacesContext.getCurrentInstance();
        assert ctx != null;

        ExternalContext extCtx = ctx.getExternalContext();
        assert extCtx != null;
        
        HttpServletRequest request = (HttpServletRequest)extCtx.getRequest();
        assert request != null;
        
        String customLogoutUrl = WccContext.getWccConfiguration()
                .getCustomLogoutUrl();
        // A null or empty custom logout URL falls back to /faces/wccmain. With context /wcc the
        // redirect goes to /wcc/adfAuthentication?logout=true&end_url=/faces/wccmain.
        String endUrl = (customLogoutUrl == null || customLogoutUrl.isEmpty()) ? 
                "/faces/wccmain" : customLogoutUrl;
        String logoutUrl = request.getContextPath()
                + AUTHENTICATION_SERVLET_LOGOUT_URL + endUrl;
        
        s_Logger.log(Level.FINE, "Logout URL: ", logoutUrl);
        
        // The redirect goes through ExternalContext, which also marks the JSF response as
        // complete.
        extCtx.redirect(logoutUrl);        
    }

    /**
     * Registers the templates of all URLs of interest for subsequent
     * URL building.
     * 
     * @param request the HTTP request
     * @param wccInstance the WCC instance
     * @throws NullPointerException if any of the arguments is
     *            <code>null</code>
     * @see ConfigurationManager
     */
    public static void registerUrlTemplates(HttpServletRequest request,
            WccInstance wccInstance)
    {
        if (request == null)
        {
            throw new NullPointerException("request");
        }
        
        if (wccInstance == null)
        {
            throw new NullPointerException("wccInstance");
        }

        // Obtain the application URL from the WCC Framework configuration. If
        // it's not configured use the context URL from the current HTTP
        // request.
        String applicationUrl = WccContext.getWccConfiguration().getApplicationUrl();
        // Without a configured application URL, the request's scheme, host and port are used, but
        // only for an authenticated user. Before that the method logs and returns, and this call
        // registers nothing.
        if (applicationUrl == null)
        {
            if (!ADFContext.getCurrent().getSecurityContext().isAuthenticated())
            {
                // Without an application URL the templates cannot be
                // generated yet - skip it for now.
                s_Logger.log("10703");
                return;
            }

            // Level 0 of getApplicationUrl. Since the configured URL is null here, it is built
            // from the request and cached as a request attribute.
            applicationUrl = getApplicationUrl(request, 0).toString();
        }
        
        // The request supplies only the context path; the overload below builds and registers the
        // templates.
        registerUrlTemplates(applicationUrl, request.getContextPath(), wccInstance);
    }
    
    /**
     * Registers the templates of all URLs of interest for subsequent
     * URL building.
     * <p>
     * If the context path argument is <code>null</code> then the default
     * <code>"/wcc"</code> is used.
     * 
     * @param applicationUrl the application URL (e.g.: [scheme]://[host]:[port])
     * @param contextPath the context path
     * @param wccInstance the WCC instance
     * @throws NullPointerException if applicationUrl or wccInstance is
     *            <code>null</code>
     * @see ConfigurationManager
     */
    public static void registerUrlTemplates(String applicationUrl,
            String contextPath, WccInstance wccInstance)
    {
        if (applicationUrl == null)
        {
            throw new NullPointerException("applicationUrl");
        }
        
        if (wccInstance == null)
        {
            throw new NullPointerException("wccInstance");
        }

        // A null context path falls back to /wcc; an empty one is kept as it is.
        if (contextPath == null)
        {
            // Use the default context path.
            contextPath = "/wcc";
        }

        // Determines whether to create templates containing content-proxied 
        // URLs or direct Content Server access URLs.
        boolean proxy = wccInstance.getWccInstanceConfiguration().isProxiedContentEnabled();

        // Prepare fragments to be reused for composing all templates.
        String wcc = applicationUrl + contextPath + "/";
        // The application prefix ends with a slash, so template paths such as faces/wccmain are
        // appended without one. With context /wcc it reads <app>/wcc/.
        ConfigurationManager configurationManager = ConfigurationManager.getInstance();
        // The direct prefix ends with a question mark, so each direct download template starts
        // straight with its IdcService parameter.
        String cs = configurationManager.getHttpAbsoluteCgiUrl(wccInstance) + "?";

        // URL template map maintaining the insertion order.
        LinkedHashMap<String, String> urlTemplates = new LinkedHashMap<String, String>();

        // wccmain URL template.
        urlTemplates.put("oracle.wcc.adf.url.wccmain",
                    wcc + "faces/wccmain{?fFolderGUID,path}");

        // wccdoc Information page URL template.
        urlTemplates.put("oracle.wcc.adf.url.wccdoc",
                    wcc + "faces/wccdoc{?dDocName,dID}");

        // Download of native URL template.
        urlTemplates.put("oracle.wcc.adf.url.nativeContent",
                    proxy ? (wcc + "wccproxy/d?dID={dID}") 
                          : (cs + "IdcService=GET_FILE&dID={dID}&noCache=1&showSlimError=1"));

        // Download of native latestReleased URL template.
        urlTemplates.put("oracle.wcc.adf.url.nativeContent.latestReleased",
                    proxy ? (wcc + "wccproxy/d?dDocName={dDocName}") 
                          : (cs + "IdcService=GET_FILE&dDocName={dDocName}" + 
                                  "&RevisionSelectionMethod=LatestReleased&noCache=1&showSlimError=1"));

        // Download of webViewable URL template.
        urlTemplates.put("oracle.wcc.adf.url.webViewable",
                    proxy ? (wcc + "wccproxy/d?dID={dID}&Rendition=web") 
                          : (cs + "IdcService=GET_FILE&dID={dID}&Rendition=web&noCache=1&showSlimError=1"));

        // Download of webViewable latestReleased URL template.
        urlTemplates.put("oracle.wcc.adf.url.webViewable.latestReleased",
                    proxy ? (wcc + "wccproxy/d?dDocName={dDocName}&Rendition=web")
                          : (cs + "IdcService=GET_FILE&dDocName={dDocName}" + 
                                   "&RevisionSelectionMethod=LatestReleased&Rendition=web" + 
                                   "&noCache=1&showSlimError=1"));

        // Download of rendition URL template.
        urlTemplates.put("oracle.wcc.adf.url.rendition",
                    proxy ? (wcc + "wccproxy/d?dID={dID}&Rendition={Rendition}")
                          : (cs + "IdcService=GET_FILE&dID={dID}&Rendition={Rendition}&noCache=1&showSlimError=1"));

        // Download of attachment URL template.
        urlTemplates.put("oracle.wcc.adf.url.attachment",
                    proxy ? (wcc + "wccproxy/d?dID={dID}&Rendition={Rendition}&IsAttachment=1")
                          : (cs + "IdcService=GET_FILE&dID={dID}&Rendition={Rendition}&IsAttachment=1&noCache=1&showSlimError=1"));

        // discinew URL template.
        urlTemplates.put("oracle.wcc.adf.url.discinew",
                    wcc + "faces/discinew" +  
                          "{?dpTriggerValue,defaultValues*,fFolderGUID,path,disHiddenFields," + 
                             "disBatchId,disFormId,disDeferRenderForm,disCallback,"+
                             "preferredLanguage,formattingLocale,timeZone}" ); 

        // discirev URL template.
        urlTemplates.put("oracle.wcc.adf.url.discirev",
                    wcc + "faces/discirev" +  
                          "{?dID,defaultValues*,disHiddenFields,disCallback,preferredLanguage,"+
                             "formattingLocale,timeZone}" ); 
    
        // disdoctabs URL template.
        urlTemplates.put("oracle.wcc.adf.url.disdoctabs",
                    wcc + "faces/disdoctabs" + 
                          "{?dDocName,dID,disCallback,preferredLanguage,formattingLocale,timeZone}" );
    
        // diswfapprove URL template.
        urlTemplates.put("oracle.wcc.adf.url.diswfapprove",
                    wcc + "faces/diswfapprove" + 
                          "{?dDocName,disCallback,preferredLanguage,formattingLocale,timeZone}" );
    
        // disfldinfo URL template.
        urlTemplates.put("oracle.wcc.adf.url.disfldinfo",
                    wcc + "faces/disfldinfo" + 
                          "{?fFolderGUID,path,disCallback,preferredLanguage,formattingLocale,timeZone}" );
    
        // dislibinfo URL template.
        urlTemplates.put("oracle.wcc.adf.url.dislibinfo",
                    wcc + "faces/dislibinfo" + 
                          "{?fFolderGUID,path,disCallback,preferredLanguage,formattingLocale,timeZone}" );
    
        // dispropmeta URL template.
        urlTemplates.put("oracle.wcc.adf.url.dispropmeta",
                    wcc + "faces/dispropmeta" + 
                          "{?fFolderGUID,path,disCallback,preferredLanguage,formattingLocale,timeZone}" );
    
        // dissrchform URL template.
        urlTemplates.put("oracle.wcc.adf.url.dissrchform",
                    wcc + "faces/dissrchform" + 
                          "{?dpTriggerValue,fFolderGUID,path,disCallback,preferredLanguage,formattingLocale,timeZone}" );
    
        // dissrchresults URL template.
        urlTemplates.put("oracle.wcc.adf.url.dissrchresults",
                    wcc + "faces/dissrchresults" + 
                          "{?searchSpecification,disableMultiSelect,disCallback,preferredLanguage,formattingLocale,timeZone}" );

        // Logout URL template.
        urlTemplates.put("oracle.wcc.adf.url.logout",
                    wcc + "adfAuthentication?logout=true{&end_url}" );

        // Log the registered templates.
        s_Logger.log(Level.FINE, "UrlUtils#registerUrlTemplates ", urlTemplates);

        // The map keeps insertion order. Its brace placeholders, such as {dID}, {?dDocName,dID}
        // and {&end_url}, are passed on as literal text; nothing here fills them in. Download
        // templates take the proxy or direct form according to isProxiedContentEnabled, while page
        // templates always point at the application.
        configurationManager.registerUrlTemplates(wccInstance, urlTemplates);
    }

    /**
     * Returns the URL for download of a ZIP archive including one or more
     * renditions.
     * 
     * @param renditions the item renditions
     * @return the content download URL including one or more renditions
     * @throws NullPointerException if renditions is <code>null</code> or
     *         empty, or its elements are <code>null</code>
     */
    public static final String getRenditionsBundleUrl(ArrayList<Rendition> renditions)
    {
        // An empty list is reported with the same NullPointerException as a null one.
        if (renditions == null || renditions.size() == 0)
        {
            throw new NullPointerException("renditions");
        }

        // The first rendition's instance decides proxy-versus-direct access for the whole bundle,
        // whatever instances the other renditions belong to.
        String wccInstanceName = renditions.get(0).getWccInstanceName();
        WccInstance wccInstance = WccContext.getWccInstance(wccInstanceName);
        StringBuilder url = getWccInstanceCgiUrl(wccInstance);

        if (url == null)
        {
            // Proxy content download.
            url = new StringBuilder(50);
            // The proxy base builder is copied into a new builder, so the bundle path follows, as
            // in <app>/wcc/wccproxy/zip?.
            url.append(getContentProxyServletBaseUrl());
            url.append("/zip?");

            // Entries are numbered from 0, and the index is a suffix on each key. Two renditions
            // give pkg:dID0, pkg:dDocName0, pkg:Rendition0 and so on, then the same keys ending in
            // 1, each with RevisionSelectionMethod Specific.
            for (int i = 0; i < renditions.size(); i++)
            {
                Rendition rendition = renditions.get(i);

                url.append("&pkg:dID" + i + "=");
                url.append(rendition.getRevision().getDID());
                url.append("&pkg:dDocName" + i + "=");
                url.append(rendition.getRevision().getDDocName());
                url.append("&pkg:Rendition" + i + "=");
                url.append(rendition.getRenditionLabel());
                url.append("&pkg:RevisionSelectionMethod" + i + "=Specific");
                
                // A rendition whose type is video also gets pkg:AuxRenditionType<i>=media.
                if (DAM_CONVERSION_MEDIA_TYPE.equals(rendition.getRendType()))
                {
                    url.append("&pkg:AuxRenditionType" + i + "=media");
                }
            }
            
            // bundleKeys lists the key names once, encoded, after all entries. The first entry
            // follows the question mark with a leading ampersand, as in /zip?&pkg:dID0=42.
            url.append("&bundleKeys=" + encode("pkg:dDocName," +
                    "pkg:dID,pkg:Rendition,pkg:RevisionSelectionMethod,pkg:AuxRenditionType"));
        }
        else
        {
            // The direct form names GET_ZIP_BUNDLE and then adds the same numbered entries,
            // without the noCache flags that single-file direct downloads carry.
            url.append("?IdcService=GET_ZIP_BUNDLE&");

            for (int i = 0; i < renditions.size(); i++)
            {
                Rendition rendition = renditions.get(i);

                url.append("&pkg:dID" + i + "=");
                url.append(rendition.getRevision().getDID());
                url.append("&pkg:dDocName" + i + "=");
                url.append(rendition.getRevision().getDDocName());
                url.append("&pkg:Rendition" + i + "=");
                url.append(rendition.getRenditionLabel());
                url.append("&pkg:RevisionSelectionMethod" + i + "=Specific");
                
                if (DAM_CONVERSION_MEDIA_TYPE.equals(rendition.getRendType()))
                {
                    url.append("&pkg:AuxRenditionType" + i + "=media");
                }
            }
            url.append("&bundleKeys=" + encode("pkg:dDocName," +
                    "pkg:dID,pkg:Rendition,pkg:RevisionSelectionMethod,pkg:AuxRenditionType"));
        }
        return url.toString();
    }

    /**
     * Returns the URL for download of a ZIP archive including all renditions
     * of all revisions of the specified assets.
     * 
     * @param assets the asset basket items
     * @return the content download URL including one or more renditions
     * @throws NullPointerException if assets is <code>null</code> or empty, or
     *         its elements or renditions are <code>null</code>
     */
    public static final String getAssetsBundleUrl(ArrayList<AssetBasketItem> assets)
    {
        if (assets == null || assets.size() == 0)
        {
            throw new NullPointerException("assets");
        }
        
        // As with renditions, the first asset's instance decides proxy-versus-direct access for
        // the whole bundle.
        String wccInstanceName = assets.get(0).getWccInstanceName();
        WccInstance wccInstance = WccContext.getWccInstance(wccInstanceName);
        StringBuilder url = getWccInstanceCgiUrl(wccInstance);
        // numItems counts across all assets, revisions and renditions, so each index is used once
        // per bundle. Two assets with three renditions each use indexes 0 to 5.
        int numItems = 0;
        if (url == null)
        {
            // Proxy content download.
            url = new StringBuilder(50);
            url.append(getContentProxyServletBaseUrl());
            url.append("/zip?");
            
            for (AssetBasketItem asset : assets)
            {
                for (AssetBasketItem.AssetRevision assetRevision : asset.getRevisions())
                {
                    for (AssetBasketItem.Rendition rendition : assetRevision.getRenditions())
                    {
                        url.append("&pkg:dID" + numItems + "=");
                        url.append(rendition.getDID());
                        url.append("&pkg:dDocName" + numItems + "=");
                        url.append(asset.getDDocName());
                        url.append("&pkg:Rendition" + numItems + "=");
                        url.append(rendition.getRenditionName());
                        url.append("&pkg:RevisionSelectionMethod" + numItems + "=Specific");
                        // Here bundleKeys is appended inside the innermost loop, so the URL
                        // carries it once for every entry.
                        url.append("&bundleKeys=" + encode("pkg:dDocName," +
                                "pkg:dID,pkg:Rendition,pkg:RevisionSelectionMethod,pkg:AuxRenditionType"));
                    
                        numItems++;
                    }
                }
            }
        }
        else
        {
            // The direct form repeats the same loop after GET_ZIP_BUNDLE, with the same running
            // index.
            url.append("?IdcService=GET_ZIP_BUNDLE&");
            
            for (AssetBasketItem asset : assets)
            {
                for (AssetBasketItem.AssetRevision assetRevision : asset.getRevisions())
                {
                    for (AssetBasketItem.Rendition rendition : assetRevision.getRenditions())
                    {
                        url.append("&pkg:dID" + numItems + "=");
                        url.append(rendition.getDID());
                        url.append("&pkg:dDocName" + numItems + "=");
                        url.append(asset.getDDocName());
                        url.append("&pkg:Rendition" + numItems + "=");
                        url.append(rendition.getRenditionName());
                        url.append("&pkg:RevisionSelectionMethod" + numItems + "=Specific");
                        url.append("&bundleKeys=" + encode("pkg:dDocName," +
                                "pkg:dID,pkg:Rendition,pkg:RevisionSelectionMethod,pkg:AuxRenditionType"));
                    
                        numItems++;
                    }
                }
            }
        }
        
        return url.toString();
    }
    
    /**
     * Returns the current page.
     * <p>
     * This method retrieves the <code>page</code> parameter from the task flow
     * for a bounded task flow or from the current request parameter list otherwise. 
     * 
     * @return the current page
     */
    public static final String getPageFromRequest()
    {
        String page;

        // Inside a bounded task flow the page comes from TaskFlowBean; otherwise it comes from the
        // page request parameter, which may be null.
        if (TaskFlowBean.isBoundedTaskFlow())
        {
            page = TaskFlowBean.getPage();
        }
        else
        {
            HttpServletRequest request = getHttpServletRequestFromFacesContext();
            page = request.getParameter("page");
        }

        return page;
    }
    
    /**
     * Returns the pin value associated with a page.
     * <p>
     * For a bounded task flow, the saved pin is used during in-place navigation
     * unless <code>skipNavigationPin</code> is true; if it is missing or empty
     * the task flow's pin is used. Otherwise the <code>pin</code> parameter is
     * taken from the current request parameter list.
     *
     * @param skipNavigationPin specifies whether the saved navigation pin
     *            should be ignored
     * @return the pin value
     */
    public static final String getPinFromRequest(final boolean skipNavigationPin)
    {
        String pin = null;
        
        if (TaskFlowBean.isBoundedTaskFlow())
        {
            // During in-place navigation the saved pin is preferred unless skipNavigationPin is
            // true. A null or empty saved pin falls back to the task flow's pin.
            if (!skipNavigationPin && TaskFlowBean.isInplaceNavigation())
            {
                pin = TaskFlowBean.getSavedPin();
            }
            
            if (pin == null || pin.length() == 0)
            {
                pin = TaskFlowBean.getPin();
            }
        }
        else
        {
            HttpServletRequest request = getHttpServletRequestFromFacesContext();
            // Outside a task flow skipNavigationPin has no effect; the pin parameter is returned
            // as it is.
            pin = request.getParameter("pin");
        }

        return pin;
    }
    
    /**
     * Composes an URL based on a unique document template and a document's revision properties as parameters.
     * <p>
     * This method probes for the document properties matched in the URL template, and if matched, composes an
     * URL for the document with only the document properties matched in the URL template.
     * 
     * <code>urlTemplate</code> has the following simple format <i>basic URL</i> + <i>query parameters</i>:
     *    <ul>
     *      <li><i>basic URL</i> is the initial part of the URL expected to be constant.</li>
     *      <li><i>query</i> is all parameters expected after the question mark.</li>
     *    </ul>
     * Format Details: <code>[basic URL]{?[paramName1],[paramName2],...}</code>
     * <ul>
     *   <li>the <code>paramNameXXX</code> are property/metadata field names; the template must
     *       mention both <code>dID</code> and <code>dDocName</code>.</li>
     *   <li>the parameter list starts with '?' and uses ',' to separate multiple elements.</li>
     * </ul>
     * The <i>document</i> might be the latest released or a specified revision; see {@link RevisionSelection}.
     * For the latest released revision the <code>dID</code> parameter is omitted.
     * 
     * @param urlTemplate - the string containing the structure of the final URL
     * @param revision - the revision containing the properties/metadata fields to be added to the final URL
     * @param selection the specified revision or latest released revision
     * @return the composed URL, with URL-encoded values for the matched properties
     * @throws NullPointerException if urlTemplate or revision is <code>null</code>
     * @throws IllegalArgumentException if urlTemplate is missing a required parameter
     * @throws IllegalArgumentException if urlTemplate is not properly formatted
     */
    public static final String getDocLinkURLfromTemplate(String urlTemplate, Revision revision, RevisionSelection selection)
    {
        if (urlTemplate == null)
        {
            throw new NullPointerException("urlTemplate");
        }
        if (revision == null)
        {
            throw new NullPointerException("revision");
        }
        // The format is checked before the required names, so a template without {? is reported as
        // malformed even if it also lacks dID.
        if (!isValidFormatUrlTemplate(urlTemplate))
        {
            throw new IllegalArgumentException("urlTemplate is malformed: " + urlTemplate);
        }
        // The required-name check is a plain substring search over the whole template, base URL
        // included.
        if (!isValidReqParamsDocUrlTemplate(urlTemplate)) 
        {
            throw new IllegalArgumentException("urlTemplate is missing required parameter(s): dID, dDocName");
        }        
        
        // Only the first {? and the first } are used, and any text after the closing brace is
        // dropped. For /doc{?dDocName, dID}, the base is /doc and the list text is dDocName, dID.
        int indexLeft = urlTemplate.indexOf("{?");
        int indexRight = urlTemplate.indexOf("}");
        
        String initialUrl = urlTemplate.substring(0, indexLeft);
        s_Logger.log(Level.FINEST, "initialUrl = ", initialUrl);
        
        StringBuilder finalUrl = new StringBuilder(initialUrl);
        
        String attrString = urlTemplate.substring(indexLeft+2, indexRight);
        s_Logger.log(Level.FINEST, "attrString = ", attrString);
        
        String[] attrs;
        // A list without commas is a single name. Otherwise the split also removes whitespace
        // around commas, so dDocName , dID gives dDocName and dID.
        if (attrString.indexOf(",") == -1)
        {
            attrs = new String[]{attrString};
        }
        else  // several attributes
        {
            attrs = attrString.split("\\s*,\\s*");
        }
        
        if (attrs != null)
        {
            boolean subOccurred = false;
            for (String att : attrs)
            {
                s_Logger.log(Level.FINEST, "processing attribute: ", att);
                
                att = att.trim();
                // For LATEST_RELEASED, dID is skipped even if the revision has one, so the link
                // follows the latest released revision.
                if (att.equals("dID") && selection == RevisionSelection.LATEST_RELEASED)
                {
                    // skip DID for latest released
                }
                else
                {
                    // Names with no value in the revision's properties are left out. The first
                    // value added gets a question mark and later ones an ampersand, so the example
                    // template gives /doc?dDocName=DOC1&dID=42.
                    Object obj = revision.getProperties().get(att);
                    if (obj != null)
                    {
                        // see if first matched attribute in urlTemplate or not to determine ? or &
                        finalUrl.append(!subOccurred ? "?" : "&");
                        finalUrl.append(att);
                        finalUrl.append("=");
                        finalUrl.append(encode(obj.toString()));
                        subOccurred = true;
                    }
                }
            }
        }

        s_Logger.log(Level.FINE, "finalUrl = ", finalUrl);
        
        return finalUrl.toString();
    }

    /**
     * Composes an URL from a template of the form <code>[prefix]{propertyName}[suffix]</code>
     * by replacing the placeholder with the path-encoded value of the revision property.
     * 
     * @param urlTemplate the URL template
     * @param revision the revision providing the property value
     * @return the composed URL, or <code>null</code> if the revision does not have the property
     * @throws NullPointerException if urlTemplate or revision is <code>null</code>
     * @throws IllegalArgumentException if urlTemplate is not properly formatted
     */
    public static final String getDocAdditionalLinkURLfromTemplate(String urlTemplate, Revision revision)
    {
        String finalUrl = null;
        if (urlTemplate == null)
        {
            throw new NullPointerException("urlTemplate");
        }
        if (revision == null)
        {
            throw new NullPointerException("revision");
        }
        // This format requires only a { before the first }; the text between them is taken as the
        // property name.
        if (!isValidFormatAdditionalLinkUrlTemplate(urlTemplate))
        {
            throw new IllegalArgumentException("additional link urlTemplate is malformed: " + urlTemplate);
        }
        
        // Only one placeholder is filled. The first { and first } delimit the name, and any later
        // braces are copied as literal text with the suffix.
        int indexLeft = urlTemplate.indexOf("{");
        int indexRight = urlTemplate.indexOf("}");
        
        String preUrl = urlTemplate.substring(0, indexLeft);
        s_Logger.log(Level.FINEST, "preUrl = ", preUrl);
        
        String attrName = urlTemplate.substring(indexLeft+1, indexRight);
        s_Logger.log(Level.FINEST, "attrName = ", attrName);
        
        // When the property is missing the result is null, not the unfilled template.
        Object obj = revision.getProperties().get(attrName);               
        if (obj != null)
        {
            StringBuilder composeUrl = new StringBuilder(preUrl);
            // encodePath quotes characters that are illegal in a URI path but keeps slashes,
            // unlike encode. The value a b/c becomes a%20b/c, so /files/{dDocName}/view gives
            // /files/a%20b/c/view.
            composeUrl.append(encodePath(obj.toString()));

            // The suffix is copied without encoding; with nothing after the closing brace, no
            // suffix is added.
            if (urlTemplate.length() > indexRight+1)
            {
                String postUrl = urlTemplate.substring(indexRight+1);
                s_Logger.log(Level.FINEST, "postUrl = ", postUrl);
                composeUrl.append(postUrl);
            }

            finalUrl = composeUrl.toString();
        }
        
        s_Logger.log(Level.FINE, "finalUrl = ", finalUrl);
        return finalUrl;
    }
    
    /**
     * Returns the Content Proxy Servlet URL for upload of temporary attachment
     * files.
     * 
     * @param externalUse specifies the server path type (i.e.: context-relative
     *            or absolute) to return
     * @return the URL.
     * @see #getContentProxyServletBaseUrl()
     */
    public static final String getTemporaryAttchUploadUrl(boolean externalUse)
    {
        // Attachment uploads use /a, deleted through /da; alternative renditions use /r and /dr.
        // All four follow the same pattern as getTemporaryUploadUrl.
        String cmd = "/a";
        String url;
        if (externalUse)
        {
            StringBuilder sb = getContentProxyServletBaseUrl();
            sb.append(cmd);
            url = sb.toString();
        }
        else
        {
            HttpServletRequest req = getHttpServletRequestFromFacesContext();
            url = req.getContextPath() + "/wccproxy" + cmd;
        }
        
        return url;
    }
    
    /**
     * Returns the Content Proxy Servlet URL for deletion of temporary uploaded
     * attachment files.
     *
     * @param externalUse specifies the server path type (i.e.: context-relative
     *            or absolute) to return
     * @return the URL.
     * @see #getContentProxyServletBaseUrl()
     */
    public static final String getDeleteTemporaryAttchUploadUrl(boolean externalUse)
    {
        // The delete command for temporary attachments, with the same absolute-or-relative choice.
        String cmd = "/da";
        String url;
        if (externalUse)
        {
            StringBuilder sb = getContentProxyServletBaseUrl();
            sb.append(cmd);
            url = sb.toString();
        }
        else
        {
            HttpServletRequest req = getHttpServletRequestFromFacesContext();
            url = req.getContextPath() + "/wccproxy" + cmd;
        }
        return url;
    }
    
    /**
     * Returns the Content Proxy Servlet URL for upload of temporary alternative
     * rendition files.
     * 
     * @param externalUse specifies the server path type (i.e.: context-relative
     *            or absolute) to return
     * @return the URL.
     * @see #getContentProxyServletBaseUrl()
     */
    public static final String getTemporaryRendUploadUrl(boolean externalUse)
    {
        // The upload command for temporary alternative renditions.
        String cmd = "/r";
        String url;
        if (externalUse)
        {
            StringBuilder sb = getContentProxyServletBaseUrl();
            sb.append(cmd);
            url = sb.toString();
        }
        else
        {
            HttpServletRequest req = getHttpServletRequestFromFacesContext();
            url = req.getContextPath() + "/wccproxy" + cmd;
        }
        
        return url;
    }
    
    /**
     * Returns the Content Proxy Servlet URL for deletion of temporary uploaded
     * alternative rendition files.
     *
     * @param externalUse specifies the server path type (i.e.: context-relative
     *            or absolute) to return
     * @return the URL.
     * @see #getContentProxyServletBaseUrl()
     */
    public static final String getDeleteTemporaryRendUploadUrl(boolean externalUse)
    {
        // The delete command for temporary alternative renditions.
        String cmd = "/dr";
        String url;
        if (externalUse)
        {
            StringBuilder sb = getContentProxyServletBaseUrl();
            sb.append(cmd);
            url = sb.toString();
        }
        else
        {
            HttpServletRequest req = getHttpServletRequestFromFacesContext();
            url = req.getContextPath() + "/wccproxy" + cmd;
        }
        return url;
    }

    /**
     * Returns the application URL fragment pointing to the Content Proxy
     * Servlet: e.g. <code>"http://example.com/wcc/wccproxy"</code>
     * 
     * @return the Content Proxy Servlet base URL without a trailing slash
     */
    private static final StringBuilder getContentProxyServletBaseUrl()
    {
        // Level 1 plus /wccproxy. Each call returns a new builder, so callers may append to it
        // freely.
        StringBuilder sb = getApplicationUrl(
                getHttpServletRequestFromFacesContext(),
                1 /* pathLevel */);
        sb.append("/wccproxy");
        return sb;
    }

    /**
     * Returns the application URL fragment specified by a path level:
     * <ul>
     * <li><code>"http://example.com"</code></li>
     * <li><code>"http://example.com/wcc"</code></li>
     * <li><code>"http://example.com/wcc/faces"</code></li>
     * </ul>
     * <p>
     * The scheme, host and port part is taken from the configured application
     * URL if defined, otherwise from the request, and is cached as a request
     * attribute.
     * <p>
     * The final URL doesn't have a trailing slash.
     * 
     * @param req the current HTTP request
     * @param pathLevel specifies application URL fragment level as
     *            follows:
     *            <ul>
     *            <li><code>0:</code> application URL level &mdash; <code>"http://example.com:8080"</code></li>
     *            <li><code>1:</code> application URL + context path level --
     *            <code>"http://example.com:8080/wcc"</code></li>
     *            <li><code>2:</code> application URL + context path + servlet path level --
     *            <code>"http://example.com:8080/wcc/faces"</code></li>
     *            </ul>
     * @return the application URL specified by a path level
     * @see HttpServletRequest#getContextPath()
     * @see HttpServletRequest#getServletPath()
     */
    private static final StringBuilder getApplicationUrl(
            HttpServletRequest req, int pathLevel)
    {
        // These are only assertions. A negative pathLevel behaves as level 0 and a value above 2
        // behaves as level 2, because of the greater-than tests below.
        assert req != null;
        assert pathLevel >= 0 && pathLevel <= 2;

        StringBuilder url = new StringBuilder(80);

        // Retrieve the application URL fragment in the HTTP request.
        String schemeHostPortCacheKey =  CACHE_PREFIX + "SCHEME_HOST_PORT";   
        // The cache lives in request attributes, so the prefix is worked out at most once per
        // request and lasts only for that request.
        String schemeHostPort = (String)req.getAttribute(schemeHostPortCacheKey);
        if (schemeHostPort == null)
        {
            // Attempt to obtain the application URL (without the trailing slash)
            // from the framework's configuration. If not specified then build it
            // from the HTTP request. 
            schemeHostPort = WccContext.getWccConfiguration().getApplicationUrl();
            // A configured application URL takes precedence over the request values and is used
            // and cached as it is.
            if (schemeHostPort != null)
            {
                url.append(schemeHostPort);
            }
            else
            {
                // scheme "://" <serverName> [":" port]
                String scheme = req.getScheme();
                url.append(scheme);
                url.append("://");
                url.append(req.getServerName());
                
                int port = req.getServerPort();
                if ((("http".equals(scheme)) && port != 80) ||
                    (("https".equals(scheme)) && port != 443))
                {
                    // Include port if differs from default.
                    url.append(":");
                    url.append(port);
                }
                
                schemeHostPort = url.toString();
            }
            // The prefix is cached in both cases, so later calls in the same request skip both the
            // configuration lookup and the request fields.
            req.setAttribute(schemeHostPortCacheKey, schemeHostPort);
        }
        else
        {
            // Copy the pre-computed application URL.
            url.append(schemeHostPort);
        }
        
        // Context and servlet paths are read from the request on every call; only the prefix is
        // cached.
        if (pathLevel > 0)
        {
            // Append the context path.
            url.append(req.getContextPath());
    
            if (pathLevel > 1 )
            {
                // Append the servlet path.
                url.append(req.getServletPath());
            }
        }

        return url;
    }

    /**
     * Returns the HTTP Servlet Request from the FacesContext.
     * 
     * @return the HTTP Servlet request
     */
    private static final HttpServletRequest getHttpServletRequestFromFacesContext()
    {
        // Requires a JSF request in progress, because FacesContext.getCurrentInstance returns null
        // outside one. The cast also requires the external request to be an HttpServletRequest.
        FacesContext ctx = FacesContext.getCurrentInstance();
        assert ctx != null;

        ExternalContext extCtx = ctx.getExternalContext();
        assert extCtx != null;

        HttpServletRequest req = (HttpServletRequest)extCtx.getRequest();
        assert req != null;
        return req;
    }

    /**
     * Returns the Content Server absolute CGI url prefix if Content Proxying is not enabled for this WCC 
     * Instance.
     * 
     * @param wccInstance the wcc instance
     * @return the content server absolute CGI url prefix if Content Proxying is not enabled for this 
     * WCC instance; otherwise <code>null</code>
     */
    private static final StringBuilder getWccInstanceCgiUrl(WccInstance wccInstance)
    {
        StringBuilder sb = null;
        WccInstanceConfiguration wccInstanceConfiguration =
            wccInstance.getWccInstanceConfiguration();
        
        // A null return is the signal callers use to build the proxied form. A non-null builder
        // holds only the CGI URL, ready for a ?IdcService= suffix.
        if (!wccInstanceConfiguration.isProxiedContentEnabled())
        {
            String cgiUrl = ConfigurationManager.getInstance().getHttpAbsoluteCgiUrl(wccInstance);
            sb = new StringBuilder(80);
            sb.append(cgiUrl);
        }

        return sb;
    }
    
    /** Specifies the type of download. */
    private static enum DownloadType
    {
        
        /** Specifies that the native file must be downloaded. */
        NATIVE,
        
        /** Specifies that a web-viewable file must be downloaded. */
        WEB,
        
        /** Specifies that a revision attachment be downloaded. */
        ATTACHMENT
        
    }
    
    /**
     * The shared builder for native, web and attachment downloads. A null rendition means the
     * native file, and type decides the extras: IsAttachment=1 for ATTACHMENT, and noSaveAs=1 for
     * WEB with direct access only. The public callers validate the arguments; here they are only
     * asserted.
     */
    private static final String getDownloadUrl(Revision revision,
            RevisionSelection selection, String rendition,
            DownloadType type, boolean externalUse)
    {
        assert revision != null;
        assert selection != null;
        assert type != null;
        
        BigInteger dID = revision.getDID();
        assert  dID != null;
        
        String wccInstanceName = revision.getWccInstanceName();
        WccInstance wccInstance = WccContext.getWccInstance(wccInstanceName);
        // The revision's instance decides between the proxied and the direct branch below.
        StringBuilder url = getWccInstanceCgiUrl(wccInstance);
        
        if (url == null)
        {
            // Proxy content download.
            
            if (externalUse)
            {
                // External proxied links are absolute, as in <app>/wcc/wccproxy, while internal
                // ones start at /wccproxy with no context path.
                url = getContentProxyServletBaseUrl();
            }
            else
            {
                // Use an internal URL.
                url = new StringBuilder(50);
                url.append("/wccproxy");
            }

            // get wccInstance name and proxy requests for correct instance
            if (wccInstanceName != null && TaskFlowBean.isBoundedTaskFlow())
            {
                // Inside a bounded task flow a known instance name goes into the path, as in
                // /wccproxy/d/<name>?dID=42; otherwise the plain /d? form is used.
                url.append("/d/" + wccInstanceName + "?");
            }
            else
            {
                url.append("/d?");
            }

            // For LATEST_RELEASED the proxied form sends only dDocName, while the direct form also
            // adds RevisionSelectionMethod=LatestReleased.
            switch (selection)
            {
            case SPECIFIC_REVISION:
                url.append("dID=");
                url.append(dID);
                break;
                
            case LATEST_RELEASED:
                String dDocName = revision.getDDocName();
                assert dDocName != null;
                url.append("dDocName=");
                url.append(encode(dDocName));
                break;
                
            default:
                throw new UnsupportedOperationException(
                    "Selection method not supported: " + selection);
            }
            
            // The rendition name is encoded; IsAttachment=1 follows it only for attachment
            // downloads.
            if (rendition != null)
            {
                url.append("&Rendition=");
                url.append(encode(rendition));
                if (type == DownloadType.ATTACHMENT)
                {
                    url.append("&IsAttachment=1");
                }
            }
        }
        else
        {
            // Direct download.
            url.append("?IdcService=GET_FILE&");
            
            // The direct selection mirrors the proxied one, but the content server is told
            // explicitly to select the latest released revision.
            switch (selection)
            {
            case SPECIFIC_REVISION:
                url.append("dID=");
                url.append(dID);
                break;
                
            case LATEST_RELEASED:
                String dDocName = revision.getDDocName();
                assert dDocName != null;
                url.append("dDocName=");
                url.append(encode(dDocName));
                url.append("&RevisionSelectionMethod=LatestReleased");
                break;
                
            default:
                throw new UnsupportedOperationException(
                    "Selection method not supported: " + selection);
            }
            
            if (rendition != null)
            {
                url.append("&Rendition=");
                url.append(encode(rendition));
                if (type == DownloadType.ATTACHMENT)
                {
                    url.append("&IsAttachment=1");
                }
            }
            
            // Only direct links get noCache and showSlimError, and web downloads also get
            // noSaveAs=1. A direct web link for dID 42 reads
            // <cgiUrl>?IdcService=GET_FILE&dID=42&Rendition=web&noCache=1&showSlimError=1&noSaveAs=1.
            url.append("&noCache=1");
            url.append("&showSlimError=1");
            if (type == DownloadType.WEB)
            {
                url.append("&noSaveAs=1");
            }
        }
        
        return url.toString();
    }

    /**
     * Resolves a profile by dpTriggerValue among the upload profiles (1) or advanced search
     * profiles (2) of the default instance. It always reads the HTTP request, even inside a
     * bounded task flow.
     */
    private static final Profile getProfileFromRequest(int profileType)
    {
        Profile profile = null;
        
        // Get request parameters.
        HttpServletRequest request = getHttpServletRequestFromFacesContext();
        
        String dpTriggerValue = request.getParameter("dpTriggerValue");
        // A dpTriggerValue that is present but empty is an error. An absent one is allowed and
        // matches the first profile whose trigger value is null.
        if (dpTriggerValue != null && dpTriggerValue.isEmpty())
        {
            registerErrorMessage(DisBundle.class,
                    "ERROR_MESSAGE_MISSING_DPTRIGGERVALUE");
        }
        else
        {
            // Resolve the profile for the specified dpTriggerValue.
            FormManager formManager = FormManager.getInstance();
            String wccInstanceName = null;
            List<Profile> profiles = null;
            
            switch (profileType)
            {
            case 1:
                profiles = formManager.getUploadProfiles(wccInstanceName /*null is default*/);
                break;
            case 2:
                profiles = formManager.getAdvancedSearchProfiles(wccInstanceName /*null is default*/);
                break;
            default:
                // Only the two private callers use this method, so this branch is reached only if
                // a new number is passed.
                throw new IllegalArgumentException("Profile type not supported: " + profileType);
            }
            
            if (profiles != null)
            {
                // The first matching profile in list order wins, so with duplicate trigger values
                // the earlier profile is returned.
                for (Profile p : profiles)
                {
                    if (dpTriggerValue == null && p.getDpTriggerValue() == null ||
                        dpTriggerValue != null && dpTriggerValue.equals(p.getDpTriggerValue()))
                    {
                        profile = p;
                        break;
                    }
                }

                // A null list from FormManager skips both the search and this error, so null is
                // returned with no message.
                if (profile == null)
                {
                    registerErrorMessage(DisBundle.class,
                            "ERROR_MESSAGE_CANNOT_RESOLVE_DPTRIGGERVALUE");
                }
            }
        }
        return profile;
    }
    
    /**
     * Routes errors to TaskFlowBean inside a bounded task flow and to MessageUtils otherwise. The
     * varargs are forwarded unchanged, such as the parameter name for
     * ERROR_INVALID_PARAMETER_VALUE.
     */
    private static void registerErrorMessage(Class resourceBundleClass,
            String messageKey, Object... params)
    {
        if (TaskFlowBean.isBoundedTaskFlow())
        {
            TaskFlowBean.setErrorMessage(resourceBundleClass, messageKey, params);
        }
        else
        {
            MessageUtils.addWccErrorMessage(resourceBundleClass, messageKey, params);
        }
    }

    /**
     * Form-encodes with UTF-8: a space becomes a plus sign, and characters such as &, = and / are
     * percent-encoded, so a value cannot split the query. Every Java platform must support UTF-8,
     * so the exception branch is not reached on a conforming JVM.
     */
    private static String encode(String value)
    {
        assert value != null;

        try
        {
            value = URLEncoder.encode(value, "UTF-8");
            return value;
        }
        catch (UnsupportedEncodingException uee)
        {
            throw WccException.getException("10000", uee);
        }
    }

    private static String encodePath(String value)
    {
        assert value != null;
        
        try
        {
            // With only a path given, the URI constructor quotes characters that are illegal in a
            // path, such as spaces, but leaves slashes alone. A value that cannot form a URI is
            // wrapped in a WccException.
            URI pathUri = new URI(null, null, value, null);

            value = pathUri.toString();
            return value;
        }
        catch (URISyntaxException use)
        {
            throw WccException.getException("10000", use);
        }
    }
    
    /**
     * Looks for a single-character rendition flag of T, G or P, first in dRendition1 and then in
     * dRendition2. Any other value, a longer string or null gives no thumbnail and a null result.
     */
    private static final String getThumbnailImageUrl(String wccInstanceName, BigInteger dID, String dRendition1, String dRendition2)
    {
        String thumbnailImageUrl = null;
        
        // Determine whether the content item has a TGP rendition.
        char renditionFlag = 0;
        String dRendition = dRendition1;
        // The length check keeps "TGP".contains from accepting substrings such as TG, and it
        // rejects the empty string, which contains would otherwise match.
        if (dRendition != null &&
            dRendition.length() == 1 && "TGP".contains(dRendition))
        {
            renditionFlag = dRendition.charAt(0);
        }
        // dRendition2 is consulted only when dRendition1 did not provide a flag, so dRendition1
        // wins when both do.
        if (renditionFlag == 0)
        {
            dRendition = dRendition2;
            if (dRendition != null &&
                dRendition.length() == 1 && "TGP".contains(dRendition))
            {
                renditionFlag = dRendition.charAt(0);
            }
        }

        // Handle only T, G, and P renditions.
        if (renditionFlag != 0)
        {
            WccInstance wccInstance = WccContext.getWccInstance(wccInstanceName);
            WccInstanceConfiguration wccInstanceConfiguration =
                wccInstance.getWccInstanceConfiguration();

            StringBuilder urlsb = new StringBuilder(80);

            // Proxied thumbnails are context-relative, /wccproxy/t/<encoded configuration
            // name>/<dID>. Direct ones call GET_THUMBNAIL with the privateCache and IsAdfWccUI
            // values shown.
            if (wccInstanceConfiguration.isProxiedContentEnabled())
            {
                String cacheKey = wccInstanceConfiguration.getName();
                urlsb.append("/wccproxy");
                urlsb.append("/t/");
                urlsb.append(encode(cacheKey));
                urlsb.append("/");
                urlsb.append(dID);
            }
            else
            {
                String cgiUrl = ConfigurationManager.getInstance().getHttpAbsoluteCgiUrl(wccInstance);
                urlsb.append(cgiUrl);
                urlsb.append("?IdcService=GET_THUMBNAIL&");
                urlsb.append("dID=");
                urlsb.append(dID);
                urlsb.append("&privateCache=3600&IsAdfWccUI=1");            
            }

            thumbnailImageUrl = urlsb.toString();
        }
        
        return thumbnailImageUrl;
    }
    
    
    /*
     * Verify url template has a query separator and a closing brace for the replaceable parameter list 
     * represented as --> [base url]{?[paramName1],[paramName2],...}
     *     "{?" must appear before the first "}"
     */    
    private static boolean isValidFormatUrlTemplate(String urlTemplate)
    {
        // Requires a {? and a }, with the first {? before the first }. For example, a{?b} passes,
        // a}{?b fails, and {?} passes with an empty list.
        boolean isValid = true;
        
        int indexLeft = urlTemplate.indexOf("{?");
        if (indexLeft == -1)
        {
            isValid = false;
        }
        else
        {
            int indexRight = urlTemplate.indexOf("}");
            if (indexRight == -1)
            {
                isValid = false;
            }
            
            // When } is missing, indexRight is -1, so this test also fails; the result is false
            // either way.
            if (indexLeft > indexRight)
            {
                isValid = false;
            }
        }
        
        return isValid;
    }

    /*
     * Verify URL template has a replaceable property name enclosed in braces, the "{" before the first "}"
     */    
    private static boolean isValidFormatAdditionalLinkUrlTemplate(String urlTemplate)
    {
        // Same rule with a single opening brace, so /f/{dDocName} passes and /f/dDocName} fails.
        boolean isValid = true;
        
        int indexLeft = urlTemplate.indexOf("{");
        if (indexLeft == -1)
        {
            isValid = false;
        }
        else
        {
            int indexRight = urlTemplate.indexOf("}");
            if (indexRight == -1)
            {
                isValid = false;
            }
            
            if (indexLeft > indexRight)
            {
                isValid = false;
            }
        }
        
        return isValid;
    }

    /*
     * Verify URL template has required parameter(s) specified for a UNIQUE Document URL
     */     
    private static boolean isValidReqParamsDocUrlTemplate(String urlTemplate)
    {
        boolean isValid = true;
        
        // A plain substring search, so both names count wherever they appear in the template.
        if (urlTemplate.indexOf("dID") == -1 || urlTemplate.indexOf("dDocName") == -1)
        {
            isValid = false;
        }
        
        return isValid;
    }
    
    /*
     * Verify URL template has at least one of the required parameters (fFolderGUID or path) for a UNIQUE Folder URL; 
     */     
    private static boolean isMissingReqParamsFolderUrlTemplate(String urlTemplate)
    {
        boolean isValid = true;
        
        // Returns true when the template mentions fFolderGUID or path anywhere and false when it
        // mentions neither; getFolderLinkURLfromTemplate throws on the false result.
        if (urlTemplate.indexOf("fFolderGUID") == -1 && urlTemplate.indexOf("path") == -1)
        {
            isValid = false;
        }
        
        return isValid;
    }


    /*
     * Verify URL template does not have both required parameters (fFolderGUID and path) for a UNIQUE Folder URL; 
     */     
    private static boolean isValidReqParamsFolderUrlTemplate(String urlTemplate)
    {
        boolean isValid = true;
        
        // Returns false when both names appear, so a template may name only one folder identifier.
        if (urlTemplate.indexOf("fFolderGUID") > -1 && urlTemplate.indexOf("path") > -1)
        {
            isValid = false;
        }
        
        return isValid;
    }
    
    /**
     * Composes a Folder URL based on a Folder template and a Folder's properties as parameters.
     * <p>
     * This method probes for the Folder properties matched in the URL template, and if matched, composes an
     * URL for the Folder with only the Folder properties matched in the URL template.
     * <p>
     * <code>urlTemplate</code> has the format <code>[basic URL]{?[paramName1],[paramName2],...}</code>
     * where the parameter list starts with '?' and uses ',' to separate multiple elements.
     * The template must mention exactly one of <code>fFolderGUID</code> or <code>path</code>.
     * 
     * @param urlTemplate - the string containing the structure of the final URL
     * @param folder - the folder bean containing the properties/metadata fields to be added to the final URL
     * @return the composed URL, with URL-encoded values for the matched properties
     * @throws NullPointerException if urlTemplate or folder is <code>null</code>
     * @throws IllegalArgumentException if urlTemplate is missing a required parameter or specifies both
     * @throws IllegalArgumentException if urlTemplate is not properly formatted
     */
    private static final String getFolderLinkURLfromTemplate(String urlTemplate, Folder folder)
    {
        if (urlTemplate == null)
        {
            throw new NullPointerException("urlTemplate");
        }
        if (folder == null)
        {
            throw new NullPointerException("folder");
        }
        if (!isValidFormatUrlTemplate(urlTemplate))
        {
            throw new IllegalArgumentException("urlTemplate is malformed: " + urlTemplate);
        }
        // The checks run in order: format, then at least one identifier, then not both.
        if (!isMissingReqParamsFolderUrlTemplate(urlTemplate)) 
        {
            throw new IllegalArgumentException("urlTemplate is missing a required parameter: fFolderGUID or path");
        }        
        if (!isValidReqParamsFolderUrlTemplate(urlTemplate)) 
        {
            throw new IllegalArgumentException("urlTemplate should specify only either of the required parameter: fFolderGUID or path");
        }        
 
        // A folder without a path is reloaded by GUID so path-based templates can be filled. The
        // reloaded folder replaces the argument for the rest of the method.
        if (folder.getPath() == null)
        {
            // Reload the folder to obtain its path.
            folder = FolderManager.getInstance().findByGuid(folder.getWccInstanceName(), folder.getFFolderGUID());
        }

        // Parsing matches getDocLinkURLfromTemplate: the first {? and first } delimit the list,
        // and any text after the brace is dropped.
        int indexLeft = urlTemplate.indexOf("{?");
        int indexRight = urlTemplate.indexOf("}");
        
        String initialUrl = urlTemplate.substring(0, indexLeft);
        s_Logger.log(Level.FINEST, "initialUrl = ", initialUrl);
        
        StringBuilder finalUrl =  new StringBuilder(initialUrl);
        
        
        String attrString = urlTemplate.substring(indexLeft+2, indexRight);
        s_Logger.log(Level.FINEST, "attrString = ", attrString);
        
        String[] attrs;
        if (attrString.indexOf(",") == -1)  // single attribute
        {
            attrs = new String[]{attrString};
        }
        else  // several attributes
        {
            attrs = attrString.split("\\s*,\\s*");
        }
        
        if (attrs != null)
        {
            boolean subOccurred = false;
            for (String att: attrs)
            {
                 s_Logger.log(Level.FINEST, "processing attribute: ", att);
                 
                 att = att.trim();
                 // Properties missing from the folder's map are skipped. For example, the template
                 // /lib{?path} with path /Docs gives /lib?path=%2FDocs.
                 Object obj = folder.getProperties().get(att);               
                 if (obj != null)
                 {
                     // see if first matched attribute in urlTemplate or not as determines ? or &
                     finalUrl.append(!subOccurred ? "?" : "&");
                     finalUrl.append(att);
                     finalUrl.append("=");
                     finalUrl.append(encode(obj.toString()));
                     subOccurred= true;
                 }
            }
        }
        
        s_Logger.log(Level.FINE, "finalUrl = ", finalUrl);

        return finalUrl.toString();
    }
}
