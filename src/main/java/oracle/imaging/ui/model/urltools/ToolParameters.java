/*
 * Turns request parameters into an ordered list of key/value tool parameters and uses them to
 * build tickets, invocation strings, document field values and search arguments. The map
 * constructor reads either a plain URL map, a stored ticket (`_img.ticket`) or a packed invocation
 * string (`_img.invocation`). Whether `urlParameters` is still set after construction decides how
 * `size`, `getValue` and `getBooleanValue` look values up. The case-sensitive map is used for
 * plain URLs, and a case-insensitive first-match scan of `allParameters` is used otherwise. The
 * generator methods only read this state, so they can be called in any order after construction.
 */
package oracle.imaging.ui.model.urltools;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.imaging.Application;
import oracle.imaging.Document;
import oracle.imaging.Search;
import oracle.imaging.SearchArgument;
import oracle.imaging.SearchParameter;
import oracle.imaging.SearchParameters;
import oracle.imaging.SearchValue;
import oracle.imaging.Ticket;
import oracle.imaging.TicketParameter;
import oracle.imaging.TypedValue;
import oracle.imaging.common.logging.LogPoint;
import oracle.imaging.ui.model.ImagingADFBean;
import oracle.imaging.ui.model.exception.ImagingUIException;
import oracle.imaging.urlticket.TicketServiceImpl;

/**
 * This class implements a data bean containing a list of tool parameters. It is used when people invoke a url based
 * tool either via the URL or via JSPX.
 */
public class ToolParameters extends ImagingADFBean {

  /**
   * This is the list of all of the parameters.
   */
  List<ToolParameter> allParameters = new ArrayList<ToolParameter>();
  /**
   * Raw URL map; stays non-null only when the map constructor saw neither a ticket nor an
   * invocation key, and is null for the no-argument constructor, so lookups then fall back to
   * `allParameters`.
   */
  Map<String, String> urlParameters;
  /**
   * Sentinel value for a URL parameter given with no value; `generateSearchParameters` keeps it as
   * a placeholder so no default is filled in for that name, then strips it from the result.
   */
  static final String ORAIPM_EMPTY_URL_PARAMETER = "ORAIPM_EMPTY_URL_PARAMETER";

  /**
   * Leaves `urlParameters` null, so every lookup works on parameters added later through
   * `addToolParameter`.
   */
  public ToolParameters() {
    super();
  }

  /**
   * Add a tool parameter.
   * 
   * @param key name of the tool parameter
   * @param value value of the tool parameter
   */
  public void addToolParameter(String key, String value) {
    addToolParameter(new ToolParameter(key, value));
  }
  
  /**
   * Add a tool parameter.
   * 
   * @param newParam parameter to add
   */  
  public void addToolParameter(ToolParameter newParam) {
    // Duplicates are kept in insertion order; list-based lookups return the first key that
    // matches.
    allParameters.add(newParam);
  }

