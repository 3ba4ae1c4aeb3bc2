package com.syvonix.lib.applet.api.media;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.view.MenuItem;

import com.syvonix.lib.applet.api.ApiHost;
import com.syvonix.lib.applet.api.BaseApi;
import com.syvonix.lib.applet.api.CallbackHandlerKt;
import com.syvonix.lib.applet.client.FinAppTrace;
import com.syvonix.lib.applet.util.extension.JsonChecker;
import com.syvonix.lib.applet.externallib.bottomsheet.BottomSheet;
import com.syvonix.lib.applet.externallib.bottomsheet.menu.BottomSheetMenuItem;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.main.FinAppDataSource;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.model.FileInfo;
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager;
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean;
import com.syvonix.lib.applet.modules.applet_scope.callback.AppletScopeRequestCallback;
import com.syvonix.lib.applet.modules.mediaviewer.MediaViewerActivity;
import com.syvonix.lib.applet.modules.mediaviewer.MediaViewerData;
import com.syvonix.lib.applet.modules.permission.PermissionKt;
import com.syvonix.lib.applet.page.PageView;
import com.syvonix.lib.applet.utils.FileUtil;
import com.syvonix.lib.applet.utils.MD5Utils;
import com.syvonix.uniplugins_mopsdk.R;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactApi extends BaseApi {

    /**
     * One retriever is reused for every chosen video. The single-thread executor keeps two videos
     * from being read through it at the same time.
     */
    private MediaMetadataRetriever metadataRetriever;
    private ContentResolver resolver;
    Activity activity;
    private ApiHost appletFiles;
    /**
     * Set by CameraPermissionGranted just before capture starts. Read back when the request-1020
     * result arrives.
     */
    FileInfo pendingFile;

    /**
     * Runs each handleChosenVideo call off the calling thread, one at a time in submission order.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    public ContactApi(
            Activity activity,
            ApiHost apiHost
    ) {
        super(activity);
        this.activity = activity;
        resolver = activity.getContentResolver();
        this.appletFiles = apiHost;
        this.metadataRetriever = new MediaMetadataRetriever();
    }

    @Override
    public String[] apis() {
        // The event names that invoke dispatches on; any other event falls through invoke without
        // a callback.
        return new String[]{
                "chooseVideo",
                "previewVideo",
                "saveVideoToPhotosAlbum"
        };
    }

    @Override
    public void invoke(
            final String event,
            final JSONObject param,
            final ICallback callback
    ) {

        FinAppTrace.d("VideoModule", "invoke event=" + event + " param=" + param);

        if ("chooseVideo".equals(event)) {
            chooseVideo(event, param, callback);
        } else if ("previewVideo".equals(event)) {
            previewVideo(param, callback);
        } else if ("saveVideoToPhotosAlbum".equals(event)) {
            // Saving needs the scope.writePhotosAlbum scope first. If no scope bean is found, the
            // call ends with invalidScope. Otherwise the user's allow or deny decides between
            // saving and authDeny.
            String appId = FinAppDataSource.INSTANCE.getAppId();
            final AppletScopeManager appletScopeManager = new AppletScopeManager(getContext(), appId);
            AppletScopeBean appletScopeBean = AppletScopeBean.getBean(getContext(), "scope.writePhotosAlbum");
            if (appletScopeBean == null) {
                CallbackHandlerKt.invalidScope(callback, event);
            } else {
                appletScopeManager.requestScope(appletScopeBean, new AppletScopeRequestCallback() {
                    @Override
                    public void allow(boolean passed) {
                        if (passed) {
                            saveVideoToAlbum(event, param, callback);
                        } else {
                            CallbackHandlerKt.authDeny(callback, event);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onActivityResult(
            int requestCode,
            int resultCode,
            Intent data,
            ICallback callback
    ) {

        // A cancelled or failed result reports onCancel for both request codes before the intent
        // data is looked at.
        if (resultCode != Activity.RESULT_OK) {
            callback.onCancel();
            return;
        }

        // 1019: video picked from the album
        if (requestCode == 1019) {

            if (data == null) {
                callback.onFail();
                return;
            }

            // The picker's choice can arrive in ClipData or in getData, so both are handled. From
            // ClipData, the first non-null item is used.
            Uri uri;
            ClipData clipData = data.getClipData();
            if (clipData != null) {
                int count = clipData.getItemCount();
                if (count < 1) {
                    callback.onFail();
                    return;
                }
                ClipData.Item item = null;
                for (int i = 0; i < count; i++) {
                    item = clipData.getItemAt(i);
                    if (item != null) {
                        break;
                    }
                }
                if (item == null) {
                    callback.onFail();
                    return;
                }
                uri = item.getUri();
            } else {
                uri = data.getData();
            }

            // A file path is required as well as the Uri. handleChosenVideo names its temp files
            // from the path, and below Q it copies from that path.
            String path = FileUtil.getPath(activity, uri);
            if (uri == null || TextUtils.isEmpty(path)) {
                callback.onFail();
                return;
            }

            final FileInfo result = new FileInfo(uri, path);
            // The copy and frame extraction run on the executor. handleChosenVideo posts its
            // outcome back through HANDLER.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    handleChosenVideo(result, callback);
                }
            });


        // 1020: video recorded with the camera
        } else if (requestCode == 1020) {
            // pendingFile is null if no capture destination was prepared, so there is nothing to
            // read.
            if (pendingFile == null) {
                callback.onFail();
                return;
            }
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    handleChosenVideo(pendingFile, callback);
                }
            });

        }

    }

    private void saveVideoToAlbum(String event, final JSONObject param, final ICallback callback) {
        PermissionKt.checkPermissions(
                activity,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new Function0<Unit>() {
                    @Override
                    public Unit invoke() {
                        if (param == null || JsonChecker.isInvalid(param)) {
                            callback.onFail();
                            return null;
                        }

                        String filePath = param.optString("filePath");
                        if (TextUtils.isEmpty(filePath)) {
                            callback.onFail();
                            return null;
                        }
                        if (!filePath.startsWith("finfile://")) {
                            callback.onFail();
                            return null;
                        }
                        File localFile = appletFiles.getAppConfig().getLocalFile(activity, filePath);
                        if (!localFile.exists()) {
                            callback.onFail();
                            return null;
                        }
                        String mimeType = FileUtil.getMimeType(activity, Uri.fromFile(localFile));
                        if (!TextUtils.isEmpty(mimeType) && mimeType.startsWith("video/")) {
                            // The copy lands in the public Downloads directory, created if
                            // missing. Its name is the current millisecond time followed by
                            // FileUtil.getSuffix of the original path. The result of
                            // saveToPublicDirectory decides between success and failure.
                            File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                            if (!folder.exists()) {
                                folder.mkdirs();
                            }
                            String newFileName = System.currentTimeMillis() + FileUtil.getSuffix(filePath);
                            boolean result = FileUtil.saveToPublicDirectory(
                                    activity,
                                    localFile,
                                    folder,
                                    newFileName,
                                    mimeType
                            );
                            if (result) {
                                callback.onSuccess(null);
                            } else {
                                callback.onFail();
                            }
                        } else {
                            callback.onFail();
                        }
                        return null;
                    }
                },
                null,
                new Function1<String[], Unit>() {
                    @Override
                    public Unit invoke(String[] noAuthorizePermissions) {
                        CallbackHandlerKt.unauthorized(callback, event, noAuthorizePermissions);
                        return null;
                    }
                },
                new Function0<Unit>() {
                    @Override
                    public Unit invoke() {
                        CallbackHandlerKt.disableAuthorized(callback, event);
                        return null;
                    }
                });
    }

    /**
     * Shows a loading indicator on the current page, then reads the video's metadata and copies
     * the file into the applet temp directory. It saves a quarter-size PNG thumbnail of a
     * representative frame and posts a result. The result holds tempFilePath, coverImagePath,
     * duration, size, width and height. Any exception along the way becomes onFail. Both outcomes
     * also hide the page overlay on the HANDLER thread.
     */
    private void handleChosenVideo(FileInfo fileInfo, final ICallback callback) {
        final Uri uri = fileInfo.getUri();
        final String path = fileInfo.getPath();
        if (uri == null || TextUtils.isEmpty(path)) {
            callback.onFail();
            return;
        }

        // Assumes the hosting activity is a FinAppHomeActivity; the page can still be null, which
        // every use below checks.
        final PageView page = ((FinAppHomeActivity) activity).getCurrentPage();
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                JsonObject option = new JsonObject();
                // The title text is the loading label shown while the video is processed.
                option.addProperty("title", "加载中");
                option.addProperty("image", "loading");
                if (page != null) {
                    page.applyPageVisibility(true, option.toString());
                }
            }
        });

        try {
            metadataRetriever.setDataSource(activity, uri);

            // Hashing "chooseVideo_" plus the source path means the same source always maps to the
            // same tmp video and thumbnail names.
            String hash = MD5Utils.md5("chooseVideo_" + path);
            String tmpVideoName = "tmp_" + hash + FileUtil.getSuffix(path);
            String tmpDir = appletFiles.getAppConfig().getMiniAppTempPath(activity);
            File tmpVideoFile = new File(tmpDir, tmpVideoName);
            String tempFilePath;
            boolean videoCopyResult;
            // From Q on, the copy reads through the ContentResolver stream for the Uri. Earlier
            // versions copy straight from the file path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                videoCopyResult = FileUtil.copyStream(
                        resolver.openInputStream(uri),
                        tmpVideoFile.getAbsolutePath());
            } else {
                videoCopyResult = FileUtil.copyFile(
                        path,
                        tmpVideoFile.getAbsolutePath());
            }
            if (videoCopyResult) {
                tempFilePath = "finfile://" + tmpVideoName;
            } else {
                tempFilePath = "file:" + path;
            }

            // A negative time lets the retriever return any frame it treats as representative.
            // width and height are that frame's full size.
            Bitmap frameAtTime = metadataRetriever.getFrameAtTime(-1);
            int width = frameAtTime.getWidth();
            int height = frameAtTime.getHeight();
            // Each side is divided by 4 with integer division, so a 1920x1080 frame gives a
            // 480x270 thumbnail.
            Bitmap thumbnail = Bitmap.createScaledBitmap(frameAtTime, width / 4, height / 4, false);
            String thumbnailFileName = "tmp_" + hash + ".png";
            File imageFile = new File(tmpDir, thumbnailFileName);
            // PNG is lossless, so the quality argument of 50 has no effect on the output.
            FileUtil.saveBitmap(
                    imageFile,
                    thumbnail,
                    Bitmap.CompressFormat.PNG,
                    50);
            String coverImagePath = "finfile://" + thumbnailFileName;

            JSONObject result = new JSONObject();
            result.put("tempFilePath", tempFilePath);
            result.put("coverImagePath", coverImagePath);
            // The duration metadata is in milliseconds. A missing value makes parseInt throw,
            // which lands in the catch below and reports onFail.
            result.put("duration", Integer.parseInt(metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
            result.put("size", FileUtil.getFileSize(tmpVideoFile.getAbsolutePath()));
            result.put("width", width);
            result.put("height", height);
            HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(result);
                    if (page != null) {
                        page.hideCurrentPageContent();
                    }
                }
            });
        } catch (Exception e) {
            FinAppTrace.e("VideoModule", "chooseVideo assemble result exception!");
            HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    callback.onFail();
                    if (page != null) {
                        page.hideCurrentPageContent();
                    }
                }
            });
        }

    }

    /**
     * Needs a non-empty sourceType array; otherwise the call fails at once. The sheet's choice is
     * handled later by VideoSourceListener, which carries this call's event, param and callback.
     */
    private void chooseVideo(String event, JSONObject param, ICallback result) {

        if (param == null || JsonChecker.isInvalid(param)) {
            result.onFail();
            return;
        }

        JSONArray sourceTypeArray = param.optJSONArray("sourceType");
        if (sourceTypeArray == null) {
            result.onFail();
            return;
        }
        int size = sourceTypeArray.length();
        if (size < 1) {
            result.onFail();
            return;
        }

        List<MenuItem> items = new ArrayList<MenuItem>();
        // Item ids are positions in sourceType, and unknown entries are skipped but still use up
        // their index. For ["album","camera"], album gets id 0, camera gets 1 and cancel gets 2.
        // If no entry is recognised, only cancel is shown.
        for (int i = 0; i < size; i++) {
            String sourceType = sourceTypeArray.optString(i);
            if ("album".equals(sourceType)) {
                items.add(new BottomSheetMenuItem(getContext(), i, activity.getString(R.string.fin_applet_album), null));
            } else if ("camera".equals(sourceType)) {
                items.add(new BottomSheetMenuItem(getContext(), i, activity.getString(R.string.fin_applet_camera), null));
            }
        }
        items.add(new BottomSheetMenuItem(getContext(), size, activity.getString(R.string.fin_applet_cancel), null));

        new BottomSheet.Builder(getContext())
                .setMenuItems(items)
                .setListener(new VideoSourceListener(this, result, event, param))
                .show();
    }

    private void previewVideo(JSONObject param, ICallback result) {

        if (param == null || JsonChecker.isInvalid(param)) {
            result.onFail();
            return;
        }

        String urls = param.optString("url", "");
        if (TextUtils.isEmpty(urls)) {
            FinAppTrace.w("VideoModule", "urls is null");
            result.onFail();
            return;
        }

        boolean autoPlay = param.optBoolean("autoplay", false);

        if (urls.startsWith("finfile://")) {
            if (urls.startsWith("finfile://usr/")) {
                urls = appletFiles.getAppConfig().getUserDataFileAbsolutePath(activity, urls);
            } else if (urls.startsWith("finfile://")) {
                urls = appletFiles.getAppConfig().getFinFileAbsolutePath(activity, urls);
            }

            File f = new File(urls);

            if (!f.exists()) {
                FinAppTrace.d("VideoModule", "The url(" + urls + ") is not exists.");
                result.onFail();
                return;
            }
        }

        ArrayList<MediaViewerData> list = new ArrayList<>();
        // A one-item list opened at index 0, with the applet store path passed along.
        list.add(new MediaViewerData(2, urls));
        MediaViewerActivity.Companion.start(activity, list, 0, null, appletFiles.getAppConfig().getMiniAppStorePath(activity));
        // Success is reported as soon as the viewer is started, not when playback ends.
        result.onSuccess(null);

    }

}
