/*
 * Keeps per-site navigation state and walks a site's navigation tree, an XML DOM of section nodes,
 * handing each node to a pluggable callback. StandardHierarchyWalker visits depth-first: it calls
 * callback on entering a node, finishLevel after that node's children, and finish once when the
 * whole walk is done. The three callbacks turn the same walk into nested XML text on a Writer,
 * JavaScript NavNode statements on a BufferedWriter, or a new DOM document. Each keeps stacks that
 * grow in callback and shrink in finishLevel. SiteInfo holds cached per-site data that callers
 * guard with its lock and unlock pair.
 */
package jalvivex;
import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.server.ServiceHandler;
import zendatra.shared.SharedObjects;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SSHierarchyServiceHandler extends ServiceHandler
{
    /**
     * Read once when the class loads from the SSUseFairSiteInfoLocks setting, default false. When
     * true, every SiteInfo lock goes to the longest-waiting thread; otherwise the order in which
     * threads acquire it is unspecified.
     */
    public static final boolean m_bUseFairSiteInfoLocks = 
        SharedObjects.getEnvValueAsBoolean("SSUseFairSiteInfoLocks", false);
	
    
    /**
     * Cached state for one site: its project DOM, node counters, the two cached navigation result
     * sets with the URL prefix and timestamps they were built with, and region and custom-property
     * caches. The fields are public and not guarded on their own, so callers hold the instance
     * lock around access.
     */
    public static class SiteInfo 
    {
        public boolean m_isOnDemand = false;
        
        public String m_siteId = null;
        public String m_dDocName = null;
        public String m_dRevClassID = null;
        
        public Document m_projectDom = null;
        public Hashtable m_htNodeIdToNode = new Hashtable();
        public long m_lastWriteTime = 0;
        public long m_nextNodeId = 1;
        public String m_changeMonitorToken = "";
        
        // Used for DelayWrite calls
        public String m_strDelayWriteId = null;
        
        
        // Cached site navigation result set.
        public DataResultSet m_drsetSiteNav = null;
        
        // The url prefix the cached site navigation was built with.
        public String m_cachedSiteNavUrlPrefix = null;
        
        public long m_siteNavTimestampCheckTime;
        
        public long m_siteNavFileTimestamp; 
        
        // Contributor-only variant of the cached site navigation.
        public DataResultSet m_drsetSiteNavContribOnly = null;
        public String m_cachedSiteNavContribOnlyUrlPrefix = null;
        public long m_siteNavContribOnlyTimestampCheckTime;
        public long m_siteNavContribOnlyFileTimestamp; 
        
        public SSRegionAssociationInfo m_regionAssociationInfo = new SSRegionAssociationInfo();
        
        // Cache map of type for custom properties rendered on this site.
        public Properties m_customPropertiesTypeMap = new Properties();
        
        /**
         * One ReentrantLock serves both readers and writers, so a reader also shuts out other
         * readers. The same thread may lock again, and must then unlock as many times.
         */
        Lock m_siteInfoLock = new ReentrantLock(m_bUseFairSiteInfoLocks);

        /**
         * The bWriter flag only picks the label handed to pushLockAccess; it does not change the
         * kind of lock taken. Pass unlock the same flag that was passed here so the labels pair
         * up.
         */
        public void lock(boolean bWriter) throws InterruptedException
        {
            pushLockAccess(bWriter ? "W-siteInfoLock" : "R-siteInfoLock");
            m_siteInfoLock.lock();
        }

        /**
         * Must run on the thread that called lock; ReentrantLock.unlock throws
         * IllegalMonitorStateException for a thread that does not hold it.
         */
        public void unlock(boolean bWriter)
        {
            popLockAccess(bWriter ? "W-siteInfoLock" : "R-siteInfoLock");
            m_siteInfoLock.unlock();
        }
        
        /**
         * Copies every field by reference, so afterwards both objects share the same DOM, node
         * table, result sets, region info and property map, and changes made through one are seen
         * through the other. The lock is not copied: each object keeps its own, so locking the
         * copy does not block users of the source.
         */
        public void copyShallow(SiteInfo siteInfo)
        {
            m_siteId = siteInfo.m_siteId;
            m_dDocName = siteInfo.m_dDocName;
            m_dRevClassID = siteInfo.m_dRevClassID;
            
            m_projectDom = siteInfo.m_projectDom;
            m_htNodeIdToNode = siteInfo.m_htNodeIdToNode;
            m_lastWriteTime = siteInfo.m_lastWriteTime;
            m_nextNodeId = siteInfo.m_nextNodeId;
            m_changeMonitorToken = siteInfo.m_changeMonitorToken;
            
            m_strDelayWriteId = siteInfo.m_strDelayWriteId;
            
            m_drsetSiteNav = siteInfo.m_drsetSiteNav;
            m_cachedSiteNavUrlPrefix = siteInfo.m_cachedSiteNavUrlPrefix;
            m_siteNavTimestampCheckTime = siteInfo.m_siteNavTimestampCheckTime;
            m_siteNavFileTimestamp = siteInfo.m_siteNavFileTimestamp;
            
            m_drsetSiteNavContribOnly = siteInfo.m_drsetSiteNavContribOnly;
            m_cachedSiteNavContribOnlyUrlPrefix = siteInfo.m_cachedSiteNavContribOnlyUrlPrefix;
            m_siteNavContribOnlyTimestampCheckTime = siteInfo.m_siteNavContribOnlyTimestampCheckTime;
            m_siteNavContribOnlyFileTimestamp = siteInfo.m_siteNavContribOnlyFileTimestamp;
            
            m_regionAssociationInfo = siteInfo.m_regionAssociationInfo;
            m_customPropertiesTypeMap = siteInfo.m_customPropertiesTypeMap;
            m_isOnDemand = siteInfo.m_isOnDemand;
        }
    }

    public static class StoppedSiteInfo 
    {
        String m_siteId = null;
        String m_siteLabel = null;
        String m_dDocName = null;
        String m_stoppedErrorPageDocName = null;
    }
    
    public static class ProjectCheckinInfo
    {
    	public boolean m_bCheckinOK = false;
    	
    	public String m_projectDocName;
    	public String m_projectFilePath;
    	public String m_oodFilePath;
    	public String m_tempProjectPath;
    	public long    m_lProjectCurrentChecksum = 0;
    }
    

    /* For a given nav tree, provides a way to process all the nodes.
    */
    public interface HierarchyWalker
    {
    	public void setCallback( HierarchyWalkerCallback callback); 	
    	/**
    	 * Returns the walk's result code; the callback interface describes how the codes steer the
    	 * walk.
    	 */
    	public int walk( Node rootOfWalkNode) throws ServiceException;
    }
    
    /**
     * Depth-first walker over section nodes. When security is respected, a child the user may not
     * read is skipped together with its whole subtree, and neither callback nor finishLevel runs
     * for it.
     */
    public class StandardHierarchyWalker implements HierarchyWalker
    {
        HierarchyWalkerCallback m_callback = null;
        /**
         * When false, every child is walked whatever the user's read access.
         */
        boolean m_bRespectSecurity = true;

    	public StandardHierarchyWalker( HierarchyWalkerCallback callback, boolean bRespectSecurity)
    	{
        	setCallback( callback);
	    	m_bRespectSecurity = bRespectSecurity;
    	}

    	public void setCallback( HierarchyWalkerCallback callback) 
    	{
    		m_callback = callback;
    	}
    	
    	/**
    	 * Starts at level 0 and ordinal 0, then calls finish exactly once after the last
    	 * finishLevel, so callbacks can do whole-tree work such as pruning there.
    	 */
    	public int walk( Node rootOfWalkNode) throws ServiceException
    	{
            int nReturnVal = walk( rootOfWalkNode, 0, 0);
            if ( m_callback != null)
	    		m_callback.finish();
	    	return nReturnVal;
    	}
    
	    /**
	     * The callback receives null as its id or label argument, so callbacks that treat it as a
	     * default label start from null. finishLevel runs for every node whose callback ran, even
	     * when its children were skipped, which keeps the callbacks' push and pop stacks balanced.
	     * Its result, not the callback's, is what this method returns.
	     */
	    private int walk( Node rootOfWalkNode, int nLevel, int nOrdinal) throws ServiceException
	    {
			int nReturnVal = 0;
	    	
			if ( m_callback != null)
				nReturnVal = m_callback.callback( rootOfWalkNode, null, nLevel, nOrdinal);             
					
	        // A nonzero callback result skips only this node's children. The return value is then
	        // replaced by finishLevel's, so a parent sees the child's finishLevel code. With the
	        // callbacks here that code is always 0, so siblings keep being visited.
	        if ( nReturnVal == 0) // walk children
	        {
	            // Ordinals restart at 0 for each parent's children and count every sibling
	            // section, including ones skipped for security. If the second child is hidden, the
	            // visible siblings get ordinals 0 and 2.
	            nOrdinal = 0;
	            Node nnChild = getFirstChildSection( rootOfWalkNode);
	            // A nonzero result from a child's walk stops the remaining siblings.
	            while ( nnChild != null && nReturnVal == 0) 
	            {
	                // Since the callback can remove the current node, we need to get the
	                // next section before we let the callback touch this node.
	                Node nnNext = getSiblingSection( nnChild, true);
	
	                // Not allowed read of this node so skip it and don't
	                // call the callback on its children.
	        		if ( !m_bRespectSecurity || userHasNodeReadAccess( nnChild))
	        			nReturnVal = walk( nnChild, nLevel + 1, nOrdinal);
	
	                nnChild = nnNext;
	                ++nOrdinal;
	            }
	        }
    		
    		// Runs after all children, so writers can close what callback opened, such as an end
    		// tag or a closing brace.
    		if ( m_callback != null)
	    	    nReturnVal = m_callback.finishLevel( nLevel);             
	        return nReturnVal;
	    }
    }
    
    
    /**
	 ***************************************
	 *
	 * Callback interface used by HierarchyWalkers.
	 * 	
	 ***************************************
	 */
    public interface HierarchyWalkerCallback
    {
    	/**
    	 * Return 0 to descend into the node's children, nonzero to skip them.
    	 */
    	public int callback( Node section, String strNodeId, int nLevel, int nOrdinal) throws ServiceException;
    	/**
    	 * Return 0 to go on with the next sibling. In StandardHierarchyWalker a nonzero value
    	 * stops the remaining siblings and becomes the walk's result.
    	 */
    	public int finishLevel( int nLevel) throws ServiceException;
    	/**
    	 * Called once after the last finishLevel of the walk.
    	 */
    	public void finish();
    }
   
    
    
    /**
     * Writes the tree as nested rootSiteNode and siteNode elements on the supplied Writer, one
     * open tag per callback and the matching close tag per finishLevel. With m_incProps set, each
     * node's properties are also added to the service binder.
     */
    public class SiteXmlHierarchyCallback implements HierarchyWalkerCallback
    {
    	SiteInfo m_siteInfo = null;
    	Writer m_writer = null;
    	String m_siteId = null;
    	boolean m_incProps = false;
    	boolean m_evaluateProps = true;
    	
    	SiteXmlHierarchyCallback( SiteInfo siteInfo, boolean incProps, boolean evaluateProps, Writer writer)
    	{
    		m_siteInfo = siteInfo;
    		m_siteId = siteInfo.m_siteId;
    		m_incProps = incProps;
    		m_evaluateProps = evaluateProps;
    		m_writer = writer;
    	}
 
    	public int callback( Node section, String strNodeId, int nLevel, int nOrdinal) throws ServiceException
    	{        
    		boolean bIsRootCall = (nLevel == 0);
    		String nodeId;
            
            verifyNodeSecurity( section, 1);

            nodeId = getNodePropertyAllowMissing( section, "nodeId");
            
            try 
            {
	            if ( bIsRootCall)
		            m_writer.write( "<rootSiteNode id=\"" + SSCommon.encodeXmlEscapeSequence( nodeId) + "\">");
	            else
		            m_writer.write( "<siteNode id=\"" + SSCommon.encodeXmlEscapeSequence( nodeId) + "\">");

	        	// The node's attributes are read as properties, optionally passed through
	        	// evaluateCustomPropertyValues with the site's state, and extended by
	        	// getNodeFriendlyUrls. They are then copied into a fresh binder together with
	        	// nodeId and merged into the service binder, with the root flagged separately.
	        	if ( m_incProps)
		        {
		        	// Add all properties.
		
					DataBinder binderCustomProps = new DataBinder();
					
					Properties childNodeProps = SSHierarchyServiceHandler.getNodeAttributesAsProperties( section);
					
					if ( m_evaluateProps)
						evaluateCustomPropertyValues( m_siteInfo, childNodeProps);
					
					getNodeFriendlyUrls( m_siteInfo.m_siteId, nodeId, childNodeProps);
					
					addAllPropertiesToBinder( nodeId, childNodeProps, binderCustomProps);
					addPropsToServiceBinder( binderCustomProps, bIsRootCall);   
		        }

	            // Always 0, so every node's children are written.
	            return 0;
            }
	        catch (IOException e) 
	        {
	        	throw new ServiceException( e);
			}
    	}
    	
    	/**
    	 * Level 0 closes the root element and any deeper level closes a siteNode, mirroring the
    	 * choice made in callback.
    	 */
    	public int finishLevel( int nLevel) throws ServiceException
    	{
        	try 
        	{
	    		if ( nLevel > 0 )
		    		m_writer.write( "</siteNode>");
			    else 
				    m_writer.write( "</rootSiteNode>");
				    
				return 0;
		    }
        	catch (IOException e) 
        	{
	        	throw new ServiceException( e);
			}
    	}
    	
    	public void finish()
    	{
    	}
    }

    
    /**
     * Emits JavaScript that builds the navigation tree: the root as a new NavNode and each active
     * child as an addNode call on its parent's variable. Parallel stacks track the ancestors'
     * variable names and prefixes, plus per-node active and contributor-only flags, so finishLevel
     * knows what to pop and whether to close an if block.
     */
    public class NavScriptJSGeneratorHierarchyCallback implements HierarchyWalkerCallback
    {
    	BufferedWriter m_bufferedWriter = null;
    	SiteInfo m_siteInfo = null;
        String m_siteId = null;
        
        // Stacks of the JavaScript variable names of the ancestor nodes,
        // so that new nodes can be added to their parent.
        Vector m_parentVariablePrefixes = new Vector();
        Vector m_parentVariableNames = new Vector();
        Vector m_parentActiveFlags = new Vector();

        String m_rootVariableName = null;
        String m_rootVariablePrefix =  null;
        
        // Need this stack so we know to emit matching '}' after
        // all child nodes are processed.
        Vector m_contribOnlyFlags = new Vector();
        
    	/**
    	 * The constructor pushes the root name and prefix as a base entry. The root's own callback
    	 * pushes them again, and its finishLevel pops only that second pair, so the base entry
    	 * stays for the object's lifetime.
    	 */
    	NavScriptJSGeneratorHierarchyCallback(  SiteInfo siteInfo, BufferedWriter bufferedWriter, 
    			String strRootVariableName, String strRootPrefix)
    	{
    		m_siteInfo = siteInfo;
    		m_siteId = siteInfo.m_siteId;
    		m_bufferedWriter = bufferedWriter;
    		
            m_rootVariableName = strRootVariableName;
            m_rootVariablePrefix = strRootPrefix;
            
            // Add the default parent nodes.
            m_parentVariableNames.add( strRootVariableName);
            m_parentVariablePrefixes.add( strRootPrefix);
    	}
    	
    	/**
    	 * The second argument is used as a default label. The root reads navLabel instead, and any
    	 * node still lacking a label falls back to its label attribute. An inactive node returns 1
    	 * so its subtree is not emitted; an inactive root is an error.
    	 */
    	public int callback( Node section, String defaultLabel, int nLevel, int nOrdinal) throws ServiceException
    	{
    		// Children of inactive nodes are skipped
    		int nReturnVal = 1;
    		boolean bIsRootCall = ( nLevel == 0);
    		String strNodeVariableName = null;
    		String strNodeVariablePrefix = null;
    		String strParentVariableName = null;
    		String strParentNodeVariablePrefix = null;
    		String strNavLabel = null;
    		String strNodeId = null;
    		String strUrl = null;
    		boolean bNodeActive = false;
    		boolean bContributorOnly = StringUtils.convertToBool( SSHierarchyServiceHandler.getNodePropertyAllowMissing( section, "contributorOnly"), false);

    		// Now get the data from the XML node
    		bNodeActive = StringUtils.convertToBool( SSHierarchyServiceHandler.getNodePropertyAllowMissing( section, "active"), false);
    		
    		if ( bNodeActive)
    		{
    			nReturnVal = 0;
    			strNavLabel = defaultLabel;
    			
	    		// Determine the variable name for this node if active
	    		if ( bIsRootCall)
	    		{
	            	strNavLabel = SSHierarchyServiceHandler.getNodePropertyAllowMissing( section, "navLabel");
	            	strNodeVariableName = m_rootVariableName;
	            	strNodeVariablePrefix = m_rootVariablePrefix;
	    		}
	    		else
	    		{
	    			strParentVariableName = (String)m_parentVariableNames.elementAt( m_parentVariableNames.size() - 1);
	    			strParentNodeVariablePrefix = (String)m_parentVariablePrefixes.elementAt( m_parentVariablePrefixes.size() - 1);
	    			// Names come from the parent's prefix and the ordinal. With root prefix "n",
	    			// the root's third child (ordinal 2) becomes n_2, and that child's first child
	    			// becomes n_2_0; each is assigned from its parent's addNode call.
	    			strNodeVariableName = strParentNodeVariablePrefix + "_" + nOrdinal;
	    			strNodeVariablePrefix = strNodeVariableName;
	    		}
	    		
	            // This node becomes the parent of its children
	            m_parentVariableNames.add( strNodeVariableName);
	            // Pushed only for active nodes; finishLevel pops them only when the matching
	            // active flag is true.
	            m_parentVariablePrefixes.add( strNodeVariablePrefix);
	            
		        // If don't have the name yet...try again
		        if ( strNavLabel == null)
		        	strNavLabel = SSHierarchyServiceHandler.getNodePropertyAllowMissing( section, "label");

		        // Get the nodeId
		        strNodeId = SSHierarchyServiceHandler.getNodePropertyAllowMissing( section, "nodeId");
		        
		        strUrl = SSHierarchyServiceHandler.this.getSiteRelativePublishUrl( m_siteId, section);
		        
		        String strUrlPrefix = "ssUrlPrefix + ";
		        if ( strUrl.indexOf( "://") > 0)
		        	strUrlPrefix = "";
		        				
	    		if( strNavLabel != null && strUrl != null)
		        {
		            try 
		            {
		            	// The if block opened here stays open until this node's finishLevel, after
		            	// all descendants, so their statements also run only when SSContributor is
		            	// true.
		            	if ( bContributorOnly) // only emitted for contributors
		            	{
		            		m_bufferedWriter.write( "if (SSContributor)");
		            		m_bufferedWriter.newLine();
		            		m_bufferedWriter.write( "{");
		            		m_bufferedWriter.newLine();
		            	}
		
		        		// Both statement forms are left without their closing parenthesis, so
		        		// whatever writeCustomNodeProperties writes lands inside the call's
		        		// argument list before the ");" written below.
		        		if ( bIsRootCall)
		        		{
		        			m_bufferedWriter.write( 
		        				"var " + strNodeVariableName + " = " 
		        				+ "new NavNode("
		        				+ "'" + strNodeId + "'" + ","
		        				+ "'" + SSCommon.encodeStringAsJavaScript( strNavLabel, false) + "'" + ","
		        				+ strUrlPrefix + "'" + SSCommon.encodeUrlAsJavaScript( strUrl) + "'" + ","
		        				+ "null");
		        		}
		        		else
		        		{
		        			m_bufferedWriter.write( 
		        				strNodeVariableName
		        				+ "=" 
		        				+ strParentVariableName 
		        				+ ".addNode("
		        				+ "'" + strNodeId + "'" + ","
		        				+ "'" + SSCommon.encodeStringAsJavaScript( strNavLabel, false) + "'" + ","
		        				+ strUrlPrefix + "'" + SSCommon.encodeUrlAsJavaScript( strUrl) + "'");
		        		}
		                
		                // Add all properties.
		                SSHierarchyServiceHandler.this.writeCustomNodeProperties( m_bufferedWriter, m_siteInfo, section, false);
		                
 						m_bufferedWriter.write( ");");
		                m_bufferedWriter.newLine();
		            }
		            catch (IOException e) 
		            {
		            	throw new ServiceException( e);
		    		}
		        }
    		}
    		else // not active
    		{
    			if ( bIsRootCall)
		            throw new ServiceException( LocaleUtils.encodeMessage("csSSRootNodeNotActive", null));
    		}
    			
			// Both flags are pushed for every node, active or not, because finishLevel pops one of
			// each for every node.
			m_parentActiveFlags.add( new Boolean( bNodeActive));
    		
			m_contribOnlyFlags.add( new Boolean( bContributorOnly));
            
            return nReturnVal;
    	}
    	
    	/**
    	 * Pops the node's active flag first; names and prefixes come off only if the node was
    	 * active, matching what callback pushed. The closing brace is written only when the node
    	 * was both active and contributor-only.
    	 */
    	public int finishLevel( int nLevel) throws ServiceException
    	{
    		boolean bWasActive = false;
    		if ( m_parentActiveFlags.size() > 0)
    		{
				bWasActive = ((Boolean)m_parentActiveFlags.remove( m_parentActiveFlags.size() - 1)).booleanValue();
    	    	if ( bWasActive)
    	    	{
	    	    	if ( m_parentVariablePrefixes.size() > 0)
	    	            m_parentVariablePrefixes.remove( m_parentVariablePrefixes.size() - 1);
	    	        if ( m_parentVariableNames.size() > 0)
	    	            m_parentVariableNames.remove( m_parentVariableNames.size() - 1);
    	    	}
			}
    		
    		boolean bOnlyContrib = false;
    		if ( m_contribOnlyFlags.size() > 0)
			{
	    		bOnlyContrib = ((Boolean)m_contribOnlyFlags.remove( m_contribOnlyFlags.size() - 1)).booleanValue();
	    		if ( bOnlyContrib && bWasActive)
	    		{
	    			try 
	    			{
	    				m_bufferedWriter.write( "}");
		            	m_bufferedWriter.newLine();
	    			}
	    			catch (IOException e) 
	    			{
		            	throw new ServiceException( e);
		    		}
	    		}
			}
    		return 0;
    	}
    	
    	public void finish()
    	{
    	}
    }

    
    /**
     * Builds a new DOM document mirroring the tree: a site element for the root and nested section
     * elements, with id, level, label, href and custom properties as attributes. Every visited
     * node is appended and pushed, so the nesting follows the walk. Inactive nodes are pruned
     * afterwards in finish unless they are to be emitted.
     */
    public class NavScriptXmlDomGeneratorCallback implements HierarchyWalkerCallback
    {
    	Document m_domDoc = null;
    	SiteInfo m_siteInfo = null;
    	
        Vector m_parentNodes = new Vector();
        Vector m_inactiveNodes = new Vector();

        boolean m_bEmitInactiveNodes = false;
        
    	/**
    	 * Creates an empty namespace-aware document and pushes it as the base parent, so the
    	 * root's site element becomes the document element. Failures while creating it are printed
    	 * and raised as a ServiceException.
    	 */
    	NavScriptXmlDomGeneratorCallback( SiteInfo siteInfo, boolean bEmitInactive) throws ServiceException 
    	{
    		m_siteInfo = siteInfo;
    		m_bEmitInactiveNodes = bEmitInactive;

    		try
    		{
        		// Create new DOM document
        		DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
	            builderFactory.setNamespaceAware(true);
	
    			try 
    			{
	    			DocumentBuilder docBuilder = builderFactory.newDocumentBuilder();
	    			m_domDoc = docBuilder.newDocument();
	
		            m_parentNodes.addElement( m_domDoc);
		    	} 
	    		catch (Throwable t)
				{
		            System.out.println( "JalviVex problem creating XML DOM.");
		            System.out.println( t.getMessage());
		            t.printStackTrace();
	    			throw new ServiceException( t);
	    		}
    		}
    		catch ( Exception e)
    		{
    			throw new ServiceException( "Unable to generate site navigation XML", e);
    		}
    	}
    	
    	public int callback( Node section, String defaultLabel, int nLevel, int nOrdinal) throws ServiceException
    	{        
    		boolean bIsRootCall = (nLevel == 0);

    	    String nodeId = null;
    		Element curNode = m_domDoc.createElement( bIsRootCall ? "site" : "section");
    		
    		// Now get the data from the XML node
    		boolean bNodeActive = StringUtils.convertToBool( SSHierarchyServiceHandler.getNodePropertyAllowMissing( section, "active"), false);
    		
    		// When inactive nodes are excluded, the element is still created and appended, and the
    		// walk still descends into it because callback returns 0. Its whole subtree is dropped
    		// in finish when the element is removed: an inactive section with two active children
    		// yields three elements, and removing the section removes all three.
    		if ( !bNodeActive && !m_bEmitInactiveNodes)
    		{
    			// If we are including only active nodes then the rootNode must be active
    			if ( bIsRootCall)
					throw new ServiceException( LocaleUtils.encodeMessage("csSSRootNodeNotActive", null));
				// flag this node for later pruning
				m_inactiveNodes.addElement( curNode);
    		}
    		else
    		{
				String strNavLabel = defaultLabel;
	            String strUrl = null;
	
				// Only the root uses navLabel. Other nodes start from the default label passed by
				// the walker and fall back to the label attribute.
				if ( bIsRootCall)
				{
					strNavLabel = SSHierarchyServiceHandler.getNodePropertyAllowMissing( section, "navLabel");
				}
	
	    		if( strNavLabel == null)
	    			strNavLabel = SSHierarchyServiceHandler.getNodePropertyAllowMissing( section, "label");
	
	            nodeId = SSHierarchyServiceHandler.getNodePropertyAllowMissing( section, "nodeId");
	            
	            strUrl = SSHierarchyServiceHandler.this.getSiteRelativePublishUrl( 
	            	m_siteInfo.m_siteId, section);
	    		               
	    		// Without a label or URL the element gets no attributes but is still appended
	    		// below, so its place in the tree is kept.
	    		if( strNavLabel != null && strUrl != null)
	            {
	                try 
	                {
	                	if (bIsRootCall)
		            			curNode.setAttribute( "parent", "");
	                	
						// When inactive nodes are emitted, every written node gets an active
						// attribute of TRUE or FALSE, so consumers can tell them apart.
						if (m_bEmitInactiveNodes)
							curNode.setAttribute( "active", bNodeActive ? "TRUE" : "FALSE");
	
	                	curNode.setAttribute( "id", nodeId);
	                	curNode.setAttribute( "level", "" + nLevel);
	                	curNode.setAttribute( "label", strNavLabel);
	                	curNode.setAttribute( "href", strUrl);
	
	                	SSHierarchyServiceHandler.this.writeCustomNodeProperties( curNode, m_siteInfo, section, true);
	                }
	                catch (Exception e) 
	                {
		            	throw new ServiceException( e);
			    		}
	            }
    		}
		        // Add node to the current tree started
                //
            Node appendedNode = ((Node)m_parentNodes.elementAt( m_parentNodes.size() - 1)).appendChild( curNode);
        	// The appended node becomes the parent of this node's children. finishLevel pops it
        	// after they are done, so each callback's push is matched by exactly one pop.
        	m_parentNodes.addElement( appendedNode);
            
            return 0;
    	}
    	
    	public int finishLevel( int nLevel) throws ServiceException
    	{
    		if ( m_parentNodes.size() != 0)
				m_parentNodes.removeElementAt( m_parentNodes.size() - 1);

			return 0;
    	}
    	
    	// prune inactive
    	public void finish()
    	{
    		// Runs after the walk, so the stack-based nesting is complete before any element is
    		// detached. An error while removing one node is printed and the loop goes on with the
    		// rest.
    		for( int i = 0; i < m_inactiveNodes.size(); ++i)
    		{
    			try
    			{
    				Node child = (Node)m_inactiveNodes.elementAt( i);
    				child.getParentNode().removeChild( child);
    			} catch( Exception pruning_e) { pruning_e.printStackTrace(); }
    		}
    	}
    }

    
}
