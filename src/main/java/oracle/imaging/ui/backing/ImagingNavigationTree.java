/*
 * Holds the state behind a navigation pane: it builds the list of navigation branches named in the
 * NavigationBranchManagedBeans property once, wrapping each rendered one with its position. It
 * also tracks the pane's width, collapsed, lock and visibility flags, which client events, action
 * toggles and a render-phase listener update. Cache invalidation walks the branches, or looks one
 * up by bean name, and then marks the shared NavigationPaneChangeTracker bean so the page knows to
 * refresh. The node lists are built lazily on first access through getTopLevelNodes,
 * getAdminLevelNodes or getNeedsAdminBranch.
 */
package oracle.imaging.ui.backing;

import java.util.ArrayList;
import java.util.List;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.event.ActionEvent;
import javax.faces.event.PhaseEvent;
import javax.faces.event.PhaseId;
import javax.servlet.http.HttpServletRequest;

import oracle.adf.view.rich.render.ClientEvent;
import oracle.imaging.NameId;
import oracle.imaging.common.ExceptionHandler;
import oracle.imaging.common.logging.LogPoint;
import oracle.imaging.ui.model.ImagingADFBean;
import oracle.imaging.ui.model.cache.ListCreateDocumentApplicationsCache;
import oracle.imaging.ui.model.exception.ImagingUIException;
import oracle.imaging.ui.model.navigation.NavigationBranch;
import oracle.imaging.ui.model.navigation.SafeNavigationBranchWrapper;

import org.apache.myfaces.trinidad.event.DisclosureEvent;

public class ImagingNavigationTree extends ImagingADFBean {

	/**
	 * Null until initializeAllNodes runs; a null value is what triggers the lazy build.
	 */
	List<SafeNavigationBranchWrapper> topLevelNodes = null;

	List<NavigationBranch> adminLevelNodes = null;

	/**
	 * Position of the most recently expanded branch among its siblings, set by
	 * treeAttributeChange.
	 */
	int selectedNodeIndex = 0;
	Boolean collapseOnUse = false;
	Boolean showNavigationTree = true;
	Boolean lockNavigationTree = false;

    Boolean needsRefresh = true;

    /**
     * Reads the changed flag from the NavigationPaneChangeTracker managed bean rather than this
     * bean's own field, so every caller sharing that tracker sees refreshes requested here.
     */
    public Boolean getNeedsRefresh() {
        return getAdfIsolator().getAdfManagedBean("NavigationPaneChangeTracker", NavigationPaneChangeTracker.class).getIsChanged();
    }

    /**
     * Only ever sets the tracker's flag to true; the invalidation methods call this after each
     * branch they clear.
     */
    public void setNeedsRefresh(){
        getAdfIsolator().getAdfManagedBean("NavigationPaneChangeTracker", NavigationPaneChangeTracker.class).setIsChanged(true);
    }

	/**
	 * While collapseOnUse is true, getShowNavigationTree returns false whatever the other flags
	 * say.
	 */
	public void toggleCollapseOnUse(ActionEvent actionEvent){
		if (collapseOnUse == true)
			collapseOnUse = false;
		else
			collapseOnUse = true;
	}

	/**
	 * True when the cached ListCreateDocumentApplicationsCache list holds at least one entry; on
	 * ImagingUIException the error is shown in the UI and false is returned.
	 */
	public Boolean getCreateNewDocuments() {

		try {
			return getCacheList(ListCreateDocumentApplicationsCache.class,
					NameId.class).size() > 0;
		} catch (ImagingUIException e) {
			reportErrorInUI(e);
		}

		return false;
	}

	public String gotoHomePage(ActionEvent actionEvent) {
		navigateToURL("Welcome.jspx", actionEvent);
		return "";
	}

	/**
	 * Starts at 300 and is overwritten by updateNavPaneWidth or setNavPaneWidth.
	 */
	private long panelWidth = 300;
	private Boolean panelCollapsed = false;

	public void setNavPaneWidth(int newVal) {
		this.panelWidth = newVal;
	}

	Boolean adminBranchDisclosed = false;

	public Boolean getDiscloseAdminBranch(){
		return adminBranchDisclosed;
	}

