/*
 * Stand-in for the EasyImage library (served by no registry): the members the app calls. It asks
 * the system for a picture (a chooser of the gallery and the camera, or the camera alone), the
 * camera writing into a file of the app's cache shared through the app's FileProvider, and hands
 * the picked pictures back as files: a gallery pick is copied into the cache.
 */
package pl.aprilapps.easyphotopicker;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public final class EasyImage {

    public enum ImageSource { GALLERY, CAMERA }

    static final int REQ_CHOOSER = 0x3A61;
    static final int REQ_CAMERA = 0x3A62;
    private static final String PREFS = "easyimage";
    private static final String KEY_PHOTO = "photo";
    private static final String KEY_TYPE = "type";
    private static final String KEY_MULTIPLE = "multiple";

    private EasyImage() {
    }

    public static final class Configuration {
        private final Context context;

        Configuration(Context context) {
            this.context = context;
        }

        public Configuration setAllowMultiplePickInGallery(boolean allow) {
            prefs(context).edit().putBoolean(KEY_MULTIPLE, allow).apply();
            return this;
        }
    }

    public static Configuration configuration(Context context) {
        return new Configuration(context);
    }

    public static void openChooserWithGallery(Activity activity, String title, int type) {
        activity.startActivityForResult(chooser(activity, title, type), REQ_CHOOSER);
    }

    public static void openChooserWithGallery(Fragment fragment, String title, int type) {
        fragment.startActivityForResult(chooser(fragment.requireContext(), title, type), REQ_CHOOSER);
    }

    public static void openCamera(Activity activity, int type) {
        activity.startActivityForResult(camera(activity, type), REQ_CAMERA);
    }

    public static void openCamera(Fragment fragment, int type) {
        fragment.startActivityForResult(camera(fragment.requireContext(), type), REQ_CAMERA);
    }

    /** The photo file the last camera request reserved, while it is still there. */
    public static File lastlyTakenButCanceledPhoto(Context context) {
        String path = prefs(context).getString(KEY_PHOTO, null);
        File file = path == null ? null : new File(path);
        return file != null && file.exists() ? file : null;
    }

    /** Reports a result of this class's requests to the callback; other results are left alone. */
    public static void handleActivityResult(int requestCode, int resultCode, Intent data, Activity activity, DefaultCallback callback) {
        if (requestCode != REQ_CHOOSER && requestCode != REQ_CAMERA) {
            return;
        }
        SharedPreferences prefs = prefs(activity);
        int type = prefs.getInt(KEY_TYPE, 0);
        List<Uri> picked = new ArrayList<>();
        ClipData clip = data != null ? data.getClipData() : null;
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                picked.add(clip.getItemAt(i).getUri());
            }
        } else if (data != null && data.getData() != null) {
            picked.add(data.getData());
        }
        ImageSource source = requestCode == REQ_CAMERA || picked.isEmpty() ? ImageSource.CAMERA : ImageSource.GALLERY;
        if (resultCode != Activity.RESULT_OK) {
            callback.onCanceled(source, type);
            return;
        }
        try {
            List<File> files = new ArrayList<>();
            if (source == ImageSource.CAMERA) {
                File photo = lastlyTakenButCanceledPhoto(activity);
                if (photo == null || photo.length() == 0) {
                    throw new IOException("the camera wrote no picture");
                }
                files.add(photo);
            } else {
                for (Uri uri : picked) {
                    files.add(copy(activity, uri));
                }
            }
            prefs.edit().remove(KEY_PHOTO).apply();
            callback.onImagesPicked(files, source, type);
        } catch (IOException | SecurityException e) {
            callback.onImagePickerError(e, source, type);
        }
    }

    private static Intent chooser(Context context, String title, int type) {
        Intent gallery = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE)
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, prefs(context).getBoolean(KEY_MULTIPLE, false));
        return Intent.createChooser(gallery, title).putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{camera(context, type)});
    }

    private static Intent camera(Context context, int type) {
        File photo = new File(folder(context), "photo_" + System.currentTimeMillis() + ".jpg");
        prefs(context).edit().putString(KEY_PHOTO, photo.getAbsolutePath()).putInt(KEY_TYPE, type).apply();
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".easyphotopicker.fileprovider", photo);
        return new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    private static File copy(Context context, Uri uri) throws IOException {
        File file = new File(folder(context), "picked_" + System.nanoTime() + ".jpg");
        try (InputStream in = context.getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
            if (in == null) {
                throw new IOException("cannot read " + uri);
            }
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        return file;
    }

    private static File folder(Context context) {
        File folder = new File(context.getCacheDir(), "EasyImage");
        folder.mkdirs();
        return folder;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
