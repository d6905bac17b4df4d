/*
 * Builds the harness the chat tests share. The constructor launches MainActivity and makes the JS
 * startup calls in order: runtime ready, LeanCloud setup, then login. Other helpers mount an
 * IMView and lay it out at 720x1280, and filter the bridge's recorded JS calls into app-wide
 * events or one view's direct events. Peer members send and read through their own AVIMClient,
 * opened only for that operation and closed afterwards. Every helper idles the main looper after
 * its work, so callbacks posted there have run before the caller asserts. close must run after
 * each test to log out and destroy the activity.
 */
package com.ixroria.leancloud;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMException;
import com.avos.avoscloud.im.v2.AVIMMessage;
import com.avos.avoscloud.im.v2.AVIMMessageManager;
import com.avos.avoscloud.im.v2.callback.AVIMMessagesQueryCallback;
import com.avoscloud.leanchatlib.controller.MessageHandler;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JSCall;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.UIManagerModule;
import com.ixroria.MainActivity;
import com.ixroria.RNBridgeManagerModule;
import com.ixroria.leancloud.entity.KTTextMessage;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * What the chat tests share: the app started as the host starts it, JS's calls into it, the
 * events it sends back, and other members of a conversation on their own clients.
 */
public class ChatTestSupport {
    public final MainActivity activity;
    public final ReactInstanceManager manager;
    private final ActivityController<MainActivity> mController;
    /**
     * The React root tag of MainActivity's first content child. Every IMView the tests mount is
     * created under it.
     */
    private final int mRootTag;

    /** Starts the app and, as the JS bundle does, sets LeanCloud up and logs the user in. */
    public ChatTestSupport(String userId, String userName) throws Exception {
        // This test's application already exists when the constructor runs, so the last
        // MessageHandler in the list belongs to this test's app.
        dropEarlierAppsHandlers();
        RNBridgeManagerModule.onDestory();
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        activity = mController.get();
        manager = ((ReactApplication) activity.getApplication()).getReactNativeHost().getReactInstanceManager();
        mRootTag = ((ReactRootView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getRootViewTag();
        // These calls come in the order the JS bundle makes them at startup. Setup takes the app
        // id and key, and login comes last with the user id and name.
        manager.callNativeMethod("RNBridgeManager", "jsRuntimeDidReady");
        manager.callNativeMethod("RNBridgeManager", "setupLeanCloud", "appId", "appKey");
        manager.callNativeMethod("RNBridgeManager", "userDidLoginWithUserId", userId, userName, "");
        // Drains the work that login posted, so a test can mount a chat straight away.
        idle();
    }

    /** Logs out and closes the app. */
    public void close() {
        manager.callNativeMethod("RNBridgeManager", "userDidLogout");
        // Logout work is drained while the activity is still alive, then again after pause, stop
        // and destroy, so nothing posted during teardown is left for the next test.
        idle();
        mController.pause().stop().destroy();
        idle();
    }

    /**
     * Each test's app is a process of its own, but this JVM keeps the IM handlers every earlier
     * App.onCreate registered: only the latest app's MessageHandler is kept.
     */
    @SuppressWarnings("unchecked")
    private static void dropEarlierAppsHandlers() throws Exception {
        // sHandlers is a static list of entries whose second element is the handler. The field is
        // not public, so it is reached through reflection.
        Field field = AVIMMessageManager.class.getDeclaredField("sHandlers");
        field.setAccessible(true);
        List<Object[]> handlers = (List<Object[]>) field.get(null);
        // The first pass leaves latest at the last MessageHandler entry in list order. Entries
        // whose handler is of another type are never touched.
        Object[] latest = null;
        for (Object[] handler : handlers) {
            latest = handler[1] instanceof MessageHandler ? handler : latest;
        }
        for (Object[] handler : handlers) {
            // The entries are compared by identity, so every MessageHandler entry except the
            // single latest one is removed.
            if (handler[1] instanceof MessageHandler && handler != latest) {
                handlers.remove(handler);
            }
        }
    }

    /** Mounts an IMView the way JS does and lays it out on a phone-sized screen. */
    public IMView mountChat(int tag, int roomType, String conversationId) {
        // Room type and conversation id come from the caller, while the team and game ids are
        // fixed. Tests therefore expect gameId game1 in the view's tap events.
        WritableMap props = Arguments.createMap();
        props.putInt("roomType", roomType);
        props.putString("conversationId", conversationId);
        props.putString("teamId", "team1");
        props.putString("gameId", "game1");
        manager.callNativeMethod("UIManager", "createView", tag, "IMView", mRootTag, props);
        idle();
        // The view is resolved by the same tag it was created with, after idle has run the work
        // createView posted.
        IMView view = (IMView) ((UIManagerModule) manager.getNativeModule("UIManager")).resolveView(tag);
        layout(view);
        return view;
    }

    public static void layout(View view) {
        // EXACTLY specs force 720x1280 whatever size the view asks for, so the RecyclerView lays
        // out child rows that tests can read with getChildAt.
        view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 720, 1280);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; background work posts back to it. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // A 30 s wall-clock limit. Each round idles the main looper and then sleeps 20 ms, so
        // background threads can post back in the meantime.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle();
            Thread.sleep(20);
        }
    }

