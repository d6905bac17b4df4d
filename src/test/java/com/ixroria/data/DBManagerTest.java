/*
 * Checks the storage rules of DBManager on the database that App opens. Video tag rows are keyed
 * by file id, URL-to-file mappings disappear when their file is missing or was never set, and each
 * conversation id is stored once. Results are read both through DBManager or VideoTagManager and
 * by counting rows on the DAO session directly. Each test expects to see only the rows it wrote
 * itself.
 */
package com.ixroria.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.avoscloud.leanchatlib.utils.VideoTagManager;
import com.ixroria.App;
import com.ixroria.data.dao.VideoTagInfo;
import com.ixroria.data.dao.VideoUrlMapping;
import com.ixroria.leancloud.entity.KTVideoTagMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The DBManager rules the chat and the player rest on, on the database App.initDatabase opens.
 */
@RunWith(RobolectricTestRunner.class)
public class DBManagerTest {

    @Test
    public void videoTagInfoIsKeyedByFileId() {
        VideoTagInfo first = new VideoTagInfo("f1");
        first.setTaggedUserNames("Ann");
        DBManager.getInstance().insertOrReplaceVideoTagInfo(first);
        Map<String, Object> attrs = new HashMap<>();
        attrs.put(KTVideoTagMessage.FILE_ID, "f1");
        attrs.put(KTVideoTagMessage.TAGGED_EVENT_ID, 7);
        attrs.put(KTVideoTagMessage.TITLE, "Bob, Cy");
        KTVideoTagMessage message = new KTVideoTagMessage();
        message.setAttrs(attrs);
        // The message form of the insert uses the same f1 file id, so it replaces the first row
        // instead of adding one. After three inserts the table holds two rows, f1 and f2.
        DBManager.getInstance().insertOrReplaceVideoTagInfo(message);
        DBManager.getInstance().insertOrReplaceVideoTagInfo(new VideoTagInfo("f2"));

        ArrayList<VideoTagInfo> tags = VideoTagManager.getVideoTagInfoFromLocal("f1");
        assertEquals(1, tags.size());
        // The surviving f1 row has the message's event id 7 and takes its TITLE as the tagged
        // names, so the later insert's fields win.
        assertEquals(Integer.valueOf(7), tags.get(0).getTaggedEventId());
        assertEquals("Bob, Cy", tags.get(0).getTaggedUserNames());
        assertEquals(2, App.getDaoSession().getVideoTagInfoDao().count());
        // An unknown file id gives an empty list rather than null.
        assertTrue(VideoTagManager.getVideoTagInfoFromLocal("f3").isEmpty());
    }

    @Test
    public void urlLookupGivesTheLocalFileAndDropsStaleRows() throws Exception {
        File video = File.createTempFile("clip", ".mp4");
        DBManager.getInstance().insertVideoUrlMapping(new VideoUrlMapping("http://files/v1", video.getPath()));
        // This mapping has a null local path. Its lookup returns null, and the final count of 0
        // shows that its row is gone as well.
        DBManager.getInstance().insertVideoUrlMapping(new VideoUrlMapping("http://files/v2", null));
        assertEquals(video.getPath(), DBManager.getInstance().queryVideoByUrl("http://files/v1"));
        assertNull(DBManager.getInstance().queryVideoByUrl("http://files/v2"));

        video.delete();
        // After the file is deleted, the lookup returns null and the row is removed, which leaves
        // the table empty.
        assertNull(DBManager.getInstance().queryVideoByUrl("http://files/v1"));
        assertEquals(0, App.getDaoSession().getVideoUrlMappingDao().count());
    }

    @Test
    public void conversationIdsAreStoredOnceWithTheirRowId() {
        DBManager.getInstance().insertConversationID("c1");
        DBManager.getInstance().insertConversationID("c2");
        // The repeated c1 insert adds no row: three inserts leave two rows.
        DBManager.getInstance().insertConversationID("c1");

        assertEquals(2, App.getDaoSession().getConversationInfoDao().count());
        assertNotNull(DBManager.getInstance().queryConversationId("c1"));
        // Each id maps to its own row id.
        assertNotEquals(DBManager.getInstance().queryConversationId("c1"), DBManager.getInstance().queryConversationId("c2"));
        assertNull(DBManager.getInstance().queryConversationId("c3"));
        // A null id returns null rather than throwing.
        assertNull(DBManager.getInstance().queryConversationId(null));
    }
}
