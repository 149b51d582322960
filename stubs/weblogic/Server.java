/*
 * Stand-in of the application server that hosts the imaging services: at start it runs the
 * imaging application's automatic configuration (IpmSystemInit.autoConfigure), deploys the imaging
 * agent beans the way the EJB container would (injects their timer service, calls their
 * post-construct and initialize methods, and calls their @Timeout method each time their timer
 * fires, and binds them in the naming service under their mapped names), offers the JMS queue
 * of filing jobs (jms/ipm/IpmConnectionFactory, jms/ipm/InputFilingQueue, an embedded ActiveMQ
 * broker), and serves the imaging web services of imaging-ws/WEB-INF/sun-jaxws.xml through the
 * JAX-WS servlet on a servlet container (Jetty) at http://localhost:PORT/imaging/, callers
 * authenticated by HTTP basic against the users of -Dweblogic.users=user/password,...
 *
 *   java weblogic.Server [port [millisecondsPerMinute]]
 *
 * The port defaults to 7001; a minute of the agents' timers lasts a minute unless given otherwise.
 */
package weblogic;

import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.ejb.ScheduleExpression;
import javax.ejb.Timeout;
import javax.ejb.TimerConfig;
import javax.ejb.TimerHandle;

public class Server
{
  /** The agent beans of the imaging application. */
  public static final String[] AGENTS = {
    "oracle.imaging.ticketagent.TicketAgentBean", "oracle.imaging.inputagent.InputAgentBean",
    "oracle.imaging.inputagent.InputAgentCleanupBean"
  };

  private static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

  /** Milliseconds per millisecond of bean time: 1 for real time. */
  static double scale = 1;

  static
  {
    if (System.getProperty(javax.naming.Context.INITIAL_CONTEXT_FACTORY) == null)
    {
      System.setProperty(javax.naming.Context.INITIAL_CONTEXT_FACTORY, "org.eclipse.jetty.jndi.InitialContextFactory");
    }
    try
    {
      bind("jms/ipm/IpmConnectionFactory",
        new org.apache.activemq.ActiveMQConnectionFactory("vm://imaging?broker.persistent=false&broker.useJmx=false"));
      bind("jms/ipm/InputFilingQueue", new org.apache.activemq.command.ActiveMQQueue("InputFilingQueue"));
      bind("jms/ipm/BpelInjectQueue", new org.apache.activemq.command.ActiveMQQueue("BpelInjectQueue"));
    }
    catch (javax.naming.NamingException e)
    {
      throw new IllegalStateException(e);
    }
  }

  /** Binds an object under a name of the naming service, creating the contexts of the name. */
  public static void bind(String name, Object object) throws javax.naming.NamingException
  {
    javax.naming.Context context = new javax.naming.InitialContext();
    String[] parts = name.split("/");
    for (int i = 0; i < parts.length - 1; i++)
    {
      try
      {
        context = (javax.naming.Context) context.lookup(parts[i]);
      }
      catch (javax.naming.NameNotFoundException e)
      {
        context = context.createSubcontext(parts[i]);
      }
    }
    context.rebind(parts[parts.length - 1], object);
  }

  public static void main(String[] args) throws Exception
  {
    if (args.length > 1)
    {
      scale = Double.parseDouble(args[1]) / 60000;
    }
    Class.forName("oracle.imaging.init.IpmSystemInit").getMethod("autoConfigure").invoke(null);
    for (String agent : AGENTS)
    {
      deploy(Class.forName(agent).getDeclaredConstructor().newInstance());
      System.out.println("deployed " + agent);
    }
    org.eclipse.jetty.server.Server web = startWebServices(args.length > 0 ? Integer.parseInt(args[0]) : 7001);
    System.out.println("web services at " + web.getURI() + "/LoginService");
    web.join();
  }

