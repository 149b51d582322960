/*
 * Base for filters that decide access to repository documents. init must run first: it stores the
 * workspace, binder and context, reads the cached filter parameter, works out whether it runs
 * under a loader or a service, and then has computeWccUIRequirements flag thumbnail and ADF UI
 * requests. Subclasses classify the document with getDocumentType, which reads the security group
 * from a security profile result set. For application-group documents it also queries for an
 * annotation and caches that on the service. isUserExempt, denyAccess, denyUrlAccess and
 * traceFilter all use the service, so they need the service context that init sets.
 */
package oracle.imaging.zendatra;

import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.server.IdcExtendedLoader;
import zendatra.server.Service;
import zendatra.shared.ComponentClassFactory;
import zendatra.shared.FilterImplementor;
import zendatra.shared.SecurityUtils;
import zendatra.shared.UserData;

import java.util.List;

/*
 * Common useful operations for Filters.
 * 
 * Defines the filter context, then has utility methods for getting the document type and denying access.
 */
public abstract class Filter implements FilterImplementor {
  /**
   * Both flags are derived in computeWccUIRequirements and stay false when init finds no binder or
   * service.
   */
  boolean isThumbnailRequest = false;
  boolean isAdfWccUIRequest = false;
  
  protected static final String CXT_ANNOT_DOC_INFO = "ipmAnnotationDocInfo";
  /**
   * A named value for the allowAdminRole argument of isUserExempt.
   */
  protected static final boolean ADMIN_ROLE_EXEMPT = true;
  
  protected boolean isDisallowedService(List<String> disallowedServices) {
    // Compares the running service name exactly and case-sensitively against the list.
    boolean serviceDisallowed = disallowedServices.contains(
        service.getServiceData().m_name);
    IpmRepositoryUtils.traceVerbose(" service is "
        + (serviceDisallowed ? "monitored" : "allowed"));
    return serviceDisallowed;
  }
  
  // Discussion documents, or documents without a name
  private boolean isDiscussionDoc(ResultSet securityProfile) {
    String dDocName = securityProfile.getStringValueByName("dDocName");
    if (dDocName == null || dDocName.trim().length() == 0) {
      IpmRepositoryUtils.traceVerbose(" could not find dDocName");
      return true;
    }
    // Example: a dDocName of ABC_D or abc_d counts as a discussion document, and so does a blank
    // name; getDocumentType then returns OTHER.
    if (dDocName.endsWith("_D") || dDocName.endsWith("_d")) {
      IpmRepositoryUtils.traceVerbose(" discussion document");
      return true;
    }
    return false;
  }

  // Document Types
  protected enum DocumentType {
    ANNOTATION, ANNOTATION_REDACTION, IMAGING_UNANNOTATED, IMAGING_ANNOTATED, SUPPORTING_CONTENT, OTHER
  };

  // Filter context - the member variables are set up in init method
  Workspace workspace = null;
  DataBinder dataBinder = null;
  ExecutionContext context = null;
  Service service = null;
  IdcExtendedLoader loader = null;
  String parameter = null;

  // Init filter context - both for the security filter and the loader filter.
  void init(Workspace ws, DataBinder binder, ExecutionContext cxt)
      throws ServiceException {
    this.workspace = ws;
    this.dataBinder = binder;
    this.context = cxt;

    // Cleared first, so a loader context never keeps a service from an earlier init on the same
    // instance.
    this.service = null;
    
    this.getFilterParameter(cxt);

    // Loader context
    if (cxt instanceof IdcExtendedLoader) {
      this.loader = (IdcExtendedLoader) cxt;
      // Fall back to the loader workspace
      if (this.workspace == null) {
        // The loader's workspace is used only when the caller passed none.
        this.workspace = this.loader.getLoaderWorkspace();
      }
    }
    // Service context
    else if (cxt instanceof Service) {
      this.service = (Service) cxt;
      // In a service context a loader is built through the component class factory, so the loader
      // field is set in both branches; any other context type leaves it unchanged.
      this.loader = (IdcExtendedLoader) ComponentClassFactory
          .createClassInstance(("IdcExtendedLoader"),
              "zendatra.server.IdcExtendedLoader",
              "!csCustomInitializerConstructionError");
    }
    computeWccUIRequirements();
  }

