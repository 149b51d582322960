/*
 * The request of an application extension command: its conversation, solution and command
 * namespaces, the user, the request's parameters and the user's context, each a list of key and
 * value entries.
 */
package calvonor.webservices.idcws.axfgenerated;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * With FIELD access JAXB binds the protected fields directly, not the getters and setters, so
 * renaming a field changes its element name; propOrder fixes the element order (alphabetical here)
 * and must list every bound field.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "axfRequest", propOrder = {
    "commandNamespace",
    "conversationId",
    "requestParameters",
    "solutionNamespace",
    "userContext",
    "username"
})
public class AxfRequest {

    // A null string field is left out of the XML when marshalled, and it stays null when its
    // element is absent on unmarshal.
    protected String commandNamespace;
    protected String conversationId;
    // When null, no requestParameters element is written; an empty wrapper writes the element with
    // no entries.
    protected AxfRequest.RequestParameters requestParameters;
    protected String solutionNamespace;
    protected AxfRequest.UserContext userContext;
    protected String username;

    public String getCommandNamespace() {
        return commandNamespace;
    }

    public void setCommandNamespace(String value) {
        this.commandNamespace = value;
    }

    public String getConversationId() {
        return conversationId;
    }

    public void setConversationId(String value) {
        this.conversationId = value;
    }

    public AxfRequest.RequestParameters getRequestParameters() {
        return requestParameters;
    }

    public void setRequestParameters(AxfRequest.RequestParameters value) {
        this.requestParameters = value;
    }

    public String getSolutionNamespace() {
        return solutionNamespace;
    }

    public void setSolutionNamespace(String value) {
        this.solutionNamespace = value;
    }

    public AxfRequest.UserContext getUserContext() {
        return userContext;
    }

    public void setUserContext(AxfRequest.UserContext value) {
        this.userContext = value;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String value) {
        this.username = value;
    }

    /** The request's parameters. */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = { "entry" })
    public static class RequestParameters {

        // Stays null until getEntry is first called or JAXB fills it on unmarshal.
        protected List<AxfRequest.RequestParameters.Entry> entry;

        // Creates the list on first use, so it never returns null; there is no setter, and callers
        // add entries to this live list, which a marshalled request then carries.
        public List<AxfRequest.RequestParameters.Entry> getEntry() {
            if (entry == null) {
                entry = new ArrayList<AxfRequest.RequestParameters.Entry>();
            }
            return this.entry;
        }

        /** One parameter. */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = { "key", "value" })
        public static class Entry {

            // Nothing keeps keys unique: two entries with the same key both stay in the list, in
            // the order they were added.
            protected String key;
            protected String value;

            public String getKey() {
                return key;
            }

            public void setKey(String value) {
                this.key = value;
            }

            public String getValue() {
                return value;
            }

            public void setValue(String value) {
                this.value = value;
            }
        }
    }

    /** The user's context. */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = { "entry" })
    public static class UserContext {

        // As in RequestParameters, it is created lazily by getEntry or filled directly by JAXB.
        protected List<AxfRequest.UserContext.Entry> entry;

        // Has the same contract as RequestParameters.getEntry: it is never null, and a change to
        // the returned list is a change to the context.
        public List<AxfRequest.UserContext.Entry> getEntry() {
            if (entry == null) {
                entry = new ArrayList<AxfRequest.UserContext.Entry>();
            }
            return this.entry;
        }

        /** One value of the context. */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = { "key", "value" })
        public static class Entry {

            // Key and value are written in that order, as child elements of each entry element.
            protected String key;
            protected String value;

            public String getKey() {
                return key;
            }

            public void setKey(String value) {
                this.key = value;
            }

            public String getValue() {
                return value;
            }

            public void setValue(String value) {
                this.value = value;
            }
        }
    }
}
