/*
 * Stand-in of the host server core: one running service request. Its actions run in order: a
 * code action calls the method of that name on the service or on one of its handlers, a select
 * action puts a query's rows into the binder, an execute action runs a query.
 */
package zendatra.server;

import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import zendatra.common.ExecutionContextAdaptor;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.shared.ComponentClassFactory;
import zendatra.shared.PluginFilters;
import zendatra.shared.UserData;

public class Service extends ExecutionContextAdaptor
{
  public DataBinder m_binder;
  public Workspace m_workspace;
  public UserData m_userData;
  public ServiceData m_serviceData;
  public Action m_currentAction;
  protected OutputStream m_output;
  protected List<ServiceHandler> m_handlers = new ArrayList<>();
  protected Map<String, Boolean> m_conditionVars = new HashMap<>();

  public void init(Workspace ws, OutputStream output, DataBinder binder, ServiceData serviceData)
  {
    m_workspace = ws;
    m_output = output;
    m_binder = binder;
    m_serviceData = (serviceData == null) ? new ServiceData() : serviceData;
    if (serviceData == null)
    {
      // a context outside a registered service has a service of no name
      m_serviceData.m_name = "";
    }
    setCachedObject("DataBinder", binder);
    setCachedObject("Workspace", ws);
    setCachedObject("Service", this);
    setCachedObject("ConditionVariables", new java.util.Properties());
    // the user's locale: the one UserLocale names, else the system's
    String locale = (binder == null) ? null : binder.getAllowMissing("UserLocale");
    setCachedObject("UserLocale", (locale == null) ? zendatra.common.LocaleResources.getSystemLocale()
      : zendatra.common.LocaleResources.getLocale(locale));
  }

  public void createHandlersForService() throws ServiceException, DataException
  {
    m_handlers.clear();
    for (String className : m_serviceData.m_handlers)
    {
      m_handlers.add((ServiceHandler) ComponentClassFactory.createClassInstance(className, className,
        "!csHandlerClassError," + className));
    }
  }

  /** Creates and initializes the service's handlers, unless they are already there. */
  public void initDelegatedObjects() throws ServiceException, DataException
  {
    if (m_handlers.isEmpty() && !m_serviceData.m_handlers.isEmpty())
    {
      createHandlersForService();
      initHandlers();
    }
    // the request's page merger, cached as PageMerger
    getPageMerger();
  }

  public void initHandlers() throws ServiceException, DataException
  {
    for (ServiceHandler handler : new ArrayList<>(m_handlers))
    {
      handler.init(this);
    }
  }

  /** Fires the preActions filters, which see the request binder before the actions run. */
  public void preActions() throws ServiceException
  {
    try
    {
      executeFilter("preActions");
    }
    catch (DataException e)
    {
      throw new ServiceException(e, e.getMessage());
    }
  }

  /** Applies the personalization topic edits the actions queued, then fires the postActions filters. */
  public void postActions() throws ServiceException, DataException
  {
    UserProfileUtils.applyTopicEdits(this);
    executeFilter("postActions");
  }

  public void doActions() throws ServiceException, DataException
  {
    // each action works on the request's binder, whatever binder an earlier action left its
    // handler; the handlers' binders are given back when the actions end (a sub-request's run)
    java.util.Map<ServiceHandler, DataBinder> binders = new java.util.HashMap<>();
    for (ServiceHandler handler : m_handlers)
    {
      binders.put(handler, handler.m_binder);
    }
    try
    {
      for (Action action : m_serviceData.m_actionList)
      {
        m_currentAction = action;
        for (ServiceHandler handler : m_handlers)
        {
          handler.m_currentAction = action;
          handler.m_binder = m_binder;
        }
        doAction(action);
      }
    }
    finally
    {
      binders.forEach((handler, binder) -> handler.m_binder = binder);
    }
  }

  protected void doAction(Action action) throws ServiceException, DataException
  {
    switch (action.m_type)
    {
      case Action.SELECT_TYPE:
      case Action.QUERY_TYPE:
        ResultSet rset = m_workspace.createResultSet(action.m_function, m_binder);
        if (action.m_rsName != null && action.m_rsName.length() > 0)
        {
          m_binder.addResultSet(action.m_rsName, rset);
        }
        break;
      case Action.EXECUTE_TYPE:
        m_workspace.execute(action.m_function, m_binder);
        break;
      case Action.SUBSERVICE_TYPE:
        executeService(action.m_function);
        break;
      default:
        doCode(action.m_function);
    }
  }

