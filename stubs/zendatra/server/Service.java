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
    setCachedObject("DataBinder", binder);
    setCachedObject("Workspace", ws);
    setCachedObject("Service", this);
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

  public void initDelegatedObjects() throws ServiceException, DataException
  {
  }

  public void initHandlers() throws ServiceException, DataException
  {
    for (ServiceHandler handler : m_handlers)
    {
      handler.init(this);
    }
  }

  /** Fires the preActions filters, which see the request binder before the actions run. */
  public void preActions() throws ServiceException, DataException
  {
    executeFilter("preActions");
  }

  /** Applies the personalization topic edits the actions queued, then fires the postActions filters. */
  public void postActions() throws ServiceException, DataException
  {
    UserProfileUtils.applyTopicEdits(this);
    executeFilter("postActions");
  }

  public void doActions() throws ServiceException, DataException
  {
    for (Action action : m_serviceData.m_actionList)
    {
      m_currentAction = action;
      for (ServiceHandler handler : m_handlers)
      {
        handler.m_currentAction = action;
      }
      doAction(action);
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

  public int executeFilter(String event) throws ServiceException, DataException
  {
    return PluginFilters.filter(event, m_workspace, m_binder, this);
  }

  public boolean isConditionVarTrue(String name)
  {
    return m_conditionVars.getOrDefault(name, false);
  }

  public void setConditionVar(String name, boolean value)
  {
    m_conditionVars.put(name, value);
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

  public UserData getUserData()
  {
    return m_userData;
  }

  public void setUserData(UserData user)
  {
    m_userData = user;
    setCachedObject("UserData", user);
    setCachedObject("TargetUserData", user);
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

  public PageMerger getPageMerger()
  {
    return m_pageMerger;
  }
}