  /**
   * Basic URL tool parameter constructor. Tool parameters can also be added by calling {@link #addToolParameter(ToolParameter)}.
   * 
   * @param urlParameters Map containing all of the key-value pair of parameters/values from the URL.
   */
  public ToolParameters(Map<String, String> urlParameters) {
    // Every key in the map adds parameters; the two special keys are expanded, not copied, and any
    // exception is logged and leaves the object with whatever was parsed up to that point.
    LogPoint lp = logger.logEnteringMethod("ToolParameters");
    try {
      this.urlParameters = urlParameters;
      Set<String> keySetValues = urlParameters.keySet();
      String[] keyArray = new String[keySetValues.size()];
      keyArray = keySetValues.toArray(keyArray);
      Boolean wasInvoc = false;
      Boolean wasTicket = false;

      for (int i = 0; i < keyArray.length; i++) {
        if (keyArray[i].compareTo("_img.ticket") == 0) {
          wasTicket = true;
          String ticketId = urlParameters.get(keyArray[i]);
          if (ticketId != null) {
            Ticket ticketData = null;
            try {
              // A lookup failure is only logged; `ticketData` stays null and the ticket then
              // contributes no parameters.
              ticketData = ((TicketServiceImpl) getTicketService()).getTicket(ticketId);
            } catch (Exception e) {
              logger.logException(lp, e);
            }
            if (ticketData != null) {
              // a ticket always sets the '_img.skipDefaultSearchArguments' parameter
              allParameters.add(new ToolParameter("_img.skipDefaultSearchArguments", "1"));

              for (TicketParameter tp : ticketData.getParameters()) {
                allParameters.add(new ToolParameter(tp.getParameterName(), tp.getParameterValue()));
              }
            }
          }
        } else if (keyArray[i].compareTo("_img.invocation") == 0) { 
          wasInvoc = true;
          String invocation = urlParameters.get(keyArray[i]);
          if (invocation != null) {
            // Limit 2 splits only on the first `*-p*`, e.g. "Viewer*-p*doc*-e*12*-a*flag" gives
            // ToolName=Viewer, then doc=12 and flag="" from the pairs below.
            String[] parts = invocation.split("\\*-p\\*", 2);
            if (parts.length > 0) {
              allParameters.add(new ToolParameter("ToolName", parts[0]));
            }
            if (parts.length == 2) {
              // Each `*-a*`-separated item is key `*-e*` value; an item with no `*-e*` becomes a
              // key with an empty value.
              String[] partsParams = parts[1].split("\\*-a\\*");
              int paramCount = partsParams.length;
              for (int n = 0; n < paramCount; n++) {
                String[] paramSegments = partsParams[n].split("\\*-e\\*", 2);
                if (paramSegments.length == 2) {
                  // Spaces are restored before asterisks, which reverses the order
                  // `buildInvocationUrlParams` escapes them in.
                  paramSegments[0] = paramSegments[0].replaceAll("\\*-s\\*", " ");
                  paramSegments[1] = paramSegments[1].replaceAll("\\*-s\\*", " ");
                  paramSegments[0] = paramSegments[0].replaceAll("\\*-t\\*", "*");
                  paramSegments[1] = paramSegments[1].replaceAll("\\*-t\\*", "*");
                  allParameters.add(new ToolParameter(paramSegments[0], paramSegments[1]));
                } else {
                  paramSegments[0] = paramSegments[0].replaceAll("\\*-s\\*", " ");
                  paramSegments[0] = paramSegments[0].replaceAll("\\*-t\\*", "*");
                  allParameters.add(new ToolParameter(paramSegments[0], ""));
                }
              }
            }
          }
        } else {
          // Plain URL entries are copied one-to-one, so in this case `allParameters` has exactly
          // as many entries as `urlParameters`.
          allParameters.add(new ToolParameter(keyArray[i], urlParameters.get(keyArray[i])));
        }
      }
      // if either was true, drop the raw URL map so that lookups use the parsed parameter list
      if (wasInvoc || wasTicket) {
        this.urlParameters = null;
      }
    } catch (Exception e) {
      logger.logException(lp, e);
    } finally {
      logger.exiting(lp);
    }
  }
  
  /**
   * Create a ticket based on the parameters contained within this class.
   * @return created ticket
   */
  public Ticket buildTicket() {
    // Each parameter becomes one ticket parameter with the same name and value, in list order.
    Ticket retVal = new Ticket();
    // build ticket parameters
    if (size() > 0) {
      if (retVal.getParameters() == null) {
        retVal.setParameters(new ArrayList<TicketParameter>());
      }
      ToolParameter[] tp = new ToolParameter[allParameters.size()];
      tp = allParameters.toArray(tp);
      for (int i = 0; i < tp.length; i++) {
        TicketParameter tpr = new TicketParameter();
        tpr.setParameterName(tp[i].getKey());
        tpr.setParameterValue(tp[i].getValue());
        retVal.getParameters().add(tpr);
      }
    }

    return retVal;
  }
  
  /**
   * Create a ticket based on the parameters contained within this class.
   * @param toolName tool name for the ticket
   * @return ticket
   */
  public Ticket buildTicket(String toolName) {
    // `ToolName` is appended after the existing parameters, so a `ToolName` already in the list is
    // kept too and comes first.
    Ticket retVal = buildTicket();
    TicketParameter tpr = new TicketParameter();
    tpr.setParameterName("ToolName");
    tpr.setParameterValue(toolName);
    retVal.getParameters().add(tpr);
    return retVal;   
  }
  
