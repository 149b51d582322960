/*
 * Reads and rewrites an invoice XML payload with namespace-aware XPath. The constructor binds the
 * XPath evaluator to the AXF namespace context and fills two static tables once: header attribute
 * to relative XPath, and distribution line column to element local name. Every operation starts
 * from the root invoice path given by getInvoiceSchemaXpath, which is either set by the caller or
 * fetched once from the configuration service and kept. getDistributionLines turns lineItem
 * elements into DistributionInfo beans, updateDistributionLines rebuilds those elements from
 * beans, and getInvoiceHeaderData gathers header values into a map that it also publishes in view
 * scope.
 */
package oracle.imaging.axf.xml;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.NamespaceContext;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import oracle.adf.view.rich.context.AdfFacesContext;
import oracle.imaging.axf.AxfServiceLocator;
import oracle.imaging.axf.data.beans.AxfXPathAttributes;
import oracle.imaging.axf.dmslogging.AxfTimingLogPoint;
import oracle.imaging.axf.servicemodules.apps.ebs11.data.DistributionInfo;
import oracle.imaging.axf.servicemodules.apps.ebs11.data.ExpenditureOrg;
import oracle.imaging.axf.servicemodules.apps.ebs11.data.ExpenditureType;
import oracle.imaging.axf.servicemodules.apps.ebs11.data.GLAccountInfo;
import oracle.imaging.axf.servicemodules.apps.ebs11.data.ProjTaskInfo;
import oracle.imaging.axf.servicemodules.apps.ebs11.data.ProjectInfo;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Use XPath to obtain values in XML payload.
 *
 */
public class XpathUtil {
    /**
     * Shared logger; the FINER and FINEST messages are guarded by isLoggable so their strings,
     * including full payload dumps, are built only when that level is enabled.
     */
    private static final Logger logger =
        Logger.getLogger("oracle.imaging.axf");
    
    /**
     * One pattern serves both directions: it parses header GL_DATE and INVOICE_DATE text and
     * formats expenditure item dates on write. It has no zone or fraction field, and
     * DateFormat.parse reads only the leading text that fits, so trailing characters are ignored
     * while text that does not fit from the start throws ParseException.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    /**
     * Key sent to the configuration service to find the root invoice XPath when none has been set
     * on this instance.
     */
    private static final String INVOICE_XPATH_KEY = "AXF_Invoice";
    
    /**
     * Each instance owns its own factory and evaluator, and the constructor gives this evaluator
     * the namespace context; the solution prefix in every expression here resolves only through
     * that context.
     */
    private XPathFactory xpf = XPathFactory.newInstance();
    private XPath xp = xpf.newXPath();
    
    /**
     * The order of values() decides the order in which getInvoiceHeaderData evaluates header
     * fields. Every constant needs an entry in invoiceHeaderXpathMap, or its map value becomes the
     * placeholder string instead of payload data.
     */
    public enum InvoiceHeaderAttributes {
        TYPE,
        INVOICE_DATE,
        PAYMENT_CURRENCY,
        INVOICE_AMOUNT,
        SUPPLIER,
        OPERATING_UNIT,
        SITE,
        GL_DATE,
        INVOICE_CURRENCY,
        INVOICE_NUMBER,
        ORG_ID        
    }
    
    /**
     * Keys both for distributionLinesXpathMap and for each bean's additional information map.
     * LINE_NUMBER is mapped, but the reader numbers lines by position and ignores that element.
     * TAX_CODE and the constants from PAY_AWT_GROUP_ID onward have no map entry.
     */
    public enum DistributionLineColumns {
        LINE_NUMBER,
        TYPE,
        ACCOUNT,
        ACCOUNT_ID,
        AMOUNT,
        PROJ_NAME,
        TASK_NUMBER,
        EXP_TYPE,
        EXP_ORG_ID,
        EXP_ORG_NAME,
        PROJ_ID,
        GL_DATE,
        TASK_ID,
        DESCRIPTION,
        EXP_ITEM_DATE,
        LINE_PO_NUMBER,
        LINE_PO_LINE_NUMBER,
        QUANTITY,
        UNIT_PRICE,
        UOM,
        TASK_NAME,
        PA_QUANTITY,
        TAX_REGIME_CODE,
        TAX,
        TAX_JURISDICTION_CODE,
        TAX_STATUS_CODE,
        TAX_RATE_ID,
        TAX_RATE_CODE,
        TAX_RATE,
        TAX_CODE,
        TAX_CLASSIFICATION_CODE,
        ATTRIBUTE1,
        ATTRIBUTE10,
        ATTRIBUTE11,
        ATTRIBUTE12,
        ATTRIBUTE13,
        ATTRIBUTE14,
        ATTRIBUTE15,
        ATTRIBUTE2,
        ATTRIBUTE3,
        ATTRIBUTE4,
        ATTRIBUTE5,
        ATTRIBUTE6,
        ATTRIBUTE7,
        ATTRIBUTE8,
        ATTRIBUTE9,
        ATTRIBUTE_CATEGORY,
        GLOBAL_ATTRIBUTE1,
        GLOBAL_ATTRIBUTE10,
        GLOBAL_ATTRIBUTE11,
        GLOBAL_ATTRIBUTE12,
        GLOBAL_ATTRIBUTE13,
        GLOBAL_ATTRIBUTE14,
        GLOBAL_ATTRIBUTE15,
        GLOBAL_ATTRIBUTE16,
        GLOBAL_ATTRIBUTE17,
        GLOBAL_ATTRIBUTE18,
        GLOBAL_ATTRIBUTE19,
        GLOBAL_ATTRIBUTE2,
        GLOBAL_ATTRIBUTE20,
        GLOBAL_ATTRIBUTE3,
        GLOBAL_ATTRIBUTE4,
        GLOBAL_ATTRIBUTE5,
        GLOBAL_ATTRIBUTE6,
        GLOBAL_ATTRIBUTE7,
        GLOBAL_ATTRIBUTE8,
        GLOBAL_ATTRIBUTE9,
        GLOBAL_ATTRIBUTE_CATEGORY,
        PAY_AWT_GROUP_ID,
        PAY_AWT_GROUP_NAME,
        REFERENCE_1,
        REFERENCE_2,
        REFERENCE_KEY1,
        REFERENCE_KEY2,
        REFERENCE_KEY3,
        REFERENCE_KEY4,
        REFERENCE_KEY5,
        REQUESTER_ID,
        REQUEST_ID,
        ROW_ID,
        USSGL_TRANSACTION_CODE
    }
    
