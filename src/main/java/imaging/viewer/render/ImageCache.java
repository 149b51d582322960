/*
 * Keeps up to 100 decoded images in a least-recently-used map, shared through one lazily created
 * instance. get looks the id up first; on a miss it asks ViewerMetadataProvider for the resource
 * path, loads the resource through the class loader and decodes it with ImageIO.
 */
package imaging.viewer.render;

import imaging.viewer.provider.ViewerMetadataProvider;

import java.awt.Image;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import org.apache.commons.collections.map.LRUMap;

/**
 * Cache images for quick access.
 */
public class ImageCache extends LRUMap {
    private static final int MAX_CACHE_SIZE = 100;
    private static ImageCache _instance = null;

    private ImageCache() {
        super(MAX_CACHE_SIZE);
    }

    public synchronized static ImageCache getInstance() {
        // Creation is guarded by the class lock that synchronized takes, so only one instance is
        // made.
        if (_instance == null) {
            _instance = new ImageCache();
        }

        return _instance;
    }

    /**
     * Given an ID, load the image from the class path and cache it.
     */
    public synchronized Image get(String imageId) {
        Image image = (Image) super.get(imageId);

        if (image == null) {
            InputStream inStream = null;

            try {
                String imageURL = ViewerMetadataProvider.getInstance().getImageResourceString(imageId);

                ClassLoader cl = this.getClass().getClassLoader();
                inStream = cl.getResourceAsStream(imageURL);

                image = (inStream != null) ? ImageIO.read(inStream) : null;

                // Only decoded images are stored; a failed load returns null and is tried again on
                // the next call.
                if (image != null) {
                    this.put(imageId, image);
                }
            } catch (IOException ioe) {
                // Ignore; no image is cached
            } finally {
                try {
                    if (inStream != null) {
                        inStream.close();
                    }
                } catch (IOException ioe) {
                    // Ignore
                }
            }
        }

        return image;
    }

    public static Object idcVersionInfo(Object arg) {
        return "releaseInfo=dev,releaseRevision=$Rev: 119080 $";
    }
}
