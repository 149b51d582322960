/*
 * Holds the shared constants of the electronic signatures component: its identity strings, the
 * binder keys that requests and responses use for signing content and workflows, viewing
 * signatures, validating files and showing signature details, and the status strings each
 * operation reports. It also names digest algorithms, sign failure identifiers, the signature
 * table and its columns, and the result sets and their columns. The class has only static fields
 * plus idcVersionInfo, and ESigUtils and ESigLoginCallbackHandler read these values directly.
 * Protected constants are reachable only from package esig and from subclasses.
 */
package esig;


public class ESigDefs
{

  public static final String COMP_BUILD = "20110427";
  
  public static final String COMP_VERSION = "11.1.1.6.0";
  
  
  /**
   * Display form of the component name; COMP_NAME_LC below is its lower-case form, used as the
   * trace section by ESigLoginCallbackHandler and as the prefix of ESIG_DATA_DIR.
   */
  public static final String COMP_NAME = "ElectronicSignatures";
  
  public static final String COMP_NAME_LC = "electronicsignatures";
  
  /**
   * Short facility name with its lower-case form, kept as a pair in the same way as the component
   * names.
   */
  public static final String COMP_FAC = "ESig";
  public static final String COMP_FAC_LC = "esig";
  
  /**
   * Built from the lower-case component name plus a trailing slash, so it evaluates to
   * electronicsignatures/ and a file name can be appended directly.
   */
  public static final String ESIG_DATA_DIR = COMP_NAME_LC + "/";

  public static final String ESIG_DEBUG_DISABLE_LOGIN_KEY = "ESigDebugDisableLogin";
  
  /**
   * Field names kept protected, so only code in package esig and subclasses can refer to them.
   */
  protected static final String ESIG_HAS_SIGNATURES_FIELD_NAME = "xESigHasElectronicSignatures";
  
  protected static final String ESIG_CHECKSUM_FIELD_NAME = "xChecksum";
  
  protected static final String ESIG_RESET_SIGNATURE_COUNT_KEY = "ESigResetSignatureCountOnCheckin";
        
  
  /**
   * Overall results of a sign request, held as plain strings and compared by value.
   */
  public static final String ESIG_SIGN_STATUS_OK = "OK";
  public static final String ESIG_SIGN_STATUS_NO_SIGNATURES = "NO_SIGNATURES";
  public static final String ESIG_SIGN_STATUS_ERROR = "ERROR";

  /**
   * The content and workflow defaults both hold the same key, Checksum_Algorithm, so one setting
   * governs the digest algorithm for either kind of signing.
   */
  public static final String ESIG_DEFAULT_SIGN_CONTENT_DIGEST_ALGORITHM_KEY = "Checksum_Algorithm";
  public static final String ESIG_DEFAULT_SIGN_WORKFLOW_DIGEST_ALGORITHM_KEY = "Checksum_Algorithm";

  /**
   * MaxResults is the key for a requested limit, and ESIG_MAX_RESULTS_DEFAULT supplies 200 as the
   * fallback when none is given.
   */
  public static final String ESIG_MAX_RESULTS_KEY = "MaxResults";
  public static final String ESIG_MAX_RESULTS_EXCEEDED_KEY = "ESigMaxResultsExceeded";
  public static final int ESIG_MAX_RESULTS_DEFAULT = 200;

  /**
   * Read by ESigUtils.getSignContentRedirectParams to fill the ESigCallOrigin parameter;
   * ESIG_VIEWSIG_CALL_ORIGIN_KEY below holds the same string, so both name one binder entry.
   */
  public static final String ESIG_CALL_ORIGIN_KEY = "ESigCallOrigin";
  
  /**
   * Read by ESigUtils.getSignWorkflowRedirectParams as the second pattern argument.
   */
  public static final String ESIG_REQUESTID_KEY = "ESigSignRequestID";

