/*
 * Holds the Jackson view classes; V1_2 extends V1, so a V1_2 view also includes V1 properties.
 */
package oracle.imaging.rest.model;

public final class Versions {
    /**
     * Marker for model property introduced in version 1.0 of the REST API.
     */
    public static class V1 {
    }

    /**
     * Marker for model property introduced in version 1.2 of the REST API.
     */
    public static class V1_2 extends V1 {
    }
}
