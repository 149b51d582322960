/*
 * Sends RIDC service requests to WCC instances and turns the replies into either a parsed binder
 * or a raw stream, timing every call and converting non-zero status codes into WccException. A
 * request binder made by createRequestBinder carries the service name and the target instance name
 * in its local data. getResponseBinder and getResponseStream take the instance name back out to
 * find the client, send the request, record the duration through a TimingSensor and the Profiler,
 * and then check StatusCode through the overridable handlers. The static helpers convert values to
 * and from the string form that binders carry. The class has no instance fields, so one shared
 * object serves every call.
 */
package oracle.wcc.adf.model;

import java.io.InputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.SocketTimeoutException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.logging.Level;

import oracle.stellent.ridc.IdcClient;
import oracle.stellent.ridc.IdcContext;
import oracle.stellent.ridc.model.DataBinder;
import oracle.stellent.ridc.model.impl.DataObjectEncodingUtils;
import oracle.stellent.ridc.protocol.ProtocolException;
import oracle.stellent.ridc.protocol.ServiceResponse;
import oracle.wcc.adf.model.impl.ErrorMapper;
import oracle.wcc.adf.model.impl.Profiler;
import oracle.wcc.adf.model.impl.WccInstanceImpl;
import oracle.wcc.adf.model.impl.metrics.Metrics;
import oracle.wcc.adf.model.impl.metrics.MetricsFactory;
import oracle.wcc.adf.model.impl.metrics.TimingSensor;

/**
 * The class responsible to invoke WCC RIDC service requests.
 * 
 * <p>
 * All the requests made by this class into WCC are timed through the service metrics
 * and reported to the {@link Profiler} class.
 * 
 * <p>
 * Note that this class is thread-safe.
 */
public class WccServiceInvoker
{
  /**
   * The name of the WCC instance name property for the DataBinder LocalData.
   */
  protected final static String LOCALDATA_WCCINSTANCE = "#WccInstance"; //$NON-NLS-1$
  
  /**
   * One logger shared by all invokers; each call logs at FINER before the request and at FINE with
   * the measured duration after it.
   */
  private final static WccLogger s_Logger = WccLogger.getLogger();

  /**
   * The shared invoker returned by getGlobalInstance; subclasses reach the protected constructor
   * instead.
   */
  private final static WccServiceInvoker s_GlobalInstance = new WccServiceInvoker();

  public static WccServiceInvoker getGlobalInstance()
  {
    return s_GlobalInstance;
  }

  /**
   * Instances should be instantiated through the factory methods - 
   * see {@link #getGlobalInstance()}.
   */
  protected WccServiceInvoker()
  {
    //Intentionally empty
  }


  /**
   * Creates a new RIDC request binder for use to submit service requests to 
   * WCC. The binder will be initialized with the WCC instance name and service 
   * name local data fields provisioned for further processing by this class.
   * 
   * @param wccInstance
   *          the WCC instance to which the binder should be submitted. See
   *          {@link WccInstance#getName()}
   * @param serviceName
   *          the service name to be invoked through the binder.
   * @return data binder for the service request
   * @see IdcClient#createBinder()
   */
  public DataBinder createRequestBinder(final WccInstance wccInstance, final String serviceName)
  {
    // Both arguments are checked up front so the NullPointerException names the missing one
    // instead of failing later inside RIDC.
    if (wccInstance == null)
      throw new NullPointerException("wccInstance"); //$NON-NLS-1$
    if (serviceName == null)
      throw new NullPointerException("serviceName"); //$NON-NLS-1$

    // The cast means only WccInstanceImpl objects are accepted; any other WccInstance
    // implementation raises ClassCastException here.
    IdcClient idcClient = ((WccInstanceImpl)wccInstance).getIdcClient();
    DataBinder requestBinder = idcClient.createBinder();
    // The invoke methods read this key back to name the service in logs, timing sensors, Profiler
    // entries and error messages.
    requestBinder.putLocal("IdcService", serviceName); //$NON-NLS-1$
    // The invoke methods need the instance name to pick the IdcClient, and they remove it again
    // before sending.
    requestBinder.putLocal(LOCALDATA_WCCINSTANCE, wccInstance.getName());
    return requestBinder;
  }
  


