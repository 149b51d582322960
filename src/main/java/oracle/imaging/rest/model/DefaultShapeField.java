package oracle.imaging.rest.model;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 *  Marks the REST model field as being part of the default resource shape.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface DefaultShapeField {
}
