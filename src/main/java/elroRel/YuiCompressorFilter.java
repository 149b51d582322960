/*
 * Hooks into web layout file writes and compresses CSS and JavaScript content before it is stored.
 * doFilter acts only on the "writeWeblayoutFile" parameter: it takes the path and content from the
 * context's cached objects and sets compressed output as the return value. Settings are built
 * lazily into m_env and m_reporter on the first compression and reused by every later call on this
 * instance.
 */
package elroRel;

import com.yahoo.platform.yui.compressor.CssCompressor;
import com.yahoo.platform.yui.compressor.JavaScriptCompressor;

import zendatra.common.ExecutionContext;
import zendatra.common.IdcCharArrayWriter;
import zendatra.common.ServiceException;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.Workspace;
import zendatra.shared.FilterImplementor;
import zendatra.shared.SharedObjects;

import java.io.CharArrayReader;
import java.io.Reader;

import org.mozilla.javascript.ErrorReporter;

public class YuiCompressorFilter implements FilterImplementor {
	public YuiCompressorEnvironment m_env;

	public ErrorReporter m_reporter;

	public YuiCompressorFilter() {
		// nothing special to do
	}

	public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt)
			throws ServiceException {
		// get the filter parameter
		String filterName = (String) cxt.getCachedObject("filterParameter");
		// Any other filter parameter passes through untouched, and the method always returns 0.
		if (filterName.equals("writeWeblayoutFile")) {
			String filePath = (String) cxt.getCachedObject("filePath");
			IdcCharArrayWriter fileContent = 
				(IdcCharArrayWriter) cxt
					.getCachedObject("fileContent");
			IdcCharArrayWriter newContent = applyYuiCompression(filePath,
					fileContent, cxt);
			// A null result means the file was not compressed, so no return value is set on the
			// context.
			if (newContent != null)
				cxt.setReturnValue(newContent);
		}

		return 0;
	}

	public void initYuiCompression() {
		m_env = new YuiCompressorEnvironment();

		// Enabled if set true; when not set, enabled outside a development
		// environment.
		boolean useYuiCompressor = 
			SharedObjects.getEnvValueAsBoolean(
				"UseYuiCompressor", !SystemUtils.m_isDevelopmentEnvironment);

		// The options string is applied before the enable check, so when the compressor is off the
		// forced disables below override any disable-css or disable-js values.
		String optionsString = SharedObjects
				.getEnvironmentValue("YuiCompressorOptions");
		if (optionsString != null)
			m_env.setFromOptionsString(optionsString);

		// m_reporter is only created when compression is on. When it is off, both kinds are forced
		// off, so the JavaScript path, which needs m_reporter, is never reached.
		if (useYuiCompressor)
			m_reporter = new ErrorReporterWrapper("publish");
		else {
			m_env.m_disableCSSCompress = true;
			m_env.m_disableJSCompress = true;
		}
	}

	/**
	 * Apply YUI yuiCompressor methods as appropriate and return the result
	 * 
	 * @param fileName
	 * @param source
	 * @param cxt
	 * @return transformed file (null if no transformed applied)
	 * @throws ServiceException
	 */
	public IdcCharArrayWriter applyYuiCompression(String fileName,
			IdcCharArrayWriter source, ExecutionContext cxt)
			throws ServiceException {
		if (m_env == null)
			initYuiCompression();

		// strip off compression if present
		if (fileName.endsWith(".gz"))
			fileName = fileName.substring(0, fileName.length() - 3);

		boolean doCSS = !m_env.m_disableCSSCompress && fileName.endsWith(".css");
		// CSS wins if both checks could hold, but the two extensions already exclude each other.
		boolean doJS = !doCSS && !m_env.m_disableJSCompress && fileName.endsWith(".js");

		if (!doCSS && !doJS)
			return null;

		// convert source to reader
		Reader reader = new CharArrayReader(source.m_charArray, 0,
				source.size());

		// size the work area at the same largeness as the source file
		IdcCharArrayWriter target = new IdcCharArrayWriter(source.m_length);

		try {
			if (doCSS) {
				CssCompressor c = new CssCompressor(reader);
				c.compress(target, m_env.m_lineBreak);
			} else if (doJS) {
				JavaScriptCompressor c = new JavaScriptCompressor(reader,
						m_reporter);
				c.compress(target, m_env.m_lineBreak, m_env.m_doMunge,
						m_env.m_verbose, m_env.m_preserveSemicolons,
						m_env.m_disableOptimizations);
			}
		} catch (Exception e) {
			// Any compressor failure, including errors raised through m_reporter, becomes a
			// ServiceException naming the file with ".gz" already stripped.
			throw new ServiceException(e, "csYuiUnableToCompress",
					new Object[] { fileName });
		}

		return target;
	}

	/**
	 * Version Info
	 */
	public static Object idcVersionInfo(Object obj) {
		final String JSFILTER_VERSION = 
			"releaseInfo=dev,releaseRevision=$Rev: 94233 $";

		return JSFILTER_VERSION;
	}
}
