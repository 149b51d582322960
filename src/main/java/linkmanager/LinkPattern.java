package linkmanager;

import zendatra.common.StringUtils;

import java.util.Properties;

/**
 * LinkPattern stores and provides information for a particular link pattern:
 * whether matches are filtered or accepted, whether evaluation continues, and
 * the link type.
 * 
 */
public class LinkPattern {
	public static final int LK_FILTER = -1;
	public static final int LK_PASS = 0;
	public static final int LK_ACCEPT = 1;

	public Properties m_props = null;
	public int m_acceptFlag = LK_PASS;
	public boolean m_isContinue = false;
	public String m_linkType = null;

	/**
	 * Initialize the pattern from its definition properties.
	 * 
	 * @param props pattern definition properties behind pattern
	 */
	public void init(Properties props) {
		m_props = props;
		String actStr = props.getProperty("lkpAccept");
		if (actStr.equals("filter")) {
			m_acceptFlag = LK_FILTER;
		} else if (actStr.equals("accept")) {
			m_acceptFlag = LK_ACCEPT;
		}
		m_isContinue = StringUtils.convertToBool(props.getProperty("lkpContinue"), false);
		m_linkType = props.getProperty("lkpLinkType");
	}

	/**
	 * Create a shallow clone of the pattern. The definition properties are shared
	 * with the clone.
	 * 
	 * @return shallow clone of the pattern
	 */
	public LinkPattern shallowClone() {
		LinkPattern lp = new LinkPattern();
		lp.m_acceptFlag = m_acceptFlag;
		lp.m_isContinue = m_isContinue;
		lp.m_linkType = m_linkType;
		lp.m_props = m_props;
		return lp;
	}

	public static Object idcVersionInfo(Object object) {
		return "releaseInfo=dev,releaseRevision=$Rev: 71006 $";
	}
}
