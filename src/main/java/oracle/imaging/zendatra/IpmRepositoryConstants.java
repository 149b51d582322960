/*
 * Shared string keys and names for the imaging repository component, gathered as interface
 * constants (implicitly public, static and final) so that the filters in this package can refer to
 * them. They cover trace and subject names, configuration and context variable names,
 * application-field record set and column names, system column names, content server metadata
 * field names, audit actions, condition variables and cached-object keys. The filters here use
 * D_SEC_GRP, D_ID and DDOC_AUTHOR by bare name when reading the check-in or delete binder.
 */
package oracle.imaging.zendatra;

public interface IpmRepositoryConstants {
    // IDC component standard variables
    static final String IDC_VERSION_INFO =
	"releaseInfo=dev,releaseRevision=$Rev: 151317 $";
    /**
     * Standard component variables; both report entries are null, so anything reading them has to
     * accept a null value.
     */
    static final String TRACE_SECTION            = "ipmrepos";
    static final String IMAGING_SUBJECT          = "ipmsys";
    static final String REPORT_APP               = null;
    static final String REPORT_SECTION           = null;

    /**
     * A key name only; the value it looks up is stored elsewhere under this name.
     */
    static final String IPM_REPOSITORY_VERSION   = "IpmRepositoryVersion";

    static final String SYSTEM_FIELDS_TABLE_NAME = "IpmRepository_SystemFields";

    /**
     * Names of context and configuration variables used to look up security groups, document
     * types, the application field prefix and the auto-number prefix.
     */
    static final String IPM_STATUS_CODE                    = "IpmStatusCode";
    static final String CONTEXT_APP_DOC_SECURITY_GROUP     = "IpmSecurityGroupAppDocuments";
    static final String CONTEXT_APP_FIELD_PREFIX           = "IpmApplicationFieldPrefix";
    static final String CONTEXT_APP_PROFILE_VALUE          = "IpmApplicationProfileValue";
    static final String CONTEXT_ANNOTATION_SECURITY_GROUP  = "IpmSecurityGroupAnnotations";
    static final String CONTEXT_SUPPORTING_CONTENT_SECURITY_GROUP = "IpmSecGrpSupporting";
    static final String CONTEXT_APP_DOCUMENT_DOC_TYPE      = "IpmApplicationDocType";
    static final String CONTEXT_APP_ANNOTATION_DOC_TYPE    = "IpmAnnotationDocType";
    static final String CONTEXT_SUPPORTING_CONTENT_DOC_TYPE = "IpmSupportingDocType";
    static final String CONTEXT_AUTO_NUMBER_PREFIX         = "context.autoNumPrefix";

    /**
     * The record set that holds application field definitions; the APP_FIELD_RS_COL_ constants
     * below name its columns.
     */
    static final String APP_FIELD_RS_NAME            = "IpmAppFields";

    static final String APP_FIELD_RS_COL_IPM_ID      = "IpmAppFieldId";
    static final String APP_FIELD_RS_COL_IPM_NAME    = "IpmAppFieldName";
    static final String APP_FIELD_RS_COL_UCM_NAME    = "IpmAppMetaFieldName";
    static final String APP_FIELD_RS_COL_REQUIRED    = "IpmFieldRequired";
    static final String APP_FIELD_RS_COL_DEFAULT     = "IpmFieldDefaultValue";
    static final String APP_FIELD_RS_COL_ORDER       = "IpmFieldOrder";
    static final String APP_FIELD_RS_COL_INDEXED     = "IpmFieldIndexed";
    static final String APP_FIELD_RS_COL_STATUS      = "IpmFieldStatus";
    static final String APP_FIELD_RS_COL_INDEX_NAME  = "IpmFieldIndexName";
    static final String APP_FIELD_RS_COL_SEARCHABLE = "IpmFieldSearchable";
    static final String APP_FIELD_RS_COL_UCM_TYPE    = "IpmAppMetaFieldType";

