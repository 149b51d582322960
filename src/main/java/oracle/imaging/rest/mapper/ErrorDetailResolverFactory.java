/*
 * Supplies the process-wide ErrorDetailResolver, which picks a per-type mapper for any throwable
 * and returns that mapper's ErrorDetail. getFactory() reads a system property named after this
 * class, which defaults to the nested DefaultErrorDetailResolverFactory. It loads that class
 * reflectively and caches the instance. The overloads that take a name, a loader or a class each
 * handle one step and return null on any failure. The default factory hands out one shared
 * resolver whose mappers are built once and reused for every call, so they must not keep state
 * between calls.
 */
package oracle.imaging.rest.mapper;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.util.concurrent.locks.ReentrantLock;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.ForbiddenException;
import javax.ws.rs.NotAuthorizedException;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.ProcessingException;
import javax.ws.rs.ServerErrorException;

import oracle.imaging.rest.model.ErrorDetail;
import oracle.imaging.rest.servlet.services.ImagingServiceException;
import oracle.imaging.rest.servlet.services.ImagingServiceRuntimeException;

public abstract class ErrorDetailResolverFactory {

  /**
   * The system property key used to obtain the configured ErrorDetailResolverFactory.
   */
  private static final String ERROR_DETAIL_FACTORY_PROPERTY_KEY =
    ErrorDetailResolverFactory.class.getName();

  /**
   * The system property value that if a ErrorDetailResolverFactory is not explicitly defined
   * DefaultErrorDetailResolverFactory will be the default ErrorDetailResolverFactory
   * for the JVM instance.
   */
  private static final String ERROR_DETAIL_FACTORY_PROPERTY_VALUE =
    DefaultErrorDetailResolverFactory.class.getName();

  /**
   * Guards the lazy creation of the cached factory, so that concurrent first callers load it only
   * once.
   */
  private static final ReentrantLock defaultErrorDetailResolverFactoryLock = new ReentrantLock();
  private static ErrorDetailResolverFactory defaultErrorDetailResolverFactory;

  protected ErrorDetailResolverFactory() {
    super();
  }

  /**
   * Returns a {@link ErrorDetailResolver} instance.
   *
   * @return A {@link ErrorDetailResolver} instance.
   */
  public abstract ErrorDetailResolver getErrorDetailResolver();

  /**
   * Retrieves the default ErrorDetailResolverFactory for the JVM.
   *
   * @return The default ErrorDetailResolverFactory for the JVM.
   */
  public static ErrorDetailResolverFactory getFactory() {
    // The unlocked check skips the lock once a factory is cached. The second check inside the lock
    // stops a thread that was waiting from loading the factory again. If loading fails, the field
    // stays null, so every later call retries the lookup and may also return null.
    if (defaultErrorDetailResolverFactory == null) {
      ErrorDetailResolverFactory.defaultErrorDetailResolverFactoryLock.lock();
      try {
        if (defaultErrorDetailResolverFactory == null) {
          // With no property set, the name falls back to the nested default factory. Setting the
          // property to another subclass's name replaces the factory for the whole JVM.
          defaultErrorDetailResolverFactory =
              getFactory(System.getProperty(ErrorDetailResolverFactory.ERROR_DETAIL_FACTORY_PROPERTY_KEY,
                                            ErrorDetailResolverFactory.ERROR_DETAIL_FACTORY_PROPERTY_VALUE));
        }
      } finally {
        ErrorDetailResolverFactory.defaultErrorDetailResolverFactoryLock.unlock();
      }
    }

    return defaultErrorDetailResolverFactory;
  }

  /**
   * Loads the named factory class with this class's loader; returns null if it cannot be created.
   *
   * @see java.lang.Class#forName(java.lang.String)
   */
  public static ErrorDetailResolverFactory getFactory(String classname) {
    // Names are trimmed first, so " x.Y " loads x.Y. A null or all-blank name throws
    // NullPointerException rather than returning null.
    if (classname == null || (classname = classname.trim()).length() == 0) {
      throw new NullPointerException("classname");
    }
    ErrorDetailResolverFactory factory = null;
    try {
      factory = getFactory(ErrorDetailResolverFactory.class.getClassLoader(), classname);
    } catch (Throwable t) {
      factory = null;
    }

    return factory;
  }

  /**
   * Loads the named factory class with the supplied loader; returns null if it cannot be created.
   *
   * @see java.lang.Class#forName(java.lang.String, boolean, java.lang.ClassLoader)
   */
  @SuppressWarnings("unchecked")
  public static ErrorDetailResolverFactory getFactory(ClassLoader loader, String classname) {
    if (classname == null || (classname = classname.trim()).length() == 0) {
      throw new NullPointerException("classname");
    }
    ErrorDetailResolverFactory factory = null;
    try {
      // Passing true runs the class's static initializers when it loads. The cast is unchecked, so
      // a class that is not a subclass fails only later, when getFactory(Class) assigns the new
      // instance. That ClassCastException is caught there, and the result is null.
      Class<ErrorDetailResolverFactory> clz =
        (Class<ErrorDetailResolverFactory>) Class.forName(classname, true, loader);
      factory = getFactory(clz);
    } catch (Throwable t) {
      factory = null;
    }

    return factory;
  }

