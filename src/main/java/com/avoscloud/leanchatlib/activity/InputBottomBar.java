package com.avoscloud.leanchatlib.activity;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.avoscloud.leanchatlib.event.InputBottomBarEvent;
import com.avoscloud.leanchatlib.event.InputBottomBarRecordEvent;
import com.avoscloud.leanchatlib.event.InputBottomBarTextEvent;
import com.ixroria.R;
import com.ixroria.audio.AudioRecorder;
import com.ixroria.leancloud.util.Constants;

import de.greenrobot.event.EventBus;

/**
 * The chat's input bar. Every event it posts carries the bar's tag, so only the chat that tagged
 * it acts: text and recorded audio as their own events, and the actions as InputBottomBarEvent
 * (0 gallery, 1 camera, 4 take video).
 */
public class InputBottomBar extends LinearLayout {

  public static final int ACTION_GALLERY = 0;
  public static final int ACTION_CAMERA = 1;
  public static final int ACTION_VIDEO = 4;

  public interface ScrollCallback {
    void handleScrollBottom();
  }

  private EditText mContentEditText;
  private View mSendButton;
  private View mRecordButton;
  private View mVideoButton;
  private ScrollCallback mScrollCallback;
  private AudioRecorder mAudioRecorder;

  public InputBottomBar(Context context) {
    this(context, null);
  }

  public InputBottomBar(Context context, AttributeSet attrs) {
    super(context, attrs);
    setOrientation(VERTICAL);
    LayoutInflater.from(context).inflate(R.layout.input_bottom_bar, this);
    mContentEditText = (EditText) findViewById(R.id.input_bar_et_content);
    mSendButton = findViewById(R.id.input_bar_btn_send);
    mRecordButton = findViewById(R.id.input_bar_btn_record);
    mVideoButton = findViewById(R.id.input_bar_btn_video);

    mSendButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        String content = mContentEditText.getText().toString();
        if (!TextUtils.isEmpty(content.trim())) {
          mContentEditText.setText("");
          EventBus.getDefault().post(new InputBottomBarTextEvent(content, getTag()));
        }
      }
    });
    mContentEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus && mScrollCallback != null) {
          mScrollCallback.handleScrollBottom();
        }
      }
    });
    findViewById(R.id.input_bar_btn_picture).setOnClickListener(actionListener(ACTION_GALLERY));
    findViewById(R.id.input_bar_btn_camera).setOnClickListener(actionListener(ACTION_CAMERA));
    mVideoButton.setOnClickListener(actionListener(ACTION_VIDEO));
    mRecordButton.setOnTouchListener(new OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
          startRecord();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
          stopRecord(true);
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
          stopRecord(false);
        }
        return true;
      }
    });
  }

  private OnClickListener actionListener(final int action) {
    return new OnClickListener() {
      @Override
      public void onClick(View v) {
        EventBus.getDefault().post(new InputBottomBarEvent(action, getTag()));
      }
    };
  }

  private void startRecord() {
    if (mAudioRecorder == null) {
      mAudioRecorder = new AudioRecorder(null);
    }
    mRecordButton.setPressed(true);
    if (!mAudioRecorder.startRecording()) {
      mRecordButton.setPressed(false);
    }
  }

  /**
   * Sends the recording when the finger is lifted; a cancelled touch drops it.
   */
  private void stopRecord(boolean send) {
    mRecordButton.setPressed(false);
    if (mAudioRecorder == null) {
      return;
    }
    String path = mAudioRecorder.stopRecording();
    if (!send) {
      mAudioRecorder.delete();
    } else if (!TextUtils.isEmpty(path)) {
      EventBus.getDefault().post(new InputBottomBarRecordEvent(path, getTag()));
    }
  }

  /**
   * Taking a video is offered in game rooms only, where the chat sends it.
   */
  public void setRoomType(int roomType) {
    mVideoButton.setVisibility(roomType == Constants.ROOM_TYPE_GAME ? VISIBLE : GONE);
  }

  public void setScrollCallback(ScrollCallback callback) {
    mScrollCallback = callback;
  }

  public void resetInputBottomBar() {
    hideSoftInput();
    mContentEditText.clearFocus();
  }

  public void hideSoftInput() {
    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    if (imm != null) {
      imm.hideSoftInputFromWindow(mContentEditText.getWindowToken(), 0);
    }
  }
}
