/*
 * Adjusts check-in data for imaging documents at two hooks, chosen by the filter parameter. At
 * "preComputeDocName", a new document in an imaging security group has any supplied dDocName
 * blanked, and auto-numbering is forced on with the configured imaging prefix, unless
 * isTestOverride is true. At "validateCheckinData", application-group documents get their app id
 * derived from the security group name, creator and create date when new, and the status code.
 * Annotation-group documents get only the status code. All values are written into the binder's
 * local data, and every path returns CONTINUE.
 */
package oracle.imaging.zendatra;

import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.Workspace;

public class IpmRepositoryDocManageFilter extends Filter implements IpmRepositoryConstants {
    public int doFilter(Workspace ws, DataBinder dataBinder, ExecutionContext cxt) throws ServiceException, 
                                                                                          DataException {
        
        // Must run first, because the parameter and dataBinder fields read below come from the
        // inherited filter state.
        init(ws, dataBinder, cxt);
        if (parameter == null) {
            return CONTINUE;
        }
        if (parameter.equals("preComputeDocName")) {
            return setAutoNumberPrefix();
        } else
        if (parameter.equals("validateCheckinData")) {
            return setIpmSystemFields();
        }
        // An unknown hook is only traced and never blocks the check-in.
        IpmRepositoryUtils.trace("IpmRepositoryDocManageFilter called with unknown parameter  " + 
                                 parameter);
        return CONTINUE;
    }
    
    /*
     * set AutoNumber prefix for new documents in an imaging security group, so the same prefix
     * is used for all such documents.  If isTestOverride has been set to true use values set in
     * the binder and do not generate a name
     */
    private int setAutoNumberPrefix() throws DataException, ServiceException {
        IpmRepositoryUtils.traceVerbose("filter " + parameter);
        String isNewValue = dataBinder.getLocal("isNew");
        String securityGroup = dataBinder.getLocal("dSecurityGroup");
        // convertToBool defaults to false, so a missing or unparseable isNew leaves the document
        // untouched.
        if (StringUtils.convertToBool(isNewValue, false) && 
            IpmRepositorySecurityUtils.isImagingSecurityGroup(securityGroup)) {
            String isTestOverrideValue = dataBinder.getLocal("isTestOverride");
            // if test override is set to true, do not compute a name but allow name already
            //  assigned in binder to be used
            if (!StringUtils.convertToBool(isTestOverrideValue, false)) {
                // if test override is not set to true, compute a document name for a new imaging
                //  document
                String name = dataBinder.getLocal("dDocName");
                // An existing name is replaced with an empty value; when no name was given,
                // nothing is written.
                if (name != null) {
                    dataBinder.removeLocal("dDocName");
                    dataBinder.putLocal("dDocName", "");    
                }
                // if isAutoNumber and autoNumberPrefix are not set to the proper values, set them.
                String isAutoNumber = dataBinder.getLocal("IsAutoNumber");
                String autoNumberPrefix = dataBinder.getLocal("AutoNumberPrefix");    
                // For example, IsAutoNumber "true" with the configured prefix already present
                // writes nothing, while a missing IsAutoNumber or a different prefix causes both
                // values to be written.
                if (!StringUtils.convertToBool(isAutoNumber, false) || 
                    ((autoNumberPrefix == null) || 
                     !autoNumberPrefix.equals(Config.imagingDocumentAutonumberPrefix()))) {
                    IpmRepositoryUtils.traceVerbose(" setting IPM auto number prefix");
                    dataBinder.putLocal("AutoNumberPrefix", 
                                        Config.imagingDocumentAutonumberPrefix());
                    dataBinder.putLocal("IsAutoNumber", "true");    
                }
            }
        }
        return CONTINUE;
    }
    
    /*
     * ensure application documents and annotations have correct system fields set
     */
    private int setIpmSystemFields() throws DataException {
        IpmRepositoryUtils.traceVerbose("filter " + parameter);
        String securityGroup = dataBinder.getLocal("dSecurityGroup");
        // Without a security group in local data, no system field is set.
        if (securityGroup == null) {
            return CONTINUE;
        }
        // The application and annotation checks are separate ifs, so a group matching both would
        // have its status written twice with the same value.
        if (securityGroup.startsWith(Config.applicationSecurityGroupPrefix())) {
            // if creating or editing, ensure the app id system field is set correctly
            setAppId();
            // if this is a new document, ensure created by and create date system fields are set
            //  correctly
            setCreateInfo();
            setDocStatus(dataBinder);
        }
        // annotations also get the document status set
        if (securityGroup.equals(Config.annotationSecurityGroup())) {
            setDocStatus(dataBinder);
        }
        return CONTINUE;
    }
    
    /**
     * Package-visible and static, it works on any binder passed in and always overwrites the
     * status field with the current code.
     */
    static void setDocStatus(DataBinder binder) throws DataException {
        IpmRepositoryUtils.traceVerbose(" setting document status system field");
        String code = IpmRepositoryUtils.getStatusCode();
        binder.putLocal(Config.systemFieldDocumentStatus(), code);
    }
    
    /*
     * if this is a new application document, or an edit application document, ensure the app id
     *  system field is set correctly
     */
    private void setAppId() throws DataException {
        String securityGroup = dataBinder.getLocal("dSecurityGroup");
        if (securityGroup != null) {
            if (securityGroup.startsWith(Config.applicationSecurityGroupPrefix())) {
                // The app id is whatever follows the prefix; with a prefix "P" and a group "P12",
                // it would be "12".
                String appIdFromGroup = 
                    securityGroup.substring(Config.applicationSecurityGroupPrefix().length());
                String appId = dataBinder.getLocal(Config.systemFieldAppId());
                // The field is written only when it is absent or differs, so a matching value is
                // left alone.
                if ((appId == null) || (!appId.equals(appIdFromGroup))) {
                    IpmRepositoryUtils.traceVerbose(" setting app Id system field");
                    dataBinder.putLocal(Config.systemFieldAppId(), appIdFromGroup);
                    
                }
            }
        }
    }    
    
    /*
     * record created by and create date system fields for new application documents
     */
    private void setCreateInfo() throws DataException {
            String isNewValue = dataBinder.getLocal("isNew");
            // Only new documents get creator and create date, so later edits keep the values set
            // at first check-in.
            if ((isNewValue != null) && (StringUtils.convertToBool(isNewValue, false))) {
                IpmRepositoryUtils.traceVerbose(" setting create info system fields");
                // The values come from get rather than getLocal, unlike the lookups above.
                dataBinder.putLocal(Config.systemFieldCreator(), dataBinder.get(DDOC_AUTHOR));
                dataBinder.putLocal(Config.systemFieldCreateDate(), dataBinder.get("dCreateDate"));
            }
    }
    
    /**
     * Returns a fixed string literal and ignores its argument.
     */
    public static  Object idcVersionInfo(Object arg) {
        return "releaseInfo=dev,releaseRevision=$Rev: 120175 $";
    } 
}
