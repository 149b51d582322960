/*
 * Decides whether a workflow configuration has any field set: null counts as empty, and any of
 * operation, composite DN, connection, service or a non-empty payload mapping makes it non-empty.
 */
package oracle.imaging.ui.application;

import oracle.imaging.Application;

public class ApplicationEditUtils {
    private ApplicationEditUtils() {
    }

    public static boolean isNonEmptyBpelConfig(Application.WorkflowConfig bpelConfig) {
        if (bpelConfig == null) {
            return false;
        }
        return bpelConfig.getOperation() != null ||
                (bpelConfig.getPayloadMapping() != null && bpelConfig.getPayloadMapping().size() > 0) ||
                bpelConfig.getCompositeDn() != null ||
                bpelConfig.getConnection() != null ||
                bpelConfig.getService() != null;
    }
}