  /**
   * Creates a URL containing the parameters in this class.
   * @param toolName name of the tool referred by the URL
   * @return url referring to the tool and including the tool parameters
   * @throws Exception if ticket can not be created
   */
  public String buildTicketUrl(String toolName) throws Exception {
		// Stores the ticket through the ticket service and returns a page URL carrying only the
		// new ticket id, which the map constructor later expands back into parameters.
		String newTicketId = getTicketService().createTicket(buildTicket(toolName));
		String toolUrl = getApplicationUrl() + "/faces/Pages/UrlTools.jspx?_img.ticket"
				+ "=" + newTicketId;
    return toolUrl;
  }

  /**
   * This builds a URL parameter string sequence for invocation of this tool.
   * 
   * @return the template for use in building a URL.
   */
  public String buildInvocationUrlParams() {
    // Produces the packed form the map constructor parses. Asterisks become `*-t*` and then spaces
    // become `*-s*`. The key "a b" with value "x*y" gives "*-p*a*-s*b*-e*x*-t*y". An empty list
    // gives "".
    String ips = "";
    // build URL parameters
    if (size() > 0) {
      // build parameters
      ips += "*-p*";
      // Iterates `allParameters` even when `size()` counted `urlParameters`; for plain URL input
      // both hold the same number of entries.
      ToolParameter[] tp = new ToolParameter[allParameters.size()];
      tp = allParameters.toArray(tp);
      for (int i = 0; i < tp.length; i++) {
        if (i > 0) {
          ips += "*-a*";
        }
        String keyVal = tp[i].getKey();
        keyVal = keyVal.replaceAll("\\*", "*-t*");
        keyVal = keyVal.replaceAll(" ", "*-s*");
        String valueVal = tp[i].getValue();
        valueVal = valueVal.replaceAll("\\*", "*-t*");
        valueVal = valueVal.replaceAll(" ", "*-s*");
        ips += keyVal + "*-e*" + valueVal;
      }
    }
    return ips;
  }

  /**
   * This defines the number of parameters in this class.
   * 
   * @return number of parameters.
   */
  public int size() {
    // The same source choice as `getValue`, so the count matches what the lookups can see.
    if (urlParameters != null) {
      return urlParameters.size();
    } else {
      return allParameters.size();
    }
  }

  /**
   * Currently does nothing.
   */
  public void initializeFromUrl() {

  }

  /**
   * This fetches a string from the parameters set represented by this class.
   * 
   * @param key key for the value to be fetched.
   * @return value for the key (null if not found).
   */
  public String getValue(String key) {
    // The map lookup is exact-case, while the list scan below ignores case and returns the first
    // match.
    if (this.urlParameters != null) {
      return this.urlParameters.get(key);
    } else {
			ToolParameter[] tp = new ToolParameter[allParameters.size()];
			tp = allParameters.toArray(tp);
			for (int i = 0; i < tp.length; i++) {
				if (tp[i].getKey().compareToIgnoreCase(key) == 0) {
					return tp[i].getValue();
				}
			}
    }
    return null;
	}

  /**
   * This fetches a boolean value from the parameters set represented by this class.
   * 
   * @param key key for the value to be fetched.
   * @param defaultValue the default value to return if the key was not found.
   * @return boolean value for the key (or default if not found).
   */
  public Boolean getBooleanValue(String key, Boolean defaultValue) {
    // Map path: "true" (any case) or "1" gives true, "false" (any case) or "0" gives false, and
    // any other text falls through to the default.
    if (this.urlParameters != null) {
      String value = this.urlParameters.get(key);
      if (value != null) {
        if ((value.compareToIgnoreCase("true") == 0) || (value.compareTo("1") == 0)) {
          return true;
        } else if ((value.compareToIgnoreCase("false") == 0) || (value.compareTo("0") == 0)) {
          return false;
        }
      }
    } else {
			ToolParameter[] tp = new ToolParameter[allParameters.size()];
			tp = allParameters.toArray(tp);
			for (int i = 0; i < tp.length; i++) {
				// List path: once the key is found the result is true only for "true"/"1" and
				// false for anything else; the default is used only when the key is absent.
				if (tp[i].getKey().compareToIgnoreCase(key) == 0) {
					String value = tp[i].getValue();
					if ((value.compareToIgnoreCase("true") == 0)
							|| (value.compareTo("1") == 0)) {
						return true;
					}
					return false;
				}
			}
    }

    return defaultValue;
  }