  /**
   * Parameter keys for signing content: the credentials, plus the fields that identify the
   * revision being signed.
   */
  public static final String ESIG_SIGN_CONTENT_USER_NAME_KEY = "ESigSignContentUserName";
  public static final String ESIG_SIGN_CONTENT_PASSWORD_KEY = "ESigSignContentPassword";
  public static final String ESIG_SIGN_CONTENT_DOCID_KEY = "ESigSignContentDocID";
  public static final String ESIG_SIGN_CONTENT_DOCREVISIONID_KEY = "ESigSignContentDocRevisionID";
  public static final String ESIG_SIGN_CONTENT_DOCNAME_KEY = "ESigSignContentDocName";
  public static final String ESIG_SIGN_CONTENT_REVLABEL_KEY = "ESigSignContentRevLabel";
  public static final String ESIG_SIGN_CONTENT_DOCTITLE_KEY = "ESigSignContentDocTitle";
  public static final String ESIG_SIGN_CONTENT_CHECKSUM_KEY = "ESigSignContentChecksum";
  
  /**
   * Workflow signing keys repeat the content set and add author, workflow name and step name.
   */
  public static final String ESIG_SIGN_WORKFLOW_USER_NAME_KEY = "ESigSignWorkflowUserName";
  public static final String ESIG_SIGN_WORKFLOW_PASSWORD_KEY = "ESigSignWorkflowPassword";
  public static final String ESIG_SIGN_WORKFLOW_DOCID_KEY = "ESigSignWorkflowDocID";
  public static final String ESIG_SIGN_WORKFLOW_DOCREVISIONID_KEY = "ESigSignWorkflowDocRevisionID";
  public static final String ESIG_SIGN_WORKFLOW_DOCNAME_KEY = "ESigSignWorkflowDocName";
  public static final String ESIG_SIGN_WORKFLOW_DOCAUTHOR_KEY = "ESigSignWorkflowDocAuthor";
  public static final String ESIG_SIGN_WORKFLOW_REVLABEL_KEY = "ESigSignWorkflowRevLabel";
  public static final String ESIG_SIGN_WORKFLOW_DOCTITLE_KEY = "ESigSignWorkflowDocTitle";
  public static final String ESIG_SIGN_WORKFLOW_CHECKSUM_KEY = "ESigSignWorkflowChecksum";
  public static final String ESIG_SIGN_WORKFLOW_NAME_KEY = "ESigSignWorkflowName";
  public static final String ESIG_SIGN_WORKFLOW_STEP_NAME_KEY = "ESigSignWorkflowStepName";  

  /**
   * Keys naming the document whose signatures are viewed.
   */
  public static final String ESIG_VIEWSIG_CALL_ORIGIN_KEY = "ESigCallOrigin";
  public static final String ESIG_VIEWSIG_DID_KEY = "ESigViewSignaturesDocID";
  public static final String ESIG_VIEWSIG_DREVISIONID_KEY = "ESigViewSignaturesRevisionID";
  public static final String ESIG_VIEWSIG_DDOCNAME_KEY = "ESigViewSignaturesDocName";
  public static final String ESIG_VIEWSIG_DREVLABEL_KEY = "ESigViewSignaturesRevLabel";
  public static final String ESIG_VIEWSIG_DDOCTITLE_KEY = "ESigViewSignaturesDocTitle";
  public static final String ESIG_VIEWSIG_DDOCAUTHOR_KEY = "ESigViewSignaturesAuthor";

  public static final String ESIG_GETSIG_ALL_REVISIONS_KEY = "ESigGetSignaturesAllRevisions";
  
  public static final String ESIG_SIG_DETAILS_SEQUENCE_KEY = "ESigSignatureSequence";
  
  /**
   * Status and failure-message key pairs, one pair each for sign content, sign workflow and admin
   * config; the value stored under a status key is one of the OK or ERROR style strings nearby.
   */
  public static final String ESIG_SIGN_CONTENT_STATUS_KEY = "ESigSignContentStatus";
  public static final String ESIG_SIGN_CONTENT_FAILURE_MSG_KEY = "ESigSignContentFailureMessage";
  
