package oracle.imaging.viewer.cache.repository;

import java.io.File;
import java.io.InputStream;

import javax.activation.DataHandler;

import oracle.imaging.RenderingException;
import oracle.imaging.viewer.cache.cachedobject.CacheObjectID;
import oracle.imaging.viewer.cache.common.UsersAnnotationSecurity;

/**
 * Gets configuration settings
 **/
public interface CacheRepository 
{
  /**
   * Retrieves the stream of the document source
   * @param objectID
   * @throws RenderingException 
   */
  public InputStream retrieveDocument(CacheObjectID objectID) throws RenderingException;

  public void validateRenderableDocument(CacheObjectID objectID, File inputFile) throws RenderingException;
  
  /**
   * Retrieves the Annotations document 
   * @param objectID
   * @throws RenderingException
   */
  public DataHandler retrieveAnnotations(CacheObjectID objectID) throws RenderingException;
  
  /**
   * Retrieves the Annotations document
   * @param documentID
   * @param version
   * @throws RenderingException
   */
  public DataHandler retrieveAnnotations(String documentID, long version) throws RenderingException;
  
  /**
   * Returns the cache home directory
   * @return - the cache directory
   */
  public String getCachePath() throws RenderingException;
  
  /**
   * Returns the document cache duration
   * @return - days to keep the cached documents
   */
  public int getCacheDays() throws RenderingException;
  
  public Boolean getCacheUsingEncryption() throws RenderingException;
  
  public UsersAnnotationSecurity getAnnotationSecurity(Object principal, String annotationsID) throws RenderingException;

  public String getGDFontPath() throws RenderingException;
  
  public int getViewerMaxPages() throws RenderingException;
  
  public Long getOITProcessTimeout() throws RenderingException;
  
  public String getOITProcessTimezone() throws RenderingException;
  
  /**
   * gets the preferred DPI
   * @throws RenderingException
   */
  public Integer getPreferredDpi() throws RenderingException;
  
  public long findLatestVersion(String documentID) throws RenderingException;
  
  public boolean getMaintainImageDimensions() throws RenderingException;
}
