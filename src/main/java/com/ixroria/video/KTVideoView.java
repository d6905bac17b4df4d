/*
 * Plays a video through TextureVideoView together with an optional separate audio track played by
 * an AudioPlayer, and routes remote video through an HttpProxyCacheServer so it can be cached.
 * setSource chooses the path to play in this order: a cached file, then a proxy URL for a remote
 * source, then the source URL itself. start, pause, suspend, resume and seekTo are mirrored to the
 * audio player whenever an audio URL is set, and the video is turned down to 0.3 volume while
 * audio plays. Two completion flags, one per track, let repeat restart playback only after both
 * tracks have finished without an error. destroyProxy unregisters the cache listener and drops the
 * proxy when the view is discarded.
 */
package com.ixroria.video;

import android.content.Context;
import android.content.res.TypedArray;
import android.media.MediaPlayer;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;

import com.danikula.VideoCacheUtil;
import com.danikula.videocache.CacheListener;
import com.danikula.videocache.HttpProxyCacheServer;
import com.ixroria.R;
import com.ixroria.audio.AudioPlayer;
import com.ixroria.data.DBManager;
import com.ixroria.util.LogUtil;
import com.ixroria.video.proxy.ProxyMananger;

import java.io.File;

public class KTVideoView extends TextureVideoView implements CacheListener {

    private static final String TAG = KTVideoView.class.getSimpleName();
    private Context mContext;
    private HttpProxyCacheServer mProxy;
    private String mVideoUrl;
    private boolean mRepeat;
    private boolean mError;
    /**
     * Both completion flags start true so an idle view counts as finished; start clears them.
     */
    private boolean mVideoCompleted = true;
    private boolean mAudioCompleted = true;
    private String mAudioUrl;
    private boolean mMuted = false;
    /**
     * The requested volume is kept apart from the mute state so unmuting restores it.
     */
    private float mVolume = 1;
    private AudioPlayer mAudioPlayer;