  public static final String ESIG_SIGN_WORKFLOW_STATUS_KEY = "ESigSignWorkflowStatus";
  public static final String ESIG_SIGN_WORKFLOW_FAILURE_MSG_KEY = "ESigSignWorkflowFailureMessage";
  
  public static final String ESIG_ADMIN_CONFIG_STATUS_KEY = "ESigAdminConfigStatus";
  public static final String ESIG_ADMIN_CONFIG_FAILURE_MSG_KEY = "ESigAdminConfigFailureMessage";
  public static final String ESIG_ADMIN_CONFIG_STATUS_OK = "OK";
  public static final String ESIG_ADMIN_CONFIG_STATUS_ERROR = "ERROR";
  public static final String ESIG_ADMIN_IS_ADMIN_UPDATE_KEY = "ESigIsAdminUpdate";
  
  /**
   * Four possible validate-file results, held as plain strings.
   */
  public static final String ESIG_VALIDATE_FILE_STATUS_KEY = "ESigValidateFileStatus";
  public static final String ESIG_VALIDATE_FILE_FAILURE_MSG_KEY = "ESigAdminConfigFailureMessage";
  public static final String ESIG_VALIDATE_FILE_STATUS_OK = "OK";
  public static final String ESIG_VALIDATE_FILE_STATUS_NO_MATCH = "NO_MATCH";
  public static final String ESIG_VALIDATE_FILE_STATUS_MATCH_OLDER_REV = "MATCH_OLDER_REV";
  public static final String ESIG_VALIDATE_FILE_STATUS_ERROR = "ERROR";

  public static final String ESIG_VALIDATE_FILE_DID_KEY = "ESigValidateFileDocID";
  public static final String ESIG_VALIDATE_FILE_DDOCNAME_KEY = "ESigValidateFileDocName";
  public static final String ESIG_VALIDATE_FILE_DREVLABEL_KEY = "ESigValidateFileRevLabel";
  public static final String ESIG_VALIDATE_FILE_DDOCTITLE_KEY = "ESigValidateFileDocTitle";
  public static final String ESIG_VALIDATE_FILE_DDOCAUTHOR_KEY = "ESigValidateFileDocAuthor";

  /**
   * Key under which the document information result set is passed.
   */
  public static final String ESIG_VALIDATE_FILE_DOC_INFO_RESULT_SET_KEY = "ESigValidateFileDocInfoResultSet";
  
  public static final String ESIG_VALIDATE_FILE_FIRST_SIGNED_DID_KEY = "ESigValidateFileFirstSignedDocID";
  public static final String ESIG_VALIDATE_FILE_FIRST_SIGNED_DREVISIONID_KEY = "ESigValidateFileFirstSignedDocRevisionID";
  public static final String ESIG_VALIDATE_FILE_FIRST_SIGNED_DDOCNAME_KEY = "ESigValidateFileFirstSignedDocName";
  
  /**
   * Two sets of view statuses: one for the whole query, and a second, with OK, NOMATCH and
   * NOTCHECKED, for each signature.
   */
  public static final String ESIG_VIEWSIG_STATUS_KEY = "ESigViewSignaturesStatus";
  public static final String ESIG_VIEWSIG_STATUS_OK = "OK";
  public static final String ESIG_VIEWSIG_STATUS_NOSIGNATURES = "NOSIGNATURES";
  public static final String ESIG_VIEWSIG_STATUS_QUERYERROR = "QUERYERROR";
  
  public static final String ESIG_VIEWSIG_SIG_STATUS_OK = "OK";
  public static final String ESIG_VIEWSIG_SIG_STATUS_NOMATCH = "NOMATCH";
  public static final String ESIG_VIEWSIG_SIG_STATUS_NOTCHECKED = "NOTCHECKED";