  /**
   * Returns the resolver factory based upon the supplied class instance.
   *
   * @param clz the factory class to instantiate
   * @return the factory instance, or null if it cannot be created
   */
  public static ErrorDetailResolverFactory getFactory(Class<ErrorDetailResolverFactory> clz) {
    if (clz == null) {
      throw new NullPointerException("The supplied class argument cannot be null.");
    }
    ErrorDetailResolverFactory factory = null;
    try {
      // Requires an accessible no-argument constructor. A missing constructor, an abstract class
      // or an exception thrown by the constructor all yield null.
      factory = clz.newInstance();
    } catch (Throwable t) {
      factory = null;
    }

    return factory;
  }

  /**
   * Each mapper is created once, together with the resolver, and used for every throwable routed
   * to it.
   */
  private static final class DefaultErrorDetailResolver implements ErrorDetailResolver {
    private ErrorDetailMapper<BadRequestException> badRequestMapper =
      new BadRequestExceptionMapper();
    private ErrorDetailMapper<ImagingServiceException> captureServiceMapper =
      new ImagingServiceExceptionMapper();
    private ErrorDetailMapper<ImagingServiceRuntimeException> captureServiceRuntimeMapper =
      new ImagingServiceRuntimeExceptionMapper();
    private ErrorDetailMapper<ForbiddenException> forbiddenMapper =
      new ForbiddenExceptionMapper();
    private ErrorDetailMapper<JsonParseException> jsonParseMapper =
      new JsonParseExceptionMapper();
    private ErrorDetailMapper<JsonMappingException> jsonMappingMapper =
      new JsonMappingExceptionMapper();
    private ErrorDetailMapper<JsonProcessingException> jsonProcessingMapper =
      new JsonProcessingExceptionMapper();
    private ErrorDetailMapper<NotAuthorizedException> notAuthorizedMapper =
      new NotAuthorizedExceptionMapper();
    private ErrorDetailMapper<NotFoundException> notFoundMapper =
      new NotFoundExceptionMapper();
    private ErrorDetailMapper<ProcessingException> processingMapper =
      new ProcessingExceptionMapper();
    private ErrorDetailMapper<ServerErrorException> serverErrorMapper =
      new ServerErrorExceptionMapper();
    private ErrorDetailMapper<Throwable> unhandledMapper =
      new UnhandledExceptionMapper();

    DefaultErrorDetailResolver() {
      super();
    }

    @Override
    public ErrorDetail resolve(Throwable throwable) {
      // Branches are tried in order and the first match wins, so subtypes must come before their
      // supertypes. JsonParseException and JsonMappingException both extend
      // JsonProcessingException, so they are tested first. For example, a JsonParseException takes
      // the JSON parse branch, never the general JSON processing one.
      Class<?> throwableClass = throwable.getClass();
      if (BadRequestException.class.isAssignableFrom(throwableClass)) {
        return badRequestMapper.getErrorDetail(BadRequestException.class.cast(throwable));
      } else if (NotFoundException.class.isAssignableFrom(throwableClass)) {
        return notFoundMapper.getErrorDetail(NotFoundException.class.cast(throwable));
      } else if (ImagingServiceException.class.isAssignableFrom(throwableClass)) {
        return captureServiceMapper.getErrorDetail(ImagingServiceException.class.cast(throwable));
      } else if (ForbiddenException.class.isAssignableFrom(throwableClass)) {
        return forbiddenMapper.getErrorDetail(ForbiddenException.class.cast(throwable));
      } else if (NotAuthorizedException.class.isAssignableFrom(throwableClass)) {
        return notAuthorizedMapper.getErrorDetail(NotAuthorizedException.class.cast(throwable));
      } else if (ServerErrorException.class.isAssignableFrom(throwableClass)) {
        return serverErrorMapper.getErrorDetail(ServerErrorException.class.cast(throwable));
      } else if (JsonParseException.class.isAssignableFrom(throwableClass)) {
        return jsonParseMapper.getErrorDetail(JsonParseException.class.cast(throwable));
      } else if (JsonMappingException.class.isAssignableFrom(throwableClass)) {
        return jsonMappingMapper.getErrorDetail(JsonMappingException.class.cast(throwable));
      } else if (JsonProcessingException.class.isAssignableFrom(throwableClass)) {
        return jsonProcessingMapper.getErrorDetail(JsonProcessingException.class.cast(throwable));
      } else if (ImagingServiceRuntimeException.class.isAssignableFrom(throwableClass)) {
        return captureServiceRuntimeMapper.getErrorDetail(ImagingServiceRuntimeException.class.cast(throwable));
      } else if (ProcessingException.class.isAssignableFrom(throwableClass)) {
        return processingMapper.getErrorDetail(ProcessingException.class.cast(throwable));
      } else {
        // Anything that matches no branch, such as a plain IllegalStateException, goes to the
        // catch-all mapper.
        return unhandledMapper.getErrorDetail(throwable);
      }
    }
  }

  public static final class DefaultErrorDetailResolverFactory extends ErrorDetailResolverFactory {
    /**
     * Built when this class is initialized; every factory instance returns this same resolver.
     */
    private static final ErrorDetailResolver DEFAULT_INSTANCE =
      new DefaultErrorDetailResolver();

    public DefaultErrorDetailResolverFactory() {
      super();
    }

    @Override
    public ErrorDetailResolver getErrorDetailResolver() {
      return DEFAULT_INSTANCE;
    }
  }
}
