/*
 * Contract for turning one exception type into an ErrorDetail without building an HTTP response.
 */
package oracle.imaging.rest.mapper;

import oracle.imaging.rest.model.ErrorDetail;

public interface ErrorDetailMapper<E extends Throwable> {
  /**
   * Convert the supplied exception to an ErrorDetail object.
   *
   * @param exception the exception to convert
   * @return the resulting ErrorDetail
   */
  public ErrorDetail getErrorDetail(E exception);
}