    /**
     * Columns with no typed field on DistributionInfo. The reader copies their text into
     * getAdditionalInformation under the constant, and the writer emits them again in this array
     * order after the typed elements. TAX_RATE_CODE and TAX_CLASSIFICATION_CODE are also read into
     * typed fields, so they are stored twice. A constant added here round-trips only if
     * distributionLinesXpathMap also has a name for it.
     */
    private static final DistributionLineColumns[] unusedLineItemFields =
    {
      DistributionLineColumns.LINE_PO_NUMBER,
      DistributionLineColumns.LINE_PO_LINE_NUMBER,
      DistributionLineColumns.QUANTITY,
      DistributionLineColumns.UNIT_PRICE,
      DistributionLineColumns.UOM,
      DistributionLineColumns.TASK_NAME,
      DistributionLineColumns.PA_QUANTITY,
      DistributionLineColumns.TAX_REGIME_CODE,
      DistributionLineColumns.TAX,
      DistributionLineColumns.TAX_STATUS_CODE,
      DistributionLineColumns.TAX_JURISDICTION_CODE,
      DistributionLineColumns.TAX_RATE_ID,
      DistributionLineColumns.TAX_RATE_CODE,
      DistributionLineColumns.TAX_RATE,
      DistributionLineColumns.TAX_CLASSIFICATION_CODE,
      DistributionLineColumns.ATTRIBUTE1,
      DistributionLineColumns.ATTRIBUTE10,
      DistributionLineColumns.ATTRIBUTE11,
      DistributionLineColumns.ATTRIBUTE12,
      DistributionLineColumns.ATTRIBUTE13,
      DistributionLineColumns.ATTRIBUTE14,
      DistributionLineColumns.ATTRIBUTE15,
      DistributionLineColumns.ATTRIBUTE2,
      DistributionLineColumns.ATTRIBUTE3,
      DistributionLineColumns.ATTRIBUTE4,
      DistributionLineColumns.ATTRIBUTE5,
      DistributionLineColumns.ATTRIBUTE6,
      DistributionLineColumns.ATTRIBUTE7,
      DistributionLineColumns.ATTRIBUTE8,
      DistributionLineColumns.ATTRIBUTE9,
      DistributionLineColumns.ATTRIBUTE_CATEGORY,
      DistributionLineColumns.GLOBAL_ATTRIBUTE1,
      DistributionLineColumns.GLOBAL_ATTRIBUTE10,
      DistributionLineColumns.GLOBAL_ATTRIBUTE11,
      DistributionLineColumns.GLOBAL_ATTRIBUTE12,
      DistributionLineColumns.GLOBAL_ATTRIBUTE13,
      DistributionLineColumns.GLOBAL_ATTRIBUTE14,
      DistributionLineColumns.GLOBAL_ATTRIBUTE15,
      DistributionLineColumns.GLOBAL_ATTRIBUTE16,
      DistributionLineColumns.GLOBAL_ATTRIBUTE17,
      DistributionLineColumns.GLOBAL_ATTRIBUTE18,
      DistributionLineColumns.GLOBAL_ATTRIBUTE19,
      DistributionLineColumns.GLOBAL_ATTRIBUTE2,
      DistributionLineColumns.GLOBAL_ATTRIBUTE20,
      DistributionLineColumns.GLOBAL_ATTRIBUTE3,
      DistributionLineColumns.GLOBAL_ATTRIBUTE4,
      DistributionLineColumns.GLOBAL_ATTRIBUTE5,
      DistributionLineColumns.GLOBAL_ATTRIBUTE6,
      DistributionLineColumns.GLOBAL_ATTRIBUTE7,
      DistributionLineColumns.GLOBAL_ATTRIBUTE8,
      DistributionLineColumns.GLOBAL_ATTRIBUTE9,
      DistributionLineColumns.GLOBAL_ATTRIBUTE_CATEGORY,
      DistributionLineColumns.PAY_AWT_GROUP_ID,
      DistributionLineColumns.PAY_AWT_GROUP_NAME,
      DistributionLineColumns.REFERENCE_1,
      DistributionLineColumns.REFERENCE_2,
      DistributionLineColumns.REFERENCE_KEY1,
      DistributionLineColumns.REFERENCE_KEY2,
      DistributionLineColumns.REFERENCE_KEY3,
      DistributionLineColumns.REFERENCE_KEY4,
      DistributionLineColumns.REFERENCE_KEY5,
      DistributionLineColumns.REQUESTER_ID,
      DistributionLineColumns.REQUEST_ID,
      DistributionLineColumns.ROW_ID,
      DistributionLineColumns.USSGL_TRANSACTION_CODE
    };
    
    /**
     * Use xpath for each Header attribute.
     */
    private static Map<InvoiceHeaderAttributes, String> invoiceHeaderXpathMap;
    /**
     * Values are bare element local names. The reader adds the fixed "solution:" prefix, and the
     * writer adds whatever prefix the payload's LineItems element uses.
     */
    private static Map<DistributionLineColumns, String> distributionLinesXpathMap;
    /**
     * Root path for the invoice element. Per instance, empty until set or until the first
     * getInvoiceSchemaXpath call loads it from configuration.
     */
    private String invoiceSchemaXpath;
        