  /** Calls the named no-argument method on this service, else on the first handler that has it. */
  public void doCode(String function) throws ServiceException, DataException
  {
    List<Object> targets = new ArrayList<>();
    targets.add(this);
    targets.addAll(m_handlers);
    for (Object target : targets)
    {
      Method m;
      try
      {
        m = target.getClass().getMethod(function);
      }
      catch (NoSuchMethodException e)
      {
        continue;
      }
      try
      {
        m.invoke(target);
        return;
      }
      catch (InvocationTargetException e)
      {
        Throwable t = e.getCause();
        if (t instanceof ServiceException)
        {
          throw (ServiceException) t;
        }
        if (t instanceof DataException)
        {
          throw (DataException) t;
        }
        throw new ServiceException(t, "!csServiceMethodError," + function);
      }
      catch (IllegalAccessException e)
      {
        throw new ServiceException(e, "!csServiceMethodError," + function);
      }
    }
    throw new ServiceException("!csUnableToFindMethod," + function);
  }

  /** The server's own action: the subjects the current action names (its parameters: metadata, ...) are loaded again. */
  public void refreshCache() throws DataException, ServiceException
  {
    for (int i = 0; m_currentAction != null && i < m_currentAction.m_params.size(); i++)
    {
      SubjectManager.forceRefresh(m_currentAction.m_params.get(i));
    }
  }

  /** Puts the current row of each result set the current action names (its parameters) into the local data. */
  public void mapNamedResultSetValues() throws DataException
  {
    for (int i = 0; m_currentAction != null && i < m_currentAction.m_params.size(); i++)
    {
      ResultSet rset = m_binder.getResultSet(m_currentAction.m_params.get(i));
      for (int f = 0; rset != null && rset.isRowPresent() && f < rset.getNumFields(); f++)
      {
        m_binder.putLocal(rset.getFieldName(f), rset.getStringValue(f));
      }
    }
  }

  /** Fires the filters of the event; whether each of them let the request go on. */
  public boolean executeFilter(String event) throws ServiceException, DataException
  {
    return PluginFilters.filter(event, m_workspace, m_binder, this) == zendatra.shared.FilterImplementor.CONTINUE;
  }

  /** The condition flags are also cached as "ConditionVariables" (name to "1" or "0"), which a copy of the service takes over. */
  public boolean isConditionVarTrue(String name)
  {
    Object vars = getCachedObject("ConditionVariables");
    if (vars instanceof java.util.Properties && ((java.util.Properties) vars).containsKey(name))
    {
      return "1".equals(((java.util.Properties) vars).getProperty(name));
    }
    return m_conditionVars.getOrDefault(name, false);
  }

  public void setConditionVar(String name, boolean value)
  {
    m_conditionVars.put(name, value);
    Object vars = getCachedObject("ConditionVariables");
    if (vars instanceof java.util.Properties)
    {
      ((java.util.Properties) vars).put(name, value ? "1" : "0");
    }
  }

  public DataBinder getBinder()
  {
    return m_binder;
  }

  public Workspace getWorkspace()
  {
    return m_workspace;
  }

  public OutputStream getOutput()
  {
    return m_output;
  }

  public ServiceData getServiceData()
  {
    return m_serviceData;
  }

  /** The name of the request's user: its user data's, else the binder's dUser. */
  public String determineUser()
  {
    UserData user = getUserData();
    return user != null ? user.m_name : m_binder.getLocal("dUser");
  }

  public UserData getUserData()
  {
    return m_userData;
  }

  public void setUserData(UserData user)
  {
    m_userData = user;
    setCachedObject("UserData", user);
    setCachedObject("TargetUserData", user);
    // a request of a user of the admin role has the condition IsAdmin
    setConditionVar("IsAdmin", user != null && zendatra.shared.SecurityUtils.isUserOfRole(user, "admin"));
  }

  public void createServiceException(Throwable t, String msg) throws ServiceException
  {
    throw new ServiceException(t, msg);
  }

  /** Whether the request's user agent (HTTP_USER_AGENT) names that operating system. */
  public boolean isClientOS(String os)
  {
    String agent = m_binder.getEnvironmentValue("HTTP_USER_AGENT");
    return agent != null && agent.toLowerCase().contains(os.toLowerCase());
  }

