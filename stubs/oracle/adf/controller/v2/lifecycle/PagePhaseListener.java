/* Stand-in of the application framework (ADF): a listener on the phases of a page's life cycle. */
package oracle.adf.controller.v2.lifecycle;

public interface PagePhaseListener
{
}
