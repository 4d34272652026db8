/*
 * Shows the photo attached to a pile and lets the user take, replace or clear it. show stores the
 * pile and project folder in static fields before starting the activity, so onCreate relies on
 * show having been called first. A capture writes the camera's full image to a temporary file in
 * the external cache. onActivityResult shrinks that file, moves it into the project folder under
 * the pile's name and attaches it to the pile, and setPic then decodes it at a size suited to the
 * image view.
 */
package quarorex.PET;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class TakePhotoActivity extends Activity
{
    private final static String TAG = "Quarorex";
    private static Pile mPile;
    private static File mProjectPath;
    /**
     * Temporary target of the pending capture, set by takeSnapshot and read when the camera
     * returns.
     */
    private File mCurrentImageFile;
    private ImageView mImageView;

    private static final int ACTION_TAKE_SNAPSHOT = 100;
    /**
     * Posts the delayed retries that setPic uses while the view has no size yet.
     */
    final Handler handler = new Handler();

    public static void show(Context context, Pile pile, File projectPath) {
        mPile = pile;
        mProjectPath = projectPath;
        Intent intent = new Intent(context, TakePhotoActivity.class);
        context.startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_take_photo);

        mImageView = findViewById(R.id.photo_image_view);

        setReplaceBtnHandler();
        setClearBtnHandler();

        // With no image yet the camera opens at once; otherwise the stored image is shown.
        if (!mPile.hasImage()) {
            takeSnapshot();
        } else {
            setPic();
        }
    }

    private void setReplaceBtnHandler() {
        ImageButton btn = findViewById(R.id.replace_image_btn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                takeSnapshot();
            }
        });
    }

    private void setClearBtnHandler() {
        ImageButton btn = findViewById(R.id.clear_btn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mPile.hasImage() && mPile.getImageFile().exists()){
                    try {
                        mPile.getImageFile().delete();
                    } catch (SecurityException e){
                        Log.e(TAG, "Could not delete image: " + e.getMessage(),e );
                    }
                };
                // The pile is detached and the view emptied even when the file was missing or
                // could not be deleted.
                mPile.setImageFile(null);
                mImageView.setImageBitmap(null);
            }
        });
    }

    private void takeSnapshot() {
        // Without a camera, or without an app that answers the capture intent, nothing happens.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            return;
        }
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (cameraIntent.resolveActivity(getPackageManager()) != null) {
            try {
                mCurrentImageFile = File.createTempFile("pile", Globals.JPEG_FILE_SUFFIX, getExternalCacheDir());
            } catch (IOException ex) {
                return;
            }
            // The camera app writes the full-size image to this content URI, passed as
            // EXTRA_OUTPUT; the authority is the package name plus ".fileprovider".
            Uri uri = FileProvider.getUriForFile(this,
                    getApplicationContext().getPackageName() + ".fileprovider", mCurrentImageFile);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            startActivityForResult(cameraIntent, ACTION_TAKE_SNAPSHOT);
        }
    }

    /**
     * Rewrites the file in place as a JPEG at quality 80 whose longer side is 1024 pixels, keeping
     * the aspect ratio. Images under 1024 pixels in both dimensions are left untouched, and I/O
     * errors are logged rather than thrown.
     */
    private static void downSize(File file){
        try {
            InputStream stream = new FileInputStream(file);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(stream, null, options);
            stream.close();

            int width = options.outWidth;
            int height = options.outHeight;

            final int MAX_WIDTH = 1024;
            final int MAX_HEIGHT = 1024;
            options = new BitmapFactory.Options();
            // A coarse integer sample factor is chosen first to save memory: 4000×3000 gives
            // max(3, 2) = 3, while an 800×600 image gives 0 and returns early.
            options.inSampleSize = Math.max(width/MAX_WIDTH, height/MAX_HEIGHT);
            if(options.inSampleSize == 0) return;

            stream = new FileInputStream(file);
            Bitmap bmp = BitmapFactory.decodeStream(stream, null, options);
            stream.close();

            Matrix mat = new Matrix();
            // A CENTER fit into a 1024×1024 box scales by the smaller of the two ratios, so a
            // decoded 2000×1500 bitmap becomes 1024×768.
            mat.setRectToRect(new RectF(0,0,bmp.getWidth(), bmp.getHeight()), new RectF(0,0,MAX_WIDTH, MAX_HEIGHT),
                    Matrix.ScaleToFit.CENTER);
            float[] values = new float[9];
            mat.getValues(values);
            bmp = Bitmap.createScaledBitmap(bmp, (int)(bmp.getWidth() * values[Matrix.MSCALE_X]),
                    (int)(bmp.getHeight() * values[Matrix.MSCALE_Y]), true);
            try {
                FileOutputStream fos = new FileOutputStream(file);
                bmp.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                fos.close();
            } catch (Exception e){
                Log.e(TAG, "Could not resize image: " + e.getMessage(),e );
            }
        } catch (IOException e){
            Log.e(TAG, "Could not resize image: " + e.getMessage(),e );
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (ACTION_TAKE_SNAPSHOT == requestCode && Activity.RESULT_OK == resultCode) {
            if (null == mCurrentImageFile) {
                return;
            }
            if (!mCurrentImageFile.exists()) {
                return;
            }

            // Shrinking comes before the move, so the file placed in the project folder is already
            // the downsized one.
            downSize(mCurrentImageFile);

            String outputDir = mProjectPath + File.separator;
            // The image takes the pile's file name with Globals.FILE_EXTENSION replaced by
            // Globals.JPEG_FILE_SUFFIX.
            String filename = mPile.getFileName().replace(Globals.FILE_EXTENSION, Globals.JPEG_FILE_SUFFIX);
            File destFile = new File(outputDir + filename);
            FileUtils.moveFile(mCurrentImageFile, destFile);

            mPile.setImageFile(destFile);
            setPic();
        }
    }

    private void setPic() {
        if (!mPile.hasImage()) return;
        // Get the dimensions of the View
        int targetW = mImageView.getWidth();
        int targetH = mImageView.getHeight();
        // Before layout the view reports zero size, so setPic retries every 250 ms until it has
        // one; this also keeps the divisions below from dividing by zero.
        if (targetH == 0 || targetW == 0) {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    setPic();
                }
            };
            handler.postDelayed(task, 250);
            return;
        }

        // Get the dimensions of the bitmap
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;

        String photoPath = mPile.getImageFile().getPath();
        BitmapFactory.decodeFile(photoPath, bmOptions);
        int photoW = bmOptions.outWidth;
        int photoH = bmOptions.outHeight;

        // Determine how much to scale down the image
        int scaleFactor = Math.min(photoW / targetW, photoH / targetH);

        // Decode the image file into a Bitmap sized to fill the View
        bmOptions.inJustDecodeBounds = false;
        // The smaller ratio keeps the decoded bitmap at least as large as the view in one
        // dimension. A 1024×768 photo in a 500×400 view gives min(2, 1) = 1, and a photo smaller
        // than the view gives 0, which BitmapFactory treats like 1.
        bmOptions.inSampleSize = scaleFactor;

        Bitmap bitmap = BitmapFactory.decodeFile(photoPath, bmOptions);
        mImageView.setImageBitmap(bitmap);
    }
}
