package app.storage;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Keeps bitmaps as files in the app's cache folder.
 */
public class BitmapDiskCache {
    private File folder;

    /**
     * Constructor.
     * @param context The context.
     */
    public BitmapDiskCache(Context context) {
        folder = context.getCacheDir();
    }

    /**
     * Writes the bitmap as a PNG file named after the key.
     * @param key The key, a relative path that may hold '/'.
     * @param bitmap The bitmap.
     */
    public void putBitmap(String key, Bitmap bitmap) {
        try (FileOutputStream out = new FileOutputStream(new File(folder, key.replace('/', '_')))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException ignored) {
            // A bitmap that can't be written stays in memory only
        }
    }
}
