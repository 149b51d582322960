package oracle.imaging.rest.query;

/**
 * Marker interface for REST query language expressions parsed by ANTLR from an incoming query.
 */
public interface QueryExpression {
}
