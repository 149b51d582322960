/*
 * Builds the registry of every message the WCC-ADF component can log, keyed by the decimal text of
 * each message id and paired with a WccLogger log level. The static block fills one shared HashMap
 * when the class is initialized and then creates the singleton, so getInstance always returns an
 * instance whose map is already complete. The inherited Messages type reaches the entries only
 * through getMessagesMap, and getPrefix and getComponentNumber supply constants that identify this
 * component. Nothing is added to or removed from the map after class initialization in the code
 * shown here.
 */
package oracle.wcc.adf.model.resource.impl;

import java.util.HashMap;
import java.util.Map;

import oracle.wcc.adf.model.WccLogger;

/**
 * The Messages of the <b>WCC-ADF</b> component.
 */
public final class MessagesImpl extends Messages
{

  /**
   * The build timestamp of all messages.
   */
  public static final long BUILD_TIMESTAMP = 1793066459258L;
  
  /**
   * The public static method to get the messages singleton instance.
   * 
   * @return the messages singleton instance.
   */
  public final static Messages getInstance()
  {
    // Returns the object built at the end of the static block; since class initialization finishes
    // before this method can run, callers never see a null or partly filled instance.
    return INSTANCE;
  }
  
  /**
   * The component number value of this product.
   * 
   * @return the component number.
   */
  public final long getComponentNumber()
  {
    // Fixed constant returned on every call; it does not depend on the loaded messages or the
    // build timestamp.
    return 20100707L;
  }
  
  /**
   * The prefix of this message component.
   * 
   * @return the component prefix.
   */
  @Override
  public final String getPrefix()
  {
    // Constant component prefix that identifies these messages as belonging to WCC-ADF.
    return "WCC-ADF";
  }
  
  /**
   * Subclass gets the MAP which contains all messages. The loading of all messages will 
   * be done in static initialization. 
   * 
   * @return the message map.
   */
  protected final Map<String, Message> getMessagesMap()
  {
    // Hands back the same HashMap instance that the static block filled, not a copy, so every
    // caller shares one set of entries.
    return MAP;
  }

  /**
   * The private constructor.
   */
  private MessagesImpl()
  {
  }
  
  /**
   * The MAP contains all messages. The static initializer will load all messages
   * to memory once it's initialized.
   */
  private static final Map<String, Message> MAP;

  /**
   * The singleton instance.
   */
  private final static Messages INSTANCE;
  
