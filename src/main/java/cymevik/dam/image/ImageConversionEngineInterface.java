/*
 * Defines the contract of an image rendition engine. The implementations in this package need init
 * before any other call and read results only after launchEngine. engineReportedError and
 * buildErrorMessage report on the last run, getRenditionInfoParam and loadImageInfoToMap supply
 * image information, and cleanup releases anything left behind.
 */
package cymevik.dam.image;

import cymevik.data.TimeOutData;

import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.util.IdcMessage;

import java.util.Map;

public interface ImageConversionEngineInterface
{
	void init(String iedName, String iedPath, Map iedFlags, ExecutionContext cxt);
	String getFlagValue(String key);
	boolean validateEngine();
	void launchEngine(String engineParameters, TimeOutData timeout, String sourceFile, IdcMessage statusMsg) throws ServiceException;
	boolean engineReportedError();
	String buildErrorMessage();
	void cleanup();
	String getRenditionInfoParam();
	Map loadImageInfoToMap();
	public static final String IDC_VERSION_INFO = "releaseInfo=dev,releaseRevision=$Rev: 86464 $";
}
