/*
 * Loads the viewer metadata XML once from the classpath and answers lookups against it: annotation
 * types, new page annotations built by reflection, and image URLs resolved through the configured
 * repositories. A single shared instance is built and initialised during class loading.
 * Initialisation unmarshals the document with JAXB and copies its lists into three hash maps,
 * which every later query reads. The instance also carries a user name, which getInstance(String)
 * overwrites on the shared object before returning it.
 */
package imaging.viewer.provider;

import imaging.viewer.model.document.Page;
import imaging.viewer.model.document.PageAnnotation;
import imaging.viewer.model.metadata.AnnotationType;
import imaging.viewer.model.metadata.ImageRepository;
import imaging.viewer.model.metadata.RepositoryType;
import imaging.viewer.model.metadata.ViewerMetadata;

import zendatra.common.Report;

import java.lang.reflect.Constructor;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

public class ViewerMetadataProvider {
    private static String NOT_FOUND_IMAGE_URL = "/imaging/viewer/images/notFound.png";
    private static String DEFAULT_METADATA_SCHEMA_PACKAGE = "imaging.viewer.model.metadata";
    private static String DEFAULT_METADATA_SCHEMA_DOCUMENT = "/imaging/viewer/model/viewer-metadata.xml";

    // Created after the constants above so that initialize() sees them set
    private static ViewerMetadataProvider _instance = new ViewerMetadataProvider();
    static {
        _instance.initialize();
    }

    public static ViewerMetadataProvider getInstance() {
        return _instance;
    }

    public static ViewerMetadataProvider getInstance(String userName) {
        _instance.setUserName(userName);
        return _instance;
    }

    private Map<String, AnnotationType> classNameToAnnotationTypeMap = new HashMap<String, AnnotationType>();
    private Map<String, AnnotationType> typeIdToAnnotationTypeMap = new HashMap<String, AnnotationType>();
    private Map<RepositoryType, ImageRepository> repositoriesMap = new HashMap<RepositoryType, ImageRepository>();

    private String userName;

    public AnnotationType getAnnotationType(String typeId) {
        return classNameToAnnotationTypeMap.get(typeId);
    }

    public Collection<AnnotationType> getAnnotationTypes() {
        return classNameToAnnotationTypeMap.values();
    }

    /**
     * Finds the type by id, loads its configured class and calls the public constructor taking
     * (AnnotationType, Page, Float, Float, Float, Float); the float arguments are autoboxed to
     * match. The annotation is appended to the parent page only after it has been built. Any
     * failure, such as an unknown id, a missing class or no matching constructor, is traced and
     * yields null.
     */
    public PageAnnotation getNewPageAnnotation(String typeId, Page parentPage, float locX, float locY, float width, float height) {
        PageAnnotation newAnnot = null;
        try {
            AnnotationType annotType = typeIdToAnnotationTypeMap.get(typeId);
            Class clazz = Class.forName(annotType.getClassName());
            Constructor constructor = clazz.getConstructor(new Class[] {AnnotationType.class, Page.class, Float.class, Float.class,
                Float.class, Float.class});
            newAnnot = (PageAnnotation) constructor.newInstance(new Object[] {annotType, parentPage, locX, locY, width, height});
            parentPage.getRedactOrHighlightOrLine().add(newAnnot);

        } catch (Exception ex) {
            Report.trace("imaging", "Cannot create instance of annotation type " + typeId, null);
            ex.printStackTrace();
        }

        return newAnnot;
    }

    public ImageRepository getImageRepository(RepositoryType type) {
        return repositoriesMap.get(type);
    }

