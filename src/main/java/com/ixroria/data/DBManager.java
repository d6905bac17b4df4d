/*
 * Wraps greenDAO access for the app's local cache: each method fetches a DAO from the session
 * returned by App.getDaoSession() and runs one insert, lookup or delete on it. Video tag rows come
 * either from chat tag messages or from ready-made entities. Conversation ids are checked for an
 * existing row before insert, and URL-to-file mappings are checked against the file system on
 * lookup. Upload records are saved by local path and file id, and the only state held here is the
 * lazily created shared instance.
 */
package com.ixroria.data;

import android.text.TextUtils;

import com.ixroria.App;
import com.ixroria.data.dao.ConversationInfo;
import com.ixroria.data.dao.ConversationInfoDao;
import com.ixroria.data.dao.UploadLocalVideo;
import com.ixroria.data.dao.VideoTagInfo;
import com.ixroria.data.dao.VideoTagInfoDao;
import com.ixroria.data.dao.VideoUrlMapping;
import com.ixroria.data.dao.VideoUrlMappingDao;
import com.ixroria.leancloud.entity.KTVideoTagMessage;
import com.ixroria.util.LogUtil;

import java.io.File;
import java.util.List;

public class DBManager {
    private static DBManager sInstance;

    private static String TAG = DBManager.class.getSimpleName();

    /**
     * Creates the instance on the first call and returns that same object afterwards; the manager
     * has no instance fields, so every caller ends up on the one DAO session behind App.
     */
    public static DBManager getInstance() {
        if (sInstance == null) {
            sInstance = new DBManager();
        }
        return sInstance;
    }


    /**
     * Copies the message fields into a new VideoTagInfo and writes it with insertOrReplace,
     * returning the row id greenDAO reports; the message title is stored in the taggedUserNames
     * field.
     */
    public long insertOrReplaceVideoTagInfo(KTVideoTagMessage videoTagMessage) {
        VideoTagInfoDao videoTagInfoDao = App.getDaoSession().getVideoTagInfoDao();
        VideoTagInfo videoTagInfo = new VideoTagInfo();
        videoTagInfo.setFileId(videoTagMessage.getFileId());
        videoTagInfo.setMediaId(videoTagMessage.getMediaId());
        videoTagInfo.setTaggedAudio(videoTagMessage.getTaggedAudio());
        videoTagInfo.setTaggedEventId(videoTagMessage.getTaggedEventId());
        videoTagInfo.setThumbUrl(videoTagMessage.getThumbUrl());
        videoTagInfo.setTaggedUserNames(videoTagMessage.getTitle());
        videoTagInfo.setVideoUrl(videoTagMessage.getVideoUrl());

        long result = videoTagInfoDao.insertOrReplace(videoTagInfo);
        LogUtil.d(TAG, "insertOrReplaceVideoTagInfo db result === " + result);
        return result;
    }

    public void insertOrReplaceVideoTagInfo(VideoTagInfo videoTagInfo) {
        VideoTagInfoDao videoTagInfoDao = App.getDaoSession().getVideoTagInfoDao();
        videoTagInfoDao.insertOrReplace(videoTagInfo);
    }

    /**
     * The whole list is written inside one transaction, so either all rows are stored or none are.
     */
    public void insertOrReplaceVideoTagInfos(List<VideoTagInfo> videoTagInfos) {
        VideoTagInfoDao videoTagInfoDao = App.getDaoSession().getVideoTagInfoDao();
        videoTagInfoDao.insertOrReplaceInTx(videoTagInfos);
    }

    /**
     * 插入conversationId
     */
    public void insertConversationID(String conversationId) {
        // Inserts only when the lookup finds no row with this id, so repeated calls with the same
        // id leave one row. A null id always makes the lookup return null, so each call with null
        // adds a new row.
        Long cId = queryConversationId(conversationId);
        if (cId == null) {
            ConversationInfo conversationInfo = new ConversationInfo();
            conversationInfo.setConversationId(conversationId);
            App.getDaoSession().getConversationInfoDao().insert(conversationInfo);
        }
    }

    /**
     * 查询conversationId数据库主键Id
     */
    public Long queryConversationId(String conversationId) {
        Long cId = null;
        if (conversationId != null) {
            List<ConversationInfo> conversationInfos = App.getDaoSession().getConversationInfoDao().queryBuilder()
                    .where(ConversationInfoDao.Properties.ConversationId.eq(conversationId))
                    .list();
            // With several matching rows the first one's autoId is returned; an empty result
            // leaves null.
            if (conversationInfos != null && conversationInfos.size() > 0) {
                cId = conversationInfos.get(0).getAutoId();
            }
        }
        return cId;
    }

    /**
     * 根据url查询缓存的视频
     */
    public String queryVideoByUrl(String url) {
        String filePath = null;
        VideoUrlMappingDao dao = App.getDaoSession().getVideoUrlMappingDao();
        List<VideoUrlMapping> list = dao.queryBuilder().where(VideoUrlMappingDao.Properties.Url.eq(url)).list();
        if (list != null && list.size() > 0) {

            // Only the first mapping is checked. It is deleted when its path is null or no longer
            // names an existing regular file, so a stale entry costs one miss and is gone on the
            // next call. For example, a cached file deleted from disk yields null now and finds no
            // row later.
            VideoUrlMapping mapping = list.get(0);
            if (mapping.getVideo_file() == null) {
                dao.delete(mapping);
            } else {
                File video = new File(mapping.getVideo_file());
                if (video.exists() && video.isFile()) {
                    filePath = mapping.getVideo_file();
                } else {
                    dao.delete(mapping);
                }
            }
        }
        return filePath;
    }

    /**
     * 插入或更新本地视频到数据库
     */
    public void insertVideoUrlMapping(VideoUrlMapping mapping) {
        // Mappings missing either the URL or the file path are dropped without a write, so
        // queryVideoByUrl never reads a half-filled row written from here.
        if (mapping != null && mapping.getUrl() != null && mapping.getVideo_file() != null) {
            VideoUrlMappingDao dao = App.getDaoSession().getVideoUrlMappingDao();
            dao.insertOrReplace(mapping);
        }
    }



    public void saveUploadLocalVideo(String localPath, String fileId, String fileUrl) {
        // A null or empty local path or file id ends the call without writing; fileUrl is not
        // checked and may be null.
        if (TextUtils.isEmpty(localPath) || TextUtils.isEmpty(fileId)) {
            return;
        }
        UploadLocalVideo uploadLocalVideo = new UploadLocalVideo(localPath, fileId, fileUrl);
        App.getDaoSession().getUploadLocalVideoDao().insertOrReplace(uploadLocalVideo);
    }


}
