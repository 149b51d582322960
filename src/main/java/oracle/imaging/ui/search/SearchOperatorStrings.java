/*
 * Maps each search operator to its localized display text, with one method reading the user search
 * catalog and the other the search catalog used for administration, both through the same resource
 * keys. Both return an empty string for a null operator or for any operator without a case, so a
 * missing operator never yields null here.
 */
package oracle.imaging.ui.search;

import oracle.imaging.Search;
import oracle.imaging.ui.resources.ResourceStrings;

public class SearchOperatorStrings {
	
	/**   Returns the localized user string for a search operator, or an empty string if there is none.
	 */
	public static String getUserOperatorTextValue(Search.Operator searchOperator, ResourceStrings resourceStrings) {		
		// Null returns before the switch, which would otherwise throw a NullPointerException on a
		// null enum value.
		if(searchOperator == null)
			return "";
		
		// Starts empty so operators not listed below fall through the default case to an empty
		// string; parseParameterDefinitions calls length() on the result.
		String returnValue = "";
		switch(searchOperator) {
		case EQUAL_TEXT:
			returnValue = resourceStrings.getUserSearchString("SEARCH_OPERATOR_EQUAL_TEXT");
			break;
		case EQUAL:
			returnValue = resourceStrings.getUserSearchString("SEARCH_OPERATOR_EQUAL");
			break;
		case BEGINS_WITH:
			returnValue = resourceStrings.getUserSearchString("SEARCH_OPERATOR_BEGINS_WITH");
			break;
		case ENDS_WITH:
			returnValue = resourceStrings.getUserSearchString("SEARCH_OPERATOR_ENDS_WITH");
			break;
		case CONTAINS:
			returnValue = resourceStrings.getUserSearchString("SEARCH_OPERATOR_CONTAINS");
			break;
		case GREATER_THAN:
			returnValue = resourceStrings.getUserSearchString("SEARCH_OPERATOR_GREATER_THAN");
			break;
		case GREATER_THAN_OR_EQUAL:
			returnValue = resourceStrings.getUserSearchString("SEARCH_OPERATOR_GREATER_THAN_OR_EQUAL");
			break;
		case LESS_THAN:
			returnValue = resourceStrings.getUserSearchString("SEARCH_OPERATOR_LESS_THAN");
			break;
		case LESS_THAN_OR_EQUAL:
			returnValue = resourceStrings.getUserSearchString("SEARCH_OPERATOR_LESS_THAN_OR_EQUAL");
			break;
		case NOT_EQUAL_TEXT:
			returnValue = resourceStrings.getUserSearchString("SEARCH_OPERATOR_NOT_EQUAL_TEXT");
			break;
		case NOT_EQUAL:
			returnValue = resourceStrings.getUserSearchString("SEARCH_OPERATOR_NOT_EQUAL");
			break;
		default:
			break;
		}
		
		return returnValue;
	}
	
	/**
	 * Uses the same operator-to-key mapping as getUserOperatorTextValue; a new operator needs a
	 * case in both methods to get text from both catalogs.
	 */
	public static String getAdminOperatorTextValue(Search.Operator searchOperator, ResourceStrings resourceStrings) {		
		if(searchOperator == null)
			return "";
		
		String returnValue = "";
		switch(searchOperator) {
		// Search administration strings use the search catalog rather than the user string catalog.
		case EQUAL_TEXT:
			returnValue = resourceStrings.getSearchString("SEARCH_OPERATOR_EQUAL_TEXT");
			break;
		case EQUAL:
			returnValue = resourceStrings.getSearchString("SEARCH_OPERATOR_EQUAL");
			break;
		case BEGINS_WITH:
			returnValue = resourceStrings.getSearchString("SEARCH_OPERATOR_BEGINS_WITH");
			break;
		case ENDS_WITH:
			returnValue = resourceStrings.getSearchString("SEARCH_OPERATOR_ENDS_WITH");
			break;
		case CONTAINS:
			returnValue = resourceStrings.getSearchString("SEARCH_OPERATOR_CONTAINS");
			break;
		case GREATER_THAN:
			returnValue = resourceStrings.getSearchString("SEARCH_OPERATOR_GREATER_THAN");
			break;
		case GREATER_THAN_OR_EQUAL:
			returnValue = resourceStrings.getSearchString("SEARCH_OPERATOR_GREATER_THAN_OR_EQUAL");
			break;
		case LESS_THAN:
			returnValue = resourceStrings.getSearchString("SEARCH_OPERATOR_LESS_THAN");
			break;
		case LESS_THAN_OR_EQUAL:
			returnValue = resourceStrings.getSearchString("SEARCH_OPERATOR_LESS_THAN_OR_EQUAL");
			break;
		case NOT_EQUAL_TEXT:
			returnValue = resourceStrings.getSearchString("SEARCH_OPERATOR_NOT_EQUAL_TEXT");
			break;
		case NOT_EQUAL:
			returnValue = resourceStrings.getSearchString("SEARCH_OPERATOR_NOT_EQUAL");
			break;
		// Unlisted operators return the empty string set above.
		default:
			break;
		}
		
		return returnValue;
	
	}

}
