/*
 * Works as an invisible relay: onCreate starts either the system camera or the system content
 * picker once, and onActivityResult turns what comes back into local file paths, sets the result
 * and finishes. IntentBuilder writes the extras that both callbacks read back through getIntent(),
 * so the builder's keys and the activity's reads must stay in step. The only state carried across
 * the hand-off is mCameraUri, which onSaveInstanceState stores so that a recreated instance can
 * still find the camera's output. Callers read the answer back with getSelectedPhotos.
 */
package com.wt.richcatcloud.utils.bga;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Photo picker without UI of its own: the album option hands on to the system image picker, the camera option
 * (takePhotoAction) to the system camera. Picked images are copied into the cache dir, camera shots into cameraFileDir;
 * the result (RESULT_OK) carries the given selectedPhotos followed by the new file paths, at most maxChooseCount.
 */
public class BGAPhotoPickerActivity extends Activity {
    /**
     * These keys are shared by IntentBuilder and the reads in onCreate, onActivityResult and
     * getMax. EXTRA_SELECTED also carries the result list back to the caller, so getSelectedPhotos
     * reads that same key.
     */
    private static final String EXTRA_CAMERA_DIR = "EXTRA_CAMERA_FILE_DIR";
    private static final String EXTRA_MAX = "EXTRA_MAX_CHOOSE_COUNT";
    private static final String EXTRA_SELECTED = "EXTRA_SELECTED_PHOTOS";
    private static final String EXTRA_TAKE_PHOTO = "EXTRA_TAKE_PHOTO_ACTION";
    /**
     * Bundle key under which mCameraUri survives recreation of the activity.
     */
    private static final String STATE_CAMERA_URI = "cameraUri";
    /**
     * These request codes let onActivityResult tell a camera answer from a picker answer.
     */
    private static final int RC_PICK = 1;
    private static final int RC_CAMERA = 2;