    /**
     * Both lookup tables are static and filled only while null, so the first instance fills them
     * and later instances reuse the same maps.
     */
    public XpathUtil() {
        super();
        
        // Must happen before any evaluate call, because every expression in this class uses the
        // solution prefix and an unbound prefix cannot be resolved.
        NamespaceContext nsContext = AxfXmlNamespaceContextFactory.getAxfNamespaceContext();
        xp.setNamespaceContext( nsContext );
        
        // Header paths are relative to the invoice node that getInvoiceSchemaXpath locates, so
        // GL_DATE is found at the root path followed by /solution:Header/solution:GL_DATE.
        synchronized (XpathUtil.class) {
        if (invoiceHeaderXpathMap == null) {
            invoiceHeaderXpathMap = new HashMap<InvoiceHeaderAttributes,String>();
            
            invoiceHeaderXpathMap.put(InvoiceHeaderAttributes.GL_DATE, 
                                      "solution:Header/solution:GL_DATE");
            invoiceHeaderXpathMap.put(InvoiceHeaderAttributes.INVOICE_AMOUNT,
                                      "solution:Header/solution:INVOICE_AMOUNT");
            // Enum names need not match element names: INVOICE_CURRENCY reads
            // INVOICE_CURRENCY_CODE, INVOICE_NUMBER reads INVOICE_NUM, SITE reads VENDOR_SITE_CODE
            // and SUPPLIER reads VENDOR_NAME.
            invoiceHeaderXpathMap.put(InvoiceHeaderAttributes.INVOICE_CURRENCY, 
                                      "solution:Header/solution:INVOICE_CURRENCY_CODE");
            invoiceHeaderXpathMap.put(InvoiceHeaderAttributes.INVOICE_DATE,
                                      "solution:Header/solution:INVOICE_DATE");
            invoiceHeaderXpathMap.put(InvoiceHeaderAttributes.INVOICE_NUMBER,
                                      "solution:Header/solution:INVOICE_NUM");
            invoiceHeaderXpathMap.put(InvoiceHeaderAttributes.PAYMENT_CURRENCY,
                                      "solution:Header/solution:PAYMENT_CURRENCY");
            invoiceHeaderXpathMap.put(InvoiceHeaderAttributes.SITE,
                                      "solution:Header/solution:VENDOR_SITE_CODE");
            invoiceHeaderXpathMap.put(InvoiceHeaderAttributes.SUPPLIER,
                                      "solution:Header/solution:VENDOR_NAME");
            invoiceHeaderXpathMap.put(InvoiceHeaderAttributes.OPERATING_UNIT,
                                      "solution:Header/solution:OPERATING_UNIT");
            // TYPE comes from the lookup code element, so the map holds the raw code text rather
            // than a display label.
            invoiceHeaderXpathMap.put(InvoiceHeaderAttributes.TYPE,
                                      "solution:Header/solution:INVOICE_TYPE_LOOKUP_CODE");
            invoiceHeaderXpathMap.put(InvoiceHeaderAttributes.ORG_ID,
                                      "solution:Header/solution:ORG_ID");
        }
        
        
        // These names are looked up relative to a single lineItem element, so each one is a direct
        // child of that line.
        if (distributionLinesXpathMap ==null) {
            distributionLinesXpathMap = new HashMap<DistributionLineColumns,String>();

            distributionLinesXpathMap.put(DistributionLineColumns.LINE_NUMBER, "LINE_NUMBER");
            distributionLinesXpathMap.put(DistributionLineColumns.TYPE, "LINE_TYPE_LOOKUP_CODE");
            // ACCOUNT and ACCOUNT_ID together fill one GLAccountInfo on read, and on write they
            // become two sibling elements.
            distributionLinesXpathMap.put(DistributionLineColumns.ACCOUNT, "DIST_CODE_CONCATENATED");
            distributionLinesXpathMap.put(DistributionLineColumns.ACCOUNT_ID, "DIST_CODE_COMBINATION_ID");
            distributionLinesXpathMap.put(DistributionLineColumns.AMOUNT, "AMOUNT");
            distributionLinesXpathMap.put(DistributionLineColumns.PROJ_NAME, "PROJECT_NAME");
            distributionLinesXpathMap.put(DistributionLineColumns.PROJ_ID, "PROJECT_ID");
            distributionLinesXpathMap.put(DistributionLineColumns.TASK_NUMBER, "TASK_NUMBER");
            distributionLinesXpathMap.put(DistributionLineColumns.EXP_TYPE, "EXPENDITURE_TYPE");
            distributionLinesXpathMap.put(DistributionLineColumns.EXP_ORG_ID, "EXPENDITURE_ORGANIZATION_ID");
            distributionLinesXpathMap.put(DistributionLineColumns.EXP_ORG_NAME, "EXPENDITURE_ORGANIZATION_NAME");
            distributionLinesXpathMap.put(DistributionLineColumns.GL_DATE, "GL_DATE");
            distributionLinesXpathMap.put(DistributionLineColumns.TASK_ID, "TASK_ID");
            distributionLinesXpathMap.put(DistributionLineColumns.DESCRIPTION, "DESCRIPTION");
            distributionLinesXpathMap.put(DistributionLineColumns.EXP_ITEM_DATE, "EXPENDITURE_ITEM_DATE");
            distributionLinesXpathMap.put(DistributionLineColumns.LINE_PO_NUMBER, "PO_NUMBER");
            distributionLinesXpathMap.put(DistributionLineColumns.LINE_PO_LINE_NUMBER, "PO_LINE_NUMBER");
            // From here to GLOBAL_ATTRIBUTE20 the entries feed only the additional-information
            // round trip driven by unusedLineItemFields, except TAX_RATE_CODE and
            // TAX_CLASSIFICATION_CODE, which the reader also maps to typed fields.
            distributionLinesXpathMap.put(DistributionLineColumns.QUANTITY, "QUANTITY_INVOICED");
            distributionLinesXpathMap.put(DistributionLineColumns.UNIT_PRICE, "UNIT_PRICE");
            distributionLinesXpathMap.put(DistributionLineColumns.UOM, "UNIT_OF_MEAS_LOOKUP_CODE");
            distributionLinesXpathMap.put(DistributionLineColumns.TASK_NAME, "TASK_NAME");
            distributionLinesXpathMap.put(DistributionLineColumns.PA_QUANTITY, "PA_QUANTITY");
            distributionLinesXpathMap.put(DistributionLineColumns.TAX_REGIME_CODE, "TAX_REGIME_CODE");
            distributionLinesXpathMap.put(DistributionLineColumns.TAX, "TAX");
            distributionLinesXpathMap.put(DistributionLineColumns.TAX_JURISDICTION_CODE, "TAX_JURISDICTION_CODE");
            distributionLinesXpathMap.put(DistributionLineColumns.TAX_STATUS_CODE, "TAX_STATUS_CODE");
            distributionLinesXpathMap.put(DistributionLineColumns.TAX_RATE_ID, "TAX_RATE_ID");
            distributionLinesXpathMap.put(DistributionLineColumns.TAX_RATE_CODE, "TAX_RATE_CODE");
            distributionLinesXpathMap.put(DistributionLineColumns.TAX_RATE, "TAX_RATE");
            distributionLinesXpathMap.put(DistributionLineColumns.TAX_CLASSIFICATION_CODE, "TAX_CLASSIFICATION_CODE");
            distributionLinesXpathMap.put(DistributionLineColumns.ATTRIBUTE_CATEGORY, "ATTRIBUTE_CATEGORY");
            distributionLinesXpathMap.put(DistributionLineColumns.ATTRIBUTE1, "ATTRIBUTE1");
            distributionLinesXpathMap.put(DistributionLineColumns.ATTRIBUTE2, "ATTRIBUTE2");
            distributionLinesXpathMap.put(DistributionLineColumns.ATTRIBUTE3, "ATTRIBUTE3");
            distributionLinesXpathMap.put(DistributionLineColumns.ATTRIBUTE4, "ATTRIBUTE4");
            distributionLinesXpathMap.put(DistributionLineColumns.ATTRIBUTE5, "ATTRIBUTE5");
            distributionLinesXpathMap.put(DistributionLineColumns.ATTRIBUTE6, "ATTRIBUTE6");
            distributionLinesXpathMap.put(DistributionLineColumns.ATTRIBUTE7, "ATTRIBUTE7");
            distributionLinesXpathMap.put(DistributionLineColumns.ATTRIBUTE8, "ATTRIBUTE8");
            distributionLinesXpathMap.put(DistributionLineColumns.ATTRIBUTE9, "ATTRIBUTE9");
            distributionLinesXpathMap.put(DistributionLineColumns.ATTRIBUTE10, "ATTRIBUTE10");
            distributionLinesXpathMap.put(DistributionLineColumns.ATTRIBUTE11, "ATTRIBUTE11");
            distributionLinesXpathMap.put(DistributionLineColumns.ATTRIBUTE12, "ATTRIBUTE12");
            distributionLinesXpathMap.put(DistributionLineColumns.ATTRIBUTE13, "ATTRIBUTE13");
            distributionLinesXpathMap.put(DistributionLineColumns.ATTRIBUTE14, "ATTRIBUTE14");
            distributionLinesXpathMap.put(DistributionLineColumns.ATTRIBUTE15, "ATTRIBUTE15");
            distributionLinesXpathMap.put(DistributionLineColumns.GLOBAL_ATTRIBUTE_CATEGORY, "GLOBAL_ATTRIBUTE_CATEGORY");
            distributionLinesXpathMap.put(DistributionLineColumns.GLOBAL_ATTRIBUTE1, "GLOBAL_ATTRIBUTE1");
            distributionLinesXpathMap.put(DistributionLineColumns.GLOBAL_ATTRIBUTE2, "GLOBAL_ATTRIBUTE2");
            distributionLinesXpathMap.put(DistributionLineColumns.GLOBAL_ATTRIBUTE3, "GLOBAL_ATTRIBUTE3");
            distributionLinesXpathMap.put(DistributionLineColumns.GLOBAL_ATTRIBUTE4, "GLOBAL_ATTRIBUTE4");
            distributionLinesXpathMap.put(DistributionLineColumns.GLOBAL_ATTRIBUTE5, "GLOBAL_ATTRIBUTE5");
            distributionLinesXpathMap.put(DistributionLineColumns.GLOBAL_ATTRIBUTE6, "GLOBAL_ATTRIBUTE6");
            distributionLinesXpathMap.put(DistributionLineColumns.GLOBAL_ATTRIBUTE7, "GLOBAL_ATTRIBUTE7");
            distributionLinesXpathMap.put(DistributionLineColumns.GLOBAL_ATTRIBUTE8, "GLOBAL_ATTRIBUTE8");
            distributionLinesXpathMap.put(DistributionLineColumns.GLOBAL_ATTRIBUTE9, "GLOBAL_ATTRIBUTE9");
            distributionLinesXpathMap.put(DistributionLineColumns.GLOBAL_ATTRIBUTE10, "GLOBAL_ATTRIBUTE10");
            distributionLinesXpathMap.put(DistributionLineColumns.GLOBAL_ATTRIBUTE11, "GLOBAL_ATTRIBUTE11");
            distributionLinesXpathMap.put(DistributionLineColumns.GLOBAL_ATTRIBUTE12, "GLOBAL_ATTRIBUTE12");
            distributionLinesXpathMap.put(DistributionLineColumns.GLOBAL_ATTRIBUTE13, "GLOBAL_ATTRIBUTE13");
            distributionLinesXpathMap.put(DistributionLineColumns.GLOBAL_ATTRIBUTE14, "GLOBAL_ATTRIBUTE14");
            distributionLinesXpathMap.put(DistributionLineColumns.GLOBAL_ATTRIBUTE15, "GLOBAL_ATTRIBUTE15");
            distributionLinesXpathMap.put(DistributionLineColumns.GLOBAL_ATTRIBUTE16, "GLOBAL_ATTRIBUTE16");
            distributionLinesXpathMap.put(DistributionLineColumns.GLOBAL_ATTRIBUTE17, "GLOBAL_ATTRIBUTE17");
            distributionLinesXpathMap.put(DistributionLineColumns.GLOBAL_ATTRIBUTE18, "GLOBAL_ATTRIBUTE18");
            distributionLinesXpathMap.put(DistributionLineColumns.GLOBAL_ATTRIBUTE19, "GLOBAL_ATTRIBUTE19");
            distributionLinesXpathMap.put(DistributionLineColumns.GLOBAL_ATTRIBUTE20, "GLOBAL_ATTRIBUTE20");
            
        }
        }
    }

