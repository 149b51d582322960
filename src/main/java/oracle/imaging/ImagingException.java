/*
 * Builds the service's checked fault in one of two ways. One is from a caller-supplied message and
 * fault info. The other is from an exception code, locale and arguments: the message is translated
 * through ExceptionMessages, and initException creates the ImagingFaultInfo, logs the fault and
 * then attaches or withholds the cause. The fault info backs every accessor, toString and
 * getLocalizedMessage. Logging goes through a named java.util.logging logger and wraps the
 * exception in LoggingWrapper, and a static counter supplies stack trace ids only for exceptions
 * that are actually logged.
 */
package oracle.imaging;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.ws.WebFault;

import oracle.core.ojdl.logging.LogUtil;
import oracle.imaging.resources.ExceptionMessages;

/**
 * All exceptions that may be returned from an API will either be a
 * ImagingException or a sub-class of it, this includes errors due to security
 * problems, system problems and any other input problems
 */

@WebFault
public class ImagingException extends Exception
{
  private static final long serialVersionUID = 1L;
  /**
   * Shared by all instances and advanced only inside the synchronized getNextStackTraceId, so
   * concurrent exceptions never receive the same number.
   */
  private static long nextStackTraceId = 1;

  /**
   * This logger name is looked up together with the ExceptionMessages bundle name in logException.
   */
  protected static final String EXCEPTION_LOGGER = "oracle.imaging.service.exceptions";

  /**
   * Set directly by the first two constructors, which may pass null, and built by initException in
   * the others. getLocalizedMessage is the only reader in this class that checks it for null.
   */
  protected ImagingFaultInfo faultInfo;

  /**
   * Construct a new ImagingException from a localizedMessage and a
   * ImagingFaultInfo object.
   *
   * NOTE: The ImagingException assumes the ImagingFaultInfo object passed in;
   * the fault info is not copied.
   *
   * @param localizedMessage
   *            Message at the error level, in the current default locale.
   *            Should be appropriate to display to the end user.
   * @param faultInfo
   *            FaultInfo information (e.g. detailed messages, etc) from a prior
   *            ImagingException
   */
  public ImagingException( String localizedMessage, ImagingFaultInfo faultInfo )
  {
    // Uses the given fault info as it is: no translation, no logging and no stack trace id.
    super( localizedMessage );
    this.faultInfo = faultInfo;
  }

  /**
   * Construct a new ImagingException from a localizedMessage, a FaultInfo
   * object, and a cause.
   *
   * NOTE: See the note on the variant constructor {
   * {@link #ImagingException(String, ImagingFaultInfo)} ) as it also applies to
   * this method.
   *
   * @param localizedMessage
   *            Message for the error level, in the current default locale.
   *            Should be appropriate to display to the end user.
   * @param faultInfo
   *            FaultInfo information (e.g. detailed messages, etc) from a prior
   *            ImagingException
   * @param cause
   *            A Throwable which caused this exception to be thrown
   */
  public ImagingException( String localizedMessage, ImagingFaultInfo faultInfo, Throwable cause )
  {
    // Passes cause to the superclass, so the cause is attached at once rather than through
    // initCause.
    super( localizedMessage, cause );
    this.faultInfo = faultInfo;
  }
  
  /**
   * Construct a new ImagingException from an exceptionCode, and optional
   * arguments to craft a message. The fault type will be set based on the
   * exception's type. (i.e. system, technical, input error, etc.)
   *
   *
   * @param locale
   *            Locale to use when composing a message for the end user
   * @param exceptionCode
   *            a ID of the Exception to throw
   * @param args
   *            optional arguments to be used when creating a message for the end
   *            user.
   *
   */
  public ImagingException( Locale locale, String exceptionCode, String... args )
  {
    // First construct the exception object, then initialize the FaultInfo
    // by calling the initException() method.
    super( getErrorMessage( exceptionCode, args, Locale.getDefault() ) );
    // The superclass message is composed in the JVM default locale, while initException builds the
    // fault info message in the given locale. Because getLocalizedMessage prefers the fault info,
    // getMessage and getLocalizedMessage differ when the two locales differ.
    initException( exceptionCode, null, locale, args );
  }

  /**
   * Construct a new ImagingException from an exceptionCode, cause, and optional
   * arguments to craft a message. The fault type will be set based on the
   * exception's type. (i.e. system, technical, input error, etc.)
   *
   *
   * @param locale
   *            Locale to use when composing a message for the end user
   * @param cause
   *            the exception that caused this new exception to be thrown
   * @param exceptionCode
   *            a ID of the Exception to throw
   * @param args
   *            optional arguments to be used when creating a message for the end
   *            user.
   *
   */
   public ImagingException( Locale locale, Throwable cause, String exceptionCode, String... args )
  {
     // First construct the exception object, then initialize the FaultInfo
     // by calling the initException() method.
    super( getErrorMessage( exceptionCode, args, Locale.getDefault() ) );
    // The superclass receives no cause here, so the initCause call inside initException is the
    // only call that sets it. For database faults that call is skipped and getCause stays null.
    initException( exceptionCode, cause, locale, args );
  }

