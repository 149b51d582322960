/*
 * Method annotation kept at runtime; its @HttpMethod meta-annotation tells JAX-RS to route HTTP
 * PATCH requests to the methods it marks.
 */
package oracle.imaging.rest.servlet.services;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.ws.rs.HttpMethod;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@HttpMethod("PATCH")
public @interface PATCH {}
