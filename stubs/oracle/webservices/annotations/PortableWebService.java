/* Stand-in of the application server's web-service annotations: marks a portable web service; the JAX-WS runtime reads @WebService. */
package oracle.webservices.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface PortableWebService
{
  String name() default "";

  String serviceName() default "";

  String targetNamespace() default "";

  String portName() default "";

  String wsdlLocation() default "";

  String endpointInterface() default "";
}
