package com.welderel.selrino.android.shop.activity;

import android.app.Activity;

// SKELETON: to be written for real
public class WebViewActivity extends Activity {
}
