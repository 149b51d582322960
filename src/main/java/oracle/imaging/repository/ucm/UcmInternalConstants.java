/*
 * Holds the string names and flag values shared by the Content Server repository code. Repository
 * gathers service parameter names and annotation flags, Context the application context keys
 * including the per-field key formats, and SystemFields the Imaging system keys plus Content
 * Server column, action, audit and service names. Several constants are aliases with identical
 * values, so changing one leaves the others as they were.
 */
package oracle.imaging.repository.ucm;

public class UcmInternalConstants {    

	/**
	 * Service parameter and local data names sent to or read from repository calls.
	 */
	public static final class Repository {    

	    public static final String IPM_DOCUMENT_NAME = "documentName";
	    public static final String IPM_ACTION = "IpmAction";
	    public static final String IPM_LOG_ACTION = "ipmAction";
	    /**
	     * Same value as SystemFields.IPM_USER_NAME.
	     */
	    public static final String IPM_LOG_USER = "ipmUser";
	    public static final String IPM_DOC_ID = "IpmID";
	    public static final String IPM_DOC_NAME = "IpmDocName";
	    public static final String IPM_EVENT_DATE = "IpmEventDate";
	    public static final String IPM_USER = "IpmUserName";
	    /**
	     * IPM_DOC_STATUS is sent as a parameter and IPM_DOC_STATUS_RESULT read back from local
	     * data by hasStatusChanged.
	     */
	    public static final String IPM_DOC_STATUS = "ipmDocStatus";
		public static final String IPM_DOC_STATUS_RESULT = "IpmDocStatusResult";
	    // Constants for well-known Content Manager fields 
	    public static final String KEY_GROUP_ANNOTATIONS = "group.annotation";
	    public static final String KEY_GROUP_SUPPORTING_CONTENT = "group.suptcontent";
	    public static final String KEY_DOCTYPE_APPLICATION = "doctype.application";
	    public static final String KEY_DOCTYPE_SUPPORTING_CONTENT = "doctype.suptcontent";
	    public static final String KEY_DOCTYPE_ANNOTATION = "doctype.annotation";
	    public static final String KEY_PROFILE_TRIGGER = "system.profileTrigger";
		/**
		 * Parameter names sent by getBatchDocument for the batch id and sequence number.
		 */
		public static final String IPM_BATCH_ID = "batchId";
		public static final String IPM_BATCH_SEQ = "batchSeq";
	      
	    // xAnnotationDetails flag for standard redactions
	    public static final int HAS_STANDARD_REDACTIONS = 2;
	    
	    // xAnnotationDetails flag for restricted redactions
	    public static final int HAS_RESTRICTED_REDACTIONS = 4;
	}

	/**
	 * Keys looked up in an application context, including the per-field keys built from a field
	 * id.
	 */
	public static final class Context {    

	    public static final String IPM_VIEWER_URL_FORMAT = "IPM_VIEWER_URL_FORMAT";   
	    public static final String APP_REPOS_ID = "REPOSITORY_APP_ID";
	    public static final String APP_DOC_SECURITY_GROUP = "IpmSecurityGroupAppDocuments";
	    public static final String APP_INITIAL_STORAGE_RULE = "IpmInitialStorageRule";
	    public static final String APP_ANNOT_STORAGE_RULE = "IpmAnnotationStorageRule";
	    public static final String APP_PROFILE_VALUE = "ProfileValue";
	    public static final String IPM_APP_ID_FROM = "ipmAppIdFrom";
	    /**
	     * Pattern and format must stay in step: getFieldNameKey(12) gives
	     * FIELD_12_REPOSITORY_NAME, which the pattern matches with group(1) "12"; if they differ,
	     * getDocumentFields finds no fields. A negative id formats as "-12", which the pattern's
	     * digits-only group does not match.
	     */
	    public static final String UCM_COL_NAME_KEY_PATTERN = "FIELD_(\\d+)_REPOSITORY_NAME";
	    private static final String FIELD_N_UCM_COL_NAME = "FIELD_%1$d_REPOSITORY_NAME";
	    /**
	     * ORDER keys do not match the name pattern, so getDocumentFields ignores them.
	     */
	    private static final String FIELD_N_UCM_COL_ORDER  = "FIELD_%1$d_ORDER";
	    
	    /**
	     * %1$d writes the id in decimal, for example 7 gives FIELD_7_REPOSITORY_NAME.
	     */
	    public static String getFieldNameKey(long fieldId) {
	    	return String.format(FIELD_N_UCM_COL_NAME, fieldId);
	    }
	    public static String getColumnOrderKey(long fieldId) {
	    	return String.format(FIELD_N_UCM_COL_ORDER, fieldId);
	    }
	}
	    
	public static final class SystemFields {    

