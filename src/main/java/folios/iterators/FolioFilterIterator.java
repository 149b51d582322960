/*
 * Forwards each FolioIterator event to a plugin filter named after the event plus an optional
 * suffix, sharing one execution context for the whole run. init builds that context, reads the
 * workspace, filter binder and suffix from the options and fires the init filter, so it must be
 * called before any other method. beginNode and endNode put the current node id, type and folio
 * binder on the context before firing, replacing the previous node's values.
 */
package folios.iterators;

import folios.FolioIteratorCallback;
import folios.FolioManager;

import zendatra.common.ExecutionContext;
import zendatra.common.ExecutionContextAdaptor;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.Workspace;
import zendatra.shared.PluginFilters;

import java.util.Map;

/**
 * An iterator that acts as a bridge to fire off IdcFilters.
 */
public class FolioFilterIterator implements FolioIteratorCallback
{
    /** The binder for the Folio we're covering. */
    DataBinder m_folioBinder;

    /** A binder for filter info. */
    DataBinder m_binder;

    /** The filter execution context. */
    ExecutionContext m_cxt;

    /** The workspace being used by the filter iterator. */
    Workspace m_workspace;

    /** The options passed to the filter. */
    Map m_options;
    
    /** The suffix to use when installing the filters. */
    String m_suffix = "";
    
    /** The filter to fire on init. */
    public final String FILTER_INIT = "folioIteratorFilterInit";
    
    /** The filter to fire on beginNode. */
    public final String FILTER_BEGIN_NODE = "folioIteratorFilterBeginNode";
    
    /** The filter to fire on endNode. */
    public final String FILTER_END_NODE = "folioIteratorFilterEndNode";
    
    /** The filter to fire on finish. */
    public final String FILTER_FINISH = "folioIteratorFilterFinish";
    
    /*
     * Implementation of FolioIteratorCallback
     */
    @Override
    public void beginNode(int depth, String id, String type, DataBinder folio)
            throws DataException, ServiceException
    {
        m_cxt.setCachedObject("NodeID", id);
        m_cxt.setCachedObject("NodeType", type);
        m_cxt.setCachedObject("FolioBinder", folio);

        PluginFilters.filter(FILTER_BEGIN_NODE + m_suffix, m_workspace, m_binder, m_cxt);
    }

    @Override
    public void endNode(int depth, String id, String type, DataBinder folio)
            throws DataException, ServiceException
    {
        m_cxt.setCachedObject("NodeID", id);
        m_cxt.setCachedObject("NodeType", type);
        m_cxt.setCachedObject("FolioBinder", folio);
        
        PluginFilters.filter(FILTER_END_NODE + m_suffix, m_workspace, m_binder, m_cxt);
    }

    @Override
    public void finish() throws DataException, ServiceException
    {
        // No node details are set for finish; the context still holds the values of the last node
        // visited.
        PluginFilters.filter(FILTER_FINISH + m_suffix, m_workspace, m_binder, m_cxt);
    }

    @Override
    public void init(DataBinder folio, FolioManager manager, Map options)
            throws DataException, ServiceException
    {
        m_folioBinder = folio;
        m_cxt = new ExecutionContextAdaptor();
        m_options = options;
        
        // Set up the context and filter
        m_cxt.setCachedObject("FolioManager", manager);
        m_cxt.setCachedObject("FolioBinder", folio);
        // The workspace and filter binder come only from the options; filters reach the manager
        // through the FolioManager cached object.
        m_workspace = (Workspace)m_options.get("Workspace");
        m_binder = (DataBinder)m_options.get("FilterBinder");
        // A non-empty FilterSuffix gets an underscore in front, so copy turns the begin-node
        // filter into folioIteratorFilterBeginNode_copy; a missing or empty suffix leaves the
        // plain names.
        m_suffix = (String)m_options.get("FilterSuffix");
        if(m_suffix == null)
        {
            m_suffix = "";
        }
        if(m_suffix.length() > 0)
        {
            m_suffix = "_" + m_suffix;
        }
        // Fired last, so the init filter sees the fully set-up context and suffix.
        PluginFilters.filter(FILTER_INIT + m_suffix, m_workspace, m_binder, m_cxt);
    }

    public static Object idcVersionInfo(Object arg)
    {
        return "releaseInfo=dev,releaseRevision=$Rev: 94334 $";
    }
}