  /**
   * Returns an object representing the service response, with the response information such as
   * headers and the response stream available to read as InputStream. The object can also be
   * used to close the response.
   * 
   * @return the response object.
   * 
   * @see #getResponseBinder(DataBinder, IdcContext)
   * @see IdcClient#sendRequest(IdcContext, DataBinder)
   */
  public final ResponseStream getResponseStream(DataBinder requestBinder, IdcContext idcContext)
  {
    if (requestBinder == null)
      throw new NullPointerException("requestBinder"); //$NON-NLS-1$
    if (idcContext == null)
      throw new NullPointerException("idcContext"); //$NON-NLS-1$
    
    // The service name is read before the instance key is removed; both come from the local data
    // that createRequestBinder filled in.
    final String serviceName = requestBinder.getLocal("IdcService"); //$NON-NLS-1$
    // Removing the entry keeps the internal key out of the request sent to the server. It also
    // means that a second call with the same binder gets a null instance name.
    final String wccInstanceName = (String)(requestBinder.getLocalData().remove(LOCALDATA_WCCINSTANCE));      
    final WccInstanceImpl wccInstance = WccInstanceImpl.getWccInstance(wccInstanceName);

    IdcClient idcClient = wccInstance.getIdcClient();

    // The FINER log includes the whole request local data, which is why the instance key is
    // removed first.
    s_Logger.log(Level.FINER, "Calling CS service: ", new Object[] { //$NON-NLS-1$
        getClass().getName(), " | ", serviceName, " | ", wccInstanceName, " | ", idcContext.getUser(), " | ", requestBinder.getLocalData()}); //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$

    ResponseStream responseStream = null;
    DataBinder responseBinder = null;
    // Measure how long it takes to call the service.
    final TimingSensor timingSensor = getTimingSensor(wccInstance, serviceName);
    // The token from start is passed to stop in the finally block, so the duration is recorded
    // whether the call succeeds or throws.
    final long token = timingSensor.start();

    // The matching serviceInvocationExit is in the finally block, so every entry is closed even
    // when an exception escapes.
    Profiler.serviceInvocationEntry(serviceName, getClass().getSimpleName());    
    try
    {
      final ServiceResponse serviceResponse = idcClient.sendRequest(idcContext, requestBinder);
      // A STREAM reply is wrapped without being read; the wrapper keeps the open ServiceResponse
      // for the caller.
      if (serviceResponse.getResponseType() == ServiceResponse.ResponseType.STREAM)
        responseStream = new ResponseStream(serviceResponse);
      else if (serviceResponse.getResponseType() == ServiceResponse.ResponseType.BINDER)
      {
        // A BINDER reply where a stream was asked for is parsed so that its StatusCode can be
        // checked. A non-zero code makes handleResponseBinderError throw.
        responseBinder = serviceResponse.getResponseAsBinder(false);
        assert responseBinder != null : "Could not retrieve binder from response"; //$NON-NLS-1$
        
        // The instance name is written back so that code reading the response binder, such as the
        // error handling below, can tell which instance it came from.
        responseBinder.putLocal(LOCALDATA_WCCINSTANCE, wccInstanceName);
        
        final String sStatusCode = responseBinder.getLocalData().get("StatusCode"); //$NON-NLS-1$
        // A missing StatusCode counts as 0, meaning no error. A non-numeric value makes
        // parseRidcString throw WccException 11403, which the catch below wraps again.
        final int statusCode = sStatusCode == null ? 0 : parseRidcString(sStatusCode, Integer.class);
        
        this.handleResponseBinderError(requestBinder, responseBinder, statusCode);        
      }
      else
        throw new IllegalStateException("Unexpected RIDC response type: " + serviceResponse.getResponseType()); //$NON-NLS-1$
    }
    catch (final Exception e)
    {
      // Every failure in the try block is wrapped as 11400 with the service name, including the
      // handler's own WccException and the IllegalStateException for an unknown type. The binders
      // are attached only when a response binder was parsed and the exception carries no batch
      // error messages.
      final WccException wcce = WccException.getException("11400", e, serviceName); //$NON-NLS-1$
      if (responseBinder != null && wcce.getBatchErrorMessages() == null)
        wcce.setTasks(requestBinder, responseBinder);
      throw wcce;
    }
    finally
    {
      // The Profiler exit comes before the sensor stop; both run on every path out of the try
      // block.
      Profiler.serviceInvocationExit();

      final long delta = timingSensor.stop(token);
      s_Logger.log(Level.FINE, "CS service called: ", new Object[] { //$NON-NLS-1$
          getClass().getName(), " | ", serviceName, " | ", wccInstanceName, " | ", idcContext.getUser(), " | ", delta, " ", timingSensor.getUnits()}); //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$  //$NON-NLS-4$ 

      // The response stream is not closed here: it's up to the
      // response stream consumer to close it.
    }

    // Reached only when no exception was thrown.
    assert responseStream != null : "No response for service " + serviceName; //$NON-NLS-1$
    return responseStream;
  }

