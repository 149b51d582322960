/* Stand-in of the application server's web service policy annotation: names the policy file
 * attached to a web service. */
package weblogic.jws;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface Policy
{
  String uri();

  boolean attachToWsdl() default false;
}
