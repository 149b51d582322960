/*
 * Holds a named payload entry with three optional string values. Each is-method reports only
 * whether its value is non-null, so several can be true at once, and all are false until the
 * public fields are set.
 */
package privador.data;

public class PayloadMap {
	
	public String m_name = null;
	public String m_field = null;
	public String m_literal = null;
	public String m_combo = null;

	public PayloadMap(String name) {
		m_name = name;
	}

	public void setName(String name) {
		m_name = name;
	}

	public String getName() {
		return m_name;
	}

	public boolean isLiteral() {
		return (m_literal != null) ? true : false;
	}

	public boolean isCombo() {
		return (m_combo != null) ? true : false;
	}

	public boolean isField() {
		return (m_field != null) ? true : false;
	}
    public static Object idcVersionInfo(Object ignored)
    {
        return "releaseInfo=dev,releaseRevision=$Rev: 119117 $";
    }
}
