/*
 * Lets the user pick one face photo for each of two sides, gg and mm, by camera or gallery, then
 * sends both to the server for a couple match and opens the result screen. Each picked image is
 * decoded and shown, and a FaceDetectThread checks it for a face away from the UI thread. The
 * thread reports back through detecrorFaceHandler, which runs the UI steps on the main thread: on
 * a find it writes the detected face bitmap back to the side's file, and on a miss it clears that
 * side's path. ggImgPath and mmImgPath are the shared state: the click handlers, onActivityResult,
 * the detection thread and CoupleMatchTask all read or set them, and the upload button only starts
 * a match when both are non-null. The static mediaPlayer and scan-line view are used by both the
 * activity and the static task.
 */
package com.galrebex.ctface;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.galrebex.api.GalrebexHttpApi;
import com.galrebex.common.Common;
import com.galrebex.dao.ConfigureDao;
import com.galrebex.util.ErrorMsg;
import com.galrebex.util.HistoryMsg;
import com.galrebex.util.ToastUtil;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

/**
 * 选择情侣匹配人脸图像
 */
public class CoupleSelectImgActivity extends BaseActivity {
    public static final String TAG = CoupleSelectImgActivity.class.getSimpleName();

    /**
     * Request codes for startActivityForResult and what values for the detection handler share one
     * range of integers. GG_SNAP_REQUEST and MM_SNAP_REQUEST also act as side markers: they are
     * passed as the FaceDetectThread type and as arg1 of STAR_FACE_DETECTOR, and gallery results
     * reuse them to pick the side.
     */
    private static final int GG_SNAP_REQUEST = 10003;
    private static final int MM_SNAP_REQUEST = 10004;
    private static final int GG_GALLERY_REQUEST = 10021;
    private static final int MM_GALLERY_REQUEST = 10031;
    private static final int STAR_FACE_DETECTOR = 10005;
    private static final int GGNOT_FACE_FOUND = 10007;
    private static final int MMNOT_FACE_FOUND = 10008;
    private static final int GG_FACE_FOUND = 10009;
    private static final int MM_FACE_FOUND = 10010;

    /**
     * Outcome codes that CoupleMatchTask hands to onTaskComplete.
     */
    private static final int SHOW_COUPLE_RESULT = 10002;
    private static final int NET_ERROR = 10001;
    /**
     * Static, so it outlives one activity instance: onCreate only creates a player when this is
     * null, and closeAnim releases it and sets it back to null so the next screen can create a
     * fresh one.
     */
    private static MediaPlayer mediaPlayer = null;
    /**
     * Key for the gg path in saved instance state. Callers also use it as the intent extra for a
     * preloaded image on either side; the "sex" extra picks the side.
     */
    public static final String GGIMGPATH = "ggImgPath";
    /**
     * Extra key that carries the server's record id to CoupleMatchActivity.
     */
    public static final String RECORDID = "recordId";

    private ImageView ggImg = null;
    private Button ggBtn = null;
    private String ggImgPath = null;
    private ImageView mmImg = null;
    private Button mmBtn = null;
    private String mmImgPath = null;

    /**
     * The ...Bitmap fields hold the face bitmaps produced by detection, and original... hold the
     * full decoded photos shown while detection runs. onDestroy recycles all four.
     */
    private Bitmap ggBitmap = null;
    private Bitmap originalGGImg = null;
    private Bitmap mmBitmap = null;
    private Bitmap originalMMImg = null;
    /**
     * Scratch bitmap for a gallery pick; it is recycled once the JPEG copy is written.
     */
    private Bitmap bitmap;

    private Button img_upload_btn;
    /**
     * Static so that the static CoupleMatchTask can show and animate it without going through an
     * activity reference.
     */
    private static ImageView anim_scan_btn;
    private TranslateAnimation animationUp;
    private TranslateAnimation animationDown;
    private CoupleMatchTask coupleMatchTask = null;
    private ImageView gg_nofindface = null;
    private ImageView mm_nofindface = null;
    /**
     * Created on the UI thread in onCreate, so the detection messages it receives are handled on
     * the main thread.
     */
    private detecrorFaceHandler handler;
    private ProgressDialog progressDialog;
    /**
     * Keeps the last bitmap decoded by getBitpMap, which also returns it.
     */
    private Bitmap sourceBitmap;