    /** MediaStore entry the camera writes into (a content uri, so no file uri leaves the app). */
    private Uri mCameraUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restored instance only recovers the camera uri and returns. The camera or picker
        // started before recreation is still pending and delivers its result here, so starting it
        // again would open a second one.
        if (savedInstanceState != null) {
            mCameraUri = savedInstanceState.getParcelable(STATE_CAMERA_URI);
            return;
        }
        try {
            if (getIntent().getBooleanExtra(EXTRA_TAKE_PHOTO, false)) {
                // An empty MediaStore row is created first so the camera has a content uri to
                // write into. The row is deleted again in onActivityResult once its bytes have
                // been copied.
                mCameraUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
                startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                        .putExtra(MediaStore.EXTRA_OUTPUT, mCameraUri), RC_CAMERA);
            } else {
                // Multiple selection is offered only when more than one photo may be chosen. With
                // the default max of 1, the picker returns a single uri.
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, getMax() > 1), RC_PICK);
            }
        } catch (ActivityNotFoundException e) { // no camera or gallery app
            // Without a matching system app, the activity ends at once as cancelled, so the caller
            // gets RESULT_CANCELED with no data.
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(STATE_CAMERA_URI, mCameraUri);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result always starts with the caller's already selected paths, so new files are
        // appended after them.
        ArrayList<String> result = new ArrayList<>();
        ArrayList<String> selected = getIntent().getStringArrayListExtra(EXTRA_SELECTED);
        if (selected != null) result.addAll(selected);
        try {
            if (resultCode == RESULT_OK && requestCode == RC_CAMERA) {
                // The camera file goes to the caller's directory, or to the cache dir when none
                // was given. mkdirs creates the directory before FileOutputStream opens the target
                // inside it.
                File dir = (File) getIntent().getSerializableExtra(EXTRA_CAMERA_DIR);
                if (dir == null) dir = getCacheDir();
                dir.mkdirs();
                result.add(copy(mCameraUri, new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg")));
            } else if (resultCode == RESULT_OK && requestCode == RC_PICK && data != null) {
                ArrayList<Uri> uris = new ArrayList<>();
                // Multi-select answers arrive as ClipData, while a single pick may arrive only
                // through getData(). Both are read, with ClipData first.
                ClipData clip = data.getClipData();
                if (clip != null) {
                    for (int i = 0; i < clip.getItemCount(); i++) uris.add(clip.getItemAt(i).getUri());
                } else if (data.getData() != null) {
                    uris.add(data.getData());
                }
                // One timestamp plus the loop index keeps the names distinct within a single pick,
                // for example pick_<now>_0.jpg and pick_<now>_1.jpg.
                long now = System.currentTimeMillis();
                // The loop stops once result reaches getMax(), and the earlier selected paths
                // count toward that limit. With max 3 and 2 paths already selected, only the first
                // picked uri is copied.
                for (int i = 0; i < uris.size() && result.size() < getMax(); i++) {
                    result.add(copy(uris.get(i), new File(getCacheDir(), "pick_" + now + "_" + i + ".jpg")));
                }
            }
        } catch (IOException e) {
            // Any failed copy drops the whole list, including the earlier selections, so the code
            // below answers RESULT_CANCELED.
            result.clear();
        }
        // The temporary MediaStore row is removed for every camera answer, OK or not, because it
        // served only as the camera's write target.
        if (requestCode == RC_CAMERA && mCameraUri != null) getContentResolver().delete(mCameraUri, null, null);
        // RESULT_OK needs both an OK answer and a non-empty list. An OK pick that yields nothing
        // new still counts as OK when earlier selections are present.
        boolean picked = resultCode == RESULT_OK && !result.isEmpty();
        setResult(picked ? RESULT_OK : RESULT_CANCELED,
                picked ? new Intent().putStringArrayListExtra(EXTRA_SELECTED, result) : null);
        finish();
    }

    private int getMax() {
        // Defaults to 1 when the caller never set maxChooseCount.
        return getIntent().getIntExtra(EXTRA_MAX, 1);
    }

    private String copy(Uri uri, File target) throws IOException {
        // Both streams are closed by try-with-resources. A null stream from the resolver is turned
        // into an IOException, so onActivityResult's catch treats it like any other copy failure.
        try (InputStream in = getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(target)) {
            if (in == null) throw new IOException("cannot open " + uri);
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        }
        // The absolute path becomes one entry of the result list.
        return target.getAbsolutePath();
    }

    public static ArrayList<String> getSelectedPhotos(Intent intent) {
        // A null intent, as a cancelled result delivers, gives null rather than an empty list.
        return intent == null ? null : intent.getStringArrayListExtra(EXTRA_SELECTED);
    }

    public static class IntentBuilder {
        /**
         * Each setter writes one extra into this intent and returns the builder. build hands out
         * this same instance, so setter calls made after build still change it.
         */
        private final Intent mIntent;

        public IntentBuilder(Context context) {
            mIntent = new Intent(context, BGAPhotoPickerActivity.class);
        }

        public IntentBuilder cameraFileDir(File dir) {
            mIntent.putExtra(EXTRA_CAMERA_DIR, dir);
            return this;
        }

        public IntentBuilder maxChooseCount(int count) {
            mIntent.putExtra(EXTRA_MAX, count);
            return this;
        }

        public IntentBuilder selectedPhotos(ArrayList<String> photos) {
            mIntent.putStringArrayListExtra(EXTRA_SELECTED, photos);
            return this;
        }

        /** The system picker loads its own thumbnails, so there is nothing to pause. */
        public IntentBuilder pauseOnScroll(boolean pause) {
            return this;
        }

        /** True opens the camera directly instead of the album. */
        public IntentBuilder takePhotoAction(boolean takePhoto) {
            mIntent.putExtra(EXTRA_TAKE_PHOTO, takePhoto);
            return this;
        }

        public Intent build() {
            return mIntent;
        }
    }
}
