/*
 * Supplies the metadata shown beside a workflow page. It looks up the metadata blocks configured
 * for the active solution namespace, local task flow id and a panel location. It then does one of
 * three things: returns those blocks as they are, turns TABLE-style blocks into tabs whose rows
 * are read by XPath from the active task's payload, or fetches the task with the payload XPaths
 * and detail attributes that the other left-sidebar blocks name. Session state comes from an
 * AxfSessionUtil, task data from a BpelFacadeBean, and configuration from a static service shared
 * by every instance.
 */
package oracle.imaging.axf.view.metadata;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.NamespaceContext;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import oracle.imaging.axf.AxfServiceLocator;
import oracle.imaging.axf.data.beans.AxfMetadataAttributes;
import oracle.imaging.axf.data.beans.AxfMetadataBlocks;
import oracle.imaging.axf.data.beans.AxfXPathAttributes;
import oracle.imaging.axf.dmslogging.AxfTimingLogPoint;
import oracle.imaging.axf.model.bpel.BpelFacadeBean;
import oracle.imaging.axf.resources.AxfException;
import oracle.imaging.axf.service.AxfConfigurationService;
import oracle.imaging.axf.servicemodules.bpel.workflow.TaskContext;
import oracle.imaging.axf.servicemodules.bpel.workflow.TaskInfo;
import oracle.imaging.axf.servicemodules.bpel.workflow.TaskPayloadAttribute;
import oracle.imaging.axf.view.AxfWebBlock;
import oracle.imaging.axf.view.management.AxfSessionUtil;
import oracle.imaging.axf.view.management.AxfWebConversation;
import oracle.imaging.axf.xml.AxfXmlNamespaceContextFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * MetadataService class
 * 
 * Used to return the list of MetadataBlocks to populate either the
 * BOTTOM_PANEL or LEFT_SIDEBAR section of the axf pages.
 * 
 */

public class AxfMetaDataService implements AxfWebBlock {

    /**
     * One logger is shared by all instances, and each costly message below is built only after an
     * isLoggable check, so string concatenation and payload serialization are skipped at coarser
     * levels.
     */
    private static final Logger logger = Logger.getLogger("oracle.imaging.axf");
    
    /**
     * Static, so every instance reads and writes the same reference; each constructor overwrites
     * it and getConfigService refills it lazily when it is null.
     */
    private static AxfConfigurationService configSvc;
    
    private AxfSessionUtil          sessUtil;
    private BpelFacadeBean          bpelFacade;
    /**
     * Holds the task last used by getMetadataTableTabs across calls, so a repeat call for the same
     * task id can skip the fetch from the task server.
     */
    private TaskInfo                currentTask = null;
    