  protected PageMerger m_pageMerger;

  /** The page merger of the request, made on its binder the first time it is asked for. */
  /** The service's page merger is there for whoever asks for it, made at first use. */
  @Override
  public Object getCachedObject(String name)
  {
    return "PageMerger".equals(name) ? getPageMerger() : super.getCachedObject(name);
  }

  public PageMerger getPageMerger()
  {
    if (m_pageMerger == null && m_binder != null)
    {
      m_pageMerger = new PageMerger(m_binder, this);
      setCachedObject("PageMerger", m_pageMerger);
    }
    return m_pageMerger;
  }

  /**
   * The remote credentials check of the user userName: with authenticateUser=true it is
   * authenticated (isAuthenticated=1) when the server knows the user (sysadmin or a Users row; the
   * host keeps no passwords), and with getUserInfo=true its roles and
   * accounts (roles, accounts), as the alterUserCredentials filters leave them, are answered.
   */
  public void remoteCredentialsCheck() throws DataException, ServiceException
  {
    String name = m_binder.getLocal("userName");
    zendatra.shared.UserData user = (name == null) ? null : UserStorage.getUserData(name);
    boolean known = user != null && (name.equals("sysadmin") || user.getProperty("dUserAuthType") != null);
    if (zendatra.common.StringUtils.convertToBool(m_binder.getLocal("authenticateUser"), false))
    {
      m_binder.putLocal("isAuthenticated", known ? "1" : "0");
    }
    if (known && zendatra.common.StringUtils.convertToBool(m_binder.getLocal("getUserInfo"), false))
    {
      // its credentials as the alterUserCredentials filters alter them (a credentials map)
      Object target = getCachedObject("TargetUserData");
      setCachedObject("TargetUserData", user);
      executeFilter("alterUserCredentials");
      setCachedObject("TargetUserData", target);
      m_binder.putLocal("roles", zendatra.shared.SecurityUtils.getRolePackagedList(user));
      m_binder.putLocal("accounts", zendatra.shared.SecurityUtils.getAccountPackagedList(user));
    }
  }

  /**
   * The user's privilege on the request's document: the rights of the user's roles on its
   * security group (dSecurityGroup), annotation rights included.
   */
  public int getPrivilege() throws DataException, ServiceException
  {
    String group = m_binder.getAllowMissing("dSecurityGroup");
    return (group == null) ? 0 : zendatra.shared.SecurityUtils.determineGroupPrivilege(m_userData, group);
  }

  /** Takes the parent service's user and cached objects (a sub-request of it). */
  public void copyShallow(Service parent)
  {
    setUserData(parent.getUserData());
    m_cachedData.putAll(parent.m_cachedData);
  }

  /** Reports the error to the server's log. */
  public void logError(Exception e, String msg)
  {
    zendatra.common.Report.error(null, msg, e);
  }

  /** The page template of that name merged with the request's binder; an empty page when there is none. */
  public String createMergedPage(String page) throws ServiceException
  {
    try
    {
      return getPageMerger().evaluateResourceInclude(page);
    }
    catch (java.io.IOException e)
    {
      throw new ServiceException("!csPageMergerError," + page, e);
    }
  }

  /** The context the service runs in; conversions it starts take it as their parent. */
  public zendatra.common.ExecutionContext m_parentCxt = this;
  /** Sends the response: the binder, or a file stream. */
  public ServiceHttpImplementor m_httpImplementor = new ServiceHttpImplementor();

  /** Sends the response when the actions are done; the plain response is the binder. */
  public void doResponse(boolean isError, ServiceException err) throws ServiceException
  {
    // the page the actions left as the response template is merged into the response's page
    Object page = getCachedObject("ParsedResponseTemplate");
    if (!isError && m_htmlPageBytes == null && page instanceof zendatra.common.DynamicHtml)
    {
      try
      {
        m_htmlPageBytes = getPageMerger().executeDynamicHtml((zendatra.common.DynamicHtml) page)
          .getBytes(java.nio.charset.StandardCharsets.UTF_8);
      }
      catch (java.io.IOException e)
      {
        throw new ServiceException(e, "!csPageMergerError");
      }
    }
    sendDataBinder(isError);
  }