    /**
     * Result set names that carry the existing, deleted, modified and added fields of an
     * application, plus the ids of deleted documents.
     */
    static final String EXISTING_APP_FIELDS_RS = "ExistingFields";
    static final String DELETE_APP_FIELDS_RS   = "DeleteFields";
    static final String MODIFY_APP_FIELDS_RS   = "ModifyFields";
    static final String ADD_APP_FIELDS_RS      = "AddFields";
    static final String DELETE_DOC_IDS_RS      = "DeletedDocIds";

    /**
     * Upper-case column names, kept apart from the mixed-case Ipm names below.
     */
    static final String IPMSYS_IS_LATEST        = "IPMSYS_IS_LATEST";
    static final String IPMSYS_MODIFIED_BY      = "IPMSYS_MODIFIED_BY";
    static final String IPMSYS_MODIFIED_DATE    = "IPMSYS_MODIFIED_DATE";
    static final String IPMSYS_CHECKOUT_DATE    = "IPMSYS_CHECKOUT_DATE";

    /**
     * Names in the Ipm access family; they are plain strings and carry no rights of their own.
     */
    static final String IPMSYS_READ             = "IpmRead";
    static final String IPMSYS_WRITE            = "IpmWrite";
    static final String IPMSYS_DELETE           = "IpmDelete";
    static final String IPMSYS_ADMIN            = "IpmAdmin";
    static final String IPMSYS_STANDARD         = "IpmStandard";
    static final String IPMSYS_RESTRICTED       = "IpmRestricted";
    static final String IPMSYS_HIDDEN           = "IpmHidden";
    static final String IPMSYS_LOCKADMIN        = "IpmLockAdmin";
    
    /**
     * The only int in the interface, and the only field marked public explicitly, which changes
     * nothing inside an interface; the number is used as given.
     */
    public static final int IPMSYS_LOCKADMIN_PRIVLEVEL = 512;

    /**
     * Standard content server metadata field names used as binder keys.
     */
    static final String DDOC_AUTHOR    = "dDocAuthor";
    static final String DDOC_NAME      = "dDocName";
    static final String DDOC_TYPE      = "dDocType";
    static final String DDOC_TITLE     = "dDocTitle";
    static final String D_EXTENSION    = "dExtension";
    static final String D_ID           = "dID";
    /**
     * Holds the same key as DDOC_NAME, so the two can be used interchangeably.
     */
    static final String D_DOC_NAME     = "dDocName";
    static final String D_SEC_GRP      = "dSecurityGroup";
    static final String D_ORIGINAL_NAME = "dOriginalName";
    static final String EXT_RENDITION_NAME = "extRenditionName";
    static final String EXT_RENDITION_ORIGNAME = "extRenditionOriginalName";
    
    static final String AUDIT_ACTION_LOCK_DOCUMENT = "Lock";
    static final String AUDIT_ACTION_UNLOCK_DOCUMENT = "Unlock";

    /**
     * Prefix for application metadata field names.
     */
    static final String APP_FIELD_PREFIX            = "xIPM_APP_";

    /**
     * Names of condition variables that signal a changed field set, a new application, an edited
     * application or a renamed application.
     */
    static final String CONDITION_VAR_MODIFIED_FIELDS = "AppFieldsModified";
    static final String CONDITION_VAR_NEW             = "IsNewApp";
    static final String CONDITION_VAR_EDIT            = "IsEditApp";
    static final String CONDITION_VAR_MODIFIED_NAME   = "AppNameModified";

    /**
     * Keys for objects cached in an execution context.
     */
    static final String CACHED_OBJECT_APPLICATION     = "IpmApplicationData";
    static final String CACHED_OBJECT_MAX_FIELD_ID    = "IpmFieldIdMax";
    static final String CACHED_OBJECT_FIELD_OFFSET    = "IpmFieldOffset";
}
