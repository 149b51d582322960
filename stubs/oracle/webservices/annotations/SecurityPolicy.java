/* Stand-in of the application server's web-service annotations: a security policy attached to a service. */
package oracle.webservices.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface SecurityPolicy
{
  String value();
}