    public String getSingleValue(String xpath, Element xmlElement) {
        return null;
    }
    
    public List<DistributionInfo> getDistributionLines( Element xmlElement ) throws XPathExpressionException
    {
      // The timing point is closed in the finally block below, so its exit runs whether parsing
      // succeeds or throws.
      AxfTimingLogPoint logPoint = new AxfTimingLogPoint(false);
      List<DistributionInfo> lines = new ArrayList<DistributionInfo>();
      if (xmlElement!=null)
      {
        try
        {
          // With root path R this evaluates R/solution:LineItems/solution:lineItem and returns
          // every lineItem element in document order; the root lookup may call the configuration
          // service on first use.
          NodeList distLineNodes = (NodeList)xp.evaluate(getInvoiceSchemaXpath()+"/solution:LineItems/solution:lineItem", 
                                                                xmlElement, XPathConstants.NODESET);
          
          // An empty node set leaves the list empty, so a payload with no lines returns an empty
          // list rather than null.
          if (distLineNodes != null && distLineNodes.getLength()> 0) {
              if (logger.isLoggable(Level.FINER)){
                 logger.log(Level.FINER,"Found DisributionLines in payload: "+distLineNodes.getLength());
              }
              // The reader always uses the prefix bound in the namespace context, whatever prefix
              // the payload itself declares; the writer instead copies the payload's prefix.
              String prefix = "solution:";
              for (int i=0;i<distLineNodes.getLength();i++){
                  Node lineNode = distLineNodes.item(i);
                  // Each lineItem gets fresh beans. Its distribution line number is its position
                  // i+1, so the third lineItem becomes 3 whatever LINE_NUMBER it carries.
                  DistributionInfo distributionLine = new DistributionInfo();
                  ExpenditureType expenditureType = new ExpenditureType();
                  ExpenditureOrg expenditureOrg = new ExpenditureOrg();
                  ProjectInfo projectInfo = new ProjectInfo();
                  ProjTaskInfo projectTaskInfo = new ProjTaskInfo();
                  
                  // Get Line Number
                  distributionLine.setP_distribution_line_number( new BigDecimal(i+1) );
                  // Get Line Type
                  Node typeNode = (Node)xp.evaluate(prefix+distributionLinesXpathMap.get(DistributionLineColumns.TYPE),
                                                    lineNode, XPathConstants.NODE);
                  // Every field follows one pattern: NODE returns the first matching child element
                  // or null, and the value is that element's first child. An empty element has no
                  // child and leaves the field unset. Only the first child is read, so text broken
                  // by a comment or nested element yields only its leading part.
                  if (typeNode != null && typeNode.hasChildNodes()){
                      Object nodeValue = typeNode.getFirstChild().getNodeValue();
                      if (nodeValue != null) distributionLine.setP_line_type_lookup_code(nodeValue.toString());
                  }
                  // Get Amount
                  Node amountNode = (Node)xp.evaluate(prefix+distributionLinesXpathMap.get(DistributionLineColumns.AMOUNT),
                                                    lineNode, XPathConstants.NODE);
                  if (amountNode != null && amountNode.hasChildNodes()){
                      Object nodeValue = amountNode.getFirstChild().getNodeValue();
                      // BigDecimal(String) rejects grouping separators: "1,250.00" throws
                      // NumberFormatException, which the outer catch passes on to the caller, so
                      // no list is returned.
                      if (nodeValue != null) distributionLine.setP_amount(new BigDecimal(nodeValue.toString()));
                  }
                  // Get Account Info
                  Node accountNode= (Node)xp.evaluate(prefix+distributionLinesXpathMap.get(DistributionLineColumns.ACCOUNT),
                                                    lineNode, XPathConstants.NODE);
                  // The id is looked up beside the concatenated account but is used only when the
                  // account text exists; a line carrying only DIST_CODE_COMBINATION_ID gets no
                  // account info.
                  Node accountIdNode= (Node)xp.evaluate(prefix+distributionLinesXpathMap.get(DistributionLineColumns.ACCOUNT_ID),
                                                        lineNode, XPathConstants.NODE);
                  if (accountNode != null && accountNode.hasChildNodes()){
                      Object nodeValue = accountNode.getFirstChild().getNodeValue();
                      Object nodeValue2 = null;
                      if (accountIdNode != null && accountIdNode.hasChildNodes())
                      {
                        nodeValue2 = accountIdNode.getFirstChild().getNodeValue(); 
                      }
                      if (nodeValue != null) 
                      {
                        // The GLAccountInfo is attached only when the account text is present, so
                        // getAccountInfo stays unset for lines without it.
                        GLAccountInfo acct = new GLAccountInfo();
                        acct.setP_dist_code_concatenated(nodeValue.toString());
                        if (nodeValue2 != null)
                        {
                          acct.setP_dist_code_combination_id(new BigDecimal(nodeValue2.toString()));
                        }
                        distributionLine.setAccountInfo(acct);
                      }
                  }
                  // Get Description
                  Node descriptionNode = (Node)xp.evaluate(prefix+distributionLinesXpathMap.get(DistributionLineColumns.DESCRIPTION),
                                                              lineNode, XPathConstants.NODE);
                  if (descriptionNode != null && descriptionNode.hasChildNodes()){
                      Object nodeValue = descriptionNode.getFirstChild().getNodeValue();
                      if (nodeValue != null) distributionLine.setP_description(nodeValue.toString());
                  }
                  // Get ProjectInfo
                  // Get Project ID
                  Node projectIdNode = (Node)xp.evaluate(prefix+distributionLinesXpathMap.get(DistributionLineColumns.PROJ_ID),
                                                           lineNode, XPathConstants.NODE);
                  // Project id, task id and expenditure org id are parsed as BigDecimal, with the
                  // same NumberFormatException path as the amount.
                  if (projectIdNode != null && projectIdNode.hasChildNodes()){
                      Object nodeValue = projectIdNode.getFirstChild().getNodeValue();
                      if (nodeValue != null) projectInfo.setP_project_id(new BigDecimal(nodeValue.toString()));
                  }
                  // Get Project Name
                  Node projectNameNode = (Node)xp.evaluate(prefix+distributionLinesXpathMap.get(DistributionLineColumns.PROJ_NAME),
                                                           lineNode, XPathConstants.NODE);
                  // Project and task values go into the ProjectInfo and ProjTaskInfo made for this
                  // line, which are attached after all fields are read.
                  if (projectNameNode != null && projectNameNode.hasChildNodes()){
                      Object nodeValue = projectNameNode.getFirstChild().getNodeValue();
                      if (nodeValue != null) projectInfo.setP_project_name(nodeValue.toString());
                  }
                  // Get Task Number
                  Node taskNumberNode = (Node)xp.evaluate(prefix+distributionLinesXpathMap.get(DistributionLineColumns.TASK_NUMBER),
                                                           lineNode, XPathConstants.NODE);
                  if (taskNumberNode != null && taskNumberNode.hasChildNodes()){
                      Object nodeValue = taskNumberNode.getFirstChild().getNodeValue();
                      if (nodeValue != null) projectTaskInfo.setP_task_number(nodeValue.toString()); 
                  }
                  // Get Task ID
                  Node taskIdNode = (Node)xp.evaluate(prefix+distributionLinesXpathMap.get(DistributionLineColumns.TASK_ID ),
                                                           lineNode, XPathConstants.NODE);
                  if (taskIdNode != null && taskIdNode.hasChildNodes()){
                      Object nodeValue = taskIdNode.getFirstChild().getNodeValue();
                      if (nodeValue != null) projectTaskInfo.setP_task_id(new BigDecimal(nodeValue.toString()));
                  }
                  // Get ExpenditureType
                  Node expTypeNode = (Node)xp.evaluate(prefix+distributionLinesXpathMap.get(DistributionLineColumns.EXP_TYPE ),
                                                           lineNode, XPathConstants.NODE);
                  // Expenditure type and the two org fields fill the line's ExpenditureType and
                  // ExpenditureOrg beans, not DistributionInfo directly.
                  if (expTypeNode != null && expTypeNode.hasChildNodes()){
                      Object nodeValue = expTypeNode.getFirstChild().getNodeValue();
                      if (nodeValue != null) expenditureType.setP_expenditure_type(nodeValue.toString());
                  }
                  // Get Expenditure Org ID
                  Node expOrgNode = (Node)xp.evaluate(prefix+distributionLinesXpathMap.get(DistributionLineColumns.EXP_ORG_ID ),
                                                           lineNode, XPathConstants.NODE);
                  if (expOrgNode != null && expOrgNode.hasChildNodes()){
                      Object nodeValue = expOrgNode.getFirstChild().getNodeValue();
                      if (nodeValue != null) expenditureOrg.setP_expenditureorg_id(new BigDecimal(nodeValue.toString()));
                  }
                  // Get Expenditure Org Name
                  Node expOrgNameNode = (Node)xp.evaluate(prefix+distributionLinesXpathMap.get(DistributionLineColumns.EXP_ORG_NAME ),
                                                           lineNode, XPathConstants.NODE);
                  if (expOrgNameNode != null && expOrgNameNode.hasChildNodes()){
                      Object nodeValue = expOrgNameNode.getFirstChild().getNodeValue();
                      if (nodeValue != null) expenditureOrg.setP_expenditureorg_name(nodeValue.toString());
                  }
                  // Get Tax Classification Code
                  Node taxClassificationCodeNode = (Node)xp.evaluate(prefix+distributionLinesXpathMap.get(DistributionLineColumns.TAX_CLASSIFICATION_CODE ),
                                                           lineNode, XPathConstants.NODE);
                  // The classification and rate codes are stored as typed fields first so that the
                  // tax code step below can copy them.
                  if (taxClassificationCodeNode != null && taxClassificationCodeNode.hasChildNodes()){
                      Object nodeValue = taxClassificationCodeNode.getFirstChild().getNodeValue();
                      if (nodeValue != null) distributionLine.setP_tax_classification_code(nodeValue.toString());
                  }
                  // Get Tax Rate Code
                  Node taxRateCodeNode = (Node)xp.evaluate(prefix+distributionLinesXpathMap.get(DistributionLineColumns.TAX_RATE_CODE ),
                                                           lineNode, XPathConstants.NODE);
                  if (taxRateCodeNode != null && taxRateCodeNode.hasChildNodes()){
                      Object nodeValue = taxRateCodeNode.getFirstChild().getNodeValue();
                      if (nodeValue != null) distributionLine.setP_tax_rate_code(nodeValue.toString());
                  }
                  // TAX lines take the tax rate code if present, all lines otherwise the tax classification code
                  if (distributionLine.getP_line_type_lookup_code() != null && distributionLine.getP_line_type_lookup_code().toString().compareToIgnoreCase("TAX") == 0)
                  {
                     // Tax code choice: a TAX line (type compared ignoring case) takes the rate
                     // code when present, else the classification code. With both present, a "tax"
                     // line gets the rate code and an ITEM line gets the classification code. A
                     // TAX line with neither gets no tax code.
                     if (taxRateCodeNode != null && taxRateCodeNode.hasChildNodes()){
                          distributionLine.setP_tax_code( distributionLine.getP_tax_rate_code().toString() );
                      }
                      else
                      {
                        if (taxClassificationCodeNode != null && taxClassificationCodeNode.hasChildNodes()){
                            distributionLine.setP_tax_code( distributionLine.getP_tax_classification_code().toString() );
                        }
                      }
                  }
                  else
                  {
                    // Lines of any other type take only the classification code; a rate code alone
                    // leaves their tax code unset.
                    if (taxClassificationCodeNode != null && taxClassificationCodeNode.hasChildNodes()){
                        distributionLine.setP_tax_code( distributionLine.getP_tax_classification_code().toString() );
                    }
                  }

                  // Process unused additional tags
                  for (DistributionLineColumns key: unusedLineItemFields)
                  {
                      // Each extra column is looked up under the solution prefix and its first
                      // child's text is stored by enum key, so the writer can emit it again
                      // unchanged.
                      Node tempNode = (Node)xp.evaluate(prefix + distributionLinesXpathMap.get(key), lineNode, XPathConstants.NODE);
                      if (tempNode != null && tempNode.hasChildNodes()){
                          Object nodeValue = tempNode.getFirstChild().getNodeValue();
                          // Relies on getAdditionalInformation returning a map that accepts put;
                          // values stored here are always Strings, which the writer's cast depends
                          // on.
                          if (nodeValue != null) distributionLine.getAdditionalInformation().put(key, nodeValue.toString());
                      }
                  }
                  
                  // The four sub-beans are attached even when no field filled them, so on returned
                  // beans these getters are non-null.
                  distributionLine.setProjectInfo(projectInfo);
                  distributionLine.setProjectTaskInfo(projectTaskInfo);
                  distributionLine.setExpenditureType(expenditureType);
                  distributionLine.setExpenditureOrg(expenditureOrg);
                  
                  lines.add(distributionLine);
              }
          }
        }
        catch (Exception ex)
        {
          // Any exception ends the loop and is rethrown, so no cut list of the lines completed
          // before it is returned.
          throw ex;
        }
        finally
        {
          // Ends the timing measurement for the non-null case on both normal and exceptional
          // paths.
          logPoint.exit();
        }
      }
      // The result is never null: an empty list for null input or no lines.
      return lines;
    }
    