  /** The binder is the response as it stands: the host prints it. */
  public void sendDataBinder(boolean isError) throws ServiceException
  {
  }

  /**
   * Code action setConditionVars: each parameter NAME=value of the current action sets that
   * condition flag of the service (value 1 or true sets it).
   */
  public void setConditionVars() throws ServiceException
  {
    for (int i = 0; m_currentAction != null && i < m_currentAction.getNumParams(); i++)
    {
      String param = m_currentAction.getParamAt(i);
      int eq = param.indexOf('=');
      setConditionVar(eq < 0 ? param : param.substring(0, eq),
        eq < 0 || zendatra.common.StringUtils.convertToBool(param.substring(eq + 1), false));
    }
  }

  /** Runs the request's steps: handlers, actions in order and the topic edits. */
  public void doRequest() throws ServiceException, DataException
  {
    if (m_handlers.isEmpty())
    {
      createHandlersForService();
    }
    initHandlers();
    preActions();
    doActions();
    postActions();
  }

  /** Calls the code method with the given action parameters in place of the current action's. */
  public void doCodeWithActionParameters(String function, java.util.Vector params)
    throws ServiceException, DataException
  {
    Action saved = m_currentAction;
    Action action = new Action();
    action.m_function = function;
    action.m_params.addAll(params);
    m_currentAction = action;
    for (ServiceHandler handler : m_handlers)
    {
      handler.m_currentAction = action;
    }
    try
    {
      doCode(function);
    }
    finally
    {
      m_currentAction = saved;
      for (ServiceHandler handler : m_handlers)
      {
        handler.m_currentAction = saved;
      }
    }
  }

  /** Calls the named method on the first handler other than the one given that has it. */
  public void doCodeEx(String function, ServiceHandler exclude) throws ServiceException, DataException
  {
    // a handler's code may add handlers (getHandler) while it runs
    for (ServiceHandler handler : new ArrayList<>(m_handlers))
    {
      if (handler == exclude)
      {
        continue;
      }
      try
      {
        handler.getClass().getMethod(function).invoke(handler);
        return;
      }
      catch (NoSuchMethodException e)
      {
        continue;
      }
      catch (java.lang.reflect.InvocationTargetException e)
      {
        if (e.getTargetException() instanceof ServiceException)
        {
          throw (ServiceException) e.getTargetException();
        }
        if (e.getTargetException() instanceof DataException)
        {
          throw (DataException) e.getTargetException();
        }
        throw new ServiceException(e.getTargetException(), "!csServiceMethodError," + function);
      }
      catch (IllegalAccessException e)
      {
        throw new ServiceException(e, "!csServiceMethodError," + function);
      }
    }
    throw new ServiceException("!csUnableToFindMethod," + function);
  }

  /** Admin rights (a role with privilege 15, the admin role) are required. */
  public void checkSubAdmin() throws ServiceException
  {
    if (!zendatra.shared.SecurityUtils.isUserOfRole(m_userData, "admin"))
    {
      throw new ServiceException(-20, "!csSubAdminRequired");
    }
  }

  /**
   * A request of the anonymous user is refused: the user must sign in; false: no prompt was set. A
   * service the server's own code runs with no user runs as the system's user.
   */
  public boolean setPromptForLoginIfAnonymous() throws ServiceException
  {
    if (m_userData == null)
    {
      try
      {
        setUserData(zendatra.host.Host.getUser((String) null));
      }
      catch (zendatra.data.DataException e)
      {
        throw new ServiceException(e, "!csLoginRequired");
      }
    }
    if (m_userData.m_name.equals("anonymous"))
    {
      throw new ServiceException(-20, "!csLoginRequired");
    }
    return false;
  }

  /** Any signed-in user may run a service here. */
  public void globalSecurityCheck() throws ServiceException
  {
    setPromptForLoginIfAnonymous();
    // the request's binder names the user it runs as
    if (m_binder.getLocal("dUser") == null && getUserData() != null)
    {
      m_binder.putLocal("dUser", getUserData().m_name);
    }
  }

  /** There is no HTTP response here to send: the flags are kept for the caller. */
  public boolean m_sendHeaders = true;
  public boolean m_sendData = true;

  public void setSendFlags(boolean sendHeaders, boolean sendData)
  {
    m_sendHeaders = sendHeaders;
    m_sendData = sendData;
  }