  /**
   * Executes the service request, parses the service response and returns the parsed
   * <code>DataBinder</code> as a result. In case if the service returns a non-zero status code,
   * the WCC exception is thrown reflecting the WCC error.
   * 
   * @param requestBinder
   *          the request descriptor
   * @param idcContext
   *          the IDC context
   * 
   * @return the response binder instance
   * @see #getResponseStream(DataBinder, IdcContext)
   * @see IdcClient#sendRequest(IdcContext, DataBinder)
   */
  public final DataBinder getResponseBinder(DataBinder requestBinder, IdcContext idcContext)
  {
    if (requestBinder == null)
      throw new NullPointerException("requestBinder"); //$NON-NLS-1$
    if (idcContext == null)
      throw new NullPointerException("idcContext"); //$NON-NLS-1$
    
    // Same set-up as getResponseStream: the service name is read, and the instance key is removed
    // so it is not sent and picks the client.
    final String serviceName = requestBinder.getLocal("IdcService"); //$NON-NLS-1$
    final String wccInstanceName = (String)(requestBinder.getLocalData().remove(LOCALDATA_WCCINSTANCE));            
    final WccInstanceImpl wccInstance = WccInstanceImpl.getWccInstance(wccInstanceName);        
    
    final IdcClient idcClient = wccInstance.getIdcClient();

    s_Logger.log(Level.FINER, "Calling CS service: ", new Object[] { //$NON-NLS-1$
      getClass().getName(), " | ", serviceName, " | ", wccInstanceName, " | ", idcContext.getUser(), " | ", requestBinder.getLocalData() }); //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$

    DataBinder responseBinder = null;
    // Measure how long it takes to call the service.
    final TimingSensor timingSensor = getTimingSensor(wccInstance, serviceName);
    final long token = timingSensor.start();
        
    // Entry and exit are paired through the finally block, as in getResponseStream.
    Profiler.serviceInvocationEntry(serviceName, getClass().getSimpleName());
    try
    {
      final ServiceResponse serviceResponse = idcClient.sendRequest(idcContext, requestBinder);
      // Passing false to getResponseAsBinder parses the whole reply into a binder here, so the
      // timing covers both the network call and the parsing.
      responseBinder = serviceResponse.getResponseAsBinder(false);
    }
    catch (final Exception e)
    {
      // Send and parse failures go through the overridable handleResponseBinderException, and
      // whatever it throws is wrapped as 11400. If an override returns without throwing,
      // responseBinder stays null and the method returns null.
      try
      {
        this.handleResponseBinderException(requestBinder, e);
      }
      catch (final Exception ee)
      {
        throw WccException.getException("11400", ee, serviceName); //$NON-NLS-1$
      }
    }
    finally
    {
      Profiler.serviceInvocationExit();

      final long delta = timingSensor.stop(token);
      s_Logger.log(Level.FINE, "CS service called: ", new Object[] { //$NON-NLS-1$
          getClass().getName(), " | ", serviceName, " | ", wccInstanceName, " | ", idcContext.getUser(), " | ", delta, " ", timingSensor.getUnits()}); //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$  //$NON-NLS-4$
    }

    // The status check runs after the finally block, so the measured time covers only the request
    // and parsing, not the error mapping.
    if (responseBinder != null)
    {
      responseBinder.putLocal(LOCALDATA_WCCINSTANCE, wccInstanceName);        
      try
      {
        final String sStatusCode = responseBinder.getLocalData().get("StatusCode"); //$NON-NLS-1$
        int statusCode = (sStatusCode == null) ? 0 : parseRidcString(sStatusCode, Integer.class);
        // handleResponseBinderError returns normally only for status code 0, in which case the
        // binder is returned as is.
        this.handleResponseBinderError(requestBinder, responseBinder, statusCode);        
      }
      catch (final Exception e)
      {
        // Wrapped as 11400 like send failures. The request and response binders are attached
        // unless the mapped exception already holds batch error messages.
        final WccException wcce = WccException.getException("11400", e, serviceName); //$NON-NLS-1$
        if (wcce.getBatchErrorMessages() == null)
          wcce.setTasks(requestBinder, responseBinder);
        throw wcce;
      }
    }
      
    return responseBinder;
  }
  

