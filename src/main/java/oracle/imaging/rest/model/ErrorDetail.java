/*
 * Carries one error report for a REST response: type, title, status, detail and instance, plus
 * o:errorCode, o:errorPath and a nested list of further ErrorDetail entries, so one error can hold
 * sub-errors to any depth. Jackson and JAXB both map the private fields directly, and the setters
 * return this so that calls can be chained while a report is built. Because ModelObject extends
 * AbstractRestModelObject, JSON output goes through the Jackson filter named fields, which the
 * serializing ObjectMapper has to provide.
 */
package oracle.imaging.rest.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonView;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 *  Provides information regarding an error occurring during request processing.
 *
 */
@JsonPropertyOrder(value = { "type", "title", "status", "detail", "instance", "o:errorCode", "o:errorPath", "o:errorDetails" })
@XmlType(name = "error", namespace = "http://www.vendor.example/oddc/rest/api/model/schema",
        propOrder = { "type", "title", "status", "detail", "instance", "o_errorCode", "o_errorPath", "o_errorDetails" })
@XmlRootElement(namespace = "http://www.vendor.example/oddc/rest/api/model/schema")
@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ErrorDetail
    implements ModelObject {
    // Every field is in the V1 view, so it is written whether the active view is V1 or V1_2,
    // because V1_2 extends V1.
    @JsonProperty("type") @XmlElement(name = "type")
    @DefaultShapeField @JsonView(Versions.V1.class)
    private String type;
    @JsonProperty("title") @XmlElement(name = "title")
    @DefaultShapeField @JsonView(Versions.V1.class)
    private String title;
    @JsonProperty("status") @XmlElement(name = "status")
    @DefaultShapeField @JsonView(Versions.V1.class)
    private Integer status;
    @JsonProperty("detail") @XmlElement(name = "detail")
    @DefaultShapeField @JsonView(Versions.V1.class)
    private String detail;
    @JsonProperty("instance") @XmlElement(name = "instance")
    @DefaultShapeField @JsonView(Versions.V1.class)
    private String instance;
    // JSON names use a colon and XML names an underscore, because a colon in an XML element name
    // would be read as a namespace prefix.
    @JsonProperty("o:errorCode") @XmlElement(name = "o_errorCode")
    @DefaultShapeField @JsonView(Versions.V1.class)
    private String o_errorCode = null;
    @JsonProperty("o:errorPath") @XmlElement(name = "o_errorPath")
    @DefaultShapeField @JsonView(Versions.V1.class)
    private String o_errorPath = null;
    // In JSON the list is left out when it is null or empty; in XML each entry is written as an
    // error element inside an o_errorDetails wrapper.
    @JsonProperty("o:errorDetails")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @XmlElement(name = "error")
    @XmlElementWrapper(name = "o_errorDetails")
    @JsonDeserialize(contentAs = ErrorDetail.class)
    @JsonSerialize(contentAs = ErrorDetail.class)
    @DefaultShapeField @JsonView(Versions.V1.class)
    private List<ErrorDetail> o_errorDetails = null;
    
    public ErrorDetail() {
    }
    
    // Jackson builds instances through this constructor from type and title, and fills the
    // remaining properties afterwards.
    @JsonCreator
    public ErrorDetail(@JsonProperty("type") String type, @JsonProperty("title") String title) {
        this.type = type;
        this.title = title;
    }
    
    public String getType() {
        return type;
    }
    
    public ErrorDetail setType(String type) {
        this.type = type;
        return this;
    }
    
    public String getTitle() {
        return title;
    }
    
    public ErrorDetail setTitle(String title) {
        this.title = title;
        return this;
    }
    
    public Integer getStatus() {
        return status;
    }
    
    public ErrorDetail setStatus(Integer status) {
        this.status = status;
        return this;
    }
    
    public String getDetail() {
        return detail;
    }
    
    public ErrorDetail setDetail(String detail) {
        this.detail = detail;
        return this;
    }
    
    public String getInstance() {
        return instance;
    }
    
    public ErrorDetail setInstance(String instance) {
        this.instance = instance;
        return this;
    }
    
    public String getO_errorCode() {
        return o_errorCode;
    }
    
    public ErrorDetail setO_errorCode(String o_errorCode) {
        this.o_errorCode = o_errorCode;
        return this;
    }
    
    public String getO_errorPath() {
        return o_errorPath;
    }
    
    public ErrorDetail setO_errorPath(String o_errorPath) {
        this.o_errorPath = o_errorPath;
        return this;
    }
    
    public List<ErrorDetail> getO_errorDetails() {
        return o_errorDetails;
    }
    
    // Stores the given list itself, so later changes to that list show up in this object.
    public ErrorDetail setO_errorDetails(List<ErrorDetail> o_errorDetails) {
        this.o_errorDetails = o_errorDetails;
        return this;
    }
    
    // Creates the list on first use, so callers that add entries never meet a null list, while a
    // report with no sub-errors keeps it null and leaves it out of the output.
    protected List<ErrorDetail> _getO_errorDetails() {
        if (o_errorDetails == null) {
            o_errorDetails = new ArrayList<ErrorDetail>();
        }
        return o_errorDetails;
    }
    
    // Null entries are skipped, so the list is created only when a non-null entry arrives.
    public ErrorDetail addErrorDetail(ErrorDetail errorDetail) {
        if (errorDetail != null) {
            _getO_errorDetails().add(errorDetail);
        }
        return this;
    }
}
