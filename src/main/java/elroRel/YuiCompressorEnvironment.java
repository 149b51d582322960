/*
 * Holds the switches that the compression filter passes to the CSS and JavaScript compressors, and
 * fills them from an options string. Each option is read as an integer, and the field's current
 * value is the default, so any option left out of the string keeps its previous setting.
 */
package elroRel;

import zendatra.util.MapUtils;

import java.util.HashMap;
import java.util.Map;

public class YuiCompressorEnvironment {
	// CSS
	public boolean m_disableCSSCompress;

	// JavaScript
	public boolean m_disableJSCompress;

	// general
	public int m_lineBreak = 120;

	// JavaScript options
	public boolean m_doMunge;
	public boolean m_verbose;
	public boolean m_preserveSemicolons;
	public boolean m_disableOptimizations;

	public void setFromOptionsString(String optionsString) {
		Map options = new HashMap();
		MapUtils.fillMapFromOptionsString(options, optionsString);

		// Any nonzero value turns a flag on and 0 turns it off. For example, "disable-css=1" sets
		// m_disableCSSCompress to true.
		m_disableCSSCompress = 
			(MapUtils.getIntValueFromMap(options, "disable-css",
				m_disableCSSCompress ? 1 : 0) != 0);
		m_disableJSCompress = 
			(MapUtils.getIntValueFromMap(options, "disable-js",
				m_disableJSCompress ? 1 : 0) != 0);
		m_lineBreak = MapUtils.getIntValueFromMap(options, "line-break",
				m_lineBreak);
		// This flag is inverted: nomunge=1 gives m_doMunge false and nomunge=0 gives true. The
		// default passed in is flipped to match, so a missing option leaves m_doMunge unchanged.
		m_doMunge = 
			(MapUtils.getIntValueFromMap(options, "nomunge",
				m_doMunge ? 0 : 1) == 0);
		m_verbose = 
			(MapUtils.getIntValueFromMap(options, "verbose",
				m_verbose ? 1 : 0) != 0);
		m_preserveSemicolons = 
			(MapUtils.getIntValueFromMap(options, "preserve-semi",
				m_preserveSemicolons ? 1 : 0) != 0);
		m_disableOptimizations = 
			(MapUtils.getIntValueFromMap(options, "disable-optimizations",
				m_disableOptimizations ? 1 : 0) != 0);
	}

  /**
   * Version Info
   */
  public static Object idcVersionInfo(Object obj)
  {
    final String YUI_VERSION = 
      "releaseInfo=dev,releaseRevision=$Rev: 71722 $";

    return YUI_VERSION;
  }
}
