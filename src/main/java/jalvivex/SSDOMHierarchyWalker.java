/*
 * Walks a DOM tree depth first over element children only. It reports each node to the
 * HierarchyWalkerCallback before its children and calls finishLevel once that node's subtree is
 * done. finish is called once at the very end. A nonzero callback result skips that node's
 * children, and a nonzero result from a child's walk stops its later siblings.
 */
package jalvivex;

import zendatra.common.ServiceException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SSDOMHierarchyWalker implements SSHierarchyServiceHandler.HierarchyWalker
{
	SSHierarchyServiceHandler.HierarchyWalkerCallback m_callback = null;
	public void setCallback(SSHierarchyServiceHandler.HierarchyWalkerCallback callback)
	{
		m_callback = callback;
	}
	public SSDOMHierarchyWalker(SSHierarchyServiceHandler.HierarchyWalkerCallback callback)
	{
		setCallback(callback);
	}
	/**
	 * Starts at level 0 with child index 0, and calls finish once after the walk even when it
	 * stopped early.
	 */
	public int walk(Node root) throws ServiceException
	{
		int rc = walk(root,0,0);
		if (m_callback != null)
		{
			m_callback.finish();
		}
		return rc;
	}
	/**
	 * With no callback, every element is visited and 0 is returned.
	 */
	private int walk(Node n, int level, int iChild) throws ServiceException
	{
		int rc=0;
		if (m_callback != null)
		{
			rc = m_callback.callback(n,null,level,iChild);
		}
		if( rc == 0 )
		{
			Node nChild = getFirstChildElement(n);
			iChild = 0; // reused as the index of the child being walked
			while( nChild != null && rc == 0 )
			{
				Node nNextSib = getSiblingElement(nChild,true); // get BEFORE any modifications in recursion
				rc = walk(nChild, level+1, iChild);
				nChild = nNextSib;
				iChild++;
			}
		}

		// finishLevel runs even when the callback returned nonzero, and its result replaces rc as
		// the value handed to the parent.
		if (m_callback != null)
			rc = m_callback.finishLevel(level);

		return rc;
	}

	/**
	 * Returns the first child that is an Element, or null when there is none; for <p>text<b/></p>
	 * it returns the b element.
	 */
	public static Element getFirstChildElement(Node node)
	{
		Element childElement = null;
		Node child = null;
		NodeList nlChildrenOfNode = node.getChildNodes();
		int iChild;
		int cChildren = nlChildrenOfNode.getLength();
		boolean bFoundElement = false;
		for( iChild = 0; iChild < cChildren && !bFoundElement; iChild++ )
		{
			child = nlChildrenOfNode.item(iChild);
			if( child instanceof Element )
			{
				childElement = (Element)child;
				bFoundElement = true;
			}
		}

		if( !bFoundElement )
		{
			childElement = null;
		}

		return childElement;
	}
	/**
	 * Steps forward or backward from nRef, skipping non-element nodes, and returns the nearest
	 * Element, or null at the end of the sibling list; nRef itself is never returned.
	 */
	public static Node getSiblingElement(Node nRef, boolean bForward)
	{
		Element siblingElement = null;
		Node nCurrent = null;
		boolean bFoundElement = false;

		for( nCurrent = nRef;
				 !bFoundElement;
				 )
		{
			nCurrent = (bForward)? nCurrent.getNextSibling() : nCurrent.getPreviousSibling();
			if( nCurrent == null )
			{
				break;
			}
			if( nCurrent instanceof Element )
			{
				siblingElement = (Element)nCurrent;
				bFoundElement = true;
			}
		}

		if( !bFoundElement )
		{
			siblingElement = null;
		}

		return siblingElement;
	}


}