  /** Subjects (cached server data) need no notice here: nothing is cached across requests. */
  public void updateSubjectInformation(boolean isAll)
  {
  }

  /** Code action prepareTopicEdits: the request's topic strings are queued as edits when they are applied (updateTopicInformation). */
  public void prepareTopicEdits()
  {
  }

  /** Applies the personalization topic edits the request queued. */
  public void updateTopicInformation(DataBinder binder) throws ServiceException
  {
    UserProfileUtils.applyTopicEdits(this);
  }

  public void cleanUp(boolean isError)
  {
    m_handlers.clear();
  }

  public void clear()
  {
    m_handlers.clear();
    m_conditionVars.clear();
    setCachedObject("ConditionVariables", new java.util.Properties());
  }

  public void createServiceException(zendatra.util.IdcMessage msg) throws ServiceException
  {
    throw new ServiceException(null, msg);
  }

  public ServiceException buildServiceException(Throwable t, String msg, int errorCode)
  {
    ServiceException e = new ServiceException(t, msg);
    e.m_errorCode = errorCode;
    return e;
  }

  public void createServiceExceptionEx(Throwable t, String msg, int errorCode) throws ServiceException
  {
    throw buildServiceException(t, msg, errorCode);
  }

  public Action getCurrentAction()
  {
    return m_currentAction;
  }

  public void setBinder(DataBinder binder)
  {
    m_binder = binder;
    setCachedObject("DataBinder", binder);
    for (ServiceHandler handler : m_handlers)
    {
      handler.m_binder = binder;
    }
  }

  /** Runs the actions of another service in this request, on the same binder and user. */
  public void executeService(String name) throws ServiceException, DataException
  {
    ServiceData data = ServiceManager.getService(name);
    if (data == null)
    {
      throw new ServiceException("!csNoServiceDefined," + name);
    }
    Service sub = (Service) ComponentClassFactory.createClassInstance(data.m_classID, data.m_classID,
      "!csServiceClassError," + data.m_classID);
    sub.init(m_workspace, m_output, m_binder, data);
    sub.setUserData(m_userData);
    sub.m_cachedData.putAll(m_cachedData);
    sub.m_conditionVars.putAll(m_conditionVars);
    sub.setCachedObject("Service", sub);
    sub.createHandlersForService();
    sub.initDelegatedObjects();
    sub.initHandlers();
    sub.preActions();
    sub.doActions();
    sub.postActions();
    // the page the sub-request answers is the caller's to merge
    Object page = sub.getCachedObject("ParsedResponseTemplate");
    if (page != null)
    {
      setCachedObject("ParsedResponseTemplate", page);
    }
  }

  public void executeServiceSimple(String name) throws ServiceException, DataException
  {
    executeService(name);
  }

  /** Runs the request as the system, without the user's security checks. */
  public void doUnsecuredRequestInternal() throws ServiceException, DataException
  {
    doRequestInternal();
  }

  /** Runs the request without sending a response. */
  public void doRequestInternal() throws ServiceException, DataException
  {
    doRequest();
  }

  /**
   * Puts the rows of the binder's dataSource into the result set resultName: the SQL the shared
   * DataSources table gives it, with the binder's whereClause and orderClause, at most MaxQueryRows
   * rows; else the named query.
   */
  public void createResultSetSQL() throws ServiceException, DataException
  {
    String dataSource = m_binder.get("dataSource");
    String name = m_binder.getAllowMissing("resultName");
    // the filters of the query may still change the data source and its clauses
    executeFilter("createResultSetSQL");
    dataSource = m_binder.get("dataSource");
    String[][] sql = DataUtils.lookupSQL(dataSource);
    ResultSet rset;
    if (sql == null)
    {
      rset = m_workspace.createResultSet(dataSource, m_binder);
    }
    else
    {
      String where = m_binder.getLocal("whereClause");
      String order = m_binder.getLocal("orderClause");
      int max = zendatra.common.NumberUtils.parseInteger(m_binder.getLocal("MaxQueryRows"), 0);
      // the where clause may name the data source's tables (Revisions.dID): it joins a plain query's own clause
      String query = sql[0][0];
      boolean plain = !query.toUpperCase().matches("(?s).*\\b(ORDER BY|GROUP BY|UNION)\\b.*");
      String select = plain ? query : "SELECT * FROM (" + query + ") ds";
      rset = m_workspace.createResultSetSQL(select
        + ((where == null || where.isEmpty()) ? "" : (plain && query.toUpperCase().contains(" WHERE ") ? " AND (" + where + ")" : " WHERE " + where)) + ((order == null || order.isEmpty()) ? "" : " " + order)
        + ((max > 0) ? " LIMIT " + max : ""));
    }
    m_binder.addResultSet(name == null ? dataSource : name, rset);
  }

