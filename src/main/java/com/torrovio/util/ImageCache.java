/*
 * Resolves an image link to a JavaFX Image by checking, in order, a static in-memory map keyed by
 * the ASCII-encoded URL, a PNG in the image cache directory named from the link's hash, and a file
 * with the same last path segment in the product upload directory. If none of these has it, the
 * image loads from the network in the background. Once the load reports full progress, the bytes
 * are fetched again and written to the cache file, so later calls find the image on disk. Any
 * failure is logged and returns null.
 */
package com.torrovio.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javafx.scene.image.Image;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageCache {
    private static final Logger log = LoggerFactory.getLogger(ImageCache.class);

    // Cache images in-memory (for performance)
    private static final Map<String, Image> MEMORY_CACHE = new ConcurrentHashMap<>();

    //Stored local app-data directory inside: user.home/Torrovio/POS/image_cache/
    final String cacheDir=PosConstants.getImageCacheDir().getAbsolutePath();

    //Simpler method using only the in-memory cache
    public Image getImageOld(String url){

        // A null or empty url returns null without touching the map; otherwise each url is decoded
        // once at 160x100 (aspect kept, smoothed, background) and reused.
        if (url == null || url.isEmpty()) return null;
        return MEMORY_CACHE.computeIfAbsent(url,k->
                new Image(k,160,100,true,true,true));
    }

    /**
     * A null link throws at hashCode, and the catch turns that into a null result.
     */
    public Image getImage(String link) {
        try {

            // The name comes from the raw link's hash, so a hash of -1 gives "ffffffff.png".
            String filename = Integer.toHexString(link.hashCode())+".png";
            File localFile=new File(cacheDir,filename);

            //Convert to proper urI with spaces encoded
            URL parsedUrl = new URL(link);
            // The multi-part URI constructor quotes illegal characters, so a path segment "a
            // b.png" becomes "a%20b.png" in the ASCII form.
            URI uri = new URI(
                    parsedUrl.getProtocol(),
                    parsedUrl.getUserInfo(),
                    parsedUrl.getHost(),
                    parsedUrl.getPort(),
                    parsedUrl.getPath(),
                    parsedUrl.getQuery(),
                    parsedUrl.getRef()
            );
            String url = uri.toASCIIString();//ASCII-encoded form of the URL

            //Decoded path, used to look for the same file in the upload directory
            String path=uri.getPath();
            String uploadName = Paths.get(path).getFileName().toString();
            File localUploadFile = new File(ImageUtil.getInstance().getUploadDir(),uploadName);


            // 1) First: Check in-memory cache
            if (MEMORY_CACHE.containsKey(url)) {
                return MEMORY_CACHE.get(url);
            }

            // 2) Second: Check local cached file
            if (localFile.exists()) {
                Image img = new Image(localFile.toURI().toString());
                MEMORY_CACHE.put(url, img);
                return img;
            }

            if (localUploadFile.exists()){
                Image img = new Image(localUploadFile.toURI().toString());
                MEMORY_CACHE.put(url, img);
                return img;
            }

            // 3) Third: Load from network asynchronously
            Image webImg = new Image(url, true); // true = background loading

            // Store image to disk after loading completes
            webImg.progressProperty().addListener((obs, old, progress) -> {
                // Progress reaches 1.0 only when loading has finished.
                if (progress.doubleValue() == 1.0) {
                    saveImageToDisk(url, localFile);
                }
                });

            return webImg;

            }catch (Exception e) {
                log.error("Error loading image: " + e.getMessage(), e);
                return null;
            }
        }


        /**
         * Opens its own connection to the URL and overwrites any existing file; I/O errors are
         * only logged.
         */
        private void saveImageToDisk(String imageUrl, File destinationFile) {
            try {
                URL url = new URL(imageUrl);
                try (InputStream in = url.openStream()) {
                    Files.copy(in, destinationFile.toPath(),
                            StandardCopyOption.REPLACE_EXISTING);
                }
            } catch (IOException e) {
                log.error("Failed to cache image: " + e.getMessage(), e);
            }
        }

}
