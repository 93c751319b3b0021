/*
 * Avatar crop screen. onCreate binds to the core service and decodes the source uri into
 * mClipBitmap through clip. The OK button runs UploadTask, which writes that bitmap as a JPEG into
 * the cache dir, passes the path to the service and, in onPostExecute, returns the url and
 * finishes. The service binder arrives asynchronously through MyServiceConnection, so an OK press
 * before it connects yields an empty url. Cancel returns RESULT_CANCELED with no data.
 */
package com.renlelia.qixin.imageedit;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.renlelia.qixin.JeActivity;
import com.renlelia.qixin.R;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.ui.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * 裁剪头像：把 extra "image_source"（图片 uri）取中间的正方形缩到 AVATAR_SIZE，确认后经
 * IVcardManager.upLoadAvatar 上传，结果 Intent 的 "image_url" 是上传后的地址（失败时为空）。
 */
public class ClipImageViewActivity extends JeActivity {
    private static final String TAG = ClipImageViewActivity.class.getSimpleName();

    /**
     * Width and height in pixels of the square bitmap that is uploaded.
     */
    private static final int AVATAR_SIZE = 480;
    /** Longest side the source is decoded to before cropping. */
    private static final int MAX_DECODE_SIZE = 1280;

    /**
     * An explicit component intent, built once and shared by every instance, so the bind names the
     * core service by package and class.
     */
    private static final Intent CORE_SERVICE_INTENT = new Intent();

    static {
        CORE_SERVICE_INTENT.setComponent(new ComponentName("com.gdunicom.woqi", "com.renlelia.qixin.CoreService"));
    }

    private final ServiceConnection mServConn = new MyServiceConnection();
    /**
     * Set and cleared on the main thread by MyServiceConnection and read by UploadTask on its
     * worker thread; it is null until the bind connects.
     */
    private ICoreService mCoreService;
    /**
     * Records whether bindService succeeded; onDestroy unbinds only in that case.
     */
    private boolean mBinded = false;

    private String mImageSource;
    private int mUploadTime;
    private Bitmap mClipBitmap;

    private ImageView mClipImage;
    private Button mOkBtn;
    private Button mCancelBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clip_image);

        mImageSource = getIntent().getStringExtra("image_source");
        mUploadTime = getIntent().getIntExtra("upload_time", 0);
        JeLog.d(TAG, "image_source: " + mImageSource + ", upload_time: " + mUploadTime);

        // BIND_ADJUST_WITH_ACTIVITY ties the service process's importance to this activity's
        // visibility.
        mBinded = bindService(CORE_SERVICE_INTENT, mServConn, BIND_ADJUST_WITH_ACTIVITY);

        initActionBar();
        initViews();
        setListeners();
    }

    @Override
    protected void initActionBar() {
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(R.string.change_avatar);
        }
    }

    @Override
    protected void initViews() {
        mClipImage = getViewById(R.id.clip_image);
        mOkBtn = getViewById(R.id.btn_ok);
        mCancelBtn = getViewById(R.id.btn_cancel);

        // The clip is made synchronously on the main thread during creation; a missing extra or an
        // unreadable image leaves mClipBitmap null.
        mClipBitmap = TextUtils.isEmpty(mImageSource) ? null : clip(Uri.parse(mImageSource));
        if (mClipBitmap != null) {
            mClipImage.setImageBitmap(mClipBitmap);
        } else {
            Toast.makeText(this, R.string.image_error, android.widget.Toast.LENGTH_SHORT).show();
            // With no clip the OK button stays disabled, so no upload can be started.
            mOkBtn.setEnabled(false);
        }
    }

    @Override
    protected void setListeners() {
        mOkBtn.setOnClickListener(this);
        mCancelBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_ok:
                // Disabled before the task starts so a second tap cannot start a second upload;
                // the activity finishes when the task completes.
                mOkBtn.setEnabled(false);
                new UploadTask().execute();
                break;
            case R.id.btn_cancel:
                setResult(RESULT_CANCELED);
                finish();
                break;
            default:
                break;
        }
    }

    /** The centre square of the image, scaled to AVATAR_SIZE; null if it cannot be read. */
    private Bitmap clip(Uri uri) {
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // The first pass reads only the dimensions. The second, real decode therefore needs a
            // fresh stream.
            opts.inJustDecodeBounds = true;
            InputStream in = getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            BitmapFactory.decodeStream(in, null, opts);
            in.close();
            int sample = 1;
            // Doubles the sample size while halving once more still leaves a side of at least
            // MAX_DECODE_SIZE. For 4000x3000, sample 1 gives 2000 and 1500, both at least 1280, so
            // the sample becomes 2. Then 1000 and 750 stop the loop, and the decode comes out
            // about 2000x1500. When the bounds decode fails, the sizes are -1, which divide to 0,
            // so the sample stays 1.
            while (opts.outWidth / (sample * 2) >= MAX_DECODE_SIZE || opts.outHeight / (sample * 2) >= MAX_DECODE_SIZE) {
                sample *= 2;
            }
            // New options, so inJustDecodeBounds is off for the real decode.
            opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            in = getContentResolver().openInputStream(uri);
            Bitmap src = BitmapFactory.decodeStream(in, null, opts);
            in.close();
            if (src == null) {
                return null;
            }
            int side = Math.min(src.getWidth(), src.getHeight());
            // Crops the centred square: for 2000x1500 the side is 1500, starting at x 250 and y 0.
            // The square is then scaled to AVATAR_SIZE, so images smaller than that are enlarged.
            Bitmap square = Bitmap.createBitmap(src, (src.getWidth() - side) / 2, (src.getHeight() - side) / 2, side, side);
            return Bitmap.createScaledBitmap(square, AVATAR_SIZE, AVATAR_SIZE, true);
        } catch (Exception e) {
            JeLog.e(TAG, "clip failed: " + e.getMessage());
            return null;
        }
    }

    /** Saves the clip and uploads it; the result is the avatar's url or "". */
    private class UploadTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            // An unconnected service or a missing clip gives an empty url rather than an error.
            if (mCoreService == null || mClipBitmap == null) {
                return "";
            }
            try {
                File file = new File(getCacheDir(), "avatar_clip_" + System.currentTimeMillis() + ".jpg");
                FileOutputStream out = new FileOutputStream(file);
                mClipBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.close();
                // The remote call runs on this worker thread; a null answer is turned into an
                // empty string.
                String url = mCoreService.getVcardManager().upLoadAvatar(file.getAbsolutePath());
                return url == null ? "" : url;
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (Exception e) {
                JeLog.e(TAG, "upload failed: " + e.getMessage());
            }
            return "";
        }

        @Override
        protected void onPostExecute(String url) {
            // Success and failure both return RESULT_OK; the caller tells them apart by whether
            // image_url is empty.
            Intent data = new Intent();
            data.putExtra("image_url", url);
            setResult(RESULT_OK, data);
            finish();
        }
    }

    private final class MyServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mCoreService = ICoreService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mCoreService = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mBinded is cleared after unbinding so a repeated call does not unbind twice.
        if (mBinded) {
            unbindService(mServConn);
            mBinded = false;
        }
    }
}