  public ResultSet createPersistResultSetFromDataSource(Workspace ws, String dataSource) throws DataException
  {
    return ws.createResultSet(dataSource, m_binder);
  }

  protected SecurityImplementor m_securityImpl = new SecurityImplementor();

  public SecurityImplementor getSecurityImplementor()
  {
    return m_securityImpl;
  }

  /** The clause that keeps the documents whose groups the user holds the privilege on. */
  public String determineDocumentWhereClause(zendatra.shared.UserData user, int priv, boolean isVerity)
    throws DataException, ServiceException
  {
    return m_securityImpl.determineDocumentWhereClause(user, this, m_binder, priv, isVerity);
  }

  /** Whether the user holds the privilege on the document's security group. */
  public boolean checkAccess(DataBinder binder, ResultSet rset, int priv) throws ServiceException, DataException
  {
    return m_securityImpl.checkAccess(this, binder, rset, priv);
  }

  /** The action: the user must hold the service's access level on the document the binder describes. */
  public void checkSecurity() throws ServiceException, DataException
  {
    if (!checkAccess(m_binder, m_serviceData.m_accessLevel))
    {
      throw new ServiceException(-20, "!csUserInsufficientAccess," + (m_userData == null ? "" : m_userData.m_name));
    }
  }

  /**
   * The user must hold the service's access level on the document's security group, unless the
   * filters of checkExtendedSecurityModelDocAccess, seeing the document (securityProfileData,
   * securityProfileResultSet), decide (securityResult).
   */
  public void checkSecurity(ResultSet rset) throws ServiceException, DataException
  {
    Object result = checkExtendedSecurityModelDocAccess(rset);
    if ((result instanceof Boolean) ? !(Boolean) result : !checkAccess(m_binder, rset, m_serviceData.m_accessLevel))
    {
      throw new ServiceException(-20, "!csUserInsufficientAccess," + (m_userData == null ? "" : m_userData.m_name));
    }
  }

  /** The decision (securityResult) of the checkExtendedSecurityModelDocAccess filters on the document; null when none decides. */
  public Object checkExtendedSecurityModelDocAccess(ResultSet rset) throws ServiceException, DataException
  {
    setCachedObject("securityProfileData", m_binder);
    setCachedObject("securityProfileResultSet", rset);
    setCachedObject("securityResult", null);
    zendatra.shared.PluginFilters.filter("checkExtendedSecurityModelDocAccess", m_workspace, m_binder, this);
    return getCachedObject("securityResult");
  }

  public boolean isLoggedIn()
  {
    return m_userData != null && !m_userData.m_name.equals("anonymous");
  }

  public String getLoginState()
  {
    return isLoggedIn() ? "1" : "0";
  }

  public void setPromptForLogin(boolean prompt)
  {
    m_httpImplementor.setPromptForLogin(prompt);
  }

  protected zendatra.common.IdcDateFormat m_clientDateFormat;

  public void setClientDateFormat(zendatra.common.IdcDateFormat fmt)
  {
    m_clientDateFormat = fmt;
    m_dateFormat = fmt;
    setCachedObject("UserDateFormat", fmt);
  }

  /** Whether the request asks for its dates in the ODBC format (UseOdbcFormat). */
  public boolean getUseOdbcFormat()
  {
    return zendatra.common.StringUtils.convertToBool(m_binder.getLocal("UseOdbcFormat"), false);
  }

  /** The date format set for the client, else the user's. */
  public zendatra.common.IdcDateFormat getClientDateFormat()
  {
    return (m_clientDateFormat == null) ? zendatra.common.LocaleResources.getUserDateFormat(this) : m_clientDateFormat;
  }

  protected byte[] m_htmlPageBytes;
  protected boolean m_doResponsePageDynHtml = true;

  public void setDoResponsePageDynHtmlCalculation(boolean value)
  {
    m_doResponsePageDynHtml = value;
  }

  public byte[] getHtmlPageAsBytes()
  {
    return m_htmlPageBytes;
  }

