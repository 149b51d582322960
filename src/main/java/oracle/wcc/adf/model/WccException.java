/*
 * Exception type that pairs a message key from MessageResourceBundle with Content Server response
 * details and, for batch folder operations, summary messages. Instances are made only by the
 * static factories. These return a WccException cause unchanged, rethrow other runtime exceptions,
 * and otherwise build and log a new exception. The constructor looks up the key in MessagesImpl to
 * get the error number and the level flags. setTasks, called within the package after a service
 * response, reads its TaskList into a localized success message and per-item error messages.
 */
package oracle.wcc.adf.model;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Level;

import oracle.jbo.JboException;
import oracle.stellent.ridc.model.DataBinder;
import oracle.stellent.ridc.model.DataObject;
import oracle.stellent.ridc.model.DataResultSet;
import oracle.wcc.adf.model.impl.ErrorMapper;
import oracle.wcc.adf.model.resource.MessageResourceBundle;
import oracle.wcc.adf.model.resource.ModelResourceBundle;
import oracle.wcc.adf.model.resource.impl.Message;
import oracle.wcc.adf.model.resource.impl.Messages;
import oracle.wcc.adf.model.resource.impl.MessagesImpl;
import oracle.wcc.adf.model.util.LocalizationUtils;
import oracle.wcc.adf.model.util.UnmodifiableArrayList;

/**
 * WCC specific exception derived from JboException.
 */
public final class WccException extends JboException
{
  private static final WccLogger s_Logger = WccLogger.getLogger();

  /**
   * Taken from the message catalog entry for the key, not from the server response.
   */
  private final int m_ErrorNumber;
  private final boolean m_IsSystemAlert;
  private final boolean m_IsUserError;
  /**
   * These two are set only by setTasks and stay null until it handles a recognised batch service.
   */
  private String m_BatchSuccessMessage;
  private ArrayList<String> m_BatchErrorMessages;
  private final String m_ServiceName;
  private final String m_User;
  /**
   * Integer.MIN_VALUE when the exception was built through getException, which carries no response
   * data.
   */
  private final int m_CSStatusCode;
  private final String m_CSStatusMessage;
  private final String m_CSStatusMessageKey;
		
  /**
   * Private: the factories decide whether to reuse a cause, rethrow it, or construct a new
   * instance.
   */
  private WccException(String serviceName, String user, int statusCode, String statusMessage, String statusMessageKey, String msgKey, Object[] params, Exception cause)
  {
    super(MessageResourceBundle.class, msgKey, params);
    assert msgKey != null;

    // Messages include the product code and number by default; getErrorMessage turns this off only
    // for the length of its own call.
    setAppendCodes(true);

    // Preserve the cause, or log it if a cause is already set.
    if (cause != null) {
      // Throwable.initCause throws IllegalStateException if a cause is already set, so a second
      // cause is logged under key "10400" instead of being attached.
      if (getCause() == null) {
        initCause(cause);
      }
      else {
        WccLogger.EXCEPTION_LOGGER.log("10400", cause);
      }
    }
			
    // The key's catalog entry supplies both the number and the level used for the two flags.
    Message msg = getMessages().getMessage(msgKey);
    m_ErrorNumber = msg.getNumber();
    // A level equal to SYSTEM_ALERT sets this flag; USER_ERROR sets the next one; any other level
    // leaves both false.
    m_IsSystemAlert = (msg.getIntLevel() == WccLogger.LogLevel.SYSTEM_ALERT.intValue());
    m_IsUserError = (msg.getIntLevel() == WccLogger.LogLevel.USER_ERROR.intValue());
    m_ServiceName = serviceName;
    m_User = user;
    m_CSStatusCode = statusCode;
    m_CSStatusMessage = statusMessage;
    m_CSStatusMessageKey = statusMessageKey;

    // Log the exception.
    WccLogger.EXCEPTION_LOGGER.log(msgKey, this, params);
  }
	  	
  /**
   * Matches the bundle class handed to the superclass constructor, so localization always resolves
   * against MessageResourceBundle.
   */
  public final Class getResourceClass()
  {
    return MessageResourceBundle.class;
  }

  public final String getResourceName()
  {
    return getResourceClass().getName();
  }
	
  /**
   * Retrieves the product code, which is the prefix of the messages.
   * @return Product code.
   */
  public final String getProductCode()
  {
    return getMessages().getPrefix();
  }

  /**
   * Indicates whether this exception is a system alert or not. System alert means that an administrator must do something for system and operations to return to a normal state.
   * @return True for system alert or false otherwise.
   */
  public final boolean isSystemAlert()
  {
    return m_IsSystemAlert;
  }
	
  /**
   * Indicates whether this exception is a user error or not. User error means that the user must do something for system and operations to return to a normal state.
   * @return True for user error or false otherwise.
   */
  public final boolean isUserError()
  {
    return m_IsUserError;
  }

