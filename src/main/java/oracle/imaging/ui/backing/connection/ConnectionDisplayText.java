/*
 * The header texts' values of the connection editor.
 */
package oracle.imaging.ui.backing.connection;

import oracle.imaging.ui.backing.application.DisplayText;

public class ConnectionDisplayText extends DisplayText
{
    private static final long serialVersionUID = 1L;
}
