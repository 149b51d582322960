/*
 * Wraps an object array as a value whose equality and hash come from its elements, so arrays with
 * equal contents compare equal; toString joins the elements with commas.
 */
package taskpanel;

public class Immutable
{
	Object[] m_obj;

	public Immutable(Object[] obj)
	{
		m_obj = obj;
	}

	Integer m_nHashCode = null;

	public int hashCode()
	{
		// The hash is the sum of the element hashes, computed once and cached, so the array must
		// not change afterwards; elements hashing to 3 and 4 give 7 in either order.
		if (m_nHashCode == null)
		{
			int nHash = 0;
			for (int i = 0; i < m_obj.length; ++i)
			{                
				nHash += m_obj[i].hashCode();
			}
			m_nHashCode = new Integer(nHash);
		}
		return m_nHashCode;
	}

	public boolean equals(Object obj)
	{
		if (obj instanceof Immutable)
		{
			Immutable im = (Immutable) obj;

			if (m_obj.length != im.m_obj.length) return false;

			for (int i = 0; i < m_obj.length; ++i)
			{                
				if (!(m_obj[i].equals(im.m_obj[i]))) return false;
			}

			return true;
		}
		return false;
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < m_obj.length; ++i)
		{                
			if (i != 0) sb.append(", ");

			sb.append(m_obj[i]);
		}

		return sb.toString();
	}

	/**
	 * Version information of this component.
	 * @return releaseInfo string
	 */
	public static Object idcVersionInfo(Object arg) {
		return "releaseInfo=dev,releaseRevision=$Rev: 62822 $";
	}

}