    /**
     * Wires both sides' image and button to the picture chooser, then loads any preloaded or saved
     * image and prepares the scan-line view and the scanning sound.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.coupleselectimg_activity);

        TextView titleTextView = (TextView) findViewById(R.id.title_name);
        titleTextView.setText(R.string.couple_title);

        View leftBtn = findViewById(R.id.btn_back);
        leftBtn.setVisibility(View.VISIBLE);

        gg_nofindface = (ImageView) findViewById(R.id.gg_nofindface);
        mm_nofindface = (ImageView) findViewById(R.id.mm_nofindface);

        ggImg = (ImageView) findViewById(R.id.couple_select_img_gg_img);
        ggImg.setOnClickListener(ggClickListener);
        mmImg = (ImageView) findViewById(R.id.couple_select_img_mm_img);
        mmImg.setOnClickListener(mmClickListener);
        ggBtn = (Button) findViewById(R.id.couple_select_img_gg_btn);
        ggBtn.setOnClickListener(ggClickListener);
        mmBtn = (Button) findViewById(R.id.couple_select_img_mm_btn);
        mmBtn.setOnClickListener(mmClickListener);

        img_upload_btn = (Button) findViewById(R.id.couple_select_img_upload_btn);
        img_upload_btn.setOnClickListener(uploadClickListener);

        // A preloaded image fills one side only: "sex" 0 selects gg, and any other value, or a
        // missing key that reads as 0 only for gg, selects mm. Both sides read the path under
        // GGIMGPATH.
        Bundle myExtras = getIntent().getExtras();
        if (myExtras != null) {
            int sex = myExtras.getInt("sex");
            if (sex == 0) {
                ggImgPath = myExtras.getString(GGIMGPATH);
                Bitmap ggFaceImg = BitmapFactory.decodeFile(ggImgPath);
                ggImg.setVisibility(View.VISIBLE);
                ggImg.setImageBitmap(ggFaceImg);
                ggImg.postInvalidate();
            }// 本地图片 男生
            else {
                mmImgPath = myExtras.getString(GGIMGPATH);
                Bitmap mmFaceImg = BitmapFactory.decodeFile(mmImgPath);
                mmImg.setVisibility(View.VISIBLE);
                mmImg.setImageBitmap(mmFaceImg);
                mmImg.postInvalidate();
            }// 本地图片 女生
        }

        // This runs after the extras are read, so on recreation the saved paths take over. Each
        // side is redrawn only when its saved path is non-empty.
        if (savedInstanceState != null) {
            ggImgPath = savedInstanceState.getString(GGIMGPATH);
            if (ggImgPath != null && !"".equals(ggImgPath)) {
                originalGGImg = BitmapFactory.decodeFile(ggImgPath);
                ggImg.setImageBitmap(originalGGImg);
                ggImg.setVisibility(View.VISIBLE);
            }

            mmImgPath = savedInstanceState.getString("mmImgPath");
            if (mmImgPath != null && !"".equals(mmImgPath)) {
                originalMMImg = BitmapFactory.decodeFile(mmImgPath);
                mmImg.setImageBitmap(originalMMImg);
                mmImg.setVisibility(View.VISIBLE);
            }
        }

        anim_scan_btn = (ImageView) findViewById(R.id.anim_scan_btn);
        anim_scan_btn.setBackgroundResource(R.drawable.scan_line_anim);

        // The sound is only created when the music setting is on (true by default). When it is
        // off, mediaPlayer stays null and each later use is skipped.
        boolean musicsetting = getSharedPreferences("musicCheack",
                MODE_PRIVATE).getBoolean("music_setting", true);
        if (musicsetting) {
            if (mediaPlayer == null)
                mediaPlayer = MediaPlayer.create(this, R.raw.scanning);
        }

        handler = new detecrorFaceHandler(this);
    }

    /**
     * Only the two paths are saved. Bitmaps are decoded again from these files in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(GGIMGPATH, ggImgPath);
        outState.putString("mmImgPath", mmImgPath);
    }

    /**
     * Resumes the sound only if onPause paused it while playing. A player that was idle or
     * released stays silent.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (pause && mediaPlayer != null) {
            mediaPlayer.start();
            pause = false;
        }
    }

    /**
     * Set only by onPause and cleared only by onResume.
     */
    boolean pause = false;

