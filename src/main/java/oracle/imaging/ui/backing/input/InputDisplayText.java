/*
 * The header texts' values of the input editor.
 */
package oracle.imaging.ui.backing.input;

import oracle.imaging.ui.backing.application.DisplayText;

public class InputDisplayText extends DisplayText
{
    private static final long serialVersionUID = 1L;
}