  public static final String ESIG_SIG_DETAILS_STATUS_KEY = "ESigSignatureDetailsStatus";
  public static final String ESIG_SIG_DETAILS_STATUS_OK = "OK";
  public static final String ESIG_SIG_DETAILS_STATUS_NOSIGNATURE = "NOSIGNATURE";
  public static final String ESIG_SIG_DETAILS_STATUS_QUERYERROR = "QUERYERROR";
  
  public static final String ESIG_SIG_DETAILS_DDOCNAME_KEY = "ESigSignatureDetailsDocName";
  public static final String ESIG_SIG_DETAILS_DDOCTITLE_KEY = "ESigSignatureDetailsDocTitle";
  public static final String ESIG_SIG_DETAILS_DREVLABEL_KEY = "ESigSignatureDetailsRevLabel";

  public static final String ESIG_SIG_DETAILS_SIGNER_ID_KEY = "ESigSignatureDetailsSignerID";
  public static final String ESIG_SIG_DETAILS_SIGNER_FULL_NAME_KEY = "ESigSignatureDetailsSignerFullName";
  public static final String ESIG_SIG_DETAILS_DATE_KEY = "ESigSignatureDetailsDate";
  public static final String ESIG_SIG_DETAILS_WORKFLOW_NAME_KEY = "ESigSignatureDetailsWorkflowName";
  public static final String ESIG_SIG_DETAILS_WORKFLOW_STEP_NAME_KEY = "ESigSignatureDetailsWorkflowStepName";
  
  /**
   * Digest algorithm names, written in the standard Java algorithm-name form.
   */
  public static final String ESIG_DIGEST_ALGORITHM_MD2 = "MD2";
  public static final String ESIG_DIGEST_ALGORITHM_SHA_256 = "SHA-256";
  public static final String ESIG_DIGEST_ALGORITHM_SHA_384 = "SHA-384";
  public static final String ESIG_DIGEST_ALGORITHM_SHA_512 = "SHA-512";
  
  /**
   * Holds the four names above in a fixed order, with MD2 first; final fixes only the array
   * reference, not its elements.
   */
  public static final String[] ESIG_DIGEST_ALGORITHM_LIST = { 
    ESIG_DIGEST_ALGORITHM_MD2,
    ESIG_DIGEST_ALGORITHM_SHA_256, 
    ESIG_DIGEST_ALGORITHM_SHA_384, 
    ESIG_DIGEST_ALGORITHM_SHA_512
  };
  
  /**
   * Identifiers for sign failures, one per cause, with a catch-all unknown value.
   */
  public static final String ESIG_SIGN_FAILURE_INVALID_PWD = "wwESigSignErrInvalidPassword";
  public static final String ESIG_SIGN_FAILURE_CONTENT_CHECKED_OUT = "wwESigSignErrContentCheckedOut";
  public static final String ESIG_SIGN_FAILURE_UNKNOWN_DIGEST_ALG = "wwESigSignErrUnknownDigestAlgorithm";
  public static final String ESIG_SIGN_FAILURE_UNABLE_CONTENT_ACCESS = "wwESigSignErrUnableContentAccess";
  public static final String ESIG_SIGN_FAILURE_UNKNOWN = "wwESigSignErrUnknown";
  
  /**
   * Character set name in its standard lower-case spelling.
   */
  protected static final String CHARSET_ISO_LATIN_1 = "iso-8859-1";
  
  /**
   * Counter and table names, kept as plain strings.
   */
  protected static final String ESIG_SEQUENCE_COUNTER = "ESIG_SEQ";
  protected static final String SIGNATURES_TABLENAME = "ElectronicSignatures";
  