  void computeWccUIRequirements() {
    this.isThumbnailRequest = false;
    if (this.dataBinder == null ||
        this.service == null) {
      return;
    }
    
    // Reads the local IsAdfWccUI flag and defaults to false when it is absent.
    this.isAdfWccUIRequest = DataBinderUtils.getLocalBoolean(dataBinder,"IsAdfWccUI", false);

    String renditionType = this.dataBinder.getLocal("Rendition"); 
    if (renditionType != null &&
      "GET_FILE".equalsIgnoreCase(this.service.getServiceData().m_name)) {
      boolean forceAttachment = DataBinderUtils.getLocalBoolean(dataBinder,"IsAttachment", false);
      // Example: GET_FILE with Rendition=rendition:T and no IsAttachment is a thumbnail request,
      // but with IsAttachment=true it is not. Only the T, G and P renditions qualify.
      boolean isThumbnailRendition = (renditionType.equals("rendition:T")
          || renditionType.equals("rendition:G")
          || renditionType.equals("rendition:P"));

      if (isThumbnailRendition && ! forceAttachment) {
        this.isThumbnailRequest = true;
      }
    }
    if ( !this.isThumbnailRequest &&
       "GET_THUMBNAIL".equalsIgnoreCase(this.service.getServiceData().m_name) ) {
      this.isThumbnailRequest = true;
    }
  }
  
  void getFilterParameter(ExecutionContext cxt) {
    // The cached filterParameter is what traceFilter later reports as the filter name.
    Object paramObj = cxt.getCachedObject("filterParameter");
    if (paramObj == null || !(paramObj instanceof String)) {
      this.parameter = null;
    }
    this.parameter = (String) paramObj;

  }

  // Exempt system users or administrators from document security filtering
  protected boolean isUserExempt(boolean allowAdminRole) {
    UserData userData = this.service.getUserData();
    String name = userData.m_name;
    // The two system service user names are exempt regardless of allowAdminRole.
    if (name.equals(Config.SYSTEM_SERVICE_USER) || 
    		name.equals(Config.SYSTEM_SERVICE_USER_JAX_WS_FA) ) {
      IpmRepositoryUtils.traceVerbose(" imaging user exempt");
      return true;
    }
    String internalSystemUser = userData.getProperty("isInternalSystemUser");
    // A missing isInternalSystemUser property converts to false.
    if (StringUtils.convertToBool(internalSystemUser, false)) {
      IpmRepositoryUtils.traceVerbose(" internal user exempt");
      return true;
    }
    // The admin role is checked last, and only when the caller allows it.
    if (allowAdminRole && SecurityUtils.isUserOfRole(userData, "admin")) {
      IpmRepositoryUtils.traceVerbose(" admin role exempt");
      return true;
    }
    IpmRepositoryUtils.traceVerbose(" user " + name + " not exempt");
    return false;
  }

