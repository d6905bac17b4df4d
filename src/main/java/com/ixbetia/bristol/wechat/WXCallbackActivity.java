package com.ixbetia.bristol.wechat;

import android.app.Activity;

/**
 * Declares no behaviour of its own beyond Activity.
 */
public class WXCallbackActivity extends Activity {
    }
