/*
 * Base class for content images stored as files in an images/ folder under the app's temp data
 * directory. Subclasses supply fileName and fileUri; getBitmapDrawable reads and decodes the file
 * and records its path in imageFile. setImageView wraps that call and reports whether an image was
 * shown.
 */
package com.quanetix.android.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import com.quanetix.android.UBActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public abstract class ContentImage {
    
    static final String IMAGE_DIR_NAME = "images/";    
    protected String fileName = null;
    protected Uri fileUri = null;
    /**
     * Assigned on every getBitmapDrawable call, even when the file does not exist.
     */
    protected File imageFile = null;  // Once created
 
    // Note: Blob contents must have been extracted prior to this call.
    // Returns NULL if image cannot be found.
    public BitmapDrawable getBitmapDrawable(Context context) throws IOException, NullPointerException {
        
        BitmapDrawable bitmapDrawable = null;
        
        // Note: The file path is kept even if the file is not present.
        File dir = new File(UBActivity.getDataTempDir(context) + IMAGE_DIR_NAME);
        imageFile = new File(dir, this.fileName);  
        
        if (imageFile.exists()) {
            FileInputStream fin;
            fin = new FileInputStream(imageFile);
            
            // The whole file is read into one array sized from its length.
            int length = (int) imageFile.length();           
            byte[] bytes = new byte[length];            
            try {
                fin.read(bytes);
            } finally {
                fin.close();
            }
        
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);       
            // An undecodable file is reported as a NullPointerException, which setImageView
            // catches.
            if (bitmap == null) {
                throw new NullPointerException("Could not decode image " + this.fileName);
            }
            
            bitmapDrawable = new BitmapDrawable(context.getResources(), bitmap);
        }
        return bitmapDrawable;
    }

    /**
     * The context is not used; fileUri must already be set by a subclass.
     */
    public String getFullFileName(Context context) {
        return this.fileUri.toString();
    }
    
    /**
     * Returns false and leaves the view unchanged when the file is missing, unreadable or
     * undecodable.
     */
    public boolean setImageView(ImageView iv) {
        BitmapDrawable bitmapDrawable = null;
        
        try {
            bitmapDrawable = getBitmapDrawable(iv.getContext());
        } 
        catch (NullPointerException e) { }
        catch (IOException e) { }
        
        if (bitmapDrawable != null) {
            iv.setImageDrawable(bitmapDrawable);
            return true;
        }
        return false;
    }
    
    public Uri getFileUri() { return fileUri; }
    public File getImageFile() { return imageFile; }
}
