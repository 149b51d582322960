/*
 * Holds the fixed flag names used by region and element definitions, in static maps built once at
 * class load. Region flag names and their one-letter action codes are parallel arrays that must
 * keep the same length and order, because both maps are built by walking them by index. Element
 * flags are keyed by integer position. The getters return the shared maps themselves rather than
 * copies.
 */
package jalvivex.definition;

import java.util.HashMap;
import java.util.Map;

public class SSDefinitionFlags
{
  /** contributor/editor flags on the region */
  public static String [] SS_REGION_FLAGS =
  {
    "update", "preview", "reset", "modifyMetadata",
    "approve", "reject", "docInfo", "switchDataFile", 
    "viewUsageReport", "viewTrackerReport", "docInfoUpdate",
    "switchRegionTemplate", "removeAssociation" 
  };

  /** action codes matching SS_REGION_FLAGS by index; blank entries have no action code */
  public static String [] SS_REGION_ACTION_FLAGS =
  {
    "E", "", "", "", "P", "R", "I", "S", "U", "T", "M", "V", "N"
  };

  /**
   * Maps the Integer index of each region flag to its name; after the removal below it holds
   * indexes 0 to 11, so removeAssociation has no entry here even though it still has an action
   * code.
   */
  public static Map m_hmRegionFlags = new HashMap();
  static
  {
    // Keys are boxed Integer objects, so lookups must use Integer keys such as new Integer(3) or
    // an autoboxed int.
    for (int i=0; i<SS_REGION_FLAGS.length; i++)
    {
      m_hmRegionFlags.put(new Integer(i), SS_REGION_FLAGS[i]);
    }
    
    // "removeAssociation" is kept out of the region flags map
    m_hmRegionFlags.remove(new Integer(12));
  }


  public static Map m_hmRegionActionFlags;
  /**
   * This block runs after both arrays are initialised because static initialisers execute in
   * textual order; placed above them, it would iterate null arrays.
   */
  static
  {
    m_hmRegionActionFlags = new HashMap();
    for (int i=0; i<SS_REGION_ACTION_FLAGS.length; i++)
    {
      // Blank codes are skipped, so preview, reset and modifyMetadata have no entry and lookups
      // for them return null.
      if (SS_REGION_ACTION_FLAGS[i].length() != 0)
      {
        m_hmRegionActionFlags.put(SS_REGION_FLAGS[i], SS_REGION_ACTION_FLAGS[i]);
      }
    }
  }

  /**
   * Returns the live static map, so a caller that changes it changes it for every user of this
   * class.
   */
  public static Map getRegionFlagsMap()
  {
    return m_hmRegionFlags;
  }
  
  /**
   * Keys are flag names, unlike the Integer keys of getRegionFlagsMap, and values are the
   * one-letter codes.
   */
  public static Map getRegionActionsFlagMap()
  {
    return m_hmRegionActionFlags;
  }
  
  /**
   * Returns null for a null flag, an unknown flag or a flag with a blank code; for example,
   * approve gives P and reset gives null.
   */
  public static String getActionFlag(String sFlag)
  {
    String sActionFlag = null;
    if (sFlag != null)
    {
      sActionFlag = (String) m_hmRegionActionFlags.get(sFlag);
    }
    
    return sActionFlag;
  }

