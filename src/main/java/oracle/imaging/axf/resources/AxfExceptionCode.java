/*
 * Defines the IDs of framework exception messages as string constants; each value is a key looked
 * up in the AxfExceptionMessages list bundle, which implements this interface so its table can
 * name the constants without qualifying them. Codes fall in three numeric bands: 9000x for
 * conversation, task and user identity, 910xx for configuration and system failures, and 912xx for
 * workflow task and view operations. Adding a code means adding a row with the same key to that
 * bundle, because ResourceBundle.getString throws MissingResourceException for a key that has no
 * row.
 */
package oracle.imaging.axf.resources;

/**
 * Legacy default exception messages package.
 * <p>
 * This class contains all of the exception message IDs used by the
 * TCM Task Execution framework and resides in the "oracle.imaging.axf.resources"
 * package (a combination of partition and group IDs).
 * The constants in this file correspond directly to the fields of
 * the AxfExceptionMessages default resource bundle.
 * The AxfExceptionMessages class provides the default exception message strings for
 * use when custom exception messages are not present.</p>
 */
 public interface AxfExceptionCode
 {
 /**
  * Values must stay unique. The bundle holds one message per key, so two constants sharing a value
  * would leave only one of their messages reachable.
  */
 public static final String INVALID_CID                  = "TCM-90001";
 public static final String TASK_CONTEXT_NOT_FOUND       = "TCM-90002";
 public static final String INVALID_TASK_ID              = "TCM-90003";
 public static final String TASK_ALREADY_ACQUIRED        = "TCM-90004";
 public static final String USERNAME_CANNOT_BE_CHANGED   = "TCM-90005";
 public static final String USERNAME_CANNOT_BE_NULL      = "TCM-90006";
 /**
  * Numbering jumps from 90006 to 90010. IDs are matched only as whole strings, so gaps in a band
  * have no effect on lookup.
  */
 public static final String CONVERSATION_USERNAME_MISMATCH = "TCM-90010";
 
 /**
  * Its message is generic text for an unexpected system error with no placeholders, unlike most
  * codes in this band.
  */
 public static final String NESTED_EXCEPTION             = "TCM-91000";
 public static final String CONFIG_SOLUTION_PARAM        = "TCM-91001";
 public static final String CONFIG_SYSTEM_PARAM          = "TCM-91002";
 public static final String XPATH_ERROR                  = "TCM-91003";
 public static final String SN_MODIFICATION_EXCEPTION    = "TCM-91004";
 public static final String SN_NOT_FOUND                 = "TCM-91005";
 public static final String SYS_CACHE_ERROR              = "TCM-91006";
 public static final String CMD_CLASS_FAILURE            = "TCM-91007";
 public static final String CMD_CLASS_CONFIG_MISSING     = "TCM-91008";
 public static final String NAMED_CONNECTION_FAILURE     = "TCM-91009";
 public static final String NAMED_CONNECTION_NO_PROVIDER = "TCM-91010";
 /**
  * Numbering resumes at 91014 after 91010. The matching message takes five positional arguments:
  * the parameter key, the invalid value, and the solution, command and configuration namespaces.
  */
 public static final String REDIRECT_FORMAT_MODE         = "TCM-91014";
 public static final String ERROR_EXECUTING_SP           = "TCM-91015";
 public static final String UNABLE_TO_GET_JNDI_CONNECTION = "TCM-91016";
 public static final String UNABLE_TO_GET_WEB_ROOT_CONTEXT= "TCM-91017";
 public static final String SOLUTIONNAME_ATTRIBUTE_PARAM = "TCM-91018";
 public static final String CMD_PARAMETER_INVALID        = "TCM-91019";
 /**
  * Despite the constant's name, its message reports a failure to decode a URL value and takes the
  * URL as {0}.
  */
 public static final String UNSUPPORTED_ENCODING         = "TCM-91020";
 public static final String UCM_CONNECTION               = "TCM-91021";  
 public static final String NOT_AXF_ADMIN_USER           = "TCM-91022";
 public static final String ERROR_ACCESSING_CREDENTIALS  = "TCM-91023";

 /**
  * Workflow codes start a new band at 91201 and run with no gaps up to 91247.
  */
 public static final String BPEL_UNABLE_SORT                        = "TCM-91201";
 public static final String BPEL_UNABLE_PREDICATE                   = "TCM-91202";
 public static final String BPEL_PAYLOAD_FILTER                     = "TCM-91203";
 public static final String BPEL_ATTRIBUTESLIST                     = "TCM-91204";
 public static final String BPEL_INVALIDXPATH                       = "TCM-91205";
 public static final String BPEL_ADMIN_USER                         = "TCM-91206";
 public static final String BPEL_ADMIN_PASS                         = "TCM-91207";
 public static final String BPEL_ADMIN_PROVIDER                     = "TCM-91208";
 public static final String BPEL_AUTHENTICATE                       = "TCM-91209";
 public static final String BPEL_POLICY_MEMBER                      = "TCM-91210";
 public static final String BPEL_POLICY_IDENTITY                    = "TCM-91211";
 public static final String BPEL_POLICY_USER                        = "TCM-91212";
 public static final String BPEL_POLICY_FINDUSER                    = "TCM-91213";
 public static final String BPEL_POLICY_FINDROLES                   = "TCM-91214";
 public static final String BPEL_POLICY_FINDPOLICIES                = "TCM-91215";
 public static final String BPEL_PAYLOADNA                          = "TCM-91216";
 /**
  * Codes 91217 to 91227 cover building a view from XML. Most of their messages end with XML = {0},
  * so callers pass the offending XML as the only argument, while the load failure passes the file
  * name.
  */
 public static final String BPEL_VIEW_UNABLE_TO_LOAD_XML_FILE       = "TCM-91217";
 public static final String BPEL_VIEW_NAME_BLANK                    = "TCM-91218";
 public static final String BPEL_VIEW_USER_NAME_BLANK               = "TCM-91219";
 public static final String BPEL_VIEW_USER_NAME_REALM_BLANK         = "TCM-91220";
 public static final String BPEL_VIEW_FILTER_COLUMN_BLANK           = "TCM-91221";
 public static final String BPEL_VIEW_FILTER_OPERATION_BLANK        = "TCM-91222";
 public static final String BPEL_VIEW_FILTER_VALUE_BLANK            = "TCM-91223";
 public static final String BPEL_VIEW_ORDER_COLUMN_NAME_BLANK       = "TCM-91224";
 public static final String BPEL_VIEW_ORDER_SORT_BLANK              = "TCM-91225";
 public static final String BPEL_VIEW_CREATION_FAILED               = "TCM-91226";
 public static final String BPEL_VIEW_COLUMN_BLANK                  = "TCM-91227";
 /**
  * From 91228 the codes cover task calls. The ACQUIRETASK and RELEASETASK messages take the task
  * ID as {0} and the user as {1}.
  */
 public static final String BPEL_NEXTTASK                           = "TCM-91228";
 public static final String BPEL_GETTASK                            = "TCM-91229";
 public static final String BPEL_GETVIEWS                           = "TCM-91230";
 public static final String BPEL_ACQUIRETASK                        = "TCM-91231";
 public static final String BPEL_STALEOBJECT                        = "TCM-91232";
 public static final String BPEL_RELEASETASK                        = "TCM-91233";
 public static final String BPEL_TASKDETAILS                        = "TCM-91234";
 public static final String BPEL_INVALIDTASKID                      = "TCM-91235";
 public static final String BPEL_UPDATETASK                         = "TCM-91236";
 public static final String BPEL_OUTCOME                            = "TCM-91237";
 public static final String BPEL_ACQUIRE_NEXT                       = "TCM-91238";
 public static final String BPEL_UPDATE_TRANSACTIONID               = "TCM-91239";
 public static final String BPEL_GETCOMMENTS                        = "TCM-91240";
 public static final String BPEL_INVALIDCOMMENT                     = "TCM-91241";
 public static final String BPEL_UPDATECOMMENT                      = "TCM-91242";
 public static final String BPEL_INVALID_URL                        = "TCM-91243";
 public static final String BPEL_URL_CONNECTION                     = "TCM-91244";
 public static final String BPEL_PARSER                             = "TCM-91245";
 public static final String BPEL_ACQUIRE_NOT_AVAILABLE              = "TCM-91246";
 /**
  * This is the highest workflow code shown here; a new code in this band also needs its own row in
  * AxfExceptionMessages.
  */
 public static final String BPEL_INVALIDKEY                         = "TCM-91247";

}
