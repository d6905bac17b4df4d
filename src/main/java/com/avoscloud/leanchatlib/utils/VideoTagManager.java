/*
 * Reads video tag rows for one file id from the app's DAO session and loads sport tag definitions
 * from a raw JSON resource. getSportTags reads the resource through getJsonStr, parses each
 * top-level value with Gson into a SportTagInfo and caches the results in a static list. Later
 * calls return that list directly, so the resource is parsed once per process unless the list is
 * empty.
 */
package com.avoscloud.leanchatlib.utils;

import com.google.gson.Gson;
import com.ixroria.App;
import com.ixroria.R;
import com.ixroria.data.dao.VideoTagInfo;
import com.ixroria.data.dao.VideoTagInfoDao;
import com.ixroria.sporttag.SportTagInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoTagManager {
  /**
   * Cache filled by getSportTags. Callers receive this same instance, so changes they make affect
   * later calls.
   */
  private static       List<SportTagInfo>   beanList = new ArrayList<SportTagInfo>();
    public static ArrayList<VideoTagInfo> getVideoTagInfoFromLocal(String videoId) {
        List<VideoTagInfo> listRet = App.getDaoSession().getVideoTagInfoDao().queryBuilder()
            .where(VideoTagInfoDao.Properties.FileId.eq(videoId)).list();
        // list() gives an immutable empty List when nothing matches, so the rows are copied.
        return new ArrayList<VideoTagInfo>(listRet);
    }

    public static List<SportTagInfo> getSportTags() {
        // An empty cache counts as not loaded and triggers a fresh parse.
        if (VideoTagManager.beanList != null && VideoTagManager.beanList.size() > 0) {
            return VideoTagManager.beanList;
        }
        String jsonContent = getJsonStr();
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(jsonContent);
            Gson gson = new Gson();
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // getString on a nested object returns its JSON text, which Gson then maps.
                // Entries follow JSONObject key iteration order, not necessarily file order.
                String childStr = jsonObject.getString(key);
                SportTagInfo bean = gson.fromJson(childStr, SportTagInfo.class);
                VideoTagManager.beanList.add(bean);
            }
            return VideoTagManager.beanList;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

    }
    private static String getJsonStr() {
        // Stays empty if reading fails, and the JSONObject constructor then throws, so
        // getSportTags returns null.
        String result = "";
        InputStream is = App.ctx.getResources().openRawResource(R.raw.sports_tags);
        if (is != null) {
            try {
                InputStreamReader inputreader = new InputStreamReader(is);
                BufferedReader buffreader = new BufferedReader(inputreader);
                String text = "";
                while ((text = buffreader.readLine()) != null) {
                    // Each line keeps a trailing newline, which the JSON parser ignores.
                    result += text + "\n";
                }
                return result;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
        return result;
    }
}