  /**
   * Construct a new ImagingException (defaults to TCM-00999)
   *
   * @param locale
   *            Locale to use when composing a message for the end user
   * @param cause
   *            the exception that caused this new exception to be thrown
   *
   */
  public ImagingException( Locale locale, Throwable cause )
  {    super( getErrorMessage( "TCM-00999", new String[] {
        (cause.getLocalizedMessage() != null) ? cause.getLocalizedMessage() : ""}, Locale.getDefault() ) );

    // Uses the generic code TCM-00999 with one argument: the cause's localized message, or an
    // empty string when that message is null. cause must not be null, because the superclass
    // argument already dereferences it.
    initException( "TCM-00999", cause, locale, new String[] {
        (cause.getLocalizedMessage() != null) ? cause.getLocalizedMessage() : ""} );
  }

  /**
   * Get the ImagingFaultInfo object (additional information associated with
   * this exception)
   */
  public ImagingFaultInfo getFaultInfo()
  {
    return this.faultInfo;
  }

  /**
   * Get the assigned code type for this exception (e.g. "TCM-00020")
   */
  public String getExceptionCode()
  {
    // Like the other fault accessors below, this delegates to faultInfo without checking it for
    // null.
    return this.faultInfo.getExceptionCode();
  }

  /**
   * Get the label for the exception
   */
  public String getExceptionLabel()
  {
    return this.faultInfo.getExceptionLabel();
  }

  /**
   * Get the ImagingFaultType for this exception (e.g. SYSTEM, DATABASE or
   * SECURITY).
   */
  public ImagingFaultType getFaultType()
  {
    return this.faultInfo.getFaultType();
  }

  /**
   * Get a List of ImagingFaultDetail objects which provide more detailed error
   * information associated with this exception. The list may be empty.
   */
  public List<ImagingFaultDetail> getFaultDetails()
  {
    return this.faultInfo.getFaultDetails();
  }

  /**
   * Get a translated error message for the given locale from the
   * ExceptionMessages resources.
   *
   * @param errorMessageKey
   *            Key identifying the error message to use.
   * @param errorArgs
   *            A list of arguments to use to compose the error message.
   * @param locale
   *            Locale of the message
   */
  public static String getErrorMessage( String errorMessageKey, String[] errorArgs, Locale locale )
  {
    // Resolves the key against the ExceptionMessages bundle. The code-based constructors call it
    // twice: once in the default locale for the superclass and once in the caller's locale for the
    // fault info.
    return MessageTranslation.getTranslatedMessage( ExceptionMessages.class.getName(), errorMessageKey,
                                                    locale, errorArgs );
  }

  /**
   * Initialize this ImagingException object, log the error, and set the
   * localizedErrorMessage for the FaultInfo object. Clear out any fault details
   * for database faults.
   *
   * @param errorCode
   *            a ID of the Exception to throw
   * @param cause
   *            the exception that caused this new exception to be thrown
   * @param locale
   *            Locale to use when composing a message for the end user
   * @param msgArgs
   *            optional arguments to be used when creating a message for the end
   *            user.
   */
  private void initException( String errorCode, Throwable cause, Locale locale, String[] msgArgs )
  {
    // Make sure the fault info is populated before anything tries to use it.
    this.faultInfo = new ImagingFaultInfo( errorCode, cause );

    // Log the exception
    switch ( this.faultInfo.getFaultType() )
    {
    // SYSTEM and DATABASE faults log at SEVERE, SECURITY at INFO and all other types at FINE. Only
    // DATABASE forces the record regardless of the logger's level.
    case SYSTEM:
      logException( cause, msgArgs, Level.SEVERE, false );
      break;
    case DATABASE:
      logException( cause, msgArgs, Level.SEVERE, true );
      break;
    case SECURITY:
      logException( cause, msgArgs, Level.INFO, false );
      break;
    default:
      logException( cause, msgArgs, Level.FINE, false );
      break;
    }
    
    // Compose an error message
    this.faultInfo.setLocalizedErrorMessage( getErrorMessage( errorCode, msgArgs,
                                                              locale ) );
    
    // Database faults keep no cause and no fault details.
    if ( this.faultInfo.getFaultType() != ImagingFaultType.DATABASE )
    {
      // Allowed because the code-based constructors gave the superclass no cause. A second
      // initCause on this exception would throw IllegalStateException.
      initCause( cause );
    }
    else
    {
      // Runs after logging, so the cause and details still reach the log record and are removed
      // only from the exception the caller receives. getFaultDetails must return a modifiable list
      // here, otherwise clear throws.
      this.faultInfo.getFaultDetails().clear();
    }
  }

