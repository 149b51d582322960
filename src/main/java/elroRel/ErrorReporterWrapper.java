/*
 * Routes Rhino's compiler warnings and errors into the server's Report trace, turning each
 * callback's details into an IdcMessage for the configured m_section. Warnings and errors are only
 * traced when SystemUtils.m_verbose is on. runtimeError goes through error, so it follows the same
 * rule, and then returns an EvaluatorException for the caller to throw.
 */
package elroRel;

import zendatra.common.Report;
import zendatra.common.SystemUtils;
import zendatra.util.IdcMessage;

import org.mozilla.javascript.ErrorReporter;
import org.mozilla.javascript.EvaluatorException;

public class ErrorReporterWrapper implements ErrorReporter {

	// a reporter for the Report (Trace) mechanism
	public String m_section;
	// optional default m_source value if not supplied with message
	public String m_source;

	public ErrorReporterWrapper() {
		// empty implementation
	}

	public ErrorReporterWrapper(String section) {
		m_section = section;
	}

	public IdcMessage makeMessage(String message, String sourceName,
			int line, String lineSource, int lineOffset) {
		// A null sourceName falls back to m_source, and to the literal "<unknown source>" when
		// m_source is also null, so the message always has a source argument.
		if (null == sourceName) {
			sourceName = m_source;
			if (null == m_source) {
				sourceName = "<unknown source>";
			}
		}
		// A negative line picks the message key without a position. Otherwise line and lineOffset
		// become the third and fourth message arguments. lineSource is never used in either case.
		if (line < 0)
			return new IdcMessage("csYuiCompressJSMessage", new Object[] {
					message, sourceName });
		else
			return new IdcMessage("csYuiCompressJSMessageWithLine",
					new Object[] { message, sourceName, line, lineOffset });
	}

	public void warning(String message, String sourceName, int line,
			String lineSource, int lineOffset) {
		if (SystemUtils.m_verbose) {
			IdcMessage msg = makeMessage(message, sourceName, line, lineSource,
					lineOffset);
			Report.warning(m_section, null, msg);
		}
	}

	public void error(String message, String sourceName, int line,
			String lineSource, int lineOffset) {
		if (SystemUtils.m_verbose) {
			IdcMessage msg = makeMessage(message, sourceName, line, lineSource,
					lineOffset);
			Report.error(m_section, null, msg);
		}
	}

	/**
	 * The exception is returned rather than thrown and carries only the message text, without
	 * source or position.
	 */
	public EvaluatorException runtimeError(String msg, String src, int line,
			String lineSource, int lineOffset) {
		error(msg, src, line, lineSource, lineOffset);

		return new EvaluatorException(msg);
	}

  /**
   * Version Info
   */
  public static Object idcVersionInfo(Object obj)
  {
    final String JSFILTER_VERSION = 
      "releaseInfo=dev,releaseRevision=$Rev: 71722 $";

    return JSFILTER_VERSION;
  }
}
