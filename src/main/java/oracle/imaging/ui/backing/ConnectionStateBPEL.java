/*
 * Backs the connection wizard pages for a BPEL workflow connection. It loads the front-end
 * address, credential alias and provider from the stored connection details and writes them back
 * before storage. On the mapping step, unless the system is in WSIL-less mode, it checks the
 * connection by asking a BPEL discovery service for its composites, and it stays on the mapping
 * step when that lookup fails. The test button only raises a flag; the next read of the table data
 * does the lookup, caches the list and shows a success popup. The discovery service is looked up
 * once and reused, and errorGettingComposites carries the outcome of the latest lookup to its
 * callers.
 */
package oracle.imaging.ui.backing;

import java.util.ArrayList;
import java.util.List;

import javax.faces.context.FacesContext;
import javax.faces.event.ActionEvent;

import oracle.adf.view.rich.component.rich.RichPopup;
import oracle.imaging.Connection;
import oracle.imaging.ImagingException;
import oracle.imaging.ServicesFactory;
import oracle.imaging.bpel.BpelComposite;
import oracle.imaging.bpel.BpelDiscoveryService;
import oracle.imaging.config.IpmSystemConfig;
import oracle.imaging.factory.InProcessServicesFactory;

/**
 * ConnectionStateBPEL manages the UI flow for the BPEL Workflow connection and contains
 * implementation for specific BPEL Workflow connection information retrieval
 * in the UI.
 */
public class ConnectionStateBPEL extends ConnectionState {

    private String machine;
    private String provider;
    private String frontAddr;
    private Integer port;
    private String alias;
    private boolean useSSL;

    /**
     * ConnectionStateBPEL default constructor
     */
    public ConnectionStateBPEL() {
        super();
    }

    @Override
    protected void initializeConnectionMapData() {
        // initialize the values we're editing with corresponding values from the connection
        frontAddr = super.getConnectionDetailValue("bpel.front.address");
        // These three fields map one-to-one to the detail keys that prepareConnectionForStorage
        // writes back, so both methods must use the same key strings.
        alias = super.getConnectionDetailValue("bpel.csf.key");
        provider = super.getConnectionDetailValue("bpel.provider");
    }

    @Override
    protected void setupInitialProperties() {
        // Marks the connection as a workflow connection before any BPEL details are filled in.
        getConnection().getProperties().setType(Connection.ConnectionType.WORKFLOW);
    }

    @Override
    protected void setupInitialDetails() {
    }

    @Override
    protected void prepareConnectionForStorage() {
        // call super which handles generic properties
        super.initializeConnectionDetails();

        // handle the BPEL specific properties
        super.setConnectionDetailValue("bpel.front.address", frontAddr.trim());
        // The address and the alias are stored trimmed. getComposites calls this
        // method before every lookup, so the edited values reach the connection that the discovery
        // service reads.
        super.setConnectionDetailValue("bpel.csf.key", alias == null ? null : alias.trim());

        // A null or blank provider is skipped, so this call sets no bpel.provider detail in that
        // case; a non-blank one is stored trimmed.
        if (provider != null && provider.trim().length() > 0) {
            super.setConnectionDetailValue("bpel.provider", provider.trim());
        }
    }

    @Override
    public void modifyAction(ActionEvent actionEvent) {
        logger.finest("modifying connection " + getConnection().getName() + "(" + getConnection().getId() + ")");
        // Reopens the BPEL wizard for this connection; for an id of 42 the target is
        // ConnectionBPEL.jspx?UID=42.modify.
        super.navigateToURL("ConnectionBPEL.jspx?UID=" + getConnection().getId() + ".modify", actionEvent);
    }

