/*
 * Static helpers for the integration: checking whether a component is enabled, reading the storage
 * rule field's default, adding a metadata field when it is missing, and describing the config file
 * found relative to IdcHomeDir. Each helper reports problems through Report and returns a fallback
 * value or does nothing, rather than throwing.
 */
package pridalin;

import zendatra.common.FileUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataException;
import zendatra.data.IdcProperties;
import zendatra.data.Workspace;
import zendatra.server.utils.ComponentListEditor;
import zendatra.shared.MetaFieldData;
import zendatra.shared.MetaFieldUtils;
import zendatra.shared.SharedObjects;
import zendatra.util.IdcMessage;

import java.io.IOException;
import java.util.Properties;
import java.util.Vector;

public class PridaLinUtils {
    public PridaLinUtils() {
    }

    /**
     * A new ComponentListEditor is initialised on every call; any exception is logged and treated
     * as disabled, so false means either disabled or unknown.
     */
    public static boolean isComponentEnabled(String componentName) {
        boolean result = false;
        try {
            ComponentListEditor cle = new ComponentListEditor();
            cle.init(false);
            if (cle.isComponentEnabled(componentName)) {
                result = true;
            }
        } catch (Exception e) {
            Report.error(null, e,
                         new IdcMessage("csPridaLinUnableToDetermineComponentState", new Object[] { componentName }));
        }
        return result;
    }

    /**
     * Returns the default column of the xStorageRule row in the cached DocMetaDefinition table, or
     * null when the table is not loaded (which is logged) or the field is not defined.
     */
    public static String getDefaultStorageRule() {
        MetaFieldData metaData = (MetaFieldData)SharedObjects.getTable("DocMetaDefinition");  
        String defaultValue = null;
        if (metaData == null) {
            Report.error("pridalin", null, new ServiceException("!csCustomContentDefNotLoaded"));
        } else {
            Vector m_defaultStorageRule = new Vector();
            // findRow replaces the empty Vector created above; a null result means no row has that
            // name.
            m_defaultStorageRule = metaData.findRow(metaData.m_nameIndex, "xStorageRule");
            if (m_defaultStorageRule != null) {
                defaultValue = (String)m_defaultStorageRule.get(metaData.m_defaultIndex);
            }
        }
        return defaultValue;
    }

    /*
     * @param ws
     * @param keys - keys for the attributes of the field, values from metaInfo correspond to these values ordered based on their "position" in metaInfo
     * @param metaInfo - metadata information to add 
     */
    public static void addMetaDataField(Workspace ws, String[] keys, String[] metaInfo) {

        try {

            
            // metaInfo[0] is taken as the field name, and keys[i] is paired with metaInfo[i], so
            // metaInfo needs at least keys.length entries; e.g. keys {"dName","dType"} with
            // metaInfo {"xFoo","Text"} adds xFoo.
            String name = metaInfo[0];

            // A field that is already defined is left alone, so repeated calls add it only once.
            if (!MetaFieldUtils.hasDocMetaDef(name)) {            
                final Properties props = new Properties();
                for (int count = 0; count < keys.length; count++) {
                    props.put(keys[count],metaInfo[count]);
                }

                // Set after the loop, so it replaces any dComponentName supplied through keys.
                props.put("dComponentName", "PridaLin");

                MetaFieldUtils.updateMetaDataFromProps(ws, null, props, name, true);
                Report.trace("pridalin", "Metadata field added: " +  name, null);
            } 
        } catch (ServiceException e) {
            // Failures are logged and not rethrown, so callers cannot tell whether the field was
            // added.
            Report.error(null, "Failed to add metadata field", e);
        } catch (DataException e) {
            Report.error(null, "Failed to add metadata field", e);
        }
    }

    // Describes the Fusion Apps config file, including the milestone property
    protected static String getFAConfigFile() {
        String faMilestoneProperty = "FAConfigMilestone";
        // Resolved from IdcHomeDir by going up one level and then into
        // Distribution/FAProv/FAConfig.cfg.
        String faconfigFile =
            FileUtils.getAbsolutePath(SharedObjects.getEnvironmentValue("IdcHomeDir"), "../Distribution/FAProv/FAConfig.cfg");
        // A non-zero result from checkFile means the file check failed, and the returned text
        // starts with "NOT FOUND".
        if (FileUtils.checkFile(faconfigFile, true, false) != 0) {
            return "NOT FOUND (path = " + faconfigFile + ")";
        }
        Properties faconfigProps = new IdcProperties();
        try {
            FileUtils.loadProperties(faconfigProps, faconfigFile);
        } catch (IOException e) {
            return "COULD NOT BE READ (" + faconfigFile+ ")";
        }
        // If the file holds FAConfigMilestone=M, the result is "<path> (FAConfigMilestone = M)";
        // if that property is missing, the result starts with "MISSING MILESTONE".
        String faMilestone = (String) faconfigProps.get(faMilestoneProperty);
        if (faMilestone == null) {
            return "MISSING MILESTONE (" + faconfigFile+ ")";
        }

        return faconfigFile + " (" + faMilestoneProperty + " = " + faMilestone + ")";
    }   public static Object idcVersionInfo(Object context) {
        // Fixed version string for this class; context is ignored.
        return "releaseInfo=dev,releaseRevision=$Rev: 146098 $";
    }

}