    public AxfMetaDataService() {
        
        // Opens a timing measurement that the exit call after the setup closes, covering creation
        // of the helpers and the service lookup.
        AxfTimingLogPoint logPoint = new AxfTimingLogPoint(true);
        
        sessUtil   = new AxfSessionUtil();
        bpelFacade = new BpelFacadeBean();
        
        // This assignment replaces the shared static for all existing instances, not only this
        // one.
        configSvc = AxfServiceLocator.getConfigurationService();
        
        logPoint.exit();    
    }
    
    
    /**
     * Returns the metadata blocks configured for the active conversation at the given location.
     * 
     * @param location
     * @return
     */
    public List<AxfMetadataBlocks>  getMetadataBlocks(BlockLocation location) { 
        
        AxfTimingLogPoint logPoint = new AxfTimingLogPoint(true);
        
        // Retrieve the solution name space and the task flow ID to filter data.
        AxfWebConversation wc = sessUtil.getActiveWebConversation();
        
        // Any missing piece gives an empty list rather than null, so callers can iterate the
        // result without a check; the dynamic task flow id itself is not checked here.
        if (wc == null || wc.getAxfConversation() == null || location == null || configSvc == null) {
            return new ArrayList<AxfMetadataBlocks>();
        }
    
        // Blocks are filtered by three keys: the conversation's solution namespace, its local task
        // flow id and the enum constant's name as given by toString.
        List<AxfMetadataBlocks> blocks = configSvc.getMetadataBlocksBySolutionNamespaceAndTaskFlowAndLocation(wc.getAxfConversation()
                                                                                                               .getSolutionNamespace(), 
                                                                                                              wc.getDynamicTaskFlowId().getLocalTaskFlowId(), 
                                                                                                              location.toString());
 
        logPoint.exit();
        
        return blocks;
    }   

    
    /**
     * Builds the TABLE style metadata tabs for the given location from the active task's payload.
     * 
     * @param location
     * @return
     */
    public AxfMetadataTabsContainer  getMetadataTableTabs(BlockLocation location) {
        
        // Method entry is traced with its argument only at FINER, matching the exiting trace in
        // createMetadataTab.
        if( logger.isLoggable(Level.FINER) ) {
            
            logger.entering(AxfMetaDataService.class.getName(), "getMetadataTableTabs", new Object[] {location});
        }
        
        AxfTimingLogPoint logPoint = new AxfTimingLogPoint(true);
        
        AxfMetadataTabsContainer container = new AxfMetadataTabsContainer();
        
        String solutionNamespace = sessUtil.getActiveSolutionNamespace();
        // Stays null unless both an active conversation id and an active conversation exist, in
        // which case the query below runs with a null task flow id.
        String taskFlowId = null;
        
        if (sessUtil.getActiveCid() != null) { 
            
            if (sessUtil.getActiveWebConversation() != null) {
                taskFlowId = sessUtil.getActiveWebConversation().getDynamicTaskFlowId().getLocalTaskFlowId();
            }
        }
        
        // Unlike getMetadataBlocks, this calls location.toString() and configSvc without null
        // checks, so both must be present.
        List<AxfMetadataBlocks> blocks = configSvc.getMetadataBlocksBySolutionNamespaceAndTaskFlowAndLocation(solutionNamespace, 
                                                                                                              taskFlowId, 
                                                                                                              location.toString());
        
        // With no configured blocks the container is returned with no tabs and the task is never
        // fetched.
        if( blocks.size() > 0 ) {
            
            String taskId = sessUtil.getActiveTaskId();
            // Without an active task id there is no payload to read, so the empty container is
            // returned.
            if (taskId == null) {
                return container;
            }
            
            TaskContext taskCtx = sessUtil.getActiveTaskContext();
            
            // Retrieve the current task from the conversation
            AxfWebConversation wc = sessUtil.getActiveWebConversation();
            if (wc != null) {
                // The conversation's task replaces the cached field; with no conversation the task
                // cached by an earlier call is kept.
                currentTask = wc.getCurrentTask();
            }
            
            // If the task ID did NOT match OR the task from the session is null query the BPEL server for the task
            // to load it back into the conversation
            try {
                // The task is fetched again when none is held or its id differs. For example, an
                // active id of T2 with a cached task T1 triggers getTaskDetail, and the result
                // becomes the new cache.
                if (currentTask == null || !taskId.equals(currentTask.getTaskID() ) ) {
                    currentTask = bpelFacade.getTaskDetail(sessUtil.getActiveCid(), taskCtx, taskId);
                }
            } catch (Exception e) {
                // A failed fetch ends the call with an empty container, because no tab has been
                // built yet at this point.
                e.printStackTrace(); // TODO: Handle this better
                return container; //? return partial results here or just
                                              // return container with no tabs?
            }
        
            if( currentTask != null ) {
            
                Element payload = currentTask.getPayload();
                
                for( AxfMetadataBlocks block : blocks ) {
                
                    // Only blocks whose style matches TABLE, ignoring case, become tabs here; the
                    // other styles are gathered by getCurrentTaskWithMetadata.
                    if( MetaDataStyle.TABLE.toString().equalsIgnoreCase(block.getMetadataStyle()) ) {
                    
                         // Tabs are keyed by block id, so a later block with the same id replaces
                         // an earlier one; createMetadataTab can return null, and that null is
                         // stored as the value.
                         container.getTabMap().put(block.getBlockId(), createMetadataTab(block,payload));
                    }
                }              
            }   
        }
        
        logPoint.exit();
        
        return container;
    }    
    
    
    /**
     * createMetadataTab
     * @param block
     * @param payload
     * @return
     */
    public AxfMetadataTab createMetadataTab( AxfMetadataBlocks block, Element payload ) {
            
        if( logger.isLoggable(Level.FINER) ) {
            
            logger.entering(AxfMetaDataService.class.getName(), "createMetadataTab", 
                            new Object[] {block, payload});
        }
        
        AxfTimingLogPoint logPoint = new AxfTimingLogPoint(true);
        
        AxfMetadataTab tab = new AxfMetadataTab();
        
        // The column count is fixed from the attribute list size, and every data row array below
        // is allocated with exactly this length.
        tab.setColumnCount(block.getAxfMetadataAttributesList().size());
        tab.setBlockId(block.getBlockId());
        tab.setDisplayOrder(block.getDisplayOrder().intValue());
        tab.setTitle(block.getLabel());
        
        
        if( logger.isLoggable(Level.FINER) ) {
            
            logger.log(Level.FINER, "Tab '" + block.getLabel() +"' has " + tab.getColumnCount() + 
                       " columns");
        }
        
        // Create the metadata table columns
        for( AxfMetadataAttributes attr : block.getAxfMetadataAttributesList() ) {
            
            AxfMetadataColumn column = new AxfMetadataColumn();
            
            column.setColumnKey( attr.getAttributeKey() );
            column.setColumnName( attr.getLabel() );
            // The attribute's display order becomes the column index that the tab keeps for each
            // column.
            column.setColumnIndex( attr.getDisplayOrder().intValue() );
            
            if( logger.isLoggable(Level.FINER) ) {
                
                logger.log(Level.FINER, "Adding column with label: " + column.getColumnName());
            }
            
            // Each column key is looked up as an XPath attribute through getConfigService, which
            // reloads the shared service if it is null.
            AxfXPathAttributes xpAttr = getConfigService().getXPathAttribute(column.getColumnKey());
            
            if( xpAttr != null ) {
                
                if( xpAttr.getXpath() != null ) {
                
                    column.setColumnXpath(xpAttr.getXpath());
                    
                    // The root XPath comes from the first column that has an XPath and selects
                    // that node's parent. For example, /task/payload/Invoice/Line/Amount gives
                    // /task/payload/Invoice/Line/Amount/.., which matches each Line element that
                    // holds an Amount, one row per Line.
                    if( tab.getRootXpath() == null ) {
                    
                        tab.setRootXpath(column.getColumnXpath() + "/..");
                        
                        if( logger.isLoggable(Level.FINER) ) {
                            
                            logger.log(Level.FINER, "Set tab's root XPath to " + tab.getRootXpath());
                        } 
                    }
                }
            }
            
            if( logger.isLoggable(Level.FINER) ) {
                
                logger.log(Level.FINER, "Finished creating a new metadata column sith XPath: " + 
                           column.getColumnXpath());
            }
            
            tab.addColumn(column);
        }
        
        // Sorting happens after all columns are added, and the row loop below reads the columns by
        // their position in the list after this call.
        tab.sortColumns();
        
        if( logger.isLoggable(Level.FINER) ) {
            
            logger.log(Level.FINER, "Done creating columns, formatting data");
        }
        
        // Fill in the data (rows) by querying the XPaths in the payload
        XPathFactory xpf; 
        XPath xp;      
        xpf = XPathFactory.newInstance();
        // Each call builds its own XPath evaluator and gives it the namespace context, so the
        // prefixes used in the configured expressions resolve against the payload.
        xp = xpf.newXPath();
        
        NamespaceContext nsContext = AxfXmlNamespaceContextFactory.getAxfNamespaceContext();
        xp.setNamespaceContext(nsContext);   
        
        // No column had an XPath, so no rows can be located and null is returned in place of a
        // tab.
        if( tab.getRootXpath() == null ) {
            
            logger.log(Level.SEVERE, "No root XPath for metadata block with ID: " + block.getBlockId());
            return null;
        }
        else {
        
            try {
            
                // Get all the rows matching the XPath, the result will hold one node per row
                NodeList rowCollection = (NodeList) xp.evaluate(tab.getRootXpath(), payload, 
                                                                XPathConstants.NODESET);
    
                // An empty match leaves the tab with its columns and no rows; the whole payload is
                // serialized into the log only at FINEST.
                if( rowCollection == null || rowCollection.getLength() < 1 ) {
                    
                    if( logger.isLoggable(Level.FINER) ) {
                        
                        logger.log(Level.FINER, "No data was found for configured XPath: " + 
                                   tab.getRootXpath());
                    }
                    
                    if( logger.isLoggable(Level.FINEST) ) {
                        
                        logger.log(Level.FINEST, "Payload:" + getPayloadAsString(payload));
                    }
                   
                }
                else {
                    
                    if( logger.isLoggable(Level.FINER) ) {
                        
                        logger.log(Level.FINER, "Found " + rowCollection.getLength() + " rows for metadata table");
                    }
                    
                    // Roll through the rows
                    for( int x = 0; x < rowCollection.getLength(); x++ ) {
                        
                        Node rowNode = rowCollection.item(x);
                        
                        // One string slot per column, filled in the same order as the column list.
                        String[] row = new String[tab.getColumnCount()];
                
                        // Roll through the columns
                        for( int j = 0; j < row.length; j++ ) {
                            
                            String xpathExpression = tab.getColumns().get(j).getColumnXpath();
                            
                            if( xpathExpression == null ) {
                                row[j] = "";
                                continue;
                            }
                            
                            // Only the last step of the column XPath is kept and is evaluated
                            // relative to the row node. For example,
                            // /task/payload/Invoice/Line/Amount becomes Amount, which is read
                            // under each Line found by the root XPath.
                            xpathExpression = xpathExpression.substring(xpathExpression.lastIndexOf("/") +1);
                            
                            // A STRING evaluation returns the text value of the first matching
                            // node, and an empty string when nothing matches, so a missing field
                            // shows as blank rather than failing.
                            row[j] = (String) xp.evaluate(xpathExpression, rowNode, XPathConstants.STRING);
                        }
                        
                        tab.addDataRow(row);
                        
                    } // End row loop
                } // if - else for row collections
            
            } catch( Exception e ) {
                
                // Rows added before the failure stay in the tab, and the tab is still returned
                // after the finally block.
                logger.log(Level.WARNING, "There was an error processing payload XML");
                e.printStackTrace(); // TODO: better exception handling
            }
            finally {
                
                // Closes the timing measurement and traces the exit whether the evaluation
                // succeeded or threw.
                logPoint.exit();                
                if( logger.isLoggable(Level.FINER) ) {
                    logger.exiting(AxfMetaDataService.class.getName(), "createMetadataTab", tab);
                }
            }
        }

        return tab;
    }

    
    /**
     * Serializes the payload element to a string, or returns null on failure.
     * 
     * @param payload
     * @return
     */
    private static String getPayloadAsString(Element payload) {
        
        // Stays null if any step fails, since exceptions are ignored; the only caller uses the
        // result for a FINEST log message.
        String payloadString = null;
        
        try {
            TransformerFactory tFactory = TransformerFactory.newInstance();
            // A transformer built with no stylesheet copies the DOM to the output unchanged.
            Transformer transformer = tFactory.newTransformer();

            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

            PrintWriter printWriter = new PrintWriter(byteStream);

            // The PrintWriter buffers its output, so the flush below is needed before the bytes
            // reach the byte stream.
            transformer.transform(new DOMSource(payload), new StreamResult(printWriter));

            printWriter.flush();
            // The bytes are decoded with the platform default charset, the same one the
            // PrintWriter used to encode them.
            payloadString = byteStream.toString();
        } catch (Exception e) {
            // No action needed
        }
        
        return payloadString;
    }
    