	/**
	 * Flips the flag on every disclosure event without reading the event's expanded state.
	 */
	public String adminDisclosureListener(DisclosureEvent actionEvent) {
		adminBranchDisclosed = !adminBranchDisclosed;
		return "";
	}


	/**
	 * The client sends the width as a Double under navPaneWidth and it is truncated, so 287.6 is
	 * stored as 287.
	 */
	public void updateNavPaneWidth(ClientEvent event) {
		String sKey = new String("navPaneWidth");
		Object obWdth = event.getParameters().get(sKey);
		Double flWdth = (Double) obWdth;
		panelWidth = flWdth.longValue();
	}

	public void updateCollapseState(ClientEvent event) {
		String sKey = "navPaneCollapsed";
		Object obWdth = event.getParameters().get(sKey);
		// An event without the parameter leaves the previous collapsed state unchanged.
		if (obWdth != null) {
			panelCollapsed = (Boolean) obWdth;
		}
	}

	public Boolean getPanelCollapsed() {
		return panelCollapsed;
	}

	public long getNavPaneWidth() {
		return panelWidth;
	}

	public void setTopLevelNodes(List<NavigationBranch> newtopLevelNodes) {
	}

	/**
	 * Only expansions change the selection: the expanded component is matched by identity among
	 * its parent's children, so expanding the third child sets selectedNodeIndex to 2. If no match
	 * is found, the index falls back to 0.
	 */
	public void treeAttributeChange(DisclosureEvent event) {

		if (event.isExpanded()) {
			UIComponent me = event.getComponent();

			List<UIComponent> uiC = me.getParent().getChildren();

			UIComponent[] uiA = new UIComponent[uiC.size()];
			uiA = uiC.toArray(uiA);

			int selectedIndex = -1;

			for (int i = 0; i < uiA.length; i++) {
				if (uiA[i] == me) {
					selectedIndex = i;
				}
			}

			logger.finest("In treeAttributeChange Selected index is ["
					+ selectedIndex + "]");

			if (selectedIndex != -1)
				selectedNodeIndex = selectedIndex;
			else
				selectedNodeIndex = 0;

		}
	}

	/**
	 * Invalidates every top-level wrapped branch and then every admin branch, marking the tracker
	 * once for each non-null branch. It loops over array copies of the lists.
	 */
	public void InvalidateCache() {
		LogPoint lp = logger.logEnteringMethod("InvalidateCache");
		logger.finest(lp, "Void version");

		List<SafeNavigationBranchWrapper> tln = getTopLevelNodes();

		Object[] tlnArray = tln.toArray();

		for (int i = 0; i < tlnArray.length; i++) {

			NavigationBranch nb = ((SafeNavigationBranchWrapper) tlnArray[i]).getInternalBranch();

            if (nb != null) {
                nb.InvalidateCache();
                setNeedsRefresh();
            }
		}

		List<NavigationBranch> aln = getAdminLevelNodes();

		Object[] alnArray = aln.toArray();

		for (int i = 0; i < alnArray.length; i++) {

			NavigationBranch nb = ((NavigationBranch) alnArray[i]);

			if (nb != null) {
                nb.InvalidateCache();
                setNeedsRefresh();
            }

		}

		logger.exiting(lp);

	}

	/**
	 * A name containing a period is treated as a type and matched against the wrappers through
	 * isTypeMatch and against the admin branches' class names. Any other name is resolved as a
	 * managed bean, and nothing happens when no bean is found.
	 */
	public void InvalidateCache(String managedBeanName) {

		LogPoint lp = logger.logEnteringMethod("InvalidateCache");
		logger.finest(lp, "String version");


        // String containing a period (".") - must be a non managed bean class name request
        if (managedBeanName.contains(".")) {
            List<SafeNavigationBranchWrapper> tln = getTopLevelNodes();
            Object[] tlnArray = tln.toArray();

                for (int i = 0; i < tlnArray.length; i++) {

                    SafeNavigationBranchWrapper ndItem = ((SafeNavigationBranchWrapper) tlnArray[i]);

                    if (ndItem != null && ndItem.isTypeMatch(managedBeanName)) {
                            ndItem.InvalidateCache();
                            setNeedsRefresh();
                    }
                }

                List<NavigationBranch> aln = getAdminLevelNodes();
                Object[] alnArray = aln.toArray();

                    for (int i = 0; i < alnArray.length; i++) {

                        NavigationBranch ndItem = ((NavigationBranch) alnArray[i]);

                        if (ndItem != null && ndItem.getClass().getName().equals(managedBeanName)) {
                            ndItem.InvalidateCache();
                            setNeedsRefresh();
                        }
                    }
        }
        else {
            // A null result means no managed bean is registered under the name, so neither
            // invalidation nor a refresh happens.
            NavigationBranch nb = getAdfManagedBean(managedBeanName, NavigationBranch.class);
            if (nb != null) {
                logger.finest(lp,"Calling InvalidateCache on managed bean [" + managedBeanName + "].");
                nb.InvalidateCache();
                setNeedsRefresh();
            }
        }

        logger.exiting(lp);
	}

