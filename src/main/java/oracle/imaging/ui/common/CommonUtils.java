/*
 * Static helpers for ADF Faces pages. They find a component by id by searching a reference
 * component and then its ancestors, show or hide a popup found that way, queue components for
 * partial refresh, clear table selections and edited values, and read typed beans from a servlet
 * or ADF scope. The popup helpers depend on fetchComponentFromParent. getBeanFromScope uses
 * BACKING_BEAN_SCOPE both to choose the scope map and, through its toString, to name the scope in
 * its warning. Every method needs a current Faces request, since each works on the current
 * FacesContext, the AdfFacesContext or live components.
 */
package oracle.imaging.ui.common;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.faces.component.UIComponent;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;

import oracle.adf.view.rich.component.rich.RichPopup;
import oracle.adf.view.rich.component.rich.data.RichTable;
import oracle.adf.view.rich.context.AdfFacesContext;

import org.apache.myfaces.trinidad.component.UIXEditableValue;
import org.apache.myfaces.trinidad.model.RowKeySet;

public class CommonUtils {
  /**
   * Chooses which scope map getBeanFromScope reads; toString returns the readable description, so
   * log messages show text such as "Session Scope" instead of the constant name.
   */
  public static enum BACKING_BEAN_SCOPE {
    SCOPE_APPLICATION("Application Scope"),
    SCOPE_SESSION("Session Scope"),
    SCOPE_REQUEST("Request Scope"),
    SCOPE_VIEW("View Scope"),
    SCOPE_PAGE("Page Scope");
    
    protected String description;
    
    BACKING_BEAN_SCOPE(String desc) {
      description = desc;
    }
    
    @Override
    public String toString() {
      return description;
    }
  } 
  
  /**
   * Named after the package rather than the class, so its log level is set through the package's
   * logger name.
   */
  private static Logger logger = Logger.getLogger(CommonUtils.class.getPackage().getName());
  
  public CommonUtils() {
    super();
  }
  
  /**
   * Returns refComp itself when its id matches. Otherwise it calls findComponent on refComp and
   * then on each ancestor, stopping at the first hit, after maxLevel components in all, or at the
   * root, and returns null when nothing matched. For example, maxLevel 9 searches refComp plus at
   * most eight ancestors, and maxLevel 1 searches only refComp.
   */
  public static UIComponent fetchComponentFromParent(int maxLevel, String id, UIComponent refComp) {
    // fetch component with 'id' from 'refComp' or its parent (upto 'maxLevel')
    assert(refComp != null && maxLevel > 0);
    if(refComp.getId().equals(id)) {
      return refComp;
    }
    
    int cnt = maxLevel;
    UIComponent retVal = null;
    UIComponent parentComp = refComp;
    
    if(parentComp != null) {
      do {
        // first try the reference component
        retVal = parentComp.findComponent(id);
        // if the component is found then return
        if(retVal != null) {
          return retVal;
        }
        // look at the parent - component it self can also be the parent
        cnt--;
        parentComp = parentComp.getParent();
      } while(cnt > 0 && parentComp != null);
    } 
    
    return retVal;   
  }
  
  /**
   * Looks the popup up from a component inside or near it, through up to eight ancestors, and
   * hides it only when it is rendered. Returns the popup whether or not it was hidden, or null
   * when the id matches nothing or matches a component that is not a popup.
   */
  public static RichPopup hidePopup(String popupId, UIComponent childOfPopup) {
    RichPopup popup = null;
    
    UIComponent probablePopup = fetchComponentFromParent(9, popupId, childOfPopup);
    if(probablePopup != null && probablePopup instanceof RichPopup) {
      popup = (RichPopup) probablePopup;
      if(popup.isRendered()) {
        popup.hide();
      }
    }    
    return popup;
    
  }

