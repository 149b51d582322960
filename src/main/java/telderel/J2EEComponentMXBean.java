package telderel;

import java.util.Map;

import javax.management.ObjectName;

/**
 * MXBean interface for getting instance-wide properties
 */
public interface J2EEComponentMXBean {

    /** @idcVersionInfo */
    public static final String IDC_VERSION_INFO = "releaseInfo=dev,releaseRevision=$Rev: 74303 $";

    /**
     * Get the name for this instance.
     * @return the name of the instance
     */
    public String getName() throws Exception;

    /**
     * Get the parent object name.
     * @return the parent object name
     */
    public ObjectName getParent() throws Exception;

    /**
     * Get a map of various instance properties.
     * <br>
     * There are many possible properties such as version and so on.
     * Different versions of EM may need different properties and
     * this interface does not need to change for the additional
     * properties, will only be the EMInstanceProperties map.
     * <br>
     * Possible properties:
     * <ul>
     *  <li>version</li>
     * </ul>
     *
     * @return map of EM properties, can be empty but not null
     */
    public Map<String, String> getEMInstanceProperties() throws Exception;

}