  public void setHtmlPageAsBytes(byte[] bytes)
  {
    m_htmlPageBytes = bytes;
  }

  /** Makes the named user, with its roles, the user of the request. */
  public void fillUserData(String name) throws ServiceException
  {
    try
    {
      setUserData(zendatra.host.Host.getUser(name));
    }
    catch (DataException e)
    {
      throw new ServiceException(e, "!csUserDataLoadError," + name);
    }
  }

  /** A service on the same binder, workspace and user, with its own copy of the cached objects. */
  public Service createProtectedContextShallowClone()
  {
    Service clone = new Service();
    clone.init(m_workspace, m_output, m_binder, m_serviceData);
    clone.m_cachedData.putAll(m_cachedData);
    clone.setUserData(m_userData);
    return clone;
  }

  public zendatra.filestore.JaldeTro m_fileStore = zendatra.filestore.JaldeTroLoader.initFileStore(this);
  public zendatra.filestore.FileStoreUtils m_fileUtils = new zendatra.filestore.FileStoreUtils(m_fileStore);

  public ResultSet createResultSetFromDataSource(Workspace ws, String dataSource) throws DataException
  {
    return createPersistResultSetFromDataSource(ws, dataSource);
  }

  /** Adds the handlers registered for the class key (the Services row of that name) that are not there yet. */
  public void createHandlers(String classKey) throws ServiceException, DataException
  {
    ServiceData data = ServiceManager.getService(classKey);
    for (String className : (data == null) ? new ArrayList<String>() : data.m_handlers)
    {
      boolean present = false;
      for (ServiceHandler handler : m_handlers)
      {
        present |= handler.getClass().getName().equals(className);
      }
      if (!present)
      {
        m_handlers.add((ServiceHandler) ComponentClassFactory.createClassInstance(className, className,
          "!csHandlerClassError," + className));
      }
    }
  }

  public ServiceHttpImplementor getHttpImplementor()
  {
    return m_httpImplementor;
  }

  /** The stream the service sends as its response, once an action has set one (m_downloadStream). */
  public zendatra.common.DataStreamWrapper m_downloadStream;

  public zendatra.common.DataStreamWrapper getDownloadStream(boolean create)
  {
    if (m_downloadStream == null && create)
    {
      m_downloadStream = new zendatra.common.DataStreamWrapper(null, null, null);
    }
    return m_downloadStream;
  }

  /** The page that shows this request's error. */
  public String m_overrideErrorPage;

  public void setOverrideErrorPage(String page)
  {
    m_overrideErrorPage = page;
  }

  /** The service's handler of that class; one the service lacks is created and added; null when that fails. */
  public ServiceHandler getHandler(String className)
  {
    for (ServiceHandler handler : m_handlers)
    {
      if (handler.getClass().getName().equals(className) || handler.getClass().getSimpleName().equals(className))
      {
        return handler;
      }
    }
    try
    {
      ServiceHandler handler = (ServiceHandler) ComponentClassFactory.createClassInstance(className, className,
        "!csServiceHandlerLoadError," + className);
      handler.init(this);
      m_handlers.add(handler);
      return handler;
    }
    catch (ServiceException | DataException | ClassCastException e)
    {
      return null;
    }
  }

  /** Runs another service in this request; an error is kept in the binder's StatusCode and StatusMessage when not thrown. */
  public void executeServiceEx(String name, boolean isThrow) throws ServiceException, DataException
  {
    try
    {
      executeService(name);
    }
    catch (ServiceException | DataException e)
    {
      if (isThrow)
      {
        throw e;
      }
      m_binder.putLocal("StatusCode", "-1");
      m_binder.putLocal("StatusMessage", String.valueOf(e.getMessage()));
    }
  }

  /** An anonymous user is asked to log in. */
  public void checkForceLogin() throws ServiceException
  {
    setPromptForLoginIfAnonymous();
  }

  /** The feature must be there (Features): a component declares it with Feature.<name>. */
  public static void checkFeatureAllowed(String feature) throws ServiceException
  {
    if (zendatra.shared.Features.getLevel(feature) == null)
    {
      throw new ServiceException("!csFeatureNotAllowed," + feature);
    }
  }

  /** The authentication scheme the browser used (AUTH_TYPE of the request), or null. */
  public String getBrowserAuthType()
  {
    return m_binder.getAllowMissing("AUTH_TYPE");
  }

