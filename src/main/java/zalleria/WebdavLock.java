/*
 * Holds one WebDAV lock's properties in memory, both when a lock is first requested and when it is
 * rebuilt from a stored row. The short constructor sets the expiry to the current time plus the
 * timeout and marks the lock unsaved; the full constructor takes a stored expiry and saved flag as
 * they are. The owner is kept as either an XML element or a string, and each getter builds the
 * missing form on first use and caches it. update() moves the expiry forward by the stored
 * timeout, and getTimeLeft() measures against that expiry.
 */
package zalleria;

import zendatra.common.Report;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataException;

import java.util.Date;

import org.w3c.dom.Element;

/**
 * Wraps a lock token and all of the properties supported by Content Server.
 * This class is also used as a persistent storage for webdav lock information.
 * 
 */
public class WebdavLock
{
	/** The lock token associated with the webdavlock. */
	protected String m_id;

	/** The type of lock associated with the object. */
	public String m_type;

	/** The ownership scope of the lock. */
	public String m_scope;

	/** The owner's href. */
	public String m_ownerStr;
	/**
	 * Owner in XML element form; the constructor fills at most one of m_owner and m_ownerStr, and
	 * the getters fill in the other one later.
	 */
	public Element m_owner;

	/** The depth of the lock. */
	public String m_depth;

	/** Whether the lock is for a virtual (non-existent) resource. */
	public boolean m_isVirtual;
	
	/** The ZendatraUser that created the lock. */ 
	public String m_contentServerUser;

	/** The date and time when the lock expires, used internally. */
	public long m_expirationDate;


	/** The timeout specified on the lock. */
	public long m_timeout;

	/** Whether the lock has been saved to the database. */
	private boolean m_isSaved = false;


	/**
	 * Convenience constructor.
	 */
	public WebdavLock(String lockStr, String type, String scope,
					  Object owner, String depth, boolean isVirtual,
					  String cSUser, long timeout)
	{
		// The timeout is added to a millisecond clock value, so it is taken as milliseconds; a
		// timeout of 60000 puts the expiry one minute ahead.
		this(lockStr, type, scope, owner, depth, isVirtual, cSUser, timeout, false,
			 new Date().getTime() + timeout);
	}

	/**
	 * The owner may be passed in either as a String or as an Element;
	 * it is stored in the matching field.
	 */
	public WebdavLock(String lockStr, String type, String scope,
					  Object owner, String depth, boolean isVirtual,
					  String cSUser, long timeout, boolean wasSaved, long expirationDate)
	{

		setID(lockStr);
		
		// An owner that is neither an Element nor a String, null included, leaves both owner
		// fields null, so both owner getters then return null.
		if (owner instanceof Element) {
			m_owner = (Element)owner;
		}
		else if (owner instanceof String) {
			m_ownerStr = (String)owner;
		}

		m_type = type;
		m_scope = scope;
		m_isVirtual = isVirtual;
		m_depth = depth;
		m_contentServerUser = cSUser;
		m_timeout = timeout;
		m_isSaved = wasSaved;
		m_expirationDate = expirationDate;

		SystemUtils.trace("webdavlocks", "Created Lock: " + m_id );
	}

	/**
	 * Returns the intra-doc lock ID associated with this webdav lock. It is a direct
	 * equivalent, it is not a one-way hash.  It is also not a
	 * webdav formatted token (ie, with the opaquelocktoken: prefix)
	 */
	public String getId()
	{
		return m_id;
	}

	/**
	 * Get the owner as XML/Element, if it was provided as a string, convert it.
	 */
	public Element getOwner()
	{
		// On a parse failure the error is reported and null is returned; m_owner stays null, so
		// the next call tries the conversion again.
		if (m_owner == null && m_ownerStr != null) {
			try {
				m_owner = WebdavXMLUtils.fromString(m_ownerStr);
			} catch (DataException e) {
				Report.error("webdavlocks", "Could not create webdav owner element from string: " + m_ownerStr, e);
			}
		}
		
		return m_owner;
	}

	/**
	 * Get the owner as a string, if it was provided as xml/Element, convert it.
	 */
	public String getOwnerStr()
	{
		if (m_ownerStr == null && m_owner != null) {
			// Once cached, this string is returned from then on, so later changes to m_owner do
			// not show up here.
			m_ownerStr = WebdavXMLUtils.elementToString(m_owner);
		}

		return m_ownerStr;
	}

	/**
	 * Return the lock expiration date.
	 */
	public long getExpirationDate()
	{
		return m_expirationDate;
	}

	/**
	 * Return the lock type.
	 */
	public String getType()
	{
		return m_type;
	}

	/** Return the lock scope.*/
	public String getScope()
	{
		return m_scope;
	}

	/**
	 * Return the webdav lock depth (0, infinity).
	 */
	public String getDepth()
	{
		return m_depth;
	}

	/**
	 * Return a webdav formatted token to discern this lock.
	 */
	public String getToken()
	{
		// the id is url encoded so that characters such as a slash survive in the token
		return "opaquelocktoken:"+StringUtils.urlEncodeEx( getId(), true, "Full", "UTF-8" );
	}

	/**
	 * Get the Zendatra user that created the lock. 
	 */
	public String getContentServerUser()
	{
		return m_contentServerUser;
	}
	
	/**
	 * Return the timeout provided at the time of creation.
	 */
	public long getTimeout()
	{
		return m_timeout;
	}
	
	/**
	 * Returns whether the lock has been saved to the database. 
	 */
	public boolean isSaved()
	{
		return m_isSaved;
	}
	
	/**
	 * Set the boolean for whether the lock has been saved to the database. 
	 */
	public void setSaved(boolean isSaved)
	{
		m_isSaved = isSaved; 
	}

	/**
	 * Return the amount of time left before the lock expires.
	 */
	public long getTimeLeft()
	{
		Date now = new Date();
		// Goes negative once the lock has expired; an expiry 1000 ms in the past gives -1000.
		return m_expirationDate - now.getTime();
	}

	/**
	 * Return whether the associated resource does not exist.
	 */
	public boolean isVirtual()
	{
		return m_isVirtual;
	}

	/**
	 * Set the whether the lock is virtual.
	 */
	public void setVirtual(boolean isVirtual)
	{
		m_isVirtual = isVirtual;
	}

	/**
	 * Set the primary ID of this webdav lock. A hash generated from
	 * this will be the ID used as the primary for the WebDavLock table.
	 */
	public void setID(String lockStr)
	{
		// Kept unhashed; WebdavLocksManager passes it through sha1HexEncodeHash to build the lID
		// key column.
		m_id = lockStr;
	}

	/** 
	 * Set the expiration date.
	 */
	public void setExpirationDate(long expDate)
	{
		m_expirationDate = expDate;
	}

	/**
	 * Refresh advances the timeout for the lock.
	 *
	 */
	public void update()
	{
		Date now = new Date();
		// The new expiry counts from now, not from the old expiry; with a 60000 ms timeout, a
		// refresh at time T gives T+60000 however much time was left.
		m_expirationDate = now.getTime() + m_timeout;
	}

	public static Object idcVersionInfo( Object pThis )
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 87869 $"; //$NON-NLS-1$
	}

}
