/*
 * Backs a page that builds an AXF request and offers two admin actions. The constructor takes the
 * current row of the "AxfRequestIterator" binding as an AxfRequest and stores the signed-in
 * principal's name in its user context. Ten numbered key/value property pairs feed that request's
 * parameter map: each value setter writes under the key last set for the same slot, so a slot's
 * key must be set before its value. The action listeners clear the configuration service's
 * database cache and reset DMS sensors under three fixed nouns.
 */
package oracle.imaging.axf.web;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.faces.context.FacesContext;
import javax.faces.event.ActionEvent;

import oracle.adf.model.BindingContext;
import oracle.adf.model.bean.DCDataRow;
import oracle.adf.model.binding.DCBindingContainer;
import oracle.adf.model.binding.DCIteratorBinding;
import oracle.dms.instrument.Noun;
import oracle.dms.instrument.Sensor;
import oracle.dms.spy.TreeNode;
import oracle.imaging.axf.AxfServiceLocator;
import oracle.imaging.axf.data.AxfRequest;

public class Driver implements Serializable {

  /**
   * Static, so it is shared by all instances; resetDmsMetrics logs through it at FINER, and the
   * constructor logs a failed request lookup at WARNING.
   */
  private final static transient Logger logger = Logger.getLogger("oracle.imaging.axf");

  /**
   * Each KeyN field names the map entry that the matching ValueN setter writes; the key is only
   * stored here and never reaches the map by itself.
   */
  private String requestParameterKey1;
  private String requestParameterValue1;
  private String requestParameterKey2;
  private String requestParameterValue2;
  private String requestParameterKey3;
  private String requestParameterValue3;
  private String requestParameterKey4;
  private String requestParameterValue4;
  private String requestParameterKey5;
  private String requestParameterValue5;
  private String requestParameterKey6;
  private String requestParameterValue6;
  private String requestParameterKey7;
  private String requestParameterValue7;
  private String requestParameterKey8;
  private String requestParameterValue8;
  private String requestParameterKey9;
  private String requestParameterValue9;
  private String requestParameterKey10;
  private String requestParameterValue10;
  /**
   * Assigned only by the constructor and stays null if its lookup fails before the assignment;
   * every value setter dereferences it.
   */
  private AxfRequest axfRequest;

  //default constructor
  public Driver() {
    // Any exception in the lookup chain is caught; it is logged only if axfRequest was not
    // assigned. Because axfRequest is assigned before the principal is read, a request with no
    // signed-in principal still keeps its AxfRequest but gets no user id.
    try {

      BindingContext bc = BindingContext.getCurrent();
      DCBindingContainer bindings =
          (DCBindingContainer)bc.getCurrentBindingsEntry();

      // The iterator name must match the binding defined for the current page; if it is absent,
      // the next call throws and the catch leaves axfRequest null.
      DCIteratorBinding dc =
        bindings.findIteratorBinding("AxfRequestIterator");
      // Assumes the current row is a DCDataRow wrapping an AxfRequest; any other row type throws
      // ClassCastException, which is caught and logged.
      axfRequest =
          (AxfRequest)((DCDataRow)dc.getCurrentRow()).getDataProvider();

      // Pass the current authorized user from the Web app to the user context
      String principalUsername = 
        FacesContext.getCurrentInstance().getExternalContext().
        getUserPrincipal().getName();
      // A null user context skips the entry silently; a non-null one has any earlier
      // AUTHENTICATED_USER_ID replaced by put.
      HashMap<String, String> userContext = axfRequest.getUserContext();
      if (userContext != null)
        userContext.put("AUTHENTICATED_USER_ID", principalUsername);
    } catch (Exception e) {
      if (axfRequest == null)
        logger.log(Level.WARNING, "Could not obtain the AxfRequest from the AxfRequestIterator binding.", e);
    }
  }

  /**
   * Action listener; the event is not read.
   */
  public void resetDbCache(ActionEvent actionEvent) {
    AxfServiceLocator.getConfigurationService().clearDbCache();
  }
  
