/*
 * Converter handler that, while preparing the web-viewable, copies the local outputUrlPath value
 * from the binder into the local UnpackedHtmlRenditionUrl, so the output location is exposed under
 * that name.
 */
package contentserver.htmlconverter;

import zendatra.server.converter.ConverterHandler;

public class HtmlViewerHandler extends ConverterHandler
{
	@Override
	public void prepareWebviewable()
	{
		String outputUrlPath = m_binder.getLocal("outputUrlPath");
		m_binder.putLocal("UnpackedHtmlRenditionUrl", outputUrlPath);
	}

	/**
	 * IDC Version information.
	 *
	 * @return Version string of the form "releaseInfo=[name],releaseRevision=[number]".
	 */
	public static Object idcVersionInfo(Object obj) {
		return "releaseInfo=dev,releaseRevision=$Rev: 86464 $";
	}

}