    /**
     * Accepts repository-qualified or bare ids. For STAMPS.arrow the split gives [STAMPS, arrow],
     * so the STAMPS repository is used with id arrow, and any parts after the second are ignored.
     * A prefix that is not a RepositoryType constant makes valueOf throw IllegalArgumentException,
     * which this method does not catch. An id without a dot is looked up across all repositories.
     */
    public String getImageResourceString(String imageId) {
        String imageURL = null;
        if (imageId != null) {
            String[] idParts = imageId.split("\\.");
            if (idParts.length > 1) {
                RepositoryType repoType = RepositoryType.valueOf(idParts[0]);
                imageURL = getImageURL(repoType, idParts[1]);

            } else {
                imageURL = getImageURL(null, imageId);
            }
        }

        return imageURL;
    }

    public String getImageURL(String imageId) {
        String resString = getImageResourceString(imageId);

        return (resString);
    }

    public String getImageURL(RepositoryType repositoryType, String imageId) {
        if (imageId == null) {
            return null;
        }

        ImageRepository repository = null;

        // With no type given, the first repository whose id list contains the id is used; when
        // several do, HashMap iteration order decides which one.
        if (repositoryType == null) {
            for (ImageRepository repo : repositoriesMap.values()) {
                if (repo.getIdList().contains(imageId)) {
                    repository = repo;
                    break;
                }
            }
        } else {
            repository = getImageRepository(repositoryType);
        }

        // For base URL B and id arrow the result is B/arrow.png. When no repository matches, the
        // fixed not-found image path is returned rather than null.
        if (repository != null) {
            return repository.getBaseURL() + "/" + imageId + ".png";

        } else {
            return NOT_FOUND_IMAGE_URL;
        }
    }

    /**
     * Concatenates the id lists of every loaded repository in the map's iteration order.
     */
    public List<String> getImageIDs() {
        List<String> retList = new ArrayList<String>();
        for (RepositoryType type : repositoriesMap.keySet()) {
            retList.addAll(getImageIDs(type));
        }

        return retList;
    }

    public List<String> getImageIDs(RepositoryType repoType) {
        ImageRepository repository = repositoriesMap.get(repoType);
        if (repository != null) {
            // This is the repository's own list, so changes made by the caller alter the loaded
            // metadata.
            return repository.getIdList();

        } else {
            Report.trace("imaging", "Cannot find repository of type : " + repoType, null);
        }

        return new ArrayList<String>();
    }

    private void initialize() {
        initialize(DEFAULT_METADATA_SCHEMA_PACKAGE, DEFAULT_METADATA_SCHEMA_DOCUMENT);
    }

    /**
     * Resolves both the document and the JAXB context through the class loader that loaded this
     * class. The maps start empty and are replaced only after unmarshalling succeeds. Entries that share a class
     * name, id or repository type overwrite earlier ones, so the last one in the document wins.
     */
    private void initialize(String schemaPackage, String schemaDocument) {
        try {
            URL schemaURL = getClass().getResource(schemaDocument);

            JAXBContext jc = JAXBContext.newInstance(schemaPackage, getClass().getClassLoader());

            Unmarshaller unmarshaller = jc.createUnmarshaller();
            ViewerMetadata metadata = (ViewerMetadata) unmarshaller.unmarshal(schemaURL);

            classNameToAnnotationTypeMap = new HashMap<String, AnnotationType>();
            typeIdToAnnotationTypeMap = new HashMap<String, AnnotationType>();
            repositoriesMap = new HashMap<RepositoryType, ImageRepository>();

            if (metadata != null) {
                for (AnnotationType annotType : metadata.getAnnotationType()) {
                    classNameToAnnotationTypeMap.put(annotType.getClassName(), annotType);
                    typeIdToAnnotationTypeMap.put(annotType.getId(), annotType);
                }

                for (ImageRepository repository : metadata.getImageRepository()) {
                    repositoriesMap.put(repository.getType(), repository);
                }
            }

        } catch (JAXBException ex) {
            ex.printStackTrace();
        }
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public static Object idcVersionInfo(Object check) {
        return "releaseInfo=dev,releaseRevision=$Rev: 119194 $";
    }
}