	    // Keys for standard Imaging system fields
	    public static final String KEY_IPMSYS_APP_ID = "system.appId";
	    /**
	     * The system.* keys are not column names themselves; getDocumentProperties passes them
	     * through getRepositoryProperty to get the column.
	     */
	    public static final String KEY_IPMSYS_BATCH_ID = "system.batchId";
		public static final String KEY_IPMSYS_BATCH_SEQ = "system.batchSeq";
		public static final String KEY_IPMSYS_CREATE_DATE = "system.createDate";
		public static final String KEY_IPMSYS_CREATOR = "system.createBy";
		public static final String KEY_IPMSYS_PARENT_ID = "system.parentId";
		public static final String KEY_IPMSYS_REDACTION = "system.redaction";
		public static final String KEY_IPMSYS_SCKEY = "system.supportkey";
		public static final String KEY_IPMSYS_STATUS = "system.docstatus";
		public static final String KEY_IPMSYS_MODIFIED_DATE = "system.modifiedDate";
		public static final String KEY_IPMSYS_MODIFIER = "system.modifiedBy";
		public static final String KEY_AUTO_PREFIX = "config.autoprefix";
		/**
		 * Unlike the system.* keys, this value is used directly as a column name.
		 */
		public static final String IPMSYS_IS_LATEST = "IPMSYS_IS_LATEST";
	    // Constants for well-known Content Manager fields
	    public static final String UCM_DOCUMENT_ID_DUP = "UCM_dDocName";
	    /**
	     * UCM_DOCUMENT_ID and UCM_DOCNAME both hold dDocName, as UCM_REV_ID and UCM_REVISION_ID
	     * both hold dRevisionID and UCM_DOCUMENT_NAME and UCM_ORIGINAL_NAME both hold
	     * dOriginalName.
	     */
	    public static final String UCM_DOCUMENT_ID = "dDocName";
	    public static final String UCM_DOCUMENT_NAME = "dOriginalName";
	    public static final String UCM_REV_ID = "dRevisionID";
	    public static final String UCM_LOCKED_BY = "dCheckoutUser";
	    public static final String UCM_MIME_TYPE = "dFormat";
	    /**
	     * getDocumentProperties reads dFileSize when the row has it and VaultFileSize otherwise.
	     */
	    public static final String UCM_FILESIZE = "dFileSize";
	    public static final String UCM_VAULTFILESIZE = "VaultFileSize";
	    public static final String UCM_STORAGE_RULE = "xStorageRule";
	    public static final String UCM_ID = "dID";
	    public static final String UCM_RENDITION = "Rendition";
	    public static final String UCM_DOCNAME = "dDocName";
	    public static final String UCM_DOCAUTHOR = "dDocAuthor";
	    public static final String UCM_SECURITYGROUP = "dSecurityGroup";
	    public static final String UCM_DOCTITLE = "dDocTitle";
	    public static final String UCM_DOCTYPE = "dDocType";
	    public static final String UCM_INDATE = "dInDate";
	    public static final String UCM_CREATEDATE = "dCreateDate";
	    public static final String UCM_EXTENSION = "dExtension";
	    public static final String UCM_REVLABEL = "dRevLabel";
	    public static final String UCM_DOCACCOUNT = "dDocAccount";
	    public static final String UCM_REVISION_ID = "dRevisionID";
	    public static final String UCM_ORIGINAL_NAME = "dOriginalName";
	    public static final String UCM_AUXRENDITIONTYPE = "AuxRenditionType";
	    /**
	     * Column holding the bit mask tested against the Repository redaction flags.
	     */
	    public static final String UCM_ANNOTATION_DETAILS = "xAnnotationDetails";
	    public static final String UCM_PRIMARY_FILE = "primaryFile";
	    /**
	     * The path and format parameters share the primaryFile name with a colon suffix.
	     */
	    public static final String UCM_PRIMARY_FILEPATH = "primaryFile:path";
	    public static final String UCM_PRIMARY_FILEFORMAT = "primaryFile:format";
	    public static final String UCM_FAST_CHECKIN = "useFastCheckin";
	    public static final String UCM_AUTO_PREFIX = "AutoNumberPrefix";
	    public static final String UCM_IS_AUTO_NUM = "IsAutoNumber";
	    public static final String UCM_ANNOTATION_RENDITION = "annotationRendition";
	    public static final String UCM_AUXRENDITIONTYPE_SYSTEM = "System";
		public static final String IPM_USER_NAME = "ipmUser";
		
		/* Constants for Content Server actions */
	    public static final String UCM_ACTION = "Action";
	    public static final String UCM_CHECKIN = "Checkin";
		
		/* Constants for Auditing */        
	    // these are the audit action names used by UCM-Imaging integration
	    public static final String UCM_DELETE = "Delete Revision";
	    public static final String UCM_RETRIEVE = "Content Access";
	    public static final String UCM_UPDATE = "Update";
	    public static final String IPM_ANNOTATION_MODIFIED = "Annotation Modified";
	    public static final String IPM_ANNOTATION_ADDED = "Annotation Added";
	    public static final String IPM_ANNOTATION_CREATED = "Annotation Created";
	    public static final String IPM_ANNOTATION_DELETED = "Annotation Deleted";
	    public static final String IPM_DOCUMENT_MOVED = "Document_Move";
	    public static final String IPM_SUPPORTING_CONTENT = "SC Create";
	    public static final String IPM_WORKFLOW_INJECT = "WF Inject";
	    
	    // Custom UCM service names
	    public static final String UCM_SERVICE_GET_DOCUMENT_HISTORY = "IPM_DOCUMENT_HISTORY";
	    // internal constants for UCM-Imaging integration
	    public static final String UCM_RESPONSE_RESULT_NAME = "DOC_HISTORY";
	    
	}
	
}