  /** the secondary flags on elements */
  public static Map m_hmElementFlags = new HashMap();
  /**
   * Keys are not contiguous: 31 to 35, 39 and 69 have no flag, so lookups of those return null.
   */
  static
  {
    m_hmElementFlags.put(new Integer(0), "canUndo");
    m_hmElementFlags.put(new Integer(1), "canRedo");
    m_hmElementFlags.put(new Integer(2), "canCut");
    m_hmElementFlags.put(new Integer(3), "canCopy");
    m_hmElementFlags.put(new Integer(4), "canPaste");
    m_hmElementFlags.put(new Integer(5), "canApplyBold");
    m_hmElementFlags.put(new Integer(6), "canApplyItalic");
    m_hmElementFlags.put(new Integer(7), "canUnderline");
    m_hmElementFlags.put(new Integer(8), "canRemoveFormatting");
    m_hmElementFlags.put(new Integer(9), "canApplyOrderedList");
    m_hmElementFlags.put(new Integer(10), "canApplyUnorderedList");
    m_hmElementFlags.put(new Integer(11), "canIndent");
    m_hmElementFlags.put(new Integer(12), "canOutdent");
    m_hmElementFlags.put(new Integer(13), "canLeftJustify");
    m_hmElementFlags.put(new Integer(14), "canCenterJustify");
    m_hmElementFlags.put(new Integer(15), "canRightJustify");
    m_hmElementFlags.put(new Integer(16), "canInsertImage");
    m_hmElementFlags.put(new Integer(17), "canInsertLink");
    m_hmElementFlags.put(new Integer(18), "canRemoveLink");
    m_hmElementFlags.put(new Integer(19), "canInsertHorizontalRule");
    m_hmElementFlags.put(new Integer(20), "canInsertLineBreak");
    m_hmElementFlags.put(new Integer(21), "canInsertNonBreakingSpace");
    m_hmElementFlags.put(new Integer(22), "canAddRow");
    m_hmElementFlags.put(new Integer(23), "canRemoveRow");
    m_hmElementFlags.put(new Integer(24), "canEditRow");
    m_hmElementFlags.put(new Integer(25), "canMoveUp");
    m_hmElementFlags.put(new Integer(26), "canMoveDown");
    m_hmElementFlags.put(new Integer(27), "canChangeFontFace");
    m_hmElementFlags.put(new Integer(28), "canChangeFontSize");
    m_hmElementFlags.put(new Integer(29), "canChangeForegroundColor");
    m_hmElementFlags.put(new Integer(30), "canChangeBackgroundColor");
    m_hmElementFlags.put(new Integer(36), "canShowNextPage");
    m_hmElementFlags.put(new Integer(37), "canShowPrevPage");
    m_hmElementFlags.put(new Integer(38), "canChangeColumns");
    m_hmElementFlags.put(new Integer(40), "canRefresh");
    m_hmElementFlags.put(new Integer(41), "canCreateNew");
    m_hmElementFlags.put(new Integer(42), "canExcludeFromList");
    m_hmElementFlags.put(new Integer(43), "canViewDocInfo");
    m_hmElementFlags.put(new Integer(44), "canSpellCheck");
    m_hmElementFlags.put(new Integer(45), "isRequired");
    m_hmElementFlags.put(new Integer(46), "canApplyCssClasses");
    m_hmElementFlags.put(new Integer(47), "canEditTarget");
    m_hmElementFlags.put(new Integer(48), "enableEditorCSSOverride");
    m_hmElementFlags.put(new Integer(49), "canIncludeInList");
    m_hmElementFlags.put(new Integer(50), "enableTableSupport");
    m_hmElementFlags.put(new Integer(51), "canPasteFormattedContent");
    m_hmElementFlags.put(new Integer(52), "enableObjectProperties");
    m_hmElementFlags.put(new Integer(53), "enableValidation");
    m_hmElementFlags.put(new Integer(54), "canShowAccessibilityReport");
    m_hmElementFlags.put(new Integer(55), "canShowSourceMode");
    m_hmElementFlags.put(new Integer(56), "canExpandEditor");
    m_hmElementFlags.put(new Integer(57), "canShowInclusionInList");
    m_hmElementFlags.put(new Integer(58), "canApplyTags");
    m_hmElementFlags.put(new Integer(59), "canSetHeight");
    m_hmElementFlags.put(new Integer(60), "disableEncloseText");
    m_hmElementFlags.put(new Integer(61), "enableCustomConfiguration");
    m_hmElementFlags.put(new Integer(62), "canPrint");
    m_hmElementFlags.put(new Integer(63), "canApplySubscript");
    m_hmElementFlags.put(new Integer(64), "canApplySuperscript");
    m_hmElementFlags.put(new Integer(65), "canApplyStrikethrough");
    m_hmElementFlags.put(new Integer(66), "canInsertSymbol");
    m_hmElementFlags.put(new Integer(67), "canInsertBookmark");
    m_hmElementFlags.put(new Integer(68), "canSelectAll");
    m_hmElementFlags.put(new Integer(70), "canSearchAndReplace");
    m_hmElementFlags.put(new Integer(71), "canShowHtmlElements");
    m_hmElementFlags.put(new Integer(72), "canFullJustify");
    m_hmElementFlags.put(new Integer(73), "canApplyBlockquote");
    m_hmElementFlags.put(new Integer(74), "enableFormSupport");
    m_hmElementFlags.put(new Integer(75), "canInsertFlash");
  }
  
  /**
   * Like the region getters, this returns the shared map itself, not a copy.
   */
  public static Map getElementFlagsMap()
  {
    return m_hmElementFlags;
  }
}