  /** Serves the imaging web services on the port (0 for any free one) and returns the started server. */
  public static org.eclipse.jetty.server.Server startWebServices(int port) throws Exception
  {
    org.eclipse.jetty.server.Server web = new org.eclipse.jetty.server.Server(
      new java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), port));
    org.eclipse.jetty.servlet.ServletContextHandler context = new org.eclipse.jetty.servlet.ServletContextHandler(
      org.eclipse.jetty.servlet.ServletContextHandler.SESSIONS | org.eclipse.jetty.servlet.ServletContextHandler.SECURITY);
    context.setContextPath("/imaging");
    context.setBaseResource(org.eclipse.jetty.util.resource.Resource.newResource(Server.class.getResource("/imaging-ws")));
    context.addEventListener(new com.sun.xml.ws.transport.http.servlet.WSServletContextListener());
    context.addServlet(com.sun.xml.ws.transport.http.servlet.WSServlet.class, "/*");

    org.eclipse.jetty.security.UserStore users = new org.eclipse.jetty.security.UserStore();
    for (String entry : System.getProperty("weblogic.users", "").split(","))
    {
      String[] up = entry.split("/", 2);
      if (up.length == 2)
      {
        users.addUser(up[0].trim(), new org.eclipse.jetty.util.security.Password(up[1]), new String[] {"user"});
      }
    }
    org.eclipse.jetty.security.HashLoginService realm = new org.eclipse.jetty.security.HashLoginService("imaging");
    realm.setUserStore(users);
    org.eclipse.jetty.util.security.Constraint constraint = new org.eclipse.jetty.util.security.Constraint(
      org.eclipse.jetty.util.security.Constraint.__BASIC_AUTH, "user");
    constraint.setAuthenticate(true);
    org.eclipse.jetty.security.ConstraintMapping mapping = new org.eclipse.jetty.security.ConstraintMapping();
    mapping.setConstraint(constraint);
    mapping.setPathSpec("/*");
    org.eclipse.jetty.security.ConstraintSecurityHandler security =
      (org.eclipse.jetty.security.ConstraintSecurityHandler) context.getSecurityHandler();
    security.setLoginService(realm);
    security.setAuthenticator(new org.eclipse.jetty.security.authentication.BasicAuthenticator());
    security.addConstraintMapping(mapping);

    web.setHandler(context);
    web.start();
    return web;
  }

  /**
   * Deploys a bean: injects a timer service, calls @PostConstruct, then its initialize method, and
   * binds it under its mapped name.
   */
  public static TimerService deploy(Object bean) throws Exception
  {
    TimerService timers = new TimerService(bean);
    for (Class<?> c = bean.getClass(); c != null; c = c.getSuperclass())
    {
      for (Field f : c.getDeclaredFields())
      {
        if (f.getType() == javax.ejb.TimerService.class)
        {
          f.setAccessible(true);
          f.set(bean, timers);
        }
      }
    }
    find(bean.getClass(), PostConstruct.class).invoke(bean);
    bean.getClass().getMethod("initialize").invoke(bean);
    javax.ejb.Stateless stateless = bean.getClass().getAnnotation(javax.ejb.Stateless.class);
    if (stateless != null && !stateless.mappedName().isEmpty())
    {
      bind(stateless.mappedName(), bean);
    }
    return timers;
  }

  static Method find(Class<?> c, Class<? extends Annotation> annotation)
  {
    for (Method m : c.getMethods())
    {
      if (m.isAnnotationPresent(annotation))
      {
        return m;
      }
    }
    throw new IllegalArgumentException(c.getName() + " has no @" + annotation.getSimpleName());
  }

  /** The timers of one bean; each fires the bean's @Timeout method. */
  public static class TimerService implements javax.ejb.TimerService
  {
    private final Object bean;
    private final List<Timer> timers = new ArrayList<Timer>();

    TimerService(Object bean)
    {
      this.bean = bean;
    }

    @Override
    public synchronized javax.ejb.Timer createIntervalTimer(long initialDuration, long intervalDuration, TimerConfig config)
    {
      final Timer timer = new Timer(this, config.getInfo(), intervalDuration);
      final Method timeout = find(bean.getClass(), Timeout.class);
      timer.future = scheduler.scheduleAtFixedRate(new Runnable() {
        public void run()
        {
          try
          {
            timeout.invoke(bean, timer);
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }
        }
      }, (long) (initialDuration * scale), Math.max(1, (long) (intervalDuration * scale)), TimeUnit.MILLISECONDS);
      timers.add(timer);
      return timer;
    }

    @Override
    public synchronized Collection<javax.ejb.Timer> getTimers()
    {
      return new ArrayList<javax.ejb.Timer>(timers);
    }

    synchronized void remove(Timer timer)
    {
      timers.remove(timer);
    }

    /** Fires the bean's timers now, as if their time had come. */
    public void fire() throws Exception
    {
      for (javax.ejb.Timer t : getTimers())
      {
        find(bean.getClass(), Timeout.class).invoke(bean, t);
      }
    }

    @Override
    public javax.ejb.Timer createTimer(long duration, Serializable info)
    {
      throw new UnsupportedOperationException();
    }

    @Override
    public javax.ejb.Timer createTimer(long initialDuration, long intervalDuration, Serializable info)
    {
      throw new UnsupportedOperationException();
    }

    @Override
    public javax.ejb.Timer createTimer(Date expiration, Serializable info)
    {
      throw new UnsupportedOperationException();
    }

    @Override
    public javax.ejb.Timer createTimer(Date initialExpiration, long intervalDuration, Serializable info)
    {
      throw new UnsupportedOperationException();
    }

    @Override
    public javax.ejb.Timer createSingleActionTimer(long duration, TimerConfig config)
    {
      throw new UnsupportedOperationException();
    }

    @Override
    public javax.ejb.Timer createSingleActionTimer(Date expiration, TimerConfig config)
    {
      throw new UnsupportedOperationException();
    }

    @Override
    public javax.ejb.Timer createIntervalTimer(Date initialExpiration, long intervalDuration, TimerConfig config)
    {
      throw new UnsupportedOperationException();
    }

    @Override
    public javax.ejb.Timer createCalendarTimer(ScheduleExpression schedule)
    {
      throw new UnsupportedOperationException();
    }

    @Override
    public javax.ejb.Timer createCalendarTimer(ScheduleExpression schedule, TimerConfig config)
    {
      throw new UnsupportedOperationException();
    }

    @Override
    public Collection<javax.ejb.Timer> getAllTimers()
    {
      return getTimers();
    }
  }

  /** An interval timer. */
  static class Timer implements javax.ejb.Timer
  {
    private final TimerService service;
    private final Serializable info;
    private final long interval;
    ScheduledFuture<?> future;

    Timer(TimerService service, Serializable info, long interval)
    {
      this.service = service;
      this.info = info;
      this.interval = interval;
    }

    @Override
    public void cancel()
    {
      if (future != null)
      {
        future.cancel(false);
      }
      service.remove(this);
    }

    @Override
    public long getTimeRemaining()
    {
      return future == null ? interval : (long) (future.getDelay(TimeUnit.MILLISECONDS) / scale);
    }

    @Override
    public Date getNextTimeout()
    {
      return new Date(System.currentTimeMillis() + getTimeRemaining());
    }

    @Override
    public Serializable getInfo()
    {
      return info;
    }

    @Override
    public ScheduleExpression getSchedule()
    {
      throw new IllegalStateException("not a calendar timer");
    }

    @Override
    public boolean isPersistent()
    {
      return false;
    }

    @Override
    public boolean isCalendarTimer()
    {
      return false;
    }

    @Override
    public TimerHandle getHandle()
    {
      throw new IllegalStateException("not a persistent timer");
    }
  }
}