    @Override
    public String getConnectionChoice() {
        return super.getResourceStrings().getConnectionString("TEXT_CONNECTION_CHOICE_BPEL");
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getMachineName() {
        return machine;
    }

    public void setMachineName(String machine) {
        this.machine = machine;
    }

    public String getFrontEndAddress() {
        return frontAddr;
    }

    public void setFrontEndAddress(String frontAddr) {
        this.frontAddr = frontAddr;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public boolean getUseSSL() {
        return useSSL;
    }

    public void setUseSSL(boolean useSSL) {
        this.useSSL = useSSL;
    }

    /*
     * Override the ConnectionState implementation so that the mapping page
     * is validated by retrieving the composites.
     *
     */
    @Override
    public String validateCurrentStop(String stopId) {
        // validate the form variables for the current step
        String valid = stopId;

        try
        {

            // Only the mapping step gets the composite check, and only when WSIL-less mode is off.
            // Every other step, and the mapping step in WSIL-less mode, uses the generic
            // validation. If reading the system config throws, the catch below reports the error
            // and stays on the current step.
            if (getCurrentStopId().equals("mapping") && !  new IpmSystemConfig().getWSILLessMode())
                valid = validateMapping(stopId);
            else
                valid = super.validateCurrentStop(stopId);

        }
        catch (ImagingException ex)
        {
            reportErrorInUI(ex);
            valid = getCurrentStopId();
        }

        //reset the items for tabledata just incase a value is cached
        compositeItems = null;

        return valid;
    }

    // Validate that data on the mapping page has been filled in correctly.
    private String validateMapping(String stopId) {

        // stay on the mapping page if the composites could not be retrieved,
        // otherwise move forward
        String valid = stopId;

        // The returned list is discarded here; only the errorGettingComposites flag set by
        // getComposites decides the result. For example, a blank alias sets the flag and keeps the
        // user on "mapping".
        getComposites();

        if (errorGettingComposites == true) {
            valid = "mapping";
        }

        return valid;
    }

    /**
     * Cached discovery service, filled lazily by getBpelServiceMember and not cleared in this
     * class, so the factory is consulted only until one lookup succeeds.
     */
    BpelDiscoveryService bpelService = null;
    /**
     * Outcome of the most recent getComposites call; it is reset to false at the start of that
     * call and set true on any failure.
     */
    boolean errorGettingComposites = false;
    /**
     * Set by testConnection and consumed by getTableData, which clears it after one lookup.
     */
    boolean testButtonPressed = false;
    /**
     * Cached list for the table; it is null until a test lookup runs and is set back to null by
     * validateCurrentStop.
     */
    private ArrayList<BpelComposite> compositeItems = null;
    private RichPopup popupSuccess;

    /**
     * Does no lookup itself; the next read of getTableData performs it, which ties the test to the
     * page re-render.
     */
    public void testConnection(ActionEvent actionEvent) {
        // flag that the test button was pressed
        testButtonPressed = true;
    }

    public boolean isWSILLessMode()
            throws ImagingException {
        return new
                IpmSystemConfig().getWSILLessMode();
    }

    public ArrayList<BpelComposite> getTableData() {
        // Fetching only when the flag is set keeps repeated getter calls during rendering from
        // querying the service each time. Later calls return the cached list, which may be null.
        if (testButtonPressed == true) {
            compositeItems = getComposites();
            if (errorGettingComposites == false) {
                // The popup is shown only when the lookup succeeded; on any failure no popup
                // appears.
                showSuccessPopup();
            }

            testButtonPressed = false;
        }

        return compositeItems;
    }

    public ArrayList<BpelComposite> getComposites() {
        // get the composite items from the BPEL discovery service

        errorGettingComposites = false;
        // This local list shadows the field of the same name, so this method never updates the
        // cache. Callers always get a fresh list, which is empty on every failure path.
        ArrayList<BpelComposite> compositeItems = new ArrayList<BpelComposite>();

        getBpelServiceMember();

        // A null service means the factory was not an in-process one or the lookup threw.
        if (bpelService == null) {
            errorGettingComposites = true;
            return compositeItems;
        }

        // if alias or address is blank - error getting composites
        if (alias == null
                || alias.trim().isEmpty()
                || frontAddr == null
                || frontAddr.trim().isEmpty()) {
            errorGettingComposites = true;
            return compositeItems;
        }

        // populate the internal stuff of connection - and all good to go
        prepareConnectionForStorage();

        // The connection now holds the edited address, alias and provider, so the query below sees
        // them. A failure is reported in the UI and leaves the list empty.
        try
        {
            List<BpelComposite> composites = bpelService.getComposites(super.getConnection());
            //convert to a arraylist;
            for(BpelComposite composite: composites)
                compositeItems.add(composite);

        }
        catch (ImagingException ex)
        {
            errorGettingComposites = true;
            reportErrorInUI(ex);
        }

        return compositeItems;
    }

    private void getBpelServiceMember() {
        // get the bpel discovery service...
        if (bpelService != null) {
            return;
        }

        try {
            // Only an InProcessServicesFactory can supply the discovery service. Any other
            // factory, or a null one, leaves bpelService null without reporting anything, while an
            // exception during the lookup is reported.
            ServicesFactory servicesFactory = super.getServicesFactory();
            if (servicesFactory != null &&
                    (servicesFactory instanceof InProcessServicesFactory)) {
                InProcessServicesFactory serviceFactoryImpl =
                        (InProcessServicesFactory) servicesFactory;
                bpelService = serviceFactoryImpl.getBpelDiscoveryService();
            }
        } catch (Exception e) {
            reportErrorInUI(e);
        }
    }

    public RichPopup getSuccessPopup() {
        return popupSuccess;
    }

    public void setSuccessPopup(RichPopup popup) {
        this.popupSuccess = popup;
    }

    public String showSuccessPopup() {

        // Requires the popup binding set through setSuccessPopup, whose client id is needed to
        // show it on the client. Returning null is the JSF outcome for staying on the current
        // view.
        FacesContext context = FacesContext.getCurrentInstance();
        // retrieve popup identifier
        String popupId = this.popupSuccess.getClientId(context);
        // call showPopup() method to show the popup
        super.showClientSidePopup(popupId);
        return null;
    }

    @Override
    public boolean getDetailsTruelyModified(Connection.Details origDetails, Connection.Details newDetails) {
        // always treat the details as modified
        return true;
    }

    /*
            * returns the help id for this connection type's basic info page
            */

    @Override
    public String getBasicInfoHelpId() {
        return "IPMHELP_CONNECTIONBUILDER_BASIC_BPEL_PAGE";
    }

    /*
            * returns the help id for this connection type's security page
            */

    @Override
    public String getSecurityHelpId() {
        return "IPMHELP_CONNECTIONBUILDER_SECURITY_BPEL_PAGE";
    }

}
