/*
 * Gives the JAX-RS runtime's JSON provider the REST services' ObjectMapper (ImagingRestUtils), so
 * entities and error details are written by the same rules as the resources' own bodies; the model
 * objects' field filter "fields" writes every field.
 */
package oracle.imaging.rest.mapper;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ser.impl.SimpleBeanPropertyFilter;
import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider;

import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;

import oracle.imaging.rest.servlet.services.ImagingRestUtils;

@Provider
public class ObjectMapperResolver implements ContextResolver<ObjectMapper> {
    private final ObjectMapper mapper = ImagingRestUtils.getObjectMapper().copy()
            .setFilterProvider(new SimpleFilterProvider().addFilter("fields", SimpleBeanPropertyFilter.serializeAll()));

    @Override
    public ObjectMapper getContext(Class<?> type) {
        return mapper;
    }
}