	/**
	 * Builds the lists only while either one is null. A name with a period is instantiated by
	 * reflection through its no-argument constructor; any other name is fetched as a managed bean.
	 * Failed entries are logged and skipped. Only branches reporting rendered are added, and
	 * itemIndex counts only added ones, so rendered A, hidden B and rendered C get indexes 0 and
	 * 1. A rendered administration branch is also listed, unwrapped, in adminLevelNodes.
	 */
	@SuppressWarnings("deprecation")
    protected void initializeAllNodes() {

		LogPoint lp = logger.logEnteringMethod("initializeAllNodes");

		try {
			if ((topLevelNodes == null) || (adminLevelNodes == null)) {

				// Both lists exist before filling starts, so a failure partway through leaves a
				// partial list that later calls will not rebuild.
				topLevelNodes = new ArrayList<SafeNavigationBranchWrapper>();
				adminLevelNodes = new ArrayList<NavigationBranch>();

				List<String> managedBeanList = getValueListFromProperties(
						"NavigationBranchManagedBeans");

                String[] managedBeanArray = new String[managedBeanList.size()];
				managedBeanArray = managedBeanList.toArray(managedBeanArray);

				Class classNavigationBranch = NavigationBranch.class;

				logger.finest(lp,
					"Begin build navigation branch bean collection.");

				int itemIndex = 0;

				for (int t = 0; t < managedBeanArray.length; t++) {

					String managedBeanName = managedBeanArray[t];
					try {
	                NavigationBranch nbBean = null;

	                if (managedBeanName.contains(".")){

	                    Class navBranch = null;
	                    try {
	                        navBranch = Class.forName(managedBeanName);
	                    } catch (ClassNotFoundException e) {
	                        logger.finest(lp, "Exception caught in initializeAllNodes ClassNotFoundException ["+managedBeanName+"]");
	                        ExceptionHandler.logAndIgnoreException(lp, e);
	                        navBranch = null;
	                    }

	                    if (navBranch != null){
	                        try {
                                nbBean = (NavigationBranch)navBranch.newInstance();
                            } catch (InstantiationException e) {
                                logger.finest(lp, "Exception caught in initializeAllNodes InstantiationException ["+managedBeanName+"]");
                                ExceptionHandler.logAndIgnoreException(lp, e);
                            } catch (IllegalAccessException e) {
                                logger.finest(lp, "Exception caught in initializeAllNodes IllegalAccessException ["+managedBeanName+"]");
                                ExceptionHandler.logAndIgnoreException(lp, e);
                            }
	                    }
	                }
	                else{
	                    logger.finest(lp, "Get managed bean: " + managedBeanName);
	                    nbBean = (NavigationBranch)getAdfManagedBean(
	                            managedBeanName, classNavigationBranch);
	                }

					if (nbBean != null) {

						if (nbBean.getRendered() == true) {

							logger.finest(
									lp,
									"Type/Managedbean [" + managedBeanName
											+ "] is user node.");

							topLevelNodes.add(
									new SafeNavigationBranchWrapper(nbBean,itemIndex++,this));

							if (nbBean.getIsAdministrationBranch())
								adminLevelNodes.add(nbBean);

						} else {

							logger.finest(
									lp,
									"Type/Managedbean [" + managedBeanName
											+ "] responded not rendered - not added.");
						}

					} else {

						logger.finest(
								lp,
								"Type/Managedbean [" + managedBeanName
										+ "] resulted in a null - not added.");

					}
					} catch (Exception e) {
						logger.finest(lp, "Exception caught in initializeAllNodes ["+managedBeanName+"]");
						logger.logException(lp, e);
					}

				}

				logger.finest(lp, "End build navigation branch bean collection.");
			}
		} catch (Exception e) {
			// Exceptions are logged and swallowed, so callers still get whatever lists were built.
			logger.logException(lp, e);
		} finally {

			logger.exiting(lp);

		}

	}

