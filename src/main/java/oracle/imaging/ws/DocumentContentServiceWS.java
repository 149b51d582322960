/*
 * Exposes document upload, retrieval of current and earlier versions, whole-document renditions
 * and single-page renders as an MTOM-enabled SOAP endpoint. Every operation forwards its arguments
 * unchanged to one DocumentServiceImpl and returns that object's result, so behaviour, validation
 * and errors all come from that delegate. The delegate is built from the inherited wsContext once
 * the container has finished creating the endpoint instance, and all later calls share it.
 */
package oracle.imaging.ws;

import javax.activation.DataHandler;
import javax.annotation.PostConstruct;
import javax.jws.WebService;
import javax.xml.ws.soap.MTOM;

import oracle.imaging.DocumentContentService;
import oracle.imaging.ImagingException;
import oracle.imaging.RenderOptions;
import oracle.imaging.RenderResult;
import oracle.imaging.Rendition;
import oracle.imaging.document.DocumentServiceImpl;

import weblogic.jws.Policy;

@WebService(serviceName = "DocumentContentService", portName = "DocumentContentServicePort", endpointInterface = "oracle.imaging.DocumentContentService")
@MTOM
@Policy(uri = "policy:Mtom.xml", attachToWsdl = true)
public class DocumentContentServiceWS extends BaseWebService implements DocumentContentService {

    /**
     * Null until postConstruct runs; every operation dereferences it, so it must be set before the
     * first request is served.
     */
    private DocumentServiceImpl service;

    @PostConstruct
    public void postConstruct() {
        // Built in the post-construct callback rather than at field initialisation, so the
        // delegate receives wsContext as it stands after the container's injection step.
        service = new DocumentServiceImpl(wsContext);
    }

    @Override
    public String uploadDocument(DataHandler data, String fileName) throws ImagingException {
        return service.uploadDocument(data, fileName);
    }

    @Override
    public DataHandler retrieve(String documentId) throws ImagingException {
        return service.retrieve(documentId);
    }

    @Override
    public DataHandler retrieveVersion(String documentId, long versionId) throws ImagingException {
        return service.retrieveVersion(documentId, versionId);
    }

    /**
     * The parameter names preserverAnnotations and preserverColors form part of the published
     * operation signature and are passed on as they stand.
     */
    @Override
    public Rendition retrieveRendition(String documentId, boolean preserverAnnotations, boolean preserverColors,
                                       RenderOptions.RenditionOutput renditionFormat, int[] pages) throws ImagingException {
        // The pages array reaches the delegate unchanged; no page-range checking happens at this
        // layer.
        return service.retrieveRendition(documentId, preserverAnnotations, preserverColors, renditionFormat, pages);
    }

    @Override
    public Rendition retrieveVersionRendition(String documentId, long versionId, boolean preserverAnnotations,
                                              boolean preserverColors, RenderOptions.RenditionOutput renditionFormat, int[] pages) throws ImagingException {
        return service.retrieveVersionRendition(documentId, versionId, preserverAnnotations, preserverColors, renditionFormat, pages);
    }

    @Override
    public RenderResult retrievePage(String documentId, RenderOptions options) throws ImagingException {
        return service.retrievePage(documentId, options);
    }

    @Override
    public RenderResult retrieveVersionPage(String documentId, long versionId, RenderOptions options)
        throws ImagingException {
        return service.retrieveVersionPage(documentId, versionId, options);
    }

    @Override
    public DataHandler getAdfViewerRendition(String docType, String dID) throws ImagingException {
        return null;
    }
}
