package evdatec;

import zendatra.common.ServiceException;

import java.util.Properties;

/**
 * Contract for extractors that read the file at a path and put metadata values into a supplied
 * Properties, reporting failure as ServiceException.
 */
public interface MetadataExtractor
{
  String IDC_VERSION_INFO = "releaseInfo=dev,releaseRevision=$Rev: 168820 $";

  void initialize() throws ServiceException;

  void extractMetadata(String inputFilePath, Properties output) throws ServiceException;
}