  /**
   * Runs once, during class initialization. MAP is assigned first and INSTANCE last, so the
   * singleton only exists once every entry below has been added.
   */
  static
  {
    // Initialize the MAP
    MAP = new HashMap<String, Message>();
    // All messages should be loaded in the static block
    Message msg;
    
    // Each entry follows one pattern: a Message built from a numeric id and a level, stored under
    // the decimal text of that same id, so 10000 is stored under "10000". A new entry must keep
    // the key and the number in step. Reusing a key would silently replace the earlier message,
    // because HashMap.put overwrites.
    msg = new Message(10000, WccLogger.LogLevel.INCIDENT_ERROR);
    MAP.put("10000", msg);
    msg = new Message(10001, WccLogger.LogLevel.SEVERE);
    MAP.put("10001", msg);
    msg = new Message(10002, WccLogger.LogLevel.SEVERE);
    MAP.put("10002", msg);
    msg = new Message(10003, WccLogger.LogLevel.WARNING);
    MAP.put("10003", msg);
    msg = new Message(10004, WccLogger.LogLevel.SEVERE);
    MAP.put("10004", msg);
    msg = new Message(10005, WccLogger.LogLevel.SEVERE);
    MAP.put("10005", msg);
    msg = new Message(10006, WccLogger.LogLevel.INFO);
    MAP.put("10006", msg);
    msg = new Message(10007, WccLogger.LogLevel.WARNING);
    MAP.put("10007", msg);
    msg = new Message(10008, WccLogger.LogLevel.WARNING);
    MAP.put("10008", msg);
    msg = new Message(10009, WccLogger.LogLevel.INFO);
    MAP.put("10009", msg);
    msg = new Message(10010, WccLogger.LogLevel.INFO);
    MAP.put("10010", msg);
    msg = new Message(10011, WccLogger.LogLevel.SEVERE);
    MAP.put("10011", msg);
    
    // Ids are grouped into separate numeric blocks, and numbers between blocks are never added. A
    // key such as "10012" therefore has no entry in MAP.
    msg = new Message(10200, WccLogger.LogLevel.WARNING);
    MAP.put("10200", msg);
    msg = new Message(10201, WccLogger.LogLevel.WARNING);
    MAP.put("10201", msg);
    msg = new Message(10202, WccLogger.LogLevel.WARNING);
    MAP.put("10202", msg);
    msg = new Message(10203, WccLogger.LogLevel.SEVERE);
    MAP.put("10203", msg);

    msg = new Message(10400, WccLogger.LogLevel.WARNING);
    MAP.put("10400", msg);
    msg = new Message(10401, WccLogger.LogLevel.WARNING);
    MAP.put("10401", msg);

    msg = new Message(10600, WccLogger.LogLevel.SEVERE);
    MAP.put("10600", msg);
    msg = new Message(10601, WccLogger.LogLevel.SEVERE);
    MAP.put("10601", msg);
    msg = new Message(10602, WccLogger.LogLevel.SEVERE);
    MAP.put("10602", msg);

    msg = new Message(10700, WccLogger.LogLevel.INFO);
    MAP.put("10700", msg);
    msg = new Message(10701, WccLogger.LogLevel.SEVERE);
    MAP.put("10701", msg);
    msg = new Message(10702, WccLogger.LogLevel.SEVERE);
    MAP.put("10702", msg);
    msg = new Message(10703, WccLogger.LogLevel.WARNING);
    MAP.put("10703", msg);

    // This block starts at 10801. No "10800" key is ever put.
    msg = new Message(10801, WccLogger.LogLevel.SEVERE);
    MAP.put("10801", msg);
    msg = new Message(10802, WccLogger.LogLevel.SEVERE);
    MAP.put("10802", msg);

    msg = new Message(10900, WccLogger.LogLevel.SEVERE);
    MAP.put("10900", msg);
    msg = new Message(10901, WccLogger.LogLevel.WARNING);
    MAP.put("10901", msg);
    msg = new Message(10902, WccLogger.LogLevel.SEVERE);
    MAP.put("10902", msg);
    
    msg = new Message(11000, WccLogger.LogLevel.SEVERE);
    MAP.put("11000", msg);
    msg = new Message(11001, WccLogger.LogLevel.SEVERE);
    MAP.put("11001", msg);
    msg = new Message(11002, WccLogger.LogLevel.INFO);
    MAP.put("11002", msg);
    msg = new Message(11003, WccLogger.LogLevel.INFO);
    MAP.put("11003", msg);
    msg = new Message(11004, WccLogger.LogLevel.SEVERE);
    MAP.put("11004", msg);
    msg = new Message(11005, WccLogger.LogLevel.INFO);
    MAP.put("11005", msg);
    msg = new Message(11006, WccLogger.LogLevel.SEVERE);
    MAP.put("11006", msg);   
    
    // Apart from 11400 to 11404, this block also has 11420. The ids 11405 to 11419 have no
    // entries.
    msg = new Message(11400, WccLogger.LogLevel.SEVERE);
    MAP.put("11400", msg);
    msg = new Message(11401, WccLogger.LogLevel.USER_ERROR);
    MAP.put("11401", msg);
    msg = new Message(11402, WccLogger.LogLevel.INCIDENT_ERROR);
    MAP.put("11402", msg);
    msg = new Message(11403, WccLogger.LogLevel.INCIDENT_ERROR);
    MAP.put("11403", msg);
    msg = new Message(11404, WccLogger.LogLevel.SEVERE);
    MAP.put("11404", msg);    
    msg = new Message(11420, WccLogger.LogLevel.USER_ERROR);
    MAP.put("11420", msg);

    msg = new Message(11600, WccLogger.LogLevel.INCIDENT_ERROR);
    MAP.put("11600", msg);   

    msg = new Message(11800, WccLogger.LogLevel.SEVERE);
    MAP.put("11800", msg);
    msg = new Message(11801, WccLogger.LogLevel.WARNING);
    MAP.put("11801", msg);
    msg = new Message(11802, WccLogger.LogLevel.SEVERE);
    MAP.put("11802", msg);
    msg = new Message(11803, WccLogger.LogLevel.SEVERE);
    MAP.put("11803", msg);
    msg = new Message(11804, WccLogger.LogLevel.USER_ERROR);
    MAP.put("11804", msg);
    msg = new Message(11805, WccLogger.LogLevel.SEVERE);
    MAP.put("11805", msg);
    msg = new Message(11806, WccLogger.LogLevel.USER_ERROR);
    MAP.put("11806", msg);
    msg = new Message(11807, WccLogger.LogLevel.USER_ERROR);
    MAP.put("11807", msg);
    msg = new Message(11808, WccLogger.LogLevel.SEVERE);
    MAP.put("11808", msg);

    // Every entry from here through 12805 uses USER_ERROR. The ids skip 12412 to 12415 and 12426
    // to 12429, so those keys are absent.
    msg = new Message(12411, WccLogger.LogLevel.USER_ERROR);
    MAP.put("12411", msg);
    msg = new Message(12416, WccLogger.LogLevel.USER_ERROR);
    MAP.put("12416", msg);
    msg = new Message(12417, WccLogger.LogLevel.USER_ERROR);
    MAP.put("12417", msg);
    msg = new Message(12418, WccLogger.LogLevel.USER_ERROR);
    MAP.put("12418", msg);
    msg = new Message(12419, WccLogger.LogLevel.USER_ERROR);
    MAP.put("12419", msg);
    msg = new Message(12420, WccLogger.LogLevel.USER_ERROR);
    MAP.put("12420", msg);
    msg = new Message(12421, WccLogger.LogLevel.USER_ERROR);
    MAP.put("12421", msg);
    msg = new Message(12422, WccLogger.LogLevel.USER_ERROR);
    MAP.put("12422", msg);
    msg = new Message(12423, WccLogger.LogLevel.USER_ERROR);
    MAP.put("12423", msg);
    msg = new Message(12424, WccLogger.LogLevel.USER_ERROR);
    MAP.put("12424", msg);
    msg = new Message(12425, WccLogger.LogLevel.USER_ERROR);
    MAP.put("12425", msg);
    msg = new Message(12430, WccLogger.LogLevel.USER_ERROR);
    MAP.put("12430", msg);
    msg = new Message(12431, WccLogger.LogLevel.USER_ERROR);
    MAP.put("12431", msg);
    msg = new Message(12432, WccLogger.LogLevel.USER_ERROR);
    MAP.put("12432", msg);
    msg = new Message(12433, WccLogger.LogLevel.USER_ERROR);
    MAP.put("12433", msg);
    msg = new Message(12434, WccLogger.LogLevel.USER_ERROR);
    MAP.put("12434", msg);
    msg = new Message(12435, WccLogger.LogLevel.USER_ERROR);
    MAP.put("12435", msg);
    msg = new Message(12436, WccLogger.LogLevel.USER_ERROR);
    MAP.put("12436", msg);
    msg = new Message(12437, WccLogger.LogLevel.USER_ERROR);
    MAP.put("12437", msg);
    msg = new Message(12438, WccLogger.LogLevel.USER_ERROR);
    MAP.put("12438", msg);
    msg = new Message(12439, WccLogger.LogLevel.USER_ERROR);
    MAP.put("12439", msg);
    msg = new Message(12440, WccLogger.LogLevel.USER_ERROR);
    MAP.put("12440", msg);
    msg = new Message(12441, WccLogger.LogLevel.USER_ERROR);
    MAP.put("12441", msg);
    msg = new Message(12442, WccLogger.LogLevel.USER_ERROR);
    MAP.put("12442", msg);
    msg = new Message(12443, WccLogger.LogLevel.USER_ERROR);
    MAP.put("12443", msg);
    msg = new Message(12444, WccLogger.LogLevel.USER_ERROR);
    MAP.put("12444", msg);    

    // Sparse block. After 12476 it holds only 12480, 12490 and 12495.
    msg = new Message(12470, WccLogger.LogLevel.USER_ERROR);
    MAP.put("12470", msg);
    msg = new Message(12471, WccLogger.LogLevel.USER_ERROR);
    MAP.put("12471", msg);   
    msg = new Message(12472, WccLogger.LogLevel.USER_ERROR);
    MAP.put("12472", msg);
    msg = new Message(12473, WccLogger.LogLevel.USER_ERROR);
    MAP.put("12473", msg);
    msg = new Message(12474, WccLogger.LogLevel.USER_ERROR);
    MAP.put("12474", msg);
    msg = new Message(12475, WccLogger.LogLevel.USER_ERROR);
    MAP.put("12475", msg);
    msg = new Message(12476, WccLogger.LogLevel.USER_ERROR);
    MAP.put("12476", msg);
    msg = new Message(12480, WccLogger.LogLevel.USER_ERROR);
    MAP.put("12480", msg);
    msg = new Message(12490, WccLogger.LogLevel.USER_ERROR);
    MAP.put("12490", msg);
    msg = new Message(12495, WccLogger.LogLevel.USER_ERROR);
    MAP.put("12495", msg);

    msg = new Message(12800, WccLogger.LogLevel.USER_ERROR);
    MAP.put("12800", msg);
    msg = new Message(12801, WccLogger.LogLevel.USER_ERROR);
    MAP.put("12801", msg);
    msg = new Message(12802, WccLogger.LogLevel.USER_ERROR);
    MAP.put("12802", msg);
    msg = new Message(12803, WccLogger.LogLevel.USER_ERROR);
    MAP.put("12803", msg);
    msg = new Message(12804, WccLogger.LogLevel.USER_ERROR);
    MAP.put("12804", msg);
    msg = new Message(12805, WccLogger.LogLevel.USER_ERROR);
    MAP.put("12805", msg);

    // The only entry registered at SYSTEM_ALERT level.
    msg = new Message(14001, WccLogger.LogLevel.SYSTEM_ALERT);
    MAP.put("14001", msg);

    msg = new Message(20200, WccLogger.LogLevel.WARNING);
    MAP.put("20200", msg);

    // The highest block of ids. It mixes INCIDENT_ERROR and SEVERE levels.
    msg = new Message(30000, WccLogger.LogLevel.INCIDENT_ERROR);
    MAP.put("30000", msg);
    msg = new Message(30001, WccLogger.LogLevel.INCIDENT_ERROR);
    MAP.put("30001", msg);
    msg = new Message(30002, WccLogger.LogLevel.SEVERE);
    MAP.put("30002", msg);

    // The singleton instance is created once all messages are loaded
    INSTANCE = new MessagesImpl();
  }

}
