/*
 * Acts as a screenless bridge that takes a photo or picks one from the gallery, uploads it, and
 * hands the returned file address to the mini-program launcher. onCreate reads the openCamera and
 * openAlbum extras, checks the matching permission, and either launches the picker directly or
 * shows an explaining PermissionDialog. Confirming that dialog requests the permission, and
 * cancelling it closes the activity. Camera and gallery results both lead to processImage, which
 * reads the display name and Base64 content and calls uploadImage. The shared photoUri field
 * carries the camera target from launchCamera to onPictureTaken. Success, denial, cancellation and
 * errors end in finish().
 */
package com.renterio.inroadai.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.renterio.inroadai.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

import dialog.PermissionDialog;
import app.http.HttpClient;
import kotlin.Unit;
import kotlin.io.ByteStreamsKt;
import app.uniapp.UniMpLauncher;

public final class TransparentActivity extends AppCompatActivity {
    /**
     * Read once in onCreate and passed unchanged as the first argument of the upload call.
     */
    public String mImageType;

    /**
     * The two request codes must differ, because onRequestPermissionsResult uses them to tell a
     * camera answer from a storage answer.
     */
    public final int cameraRequestCode = 100;
    public final int storageRequestCode = 101;
    /**
     * Set in launchCamera before the capture starts and read back in onPictureTaken, because the
     * TakePicture result carries only a success flag and not the Uri.
     */
    public Uri photoUri;

