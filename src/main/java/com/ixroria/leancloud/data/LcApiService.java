/*
 * Calls the LeanCloud cloud function queryVideoTags for a list of video file ids, then turns the
 * reply into VideoTagInfo rows, stores them through DBManager and passes the list to a listener.
 * The reply map is keyed by file id. parseJSON reads each value with Gson and copies the key into
 * its bean. All callers share one instance from getInstance.
 */
package com.ixroria.leancloud.data;

import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUtils;
import com.avos.avoscloud.FunctionCallback;
import com.google.gson.Gson;
import com.ixroria.data.DBManager;
import com.ixroria.data.dao.VideoTagInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * LeanCloud API Service
 */
public class LcApiService {

    private String TAG = LcApiService.class.getSimpleName();

    public static LcApiService sInstance;

    /**
     * Creates the shared instance on the first call and returns that same object on every later
     * call.
     */
    public static LcApiService getInstance() {
        if (sInstance == null) {
            sInstance = new LcApiService();
        }
        return sInstance;
    }

    public void queryVideoTags(final ArrayList<String> fileIds, final CallBackListener listener) {
        Map<String, Object> params = new HashMap<>();
        params.put("videoFileIds", fileIds);
        // The callback can run after this method returns. The listener is called only on the
        // non-empty success path.
        AVCloud.callFunctionInBackground("queryVideoTags", params, new FunctionCallback() {
            @Override
            public void done(Object object, AVException avException) {
                if (avException == null) {
                    // The reply must be a Map. For example, {"f1":{...},"f2":{...}} yields two
                    // VideoTagInfo objects with file ids f1 and f2.
                    if (!((Map) object).isEmpty()) {
                        String result = AVUtils.jsonStringFromObjectWithNull(object);
                        List<VideoTagInfo> videoTagInfos = parseJSON(result, VideoTagInfo.class);
                        DBManager.getInstance().insertOrReplaceVideoTagInfos(videoTagInfos);
                        listener.responseBack(videoTagInfos);
                    } else {
                        //insert videoTagInfo with null
                        if (fileIds != null && fileIds.size() > 0) {
                            // Only the first id gets a row, holding nothing but its file id. Any
                            // further ids in the list are not stored.
                            String fileId = fileIds.get(0);
                            VideoTagInfo videoTagInfo = new VideoTagInfo();
                            videoTagInfo.setFileId(fileId);
                            DBManager.getInstance().insertOrReplaceVideoTagInfo(videoTagInfo);
                        }
                    }
                } else {
                    avException.printStackTrace();
                }
            }
        });
    }

    private List<VideoTagInfo> parseJSON(String strResult, Class<VideoTagInfo> clazz) {
        List<VideoTagInfo> beans = null;
        try {
            JSONObject jsonObject = new JSONObject(strResult);
            beans = new ArrayList<VideoTagInfo>();
            Gson gson = new Gson();
            for (Iterator iterator = jsonObject.keys(); iterator.hasNext(); ) {
                String fileId = iterator.next().toString();
                // Each value is an object. On Android's org.json, getString gives that object's
                // JSON text, which Gson maps onto the class. When the text is not valid JSON this
                // method returns null, and the caller passes that null on unchanged.
                String childStrResult = jsonObject.getString(fileId);
                VideoTagInfo bean = gson.fromJson(childStrResult, clazz);
                bean.setFileId(fileId);
                beans.add(bean);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            beans = null;
        }

        return beans;
    }

    public interface CallBackListener {
        void responseBack(Object obj);
    }
}
