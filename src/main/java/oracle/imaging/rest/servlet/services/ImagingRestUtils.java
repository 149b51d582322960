/*
 * Provides static helpers shared by the REST resources. buildSessionData logs in the current
 * security subject and stores the session in SessionContext's thread-local, which callers must
 * clear once the request ends. getQueryExpression and getExpandAttributes turn the q and expand
 * query parameters into a query tree and a set of section names. One configured Jackson
 * ObjectMapper is created once and used for every parse and serialize helper, so all request and
 * response bodies follow the same JSON rules.
 */
package oracle.imaging.rest.servlet.services;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.module.jaxb.JaxbAnnotationModule;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.NotAuthorizedException;
import javax.ws.rs.core.UriInfo;

import oracle.imaging.Application;
import oracle.imaging.Connection;
import oracle.imaging.ExportData;
import oracle.imaging.ImagingException;
import oracle.imaging.Input;
import oracle.imaging.Search;
import oracle.imaging.factory.BaseLoginServiceImpl;
import oracle.imaging.factory.UserSession;
import oracle.imaging.resources.ApiMessages;
import oracle.imaging.rest.query.LogicalExpression;
import oracle.imaging.rest.query.LogicalOperator;
import oracle.imaging.rest.query.QueryExpression;
import oracle.imaging.rest.query.QueryParseException;
import oracle.imaging.rest.query.QueryParser;
import oracle.imaging.session.SessionContext;
import oracle.imaging.session.SessionData;
import oracle.security.jps.util.SubjectUtil;

public class ImagingRestUtils {

	/**
	 * These are the query-parameter names read from UriInfo: expand chooses sections and q carries
	 * filter expressions.
	 */
	public static final String EXPAND_QUERY_STRING_ARGUMENT = "expand";
	public static final String QUERY_QUERY_STRING_ARGUMENT = "q";