  /**
   * This fetches a Long value from the parameters set represented by this class.
   * 
   * @param key key for the value to be fetched.
   * @param defaultValue the default value to return if the key was not found.
   * @return Long value for the key (or default if not found).
   */
  public Long getLongValue(String key, Long defaultValue) {
    String value = this.getValue(key);
    if (null != value) {
      // A value that is not a whole number makes `Long.valueOf` throw `NumberFormatException` to
      // the caller.
      return Long.valueOf(value);
    }

    return defaultValue;
  }

  /**
   * This fetches all of the keys in the tool parameters.
   * 
   * @return array containing tool parameter keys.
   */
  public String[] getKeyArray() {
    // Always built from `allParameters`, whatever source `getValue` uses.
    ToolParameter[] tp = new ToolParameter[allParameters.size()];
    tp = allParameters.toArray(tp);
    String[] retList = new String[allParameters.size()];
    for (int i = 0; i < tp.length; i++) {
      retList[i] = tp[i].getKey();
    }
    return retList;
  }

  /**
   * This method will return a string from the URL parameters and throw an exception if the parameter was not found.
   * 
   * @param key key of the parameter desired.
   * @return string value of the desired parameter.
   * @throws ImagingUIException thrown if parameter was missing from the URL.
   */
  public String getRequiredValue(String key) throws ImagingUIException {
    // An empty string counts as present; only a missing key throws.
    String returnValue = this.getValue(key);

    if (returnValue == null) {
      throw new ImagingUIException("The parameter [" + key + "] was not found in the Tool Parameters.");
    }

    return returnValue;
  }

  /**
   * This method generates document fields based upon basic type-conversion of the given parameters.
   * 
   * @param app application definition for the set of fields for the document.
   * @return map of field values and names for use in creating documents.
   * @throws IllegalArgumentException the method may throw this if a parameter value can not be converted to the
   *           type of its field.
   */
  public Map<String, Document.FieldValue> generateDocumentFields(Application app) throws IllegalArgumentException {
    // Returns an empty map when `app` is null; fields with no matching parameter are simply left
    // out.
    LogPoint lp = logger.logEnteringMethod("generateDocumentFields");
    Map<String, Document.FieldValue> retVal = new HashMap<String, Document.FieldValue>();
    if (app != null) {
      for (Application.FieldDefinition fd : app.getFieldDefinitions()) {
        String value = null;
        String name = fd.getName();
        // first see if the name parameter has a value
        value = this.getValue(name);
        if (value == null) {
          // if not, see if the 'fldId.*'-formatted parameter has a value
          Long id = fd.getId();
          // Fallback by id: for field "Invoice" with id 42 and only "fldId.42"="100" given, the
          // value is "100" and the map key becomes "fldId.42".
          value = this.getValue("fldId." + id.toString());
          if (value != null) {
            // if this parameter is found with a value, then make the name
            // 'fldId.*' the name of the field used (overriding the actual field name)
            name = "fldId." + id.toString();
          }
        }
        // did we find a value for the field name parameter?
        if (value != null) {
          Boolean paramterWasBad = false; // true if there was some problem on this parameter
          Exception e = null; // the exception for the bad parameter
          try {
            // Any conversion failure stops the whole method and is rethrown below as
            // `IllegalArgumentException` with a localized message naming the parameter, so no
            // partial map is returned.
            Object typedValue = TypedValue.convertToTypedValue(value, fd.getType());
            retVal.put(name, new Document.FieldValue(fd, typedValue));
          } catch (NumberFormatException nfe) {
            paramterWasBad = true;
            logger.logException(lp, nfe);
            e = nfe;
          } catch (IllegalArgumentException iae) {
            paramterWasBad = true;
            logger.logException(lp, iae);
            e = iae;
          } catch (Exception ex) {
            paramterWasBad = true;
            e = ex;
            logger.logException(lp, ex);
          }
          if (paramterWasBad) {
            String msg = MessageFormat.format(super.getResourceStrings().getUserDocumentString("BAD_FIELD_PARAMETER_VALUE"),
                name);
            throw new IllegalArgumentException(msg, e);
          }
        }
      }
    }
    logger.exiting(lp);
    return retVal;
  }