  /**
   * Overridable error handler for the response binder retrieval logic. The current implementation
   * converts socket timeout to {@link WccException}.
   * 
   * @param requestBinder
   *          the request descriptor
   * @param e
   *          the error
   * 
   * @throws Exception
   *           the transformed error
   */
  protected void handleResponseBinderException(final DataBinder requestBinder, final Exception e)
      throws Exception
  {
    // Called only from the catch block of getResponseBinder, so both arguments are always set
    // there.
    assert requestBinder != null : "No requestBinder"; //$NON-NLS-1$
    assert e != null : "No error"; //$NON-NLS-1$

    // Check for socket timeout
    if (e instanceof ProtocolException)
    {
      // Only the direct cause is examined. A SocketTimeoutException nested deeper, or raised
      // outside a ProtocolException, is rethrown unchanged below.
      final Throwable cause = e.getCause();
      if (cause instanceof SocketTimeoutException)
        throw WccException.getException("11420", e); //$NON-NLS-1$
    }

    // Any other failure is rethrown as is; getResponseBinder then wraps it as 11400.
    throw e;
  }
    
  /**
   * Overridable error handler for the response binder-based error. 
   * 
   * @param requestBinder 
   *  the request descriptor.
   * @param statusCode
   *          the value of the StatusCode field.
   * @param responseBinder
   *          the response binder as the source of information about the error.
   * 
   * @throws Exception
   *           the transformed error
   */
  protected void handleResponseBinderError(final DataBinder requestBinder, 
      final DataBinder responseBinder, final int statusCode) throws Exception
  {
    assert requestBinder != null : "No requestBinder"; //$NON-NLS-1$
    assert responseBinder != null : "No responseBinder"; //$NON-NLS-1$
    
    // Status code 0 means success, and the method returns without reading anything.
    if (statusCode != 0)
    {
      final String statusMessageKey = responseBinder.getLocal("StatusMessageKey"); //$NON-NLS-1$
      assert statusMessageKey != null : "Service error without StatusMessageKey"; //$NON-NLS-1$
      
      // The service name and user are taken from the response binder, that is from what the server
      // returned, not from the request binder.
      final String serviceName = responseBinder.getLocal("IdcService"); //$NON-NLS-1$
      final String user = responseBinder.getLocal("dUser"); //$NON-NLS-1$
      final String statusMessage = responseBinder.getLocal("StatusMessage"); //$NON-NLS-1$
      // Map WCC status message key to WCC error key
      
      ErrorMapper.Message msg = ErrorMapper.getInstance().mapStatusMessageKey(
        requestBinder, responseBinder, statusMessageKey);
      // With no mapping for the status message key, the generic error 11401 is raised with service
      // name, message, code and key as its arguments. Otherwise the mapped key and arguments are
      // used. Both carry the raw response fields as context.
      if (msg == null)
      {
        // Populate default error context 
        throw WccException.getExceptionWithResponseData(serviceName, user, statusCode, statusMessage, statusMessageKey,
              "11401", serviceName, statusMessage, statusCode, statusMessageKey); //$NON-NLS-1$
      }
      else
      {
        // Populate matching error context 
        throw WccException.getExceptionWithResponseData(serviceName, user, statusCode, statusMessage, statusMessageKey,
            msg.getKey(), msg.getArguments());
      }
    }
  }