    /**
     * Updates the distribution lines within the payload XML with the values in lines list.
     * 
     * @param lines
     * @param payload
     */
    public void updateDistributionLines(List<DistributionInfo> lines, Element payload) throws XPathExpressionException{
        // Rebuilds the payload's lineItem elements from the list: every existing child of
        // LineItems is removed, then one lineItem per bean is appended in list order. A null list
        // only logs a warning and leaves the DOM as it is; an empty list leaves LineItems empty.
        // TYPE, LINE_NUMBER, AMOUNT, ACCOUNT, ACCOUNT_ID and DESCRIPTION are always written, in
        // that order. Project, task and expenditure elements and the extra columns follow only
        // when their values exist. Exceptions are rethrown to the caller.
        AxfTimingLogPoint logPoint = new AxfTimingLogPoint(false);
        if (lines != null){
            if (logger.isLoggable(Level.FINER)){
               logger.log(Level.FINER,"Updating distribution lines in payload: "+lines.size());
            }
            try{
              // LineItems is found under the root invoice path. If it is missing, the next
              // dereference throws into the catch before anything is removed, so the old lines
              // stay in place.
              Node distLinesNode = (Node)xp.evaluate(getInvoiceSchemaXpath()+"/solution:LineItems", payload, XPathConstants.NODE);
                
              // Create distribution lines from list
              Document doc = payload.getOwnerDocument();
              
              // New elements reuse the prefix and namespace URI of the existing LineItems element,
              // so they serialize under the same declaration as the rest of the payload.
              String prefix = distLinesNode.getPrefix() == null ? "" : distLinesNode.getPrefix()+":";
              String namespaceURI = distLinesNode.getNamespaceURI();
              
              // getChildNodes is live, so removal runs from the last index down; counting upward
              // would shift indices and skip every other node. Whitespace text and comments under
              // LineItems are removed too.
              NodeList nodeList = distLinesNode.getChildNodes();
              if (nodeList!= null){
                for (int i= nodeList.getLength()-1;i>=0;i--){
                     distLinesNode.removeChild(nodeList.item(i));
                }
              }
              if (logger.isLoggable(Level.FINER)){
                 logger.log(Level.FINER,"Number of lines now in payload XML: "+distLinesNode.getChildNodes().getLength());
              }
              // Add lines to payload doc. 
              int lineNumber = 1;
              // Each bean becomes one lineItem, appended before its children are added; this does
              // not change the resulting document.
              for (DistributionInfo item:lines){
                  Element distLineItemNode = doc.createElementNS( namespaceURI, prefix + "lineItem");
                  distLinesNode.appendChild(distLineItemNode);                        

                  // Type
                  Element itemTypeNode =doc.createElementNS( namespaceURI, prefix + distributionLinesXpathMap.get(DistributionLineColumns.TYPE));
                  distLineItemNode.appendChild(itemTypeNode);
                  // The line type and amount elements are always written and left empty when the
                  // bean has no value.
                  if (item.getP_line_type_lookup_code() != null)
                      itemTypeNode.appendChild(doc.createTextNode(item.getP_line_type_lookup_code().toString()));
                  
                  // Line Number
                  Element lineNumberNode =doc.createElementNS( namespaceURI, prefix + distributionLinesXpathMap.get(DistributionLineColumns.LINE_NUMBER));
                  distLineItemNode.appendChild(lineNumberNode);                        
                  // Lines are renumbered 1..n by list order, not taken from the bean; removing the
                  // second of three beans writes 1 and 2.
                  lineNumberNode.appendChild(doc.createTextNode(Integer.toString(lineNumber++)));

                  // Amount
                  Element amountNode =doc.createElementNS( namespaceURI, prefix + distributionLinesXpathMap.get(DistributionLineColumns.AMOUNT));
                  distLineItemNode.appendChild(amountNode);
                  if (item.getP_amount() != null)
                      amountNode.appendChild(doc.createTextNode(item.getP_amount().toString()));

                  // Account
                  Element distAccountNode =doc.createElementNS( namespaceURI, prefix + distributionLinesXpathMap.get(DistributionLineColumns.ACCOUNT));
                  // The ACCOUNT element is written even without account info, in which case it
                  // stays empty.
                  distLineItemNode.appendChild(distAccountNode);
                  if (item.getAccountInfo() != null)
                      distAccountNode.appendChild(doc.createTextNode(item.getAccountInfo().getP_dist_code_concatenated()));                        

                  // Account ID
                  Element distAccountIdNode =doc.createElementNS( namespaceURI, prefix + distributionLinesXpathMap.get(DistributionLineColumns.ACCOUNT_ID));
                  distLineItemNode.appendChild(distAccountIdNode);
                  // ACCOUNT_ID is likewise always present, with text only when both the account
                  // info and its combination id exist.
                  if (item.getAccountInfo() != null && item.getAccountInfo().getP_dist_code_combination_id() != null)
                      distAccountIdNode.appendChild(doc.createTextNode(item.getAccountInfo().getP_dist_code_combination_id().toString()));                        

                  // Description
                  Element descriptionNode =doc.createElementNS( namespaceURI, prefix + distributionLinesXpathMap.get(DistributionLineColumns.DESCRIPTION));
                  distLineItemNode.appendChild(descriptionNode);
                  // DESCRIPTION is always emitted and left empty when the bean has no description.
                  if (item.getP_description() != null)
                      descriptionNode.appendChild(doc.createTextNode(item.getP_description()));                        

                  // Project ID
                  if (item.getProjectInfo() != null && item.getProjectInfo().getP_project_id() != null){
                      // PROJECT_ID and TASK_ID are written only when the numeric ids are set,
                      // placing them before PROJECT_NAME in the element order.
                      Element distProjectIDNode =doc.createElementNS( namespaceURI, prefix + distributionLinesXpathMap.get(DistributionLineColumns.PROJ_ID));
                      distLineItemNode.appendChild(distProjectIDNode);
                      distProjectIDNode.appendChild(doc.createTextNode(item.getProjectInfo().getP_project_id().toString()));                        
                  }
                  
                  // Task ID
                  if (item.getProjectTaskInfo() != null && item.getProjectTaskInfo().getP_task_id() != null){
                      Element distTaskIdNode =doc.createElementNS( namespaceURI, prefix + distributionLinesXpathMap.get(DistributionLineColumns.TASK_ID));
                      distLineItemNode.appendChild(distTaskIdNode);
                      distTaskIdNode.appendChild(doc.createTextNode(item.getProjectTaskInfo().getP_task_id().toString()));                        
                  }
                  
                  // Project Name
                  if (item.getProjectInfo()!=null){
                      // PROJECT_NAME is written whenever ProjectInfo exists; beans produced by
                      // getDistributionLines always have one, so round-tripped lines always carry
                      // this element.
                      Element distProjectNameNode =doc.createElementNS( namespaceURI, prefix + distributionLinesXpathMap.get(DistributionLineColumns.PROJ_NAME));
                      distLineItemNode.appendChild(distProjectNameNode);
                      distProjectNameNode.appendChild(doc.createTextNode(item.getProjectInfo().getP_project_name()));                        
                  }
                  // Task Name
                  if (item.getProjectTaskInfo()!= null && item.getProjectTaskInfo().getP_task_number() != null){
                      // Writes the task number under the TASK_NUMBER element name.
                      Element distTaskNameNode =doc.createElementNS( namespaceURI, prefix + distributionLinesXpathMap.get(DistributionLineColumns.TASK_NUMBER));
                      distLineItemNode.appendChild(distTaskNameNode);
                      distTaskNameNode.appendChild(doc.createTextNode(item.getProjectTaskInfo().getP_task_number().toString()));                        
                  }
                  
                  // ExpenditureType
                  if (item.getExpenditureType()!= null ){
                      // Written whenever an ExpenditureType bean exists, which is always true for
                      // beans from getDistributionLines.
                      Element distExpTypeNode =doc.createElementNS( namespaceURI, prefix + distributionLinesXpathMap.get(DistributionLineColumns.EXP_TYPE));
                      distLineItemNode.appendChild(distExpTypeNode);
                      distExpTypeNode.appendChild(doc.createTextNode(item.getExpenditureType().getP_expenditure_type()));                        
                  }

                  // Expenditure Date
                  SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
                  // The date is read here but written only further down, after the expenditure org
                  // elements. getDistributionLines never sets it, so it appears only when a caller
                  // has set it.
                  Timestamp expDate = item.getP_expenditure_item_date();
                  
                  // Expenditure Org ID
                  if (item.getExpenditureOrg()!= null && item.getExpenditureOrg().getP_expenditureorg_id() != null){
                      // Org id and org name are each written only when set, so a bean with an
                      // ExpenditureOrg but no values adds nothing.
                      Element distExpOrgIdNode =doc.createElementNS( namespaceURI, prefix + distributionLinesXpathMap.get(DistributionLineColumns.EXP_ORG_ID));
                      distLineItemNode.appendChild(distExpOrgIdNode);
                      distExpOrgIdNode.appendChild(doc.createTextNode(item.getExpenditureOrg().getP_expenditureorg_id().toString()));                        
                  }
                  // Expenditure Org Name
                  if (item.getExpenditureOrg()!= null && item.getExpenditureOrg().getP_expenditureorg_name() != null){
                      Element distExpOrgNameNode =doc.createElementNS( namespaceURI, prefix + distributionLinesXpathMap.get(DistributionLineColumns.EXP_ORG_NAME));
                      distLineItemNode.appendChild(distExpOrgNameNode);
                      distExpOrgNameNode.appendChild(doc.createTextNode(item.getExpenditureOrg().getP_expenditureorg_name().toString()));                        
                  }
                  
                  // The expenditure item date needs a project id as well as the date, and is
                  // formatted with DATE_FORMAT.
                  if (expDate!=null && item.getProjectInfo() != null && item.getProjectInfo().getP_project_id() != null){
                      Element expItemDateNode =doc.createElementNS( namespaceURI, prefix + distributionLinesXpathMap.get(DistributionLineColumns.EXP_ITEM_DATE));
                      distLineItemNode.appendChild(expItemDateNode);                        
                      expItemDateNode.appendChild(doc.createTextNode( sdf.format(expDate) )); 
                  }
                  
                  // Additional info lines
                  for (DistributionLineColumns key:unusedLineItemFields){
                      // Extra columns are emitted in array order. Constants with no map entry,
                      // such as PAY_AWT_GROUP_ID through USSGL_TRANSACTION_CODE, give a null name
                      // and are skipped, so values stored under them never reach the XML.
                      if (key!=null){
                          String elementName = distributionLinesXpathMap.get(key);
                          if (elementName != null && elementName.length()>=1){
                              // The element is created first but appended only for a non-empty
                              // value, so empty or missing values produce no element. The cast
                              // requires String values in the additional information map.
                              Element tempNode =doc.createElementNS( namespaceURI, prefix + elementName);
                              String value = (String) item.getAdditionalInformation().get(key);
                              if (value != null && value.length()>=1){
                                  distLineItemNode.appendChild(tempNode);                        
                                  if (value != null && value.length()>0){
                                      tempNode.appendChild(doc.createTextNode(value));
                                  }
                              }
                          }
                      }
                  }
              }
              // At FINEST the whole payload is serialized through getXmlString after the rebuild,
              // for logging only.
              if (logger.isLoggable(Level.FINEST)){
                 logger.log(Level.FINEST,"Payload XML ready");
                 logger.log(Level.FINEST,"payload after update: "+getXmlString(payload));
              }
            }
            catch (Exception e){
                // A failure partway leaves LineItems partly rebuilt: old lines are already gone
                // and only the beans processed so far are present, so the caller is told.
                logPoint.exit();
                throw e;
            }
        }
        else{
          // A null list is the only case that warns without touching the payload.
          logger.warning("Lines are null when trying to update distributionLines in payload");
        }
        // Reached on every path but a failure, whose catch above exits before it rethrows.
        logPoint.exit();
  }
    