  /**
   * This method creates a list of search parameters (arguments) for use in search.
   * 
   * @param params search parameters defined by the implementation (to allow value-checking)
   * @return list of search arguments.
   */
  public List<SearchArgument> generateSearchParameters(SearchParameters params) {

    // Keys come from `allParameters`, and values come through `getValue`, which may read the raw
    // URL map.
    String[] allKeys = getKeyArray();
    List<SearchArgument> sps = new ArrayList<SearchArgument>();
    boolean skipDefaultSearchArguments = false;

    Map<String, SearchParameter> paramSet = getParameterMap(params.getSearchParameters());

    for (int i = 0; i < allKeys.length; i++) {
      String key = allKeys[i];

      // Exact-case match; a ticket always adds this key, and it is also checked before the prefix
      // filter, so it works even though `_img` keys are not turned into arguments.
      if ("_img.skipDefaultSearchArguments".equals(key)) {
        skipDefaultSearchArguments = true;
      }

      // `SearchName` is skipped ignoring case, and the `_adf`, `_img` and `_afrLoop` prefixes are
      // skipped case-sensitively. Keys with no matching definition are dropped further down.
      if ((allKeys[i].compareToIgnoreCase("SearchName") != 0) 
          && (!allKeys[i].startsWith("_adf")) 
          && (!allKeys[i].startsWith("_img")) &&
          (!allKeys[i].startsWith("_afrLoop"))) {
        // An empty url parameter is added here and removed again below.
        if (getValue(key).equals(ORAIPM_EMPTY_URL_PARAMETER)) {
          sps.add(new SearchArgument(allKeys[i], new SearchValue(SearchValue.Type.TEXT,
                                                                  ORAIPM_EMPTY_URL_PARAMETER)));
        } else if (paramSet.containsKey(key)) {
          SearchParameter spDef = paramSet.get(key);
          // Read-only definitions ignore URL values entirely.
          if (!spDef.isReadOnly()) {
            SearchArgument sa = new SearchArgument(allKeys[i], generateValueForParameter(spDef, getValue(key)));
            // generate the operator from the URL parameter if it is there.
            List<Search.Operator> posOps = spDef.getPossibleOperators();
            if ((posOps != null) && (posOps.size() > 0)) {
              // An operator override is read from the companion key "_ipmOperator.<name>", which
              // must be the exact enum constant name.
              String opVal = getValue("_ipmOperator." + key);
              if (opVal != null) {
                Search.Operator theOp = Search.Operator.valueOf(opVal);
                if (theOp != null) {
                  sa.setOperatorValue(theOp);
                }
              }
            }
            // When no override was applied, the definition's default operator is used.
            if (sa.getOperatorValue() == null) {
              sa.setOperatorValue(spDef.getDefaultOperator());
            }
            sps.add(sa);
          }
        }
      }
    }
    // if skip default args not set, we should populate default args
    if (!skipDefaultSearchArguments) {
      // Default pass: each non-read-only definition with a default value gets an argument unless a
      // name-matching argument already exists.
      Map<String, SearchParameter> defMap = getParameterMap(params.getSearchParameters());
      Set<String> defKeys = defMap.keySet();
      for (String defKey : defKeys) {
        SearchParameter defVal = defMap.get(defKey);
        if ((defVal != null) && (defVal.getDefaultValue() != null) && !defVal.isReadOnly()) {
          Boolean paramNotFound = true;
          for (SearchArgument sa : sps) {
            if (sa.getParameterName().equals(defKey)) {
              paramNotFound = false;
              break;
            }
          }
          if (paramNotFound) {
            SearchArgument sa = new SearchArgument(defKey, defVal.getDefaultValue());
            List<Search.Operator> posOps = defVal.getPossibleOperators();
            if ((posOps != null) && (posOps.size() > 0)) {
              sa.setOperatorValue(defVal.getDefaultOperator());
            }
            if (sa.getOperatorValue() == null) {
              sa.setOperatorValue(defVal.getDefaultOperator());
            }
            sps.add(sa);
          }
        }
      }
    }
    // Collected first and removed afterwards, because removing inside the loop over `sps` would
    // break the iteration. The pass drops arguments with no value, with a null inner value, or
    // still holding the empty-parameter placeholder.
    List<SearchArgument> removeParameters = new ArrayList<SearchArgument>();
    for (SearchArgument sa : sps) {
      SearchValue sv = sa.getParameterValue();
      if (sv != null) {
        Object svv = sv.getValue();
        if (svv != null) {
          if (String.class.isAssignableFrom(svv.getClass())) {
            String theVal = (String)sa.getParameterValue().getValue();
            if (theVal.equals(ORAIPM_EMPTY_URL_PARAMETER)) {
              removeParameters.add(sa);
            }
          }
        } else {
          removeParameters.add(sa);
        }
      } else {
        removeParameters.add(sa);
      }
    }
    for (SearchArgument sa : removeParameters) {
      sps.remove(sa);
    }
    return sps;
  }