  /**
   * Column keys for a signature row.
   */
  protected static final String ESIG_SEQUENCE_KEY = "ESigSequence";
  protected static final String ESIG_DATESTAMP_KEY = "ESigDateStamp";
  protected static final String ESIG_DOCID_KEY = "ESigDocID";
  protected static final String ESIG_DOCNAME_KEY = "ESigDocName";
  protected static final String ESIG_DOCTITLE_KEY = "ESigDocTitle";
  protected static final String ESIG_DOCREVISION_KEY = "ESigRevisionID";
  protected static final String ESIG_DOCREVISIONLABEL_KEY = "ESigRevLabel";
  protected static final String ESIG_DOCAUTHOR_KEY = "ESigDocAuthor";
  protected static final String ESIG_USER_NAME_KEY = "ESigUserName";
  protected static final String ESIG_USER_FULL_NAME_KEY = "ESigUserFullName";
  protected static final String ESIG_WORKFLOW_NAME_KEY = "ESigWorkflowName";
  protected static final String ESIG_WORKFLOW_STEP_NAME_KEY = "ESigWorkflowStepName";
  protected static final String ESIG_MESSAGE_DIGEST_KEY = "ESigMessageDigest";
  protected static final String ESIG_DIGEST_ALGORITHM_KEY = "ESigDigestAlgorithm";
  protected static final String ESIG_CHECKSUM_KEY = "ESigChecksum";

  /**
   * A ten-column subset of the keys above in a fixed order; DocID, DocTitle, RevLabel, DocAuthor
   * and Checksum are not among them.
   */
  protected static final String[] ELECTRONIC_SIGNATURES_STD_COLUMNS = { 
    ESIG_SEQUENCE_KEY,
    ESIG_DATESTAMP_KEY,
    ESIG_DOCNAME_KEY,
    ESIG_DOCREVISION_KEY,
    ESIG_USER_NAME_KEY,
    ESIG_USER_FULL_NAME_KEY,
    ESIG_WORKFLOW_NAME_KEY,
    ESIG_WORKFLOW_STEP_NAME_KEY,
    ESIG_MESSAGE_DIGEST_KEY,
    ESIG_DIGEST_ALGORITHM_KEY 
  };
  
  /**
   * Result set names; the internal name keeps its spelling exactly as written, so lookups must use
   * this constant rather than retyping the string.
   */
  protected static final String DRS_VIEWSIG_NAME = "ESigViewSignaturesResultSet";
  protected static final String DRS_GETSIG_INTERNAL_NAME = "ESigElecronicSignaturesResultSet";
  protected static final String DRS_GLOBAL_VAL_NAME = "ESigGlobalValidationResultSet";
  protected static final String DRS_DOC_INFO_NAME = "DOC_INFO";
  
  /**
   * The eight column names of the view-signatures result set, in row order.
   */
  protected static final String[] DRS_VIEWSIG_COLS = {
                                  "esigSignerFullName",
                                  "esigSignDate",
                                  "esigWorkflow",
                                  "esigWorkflowStepName",
                                  "esigStatus",
                                  "esigSequence",
                                  "esigRevision",
                                  "esigReleaseDate"
                                  };
    
  /**
   * The six document columns of each row in the global validation result set.
   */
  protected static final String[] DRS_GLOBAL_VAL_COLS = {
                                    "dID",
                                    "dDocName",
                                    "dDocTitle",
                                    "dDocAuthor",
                                    "dRevLabel",
                                    "dReleaseDate"
                                  };
    
  /**
   * Definitions of user-defined signature fields travel in a result set with this name, and its
   * seven columns are listed in USDF_DRS_FIELDS.
   */
  protected static final String UDSF_DRS_NAME = "ESigUserDefinedSignatureFields";
  protected static final String UDSF_DRS_FIELDNAME_KEY = "fieldName";
  protected static final String UDSF_DRS_DISPLAYLABEL_KEY = "displayLabel";
  protected static final String UDSF_DRS_DATATYPE_KEY = "dataType";
  protected static final String UDSF_DRS_HASCHOICELIST_KEY = "hasChoiceList";
  protected static final String UDSF_DRS_LISTOFVALUES_KEY = "listOfValues";
  protected static final String UDSF_DRS_ISCHECKBOX_KEY = "isCheckbox";
  protected static final String UDSF_DRS_ISREQUIRED_KEY = "isRequired";
  
