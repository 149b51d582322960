/*
 * Stand-in of the host server core: the auto-suggest engine's service GET_SUGGESTIONS (query,
 * contexts, suggestionCount). A context is "Table.field(name=value.name=value)"; each request
 * indexes its rows anew (the table's first column is the item's identifier), firing
 * preContextIndexing and postContextIndexing, then starts a manager (postInitAutoSuggestManager)
 * and lists the terms that begin with the query and pass the manager's occurrence filters as
 * result set "suggestions.<context>". Without EnableAutoSuggest the contexts are disabled.
 */
package zendatra.autosuggest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import zendatra.autosuggest.datastore.ContextInfoStorage;
import zendatra.autosuggest.indexer.AutoSuggestIndexHandler;
import zendatra.autosuggest.records.ContextInfo;
import zendatra.autosuggest.records.OccurrenceInfo;
import zendatra.autosuggest.utils.OccurrenceFilter;
import zendatra.common.ServiceException;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.server.ServiceHandler;
import zendatra.shared.PluginFilters;
import zendatra.shared.SharedObjects;

public class AutoSuggestServiceHandler extends ServiceHandler
{
  public void getSuggestions() throws DataException, ServiceException
  {
    String contexts = m_binder.getLocal("contexts");
    if (!SharedObjects.getEnvValueAsBoolean("EnableAutoSuggest", false))
    {
      m_binder.putLocal("disabledContexts", contexts);
      return;
    }
    String query = m_binder.getLocal("query").toLowerCase();
    int count = DataBinderUtils.getLocalInteger(m_binder, "suggestionCount", 10);
    for (String key : contexts.split(","))
    {
      String[] spec = key.trim().split("[.()]", 3);
      if (!spec[0].matches("\\w+") || spec.length < 2 || !spec[1].matches("\\w+"))
      {
        throw new ServiceException("!csAutoSuggestInvalidContext," + key);
      }
      ContextInfo info = new ContextInfo();
      info.m_table = spec[0];
      info.m_isSecurityContext = true;
      ContextInfoStorage.m_contexts.put(key, info);
      AutoSuggestContext context = new AutoSuggestContext();
      context.m_contextKey = key;
      context.m_activeIndex = key;
      context.m_service = m_service;
      context.m_workspace = m_workspace;
      AutoSuggestIndexHandler handler = new AutoSuggestIndexHandler();
      handler.m_metaInfo.m_field = spec[1];
      handler.m_hasSecurityContext = true;

      // index the rows that meet the context's conditions
      DataResultSet rows = new DataResultSet();
      rows.copy(m_workspace.createResultSetSQL("SELECT * FROM " + spec[0]));
      List<String> fields = new ArrayList<>();
      fields.add(AutoSuggestConstants.FIELD_AUTOSUGGEST_IDENTIFIER);
      for (int i = 0; i < rows.getNumFields(); i++)
      {
        fields.add(rows.getFieldName(i));
      }
      DataResultSet index = new DataResultSet(fields);
      String conditions = (spec.length > 2) ? spec[2].replace(")", "") : "";
      for (boolean more = rows.first(); more; more = rows.next())
      {
        boolean meets = true;
        for (String condition : conditions.split("\\."))
        {
          String[] pair = condition.split("=", 2);
          meets &= pair.length < 2 || pair[1].equals(rows.getStringValueByName(pair[0]));
        }
        if (meets)
        {
          List<String> row = new ArrayList<>();
          row.add(rows.getStringValue(0));
          for (int i = 0; i < rows.getNumFields(); i++)
          {
            row.add(rows.getStringValue(i));
          }
          index.addRowWithList(row);
        }
      }
      index.first();
      m_binder.addResultSet("indexResultSet", index);
      m_service.setCachedObject("AutoSuggestContext", context);
      m_service.setCachedObject("AutoSuggestIndexHandler", handler);
      PluginFilters.filter("preContextIndexing", m_workspace, m_binder, m_service);
      PluginFilters.filter("postContextIndexing", m_workspace, m_binder, m_service);
      m_binder.removeResultSet("indexResultSet");

      // the request's manager and the filters its occurrences pass
      AutoSuggestManager manager = new AutoSuggestManager();
      manager.m_context = context;
      m_service.setCachedObject("AutoSuggestManager", manager);
      PluginFilters.filter("postInitAutoSuggestManager", m_workspace, m_binder, m_service);
      Map<String, Object> params = new HashMap<>();
      params.put("UserData", m_service.getUserData());
      params.put("AutoSuggestContext", context);
      params.put("AutoSuggestIndexHandler", handler);
      for (OccurrenceFilter filter : manager.m_occurrenceFilters)
      {
        filter.init(params);
      }
      fields.set(0, "term");
      DataResultSet suggestions = new DataResultSet(fields);
      for (boolean more = index.first(); more && suggestions.getNumRows() < count; more = index.next())
      {
        String term = index.getStringValueByName(spec[1]);
        OccurrenceInfo occurrence = new OccurrenceInfo();
        occurrence.m_identifier = index.getStringValue(0);
        boolean valid = term != null && term.toLowerCase().startsWith(query);
        for (OccurrenceFilter filter : manager.m_occurrenceFilters)
        {
          valid = valid && filter.validate(occurrence);
        }
        if (valid)
        {
          List<String> row = new ArrayList<>();
          row.add(term);
          for (int i = 1; i < index.getNumFields(); i++)
          {
            row.add(index.getStringValue(i));
          }
          suggestions.addRowWithList(row);
        }
      }
      m_binder.addResultSet("suggestions." + key, suggestions);
    }
  }

  public static final String REGISTRATION = String.join("\n",
    "@ResultSet Services", "3", "name", "class", "handlers",
    "GET_SUGGESTIONS", "", "zendatra.autosuggest.AutoSuggestServiceHandler",
    "@end",
    "@ResultSet ServiceActions", "5", "service", "type", "function", "rsName", "params",
    "GET_SUGGESTIONS", "code", "getSuggestions", "", "",
    "@end", "");
}