    /**
     * getConfigService
     * @return
     */
    private static AxfConfigurationService getConfigService() {
        
        // Fetches the service again when it is null, which happens when the constructor's lookup
        // returned none.
        if( configSvc == null) {
            
            configSvc = AxfServiceLocator.getConfigurationService();    
        }
        
        return configSvc;
    }
    
    /**
     * getLeftSidebarMetadataBlocks
     */
    public List<AxfMetadataBlocks> getLeftSidebarMetadataBlocks() { 
    
        // Left-sidebar form of getMetadataBlocks.
        return getMetadataBlocks(BlockLocation.LEFT_SIDEBAR);
    }
    
    /**
     * getBottomPanelMetadataBlocks
     */
    public List<AxfMetadataBlocks> getBottomPanelMetadataBlocks() { 
    
        // Bottom-panel form of getMetadataBlocks.
        return getMetadataBlocks(BlockLocation.BOTTOM_PANEL);
    }
    
    
    /**
     * getBottomMetadataTableTabs
     * @return
     */
    public AxfMetadataTabsContainer  getBottomMetadataTableTabs() {
        
        // Bottom-panel form of getMetadataTableTabs.
        return getMetadataTableTabs(BlockLocation.BOTTOM_PANEL);
    }


    /**
     * This method retrieves the currently active task metadata blocks that
     * should appear in the Left Side Bar Panel, retrieves the payload from the
     * current task and extracts the required fields to be displayed in the Left
     * Side Bar.
     * 
     * @return
     */
    public TaskInfo  getCurrentTaskWithMetadata() { 

        AxfTimingLogPoint logPoint = new AxfTimingLogPoint(true);
        
        String solutionNamespace = sessUtil.getActiveSolutionNamespace();
        // The active conversation is dereferenced without a null check, so this method needs one
        // to exist.
        String taskFlowId = sessUtil.getActiveWebConversation().getDynamicTaskFlowId().getLocalTaskFlowId();
        
        List<AxfMetadataBlocks> blocks = configSvc.getMetadataBlocksBySolutionNamespaceAndTaskFlowAndLocation(solutionNamespace, 
                                                                                                               taskFlowId, 
                                                                                                               BlockLocation.LEFT_SIDEBAR.toString());
        
        // Returns null rather than a task when the left sidebar has no configured blocks.
        if( blocks != null && blocks.size() >= 1 ) {
        
            TaskInfo task = null;

            List<TaskPayloadAttribute> taskPayloadAttributes = new ArrayList<TaskPayloadAttribute>();
            List<String> taskDetailAttributes = new ArrayList<String>();
             
            
            TaskContext taskCtx = sessUtil.getActiveTaskContext();

            String taskId = sessUtil.getActiveTaskId();
            if (taskId == null) {
                // When the session holds no active task id, the id is read from the conversation
                // item stored under TASK_ID.
                taskId = (String) sessUtil.getActiveWebConversation().getAxfConversation().getConversationItem("TASK_ID");
            }
            
            for( AxfMetadataBlocks block : blocks ) {
                
                List<AxfMetadataAttributes> attrs = block.getAxfMetadataAttributesList();

                // We are not processing TABLE style attributes here. They are being fetched in the getMetadataTableTabs method.
                if( !MetaDataStyle.TABLE.toString().equalsIgnoreCase(block.getMetadataStyle()) ) {
                    
                    for( AxfMetadataAttributes attr : attrs ) {
                        
                        // A link attribute, matched ignoring case, needs two payload values, a
                        // label and a URL, each requested as a separate payload XPath.
                        if(attr.getDataType().equalsIgnoreCase("link") ) { //TODO
                            
                            TaskPayloadAttribute<String> tpAttrLabel = null;
                            TaskPayloadAttribute<String> tpAttrUrl = null;

                            // Link keys have the form "labelKey|urlKey"
                            String[] linkAttrs = attr.getAttributeKey().split("\\|");
                            if (linkAttrs.length != 2) {
                                logger.log(Level.WARNING, "Invalid link attribute key: " + attr.getAttributeKey());
                                continue;
                            }
                            
                            // For a key such as invLabel|invUrl, the split gives invLabel and
                            // invUrl, and each is looked up as its own XPath attribute.
                            AxfXPathAttributes xpAttrLabel = configSvc.getXPathAttribute(linkAttrs[0]);
                            AxfXPathAttributes xpAttrUrl = configSvc.getXPathAttribute(linkAttrs[1]);
                            
                            if( xpAttrLabel != null ) {
                                
                                tpAttrLabel = new TaskPayloadAttribute(xpAttrLabel.getAttributeKey(), 
                                                                      String.class, xpAttrLabel.getXpath());
                                
                                // The contains check relies on TaskPayloadAttribute equality, so
                                // how a key named by several blocks is collapsed into one request
                                // depends on that class.
                                if( tpAttrLabel != null && !taskPayloadAttributes.contains(tpAttrLabel) ) {
                                    
                                    taskPayloadAttributes.add(tpAttrLabel);
                                }
                            }
                            
                            if( xpAttrUrl != null ) {
                                
                                tpAttrUrl = new TaskPayloadAttribute(xpAttrUrl.getAttributeKey(), 
                                                                  String.class, xpAttrUrl.getXpath());
                                
                                if( tpAttrUrl != null && !taskPayloadAttributes.contains(tpAttrUrl) ) {
                                    
                                    taskPayloadAttributes.add(tpAttrUrl);
                                }
                            }

                        }
                        else
                        if( Boolean.parseBoolean(attr.getIsXpath()) ) {
                            
                            AxfXPathAttributes xpAttr = configSvc.getXPathAttribute(attr.getAttributeKey());
    
                            TaskPayloadAttribute<String> tpAttr = null;
                            
                            if( xpAttr != null ) {
                            
                                tpAttr = new TaskPayloadAttribute(xpAttr.getAttributeKey(), String.class, 
                                                                  xpAttr.getXpath());
                            }
                            
                            if( tpAttr != null && !taskPayloadAttributes.contains(tpAttr) ) {
                                
                                taskPayloadAttributes.add(tpAttr);
                            }        
                        }
                        else {
                            // Plain task detail attribute keys are collapsed by string equality,
                            // so a key named by several blocks is requested once.
                            if (!taskDetailAttributes.contains(attr.getAttributeKey())) {
                                taskDetailAttributes.add(attr.getAttributeKey());
                            }
                            
                        }
                    }
                }
            }
            
            // The context comes from the session, so these lists replace whatever it held before
            // and stay on it for later fetches that pass the same context.
            taskCtx.getTaskDetailsAttribute().setPayloadAttributes(taskPayloadAttributes);
            taskCtx.getTaskDetailsAttribute().setAttributes(taskDetailAttributes);

            // Fetch the task details with the requested attributes
            try {
                // An AxfException is logged and null is returned as the task; other exception
                // types propagate to the caller.
                task = bpelFacade.getTaskDetail(sessUtil.getActiveCid(), taskCtx, taskId);
            } catch (AxfException e) { // TODO: Fix exception. 
                logger.log(Level.SEVERE, "Error retrieving task details for task: " + taskId, e);
            }

            logPoint.exit();
            
            return task;
        }
        else{
             
             return null;
        }
    }    
    
    /**
     * Clean up resources
     */
    public void dispose() {    
        // Releases the facade and clears the field, so a second call finds it null and does
        // nothing.
        if (bpelFacade != null) {
            bpelFacade.dispose();
        }

        bpelFacade = null;
      
    }
 
    /**
     * Runs dispose when the instance is collected, in case the owner never called it; the message
     * is logged only at FINE.
     */
    @Override
    protected void finalize() throws Throwable {
        
        if( logger.isLoggable(Level.FINE) ) {
            logger.log(Level.FINE, "Cleaning up instance of AxfMetaDataService: " + this);
        }
        
        dispose();
        super.finalize();
    }
}
