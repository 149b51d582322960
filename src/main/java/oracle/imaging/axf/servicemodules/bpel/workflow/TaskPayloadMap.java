/*
 * A HashMap that fills in missing entries by evaluating configured XPath expressions against a
 * task's payload. When get is called with a String key the map does not contain, the key's XPath
 * definition is fetched from the configuration service and evaluated against the parent task's
 * payload. The result is stored as a TaskPayloadAttribute under that key. After that, containsKey
 * is true for the key, so later gets return the stored attribute without evaluating again. Keys
 * with no definition are never stored, so every get on such a key repeats the lookup.
 */
package oracle.imaging.axf.servicemodules.bpel.workflow;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import oracle.imaging.axf.AxfServiceLocator;
import oracle.imaging.axf.data.beans.AxfXPathAttributes;
import oracle.imaging.axf.dmslogging.AxfTimingLogPoint;
import oracle.imaging.axf.service.AxfConfigurationService;
import oracle.imaging.axf.xml.AxfXmlNamespaceContextFactory;

/**
 * Specialized HashMap, which is aware of {@link AxfXPathAttributes} and will find missing values by
 * evaluating their XPath against the payload of the parent task.
 * @param <K> key
 * @param <V> value
 * @see AxfXPathAttributes
 * @see TaskPayloadAttribute
 */
public class TaskPayloadMap<K, V> extends HashMap 
{
    /**
     * The task whose payload is evaluated. The two capacity-only constructors leave this null, so
     * a map built with them must not be asked for an unknown key that has an XPath definition.
     */
    private TaskInfo parentTaskInfo;
    private XPathFactory xpf = XPathFactory.newInstance();
    private static AxfConfigurationService confSvc;
    private static final Logger logger;
    
    /**
     * The configuration service is fetched once, when the class loads, and is shared by every map.
     */
    static 
    {
        new AxfServiceLocator();
        confSvc = AxfServiceLocator.getConfigurationService();
        logger = Logger.getLogger("oracle.imaging.axf");
    }

    /**
   * Specialized Map Constructor
   * @param map map
   * @param parentTaskInfo parent
   */
    public TaskPayloadMap(Map<? extends K, ? extends V> map, TaskInfo parentTaskInfo) {
        // Copies the given entries as they are; none of them are resolved through XPath.
        super(map);
        this.parentTaskInfo = parentTaskInfo;
    }

    /**
   * Specialized Map Constructor
   * @param parentTaskInfo parent
   */
    public TaskPayloadMap(TaskInfo parentTaskInfo) {
        super();
        this.parentTaskInfo = parentTaskInfo;
    }

    public TaskPayloadMap(int initialCapacity) {
        super(initialCapacity);
    }

    public TaskPayloadMap(int initialCapacity, float loadFactor) {
        super(initialCapacity, loadFactor);
    }
  
    /**
     * Returns the value for the key, first resolving an unknown String key
     * through its XPath attribute definition.
     * @param key attribute key
     * @return value mapped to the key, or null
     */
    @Override
    public V get(Object key)
    {
      // Only absent String keys start resolution. A key that is present, even one mapped to null,
      // is returned directly. For example, the first get("X") evaluates and stores X, and a second
      // get("X") finds it through containsKey and does not evaluate again.
      if (!containsKey(key) && String.class.isInstance(key))
      {
          addXpathAttribute((String)key);
      }

      // For a resolved key, the value returned is the TaskPayloadAttribute object, not the raw
      // string.
      return (V)super.get(key);
    }
  
    /**
   * Look up the attribute name in the {@link AxfXPathAttributes} table.  if it's found, evaluate
   * its XPath against the parent task's payload and add a {@link TaskPayloadAttribute} holding
   * the value to the map.
   * @param key attribute key
   */
    public void addXpathAttribute(String key) 
    {
        if(logger.isLoggable(Level.FINER))
        {
            logger.entering(this.getClass().getName(), "addXpathAttribute", key);
        }
        
        AxfTimingLogPoint logPoint = new AxfTimingLogPoint(true);
        try 
        {
            AxfXPathAttributes xpathAttribute =
          confSvc.getXPathAttribute(key);
            // A null result means the key has no configured XPath, and nothing is stored.
            if (xpathAttribute != null) 
            {
                TaskPayloadAttribute newAttribute =
            new TaskPayloadAttribute(key, String.class, xpathAttribute.getXpath());
                XPath xp = xpf.newXPath();
                xp.setNamespaceContext(AxfXmlNamespaceContextFactory.getAxfNamespaceContext());
                // If the payload is null, the attribute is still stored but has no value, and it
                // is not re-evaluated on later gets.
                if(parentTaskInfo.getPayload() != null)
                {
                    // Evaluates with XPathConstants.STRING, so a path that matches nothing gives
                    // an empty string rather than null.
                    String result = (String)xp.evaluate(newAttribute.getXpath(), parentTaskInfo.getPayload(), XPathConstants.STRING);

                    if (logger.isLoggable(Level.FINER)) 
                    {
                        logger.log(Level.FINER, "Adding new XPath attribute value: " + result);
                    }
                
                    newAttribute.setValue(result);
                }
                put((K)key, (V)newAttribute);

            } 
            else 
            {
                if (logger.isLoggable(Level.FINE)) 
                {
                    logger.log(Level.FINE, "Unable to create attribute with name: " + key);
                }
            }
        } 
        catch (XPathExpressionException e) 
        {
            // The error is printed and nothing is stored, so the next get for the same key tries
            // again.
            e.printStackTrace();
            }
            finally
            {
                // The exit log and the timing point's exit run on every path, including after an
                // evaluation error.
                if (logger.isLoggable(Level.FINER)) 
                {
                    logger.exiting(this.getClass().getName(), "addXpathAttribute");
                }
            
                logPoint.exit();
            }    
    }
}