  /**
   * Action listener; the event is not read. The three nouns are looked up fresh on every call.
   */
  public void resetDmsMetrics(ActionEvent actionEvent){
    //nouns to reset
    List<Noun> axfDmsTableNouns = new ArrayList<Noun>();
    axfDmsTableNouns.add(Noun.get("/imaging-server/AXF_API"));
    axfDmsTableNouns.add(Noun.get("/imaging-server/AXF_BPEL_API"));
    axfDmsTableNouns.add(Noun.get("/imaging-server/AXF_PERFORMANCE"));
    
    for(Noun noun : axfDmsTableNouns){
      // A null noun, which the log text ties to a table missing from the system, is skipped so the
      // other nouns are still reset.
      if(noun != null){
        resetMetricsForNoun(noun);
      } else {
        // The level check avoids the log call when FINER is disabled.
        if(logger.isLoggable(Level.FINER)){
          logger.log(Level.FINER, "Noun was null, some DMS Metrics may not have been cleared or the table does not exist in the system.");
        }
      }
    }
  }
  
  private void resetMetricsForNoun(Noun noun){
    // Only descendants that are Nouns have their sensors reset; other tree nodes are skipped, and
    // the passed noun's own sensors are reset only if it appears among its own descendants.
    TreeNode[] children = noun.getDescendants(false);
    for(TreeNode treeNode : children){
      if(Noun.class.isInstance(treeNode)){
        Noun child = (Noun) treeNode;
        for(Sensor sensor : child.getSensors()){
          sensor.reset();
        }
      }
    }
  }

  public void setRequestParameterKey1(String requestParameterKey1) {
    this.requestParameterKey1 = requestParameterKey1;
  }

  public String getRequestParameterKey1() {
    return requestParameterKey1;
  }

  /**
   * Puts under the current key1, which is null if setRequestParameterKey1 has not run. Example:
   * key1 "a", value1 "x" gives a=x; setting key1 to "b" afterwards leaves a=x in the map until
   * setRequestParameterValue1 runs again and adds b.
   */
  public void setRequestParameterValue1(String requestParameterValue1) {
    this.requestParameterValue1 = requestParameterValue1;
    axfRequest.getRequestParameters().put(this.requestParameterKey1, requestParameterValue1);
  }

  public String getRequestParameterValue1() {
    return requestParameterValue1;
  }

  public void setRequestParameterKey2(String requestParameterKey2) {
    this.requestParameterKey2 = requestParameterKey2;
  }

  public String getRequestParameterKey2() {
    return requestParameterKey2;
  }

  /**
   * Same key-then-value rule as slot 1; changing key2 later leaves the old entry in the map.
   */
  public void setRequestParameterValue2(String requestParameterValue2) {
    this.requestParameterValue2 = requestParameterValue2;
    axfRequest.getRequestParameters().put(this.requestParameterKey2, requestParameterValue2);
  }

  public String getRequestParameterValue2() {
    return requestParameterValue2;
  }

  public void setRequestParameterKey3(String requestParameterKey3) {
    this.requestParameterKey3 = requestParameterKey3;
  }

  public String getRequestParameterKey3() {
    return requestParameterKey3;
  }

  /**
   * Same key-then-value rule as slot 1, using key3.
   */
  public void setRequestParameterValue3(String requestParameterValue3) {
    this.requestParameterValue3 = requestParameterValue3;
    axfRequest.getRequestParameters().put(this.requestParameterKey3, requestParameterValue3);
  }

  public String getRequestParameterValue3() {
    return requestParameterValue3;
  }

  public void setRequestParameterKey4(String requestParameterKey4) {
    this.requestParameterKey4 = requestParameterKey4;
  }

  public String getRequestParameterKey4() {
    return requestParameterKey4;
  }

  /**
   * Same key-then-value rule as slot 1, using key4.
   */
  public void setRequestParameterValue4(String requestParameterValue4) {
    this.requestParameterValue4 = requestParameterValue4;
    axfRequest.getRequestParameters().put(this.requestParameterKey4, requestParameterValue4);
  }