  /**
   * Retrieves the error number for this exception.
   * @return Error number for this exception.
   */
  public final int getErrorNumber()
  {
    return m_ErrorNumber;
  }

  /**
   * Retrieves the localized exception message.
   * @return Localized exception message.
   */
  public final String getErrorMessage()
  {
    // The locale comes from the current WCC session's preferences, so a session must be present
    // when this is called.
    Locale locale = WccContext.getWccSession().getLocalizationPreferences().getPreferredLanguage();
		
    // Leave the product code and error number out of the message.
    boolean originalAppendCodes = isAppendCodes();
    // The flag is instance state, so it is saved and restored in finally even if localization
    // throws.
    setAppendCodes(false);
    String msg;
    try
    {
      msg = getLocalizedMessage(locale);
    }
    finally
    {
      setAppendCodes(originalAppendCodes);
    }
		
    return msg;
  }
	
  /**
   * Retrieves a success batch message.
   * @return A success batch message.
   */
  public final String getBatchSuccessMessage()
  {
    return m_BatchSuccessMessage;
  }
	
  /**
   * Retrieves a read only list of batch error messages.
   * @return Read only list of batch error messages.
   */
  public final ArrayList<String> getBatchErrorMessages()
  {
    // After setTasks this is the unmodifiable wrapper; before it, null.
    return m_BatchErrorMessages;
  }

  /**
   * Retrieves the name of the Content Server service for which this exception was generated.
   * @return Name of the Content Server service for which this exception was generated.
   */
  public String getServiceName()
  {
    return m_ServiceName;
  }
	
  /**
   * Retrieves the Content Server user executing the service for which this exception was generated.
   * @return Name of the user executing the Content Server service for which this exception was generated.
   */
  public String getUser()
  {
    return m_User;
  }
	
  /**
   * Retrieves the Content Server status code for which this exception was generated.
   * @return Status code for which this exception was generated.
   */
  public int getCSStatusCode()
  {
    return m_CSStatusCode;
  }
	
  /**
   * Retrieves the Content Server status message for which this exception was generated.
   * @return Status message for which this exception was generated.
   */
  public String getCSStatusMessage()
  {
    return m_CSStatusMessage;
  }
	
  /**
   * Retrieves the Content Server status message key for which this exception was generated.
   * @return Status message key for which this exception was generated.
   */
  public String getCSStatusMessageKey()
  {
    return m_CSStatusMessageKey;
  }
	
