/* Stand-in of the platform's management bean annotation: the description of an attribute or
 * operation, given as a resource key of a bundle. */
package oracle.as.jmx.framework.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Description
{
  String resourceKey() default "";

  String resourceBundleBaseName() default "";

  String value() default "";
}
