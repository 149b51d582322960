/* A storage of exported records, its class named by the SimpleStorageImplementors table. */
package norrano.simplestorage;

import java.io.InputStream;
import java.util.Properties;

public interface SimpleStorage
{
  /** Stores the stream of a batch (its metadata file when isMetadata), named by props' fileName. */
  void insertFileArchive(String batchID, InputStream in, boolean isMetadata, Properties props) throws Exception;

  /** Stores the unpacked file in the props' parentFolderName. */
  void insertFileUnpacked(String filePath, Properties props) throws Exception;
}