	/**
	 * Triggers the lazy build on first use; true only when adminLevelNodes has entries.
	 */
	public Boolean getNeedsAdminBranch(){
		if (adminLevelNodes == null)
			initializeAllNodes();

		return (adminLevelNodes.size() > 0);
	}

	public List<NavigationBranch> getAdminLevelNodes() {

		LogPoint lp = logger.logEnteringMethod("getAdminLevelNodes");

		try {

			if (adminLevelNodes == null)
				initializeAllNodes();

			// Guards against initializeAllNodes failing before the lists were created, returning a
			// fresh empty list instead of null.
			if (adminLevelNodes == null)
				return new ArrayList<NavigationBranch>();

		}

		catch (Exception e) {

			logger.logException(lp, e);

			return new ArrayList<NavigationBranch>();

		} finally {

			logger.exiting(lp);

		}

		return adminLevelNodes;

	}

	/**
	 * With no rendered branches the list is empty and get(0) throws IndexOutOfBoundsException.
	 */
	public SafeNavigationBranchWrapper getTrayOne(){
		return getTopLevelNodes().get(0);
	}

	/**
	 * Same lazy pattern as getAdminLevelNodes: it builds on first call, and a fresh empty list
	 * stands in if the build left the field null or threw.
	 */
	public List<SafeNavigationBranchWrapper> getTopLevelNodes() {

		LogPoint lp = logger.logEnteringMethod("getTopLevelNodes");

		try {

			if (topLevelNodes == null)
				initializeAllNodes();

			if (topLevelNodes == null)
				return new ArrayList<SafeNavigationBranchWrapper>();

		}

		catch (Exception e) {

			logger.logException(lp, e);

			return new ArrayList<SafeNavigationBranchWrapper>();

		} finally {

			logger.exiting(lp);

		}

		return topLevelNodes;

	}

	public int getSelectedNodeIndex() {
		return selectedNodeIndex;
	}

	public void setCollapseOnUse(Boolean newcollapseOnUse) {
		collapseOnUse = newcollapseOnUse;
	}

	public Boolean getCollapseOnUse() {
		return collapseOnUse;
	}

	public void setLockNavigationTree(Boolean newlockNavigationTree) {
		lockNavigationTree = newlockNavigationTree;
	}

	public Boolean getLockNavigationTree() {
		return lockNavigationTree;
	}

	public void setShowNavigationTree(Boolean newshowNavigationTree) {
		showNavigationTree = newshowNavigationTree;
	}

	/**
	 * The tree shows only when all three conditions allow it: collapseOnUse is false, the client
	 * has not collapsed the panel, and showNavigationTree is true.
	 */
	public Boolean getShowNavigationTree() {

		if (collapseOnUse)
			return false;

		if (panelCollapsed)
			return false;

		if (!showNavigationTree)
			return false;

		return true;
	}

	/**
	 * In the render-response phase, any request without a fromUrlTools parameter unlocks and shows
	 * the tree. Requests carrying it keep whatever lock and visibility the setters gave.
	 */
	public void resetNavigationIfRequired(PhaseEvent phaseEvent) {

		if (phaseEvent.getPhaseId() == PhaseId.RENDER_RESPONSE) {
			HttpServletRequest request = (HttpServletRequest) FacesContext
					.getCurrentInstance().getExternalContext().getRequest();

			// look for fromUrlTools as a signal of being relevant
			String strvalue = request.getParameter("fromUrlTools");

			if (strvalue == null) {
				lockNavigationTree = false;
				showNavigationTree = true;
			}
		}


	}



}