  // Document type based on the security group name 
  protected DocumentType getDocumentType(ResultSet securityProfile)
      throws DataException {
    if (securityProfile == null) {
      IpmRepositoryUtils.traceVerbose(" no securityProfile result set");
      return DocumentType.OTHER;
    }

    String securityGroup = securityProfile.getStringValueByName("dSecurityGroup");
    IpmRepositoryUtils.traceVerbose(" security group=" + securityGroup);
    if (securityGroup == null) {
      IpmRepositoryUtils.traceVerbose(" no security group");
      return DocumentType.OTHER;
    }
    // Handling for discussion documents
    if (isDiscussionDoc(securityProfile)) {
      return DocumentType.OTHER;
    }

    // This check runs before the application prefix test, so an annotation group whose name also
    // starts with that prefix is still treated as an annotation.
    if (securityGroup.equals(Config.annotationSecurityGroup())) {
      IpmRepositoryUtils.traceVerbose(" annotation security group");
      return getAnnotationType(securityProfile);
    }
    if (securityGroup.equals(Config.supportingContentSecurityGroup())) {
      IpmRepositoryUtils.traceVerbose(" supporting content security group");
      return DocumentType.SUPPORTING_CONTENT;
    }
    // Imaging documents in application security groups
    else if (securityGroup.startsWith(Config.applicationSecurityGroupPrefix())) {
      IpmRepositoryUtils.traceVerbose(" application security group");
      // Check if imaging document has an annotation
      String parentId = securityProfile.getStringValueByName("dID");
      // The document's own dID serves as the parent id when searching for its annotation, so a
      // blank dID gives OTHER.
      if (parentId == null || parentId.trim().length() == 0) {
        IpmRepositoryUtils.traceVerbose(" could not find dID");
        return DocumentType.OTHER;
      }

      ResultSet rs = SupportingContentUtils.annotationDocData(parentId, workspace);
      if (rs == null || rs.isEmpty()) {
        return DocumentType.IMAGING_UNANNOTATED;
      }

      // Only the first annotation row is used; its dID and the whole result set are cached on the
      // service for later filter steps.
      rs.first();
      service.setCachedObject("ipmAnnotationDocumentId", rs.getStringValueByName("dID")); // annotation document id
      service.setCachedObject(CXT_ANNOT_DOC_INFO, rs);  // full annotation metadata result set
      return DocumentType.IMAGING_ANNOTATED;
    } 
    else {
      IpmRepositoryUtils.traceVerbose(" not an imaging document");
      return DocumentType.OTHER;
    }
  }

  private DocumentType getAnnotationType(ResultSet securityProfile)
      throws DataException {
    String redaction = securityProfile
        .getStringValueByName(Config.systemFieldRedaction());
    // A missing redaction field is treated like false, giving a plain ANNOTATION.
    if (redaction != null) {
      boolean hasRedactions = StringUtils.convertToBool(redaction, false);
      return hasRedactions
          ? DocumentType.ANNOTATION_REDACTION
          : DocumentType.ANNOTATION;
    } else {
      return DocumentType.ANNOTATION;
    }
  }

  // Various utility operations on the service and binder
  // Deny access using cached objects
  protected int denyAccess(String denyTraceMessage, String securityResultMessage) {
    // Denial is signalled through cached objects rather than an exception. The message is cached
    // only when one is given, and the method always returns 1.
    service.setCachedObject("securityResult", false);
    StringBuffer sb = new StringBuffer(" " + denyTraceMessage);
    sb.append(", " + dataBinder.getAllowMissing("dDocName"));
    IpmRepositoryUtils.traceVerbose(sb.toString());
    if (securityResultMessage != null) {
      service.setCachedObject("securityResultMsg", securityResultMessage);
    }
    return 1;
  }

  // Deny URL access
  protected int denyUrlAccess(String denyTraceMessage) {
    // Unlike denyAccess, this sets isAuthorized instead of securityResult and caches no message.
    service.setCachedObject("isAuthorized", false);
    StringBuffer sb = new StringBuffer(" " + denyTraceMessage);
    sb.append(", " + dataBinder.getAllowMissing("dDocName"));
    sb.append(", has been prevented");
    IpmRepositoryUtils.traceVerbose(sb.toString());
    return 1;
  }

  protected void traceFilter() {
    // Needs the service set by init; the parameter may be null and then prints as null.
    IpmRepositoryUtils.traceVerbose("filter " + this.parameter
        + ", service " + this.service.getServiceData().m_name);
  }

  public static Object idcVersionInfo(Object arg) {
    return "releaseInfo=dev,releaseRevision=$Rev: 155477 $";
  }
}
