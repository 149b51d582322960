/* Stand-in of the application server's web-service annotations: the security policies attached to a service. */
package oracle.webservices.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface SecurityPolicies
{
  SecurityPolicy[] value();
}