  /**
   * This generates the value to apply to a search parameter based upon the type of value defined within the parameter.
   * 
   * @param param parameter for which to generate a value.
   * @param paramValue value to match to the search parameter.
   * @return value of type paramValue.
   */
  private SearchValue generateValueForParameter(SearchParameter param, String paramValue) {
    // The definition's default value decides the target type; a definition without one takes the
    // value as TEXT.
    SearchValue searchValue = param.getDefaultValue();
    SearchValue returnValue = null;
    switch (searchValue == null ? SearchValue.Type.TEXT : searchValue.getSearchValueType()) {
    case CURRENTUSER:
      returnValue = new SearchValue(SearchValue.Type.CURRENTUSER, paramValue);
      break;
    case RELATIVEDATETIME:
    case RELATIVEDATE:
    case DATETIME:
    case DATE:
      // Relative date types convert the same way as plain ones. Only DATETIME yields a Timestamp,
      // and every other date type yields a DATE value. Unparsable text is passed on as TEXT.
      Date val = tryParseDateString(paramValue);
      if (val != null) {
        if (searchValue.getSearchValueType() == SearchValue.Type.DATETIME) {
          Timestamp ts = new Timestamp(val.getTime());
          returnValue = new SearchValue(SearchValue.Type.DATETIME, ts);
        } else {
          returnValue = new SearchValue(SearchValue.Type.DATE, val);
        }
      } else {
        returnValue = new SearchValue(SearchValue.Type.TEXT, paramValue);
      }
      break;
    case NUMBER:
      // Non-numeric input throws `NumberFormatException` out of `generateSearchParameters`, and so
      // does bad decimal input below.
      returnValue = new SearchValue(SearchValue.Type.NUMBER, Long.valueOf(Long.parseLong(paramValue)));
      break;
    case DECIMAL:
      returnValue = new SearchValue(SearchValue.Type.DECIMAL, new BigDecimal(paramValue));
      break;
    default:
      returnValue = new SearchValue(SearchValue.Type.TEXT, paramValue);
      break;
    }

    return returnValue;
  }

  /**
   * This method tries to parse the string as a valid date.
   * 
   * @param value the value to parse.
   * @return the date parsed (or null if invalid).
   */
  private Date tryParseDateString(String value) {
    Date parsedVal = null;
    try {
      // firstly try with time component
      DateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
      dateFormatter.setLenient(true);
      parsedVal = dateFormatter.parse(value);
    } catch (Exception e1) {
      // The date-only pattern is tried only when the full pattern fails. If it also fails, only
      // this second failure is logged and null is returned.
      try {
        // secondly try without time component
        DateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
        dateFormatter.setLenient(true);
        parsedVal = dateFormatter.parse(value);
      } catch (Exception e2) {
        logger.logException(null, e2);
      }
    }
    return parsedVal;
  }

  /**
   * This method fetches the original URL parameters when creating this class.
   * 
   * @return the parameters from the url.
   */
  protected Map<String, String> getUrlParameters() {
    if (urlParameters == null) {

    }
    // Returns null once a ticket or invocation was expanded, or for the no-argument constructor.
    return urlParameters;
  }

  /**
   * This method creates a map of search parameter names to definitions given a list of those parameters defined on a
   * server.
   * 
   * @param searchParameters list of all search parameters.
   * @return map mapped by name for more convenient (faster) access for validations.
   */
  private Map<String, SearchParameter> getParameterMap(List<SearchParameter> searchParameters) {
    HashMap<String, SearchParameter> definitionMap = new HashMap<String, SearchParameter>();

    for (SearchParameter searchParameter : searchParameters) {
      // A later definition with the same name replaces an earlier one.
      definitionMap.put(searchParameter.getParameterName(), searchParameter);
    }

    return definitionMap;
  }
}
