/*
 * Binds the service call of a Generic message: the IdcService attribute names the service and the
 * Document holds the request or response data, as local fields, result sets, option lists and
 * files. The lists are created on first use and returned live.
 */
package oracle.ucm.idcws.generic.obj;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * With FIELD access, JAXB reads and writes these fields directly and does not go through the
 * getters below.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Service", propOrder = {
    "document"
})
public class Service {

    // required only shapes the schema; the field can still be null in Java, which is why LogUtils
    // checks for a missing Document.
    @XmlElement(name = "Document", required = true)
    protected Service.Document document;
    @XmlAttribute(name = "IdcService")
    protected String idcService;

    public Service.Document getDocument() {
        return document;
    }

    public void setDocument(Service.Document value) {
        this.document = value;
    }

    public String getIdcService() {
        return idcService;
    }

    public void setIdcService(String value) {
        this.idcService = value;
    }

    // propOrder fixes the marshalled order: every Field element first, then ResultSet, OptionList
    // and File elements. The empty type name marks the type as declared inline in its parent.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "field", "resultSet", "optionList", "file"
    })
    public static class Document {

        @XmlElement(name = "Field")
        protected List<Field> field;
        @XmlElement(name = "ResultSet")
        protected List<ResultSet> resultSet;
        @XmlElement(name = "OptionList")
        protected List<OptionList> optionList;
        @XmlElement(name = "File")
        protected List<File> file;

        // The getter never returns null, and there is no setter, so request fields are added by
        // appending to the returned list, as GenericUtils.addRequestProperty does.
        public List<Field> getField() {
            if (field == null) {
                field = new ArrayList<Field>();
            }
            return this.field;
        }

        public List<ResultSet> getResultSet() {
            if (resultSet == null) {
                resultSet = new ArrayList<ResultSet>();
            }
            return this.resultSet;
        }

        public List<OptionList> getOptionList() {
            if (optionList == null) {
                optionList = new ArrayList<OptionList>();
            }
            return this.optionList;
        }

        // An absent File element gives an empty list, not null, so GenericUtils.getResponseFile0
        // can test isEmpty.
        public List<File> getFile() {
            if (file == null) {
                file = new ArrayList<File>();
            }
            return this.file;
        }
    }
}
