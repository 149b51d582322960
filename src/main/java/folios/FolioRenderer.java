/*
 * Defines how a folio is turned into output. FolioManager.createRenderer instantiates the
 * registered class, and init supplies the folio binder, the manager and an output stream. render
 * then writes the result to that stream. The download name, format and extension describe that
 * output for delivery.
 */
package folios;

import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;

import java.io.OutputStream;

/**
 * This interface provides a common interface for rendering a folio into a
 * given file format or delivery type.
 */
public interface FolioRenderer
{
	public static final String IDC_VERSION_INFO = "releaseInfo=dev,releaseRevision=$Rev: 94334 $";

	/**
	 * Initialize renderer.
	 *
	 * @param folioBinder the folio definition
	 * @param manager folio manager
	 * @param outStream stream in which to write the rendered output
	 * @throws ServiceException
	 */
	public void init(DataBinder folioBinder, FolioManager manager, OutputStream outStream)
		throws ServiceException;
	/**
	 * Render the folio specified by the folioBinder parameter.
	 *
	 * @throws DataException
	 */
	public void render() throws DataException, ServiceException;

	/**
	 * @return desired download name
	 */
	public String getDownloadName();
	/**
	 * @return desired MIME/IDC format of the rendered file
	 */
	public String getDownloadFormat();
	/**
	 * @return desired download extension
	 */
	public String getDownloadExtension();
}