    @Override
    public void onPause() {
        super.onPause();
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            pause = true;
        }
    }

    /**
     * Recycles every bitmap this screen decoded and drops the task reference and both paths.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mmBitmap != null) {
            mmBitmap.recycle();
            mmBitmap = null;
        }
        if (ggBitmap != null) {
            ggBitmap.recycle();
            ggBitmap = null;
        }
        if (originalGGImg != null) {
            originalGGImg.recycle();
            originalGGImg = null;
        }
        if (originalMMImg != null) {
            originalMMImg.recycle();
            originalMMImg = null;
        }
        if (coupleMatchTask != null) {
            coupleMatchTask = null;
        }
        ggImgPath = null;
        mmImgPath = null;
    }


    /**
     * Camera results find the path already set by the camera button, so they only compress, decode
     * and start detection. A cancelled shot clears that side's path and hides its image. A gallery
     * pick is first written to a new JPEG file, then follows the same steps. A cancelled gallery
     * pick changes nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passed to compressImage for every branch that gets an image.
        Display display = this.getWindowManager().getDefaultDisplay();
        if (GG_SNAP_REQUEST == requestCode && resultCode == RESULT_OK) {
            if (ggImgPath != null) {
                GalrebexApplication.mImageLoader.getImageManager()
                        .compressImage(ggImgPath, 90, display);
                originalGGImg = BitmapFactory.decodeFile(ggImgPath);
                FaceDetectThread ggFaceDetectThread = new FaceDetectThread(GG_SNAP_REQUEST);
                ggFaceDetectThread.start();
            }
        } else if (GG_SNAP_REQUEST == requestCode && resultCode != RESULT_OK) {
            ggImgPath = null;
            ggImg.setVisibility(View.GONE);
        } else if (MM_SNAP_REQUEST == requestCode && resultCode == RESULT_OK) {
            if (mmImgPath != null) {
                GalrebexApplication.mImageLoader.getImageManager()
                        .compressImage(mmImgPath, 90, display);
                originalMMImg = BitmapFactory.decodeFile(mmImgPath);
                FaceDetectThread mmFaceDetectThread = new FaceDetectThread(MM_SNAP_REQUEST);
                mmFaceDetectThread.start();
            }
        } else if (MM_SNAP_REQUEST == requestCode && resultCode != RESULT_OK) {
            mmImgPath = null;
            mmImg.setVisibility(View.GONE);
        } else if (resultCode == RESULT_OK && requestCode == GG_GALLERY_REQUEST) {
            if (data != null) {
                Uri imgUri = data.getData();
                // Null when the uri cannot be opened or decoded, and then the whole branch is
                // skipped.
                bitmap = getBitpMap(imgUri);
                String path = Common.getImagePath(this);
                File ggfile = new File(path);
                Uri saveUri = Uri.fromFile(ggfile);

                if (saveUri != null && bitmap != null) {
                    // 以 JPEG 格式保存所选图片
                    OutputStream outputStream = null;
                    try {
                        // Takes a full-size copy with filtering on, then compresses it as JPEG
                        // quality 85 into a newly generated path, so the file later uploaded is
                        // always a local JPEG.
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0,
                                bitmap.getWidth(),
                                bitmap.getHeight(), null, true);
                        outputStream = getContentResolver()
                                .openOutputStream(saveUri);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 85,
                                outputStream);
                        outputStream.close();
                        // The path is only taken after the write succeeds. On IOException the side
                        // keeps its previous path and only a toast is shown.
                        ggImgPath = path;
                        if (ggImgPath != null) {
                            GalrebexApplication.mImageLoader.getImageManager()
                                    .compressImage(ggImgPath, 90, display);
                            originalGGImg = BitmapFactory.decodeFile(ggImgPath);
                            // Uses GG_SNAP_REQUEST, not the gallery code, because the thread and
                            // handler use the snap codes to mean "gg side".
                            FaceDetectThread ggFaceDetectThread = new FaceDetectThread(GG_SNAP_REQUEST);
                            ggFaceDetectThread.start();
                        }
                        if (bitmap != null) {
                            bitmap.recycle();
                            bitmap = null;
                        }
                    } catch (IOException ex) {
                        Toast.makeText(this, R.string.dialog_error_label, Toast.LENGTH_SHORT).show();
                        return;
                    } finally {
                        if (outputStream != null) {
                            try {
                                outputStream.close();
                            } catch (IOException ex) {
                            }
                        }
                    }
                }
            }

        } else if (resultCode == RESULT_OK && requestCode == MM_GALLERY_REQUEST) {
            // Mirror of the gg gallery branch, writing into mmImgPath and detecting with
            // MM_SNAP_REQUEST.
            if (data != null) {
                Uri imgUri = data.getData();
                bitmap = getBitpMap(imgUri);
                String path = Common.getImagePath(this);
                File mmfile = new File(path);
                Uri saveUri = Uri.fromFile(mmfile);
                if (saveUri != null && bitmap != null) {
                    // 以 JPEG 格式保存所选图片
                    OutputStream outputStream = null;
                    try {
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0,
                                bitmap.getWidth(),
                                bitmap.getHeight(), null, true);
                        outputStream = getContentResolver()
                                .openOutputStream(saveUri);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 85,
                                outputStream);
                        outputStream.close();
                        mmImgPath = path;
                        if (mmImgPath != null) {
                            GalrebexApplication.mImageLoader.getImageManager()
                                    .compressImage(mmImgPath, 90, display);
                            originalMMImg = BitmapFactory.decodeFile(mmImgPath);
                            FaceDetectThread mmFaceDetectThread = new FaceDetectThread(MM_SNAP_REQUEST);
                            mmFaceDetectThread.start();
                        }
                        if (bitmap != null) {
                            bitmap.recycle();
                            bitmap = null;
                        }
                    } catch (IOException ex) {
                        Toast.makeText(this, R.string.dialog_error_label, Toast.LENGTH_SHORT).show();
                        return;
                    } finally {
                        if (outputStream != null) {
                            try {
                                outputStream.close();
                            } catch (IOException ex) {
                            }
                        }
                    }
                }
            }
        }
    }


    //匹配完成的处理
    private void onTaskComplete(int result, HistoryMsg historyMsg) {
        // Called from CoupleMatchTask.onPostExecute on the main thread. Both outcomes stop the
        // sound and the scan line first.
        switch (result) {
            case SHOW_COUPLE_RESULT:
                closeAnim();
                ErrorMsg errorMsg = historyMsg.msg;
                // Code 0 means the server made a match. The result screen gets the record id, and
                // this screen finishes, so Back does not return here. Any other code shows the
                // server's message and allows another upload.
                if (errorMsg.code == 0) {
                    Intent intent = new Intent();
                    intent.putExtra(RECORDID, historyMsg.history.getRecordId());
                    intent.setClass(this, com.galrebex.ctface.CoupleMatchActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    img_upload_btn.setEnabled(true);
                    Toast.makeText(this, errorMsg.msg, Toast.LENGTH_LONG)
                            .show();
                }
                break;

            // The upload button, disabled while the match ran, takes the user's retry again.
            case NET_ERROR:
                closeAnim();
                Toast.makeText(this, R.string.net_error, Toast.LENGTH_SHORT).show();
                img_upload_btn.setBackgroundResource(R.drawable.btn_couple_upload_img);
                img_upload_btn.setEnabled(true);
                Toast.makeText(this, R.string.net_error, Toast.LENGTH_LONG).show();
                break;

            default:
                break;
        }
    }

    /**
     * Loops the scan line over the gg image and a bit further: each animation's end listener
     * starts the other, so it runs until closeAnim clears it. Example: with top 100 and bottom
     * 400, length is 350 px, so the line slides down 350 px and back, 1000 ms each way, speeding
     * up on each leg.
     */
    private void startFaceDetector(ImageView anim_scan_btn) {
        int length = ggImg.getBottom() - ggImg.getTop() + 50;
        animationUp = new TranslateAnimation(0, 0, 0, length);
        animationUp.setDuration(1000);
        animationUp.setInterpolator(new AccelerateInterpolator());

        animationDown = new TranslateAnimation(0, 0, length, 0);
        animationDown.setDuration(1000);
        animationDown.setInterpolator(new AccelerateInterpolator());

        anim_scan_btn.startAnimation(animationUp);
        animationDown.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                anim_scan_btn.startAnimation(animationUp);
            }
        });

        animationUp.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                anim_scan_btn.startAnimation(animationDown);
            }
        });
    }

    /**
     * Releases the static player and sets it to null, so the sound cannot resume on this instance.
     * It also hides the scan line. Called on every exit path and when a match finishes.
     */
    private void closeAnim() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        anim_scan_btn.clearAnimation();
        anim_scan_btn.setVisibility(View.GONE);
    }

    /**
     * Modal and not cancellable, so the user waits for the detection message that dismisses it.
     */
    private void showDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("正在检测人脸");
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Dismisses and drops the dialog only when it is showing.
     */
    private void dismissDialog() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Shows the full decoded photo while detection runs. The face bitmap replaces it if a face is
     * found.
     */
    private void initFace(int requestCode) {
        if (requestCode == GG_SNAP_REQUEST) {
            ggImg.invalidate();
            ggImg.setVisibility(View.VISIBLE);
            ggImg.setImageBitmap(originalGGImg);
        } else if (requestCode == MM_SNAP_REQUEST) {
            mmImg.invalidate();
            mmImg.setImageBitmap(originalMMImg);
            mmImg.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clearing the path makes the upload button refuse until a new picture is taken. Only one "no
     * face" marker is shown at a time, so the other side's marker is hidden.
     */
    private void noGGFaceFound() {
        ggImgPath = null;
        gg_nofindface.setVisibility(View.VISIBLE);
        mm_nofindface.setVisibility(View.GONE);
    }

    private void noMMFaceFound() {
        mmImgPath = null;
        mm_nofindface.setVisibility(View.VISIBLE);
        gg_nofindface.setVisibility(View.GONE);
    }

    /**
     * The path comes from the message and is the one the thread searched. Writing the detected
     * bitmap over that file at quality 90 means the upload sends the detected face, not the
     * original photo.
     */
    private void ggFaceFound(String path) {
        if (ggBitmap != null) {
            ggImgPath = path;
            Common.writeFile(ggImgPath, ggBitmap, 90);
            ggImg.setImageBitmap(ggBitmap);
            gg_nofindface.setVisibility(View.GONE);
        }
    }

    private void mmFaceFound(String path) {
        if (mmBitmap != null) {
            mmImgPath = path;
            Common.writeFile(mmImgPath, mmBitmap, 90);
            mmImg.setImageBitmap(mmBitmap);
            mm_nofindface.setVisibility(View.GONE);
        }
    }

    /**
     * Finishes with the back transition animations.
     */
    private void close() {
        finish();
        overridePendingTransition(R.anim.avtivity_jumpin_back_anim, R.anim.avtivity_jumpout_back_anim);
    }

    /**
     * Stops the sound and scan line before the base class goes back.
     */
    @Override
    public void btnClickReturnBeforeActivity(View v) {
        closeAnim();
        super.btnClickReturnBeforeActivity(v);
    }

    /**
     * Back stops the sound, then finishes with the back animation and consumes the key. Other keys
     * return false.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed = false;
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            closeAnim();
            close();
            consumed = true;
        }
        return consumed;
    }

    /**
     * Runs Common.findFace for one side off the UI thread and reports only through the handler.
     * The face bitmap is stored in the shared field before the found message is sent, so the UI
     * thread reads it only after detection has finished.
     */
    private class FaceDetectThread extends Thread {
        private int type;

        public FaceDetectThread(int type) {
            this.type = type;
        }

        @Override
        public void run() {
            super.run();
            // Sent before detection starts. arg1 carries the side, so the handler shows the dialog
            // and that side's original photo.
            Message msg = handler.obtainMessage(STAR_FACE_DETECTOR, type, 0);
            handler.sendMessage(msg);

            // Only the two snap codes run detection. Any other type only shows the dialog.
            if (type == GG_SNAP_REQUEST) {
                ggBitmap = Common.findFace(ggImgPath);
                if (ggBitmap != null) {
                    // Sends the path read at this moment, so the handler writes the face back to
                    // the file that was searched.
                    Message ggMsg = Message.obtain(handler, GG_FACE_FOUND, ggImgPath);
                    handler.sendMessage(ggMsg);
                } else {
                    handler.sendEmptyMessage(GGNOT_FACE_FOUND);
                }
            } else if (type == MM_SNAP_REQUEST) {
                mmBitmap = Common.findFace(mmImgPath);
                if (mmBitmap != null) {
                    Message mmMsg = Message.obtain(handler, MM_FACE_FOUND, mmImgPath);
                    handler.sendMessage(mmMsg);
                } else {
                    handler.sendEmptyMessage(MMNOT_FACE_FOUND);
                }
            }
        }
    }

    // 线程类
    static class CoupleMatchTask extends AsyncTask<Void, Void, Void> {
        /**
         * Strong reference kept only until onPostExecute, which delivers the result once and then
         * clears it.
         */
        private CoupleSelectImgActivity mActivity;
        private HistoryMsg historyMsg;
        private int result;

        public CoupleMatchTask(CoupleSelectImgActivity activity) {
            this.mActivity = activity;
        }

        /**
         * Runs on the main thread before the upload: shows the scan line, starts its sliding loop,
         * and restarts the sound from the beginning on loop.
         */
        @Override
        protected void onPreExecute() {
            anim_scan_btn.setVisibility(View.VISIBLE);
            mActivity.startFaceDetector(anim_scan_btn);
            if (mediaPlayer != null) {
                mediaPlayer.setLooping(true);
                mediaPlayer.seekTo(0);
                mediaPlayer.start();
            }
            // Relies on the background set in onCreate being an AnimationDrawable. The image
            // drawable is cleared so only the animated background frames show.
            AnimationDrawable animationDrawable = (AnimationDrawable) anim_scan_btn.getBackground();
            anim_scan_btn.setImageDrawable(null);
            animationDrawable.start();
        }

        /**
         * Both paths must be non-null, which the upload listener checks before starting this task.
         */
        @Override
        protected Void doInBackground(Void... params) {
            String version = ((GalrebexApplication) mActivity.getApplication()).getVersion();
            // File name is the text after the last '/': "/a/b/c.jpg" gives "c.jpg". With no '/',
            // lastIndexOf gives -1, so the whole path is used.
            String ggFileName = mActivity.ggImgPath.substring(mActivity.ggImgPath.lastIndexOf("/") + 1);
            String mmFileName = mActivity.mmImgPath.substring(mActivity.mmImgPath.lastIndexOf("/") + 1);
            String imsi = Common.getIMSIOrIMEI(mActivity);
            String nettype = Common.getNetType(mActivity);
            String telCom = Common.getTelCompany(mActivity);
            // On network type "wf" the carrier value is replaced by "wf" too.
            if (nettype.equals("wf")) {
                telCom = "wf";
            }

            ConfigureDao configureDao = new ConfigureDao();
            // Positional format arguments 1 to 7 map to ch, ve, img1, img2, imsi, tc and nt. The
            // channel comes from the stored "searchCh" configuration.
            String searchUrl = String.format("/search/couple_match/?ch=%1$s&pf=android&ve=%2$s&img1=%3$s&img2=%4$s&imsi=%5$s&tc=%6$s&nt=%7$s",
                    configureDao.fetchConfigure("searchCh").getValues(), version, ggFileName, mmFileName, imsi, telCom, nettype);
            GalrebexHttpApi galrebexHttpApi = new GalrebexHttpApi(mActivity, searchUrl, GalrebexHttpApi.UrlType.COMMON_URL);
            try {
                ArrayList<BasicNameValuePair> files = new ArrayList<BasicNameValuePair>();
                files.add(new BasicNameValuePair("pic1", mActivity.ggImgPath));
                files.add(new BasicNameValuePair("pic2", mActivity.mmImgPath));

                // The two local paths go out as form pairs pic1 and pic2. Any exception here,
                // including one from the request, becomes NET_ERROR.
                historyMsg = galrebexHttpApi.getCoupleMatch(mActivity, files,
                        mActivity.ggImgPath, mActivity.mmImgPath);
                result = SHOW_COUPLE_RESULT;
            } catch (Exception e) {
                result = NET_ERROR;
            }
            return null;
        }

        /**
         * The Void parameter named result is unused. The outcome code is the field this.result.
         */
        @Override
        protected void onPostExecute(Void result) {
            if (mActivity != null) {
                mActivity.onTaskComplete(this.result, historyMsg);
                mActivity = null;
            }
        }
    }

    View.OnClickListener ggClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A new path is generated on every tap. It becomes the side's path when the camera is
            // chosen; a gallery result gets a path of its own once it is saved.
            btnClickTakePicture(v, Common.getImagePath(CoupleSelectImgActivity.this), GG_SNAP_REQUEST);
        }
    };

    /**
     * Same as the gg listener, for the mm side.
     */
    View.OnClickListener mmClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            btnClickTakePicture(v, Common.getImagePath(CoupleSelectImgActivity.this), MM_SNAP_REQUEST);
        }
    };

    /**
     * Both sides need a path. A path is null until picked, and becomes null again after a
     * cancelled shot or a failed detection. The button is disabled while a match runs.
     */
    View.OnClickListener uploadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // gg is checked first, so when both sides are empty only the gg prompt appears.
            if (ggImgPath == null) {
                ToastUtil.showToast(CoupleSelectImgActivity.this,
                        R.string.couple_select_img_gg);
            } else if (mmImgPath == null) {
                ToastUtil.showToast(CoupleSelectImgActivity.this,
                        R.string.couple_select_img_mm);
            } else {
                // Disabled before the task starts so a second tap cannot start another match.
                // onTaskComplete enables it again on failure.
                img_upload_btn.setEnabled(false);
                coupleMatchTask = new CoupleMatchTask(CoupleSelectImgActivity.this);
                coupleMatchTask.execute();
            }
        }
    };

    /**
     * Shows a bottom popup with camera, gallery and cancel. requestCode must be GG_SNAP_REQUEST or
     * MM_SNAP_REQUEST. Any value other than GG_SNAP_REQUEST is treated as the mm side.
     */
    public void btnClickTakePicture(final View v, final String path, final int requestCode) {
        View contentView = LayoutInflater.from(this).inflate(R.layout.capture_pop, null);

        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        popupWindow.setContentView(contentView);
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(getResources().getDrawable(
                R.drawable.show_camera_popwindow_bg));
        popupWindow.setAnimationStyle(R.style.mypopwindow_anim_style);
        popupWindow.setOutsideTouchable(true);
        popupWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);

        Button camera = (Button) contentView.findViewById(R.id.camera);
        Button garrely = (Button) contentView.findViewById(R.id.garrely);
        Button cancle = (Button) contentView.findViewById(R.id.cancle_back);

        // The side's path is set before the camera starts so that onActivityResult can find the
        // file. A cancelled shot clears it again there.
        camera.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                popupWindow.dismiss();
                if (requestCode == GG_SNAP_REQUEST) {
                    ggImgPath = path;
                } else {
                    mmImgPath = path;
                }
                Common.takePicture(CoupleSelectImgActivity.this, requestCode, path);
            }
        });

        cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        // Gallery picks ignore the path argument and get their own file path after the pick. The
        // snap code is mapped to the matching gallery code.
        garrely.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                if (requestCode == GG_SNAP_REQUEST) {
                    startActivityForResult(intent, GG_GALLERY_REQUEST);
                } else
                    startActivityForResult(intent, MM_GALLERY_REQUEST);
            }
        });
    }

    /**
     * Decodes the uri in two passes: the first reads only the size, and the second decodes with a
     * sample size from computeSampleSize. It returns null when the descriptor cannot be opened.
     */
    @Override
    public Bitmap getBitpMap(Uri uri) {
        ParcelFileDescriptor parcelFD = null;
        try {
            parcelFD = getContentResolver()
                    .openFileDescriptor(uri, "r");
        } catch (IOException e) {
            return null;
        }
        FileDescriptor imgSource = parcelFD.getFileDescriptor();
        // With inJustDecodeBounds set, the first decode only fills outWidth and outHeight.
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inSampleSize = 1;
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFileDescriptor(imgSource, null, o);

        // Targets are the face image size dimensions, converted to pixels.
        o.inSampleSize = computeSampleSize(o,
                (int) getResources().getDimension(R.dimen.face_image_doublewidth),
                (int) getResources().getDimension(R.dimen.face_image_doubleheight));
        o.inJustDecodeBounds = false;
        o.inDither = false;
        o.inPreferredConfig = Bitmap.Config.ARGB_8888;
        sourceBitmap = BitmapFactory.decodeFileDescriptor(imgSource, null, o);
        try {
            parcelFD.close();
        } catch (IOException e) {
        }
        return sourceBitmap;
    }


    /**
     * 对于较大的图片需要压缩
     */
    static int computeSampleSize(BitmapFactory.Options options, int target, int screen) {
        // Picks an integer downscale so the image stays at or above the target size where it can.
        // Example: a 2000x1500 image with targets 600 and 800 gives candidates 3 and 1, so 3. The
        // width check passes because 2000/3 = 666 is at least 600. Height then falls to 500, which
        // is below 800, so it steps down to 2.
        int sampleSize = 1;
        int w = options.outWidth;
        int h = options.outHeight;
        int candidateW = w / target;
        int candidateH = h / screen;
        int candidate = Math.max(candidateW, candidateH);
        // Zero means the image is smaller than the target on both axes, so no downscale is
        // applied.
        if (candidate == 0) {
            return sampleSize;

        }
        // Each axis can step the factor down by one at most, and only while it is above 1, so the
        // result is never below 1.
        if (candidate > 1) {
            if ((w > target) && (w / candidate) < target) {
                candidate -= 1;
            }
        }
        if (candidate > 1) {
            if ((h > screen) && (h / candidate) < screen) {
                candidate -= 1;
            }
        }
        sampleSize = candidate;
        return sampleSize;
    }

    /**
     * Holds the activity through a WeakReference, so a queued message does not keep a finished
     * activity alive.
     */
    static class detecrorFaceHandler extends Handler {
        WeakReference<CoupleSelectImgActivity> mActivity;

        public detecrorFaceHandler(CoupleSelectImgActivity activity) {
            mActivity = new WeakReference<CoupleSelectImgActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            CoupleSelectImgActivity activity = mActivity.get();
            switch (msg.what) {
                // Every result message first dismisses the dialog opened by STAR_FACE_DETECTOR,
                // then updates the side named by its what code.
                case STAR_FACE_DETECTOR:
                    activity.showDialog();
                    activity.initFace(msg.arg1);
                    break;
                case GGNOT_FACE_FOUND:
                    activity.dismissDialog();
                    activity.noGGFaceFound();
                    break;
                case MMNOT_FACE_FOUND:
                    activity.dismissDialog();
                    activity.noMMFaceFound();
                    break;
                case GG_FACE_FOUND:
                    activity.dismissDialog();
                    activity.ggFaceFound((String) msg.obj);
                    break;
                case MM_FACE_FOUND:
                    activity.dismissDialog();
                    activity.mmFaceFound((String) msg.obj);
                    break;
                default:
                    break;
            }
        }
    }
}