  /**
   * Converts the specified value to a RIDC string representation, subject to the con-
   * ventions specified by <code>DataBinder</code>.
   * <P>
   * The null value will be treated as an empty string.
   * <P>
   * The following types of values are supported:
   * <ul>
   * <li>String
   * <li>Date
   * <li>Boolean
   * <li>Integer
   * <li>Long
   * <li>BigDecimal
   * <li>BigInteger
   * </ul>
   * 
   * @param value
   *          the value to be converted to a RIDC string representation
   * @return the RIDC string representation
   * 
   * @see DataObjectEncodingUtils#encodeDate(Date)
   */
  public static String toRidcString(final Object value)
  {
    // The branches test the runtime type. A Timestamp is a Date, so it goes through encodeDate.
    // Examples: null gives "", Boolean.TRUE gives "1", Long 42 gives "42". An unsupported type
    // throws 11404 inside the try block, which the catch wraps again as 11402.
    String s = null;
    try
    {
      if (value == null)
        s = ""; //$NON-NLS-1$
      else if (value instanceof String)
        s = (String) value;
      else if (value instanceof Date)
        s = DataObjectEncodingUtils.encodeDate((Date) value);
      else if (value instanceof Boolean)
        s = (Boolean) value ? "1" : "0"; //$NON-NLS-1$  //$NON-NLS-2$
      else if (value instanceof Integer)
        s = value.toString();
      else if (value instanceof Long)
        s = value.toString();
      else if (value instanceof BigDecimal)
        s = value.toString();
      else if (value instanceof BigInteger)
        s = value.toString();
      else
        throw WccException.getException("11404", value.getClass()); //$NON-NLS-1$
    }
    catch (final Exception e)
    {
      // Encoding failures and the 11404 raised above both end up here, with the value as the
      // argument.
      throw WccException.getException("11402", e, value); //$NON-NLS-1$
    }
    return s;
  }

  /**
   * Parses the specified value as a RIDC string representation, subject to the conventions
   * specified by <code>DataBinder</code>.
   * <P>
   * The imposed conversion rules are as follows:
   * <ul>
   * <li>The date will be parsed using <code>decodeDate()</code> method.
   * <li>Booleans will be parsed with the conventions: 1 == true, 0 == false; also, the value 
   * is considered to be true if it is case-insensitively equal to "true".
   * </ul>
   * This method is the "opposite" of the method {@link #toRidcString(Object)}.
   * 
   * @param value
   *          the value to be converted to the respective object representation.
   * @param type
   *          the class indicating the desired return value type.
   * 
   * @return the object representation
   * 
   * @see DataObjectEncodingUtils#decodeDate(String)
   */
  public static <T extends Serializable> T parseRidcString(final String value, final Class<T> type)
  {
    // A null or empty value returns null for any type, even an unsupported one, because no branch
    // runs and type.cast(null) is null. Dates parse only to Timestamp, not to Date. A Boolean is
    // true only for "1" or any case of "true", so "2" or "yes" give FALSE. A bad number such as
    // "abc" for Integer raises NumberFormatException, which is wrapped as 11403.
    assert type != null : "No type"; //$NON-NLS-1$
    
    Serializable obj = null;
    try
    {    
      if (value != null && value.length() != 0)
      {
        if (String.class.equals(type))
          obj = value;
        else if (Timestamp.class.equals(type))
        {
          final Calendar calendar = DataObjectEncodingUtils.decodeDate(value);
          obj = new Timestamp(calendar.getTimeInMillis());
        }
        else if (Boolean.class.equals(type))
          obj = "1".equals(value) || Boolean.TRUE.toString().equalsIgnoreCase(value) ? Boolean.TRUE : Boolean.FALSE; //$NON-NLS-1$
        else if (Integer.class.equals(type))
          obj = Integer.valueOf(value);
        else if (Long.class.equals(type))
          obj = Long.valueOf(value);
        else if (BigDecimal.class.equals(type))
          obj = new BigDecimal(value);
        else if (BigInteger.class.equals(type))
          obj = new BigInteger(value);
        else
          throw WccException.getException("11404", type); //$NON-NLS-1$
      }
    }
    catch (final Exception e)
    {
      throw WccException.getException("11403", e, value, type); //$NON-NLS-1$
    }

    // Each branch builds exactly the requested class, so the cast only checks the type and turns
    // the Serializable into T.
    return type.cast(obj);
  }