  public boolean getPromptForLogin()
  {
    return m_httpImplementor.m_promptForLogin;
  }

  /** A resource of the user's locale (UserLocale): 1 is its language ID; null when the user has none. */
  public Object getLocaleResource(int type)
  {
    String locale = m_binder.getAllowMissing("UserLocale");
    zendatra.common.IdcLocale idcLocale = (locale == null) ? (zendatra.common.IdcLocale) getCachedObject("UserLocale")
      : zendatra.common.LocaleResources.getLocale(locale);
    if (type == 0)
    {
      return getCachedObject("UserLocale");
    }
    return (type == 1 && idcLocale != null) ? idcLocale.m_languageId : null;
  }

  /** Result sets put aside by moveResultSetToCache. */
  protected Map<String, ResultSet> m_cachedResultSets = new HashMap<>();

  /** Takes the result set out of the binder and keeps it aside. */
  public void moveResultSetToCache(String name)
  {
    ResultSet rset = m_binder.removeResultSet(name);
    if (rset != null)
    {
      m_cachedResultSets.put(name, rset);
    }
  }

  /** Puts the result set kept aside back into the binder. */
  public void restoreResultSetToBinder(String name)
  {
    ResultSet rset = m_cachedResultSets.get(name);
    if (rset != null)
    {
      m_binder.addResultSet(name, rset);
    }
  }

  /** Whether the file set with setFile is not sent. */
  public boolean m_disableSendFile;

  public void setDisableSendFile(boolean disable)
  {
    m_disableSendFile = disable;
  }

  /** Sends the file as the response stream. */
  public void setFile(String path)
  {
    m_downloadStream = new zendatra.common.DataStreamWrapper(path, new java.io.File(path).getName(), null);
  }

  /** Whether the user holds the privilege on the document the binder's SecurityProfileResultSet (else DOC_INFO) holds. */
  public boolean checkAccess(DataBinder binder, int priv) throws ServiceException, DataException
  {
    String name = binder.getLocal("SecurityProfileResultSet");
    return checkAccess(binder, binder.getResultSet(name == null ? "DOC_INFO" : name), priv);
  }

  /** Puts the binder's values into the server's own forms; messages and dates are not localized here, so nothing changes. */
  public void localizeBinder()
  {
  }

  /**
   * Runs another service on this binder in a context of its own; a failure leaves StatusCode and
   * StatusMessage in the binder and is thrown. The host runs the other service's actions alone,
   * as a sub-request or not (isFullRequest).
   */
  public void executeSafeServiceInNewContext(String name, boolean isFullRequest) throws ServiceException
  {
    try
    {
      executeService(name);
    }
    catch (ServiceException | DataException e)
    {
      m_binder.putLocal("StatusCode", "-1");
      m_binder.putLocal("StatusMessage", String.valueOf(e.getMessage()));
      throw (e instanceof ServiceException) ? (ServiceException) e : new ServiceException(e, e.getMessage());
    }
  }

  /** The address the response redirects to. */
  public void setRedirectUrl(String url)
  {
    m_httpImplementor.m_redirectUrl = url;
    m_binder.putLocal("RedirectUrl", url);
  }

  /** Puts the option list of each option list field (DocMetaDefinition) into the response, under its key. */
  public void loadMetaOptionsLists()
  {
    zendatra.data.DataResultSet defs = zendatra.shared.SharedObjects.getTable("DocMetaDefinition");
    for (boolean more = defs != null && defs.first(); more; more = defs.next())
    {
      String key = defs.getStringValueByName("dOptionListKey");
      zendatra.data.DataResultSet list = (key == null || key.isEmpty()) ? null : zendatra.shared.SharedObjects.getTable(key);
      if (list != null)
      {
        m_binder.addResultSet(key, list);
      }
    }
  }

  /** Sets the stream the service sends as its response. */
  public void setDownloadStream(zendatra.common.DataStreamWrapper stream)
  {
    m_downloadStream = stream;
  }

  /** The request's saved binders, made at first use. */
  protected ServiceRequestImplementor m_requestImplementor;

  public ServiceRequestImplementor getRequestImplementor()
  {
    if (m_requestImplementor == null)
    {
      m_requestImplementor = new ServiceRequestImplementor();
    }
    return m_requestImplementor;
  }
}