    /** The payloads of the app-wide events named name that went to JS. */
    public List<ReadableMap> emitted(String name) {
        List<ReadableMap> events = new ArrayList<>();
        for (JSCall call : manager.getCurrentReactContext().getJSCalls()) {
            // App events are emit calls with the event name in args[0] and the payload in args[1].
            // The list keeps the recorded order, so get(0) is the earliest.
            if (call.method.equals("emit") && call.args[0].equals(name)) {
                events.add((ReadableMap) call.args[1]);
            }
        }
        return events;
    }

    /** The payloads of the direct events named name that the view with this tag sent. */
    public List<ReadableMap> directEvents(int tag, String name) {
        List<ReadableMap> events = new ArrayList<>();
        for (JSCall call : manager.getCurrentReactContext().getJSCalls()) {
            // Direct view events are receiveEvent calls carrying the tag, the event name and the
            // payload. equals on args[0] compares the boxed Integer tag against the autoboxed int.
            if (call.method.equals("receiveEvent") && call.args[0].equals(tag) && call.args[1].equals(name)) {
                events.add((ReadableMap) call.args[2]);
            }
        }
        return events;
    }

    /**
     * Another member of the conversation, on another device: its client is online only while it
     * sends or reads, so the app's handlers never see what it receives.
     */
    private static AVIMConversation peer(String clientId, String conversationId) {
        // Gets the client for that id, which differs from the logged-in user's client whenever the
        // ids differ.
        return AVIMClient.getInstance(clientId).getConversation(conversationId);
    }

    private static void online(String clientId, boolean online) {
        if (online) {
            // No callback is passed to open or close, and the idle after them lets their posted
            // work finish.
            AVIMClient.getInstance(clientId).open(null);
        } else {
            AVIMClient.getInstance(clientId).close(null);
        }
        idle();
    }

    /** The argument of updateLastMessagesInfoWithConversationIds: id to isGameOrHostRoom. */
    public static WritableMap ids(String conversationId, boolean isGameOrHostRoom) {
        // Each conversation id is a key whose boolean value tells whether it is a game or host
        // room.
        WritableMap ids = Arguments.createMap();
        ids.putBoolean(conversationId, isGameOrHostRoom);
        return ids;
    }

    public static Map<String, Object> attrs(String userId, String userName) {
        // Every message the tests send carries its sender under the userid and username keys.
        Map<String, Object> attrs = new HashMap<>();
        attrs.put("userid", userId);
        attrs.put("username", userName);
        return attrs;
    }

    public static KTTextMessage text(String text, String userId, String userName) {
        KTTextMessage message = new KTTextMessage();
        message.setText(text);
        message.setAttrs(attrs(userId, userName));
        return message;
    }

    public static void send(String clientId, String conversationId, AVIMMessage message) {
        online(clientId, true);
        // No send callback is passed. The idle lets the send finish before the peer's client
        // closes again.
        peer(clientId, conversationId).sendMessage(message, null);
        idle();
        online(clientId, false);
    }

    /** The newest page of the conversation as the member reads it. */
    public static List<AVIMMessage> history(String clientId, String conversationId) {
        // A holder list lets the anonymous callback hand its page out. get(0) below relies on done
        // having run during the single idle.
        final List<List<AVIMMessage>> result = new ArrayList<>();
        online(clientId, true);
        peer(clientId, conversationId).queryMessages(new AVIMMessagesQueryCallback() {
            @Override
            public void done(List<AVIMMessage> messages, AVIMException e) {
                result.add(messages);
            }
        });
        idle();
        online(clientId, false);
        return result.get(0);
    }

    public static AVIMMessage last(List<AVIMMessage> messages) {
        // The last element is the newest message. An empty list makes get throw, so lastIs checks
        // isEmpty first.
        return messages.get(messages.size() - 1);
    }
}
