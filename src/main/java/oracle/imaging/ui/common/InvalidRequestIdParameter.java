/*
 * A request named an item by an id that is not a number.
 */
package oracle.imaging.ui.common;

public class InvalidRequestIdParameter extends Exception
{
    private static final long serialVersionUID = 1L;

    public InvalidRequestIdParameter(String idParameter)
    {
        super("Invalid id parameter: " + idParameter);
    }
}