  /**
   * Simple utility method that logs the exception message and stack trace to
   * log.
   *
   * @param cause
   *            an exception that caused this exception to be thrown
   * @param messageArgs
   *            arguments of the logged message
   * @param logLevel
   *            the logging level at which to log this exception
   * @param forceLogging
   *            true when this exception should be logged overriding the logging
   *            level of this exceptions logger
   */
  protected void logException( Throwable cause, Object[] messageArgs, Level logLevel,
                               boolean forceLogging )
  {
    Logger logger = null;
    String className = null;
    String methodName = null;

    // The top frame is where this exception was created, and its class and method become the log
    // record's source. When the trace is null, both are reported as Unknown.
    StackTraceElement[] stackTrace = getStackTrace();
    if ( stackTrace != null )
    {
      className = stackTrace[ 0 ].getClassName();
      methodName = stackTrace[ 0 ].getMethodName();
    }
    else
    {
      final String UNKNOWN = "Unknown";
      className = UNKNOWN;
      methodName = UNKNOWN;
    }

    // Grab the correct exception logger to use.
    logger = Logger.getLogger( EXCEPTION_LOGGER, ExceptionMessages.class.getName() );
    // Unless forced, a record is written only when this logger has a level set on it directly and
    // that level admits logLevel. A logger that merely inherits its level returns null from
    // getLevel, so nothing is logged here.
    if ( forceLogging
         || ( logger.getLevel() != null && logger.isLoggable( logLevel ) ) )
    {
      // The id is assigned only when a record is written. getStackTraceId therefore stays null for
      // exceptions that were never logged, and getDetails then omits the stackTraceId line.
      generateStackTraceId();

      // The exception code is the message key and messageArgs fill it in. The LoggingWrapper is
      // the thrown object, so the printed trace is this exception's, followed by its cause.
      LogUtil.logp( logger, logLevel, className, methodName,
                    this.faultInfo.getExceptionCode(), 
                    messageArgs,
                    new LoggingWrapper( this, cause ) );
    }
  }

  /**
   * Generate an "StackTraceId" for this exception to this error object.
   */
  public void generateStackTraceId()
  {
    // Each call replaces any earlier id with a fresh one of the form counter-millis. For example,
    // the first call at time t gives "1-t" and moves the counter to 2.
    this.faultInfo.setStackTraceId( getNextStackTraceId() );
  }

  /**
   * Get an "StackTraceId" associated with this exception. If not stack trace Id
   * has been generated yet, null will be returned.
   */
  public String getStackTraceId()
  {
    return this.faultInfo.getStackTraceId();
  }

  /**
   * Get the next stack trace id; each call returns a new id.
   */
  synchronized private static String getNextStackTraceId()
  {
    // Generate a unique Id string based on a number that gets incremented and
    // the current time.
    return nextStackTraceId++ + "-" + System.currentTimeMillis();
  }

  /**
   * Get the stack trace and exception information for this error
   */
  @Deprecated
  public String getDetailedMessage()
  {
    // Returns exactly the toString output.
    return toString();
  }

  /**
   * Get the stack trace and exception information for this error
   */
  public String toString()
  {
    // Joins the class name, code, message and details. For example, code TCM-00999 with message X
    // and no stack trace id yields "oracle.imaging.ImagingException: TCM-00999: X", then a
    // faultType line and, when the list is non-null, a faultDetails section.
    StringBuilder sb = new StringBuilder( getClass().getName() );

    String message = getLocalizedMessage();
    String exceptionCode = this.faultInfo.getExceptionCode();

    sb.append( ": " + exceptionCode );
    if ( message != null )
    {
      sb.append( ": " + message );
    }
    sb.append( getDetails() );

    return sb.toString();
  }

  /**
   * Prints details about an Imaging Exception
   */
  private String getDetails()
  {
    // Each entry starts with the platform line separator and a tab and ends with a space.
    // faultType is always printed, so the fault type must be non-null. The faultDetails header
    // appears even for an empty list and is skipped only when the list is null.
    String newLine = System.getProperty( "line.separator" );
    String separator = " ";
    String indent = "  ";

    StringBuilder sb = new StringBuilder();

    if ( this.faultInfo.getStackTraceId() != null )
    {
      sb.append( newLine
                 + String.format( "\tstackTraceId: %s", this.faultInfo.getStackTraceId() ) + separator );
    }

    sb.append( newLine + String.format( "\tfaultType: %s", this.faultInfo.getFaultType().toString() )
               + separator );

    List<ImagingFaultDetail> faultDetails = this.faultInfo.getFaultDetails();
    if ( faultDetails != null )
    {
      sb.append( newLine + ( "\tfaultDetails:" ) + separator );

      for ( ImagingFaultDetail faultDetail : faultDetails )
      {
        sb.append( newLine + ( "\t" ) + indent + faultDetail.toString() + separator );
      }
    }

    return sb.toString();
  }