    /**
     * Registered as a field initializer, so it runs during construction, before onCreate, as
     * AndroidX requires for launchers registered before the activity is started.
     */
    public final ActivityResultLauncher<Intent> pickImageLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onImagePicked);

    /**
     * TakePicture writes the image into the Uri given to launch and reports only whether that
     * succeeded.
     */
    public final ActivityResultLauncher<Uri> takePictureLauncher =
            registerForActivityResult(new ActivityResultContracts.TakePicture(), this::onPictureTaken);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transparent);
        
        // 从Intent中获取布尔值类型的数据
        boolean openCamera = getIntent().getBooleanExtra("openCamera", false);
        boolean openAlbum = getIntent().getBooleanExtra("openAlbum", false);

        // String.valueOf on a missing extra yields the text "null", not a null reference, so the
        // upload always receives a non-null type string.
        mImageType = String.valueOf(getIntent().getStringExtra("mImagetype"));

        // The camera wins if both extras are true. If neither is set, nothing is launched and the
        // activity stays open.
        if (openCamera) {
            if (hasCameraPermission()) {
                launchCamera();
            } else {
                showCameraPermissionDialog();
            }
        } else if (openAlbum) {
            if (hasStoragePermission()) {
                launchGallery();
            } else {
                showStoragePermissionDialog();
            }
        }
    }

    public final boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    public final boolean hasStoragePermission() {
        // On API 29 and above this returns true without any check, so the gallery opens without a
        // runtime storage request.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED;
    }

    public final void launchCamera() {
        // The file sits in the app-specific pictures directory. FileProvider turns it into a
        // content Uri the camera app can write to, and the authority must match the provider
        // declared for this package.
        File photoFile = createImageFile();
        // 使用应用包名 + ".fileprovider" 作为 authority
        photoUri = FileProvider.getUriForFile(this,
                getPackageName() + ".fileprovider",
                photoFile);

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        takePictureLauncher.launch(photoUri);
    }

    public final void launchGallery() {
        // ACTION_PICK over external image media; the chosen item's Uri comes back in the result
        // Intent's data and is handled in onImagePicked.
        Intent pickPhotoIntent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        pickImageLauncher.launch(pickPhotoIntent);
    }

    public final void showCameraPermissionDialog() {
        TransparentActivity activity  = this;
        // The first callback requests CAMERA under cameraRequestCode, so the user's answer arrives
        // in onRequestPermissionsResult. The second callback closes the activity.
        PermissionDialog dialog = new PermissionDialog(
                this,
                "允许访问相机",
                 "请授权使用相机功能，以完成图片的拍摄",

                () -> {
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, cameraRequestCode);
                    return Unit.INSTANCE;
                },
                () -> {
                activity.finish();  // 关闭当前 Activity
                return Unit.INSTANCE;
                }

        );
        dialog.show();
    }

    public final void showStoragePermissionDialog() {
        // On API 29 and above no read permission is requested and the gallery opens directly.
        // Older versions explain the need first and then request READ_EXTERNAL_STORAGE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            launchGallery();
        } else {
            TransparentActivity activity = this;
            PermissionDialog dialog = new PermissionDialog(
                    this,
                    "允许访问图片媒体文件",
                    "请授权访问图片媒体文件，以便获取图片用于设置用户头像或用于图识隐患，智能判票，自定义LOGO功能中上传，分析图片内容",

                    () -> {
                        // 介绍完成，继续申请权限
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, storageRequestCode);
                        return Unit.INSTANCE;
                    },
                    () -> {
                    activity.finish();  // 关闭当前 Activity
                    return Unit.INSTANCE;
                    }
            );
            dialog.show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == cameraRequestCode) {
            // Only one permission is requested per code, so index 0 is the answer. An empty array,
            // which happens when the request is interrupted, counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                launchCamera();
            } else {
                Toast.makeText(this, "需要相机权限才能使用此功能",
                        Toast.LENGTH_SHORT).show();
                finish();
            }
        } else if (requestCode == storageRequestCode) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                launchGallery();
            } else {
                Toast.makeText(this, "需要存储权限才能使用此功能",
                        Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    public final void onPictureTaken(Boolean success) {
        // A cancelled or failed capture closes the activity. A successful one uploads the file
        // that photoUri points to.
        if (success) {
            Uri uri = photoUri;
            if (uri != null) {
                processImage(uri);
            }
        } else {
            finish();
        }
    }

    public final void onImagePicked(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
            // A result Intent that is null or carries no data Uri yields null here, and then
            // nothing is processed.
            Uri imageUri = result.getData() != null ? result.getData().getData() : null;
            if (imageUri != null) {
                processImage(imageUri);
            }
        } else {
            finish();
        }
    }

    public final File createImageFile() {
        // 创建图片文件名
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss",
                Locale.getDefault()).format(new Date());
        // createTempFile puts generated characters between this prefix and ".jpg", so two captures
        // within the same second still get distinct files.
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        try {
            File image = File.createTempFile(
                    imageFileName,  /* prefix */
                    ".jpg",         /* suffix */
                    storageDir      /* directory */
            );
            return image;
        } catch (IOException e) {
            // 原样抛出，不声明受检异常
            throw sneakyThrow(e);
        }
    }

    public final String getFileName(Uri uri) {
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        String fileName;
        if (cursor != null && cursor.moveToFirst()) {
            // "_display_name" is the OpenableColumns display-name column; the value is read from
            // the first row of the query.
            fileName = cursor.getString(cursor.getColumnIndex("_display_name"));
            cursor.close();
        } else {
            // The cursor is closed on both branches. A null cursor or an empty result falls back
            // to a generated "image_<yyyyMMdd_HHmmss>.jpg" name.
            if (cursor != null) {
                cursor.close();
            }
            // 如果无法获取文件名，使用默认名称
            fileName = "image_" + new SimpleDateFormat("yyyyMMdd_HHmmss",
                    Locale.getDefault()).format(new Date()) + ".jpg";
        }
        return fileName;
    }

    // 统一处理图片：读取文件名和内容后上传
    public final void processImage(Uri imageUri) {
        // Any exception from the name lookup, the read or the start of the upload shows its
        // message in a toast and closes the activity.
        try {
            String fileName = getFileName(imageUri);
            String base64Image = encodeUriToBase64(imageUri);
            uploadImage(base64Image, fileName);
        } catch (Exception e) {
            Toast.makeText(this, "处理图片失败: " + e.getMessage(),
                    Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    public final String encodeUriToBase64(Uri uri) throws Exception {
        InputStream inputStream = getContentResolver().openInputStream(uri);
        if (inputStream != null) {
            // Reads the whole image into memory. NO_WRAP keeps the Base64 output on a single line
            // with no line breaks.
            byte[] bytes = ByteStreamsKt.readBytes(inputStream);
            inputStream.close();
            return Base64.encodeToString(bytes, Base64.NO_WRAP);
        }
        // Thrown when the resolver gives no stream, and reported by processImage.
        throw new Exception("无法打开图片");
    }

    public final void uploadImage(String base64Image, String fileName) {
        // The callbacks may run off the main thread, so all UI work and finish() are posted with
        // runOnUiThread.
        HttpClient.companion.getInstance().uploadBase64Image(
                mImageType,
                base64Image,
                fileName,
                new HttpClient.ResultCallback<String>() {
            @Override
            public void onSuccess(String obj) {
                    parseUploadResponse(obj);
                }

                @Override
                public void onFailure(String error) {
                    runOnUiThread(() -> showUploadError(error));
                }
                public void parseUploadResponse(String responseData) {
                    try {
                        // Parsing runs on the callback's thread. Text that is not a JSON object
                        // throws, and the catch sends the error to showParseError.
                        JSONObject root = new JSONObject(responseData);
                        // 对应 JSON 字段 "file_url"
                        String fileUrl = root.optString("file_url", "");
                        // 对应 JSON 字段 "message"
                        String message = root.optString("message", "上传成功");
                        // 在主线程中打开小程序并关闭当前页面
                        runOnUiThread(() -> {
                            // A missing "file_url" field becomes an empty string, which is still
                            // passed to openMiniProgram.
                            UniMpLauncher.companion.getInstance().openMiniProgram(fileUrl);
                            Log.d("上传成功文件地址：",fileUrl);
                            finish();
                        });
                    } catch (Exception e) {
                        runOnUiThread(() -> showParseError(e));
                    }
                }
            }
            );
    }
    /**
     * Runs on the UI thread, shows the parse error in a toast, and closes the activity.
     */
    final void showParseError(Exception e) {
        Toast.makeText(this, "解析数据失败: " + e.getMessage(),
                Toast.LENGTH_SHORT).show();
        finish();
    }
    /**
     * Runs on the UI thread, shows the error text from the upload callback, and closes the
     * activity.
     */
    final void showUploadError(String error) {
        Toast.makeText(this, "上传失败: " + error,
                Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * T is inferred as RuntimeException at the call site, so a checked IOException can be rethrown
     * without a throws clause. The RuntimeException return type only lets callers write "throw
     * sneakyThrow(e)", so the compiler knows that path ends; the method never returns normally.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
