/*
 * A dialog initializer that may refuse its dialog, with a message saying why.
 */
package oracle.imaging.ui.model.menu;

public interface AccessibilityTestObject
{
    Boolean getRejectAccess() throws Exception;

    String getContextualRejectionMessage();
}