    /**
     * Assemble the header attributes of an invoice schema into a Map for
     * use on the UI. 
     * 
     * @param payload
     * @return
     */
    public Map<String, Object> getInvoiceHeaderData(Element payload) {
        // Returns one entry per header attribute, keyed by the enum constant name such as
        // "INVOICE_AMOUNT". INVOICE_AMOUNT holds a BigDecimal, GL_DATE and INVOICE_DATE hold
        // java.util.Date, and the rest hold the raw text; a missing element maps to "". The same
        // map object is also stored in the current view scope under "invoiceHeaderMap" before it
        // is returned.
        Map <String, Object> map = new HashMap<String, Object>();
        // Used only to decide whether to dump the payload at FINE level; it does not change the
        // returned map.
        boolean errorsFound = false;

        // Find the invoice element, then iterate over the individual element values
        Node invoiceNode = null;
        AxfTimingLogPoint logPoint = new AxfTimingLogPoint(false);

        try {
            // The root path is evaluated against the payload, and every header path is then
            // evaluated relative to the node it finds.
            invoiceNode = (Node) xp.evaluate(getInvoiceSchemaXpath(), payload, XPathConstants.NODE);
            
            if (invoiceNode == null) {
                logger.log(Level.SEVERE,"Could not get InvoiceNode using xpath: "+getInvoiceSchemaXpath());
                errorsFound = true;
            }
            else {
                // Each enum constant is processed in declaration order, so if an exception stops
                // the loop, the attributes before it are in the map and the rest are absent.
                for (InvoiceHeaderAttributes attrName : InvoiceHeaderAttributes.values()) {
                   
                    String attrXpath = invoiceHeaderXpathMap.get(attrName);
                                    
                    if (attrXpath != null && attrXpath.length() >= 1) {
                        // Get attr value and add to map
                        if (logger.isLoggable(Level.FINEST))
                            logger.log(Level.FINEST,"Evaluating XPath: "+attrXpath);
                        
                        // Returns the first matching element or null; a relative path that matches
                        // nothing gives null, not an exception.
                        Node attrNode = (Node)xp.evaluate(attrXpath, invoiceNode, XPathConstants.NODE);
                        
                        // An element with no child, like an empty INVOICE_NUM, is treated as
                        // missing and gets the empty string.
                        if (attrNode != null && attrNode.getFirstChild() != null) {
                            Object value = attrNode.getFirstChild().getNodeValue();
                            
                            // If Invoice Amount, store string in map as BigDecimal
                            if (attrName == InvoiceHeaderAttributes.INVOICE_AMOUNT ) {
                                // Non-numeric amount text throws NumberFormatException; the catch
                                // below then leaves INVOICE_AMOUNT and all later attributes out of
                                // the map.
                                value = new BigDecimal(value.toString()); 
                            }
                            // If date field, convert to java date and put in map
                            else if (attrName == InvoiceHeaderAttributes.GL_DATE ||
                                    attrName == InvoiceHeaderAttributes.INVOICE_DATE ){
                                // A fresh formatter is built for each date. Text whose start does
                                // not fit the pattern throws ParseException, with the same effect
                                // as a bad amount.
                                value = new SimpleDateFormat(DATE_FORMAT).parse(value.toString());
                            }
                            
                            map.put(attrName.toString(), value);
                        }
                        else {
                            if (logger.isLoggable(Level.FINEST))
                                logger.log(Level.FINEST,"No element found using XPath: "+attrXpath);
                            
                            errorsFound=true;
                            
                            // Missing elements still get a key, so a caller sees every attribute
                            // unless an exception stopped the loop.
                            map.put(attrName.toString(), "");
                        }
                    }
                    else {
                        logger.log(Level.WARNING,"Unable to process null XPath for element: "+attrName);
                        // Placeholder for a constant with no XPath entry; currently every constant
                        // has one.
                        map.put(attrName.toString(), "#Element Not Found");
                        errorsFound=true;
                    }
                }                
            }            
        }
        catch (Exception e) {
                     
            // The exception is logged and the flag set; the partly filled map is still published
            // and returned.
            logger.log(Level.WARNING, "Error reading invoice header data", e);
            errorsFound=true;
        }
        
        // At FINE the payload is serialized to text for the log whenever any attribute was missing
        // or an exception occurred.
        if (errorsFound && logger.isLoggable(Level.FINE) )  {
            logger.log( Level.FINE, "Errors processing XPaths found in invoice schema\n"+getXmlString(payload) );
        }
                        
        // Requires a current AdfFacesContext; the map is put into view scope even when errors were
        // found.
        Map<String, Object> viewScopeMap = AdfFacesContext.getCurrentInstance().getViewScope(); 
        
        viewScopeMap.put("invoiceHeaderMap",map);
         logPoint.exit();
        return map;
    }


