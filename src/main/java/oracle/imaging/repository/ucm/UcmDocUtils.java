/*
 * Document ids and values between imaging and the content server: an imaging document id is the
 * application id, a dot and the content item's dDocName.
 */
package oracle.imaging.repository.ucm;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import oracle.imaging.repository.ApplicationContext;
import oracle.imaging.repository.RepositoryDetail;
import oracle.stellent.ridc.model.DataResultSet;

public class UcmDocUtils {

    /**
     * The repository's name of the property key: the repository's own, else the key's text after
     * the dot, as the server's imaging component names an unmapped system field by its internal key.
     */
    public static String getRepositoryProp(RepositoryDetail repositoryDetail, String key) {
        String value = repositoryDetail.getRepositoryProperty(key);
        return (value != null) ? value : key.substring(key.indexOf('.') + 1);
    }

    /** The content item's name: the document id's text after the first dot. */
    public static String getDDocName(String documentId) {
        return documentId.substring(documentId.indexOf('.') + 1);
    }

    /** The application id: the document id's text before the first dot. */
    public static long getApplicationId(String documentId) {
        return Long.parseLong(documentId.substring(0, documentId.indexOf('.')));
    }

    public static String getDocumentId(String dDocName, long appId) {
        return appId + "." + dDocName;
    }

    /** The scale of a decimal column of the result set; 0 when the column is not there. */
    public static int getFieldScale(String fieldName, List<DataResultSet.Field> fieldList) {
        for (DataResultSet.Field field : fieldList) {
            if (field.getName().equals(fieldName)) {
                return field.getDecimalScale();
            }
        }
        return 0;
    }

    /** The column's value as a decimal of the scale; null when it is empty. */
    public static BigDecimal getDecimalValue(Object value, int scale) {
        if (value == null || value.toString().trim().length() == 0) {
            return null;
        }
        return new BigDecimal(value.toString().trim()).setScale(scale, BigDecimal.ROUND_HALF_UP);
    }

    /** Sends the application's storage rule under the context key, when it names one. */
    public static void addStorageRule(ApplicationContext contextData, Map<String, String> serviceParams, String contextKey) {
        String storageRule = contextData == null ? null : contextData.get(contextKey);
        if (storageRule != null && storageRule.length() > 0) {
            serviceParams.put(UcmInternalConstants.SystemFields.UCM_STORAGE_RULE, storageRule);
        }
    }
}
