/*
 * Describes one BPEL process as seen through a SOA Composite and its Component: its identifier,
 * load flag, open and closed instance counts, services, fault text and SOAP URL. init fills the
 * identifier, flag, composite and both counts from the component, and callers set the other
 * values. Until they do, services and the SOAP URL are null and the fault text is an empty string.
 */
package privador.data;

import zendatra.common.Report;

import java.util.List;

import oracle.soa.management.CompositeDN;
import oracle.soa.management.facade.Component;
import oracle.soa.management.facade.Composite;
import oracle.soa.management.util.ComponentInstanceFilter;

public class BpelProcess {
	
	protected BpelIdentifier m_identifier = null;
	protected List<BpelService> m_services = null;
	protected boolean m_isLoaded = false;
	protected int m_openInstanceCount;
	protected int m_closedInstanceCount;
	protected String m_fault = "";
	protected String m_soapUrl;
	
	protected Composite m_soaProcessComposite;

	/**
	 * Both counts use one ComponentInstanceFilter, whose states are changed to the second list
	 * before the closed count. Any Throwable from counting is reported as a warning with the
	 * process id and not rethrown, so a count that was not reached keeps its prior value, which is
	 * 0 on a fresh object.
	 */
	public void init(Component component, Composite soaComposite, boolean isActive) {
		// component must be non-null, but a null DN is accepted and yields an identifier whose
		// fields are all null.
		CompositeDN compDN = component.getCompositeDN();
		m_identifier = new BpelIdentifier(compDN);
		m_isLoaded = isActive;
		m_soaProcessComposite = soaComposite;

		try {
			ComponentInstanceFilter filter = new ComponentInstanceFilter();
			// instance states counted as open
			filter.setStates(new int[] { 1, 2, 3 });
			m_openInstanceCount = component.getNumberOfInstances(filter);

			// instance states counted as closed
			filter.setStates(new int[] { 4, 5, 6, 7, 8, 9 });
			m_closedInstanceCount = component.getNumberOfInstances(filter);
		} catch (Throwable e) {
			Report.warning("privador", e,
					"csOBErrorGettingInstanceCount",
					new Object[] { m_identifier.m_processId });
		}
	}

	public BpelIdentifier getIdentifier() {
		return m_identifier;
	}
	
	public Composite getsoaComposite() {
		return m_soaProcessComposite;
	}

	public void setIdentifier(BpelIdentifier identifier) {
		m_identifier = identifier;
	}

	public List<BpelService> getServices() {
		return m_services;
	}

	public void setServices(List services) {
		m_services = services;
	}

	public void setIsLoaded(boolean isLoaded) {
		m_isLoaded = isLoaded;
	}

	public boolean isIsLoaded() {
		return m_isLoaded;
	}
	
	public String getSoapUrl() {
		return m_soapUrl;
	}

	public void setSoapUrl(String soapUrl) {
		m_soapUrl = soapUrl;
	}
	
	public String getFault() {
		return m_fault;
	}

	public void setFault(String fault) {
		this.m_fault = fault;
	}
	
	public void setOpenInstanceCount(int openInstanceCount) {
		m_openInstanceCount = openInstanceCount;
	}

	public int getOpenInstanceCount() {
		return m_openInstanceCount;
	}

	public void setClosedInstanceCount(int closedInstanceCount) {
		m_closedInstanceCount = closedInstanceCount;
	}

	public int getClosedInstanceCount() {
		return m_closedInstanceCount;
	}
    public static Object idcVersionInfo(Object ignored)
    {
        return "releaseInfo=dev,releaseRevision=$Rev: 119124 $";
    }
}
