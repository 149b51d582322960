package oracle.imaging.rest.model;

/**
 *  A marker interface indicating that an implementing class is a REST API model
 *     object that will be exposed on the wire in one or more media-types, such as
 *     {@link javax.ws.rs.core.MediaType#APPLICATION_XML APPLICATION_XML} or
 *     {@link javax.ws.rs.core.MediaType#APPLICATION_JSON APPLICATION_JSON}.
 *
 */
public interface ModelObject
    extends AbstractRestModelObject {
}
