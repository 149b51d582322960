/*
 * Names a deployed composite by domain, composite name and revision, either copied from a
 * CompositeDN or set field by field.
 */
package privador.data;

import oracle.soa.management.CompositeDN;

public class BpelIdentifier {
	
	protected String m_domainId;
	protected String m_processId;
	protected String m_revisionTag;
	
	public BpelIdentifier() {
		super();
	}

	/**
	 * A null DN leaves all three values null, which is the same state the no-argument constructor
	 * gives.
	 */
	public BpelIdentifier(CompositeDN compDN) {
		if (compDN != null) {
			m_domainId = compDN.getDomainName();
			m_processId = compDN.getCompositeName();
			m_revisionTag = compDN.getRevision();
		}
	}

	public void setDomainId(String domainId) {
		m_domainId = domainId;
	}

	public String getDomainId() {
		return m_domainId;
	}

	public void setProcessId(String processId) {
		m_processId = processId;
	}

	public String getProcessId() {
		return m_processId;
	}

	public void setRevisionTag(String revisionTag) {
		m_revisionTag = revisionTag;
	}

	public String getRevisionTag() {
		return m_revisionTag;
	}
    public static Object idcVersionInfo(Object ignored)
    {
        return "releaseInfo=dev,releaseRevision=$Rev: 76220 $";
    }
}