    /**
     * Built once and shared by all threads, which Jackson supports once configuration is done.
     * JAXB annotations are honored, a lone value is accepted where an array is expected, and null
     * properties are left out of the output.
     */
    private static ObjectMapper customObjectMapper = new ObjectMapper()
            .enable(MapperFeature.USE_WRAPPER_NAME_AS_PROPERTY_NAME)
            .configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, 
                       true)
            .registerModule(new JaxbAnnotationModule())
            .setSerializationInclusion(JsonInclude.Include.NON_NULL);

    /**
     * Logs in the current security subject with the JVM default locale. A login failure becomes
     * NotAuthorizedException, which is a 401.
     */
    public static SessionData buildSessionData() throws NotAuthorizedException {
        BaseLoginServiceImpl loginService = new BaseLoginServiceImpl();
        SessionData sessionData = null;

        try {
	        UserSession userSession = 
	            loginService.getUserSession(SubjectUtil.getCurrentSubject());
	        sessionData = loginService.login(userSession, Locale.getDefault(), 
	                                         false);
        } catch (ImagingException ex) {
        	String exMessage = ex.getLocalizedMessage();
        	Throwable cause = ex.getCause();
        	throw new NotAuthorizedException (exMessage, cause);
        }
        // Make sure logout is called at the end of the REST call
        sessionData.setLogoutOnExit(true);
        // Publishes the session to code further down the call chain through the thread-local;
        // every caller has to remove it when the request ends.
        SessionContext.getThreadLocal().set(sessionData);
        return sessionData;
    }

    public static <T> QueryExpression getQueryExpression(UriInfo uriInfo) throws BadRequestException {
    	QueryExpression expression = null;
        try {
        	// Each q value is parsed on its own, so a request may repeat q.
        	List<String> queries = uriInfo.getQueryParameters().get(ImagingRestUtils.QUERY_QUERY_STRING_ARGUMENT);
        	if (null != queries && queries.size() > 0) {   	
		        QueryParser parser = new QueryParser();
		        QueryExpression exp = null;
		        List<QueryExpression> exps = new ArrayList<QueryExpression>();

		        for (String query : queries) {		        		
		          	exp = parser.parse(query);
		          	exps.add(exp);
		        } 
		        
		        if (exps.size() == 1) {
		        	expression = exps.get(0);
		        } else { // combine all expressions as AND expressions
		        	// Several expressions are folded to the left with AND; for example, three q
		        	// values give ((q1 AND q2) AND q3).
		        	LogicalExpression logicalExpression = new LogicalExpression(
		        			exps.get(0), LogicalOperator.AND, exps.get(1));
		        	for (int i = 2; i < exps.size(); i ++) {
		        		logicalExpression = new LogicalExpression(
		        				logicalExpression, LogicalOperator.AND, exps.get(i));
		        	}
		        	expression = logicalExpression;
		        }
        	}
	    } catch (QueryParseException t) {
	    	String exMessage = t.getLocalizedMessage();
	    	// A parse failure clears the thread-local session and becomes a 400 whose text is the
	    	// localized prefix followed by the parser's message.
	    	SessionContext.getThreadLocal().remove();
	    	throw new BadRequestException (ApiMessages.getMessage(SessionContext.getUserLocale(),
	    			"QUERY_PARAMETER_PARSE_ERROR") + exMessage, t.getCause());
	    }
        return expression;
    }
    
    public static Set<String> getExpandAttributes(UriInfo uriInfo) {
        Set<String> expandAttributes = new HashSet<String>();
        
        
        // For example, expand=name,description&expand=name gives the set {name, description}:
        // values are trimmed, blank ones are skipped, duplicates merge, and order is not kept.
        List<String> expands = uriInfo.getQueryParameters().get(ImagingRestUtils.EXPAND_QUERY_STRING_ARGUMENT);
        if (null != expands && expands.size() > 0) {
        	String[] items = null;
        	for (String expand : expands) {
        		if (null != expand) {
        			expand = expand.trim();
        			if (expand.length() > 0) {
        				List<String> expandTokens = tokenize(expand,",");
        				for (int i = 0; i < expandTokens.size(); i++) {
        					expandAttributes.add(expandTokens.get(i));
        				}
        			}
        		}
        	}
        }
        
        return expandAttributes;
    }
    
    
    /**
     * Splits the input while keeping empty fields. "a, b" gives [a, b], ",a" gives ["", a], and
     * "a,,b" gives [a, "", b]. A trailing delimiter adds no empty field, because it is consumed as
     * the separator after the last value. The delimiter is expected to be one character, since the
     * equals check compares each token against the whole delimiter string.
     */
    public static List<String> tokenize(String input, String delimiter) {
        List<String> values = new ArrayList<String>();

        // With returnDelims set to true, delimiters come back as tokens, which is what lets empty
        // fields between two delimiters be seen.
        StringTokenizer token = new StringTokenizer(input, delimiter, true);
        String tokenValue;

        while (token.hasMoreTokens()) {
            tokenValue = token.nextToken().trim();

            if (tokenValue.equals(delimiter)) {
                tokenValue = "";
            } else {
                // skip the delimiter that follows a value
                if (token.hasMoreTokens()) {
                    token.nextToken();
                }
            }
            values.add(tokenValue);
        }        
        return values;
    }
    
    /**
     * Returns the shared instance itself, so any change to its configuration would affect every
     * caller.
     */
    public static ObjectMapper getObjectMapper() {
    	return customObjectMapper;
    }    

	public static Connection parseConnection(String requestBody)
			throws JsonParseException, JsonMappingException, IOException {
	    // Like the other parse helpers, this lets Jackson parse and mapping exceptions reach the
	    // caller, which turns them into a 400.
	    Connection conn = customObjectMapper.readValue(requestBody, Connection.class);		
		return conn;
	}

	public static Application parseApplication(String requestBody)
			throws JsonParseException, JsonMappingException, IOException {
		return customObjectMapper.readValue(requestBody, Application.class);
	}
	
	public static Search parseSearch(String requestBody)
			throws JsonParseException, JsonMappingException, IOException {
		return customObjectMapper.readValue(requestBody, Search.class);
	}

	public static Input parseInput(String requestBody)
			throws JsonParseException, JsonMappingException, IOException {
		return customObjectMapper.readValue(requestBody, Input.class);
	}
	
	public static Input.StateUpdate[] parseInputStates(String requestBody)
			throws JsonParseException, JsonMappingException, IOException {
		// Because ACCEPT_SINGLE_VALUE_AS_ARRAY is on, a body holding one object, not an array,
		// also parses into a one-element array.
		Input.StateUpdate[] inputState = customObjectMapper.readValue(requestBody, Input.StateUpdate[].class);		
		return inputState;
	}

	public static Input.StateUpdate parseInputState(String requestBody)
			throws JsonParseException, JsonMappingException, IOException {
		return customObjectMapper.readValue(requestBody, Input.StateUpdate.class);
	}

	public static ExportData parseExportData(String requestBody)
			throws JsonParseException, JsonMappingException, IOException {
		return customObjectMapper.readValue(requestBody, ExportData.class);
	}

	public static String getData(Object requestBody) 
			throws JsonProcessingException {
		// Uses the same mapper, so null fields are left out here just as in response bodies.
		String stringVal = customObjectMapper.writeValueAsString(requestBody);
		return stringVal;
	}
	
	public static byte[] getBytes(String str, String encoding) throws UnsupportedEncodingException {
		byte[] retByte = null;
		
		// A null or empty encoding uses the platform default charset; an unknown encoding name
		// throws UnsupportedEncodingException.
		if (null != encoding && encoding.length() > 0) {
    		retByte = str.getBytes(encoding);
    	} else {
    		retByte = str.getBytes();
    	}
		return retByte;
	}
}
