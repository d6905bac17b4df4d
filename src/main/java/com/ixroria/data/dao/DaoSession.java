/*
 * Builds one greenDAO session over an open SQLiteDatabase and holds one DAO for each of the five
 * entity types. Each DAO config is cloned from the shared map and given its own identity scope
 * before its DAO is constructed. Each DAO is then registered under its entity class so that
 * generic session calls can find it. Callers reach the DAOs through the getters, and clear()
 * empties the caches of all five scopes.
 */
package com.ixroria.data.dao;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

public class DaoSession extends AbstractDaoSession {

    private final DaoConfig videoTagInfoDaoConfig;
    private final DaoConfig errorMsgInfoDaoConfig;
    private final DaoConfig conversationInfoDaoConfig;
    private final DaoConfig videoUrlMappingDaoConfig;
    private final DaoConfig uploadLocalVideoDaoConfig;

    private final VideoTagInfoDao videoTagInfoDao;
    private final ErrorMsgInfoDao errorMsgInfoDao;
    private final ConversationInfoDao conversationInfoDao;
    private final VideoUrlMappingDao videoUrlMappingDao;
    private final UploadLocalVideoDao uploadLocalVideoDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type,
                          Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);
        // The map must hold a config for all five DAO classes, otherwise get returns null and the
        // clone call throws. Cloning keeps this session's identity scope apart from any other
        // session built from the same map.
        videoTagInfoDaoConfig = daoConfigMap.get(VideoTagInfoDao.class).clone();
        videoTagInfoDaoConfig.initIdentityScope(type);

        errorMsgInfoDaoConfig = daoConfigMap.get(ErrorMsgInfoDao.class).clone();
        errorMsgInfoDaoConfig.initIdentityScope(type);

        conversationInfoDaoConfig = daoConfigMap.get(ConversationInfoDao.class).clone();
        conversationInfoDaoConfig.initIdentityScope(type);

        videoUrlMappingDaoConfig = daoConfigMap.get(VideoUrlMappingDao.class).clone();
        videoUrlMappingDaoConfig.initIdentityScope(type);

        uploadLocalVideoDaoConfig = daoConfigMap.get(UploadLocalVideoDao.class).clone();
        uploadLocalVideoDaoConfig.initIdentityScope(type);

        // DAOs are created only after their configs are ready, since each one takes its identity
        // scope from the config it receives.
        videoTagInfoDao = new VideoTagInfoDao(videoTagInfoDaoConfig, this);
        errorMsgInfoDao = new ErrorMsgInfoDao(errorMsgInfoDaoConfig, this);
        conversationInfoDao = new ConversationInfoDao(conversationInfoDaoConfig, this);
        videoUrlMappingDao = new VideoUrlMappingDao(videoUrlMappingDaoConfig, this);
        uploadLocalVideoDao = new UploadLocalVideoDao(uploadLocalVideoDaoConfig, this);

        registerDao(VideoTagInfo.class, videoTagInfoDao);
        registerDao(ErrorMsgInfo.class, errorMsgInfoDao);
        registerDao(ConversationInfo.class, conversationInfoDao);
        registerDao(VideoUrlMapping.class, videoUrlMappingDao);
        registerDao(UploadLocalVideo.class, uploadLocalVideoDao);
    }

    public void clear() {
        // Emptying the caches makes later loads read rows from the database again instead of
        // returning objects already held in memory.
        videoTagInfoDaoConfig.getIdentityScope().clear();
        errorMsgInfoDaoConfig.getIdentityScope().clear();
        conversationInfoDaoConfig.getIdentityScope().clear();
        videoUrlMappingDaoConfig.getIdentityScope().clear();
        uploadLocalVideoDaoConfig.getIdentityScope().clear();
    }

    public VideoTagInfoDao getVideoTagInfoDao() {
        return videoTagInfoDao;
    }

    public ErrorMsgInfoDao getErrorMsgInfoDao() {
        return errorMsgInfoDao;
    }

    public ConversationInfoDao getConversationInfoDao() {
        return conversationInfoDao;
    }

    public VideoUrlMappingDao getVideoUrlMappingDao() {
        return videoUrlMappingDao;
    }

    public UploadLocalVideoDao getUploadLocalVideoDao() {
        return uploadLocalVideoDao;
    }
}
