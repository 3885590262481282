package com.selvivan.glide.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;

import com.selvivan.glide.R;
import com.selvivan.glide.utils.compressor.Compressor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Date;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class ImageUtils {

    /**
     * Pixel limits passed to Compressor. The quality of 60, on the 0 to 100 JPEG scale, also
     * encodes the placeholder image.
     */
    public static final int MAX_IMAGE_WIDTH = 720;
    public static final int MAX_IMAGE_HEIGHT = 1280;
    public static final int ENCODE_QUALITY = 60;

    /**
     * Return the image mime type
     *
     * @param uri the uri
     * @return the mime type or the default image type jpg if not specified
     */
    public static String getImageMimeType(String uri) {
        // A path with no extension gives no mime type and falls back to JPEG. For example "a.png"
        // gives "image/png" and "a" gives "image/jpeg".
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
        String mimeType = null;
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            mimeType = mime.getMimeTypeFromExtension(extension);
        }
        if (TextUtils.isEmpty(mimeType)) {
            mimeType = "image/jpeg";
        }
        return mimeType;
    }

    /**
     * Create the multi-part body to upload the file
     *
     * @param path A realpath to the image to sent.
     * @return The multi-part body for the given image
     */
    public static MultipartBody.Part createMultipartBodyFromPath(@NonNull Context context, String path) {
        // Both a missing file and any exception lead to a JPEG placeholder named "deleted_image",
        // so the part is always built. The form field is "file" in both cases.
        try {
            File file = new File(path);
            if (file.exists()) {
                RequestBody requestFile =
                        RequestBody.create(MediaType.parse(getImageMimeType(path)), file);
                return MultipartBody.Part.createFormData("file", file.getName(), requestFile);
            }
        } catch (Exception e) {
            // Do nothing
        }
        Drawable deletedImageDrawable = context.getResources().getDrawable(R.drawable.photo_deleted);
        // The resource must be a bitmap drawable, otherwise this cast throws.
        Bitmap deltedImageBitmap = ((BitmapDrawable) deletedImageDrawable).getBitmap();
        ByteArrayOutputStream substituteBos = new ByteArrayOutputStream();
        deltedImageBitmap.compress(Bitmap.CompressFormat.JPEG, ENCODE_QUALITY, substituteBos);
        byte[] imageBytes = substituteBos.toByteArray();
        RequestBody requestFile = RequestBody.create(MediaType.parse("image/jpeg"), imageBytes);
        return MultipartBody.Part.createFormData("file", "deleted_image", requestFile);
    }

    /**
     * Resize file to the application standard image size (max width x max height).
     *
     * @param context the application component context
     * @param source  The source file
     * @return A new file with the target size
     * @throws IOException
     */
    public static File resizeImageFileToStandardSize(@NonNull Context context, @NonNull File source) throws IOException {
        // The output goes to the public DCIM directory and is named after the current time in
        // milliseconds plus ".jpeg". Two calls within the same millisecond get the same name.
        return new Compressor(context)
                .setMaxWidth(MAX_IMAGE_WIDTH)
                .setMaxHeight(MAX_IMAGE_HEIGHT)
                .setQuality(ENCODE_QUALITY)
                .setCompressFormat(Bitmap.CompressFormat.JPEG)
                .setDestinationDirectoryPath(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath())
                .compressToFile(source, new Date().getTime() + ".jpeg");
    }

    /**
     * Delete file
     *
     * @param path the file path
     */
    public static void deleteFile(@NonNull String path) {
        // A missing file or a failed delete is ignored, and the result of delete is not checked.
        try {
            File file = new File(path);
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception e) {

        }
    }

    public static Bitmap convertBase64ToBitmap(String b64) {
        // Input that is not valid Base64 throws IllegalArgumentException. Bytes that decode but
        // are no image give a null bitmap.
        byte[] imageAsBytes = Base64.decode(b64, Base64.NO_WRAP);
        return BitmapFactory.decodeStream(new ByteArrayInputStream(imageAsBytes));
    }
}
