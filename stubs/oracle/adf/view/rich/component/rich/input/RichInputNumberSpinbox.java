/* Stand-in of the application framework (ADF): the number input with its spin buttons. */
package oracle.adf.view.rich.component.rich.input;

import javax.faces.component.UIInput;

public class RichInputNumberSpinbox extends UIInput
{
}
