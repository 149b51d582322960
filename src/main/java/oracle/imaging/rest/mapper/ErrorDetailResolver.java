/*
 * Contract for turning any throwable, whatever its type, into an ErrorDetail; the resolver picks
 * the handling.
 */
package oracle.imaging.rest.mapper;

import oracle.imaging.rest.model.ErrorDetail;

public interface ErrorDetailResolver {
  /**
   * Resolve the supplied error/exception to a ErrorDetail object.
   *
   * @param errorThrowable the error to resolve
   * @return the resulting ErrorDetail
   */
  ErrorDetail resolve(Throwable errorThrowable);
}
