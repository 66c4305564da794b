/*
 * savePic does the download and the file write on a new background thread, then posts a Toast back
 * through runOnUiThread with either the saved path or a failure text. The file name carries the
 * current milliseconds, so each call writes a new file. The media-scanner broadcast goes out only
 * after the output stream has closed, so the gallery is told about a finished file.
 */
package com.wt.richcatcloud.utils.helper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Downloads an image by URL into the public Pictures folder (the caller has asked for the storage permissions) and tells the
 * gallery about it.
 */
public class SaveImageHelper {

    private final Activity mActivity;

    public SaveImageHelper(Activity activity) {
        mActivity = activity;
    }

    public void savePic(String url) {
        new Thread(() -> {
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            File file = new File(dir, "poster_" + System.currentTimeMillis() + ".jpg");
            boolean saved;
            // Any exception, whether from opening the URL, creating the folder or writing, sets
            // saved to false, and the code still goes on to show the Toast.
            try (InputStream in = new URL(url).openStream()) {
                dir.mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                }
                mActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
                saved = true;
            } catch (Exception e) {
                e.printStackTrace();
                saved = false;
            }
            // msg is final because the UI-thread lambda captures it. Its success text ends with
            // the absolute path, which callers can read back from the Toast.
            final String msg = saved ? "图片已保存至" + file.getAbsolutePath() : "保存失败";
            mActivity.runOnUiThread(() -> Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show());
        }).start();
    }
}