  public String getRequestParameterValue4() {
    return requestParameterValue4;
  }

  /**
   * Slots 5 to 10 follow the same pattern with a prefixed parameter name; the key setters only
   * store the field.
   */
  public void setRequestParameterKey5(String pRequestParameterKey5) {
      requestParameterKey5 = pRequestParameterKey5;
  }

  public String getRequestParameterKey5() {
      return requestParameterKey5;
  }

  public void setRequestParameterValue5(String pRequestParameterValue5) {
      requestParameterValue5 = pRequestParameterValue5;
      // The parameter and the field hold the same value here, so writing either gives the same map
      // entry.
      axfRequest.getRequestParameters().put(requestParameterKey5, pRequestParameterValue5);
  }

  public String getRequestParameterValue5() {
      return requestParameterValue5;
  }

  public void setRequestParameterKey6(String pRequestParameterKey6) {
      requestParameterKey6 = pRequestParameterKey6;
  }

  public String getRequestParameterKey6() {
      return requestParameterKey6;
  }

  /**
   * Writes under key6; a null key6 puts the value under a null key if the map accepts one.
   */
  public void setRequestParameterValue6(String pRequestParameterValue6) {
      requestParameterValue6 = pRequestParameterValue6;
      axfRequest.getRequestParameters().put(requestParameterKey6, pRequestParameterValue6);
  }

  public String getRequestParameterValue6() {
      return requestParameterValue6;
  }

  public void setRequestParameterKey7(String pRequestParameterKey7) {
      requestParameterKey7 = pRequestParameterKey7;
  }

  public String getRequestParameterKey7() {
      return requestParameterKey7;
  }

  /**
   * Same key-then-value rule as slot 1, using key7.
   */
  public void setRequestParameterValue7(String pRequestParameterValue7) {
      requestParameterValue7 = pRequestParameterValue7;
      axfRequest.getRequestParameters().put(requestParameterKey7, pRequestParameterValue7);
  }

  public String getRequestParameterValue7() {
      return requestParameterValue7;
  }

  public void setRequestParameterKey8(String pRequestParameterKey8) {
      requestParameterKey8 = pRequestParameterKey8;
  }

  public String getRequestParameterKey8() {
      return requestParameterKey8;
  }

  /**
   * Same key-then-value rule as slot 1, using key8.
   */
  public void setRequestParameterValue8(String pRequestParameterValue8) {
      requestParameterValue8 = pRequestParameterValue8;
      axfRequest.getRequestParameters().put(requestParameterKey8, pRequestParameterValue8);
  }

  public String getRequestParameterValue8() {
      return requestParameterValue8;
  }

  public void setRequestParameterKey9(String pRequestParameterKey9) {
      requestParameterKey9 = pRequestParameterKey9;
  }

  public String getRequestParameterKey9() {
      return requestParameterKey9;
  }

  /**
   * Same key-then-value rule as slot 1, using key9.
   */
  public void setRequestParameterValue9(String pRequestParameterValue9) {
      requestParameterValue9 = pRequestParameterValue9;
      axfRequest.getRequestParameters().put(requestParameterKey9, pRequestParameterValue9);
  }

  public String getRequestParameterValue9() {
      return requestParameterValue9;
  }

  public void setRequestParameterKey10(String pRequestParameterKey10) {
      requestParameterKey10 = pRequestParameterKey10;
  }

  public String getRequestParameterKey10() {
      return requestParameterKey10;
  }

  /**
   * Last slot; with two slots sharing a key, whichever value setter runs later wins, since put
   * replaces the earlier value.
   */
  public void setRequestParameterValue10(String pRequestParameterValue10) {
      requestParameterValue10 = pRequestParameterValue10;
      axfRequest.getRequestParameters().put(requestParameterKey10, pRequestParameterValue10);
  }

  public String getRequestParameterValue10() {
      return requestParameterValue10;
  }
}