  protected static final String[] USDF_DRS_FIELDS = { 
    UDSF_DRS_FIELDNAME_KEY,
    UDSF_DRS_DISPLAYLABEL_KEY, 
    UDSF_DRS_DATATYPE_KEY,
    UDSF_DRS_HASCHOICELIST_KEY,
    UDSF_DRS_LISTOFVALUES_KEY,
    UDSF_DRS_ISCHECKBOX_KEY,
    UDSF_DRS_ISREQUIRED_KEY
  };
  
  /**
   * Column indexes matching positions in USDF_DRS_FIELDS, from fieldName at 0 to listOfValues at
   * 4; isCheckbox and isRequired, at 5 and 6, have no index constant, so adding or reordering a
   * column means updating these together.
   */
  protected static final int UDSF_DRS_CI_FIELDNAME = 0;
  protected static final int UDSF_DRS_CI_DISPLAYLABEL = 1;
  protected static final int UDSF_DRS_CI_DATATYPE = 2;
  protected static final int UDSF_DRS_CI_HASCHOICELIST = 3;
  protected static final int UDSF_DRS_CI_LISTOFVALUES = 4;
  
  /**
   * Data type names a user-defined field may declare.
   */
  protected static final String UDSF_DT_TEXT = "TEXT";
  protected static final String UDSF_DT_LONGTEXT = "LONGTEXT";
  protected static final String UDSF_DT_DATE = "DATE";
  protected static final String UDSF_DT_MEMO = "MEMO";
  protected static final String UDSF_DT_INTEGER = "INTEGER";
  protected static final String UDSF_DT_CHECKBOX = "CHECKBOX";

  /**
   * Maximum lengths of 30, 200 and 2000 for the text, long text and memo types; DATE, INTEGER and
   * CHECKBOX have no length limit here.
   */
  protected static final int UDSF_DT_TEXT_MAXLEN = 30;
  protected static final int UDSF_DT_LONGTEXT_MAXLEN = 200;
  protected static final int UDSF_DT_MEMO_MAXLEN = 2000;
  
  /**
   * Result set for values entered into user-defined fields, whose five columns are listed in
   * UDFV_DRS_FIELDS.
   */
  protected static final String UDFV_DRS_NAME = "ESigUserDefinedFieldValues";
  protected static final String UDFV_DRS_FIELDNAME_KEY = "fieldName";
  protected static final String UDFV_DRS_DISPLAYLABEL_KEY = "displayLabel";
  protected static final String UDFV_DRS_DATATYPE_KEY = "dataType";
  protected static final String UDFV_DRS_VALUE_KEY = "value";
  protected static final String UDFV_DRS_ISCHECKBOX_KEY = "isCheckbox";
  
  /**
   * The trailing comma after the last entry is allowed in a Java array initializer and adds no
   * element, so the array has five entries.
   */
  protected static final String[] UDFV_DRS_FIELDS = { 
    UDFV_DRS_FIELDNAME_KEY,
    UDFV_DRS_DISPLAYLABEL_KEY, 
    UDFV_DRS_DATATYPE_KEY,
    UDFV_DRS_VALUE_KEY,
    UDFV_DRS_ISCHECKBOX_KEY,
  };
  
  protected static final int UDFV_DRS_CI_DISPLAYLABEL = 0;
  protected static final int UDFV_DRS_CI_VALUE = 1;
  
  
  /**
   * Returns a fixed release string and ignores its argument; each class of the component has the
   * same method.
   */
  public static Object idcVersionInfo( Object elemOrNull ) { return "releaseInfo=dev,releaseRevision=$Rev: 123018 $"; }
  

}