  /**
   * Uses the same lookup as hidePopup. The popup is shown only when it is rendered and hints is
   * non-null; a null hints only logs a warning, and the popup is still returned.
   */
  public static RichPopup showPopup(String popupId, UIComponent childOfPopup, RichPopup.PopupHints hints) {
    RichPopup popup = null;
    
    UIComponent probablePopup = fetchComponentFromParent(9, popupId, childOfPopup);
    if(probablePopup != null && probablePopup instanceof RichPopup) {
      popup = (RichPopup) probablePopup;
      if(popup.isRendered()) {
        if (hints != null) {
          popup.show(hints);
        } else {
          logger.log(Level.WARNING, "Popup could not be displayed since \'hints\' is null.");
        }
      }
    }    
    return popup;
    
  }  

  /**
   * Registers the component for the partial page response and also notifies ADF of the partial
   * update, so the component is re-rendered in the current request's response.
   */
  public static void addAsPartialRefreshTarget(UIComponent targetComp) {
    AdfFacesContext adffContext = AdfFacesContext.getCurrentInstance();
    
    assert(targetComp != null && adffContext != null);
    if(targetComp != null) {
      adffContext.addPartialTarget(targetComp);
      adffContext.partialUpdateNotify(targetComp);
    }
  }
  
  /**
   * Returns true only when the table had at least one selected row and it was cleared; a null
   * table or an empty selection changes nothing and returns false.
   */
  public static boolean resetSelections(RichTable richTable) {
    boolean reset = false;
    
    if(richTable != null) {
      RowKeySet currSelections = richTable.getSelectedRowKeys();
      if(currSelections != null && !currSelections.isEmpty()) {
        currSelections.clear();
        // The cleared set is written back through the setter, so the table takes the change
        // whether or not the set it returned is its live selection.
        richTable.setSelectedRowKeys(currSelections);
        reset = true;
      }
    }
    return reset;
  }
  
  /**
   * Discards the component's submitted or local value so it shows its model value again; returns
   * false for a null component or one that is not editable.
   */
  public static boolean resetEditedValue(UIComponent targetComp) {
    assert(targetComp != null && targetComp instanceof UIXEditableValue);
    if(targetComp != null && targetComp instanceof UIXEditableValue) {
      ((UIXEditableValue)targetComp).resetValue();
      return true;
    } 
    return false;
  }
  
  /**
   * Returns the bean stored under beanName in the chosen scope, cast to beanClazz, or null when
   * the key is absent or holds an incompatible type; the incompatible case also logs a warning
   * that names the scope by its description. SCOPE_PAGE reads the page-flow scope. For example,
   * passing Object.class accepts any stored bean.
   */
  public static <T> T getBeanFromScope(String beanName, BACKING_BEAN_SCOPE scope, Class<T> beanClazz) {
    Object beanObj = null;
    
    AdfFacesContext adffCtxt = AdfFacesContext.getCurrentInstance();
    ExternalContext extCtxt = FacesContext.getCurrentInstance().getExternalContext();
        
    switch (scope) {
      case SCOPE_APPLICATION:
        beanObj = extCtxt.getApplicationMap().get(beanName);     
        break;                
      case SCOPE_SESSION:
        beanObj = extCtxt.getSessionMap().get(beanName);       
        break;              
      case SCOPE_REQUEST:
        beanObj = extCtxt.getRequestMap().get(beanName);        
        break;               
      case SCOPE_VIEW:
        beanObj = adffCtxt.getViewScope().get(beanName);        
        break;                 
      case SCOPE_PAGE:        
        beanObj = adffCtxt.getPageFlowScope().get(beanName);        
        break;                         
      default:
        break;
    }
    
    if (beanObj != null) {
      assert(beanObj.getClass() == beanClazz || beanClazz.isAssignableFrom(beanObj.getClass()));
      // The equality test is already covered by isAssignableFrom, which also accepts subclasses
      // and implementations of beanClazz.
      if (beanObj.getClass() == beanClazz || beanClazz.isAssignableFrom(beanObj.getClass())) {
        return beanClazz.cast(beanObj);
      } else {
        logger.log(Level.WARNING, 
                   "Lookup has returned a bean instance of incompatible type from " + scope + 
                   ". The expected type was \'" + beanClazz + "\' but the instance located was of type \'" + beanObj.getClass() + 
                   "\'. This method will return null.");
      }
    }    
    return null;
  } 

}