    /**
     * Overrides the configuration lookup for this instance; must be called before the first
     * getInvoiceSchemaXpath call to take effect, and a null or empty value brings the lookup back.
     */
    public void setInvoiceSchemaXpath(String invoiceSchemaXpath) {
        this.invoiceSchemaXpath = invoiceSchemaXpath;
    }

    /**
     * Loads the root path on demand and keeps it in the field, so the configuration service is
     * consulted at most once per instance while it returns a value. When it returns no attribute,
     * a warning is logged, the current null or empty value is returned, and the lookup is tried
     * again on the next call.
     */
    public String getInvoiceSchemaXpath() {
        AxfTimingLogPoint logPoint = new AxfTimingLogPoint(false);
        if (invoiceSchemaXpath == null || invoiceSchemaXpath.length()==0){
          // Look up the xpath from the configuration service
          new AxfServiceLocator();
          // The key sent is the value of INVOICE_XPATH_KEY; the returned attribute's getXpath
          // supplies the path.
          AxfXPathAttributes xpAttr = AxfServiceLocator.getConfigurationService().getXPathAttribute(INVOICE_XPATH_KEY);
          if (xpAttr!= null){
              invoiceSchemaXpath = xpAttr.getXpath();
          }
          else {
              logger.warning("The XPath attribute INVOICE_XPATH_KEY must be set!");
          }
        }
        logPoint.exit();
        return invoiceSchemaXpath;
    }
    
    /**
     * Serializes the element through a default identity Transformer, for log messages only. It
     * never returns null: on any failure it returns a fixed message.
     */
    private static String getXmlString (Element payload ){
        AxfTimingLogPoint logPoint = new AxfTimingLogPoint(false);
        String xmlString = null;  
        try
        {
           TransformerFactory tFactory = TransformerFactory.newInstance();
           Transformer transformer = tFactory.newTransformer();
           
           ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
           // The PrintWriter and outputStream.toString both use the platform default charset, so
           // the bytes written are decoded with the same encoding.
           PrintWriter printWriter = new PrintWriter(outputStream);
           
           transformer.transform(new DOMSource(payload),
                                new StreamResult(printWriter));
            // PrintWriter buffers its output, so without this flush the byte stream could be empty
            // or cut short when read.
            printWriter.flush();
           
            xmlString = outputStream.toString();
        }
        catch(Exception e) {
            // Replaces the output with a fixed message rather than propagating, so logging can
            // never make the caller fail.
            xmlString = "Could not unmarshall XML";
        }
        finally {
            // Closes the timing measurement on both the success and the failure path.
            logPoint.exit();
        }
        return xmlString;
    }
    
}