  /**
   * Retrieve the localized message for this ImagingException.
   */
  @Override
  public String getLocalizedMessage()
  {
    // Prefers the fault info's message, which initException builds in the caller's locale. It
    // falls back to the superclass message only when no fault info exists.
    String localizedMessage = "";
    if ( this.faultInfo != null )
    {
      localizedMessage = this.faultInfo.getLocalizedErrorMessage();
    }
    else
    {
      // Fall back on getMessage() which should always return exactly what was
      // passed in via the constructor.
      localizedMessage = getMessage();
    }
    return localizedMessage;
  }

  /*
   * Logging wrapper that prints the ImagingException with its own stack trace,
   * followed by the stack trace of its cause.
   */
  static public class LoggingWrapper extends Exception
  {
    private static final long serialVersionUID = 1L;

    /**
     * The ImagingException is kept apart from the cause so the printers can show it first. The
     * wrapper's own frames are never printed.
     */
    ImagingException imagingException;

    /**
     * @param ie
     *            The ImagingException to log
     * @param t
     *            the cause of the ImagingException
     */
    public LoggingWrapper( ImagingException ie, Throwable t )
    {
      // The original cause becomes the wrapper's cause, and that is what getCause, toString and
      // both printers read.
      super( t );
      // Save off the imaging exception
      imagingException = ie;
    }

    /**
     * Locks the stream so one trace's lines stay together for writers that lock the same stream.
     * It prints the ImagingException's toString and frames, then the cause after a "Caused by: "
     * prefix.
     */
    public void printStackTrace( PrintStream s )
    {
      synchronized ( s )
      {
        // print the imaging exception
        s.println( imagingException );
        StackTraceElement[] trace = imagingException.getStackTrace();
        for ( int i = 0; i < trace.length; i++ )
          s.println( "\tat " + trace[ i ] );

        // print the cause's stack trace via Throwable.printStackTraceAsCause,
        // called through reflection
        Throwable ourCause = getCause();
        if ( ourCause != null )
        {
          s.print( "Caused by: " );
          // The ImagingException's frames are passed as the second argument. getDeclaredMethod
          // matches these parameter types exactly, so the stream's runtime class must equal the
          // declared parameter type. Any mismatch or other reflection failure lands in the catch,
          // which prints the cause's full trace instead.
          Class[] classes = new Class[] {s.getClass(), trace.getClass()};
          Object[] values = new Object[] {s, trace};
          try
          {
            printStackTraceAsCause( ourCause, classes, values );
          }
          catch ( Exception e )
          {
            // the method is not available, print the whole cause stack
            ourCause.printStackTrace( s );
          }
        }
      }
    }

    /**
     * Same sequence as the PrintStream version, for PrintWriter output.
     */
    public void printStackTrace( PrintWriter s )
    {
      synchronized ( s )
      {
        // print the imaging exception
        s.println( imagingException );
        StackTraceElement[] trace = imagingException.getStackTrace();
        for ( int i = 0; i < trace.length; i++ )
          s.println( "\tat " + trace[ i ] );

        // print the cause's stack trace via Throwable.printStackTraceAsCause,
        // called through reflection
        Throwable ourCause = getCause();
        if ( ourCause != null )
        {
          s.print( "Caused by: " );
          Class[] classes = new Class[] {s.getClass(), trace.getClass()};
          Object[] values = new Object[] {s, trace};
          try
          {
            printStackTraceAsCause( ourCause, classes, values );
          }
          catch ( Exception e )
          {
            // the method is not available, print the whole cause stack
            ourCause.printStackTrace( s );
          }
        }
      }
    }

    /*
     * Invokes the non-public Throwable.printStackTraceAsCause on the cause.
     */
    private void printStackTraceAsCause( Throwable cause, Class[] argClasses, Object[] argValues )
        throws Exception
    {
      // use java reflection to access the method
      Method method = Throwable.class.getDeclaredMethod( "printStackTraceAsCause", argClasses );
      // Needed because the target method is not public. A refusal throws an exception, which the
      // callers' fallback handles.
      method.setAccessible( true );
      method.invoke( cause, argValues );
    }

    /**
     * Renders as the cause's toString, or as an empty string when there is no cause, so output
     * that names the thrown object shows the underlying exception.
     */
    public String toString()
    {
      Throwable ourCause = getCause();
      return ( ourCause != null ) ? (ourCause.toString()) : "";
    }
  }

  /**
   * Ignores its argument and returns the shared version string.
   */
  public static Object idcVersionInfo( Object obj )
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 120175 $";
  }
}
