package com.torrovio.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.UUID;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Spring creates its own bean through the private constructor. That constructor overwrites the
 * static instance, so getInstance and the bean end up sharing whichever object was built last.
 */
@Component
public class ImageUtil {
    private static final Logger log = LoggerFactory.getLogger(ImageUtil.class);

    private  final  ImageCache imageCache = new ImageCache();

    private static ImageUtil instance;


    // Product image upload directory inside the app data directory
    private final String uploadDir = PosConstants.getProductImagesDir().getAbsolutePath();


    // Default asset
    private final String defaultImagePath = "/images/default-product.png";

    /**
     * The upload directory must exist before saveImage copies into it. A failure to create it is
     * only logged.
     */
    private ImageUtil() {
        createUploadDirectory();
        instance = this;
    }

    /**
     * The null check and the assignment are not synchronized. Concurrent first calls can each
     * build an instance.
     */
    public static ImageUtil getInstance(){
        if(instance==null){
            instance=new ImageUtil();
        }
        return instance;
    }

    /**
     * Creates the upload directory if it does not exist
     */
    private void createUploadDirectory() {
        try {
            Files.createDirectories(Paths.get(uploadDir));
        } catch (IOException e) {
            log.error("Failed to create upload directory: {}", e.getMessage());
        }
    }


    /**
     * Gets a product image from file path or URl.
     * @param imageUrl Image file name or URL
     * @return JavaFx Image object
     */
    public Image getProductImage(String imageUrl){
        // Null, empty or blank input yields the default image, never null.
        if(imageUrl==null|| imageUrl.trim().isEmpty()){
            return getDefaultImage();
        }

        // Check if it's a URL
        if (imageUrl.startsWith("http")) {
            // Any string starting with "http", including "https", goes through the cache and may
            // return null.
            return imageCache.getImage(imageUrl);
        }
        if(imageUrl.startsWith("data:")){
            try{
                int commaIndex = imageUrl.indexOf(",");
                // A data URI with no comma, or one that fails to decode, falls through to the file
                // checks below.
                if(commaIndex!=-1){
                    String pureBase64 = imageUrl.substring(commaIndex+1);
                    byte[] imageBytes = Base64.getDecoder().decode(pureBase64);
                    return new Image(new ByteArrayInputStream(imageBytes));
                }

            }catch(Exception e){
                log.error("Error Decoding base64 Image:",e);
            }
        }

        // Check if it's an absolute file path
        File imageFile = new File(imageUrl);
        // The string is tried first as a path relative to the working directory or as an absolute
        // path, and only then inside the upload directory.
        if (imageFile.exists()) {
            return new Image(imageFile.toURI().toString(), true);
        }

        // Check in upload directory
        File uploadFile = new File(uploadDir, imageUrl);
        if (uploadFile.exists()) {
            return new Image(uploadFile.toURI().toString(), true);
        }

        // Return default
        return getDefaultImage();
    }

    /**
     * Gets default product image.
     */
    public Image getDefaultImage() {
        try {
            // getResourceAsStream returns null when the resource is missing. The Image constructor
            // then throws, and the catch supplies the inline fallback.
            return new Image(getClass().getResourceAsStream(defaultImagePath));
        } catch (Exception e) {
            log.warn("Default image not found:{}, creating blank image", defaultImagePath);
            return new Image("data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
        }
    }


    /**
     * Save a product image file.
     * */
    public String saveImage(File sourceFile){
        if(sourceFile==null||!sourceFile.exists()){
            return null;
        }

        //Generate unique file name
        String fileName = UUID.randomUUID().toString()+getFileExtension(sourceFile.getName());
        Path targetPath = Paths.get(uploadDir,fileName);

        try{
            // There is no REPLACE_EXISTING option, so the copy fails if the target exists. With a
            // random UUID name that should practically never happen.
            Files.copy(sourceFile.toPath(), targetPath);
            log.info("Image saved: {}", fileName);
            return fileName;
        }catch(IOException e){
            log.error("Failed to save image: {}", e.getMessage());
            return null;
        }
    }


    /**
     * Save product image copies using product ID as filename.
     */
    public String saveImage(File sourceFile, Long productId){
        if(sourceFile==null||!sourceFile.exists()){
            return null;
        }
        // A second save for the same productId fails because the file already exists, and the
        // method returns null. A null productId produces the name "product_null".
        String fileName = "product_" + productId + getFileExtension(sourceFile.getName());
        Path targetPath = Paths.get(uploadDir,fileName);

        try{
            Files.copy(sourceFile.toPath(), targetPath);
            log.info("Image saved: {}", fileName);
            return fileName;
        }catch(IOException e){
            log.error("Failed to save image: {}", e.getMessage());
            return null;
        }

    }

    /**
     * Delete a product image file.
     */
    public boolean deleteImage(String fileName){
        if(fileName==null||fileName.trim().isEmpty()){
            return false;
        }
        // The file name is resolved against the upload directory as given.
        Path filePath = Paths.get(uploadDir,fileName);
        try{
            return Files.deleteIfExists(filePath);
        }catch(IOException e){
            log.error("Failed to delete image: {}", e.getMessage());
            return false;
        }
    }


    /**
     * Utility method to set produce image to an ImageView.
     */
    public void setProductImage(ImageView imageView, String imageUrl, double width, double height){
        Image image = getProductImage(imageUrl);
        imageView.setImage(image);
        imageView.setFitWidth(width);
        imageView.setFitHeight(height);
        imageView.setPreserveRatio(true);

    }


    /**
     * Set product image with default size.
     */

    public void setProductImage(ImageView imageView, String imageUrl){
        setProductImage(imageView, imageUrl, 60, 60);
    }

    /**
     * Get file extension from filename
     */
    private String getFileExtension(String filename) {
        int lastDot = filename.lastIndexOf('.');
        // Requiring lastDot > 0 means hidden-style names like ".png" and names without a dot both
        // get ".png". For example, "a.jpg" gives ".jpg".
        if (lastDot > 0) {
            return filename.substring(lastDot);
        }
        return ".png"; // Default extension
    }

    /**
     * Get image URL for display.
     * Handles both local file paths and web URLs.
     */
    public String getImageUrl(String fileName) {
        if (fileName == null || fileName.trim().isEmpty()) {
            return null;
        }

        // Check if it's already a URL
        if (fileName.startsWith("http") || fileName.startsWith("file:")) {
            return fileName;
        }

        // Check if it's an absolute file path
        File file = new File(fileName);
        if (file.exists()) {
            return file.toURI().toString();
        }

        // Check in upload directory
        File uploadFile = new File(uploadDir, fileName);
        if (uploadFile.exists()) {
            return uploadFile.toURI().toString();
        }

        // Not found
        return null;
    }

    /**
     * Get default product image URL.
     */
    public String getDefaultProductImg() {
        try {
            // When the resource is missing, getResource returns null. The call then throws a
            // NullPointerException, which is caught here.
            return getClass().getResource(defaultImagePath).toExternalForm();
        } catch (Exception e) {
            log.warn("Default image not found:{}, creating blank image", defaultImagePath);
            return "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";
        }
    }


    /**
     * Gets the absolute path to the upload directory
     */
    public String getUploadDir() {
        return uploadDir;
    }


}