  /**
   * Leaves the exception unchanged when the response has no TaskList or the service is not one of
   * the four batch folder services.
   */
  void setTasks(DataBinder requestBinder, DataBinder responseBinder)
  {
    assert responseBinder != null;

    DataResultSet taskList = responseBinder.getResultSet("TaskList");
    if (taskList != null)
    {
      // A typed batch failure will have a batch success and batch errors message.
      String serviceName = responseBinder.getLocal("IdcService");
      assert serviceName != null;
			
      // Set the message success and message key based on the current action
      String successMessageSingularKey, successMessagePluralKey;
      int successDivideFactor = 1;		
      if ("FLD_DELETE".equals(serviceName))
      {
        successMessageSingularKey = "MOD_BATCH_SUCCESS_DELETE_SINGULAR";
        successMessagePluralKey = "MOD_BATCH_SUCCESS_DELETE_PLURAL";
      }
      else if ("FLD_COPY".equals(serviceName))
      {
        successMessageSingularKey = "MOD_BATCH_SUCCESS_COPY_SINGULAR";
        successMessagePluralKey = "MOD_BATCH_SUCCESS_COPY_PLURAL";
        // Copy divides the distinct success count by 2: 6 successful identifiers are reported as
        // 3.
        successDivideFactor = 2;
      }
      else if ("FLD_MOVE".equals(serviceName))
      {
        successMessageSingularKey = "MOD_BATCH_SUCCESS_MOVE_SINGULAR";
        successMessagePluralKey = "MOD_BATCH_SUCCESS_MOVE_PLURAL";
      }
      else if ("FLD_PROPAGATE".equals(serviceName))
      {
        successMessageSingularKey = "MOD_BATCH_SUCCESS_PROPAGATE_SINGULAR";
        successMessagePluralKey = "MOD_BATCH_SUCCESS_PROPAGATE_PLURAL";
      }
      else
      {
        // Not a batch service with batch messages.
        successMessageSingularKey = null;
        successMessagePluralKey = null;
      }
			
      if (successMessagePluralKey != null)
      {
        LocalizationPreferences lp = WccContext.getWccSession().getLocalizationPreferences();
        ResourceBundle modelrb = oracle.wcc.adf.model.util.LocalizationUtils.getResourceBundle(lp, ModelResourceBundle.class.getName());

        // A set, so repeated success rows for one identifier count once.
        HashSet<String> successItems = new HashSet<String>();
        // Only the first successful row's display name is kept; it feeds the singular message.
        String successFDisplayName = null;
				
        // Replaced on each call, so errors from an earlier call are not carried over.
        m_BatchErrorMessages = new ArrayList<String>();
        for (DataObject row : taskList.getRows())
        {
          String fItemIdentifier = WccServiceInvoker.parseRidcString(row.get("fItemIdentifier"), String.class);
          assert fItemIdentifier != null;
					
          boolean success = WccServiceInvoker.parseRidcString(row.get("taskWasSuccessful"), Boolean.class);
          // A failure after a success removes the item from the count; a success after a failure
          // re-adds it, while its error message stays in the list.
          if (success)
          {
            successItems.add(fItemIdentifier);
						
            if (successFDisplayName == null)
            {
              successFDisplayName = WccServiceInvoker.parseRidcString(row.get("fDisplayName"), String.class);
              assert successFDisplayName != null;
            }
          }
          else
          {
            // Remove any previous success if the same item appears in the task list.
            successItems.remove(fItemIdentifier);
						
            String fDisplayName = WccServiceInvoker.parseRidcString(row.get("fDisplayName"), String.class);
            String taskMessage = WccServiceInvoker.parseRidcString(row.get("taskMessage"), String.class);
						
            // The raw task message is mapped to a catalog message; when nothing matches, the
            // generic MOD_BATCH_UNKNOWN_ERROR wraps the raw text.
            ErrorMapper.Message msg = ErrorMapper.getInstance().mapStatusMessageKey(requestBinder, responseBinder, taskMessage);
            String localizedErrorMessage;
            if (msg == null)
            {
                localizedErrorMessage = LocalizationUtils.formatMessage(lp, modelrb, "MOD_BATCH_UNKNOWN_ERROR", taskMessage);
            }
            else
              localizedErrorMessage = LocalizationUtils.formatMessage(lp, MessageResourceBundle.class, msg.getKey(), msg.getArguments());

            // Each error line combines the item's display name with its localized reason.
            String errorMessage = LocalizationUtils.formatMessage(lp, modelrb, "MOD_BATCH_ERROR_MESSAGE", fDisplayName, localizedErrorMessage);
            m_BatchErrorMessages.add(errorMessage);						
          }
        }
				
        m_BatchErrorMessages = UnmodifiableArrayList.wrap(m_BatchErrorMessages);
				
        // Integer division, so with factor 2 an odd count of 5 becomes 2.
        int successCount = successItems.size() / successDivideFactor;
        s_Logger.log(Level.FINER, "WccException#setTasks: Success item count: ", successCount);
        // A count of 0 leaves the success message unchanged, which is null on a first call.
        if (successCount == 1)
          m_BatchSuccessMessage = oracle.wcc.adf.model.util.LocalizationUtils.formatMessage(lp, modelrb, successMessageSingularKey, successFDisplayName);
        else if (successCount > 1)
          m_BatchSuccessMessage = oracle.wcc.adf.model.util.LocalizationUtils.formatMessage(lp, modelrb, successMessagePluralKey, successCount);
      }
    }
  }
	
  public static WccException getException(String msgKey, Exception cause, Object ... params)
  {
    // Integer.MIN_VALUE and null response fields mark an exception that did not come from a
    // service response.
    return getExceptionWithResponseData(null, null, Integer.MIN_VALUE, null, null, msgKey, cause, params);
  }
	
  public static WccException getException(String msgKey, Object ... params)
  {
    return getException(msgKey, null, params);
  }
  
  public static WccException getException(String msgKey, Exception cause) {
    // The explicit Object[] cast makes params null instead of a one-element array holding null.
    return getException(msgKey, cause, (Object[])null);
  }
	
  public static WccException getExceptionWithResponseData(String serviceName, String user, int statusCode, String statusMessage, String statusMessageKey, String msgKey, Object ... params)
  {
    return getExceptionWithResponseData(serviceName, user, statusCode, statusMessage, statusMessageKey, msgKey, null, params);
  }
	
  public static WccException getExceptionWithResponseData(String serviceName, String user, int statusCode, String statusMessage, String statusMessageKey, String msgKey, Exception cause, Object ... params) {
	assert msgKey != null;
	WccException e = null;
 
	// An existing WccException is returned as it is, ignoring the new key, params and response
	// data, and is not logged again.
	if (cause instanceof WccException) {
	  e = (WccException)cause;
	}
	// Other runtime exceptions are rethrown rather than wrapped.
	else if (cause instanceof RuntimeException) {
	  // The factory throws here itself, so for runtime causes a caller's throw of the result is
	  // never reached.
	  throw (RuntimeException)cause;
	}

	if (e == null) {
	  // Reached for a null cause or a checked exception, which is kept as the cause of the new
	  // instance.
	  e = new WccException(serviceName, user, statusCode, statusMessage, statusMessageKey, msgKey, params, cause);
	}

	return e;
  }
	
  private Messages getMessages()
  {
    // Every instance reads the same shared message catalog for numbers, levels and the product
    // prefix.
    return MessagesImpl.getInstance();
  }
}