  /**
   * Compares the given values expecting an equivalent to the output of 
   * {@link #toRidcString(Object)}. <code>Date</code> values with equal 
   * times are considered equivalent without string conversion. 
   * <p>Note that comparison of other values may involve 
   * {@link #toRidcString(Object)}, which is rather expensive and should 
   * be used with care.
   * 
   * @param value1 the first value
   * @param value2 the second value
   * 
   * @return <code>true</code> if they are considered equivalent,
   *  <code>false</code> otherwise
   */
  public static boolean equivalentValues(final Serializable value1, final Serializable value2)
  {
    // The identity check also covers both values being null.
    boolean result = (value1 == value2);
    // Same-typed Boolean, Integer, Long and BigDecimal values are compared with equals. For
    // BigDecimal this includes scale, so 1.0 and 1.00 are not equivalent. Mixed types fall through
    // to string comparison: Integer 5 and Long 5 both give "5" and are equivalent, and null
    // matches "". Dates with different times, and same-typed BigInteger values, are also compared
    // as strings. An unsupported type makes toRidcString throw.
    if (!result)
    {
      // Compare Boolean and number values of the same type as Objects. 
      // Note that String and non-String values will be compared
      // using String representation.
      if (
          (value1 instanceof Boolean && value2 instanceof Boolean) ||
          (value1 instanceof Integer && value2 instanceof Integer) ||
          (value1 instanceof Long && value2 instanceof Long) ||
          (value1 instanceof BigDecimal && value2 instanceof BigDecimal))
        result = value1.equals(value2);
      else if ((value1 instanceof Date) && (value2 instanceof Date)
          && ((Date)value1).getTime() == ((Date)value2).getTime())
        result = true;
      else
        result = toRidcString(value1).equals(toRidcString(value2));
     }
    
    return result;
  }
  

  /*
   * Helper method.
   */
  private TimingSensor getTimingSensor(final WccInstance wccInstance, final String serviceName)
  {
    // Sensors are keyed by instance name, the runtime class name and the service name, so a
    // subclass records its timings apart from the base invoker.
    assert wccInstance != null : "No WCC instance"; //$NON-NLS-1$
    assert serviceName != null : "No service name"; //$NON-NLS-1$
    final String wccInstanceName = wccInstance.getName();
    final String managerName = getClass().getName();
    
    final Metrics metrics = MetricsFactory.getMetrics();
    final TimingSensor timingSensor = metrics.getServiceTimingSensor(wccInstanceName, managerName, serviceName);
    
    return timingSensor;
  }

  /**
   * Represents a response stream pointing at a WCC RIDC service response.
   */
  public static final class ResponseStream
  {
    /**
     * Standard HTTP header names, for use with getHeader.
     */
    public static final String CONTENT_TYPE_HEADER_NAME = "Content-Type"; //$NON-NLS-1$
    public static final String CONTENT_LENGTH_HEADER_NAME = "Content-Length"; //$NON-NLS-1$
    public static final String CONTENT_DISPOSITION_HEADER_NAME = "Content-Disposition"; //$NON-NLS-1$
    public static final String CACHE_CONTROL_HEADER_NAME = "Cache-Control"; //$NON-NLS-1$



    /**
     * This property holds a reference to the response object
     */
    private final ServiceResponse m_ServiceResponse;


    /**
     * Private, so getResponseStream creates every instance; it wraps a ServiceResponse whose body
     * has not been read.
     */
    private ResponseStream(final ServiceResponse serviceResponse)
    {
      m_ServiceResponse = serviceResponse;
    }


    /**
     * Header access is delegated straight to the underlying ServiceResponse.
     */
    public Collection<String> getHeaderNames()
    {
      return m_ServiceResponse.getHeaderNames();
    }

    public String getHeader(final String headerName)
    {
      return m_ServiceResponse.getHeader(headerName);
    }

    public InputStream getInputStream()
    {
      // Returns the live response body; it should be read before close is called.
      return m_ServiceResponse.getResponseStream();
    }

    public void close()
    {
      // Closing releases the underlying ServiceResponse; the caller of getResponseStream is the
      // one who must call it.
      m_ServiceResponse.close();
    }
  }
}
