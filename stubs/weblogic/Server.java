/*
 * Stand-in of the application server that hosts the imaging services: at start it runs the
 * imaging application's automatic configuration (IpmSystemInit.autoConfigure), registers its
 * configuration bean IpmSystemConfig in the platform MBean server (CONFIG_MBEAN), deploys the imaging
 * agent beans the way the EJB container would (injects their timer service, calls their
 * post-construct and initialize methods, and calls their @Timeout method each time their timer
 * fires, and binds them in the naming service under their mapped names), offers the JMS queue
 * of filing jobs (jms/ipm/IpmConnectionFactory, jms/ipm/InputFilingQueue, an embedded ActiveMQ
 * broker) with the filing agent that takes them (FILING_AGENT), and serves the imaging web
 * services of imaging-ws/WEB-INF/sun-jaxws.xml through the JAX-WS servlet on a servlet container
 * (Jetty) at http://localhost:PORT/imaging/, and the imaging REST resources (oracle.imaging.rest)
 * on Jersey's servlet container at /imaging/rest/, each call run as its user's subject
 * (runAsUser), callers authenticated by HTTP basic against the users of
 * -Dweblogic.users=user/password,...
 * It also deploys the beans of the application extension framework (AXF_BEANS, their @EJB fields
 * and session context injected, the solution mediator's caller the HTTP or runAs user) and
 * publishes its web root http://localhost:PORT as the system property weblogic.webRoot; the
 * framework's pages are served at /imaging/faces/ (FacesPageServlet), through the servlet filters
 * of imaging-ws/WEB-INF/web.xml, its login page (/imaging/faces/Authentication/*) and the
 * framework's authentication servlet (/imaging/adfAuthentication) open to callers not logged in;
 * the business suite's invoice
 * lookup and validation beans of its coding page are the stand-in EbsServices.
 * Before the imaging system is configured it deploys the viewer cache (VIEWER_CACHE: the cache's
 * timer, manager and page renderer beans, bound also as MAPPED.NAME#INTERFACE), after it the cache's
 * fill message bean on its queue jms/viewer/FillViewerCacheQueue.
 * It deploys the web views' application at /wcc (webViews: wcc-web, its descriptor's filters and
 * its faces pages); a deployment that fails leaves that application unavailable and the server up.
 * With -Ddomain.home=DOMAIN it also deploys the web tier of the domain's content server
 * (DOMAIN/ucm/cs, at /cs) and refinery (DOMAIN/ucm/ibr, at /ibr) and its message beans
 * (MESSAGE_BEANS, on queues of the broker, which with -Djms.port=PORT also listens on loopback), and
 * binds the refinery's JMS names (jms/IBRConnectionFactory, jms/IBRResponseQueue: the content
 * server's response queue), which a refinery of its own process looks up through the naming client.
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

  /** The message beans of the content server's web tier, deployed with it. */
  public static final String[] MESSAGE_BEANS = {"calvonor.ibragent.IBRRequestMDB", "calvonor.ibragent.IBRResponseMDB"};

  /** The beans of the application extension framework, each deployed after those it uses. */
  public static final String[] AXF_BEANS = {
    "oracle.imaging.axf.service.AxfSessionManagerBean", "oracle.imaging.axf.service.AxfConfigurationServiceBean",
    "oracle.imaging.axf.service.AxfCommandSolutionBean", "oracle.imaging.axf.service.AxfSolutionMediatorBean"
  };

  /** The viewer cache's beans: its timer bean, its manager and its page renderer, deployed before the imaging system is configured. */
  public static final String[] VIEWER_CACHE = {
    "oracle.imaging.viewer.cache.CacheManagerTimerBean", "oracle.imaging.viewer.cache.manager.CacheManagerBean",
    "oracle.imaging.viewer.cache.manager.ImageManipulationBean"
  };

  /** The viewer cache's message bean, which renders the documents queued to its fill queue. */
  public static final String VIEWER_CACHE_FILL = "oracle.imaging.viewer.cache.FillCacheMDBBean";

  /** The filing agent, the message bean that files the jobs the input agent queues. */
  public static final String FILING_AGENT = "oracle.imaging.inputagent.FilingAgentBean";

  /** The name of the imaging system's configuration bean in the platform MBean server. */
  public static final String CONFIG_MBEAN = "oracle.imaging:type=IpmSystemConfig";

  private static final List<Object> beans = new ArrayList<Object>();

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
    for (String bean : VIEWER_CACHE)
    {
      deploy(Class.forName(bean).getDeclaredConstructor().newInstance());
    }
    Class.forName("oracle.imaging.init.IpmSystemInit").getMethod("autoConfigure").invoke(null);
    deployMessageBean(Class.forName(VIEWER_CACHE_FILL).getDeclaredConstructor().newInstance());
    deployMessageBean(Class.forName(FILING_AGENT).getDeclaredConstructor().newInstance());
    registerConfiguration();
    for (String agent : AGENTS)
    {
      deploy(Class.forName(agent).getDeclaredConstructor().newInstance());
      System.out.println("deployed " + agent);
    }
    org.eclipse.jetty.server.Server web = startWebServices(args.length > 0 ? Integer.parseInt(args[0]) : 7001);
    System.out.println("web services at " + web.getURI() + "/LoginService");
    web.join();
  }

  /** Registers the imaging system's configuration bean in the platform MBean server, where JMX reads and sets it. */
  public static void registerConfiguration() throws Exception
  {
    javax.management.ObjectName name = new javax.management.ObjectName(CONFIG_MBEAN);
    javax.management.MBeanServer server = java.lang.management.ManagementFactory.getPlatformMBeanServer();
    if (!server.isRegistered(name))
    {
      server.registerMBean(Class.forName("oracle.imaging.config.IpmSystemConfig").getDeclaredConstructor().newInstance(), name);
    }
  }

  /**
   * Serves the imaging web services on the port (0 for any free one) and returns the started
   * server; the framework's beans, which its solution mediator service uses, are deployed first.
   */
  public static org.eclipse.jetty.server.Server startWebServices(int port) throws Exception
  {
    synchronized (beans)
    {
      if (beans.stream().noneMatch(b -> b.getClass().getName().equals(AXF_BEANS[0])))
      {
        for (String bean : AXF_BEANS)
        {
          deploy(Class.forName(bean).getDeclaredConstructor().newInstance());
        }
        EbsServices.getConnection().close();
        EbsServices ebs = new EbsServices();
        bind("ejb.InvoiceLookupService#oracle.imaging.axf.servicemodules.apps.ebs11.service.InvoiceLookupService", ebs);
        bind("ejb.InvoiceValidationService#oracle.imaging.axf.servicemodules.apps.ebs11.service.InvoiceValidationService", ebs);
      }
    }
    org.eclipse.jetty.server.Server web = new org.eclipse.jetty.server.Server(
      new java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), port));
    org.eclipse.jetty.servlet.ServletContextHandler context = new org.eclipse.jetty.servlet.ServletContextHandler(
      org.eclipse.jetty.servlet.ServletContextHandler.SESSIONS | org.eclipse.jetty.servlet.ServletContextHandler.SECURITY);
    context.setContextPath("/imaging");
    context.setBaseResource(org.eclipse.jetty.util.resource.Resource.newResource(Server.class.getResource("/imaging-ws")));
    context.addEventListener(new com.sun.xml.ws.transport.http.servlet.WSServletContextListener());
    context.addServlet(com.sun.xml.ws.transport.http.servlet.WSServlet.class, "/*");
    context.addServlet(FacesPageServlet.class, "/faces/*");
    context.addServlet(oracle.adf.share.security.authentication.AuthenticationServlet.class, "/adfAuthentication");
    org.eclipse.jetty.servlet.ServletHolder rest = context.addServlet(org.glassfish.jersey.servlet.ServletContainer.class, "/rest/*");
    rest.setInitParameter("jersey.config.server.provider.packages", "oracle.imaging.rest");
    context.addFilter(new org.eclipse.jetty.servlet.FilterHolder(runAsUser()), "/rest/*",
      java.util.EnumSet.of(javax.servlet.DispatcherType.REQUEST));
    addFilters(context);
    // the naming service for clients of other processes (weblogic.jndi.WLInitialContextFactory)
    context.addServlet(NamingServlet.class, "/naming");
    // the domain's JMS queues (-Djms.queues=NAME,...), on the broker
    for (String queue : System.getProperty("jms.queues", "").split(","))
    {
      if (!queue.isBlank())
      {
        bind(queue.trim(), new org.apache.activemq.command.ActiveMQQueue(queue.trim()));
      }
    }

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
    for (String open : new String[] {"/faces/Authentication/*", "/adfAuthentication", "/naming"})
    {
      // the login page and the framework's authentication servlet take callers not yet logged in,
      // the naming service anonymous lookups
      org.eclipse.jetty.security.ConstraintMapping none = new org.eclipse.jetty.security.ConstraintMapping();
      none.setConstraint(new org.eclipse.jetty.util.security.Constraint());
      none.setPathSpec(open);
      security.addConstraintMapping(none);
    }

    web.setHandler(System.getProperty("domain.home") == null
      ? new org.eclipse.jetty.server.handler.ContextHandlerCollection(context, webViews(realm))
      : new org.eclipse.jetty.server.handler.ContextHandlerCollection(context, webViews(realm), webTier("cs", realm), webTier("ibr", realm)));
    web.start();
    if (System.getProperty("domain.home") != null)
    {
      for (String bean : MESSAGE_BEANS)
      {
        deployMessageBean(Class.forName(bean).getDeclaredConstructor().newInstance());
      }
      // the refinery's names of the domain's JMS resources: the broker's factory and the queue of the content server's responses
      bind("jms/IBRConnectionFactory", new javax.naming.InitialContext().lookup("jms/ipm/IpmConnectionFactory"));
      bind("jms/IBRResponseQueue", new org.apache.activemq.command.ActiveMQQueue("jms/cs/IBRResponseQueue"));
    }
    if (System.getProperty("jms.port") != null && brokerConnection == null)
    {
      // the broker also takes senders of other processes, on loopback; a connection keeps it up
      brokerConnection = ((javax.jms.ConnectionFactory) new javax.naming.InitialContext().lookup("jms/ipm/IpmConnectionFactory")).createConnection();
      org.apache.activemq.broker.BrokerService broker = org.apache.activemq.broker.BrokerRegistry.getInstance().lookup("imaging");
      broker.startTransportConnector(broker.addConnector(brokerAddress()));
    }
    System.setProperty("weblogic.webRoot", "http://localhost:" + web.getURI().getPort());
    return web;
  }

  /** The servlet filters and servlets of imaging-ws/WEB-INF/web.xml, each on the URL patterns of its mappings. */
  static void addFilters(org.eclipse.jetty.servlet.ServletContextHandler context) throws Exception
  {
    org.w3c.dom.Document descriptor = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
      .parse(Server.class.getResourceAsStream("/imaging-ws/WEB-INF/web.xml"));
    java.util.Map<String, String> classes = new java.util.HashMap<String, String>();
    org.w3c.dom.NodeList filters = descriptor.getElementsByTagName("filter");
    for (int i = 0; i < filters.getLength(); i++)
    {
      org.w3c.dom.Element filter = (org.w3c.dom.Element) filters.item(i);
      classes.put(filter.getElementsByTagName("filter-name").item(0).getTextContent().trim(),
        filter.getElementsByTagName("filter-class").item(0).getTextContent().trim());
    }
    org.w3c.dom.NodeList mappings = descriptor.getElementsByTagName("filter-mapping");
    for (int i = 0; i < mappings.getLength(); i++)
    {
      org.w3c.dom.Element mapping = (org.w3c.dom.Element) mappings.item(i);
      String name = mapping.getElementsByTagName("filter-name").item(0).getTextContent().trim();
      org.eclipse.jetty.servlet.FilterHolder holder = new org.eclipse.jetty.servlet.FilterHolder(
        Class.forName(classes.get(name)).asSubclass(javax.servlet.Filter.class));
      holder.setName(name);
      context.addFilter(holder, mapping.getElementsByTagName("url-pattern").item(0).getTextContent().trim(),
        java.util.EnumSet.of(javax.servlet.DispatcherType.REQUEST));
    }
    // and its servlets, each on the URL patterns of its mappings
    org.w3c.dom.NodeList servlets = descriptor.getElementsByTagName("servlet");
    for (int i = 0; i < servlets.getLength(); i++)
    {
      org.w3c.dom.Element servlet = (org.w3c.dom.Element) servlets.item(i);
      classes.put(servlet.getElementsByTagName("servlet-name").item(0).getTextContent().trim(),
        servlet.getElementsByTagName("servlet-class").item(0).getTextContent().trim());
    }
    mappings = descriptor.getElementsByTagName("servlet-mapping");
    for (int i = 0; i < mappings.getLength(); i++)
    {
      org.w3c.dom.Element mapping = (org.w3c.dom.Element) mappings.item(i);
      String name = mapping.getElementsByTagName("servlet-name").item(0).getTextContent().trim();
      // the servlet made as the container makes it: the beans deployed before it in its @EJB fields
      javax.servlet.Servlet instance = Class.forName(classes.get(name)).asSubclass(javax.servlet.Servlet.class)
        .getDeclaredConstructor().newInstance();
      for (Field f : instance.getClass().getDeclaredFields())
      {
        if (f.isAnnotationPresent(javax.ejb.EJB.class))
        {
          injectBean(instance, f);
        }
      }
      org.eclipse.jetty.servlet.ServletHolder holder = new org.eclipse.jetty.servlet.ServletHolder(name, instance);
      context.addServlet(holder, mapping.getElementsByTagName("url-pattern").item(0).getTextContent().trim());
    }
  }

  /** Sets the @EJB field to the deployed bean of its type. */
  private static void injectBean(Object target, Field f) throws IllegalAccessException
  {
    f.setAccessible(true);
    for (Object deployed : beans)
    {
      if (f.getType().isInstance(deployed))
      {
        f.set(target, deployed);
      }
    }
  }

  /**
   * Deploys a bean: injects a timer service, the beans deployed before it into its @EJB fields and a
   * session context, calls @PostConstruct, then its initialize method, and binds it under its mapped
   * name.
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
        else if (f.isAnnotationPresent(javax.ejb.EJB.class))
        {
          injectBean(bean, f);
        }
        else if (f.getType() == javax.ejb.SessionContext.class)
        {
          f.setAccessible(true);
          f.set(bean, java.lang.reflect.Proxy.newProxyInstance(Server.class.getClassLoader(),
            new Class<?>[] { javax.ejb.SessionContext.class }, (proxy, method, args) -> {
              if (!method.getName().equals("getCallerPrincipal"))
              {
                throw new IllegalStateException(method.getName() + " is not offered");
              }
              return getCallerPrincipal();
            }));
        }
      }
    }
    beans.add(bean);
    for (Method m : bean.getClass().getMethods())
    {
      if (m.isAnnotationPresent(PostConstruct.class))
      {
        m.invoke(bean);
      }
    }
    for (Method m : bean.getClass().getMethods())
    {
      if (m.getName().equals("initialize") && m.getParameterCount() == 0)
      {
        m.invoke(bean);
      }
    }
    javax.ejb.Stateless stateless = bean.getClass().getAnnotation(javax.ejb.Stateless.class);
    if (stateless != null && !stateless.mappedName().isEmpty())
    {
      bind(stateless.mappedName(), bean);
      // and as MAPPED.NAME#INTERFACE, the global name its business interfaces are looked up by
      for (Class<?> i : bean.getClass().getInterfaces())
      {
        bind(stateless.mappedName().replace('/', '.') + "#" + i.getName(), bean);
      }
    }
    return timers;
  }

  /** The caller of a bean: the user of the thread's runAs, else the user of its HTTP request, else null. */
  static java.security.Principal getCallerPrincipal()
  {
    javax.security.auth.Subject subject = weblogic.security.Security.getCurrentSubject();
    if (subject != null && !subject.getPrincipals().isEmpty())
    {
      return subject.getPrincipals().iterator().next();
    }
    org.eclipse.jetty.server.HttpConnection connection = org.eclipse.jetty.server.HttpConnection.getCurrentConnection();
    return connection == null ? null : connection.getHttpChannel().getRequest().getUserPrincipal();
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
      return createIntervalTimer(initialDuration, intervalDuration, new TimerConfig(info, false));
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

  /**
   * The web views' application (wcc-web, at /wcc): the servlet filters its descriptor declares
   * (WEB-INF/web.xml) and its faces pages (/wcc/faces/NAME.jspx, FacesPageServlet over its
   * WEB-INF/faces-config.xml); callers are authenticated by HTTP basic where they give credentials.
   */
  static org.eclipse.jetty.webapp.WebAppContext webViews(org.eclipse.jetty.security.LoginService realm) throws Exception
  {
    org.eclipse.jetty.webapp.WebAppContext app = new org.eclipse.jetty.webapp.WebAppContext();
    app.setContextPath("/wcc");
    app.setBaseResource(org.eclipse.jetty.util.resource.Resource.newResource(Server.class.getResource("/wcc-web")));
    app.setParentLoaderPriority(true);
    app.addServlet(FacesPageServlet.class, "/faces/*");
    app.getSecurityHandler().setLoginService(realm);
    app.getSecurityHandler().setAuthenticator(new org.eclipse.jetty.security.authentication.BasicAuthenticator());
    return app;
  }

  /**
   * The web tier of the domain's content server (cs) or refinery (ibr), from its descriptor
   * (NAME-web/WEB-INF/web.xml): the application has its own copy of the web tier's classes
   * (calvonor), callers are authenticated by HTTP basic where they give credentials, and a request
   * of an authenticated user runs as its subject (the user's principal). The server core's class
   * path (IdcServerServletClassPath) is that of these classes.
   */
  static org.eclipse.jetty.webapp.WebAppContext webTier(String name, org.eclipse.jetty.security.LoginService realm)
    throws Exception
  {
    java.net.URL classes = Server.class.getProtectionDomain().getCodeSource().getLocation();
    org.eclipse.jetty.webapp.WebAppContext app = new org.eclipse.jetty.webapp.WebAppContext();
    app.setContextPath("/" + name);
    app.setBaseResource(org.eclipse.jetty.util.resource.Resource.newResource(Server.class.getResource("/" + name + "-web")));
    app.setClassLoader(new java.net.URLClassLoader(new java.net.URL[] {classes}, Server.class.getClassLoader())
    {
      @Override
      protected Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException
      {
        synchronized (getClassLoadingLock(className))
        {
          Class<?> c = findLoadedClass(className);
          if (c == null && className.startsWith("calvonor."))
          {
            c = findClass(className);
          }
          return (c != null) ? c : super.loadClass(className, resolve);
        }
      }
    });
    app.setInitParameter("IdcServerServletClassPath", new java.io.File(classes.toURI()).getPath());
    app.getSecurityHandler().setLoginService(realm);
    app.getSecurityHandler().setAuthenticator(new org.eclipse.jetty.security.authentication.BasicAuthenticator());
    app.addFilter(new org.eclipse.jetty.servlet.FilterHolder(runAsUser()), "/*", java.util.EnumSet.of(javax.servlet.DispatcherType.REQUEST));
    return app;
  }

  /**
   * Deploys a message bean as the EJB container would: its @PostConstruct method is called, its
   * queue (the bean's mapped name) is bound in the naming service on the server's broker, and each
   * message of it is handed to the bean's onMessage.
   */
  public static void deployMessageBean(Object bean) throws Exception
  {
    for (Method m : bean.getClass().getMethods())
    {
      if (m.isAnnotationPresent(PostConstruct.class))
      {
        m.invoke(bean);
      }
    }
    String queueName = bean.getClass().getAnnotation(javax.ejb.MessageDriven.class).mappedName();
    javax.jms.Queue queue = new org.apache.activemq.command.ActiveMQQueue(queueName);
    bind(queueName, queue);
    javax.jms.ConnectionFactory factory =
      (javax.jms.ConnectionFactory) new javax.naming.InitialContext().lookup("jms/ipm/IpmConnectionFactory");
    javax.jms.Connection connection = factory.createConnection();
    Method onMessage = bean.getClass().getMethod("onMessage", javax.jms.Message.class);
    connection.createSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE).createConsumer(queue).setMessageListener(message -> {
      try
      {
        onMessage.invoke(bean, message);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    });
    connection.start();
    beans.add(bean);
  }

  static javax.jms.Connection brokerConnection;

  /** The broker's address on loopback (-Djms.port). */
  static String brokerAddress()
  {
    return "tcp://" + java.net.InetAddress.getLoopbackAddress().getHostAddress() + ":" + System.getProperty("jms.port");
  }

  /**
   * The naming service to other processes: GET ?name=NAME answers "queue PHYSICAL" for a JMS queue,
   * "factory ADDRESS" for a connection factory while the broker listens on loopback, else 404.
   */
  public static class NamingServlet extends javax.servlet.http.HttpServlet
  {
    @Override
    protected void doGet(javax.servlet.http.HttpServletRequest request, javax.servlet.http.HttpServletResponse response)
      throws java.io.IOException
    {
      Object bound;
      try
      {
        bound = new javax.naming.InitialContext().lookup(request.getParameter("name"));
      }
      catch (javax.naming.NamingException e)
      {
        bound = null;
      }
      String answer = null;
      try
      {
        answer = (bound instanceof javax.jms.Queue) ? "queue " + ((javax.jms.Queue) bound).getQueueName()
          : (bound instanceof javax.jms.ConnectionFactory && brokerConnection != null) ? "factory " + brokerAddress() : null;
      }
      catch (javax.jms.JMSException e)
      {
        answer = null;
      }
      if (answer == null)
      {
        response.sendError(404);
        return;
      }
      response.setContentType("text/plain");
      response.getWriter().write(answer);
    }
  }

  /**
   * A servlet filter that runs each request of an authenticated user as that user's subject (Subject.doAs);
   * a request whose basic credentials are wrong is answered 401.
   */
  static javax.servlet.Filter runAsUser()
  {
    return new javax.servlet.Filter()
    {
      public void init(javax.servlet.FilterConfig config)
      {
      }

      public void doFilter(javax.servlet.ServletRequest request, javax.servlet.ServletResponse response,
        javax.servlet.FilterChain chain) throws java.io.IOException, javax.servlet.ServletException
      {
        java.security.Principal user = ((javax.servlet.http.HttpServletRequest) request).getUserPrincipal();
        String auth = ((javax.servlet.http.HttpServletRequest) request).getHeader("Authorization");
        if (user == null && auth != null && auth.regionMatches(true, 0, "Basic ", 0, 6))
        {
          // basic credentials that are wrong are refused, not taken as no sign-in
          ((javax.servlet.http.HttpServletResponse) response).setHeader("WWW-Authenticate", "Basic realm=\"imaging\"");
          ((javax.servlet.http.HttpServletResponse) response).sendError(401);
          return;
        }
        if (user == null)
        {
          chain.doFilter(request, response);
          return;
        }
        javax.security.auth.Subject subject = new javax.security.auth.Subject();
        subject.getPrincipals().add(new weblogic.security.principal.WLSUserImpl(user.getName()));
        try
        {
          javax.security.auth.Subject.doAs(subject, (java.security.PrivilegedExceptionAction<Void>) () -> {
            chain.doFilter(request, response);
            return null;
          });
        }
        catch (java.security.PrivilegedActionException e)
        {
          if (e.getException() instanceof java.io.IOException)
          {
            throw (java.io.IOException) e.getException();
          }
          throw new javax.servlet.ServletException(e.getException());
        }
      }

      public void destroy()
      {
      }
    };
  }
}
