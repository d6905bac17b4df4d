/*
 * Exposes a React Native module named VideoToolsManager that builds highlight collection videos
 * from several clips and saves videos into an external video directory. mashupWithUrlStrings reads
 * the JavaScript request on the calling thread. It resolves every clip and avatar URL to a local
 * or cache path, queues the uncached ones in _downloadFiles, and builds either game-recap or
 * personal-highlight parameters. It then posts a task to the thread pool; the task downloads,
 * reports each stage to the view found by tag, runs the CollectionMaker and settles the promise.
 * cancelVideoCollection acts on the same fields the task uses: mFileDownloader,
 * mVideoCollectionGenerator and mIsCanceledVideoCollection. The save methods either copy a file or
 * append an ending watermark, each on a background thread.
 */
package com.ixroria;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.tracks.AACTrackImpl;
import com.ixroria.util.FileDownloader;
import com.ixroria.util.FileUtil;
import com.ixroria.util.KTThreadPoolManager;
import com.ixroria.util.LogUtil;
import com.ixroria.util.Md5Util;
import com.ixroria.util.ReadableMapUtil;
import com.ixroria.util.TimeUtil;
import com.ixroria.util.VideoCollectionUtil;
import com.ixroria.view.VideoToolsEmptyView;
import com.ixroria.view.VideoToolsEmptyViewManager;
import com.ixbetia.platform.ixroria.CollectionAudioInfo;
import com.ixbetia.platform.ixroria.CollectionLanguage;
import com.ixbetia.platform.ixroria.CollectionMaker;
import com.ixbetia.platform.ixroria.CollectionMakerContext;
import com.ixbetia.platform.ixroria.CollectionMakerProgressListener;
import com.ixbetia.platform.ixroria.CollectionSportType;
import com.ixbetia.platform.ixroria.CollectionSubVideoInfo;
import com.ixbetia.platform.ixroria.CollectionTemplateConfig;
import com.ixbetia.platform.ixroria.CollectionVideoComposer;
import com.ixbetia.platform.ixroria.GameRecapTemplateParams;
import com.ixbetia.platform.ixroria.NameAvatarPair;
import com.ixbetia.platform.ixroria.PersonalHighlightTemplateParams;
import com.ixbetia.platform.ixroria.PersonalHighlightVideoInfo;
import com.ixbetia.platform.ixroria.ScoreInfo;
import com.ixbetia.platform.ixroria.VideoEffectMaker;
import com.ixbetia.platform.media.VideoUtilsImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RNVideoToolsManagerModule extends ReactContextBaseJavaModule {
  private final static String REACT_CLASS = "VideoToolsManager";

  static {
    // Loaded in the static initializer, so both libraries are in place before any method of this
    // module runs. They are not part of this tree: the makers' Java implementations need neither.
    try {
      // A library that fails to load is only logged, so the class still loads and its React
      // methods stay registered.
      System.loadLibrary("zplkantai-native");
      System.loadLibrary("zplffmpeg");
    } catch (UnsatisfiedLinkError e) {
      Log.d(REACT_CLASS, "native libraries not loaded: " + e.getMessage());
    }
  }

  /**
   * Downloader of the latest mashup request. The task clears this field once its downloads end,
   * but only if the field still points at that task's own downloader.
   */
  private FileDownloader mFileDownloader;
  /**
   * Set only while a task is composing and reset to null in that task's finally block, so cancel
   * reaches a maker only during composition.
   */
  private CollectionMaker mVideoCollectionGenerator;
  /**
   * Set by cancel and reset at the start of each mashup. After a failed make, it decides between
   * resolving with isCanceled and rejecting.
   */
  private boolean mIsCanceledVideoCollection = false;
  /**
   * Filled on the calling thread while parameters are built; the background task reads a copy. It
   * is cleared at the start of each accepted mashup and holds no duplicates.
   */
  private final ArrayList<String> _downloadFiles = new ArrayList<>();
  private ReactApplicationContext mContext;
  /**
   * Sport code of the current game request. It is set only for game collections and read again
   * inside the clip loop.
   */
  private int _ktSportType;

  public RNVideoToolsManagerModule(ReactApplicationContext reactContext) {
    super(reactContext);//required by React Native
    mContext = reactContext;
  }

  @Override
  public String getName() {
    return REACT_CLASS;
  }

  /**
   * Only raises the flag and forwards cancel to whichever worker exists. The promise itself is
   * settled elsewhere: by the downloader's onCanceled listener, or by the task after a failed
   * make.
   */
  @ReactMethod
  public void cancelVideoCollection() {
    LogUtil.d(REACT_CLASS, "cancelVideoCollection()");
    mIsCanceledVideoCollection = true;

    if (mFileDownloader != null) {
      mFileDownloader.cancel();
    }

    if (mVideoCollectionGenerator != null) {
      mVideoCollectionGenerator.cancel();
    }
  }

  /**
   * Cancellation resolves rather than rejects, so JavaScript receives {isCanceled: true} as a
   * normal result.
   */
  private void sendPromiseForCancelVideoCollection(Promise promise) {
    LogUtil.d(REACT_CLASS, "sendPromiseForCancelVideoCollection()");
    WritableMap result = Arguments.createMap();
    result.putBoolean("isCanceled", true);
    promise.resolve(result);
  }

  /**
   * Fixed table of sport codes: 8→SOCCER, 9→BASKETBALL, 10→BADMINTON, 3→TENNIS. Any other code,
   * such as the 999 default used when "sport" is missing, becomes OTHERS.
   */
  private CollectionSportType _mapKTSportTypeToCollectionSportType(int ktSportType) {
    CollectionSportType collectionSportType;
    switch (ktSportType) {
      case 8:
        collectionSportType = CollectionSportType.SOCCER;
        break;
      case 9:
        collectionSportType = CollectionSportType.BASKETBALL;
        break;
      case 10:
        collectionSportType = CollectionSportType.BADMINTON;
        break;
      case 3:
        collectionSportType = CollectionSportType.TENNIS;
        break;
      default:
        collectionSportType = CollectionSportType.OTHERS;
        break;
    }
    return collectionSportType;
  }

  /**
   * Both times are cast to long, which drops any fraction. When endTime is 0 or negative, only the
   * start stamp is returned, with no dash. Otherwise the end is appended after "-" using hours and
   * minutes only, giving the "yyyy/MM/dd HH:mm-HH:mm" pattern.
   */
  private String _formatTimeWithStartTimeEndTime(double startTime, double endTime) {
    String startTimeStr = TimeUtil.formatTime("yyyy/MM/dd HH:mm", (long) startTime);
    String endTimeStr = "";
    String connectorStr = "";

    if (endTime > 0) {
      connectorStr = "-";
      endTimeStr = TimeUtil.formatTime("HH:mm", (long) endTime);
    }

    return startTimeStr + connectorStr + endTimeStr;
  }

  /**
   * Builds a new array holding each team object's "name", in the same order as the input.
   */
  private ReadableArray _getTeamNames(ReadableArray teamObjects) {
    WritableNativeArray names = new WritableNativeArray();

    for (int i = 0; i < teamObjects.size(); ++i) {
      names.pushString(teamObjects.getMap(i).getString("name"));
    }

    return names;
  }

  /**
   * Joins with "/" and no trailing separator. For example, ["A","B","C"] gives "A/B/C", ["A"]
   * gives "A", and an empty array gives "".
   */
  private String _formatTeamNames(ReadableArray teamNames) {
    String formattedName = "";
    int count = teamNames.size();
    for (int i = 0; i < count; ++i) {
      formattedName += teamNames.getString(i);
      if (i < count - 1) {
        formattedName += "/";
      }
    }
    return formattedName;
  }

  /**
   * Null or empty input yields "". A path that already exists as a file is returned unchanged.
   * Anything else is mapped to the collection directory plus the MD5 of the string. That cache
   * path is returned even when the file is not there yet, so the background task must download
   * every queued URL before composing.
   */
  private String _getLocalFilePathAndCheckIfNeedToDownload(String uri) {
    if (uri == null || uri.length() == 0) {
      uri = "";
    } else {
      boolean isExistOnFiles = FileUtil.existFile(uri);
      if (!isExistOnFiles) {
        String cachedPath = FileUtil.getVideoCollectionDir() + Md5Util.getMD5(uri);
        boolean isCached = FileUtil.existFile(cachedPath);
        if (!isCached) {

          // Deduplicates, so an avatar shared by many players, or a repeated clip URL, is
          // downloaded once.
          if (!_downloadFiles.contains(uri)) {
            _downloadFiles.add(uri);
          }
        }

        uri = cachedPath;
      }
    }
    return uri;
  }

  /**
   * Converts the AAC track length to milliseconds as duration * 1000 / timescale, multiplying
   * first to keep precision. For example, 441000 at a timescale of 44100 gives 10000 ms. Any
   * exception, including a missing file, yields null, and callers reject the request on null.
   */
  private CollectionAudioInfo _getCollectionAudioWithSport(int sportType) {
    CollectionAudioInfo collectionAudioInfo;
    String bgAudioPath = FileUtil.getAudioFilePathForVideoCollection(sportType);
    // try-with-resources closes the data source even when parsing the track throws.
    try (FileDataSourceImpl dataSource = new FileDataSourceImpl(bgAudioPath)) {
      AACTrackImpl aacTrack = new AACTrackImpl(dataSource);
      int audioDuration = (int) (aacTrack.getDuration() * 1000 / aacTrack.getTrackMetaData().getTimescale());
      collectionAudioInfo = new CollectionAudioInfo(bgAudioPath, audioDuration);
    } catch (Exception e) {
      collectionAudioInfo = null;
      LogUtil.d(REACT_CLASS, "Cannot find the background music at path: " + bgAudioPath);
    }
    return collectionAudioInfo;
  }

  /**
   * A missing or empty "avatar" falls back to the default avatar path. Callers then pass the
   * result through the download check, which returns an existing file path unchanged.
   */
  private String _getUserAvatarWithMap(ReadableMap map) {
    String avatarPath = ReadableMapUtil.getString(map, "avatar", "");
    if (avatarPath.length() == 0) {
      avatarPath = VideoCollectionUtil.getDefaultUserAvatarPath();
    }
    return avatarPath;
  }
  /**
   * Needs more than one entry in "videos": zero or one clip is rejected with "No videos!". tag
   * selects the view that receives download, mashup and progress events. The promise settles once,
   * from the worker task, from the downloader's cancel listener, or on early rejection.
   */
  @ReactMethod
  public void mashupWithUrlStrings(Integer tag, ReadableMap collectionMakerInfo, final Promise promise) {
    // Detaching the earlier downloader's listener means canceling it later can no longer settle
    // that earlier request's promise through onCanceled.
    if (mFileDownloader != null) {
      mFileDownloader.setDownloadListener(null);
    }

    // The task below keeps its own downloader and file list, so a later request that replaces
    // the field or refills the list leaves this one's downloads alone.
    final FileDownloader fileDownloader = new FileDownloader(new FileDownloader.DownloadListener() {
      @Override
      public void onCanceled() {
        sendPromiseForCancelVideoCollection(promise);
      }
    });
    mFileDownloader = fileDownloader;
    // Resetting the flag stops a cancel from an earlier run from turning this run's failure into a
    // cancel result.
    mIsCanceledVideoCollection = false;
    final VideoToolsEmptyView view = VideoToolsEmptyViewManager.getVideoToolsEmptyView(tag);
    ReadableArray videosEntity = ReadableMapUtil.getReadableArray(collectionMakerInfo, "videos", true);
    if (videosEntity != null && videosEntity.size() > 1) {

      // Clearing the list first means only URLs resolved for this request reach the snapshot the
      // task downloads.
      _downloadFiles.clear();
      final ArrayList<GameRecapTemplateParams> templateParamsForGames = new ArrayList<>();
      final ArrayList<PersonalHighlightTemplateParams> templateParamsForPersonals = new ArrayList<>();
      final CollectionTemplateConfig templateConfig = new CollectionTemplateConfig(VideoCollectionUtil.getCollectionTemplatesFolder(), VideoCollectionUtil.getFontPath(), CollectionLanguage.ZH);

      ReadableMap gameEntity = ReadableMapUtil.getMap(collectionMakerInfo, "game");
      String caption = ReadableMapUtil.getString(collectionMakerInfo, "collectionTitle", "");
      String userName = ReadableMapUtil.getString(collectionMakerInfo, "userName", "");
      String userAvatar = ReadableMapUtil.getString(collectionMakerInfo, "userAvatar", "");
      // The presence of a "game" map decides between a game recap and a personal highlight
      // collection.
      final boolean isGameCollection = gameEntity != null;

      // An empty userAvatar stays "" here; unlike players, the author gets no default avatar.
      NameAvatarPair makerAuthor = new NameAvatarPair(userName, _getLocalFilePathAndCheckIfNeedToDownload(userAvatar));

      final ArrayList<CollectionSportType> collectionSportTypes = new ArrayList<>();

      if (isGameCollection) {
        // A missing "sport" gives 999, which maps to OTHERS and also selects the background music
        // below.
        _ktSportType = ReadableMapUtil.getInt(gameEntity, "sport", 999);
        collectionSportTypes.add(_mapKTSportTypeToCollectionSportType(_ktSportType));

        // Rejecting here happens before the task is posted, so URLs already queued are never
        // downloaded for this request.
        CollectionAudioInfo backgroundMusic = _getCollectionAudioWithSport(_ktSportType);
        if (backgroundMusic == null) {
          promise.reject(new IllegalArgumentException("Video Collection Fail! Invalid background music file."));
          return;
        }

        // Find out if this game is tennis or badminton.
        boolean isSportOfBadmintonOrTennis = _ktSportType == 10 || _ktSportType == 3;

        // Find out if this game is In-Game style or Quick Game style
        int gameType = ReadableMapUtil.getInt(gameEntity, "gameType");
        // Only gameType 1 counts as an in-game match; every other value is handled as a quick
        // game.
        boolean isQuickGame = gameType != 1;

        // The flag is inverted, so a missing "invalidScore" means the score is valid.
        boolean isValidScore = !ReadableMapUtil.getBoolean(gameEntity, "invalidScore", false);
        String hostScore = ReadableMapUtil.getString(gameEntity, "scoreOurs", "");
        String guestScore = ReadableMapUtil.getString(gameEntity, "scoreTheirs", "");
        double startTime = ReadableMapUtil.getDouble(gameEntity, "startTime", 0.0);
        double endTime = ReadableMapUtil.getDouble(gameEntity, "endTime", 0.0);
        String gameTime = _formatTimeWithStartTimeEndTime(startTime, endTime);

        // Players are indexed by "id" for the tag lookup below. A duplicate id keeps the last
        // player, and players without an id share the key "".
        Map<String, ReadableMap> playersEntity = new HashMap<>();
        ReadableArray playersArray = ReadableMapUtil.getReadableArray(gameEntity, "players", true);
        for (int i = 0; i < playersArray.size(); ++i) {
          ReadableMap player = playersArray.getMap(i);
          playersEntity.put(ReadableMapUtil.getString(player, "id", ""), player);
        }

        ArrayList<NameAvatarPair> relatedPlayers = new ArrayList<>();
        List<String> playerIdsTagged = new ArrayList<>();

        ArrayList<CollectionSubVideoInfo> subVideosForGame = new ArrayList<>();

        // Produces one sub-video per clip, in input order. Along the way it gathers related
        // players: each tagged id is added once, in order of first appearance. An id with no
        // matching player is skipped and never recorded.
        for (int i = 0; i < videosEntity.size(); ++i) {
          ReadableMap dicVideo = videosEntity.getMap(i);
          String videoUrl = ReadableMapUtil.getString(dicVideo, "videoUrl", "");

          ReadableArray taggedUserIds = ReadableMapUtil.getReadableArray(dicVideo, "taggedUserIds", true);
          for (int j = 0; j < taggedUserIds.size(); ++j) {
            String playerId = taggedUserIds.getString(j);
            if (!playerIdsTagged.contains(playerId)) {
              ReadableMap dicPlayer = playersEntity.get(playerId);
              if (dicPlayer != null) {

                String name = ReadableMapUtil.getString(dicPlayer, "name", "");
                String avatar = _getUserAvatarWithMap(dicPlayer);
                NameAvatarPair player = new NameAvatarPair(name, _getLocalFilePathAndCheckIfNeedToDownload(avatar));
                relatedPlayers.add(player);

                playerIdsTagged.add(playerId);
              }
            }
          }

          String tagMessage = ReadableMapUtil.getString(dicVideo, "taggedUserNames", "");

          // For sport 8, every clip's tag message gets a fixed prefix and is flagged as a goal.
          // For other sports the tag message is the raw "taggedUserNames" string.
          if (_ktSportType == 8)
            tagMessage = "进球 " + tagMessage; //TODO Out the translation.

          boolean isGoal = _ktSportType == 8;
          // Every clip carries the game-level time and final score, plus an empty per-clip player
          // list.
          CollectionSubVideoInfo subVideoInfo = new CollectionSubVideoInfo(_getLocalFilePathAndCheckIfNeedToDownload(videoUrl), tagMessage, gameTime, hostScore, guestScore, isGoal, new ArrayList<NameAvatarPair>());
          subVideosForGame.add(subVideoInfo);
        }

        String hostTeamName;
        String guestTeamName;
        ArrayList<NameAvatarPair> hostPlayers = new ArrayList<>();
        ArrayList<NameAvatarPair> guestPlayers = new ArrayList<>();
        ArrayList<ScoreInfo> gameScores = new ArrayList<>();

        // Racket sports build team names from players. A quick game uses plain name strings with
        // default avatars. An in-game match uses player maps and resolves, and may queue, each
        // avatar. For example, names ["A","B"] give the host name "A/B".
        if (isSportOfBadmintonOrTennis) {
          if (isQuickGame) {
            hostTeamName = _formatTeamNames(ReadableMapUtil.getReadableArray(gameEntity, "ourPlayerNames", true));
            guestTeamName = _formatTeamNames(ReadableMapUtil.getReadableArray(gameEntity, "theirPlayerNames", true));

            ReadableArray ourPlayerNames = ReadableMapUtil.getReadableArray(gameEntity, "ourPlayerNames", true);
            for (int i = 0; i < ourPlayerNames.size(); ++i) {
              String name = ourPlayerNames.getString(i);
              NameAvatarPair nameAvatarPair = new NameAvatarPair(name, VideoCollectionUtil.getDefaultUserAvatarPath());
              hostPlayers.add(nameAvatarPair);
            }

            ReadableArray theirPlayerNames = ReadableMapUtil.getReadableArray(gameEntity, "theirPlayerNames", true);
            for (int i = 0; i < theirPlayerNames.size(); ++i) {
              String name = theirPlayerNames.getString(i);
              NameAvatarPair nameAvatarPair = new NameAvatarPair(name, VideoCollectionUtil.getDefaultUserAvatarPath());
              guestPlayers.add(nameAvatarPair);
            }
          } else {
            hostTeamName = _formatTeamNames(_getTeamNames(ReadableMapUtil.getReadableArray(gameEntity, "players", true)));
            guestTeamName = _formatTeamNames(_getTeamNames(ReadableMapUtil.getReadableArray(gameEntity, "guestPlayers", true)));

            ReadableArray players = ReadableMapUtil.getReadableArray(gameEntity, "players", true);
            for (int i = 0; i < players.size(); ++i) {
              ReadableMap player = players.getMap(i);
              String avatar = _getUserAvatarWithMap(player);
              NameAvatarPair nameAvatarPair = new NameAvatarPair(ReadableMapUtil.getString(player, "name", ""), _getLocalFilePathAndCheckIfNeedToDownload(avatar));
              hostPlayers.add(nameAvatarPair);
            }

            ReadableArray playersGuest = ReadableMapUtil.getReadableArray(gameEntity, "guestPlayers", true);
            for (int i = 0; i < playersGuest.size(); ++i) {
              ReadableMap guestPlayer = playersGuest.getMap(i);
              String avatar = _getUserAvatarWithMap(guestPlayer);
              NameAvatarPair nameAvatarPair = new NameAvatarPair(ReadableMapUtil.getString(guestPlayer, "name", ""), _getLocalFilePathAndCheckIfNeedToDownload(avatar));
              guestPlayers.add(nameAvatarPair);
            }
          }

          // Set scores are collected only for racket sports with a valid score. "scores" and its
          // "sets" array are read directly, so they must be present in that case.
          if (isValidScore) {
            ReadableArray scores = gameEntity.getMap("scores").getArray("sets");
            for (int i = 0; i < scores.size(); ++i) {
              ReadableMap score = scores.getMap(i);
              ScoreInfo scoreInfo = new ScoreInfo(ReadableMapUtil.getInt(score, "ours", 0), ReadableMapUtil.getInt(score, "theirs", 0));
              gameScores.add(scoreInfo);
            }
          }
        } else {
          // Other sports take "teamName" and fall back to the name of the "team" map; the guest is
          // the plain "opponent" string.
          hostTeamName = ReadableMapUtil.getString(gameEntity, "teamName", "");
          if (hostTeamName.length() == 0) {
            hostTeamName = gameEntity.getMap("team").getString("name");
          }
          guestTeamName = ReadableMapUtil.getString(gameEntity, "opponent", "");
        }

        // "team" is read for every game, so it must be present. The guest avatar id copies the
        // host's unless a "guestTeam" map supplies its own.
        String hostTeamAvatarId = gameEntity.getMap("team").getString("presetAvatar");
        String guestTeamAvatarId = hostTeamAvatarId;

        ReadableMap guestTeam = ReadableMapUtil.getMap(gameEntity, "guestTeam");
        if (guestTeam != null) {
          guestTeamAvatarId = ReadableMapUtil.getString(guestTeam, "presetAvatar", "");
        }

        // Quick games override both avatar ids with "0", whatever the maps contained.
        if (isQuickGame) {
          hostTeamAvatarId = "0";
          guestTeamAvatarId = "0";
        }

        String hostTeamAvatarPath = VideoCollectionUtil.getTeamAvatarPath(hostTeamAvatarId);
        String guestTeamAvatarPath = VideoCollectionUtil.getTeamAvatarPath(guestTeamAvatarId);
        // Each parameter list holds exactly one entry, which the task reads with get(0).
        GameRecapTemplateParams templateParamsForGame = new GameRecapTemplateParams(hostTeamName, hostTeamAvatarPath, guestTeamName, guestTeamAvatarPath,
            hostScore, guestScore, caption, subVideosForGame, backgroundMusic,
            relatedPlayers, makerAuthor, isValidScore, false, gameTime, hostPlayers, guestPlayers, gameScores);
        templateParamsForGames.add(templateParamsForGame);
      } else {
        // Personal collections use the same music lookup code as a game with no "sport".
        CollectionAudioInfo backgroundMusic = _getCollectionAudioWithSport(999);
        if (backgroundMusic == null) {
          promise.reject(new IllegalArgumentException("Video Collection Fail! Invalid background music file."));
          return;
        }

        ArrayList<PersonalHighlightVideoInfo> subVideosForPersonal = new ArrayList<>();

        for (int i = 0; i < videosEntity.size(); ++i) {
          ReadableMap dicVideo = videosEntity.getMap(i);
          ReadableMap feed = ReadableMapUtil.getMap(dicVideo, "feed");

          String gameTime;
          // Read from the top-level request on each pass. It is then forced to true when a feed
          // has no game.
          boolean isLocalVideo = ReadableMapUtil.getBoolean(collectionMakerInfo, "isLocalVideo", false);
          double startTime;
          double endTime;
          ReadableMap game;

          // Time comes from the feed's game start and end. Without a game it uses the feed's
          // "createdAt"; without a feed, the clip's own "createdAt". Both fallbacks use end 0, so
          // they show only the start stamp.
          if (feed != null) {
            game = ReadableMapUtil.getMap(feed, "game");
            if (game != null) {
              startTime = ReadableMapUtil.getDouble(game, "startTime", 0.0);
              endTime = ReadableMapUtil.getDouble(game, "endTime", 0.0);
              gameTime = _formatTimeWithStartTimeEndTime(startTime, endTime);
            } else {
              isLocalVideo = true;
              startTime = ReadableMapUtil.getDouble(feed, "createdAt", 0.0);
              endTime = 0.0;
              gameTime = _formatTimeWithStartTimeEndTime(startTime, endTime);
            }
          } else {
            startTime = ReadableMapUtil.getDouble(dicVideo, "createdAt", 0.0);
            endTime = 0.0;
            gameTime = _formatTimeWithStartTimeEndTime(startTime, endTime);
          }

          // Tag, team names and scores come from the feed and its game, not from the clip map.
          String tagMessage = ReadableMapUtil.getString(feed, "taggedUserNames", "");

          ReadableMap team = ReadableMapUtil.getMap(feed, "team");
          ReadableMap currentGame = ReadableMapUtil.getMap(feed, "game");

          String hostTeamName = ReadableMapUtil.getString(team, "name", "");
          String guestTeamName = ReadableMapUtil.getString(currentGame, "opponent", "");
          String hostScore = ReadableMapUtil.getString(currentGame, "scoreOurs", "");
          String guestScore = ReadableMapUtil.getString(currentGame, "scoreTheirs", "");
          String videoUrl = ReadableMapUtil.getString(dicVideo, "videoUrl", "");
          boolean isValidScore = !ReadableMapUtil.getBoolean(currentGame, "invalidScore", false);

          CollectionSubVideoInfo subVideoInfo = new CollectionSubVideoInfo(_getLocalFilePathAndCheckIfNeedToDownload(videoUrl),
              tagMessage, gameTime, hostScore, guestScore, false, new ArrayList<NameAvatarPair>());

          PersonalHighlightVideoInfo videoInfo = new PersonalHighlightVideoInfo(isLocalVideo, isValidScore, gameTime, hostTeamName,
              guestTeamName, subVideoInfo);
          subVideosForPersonal.add(videoInfo);
        }

        // The collection is credited to the author. Per-clip local, score and team details travel
        // inside each PersonalHighlightVideoInfo.
        PersonalHighlightTemplateParams templateParamsForPersonal = new PersonalHighlightTemplateParams(makerAuthor, caption, subVideosForPersonal, backgroundMusic);
        templateParamsForPersonals.add(templateParamsForPersonal);
      }

      // A snapshot copy, so a later request that clears and refills _downloadFiles does not change
      // this task's list.
      final ArrayList<String> downloadFiles = new ArrayList<>(_downloadFiles);
      // Stage order: download-begin event, downloads, mashup-begin event, make, then settle the
      // promise. View callbacks go through the UI queue thread because this body runs on a pool
      // thread.
      Runnable runnable = new Runnable() {
        public void run() {
          mContext.runOnUiQueueThread(new Runnable() {
            public void run() {
              view.onDownloadBegin();
            }
          });

          // Download every remote file that is not cached locally yet
          String fileUrl;

          for (int i = 0; i < downloadFiles.size(); ++i) {
            fileUrl = downloadFiles.get(i);
            LogUtil.d(REACT_CLASS, FileUtil.getVideoCollectionDir() + " doInBackground file url === " + fileUrl);
            // An entry that already names an existing file is skipped. Only entries that are
            // neither local files nor cached reach the download call.
            File file = new File(fileUrl);
            if (!file.exists()) {
              // A failed download rejects with code "-1" and stops. A cancel that ends a download
              // returns without settling here; in this file, that case is settled only by the
              // onCanceled listener.
              boolean result = fileDownloader.download(FileUtil.getVideoCollectionDir(), fileUrl);

              if (!result) {
                LogUtil.d(REACT_CLASS, "download result is false");
                promise.reject("-1", new IllegalStateException("Video Collection Fail!"));
                fileDownloader.setDownloadListener(null);
                // The field is cleared only if it still holds this task's downloader, because a
                // newer request may have replaced it.
                if (mFileDownloader == fileDownloader) {
                  mFileDownloader = null;
                }
                return;
              } else if (fileDownloader.isCanceled()) {
                fileDownloader.setDownloadListener(null);
                if (mFileDownloader == fileDownloader) {
                  mFileDownloader = null;
                }
                return;
              }
            }
          }

          // After this point, a cancel can act only through the maker and the flag, because the
          // downloader's listener is gone.
          fileDownloader.setDownloadListener(null);
          if (mFileDownloader == fileDownloader) {
            mFileDownloader = null;
          }


          mContext.runOnUiQueueThread(new Runnable() {
            public void run() {
              view.onMashupBegin();
            }
          });

          try {
            long start = 0;

            CollectionMakerContext makerContext = new CollectionMakerContext(FileUtil.getVideoCollectionDir());
            mVideoCollectionGenerator = CollectionMaker.createCollectionMaker(makerContext, new CollectionVideoComposer() {
              @Override
              public boolean composeVideos(ArrayList<String> inputVideoPaths, String outputVideoPath) {
                return false;
              }

              @Override
              public void cancel() {
              }
            }, new VideoUtilsImpl(App.ctx), new CollectionMakerProgressListener() {
              @Override
              public void progressUpdate(final int progress) {
                Log.d(REACT_CLASS, "generate collection progress:" + progress);

                // Progress values are posted to the view captured when the request started.
                mContext.runOnUiQueueThread(new Runnable() {
                  public void run() {
                    view.onMashupProgress(progress);
                  }
                });

              }
            });

            start = System.currentTimeMillis();
            // The output is named from the current time and placed in the collection directory,
            // next to the cached inputs.
            String outputPath = FileUtil.getVideoCollectionDir() + TimeUtil.formatTime() + ".mp4";
            boolean success;
            if (isGameCollection) {
              success = mVideoCollectionGenerator.makeGameRecapCollection(templateParamsForGames.get(0), templateConfig, outputPath, collectionSportTypes.get(0));
            } else {
              success = mVideoCollectionGenerator.makePersonalHighlightCollection(templateParamsForPersonals.get(0), templateConfig, outputPath);
            }

            long end = System.currentTimeMillis();
            long diff = end - start;

            Log.d(REACT_CLASS, "generating time: " + diff + " ms");

            // Success needs both a true result and an output file on disk. When either fails, the
            // cancel flag decides whether JavaScript gets a cancel result or a rejection.
            if (success && new File(outputPath).exists()) {
              WritableMap result = Arguments.createMap();
              result.putString("path", outputPath);
              result.putDouble("fileSize", FileUtil.getFileLength(outputPath));
              result.putBoolean("isCanceled", false);
              promise.resolve(result);
            } else {
              if (mIsCanceledVideoCollection) {
                sendPromiseForCancelVideoCollection(promise);
              } else {
                promise.reject(new IllegalStateException("fail to compose!!!"));
              }
            }
          } catch (Exception ex) {
            promise.reject(new IllegalStateException("fail to compose!!!"));
            ex.printStackTrace();
          } finally {
            // Reset in finally, so a later cancel never reaches a maker that has already finished
            // or thrown.
            mVideoCollectionGenerator = null;
          }

        }
      };
      KTThreadPoolManager.getInstance().post(runnable);
    } else {
      promise.reject(new IllegalStateException("Video Collection Fail! No videos!"));
    }
  }

  /**
   * Runs on the thread pool. A path that exists locally is used directly. Otherwise it is
   * downloaded into the internal video directory and read back under the MD5 of the path, the same
   * naming the cache path uses. Collections are copied as they are; other videos get an ending
   * watermark. The callback fires exactly once.
   */
  @ReactMethod
  public void downloadAndSaveVideoToCameraRoll(final String path, final boolean isCollection, final Callback callback) {
    Runnable runnable = new Runnable() {
      public void run() {
        String fileName = Md5Util.getMD5(path);
        String inputPath;
        String outputPath = FileUtil.getVideoExternalDir() + TimeUtil.formatTime() + ".mp4";
        boolean downloadResult;
        if (FileUtil.existFile(path)) {
          downloadResult = true;
          inputPath = path;
        } else {
          FileDownloader fileDownloader = new FileDownloader(null);
          downloadResult = fileDownloader.download(FileUtil.getVideoInternalDir(), path);
          inputPath = FileUtil.getVideoInternalDir() + fileName;
        }

        if (downloadResult) {
          if (isCollection) {
            FileUtil.copyFile(inputPath, outputPath);
          } else {
            try {
              VideoEffectMaker videoEffectMaker = VideoEffectMaker.createVideoEffectMaker(FileUtil.getVideoCollectionDir());
              videoEffectMaker.addEndingWatermark(inputPath, FileUtil.getWaterMarkImageFilePath(), 3, outputPath);
              LogUtil.d(REACT_CLASS, "Add watermark video, result = " + outputPath);
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        }

        // The result code depends only on whether the output file exists, so a failed download,
        // copy or watermark all report 0.
        File f = new File(outputPath);
        boolean result = f.exists();
        WritableMap map = Arguments.createMap();
        map.putInt("code", result ? 1 : 0);
        callback.invoke(map);
      }
    };

    KTThreadPoolManager.getInstance().post(runnable);
  }

  @ReactMethod
  public void saveVideoToCameraRollWithWatermark(final String path, final Promise promise) {
    if (TextUtils.isEmpty(path) || !(new File(path).exists())) {
      promise.reject(new IllegalStateException("error file path === " + path));
      return;
    }

    new AsyncTask<String, Void, String>() {
      @Override
      protected void onPostExecute(String res) {
        if (!REACT_CLASS.equals(res)) {
          if (TextUtils.isEmpty(res) || !(new File(res).exists())) {
            promise.reject(new IllegalStateException(path + ",,, fail to save !!!"));
          } else {
            WritableMap result = Arguments.createMap();
            result.putString("path", res);
            promise.resolve(result);
          }
        }
      }

      @Override
      protected String doInBackground(String... pathNames) {
        // Returns the output path on success and null if the maker throws. onPostExecute rejects
        // when the result is empty or the file is missing.
        LogUtil.d(REACT_CLASS, "add watervideo for path = " + pathNames[0]);
        String outputPath = FileUtil.getVideoExternalDir() + TimeUtil.formatTime() + ".mp4";
        try {
          VideoEffectMaker videoEffectMaker = VideoEffectMaker.createVideoEffectMaker(FileUtil.getVideoCollectionDir());
          videoEffectMaker.addEndingWatermark(pathNames[0], FileUtil.getWaterMarkImageFilePath(), 3, outputPath);
          return outputPath;
        } catch (Exception e) {
          e.printStackTrace();
        }
        return null;
      }
    }.execute(path);
  }

  @ReactMethod
  public static void saveVideoToCameraRoll(final String path, final Promise promise) {
    if (TextUtils.isEmpty(path) || (!new File(path).exists())) {
      promise.reject(new IllegalStateException("error file path === " + path));
      return;
    }

    new AsyncTask<String, Void, Boolean>() {
      @Override
      protected void onPostExecute(Boolean result) {
        if (result) {
          WritableMap res = Arguments.createMap();
          res.putString("path", FileUtil.getVideoExternalDir() + FileUtil.getFileNameFromUrl(path));
          promise.resolve(res);
        } else {
          promise.reject(new IllegalStateException(path + ",,, fail to save !!!"));
        }
      }

      @Override
      protected Boolean doInBackground(String... pathNames) {
        File videoFile = new File(pathNames[0]);
        if (videoFile.exists() && videoFile.isFile()) {
          return FileUtil.copyFile(pathNames[0], FileUtil.getVideoExternalDir()
              + FileUtil.getFileNameFromUrl(pathNames[0]));
        }
        return false;
      }
    }.execute(path);
  }

  @ReactMethod
  public static void getAllLocalHighlights(Promise promise) {
    WritableMap videos = FileUtil.getLocalVideos();
    promise.resolve(videos);

  }

  @ReactMethod
  public static void getLastTwoLocalHighlights(Promise promise) {
    WritableMap videos = FileUtil.getLastTwoLocalVideos();
    promise.resolve(videos);
  }

}
