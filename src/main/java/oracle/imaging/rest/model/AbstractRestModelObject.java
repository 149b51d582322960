package oracle.imaging.rest.model;

import com.fasterxml.jackson.annotation.JsonFilter;

/**
 *  Ensures that all model objects are exposed onto the wire with field filtering.
 *
 */
@JsonFilter("fields")
public interface AbstractRestModelObject {
}