    public KTVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        if (!isInEditMode()) {
            // In the layout editor preview no proxy is looked up; without an initialised
            // ProxyMananger the proxy stays null and setSource plays sources directly.
            mProxy = ProxyMananger.isInited() ? ProxyMananger.getInstance(context.getApplicationContext()).getProxy() : null;
        }
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.KTVideoView, 0, 0
        );
        try {
            // The repeat XML attribute defaults to false.
            mRepeat = a.getBoolean(R.styleable.KTVideoView_repeat, false);
        } finally {
            a.recycle();
        }
        mAudioPlayer = new AudioPlayer();
        mAudioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                Log.d(TAG, "audio completed");
                // When the audio ends the video is no longer turned down, so volume returns to 1
                // before the repeat check.
                mAudioCompleted = true;
                mVolume = 1;
                setVolume(1);
                checkRepeat();
            }
        });
    }

    public KTVideoView(Context context) {
        this(context, null);
    }

    public KTVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void setAudioSource(String audioSource) {
        // A null-aware comparison: passing the current source again changes nothing, so playing
        // audio is not restarted.
        if (!(mAudioUrl == null ? audioSource == null : mAudioUrl.equals(audioSource))) {
            if (mAudioUrl != null) {
                mAudioPlayer.stopPlayback();
            }
            // An empty string is stored as null, so it means no audio track, just like null.
            if (audioSource != null && audioSource.isEmpty()) {
                mAudioUrl = null;
            } else {
                mAudioUrl = audioSource;
            }
            mAudioCompleted = true;
            mAudioPlayer.setAudioSource(mAudioUrl);
        }
    }

    public void setSource(@NonNull String videoSource, @Nullable String audioSource) {
        mIsVideoSourceSetted = true;
        LogUtil.d(TAG, "setSource, videoUrl = " + videoSource);
        setAudioSource(audioSource);
        // The same URL again does not reload the video, so repeated updates do not restart
        // playback.
        if (mVideoUrl == null || !mVideoUrl.equals(videoSource)) {
            // The cache listener of the previous source goes; only the current one is registered.
            if (mProxy != null && mVideoUrl != null) {
                mProxy.unregisterCacheListener(this, mVideoUrl);
            }
            mVideoUrl = videoSource;
            mVideoCompleted = true;
            boolean isCached = false;
            // A non-null result from DBManager is used as the path and counted as cached without a
            // file check; otherwise the proxy's cache path is checked on disk.
            String cachedUrl = DBManager.getInstance().queryVideoByUrl(videoSource);
            if (cachedUrl == null) {
                cachedUrl = VideoCacheUtil.getVideoCachedPath(mContext.getApplicationContext(), videoSource);
                isCached = new File(cachedUrl).exists();
            } else {
                isCached = true;
            }

            String proxyUrl = null;

            // Cached videos and sources that are existing local files skip the proxy.
            if (!isCached && !new File(videoSource).exists()) {
                if (mProxy != null) {
                    mProxy.registerCacheListener(this, videoSource);
                }
                // Without a proxy, proxyUrl stays null and playback falls back to the source URL.
                proxyUrl = mProxy != null ? mProxy.getProxyUrl(videoSource) : null;
                LogUtil.d(TAG, videoSource + " = videoUrl,, proxyUrl = " + proxyUrl);
            }

            if (isCached) {
                LogUtil.d(TAG, "play video from cache file, " + cachedUrl);
                this.setVideoPath(cachedUrl);
            } else if (proxyUrl != null) {
                LogUtil.d(TAG, "play video from proxyUrl, " + proxyUrl);
                this.setVideoPath(proxyUrl);
            } else {
                LogUtil.d(TAG, "play video from source video url, " + mVideoUrl);
                this.setVideoPath(mVideoUrl);
            }

        }
    }

    public void setRepeat(boolean repeat) {
        mRepeat = repeat;
    }

    private void checkRepeat() {
        if (mRepeat && !mError) {
            // Without audio only the video has to finish. For example, if the video ends at 10 s
            // and the audio at 12 s, the restart happens on the audio completion.
            if (mVideoCompleted && (mAudioUrl == null || mAudioCompleted)) {
                start();
            }
        }
    }

    void setMuted(boolean muted) {
        mMuted = muted;
        // Re-applies the stored volume so muting takes effect at once.
        setVolume(mVolume);
    }

    @Override
    public void setVolume(float volume) {
        mVolume = volume;
        // For example, when muted with mVolume 0.3 the player gets 0 while mVolume stays 0.3 for
        // unmuting.
        super.setVolume(mMuted ? 0 : mVolume);
    }

    @Override
    public void start() {
        Log.d(TAG, "start");
        super.start();
        mVideoCompleted = false;
        mAudioCompleted = false;
        // Clearing mError lets repeat work again after a restart that follows an error.
        mError = false;
        // Audio starts only if the video actually started playing; otherwise the video plays at
        // full volume.
        if (mAudioUrl != null && isPlaying()) {
            setVolume(0.3f);
            mAudioPlayer.start();
        } else {
            setVolume(1);
        }
    }

    @Override
    public void pause() {
        Log.d(TAG, "pause");
        super.pause();
        if (mAudioUrl != null) {
            mAudioPlayer.pause();
        }
    }

    @Override
    public void suspend() {
        Log.d(TAG, "suspend");
        super.suspend();
        if (mAudioUrl != null) {
            // suspend stops the audio player rather than pausing it; resume then calls its resume.
            mAudioPlayer.stopPlayback();
        }
    }

    @Override
    public void resume() {
        Log.d(TAG, "resume");
        super.resume();
        if (mAudioUrl != null) {
            mAudioPlayer.resume();
        }
    }

    @Override
    public void seekTo(int msec) {
        Log.d(TAG, "seekTo " + msec);
        super.seekTo(msec);
        if (mAudioUrl != null) {
            // The audio is moved to the same millisecond offset and restarted if the video plays
            // but the audio does not, for example after the audio had finished.
            mAudioPlayer.seekTo(msec);
            if (isPlaying() && !mAudioPlayer.isPlaying()) {
                setVolume(0.3f);
                mAudioPlayer.start();
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.d(TAG, "video completed");
        super.onCompletion(mp);
        mVideoCompleted = true;
        checkRepeat();
    }

    @Override
    public boolean onError(MediaPlayer mp, int framework_err, int impl_err) {
        // The flag blocks repeat until the next start clears it.
        mError = true;
        return super.onError(mp, framework_err, impl_err);
    }

    @Override
    public void onCacheAvailable(File cacheFile, String url, int percentsAvailable) {
        Log.d(TAG, cacheFile.getAbsolutePath() + " = local path, " + "onCacheAvailable, url = " + url + ", percent = " + percentsAvailable);
    }

    public void destroyProxy() {
        LogUtil.d(TAG, mProxy + " = mProxy, video destroyProxy() mVideoUrl = " + mVideoUrl);
        if (mProxy != null) {
            if(mVideoUrl != null) {
                mProxy.unregisterCacheListener(this, mVideoUrl);
            }
            // With the proxy gone, a later setSource plays sources without the proxy.
            mProxy = null;
        }
    }

}
