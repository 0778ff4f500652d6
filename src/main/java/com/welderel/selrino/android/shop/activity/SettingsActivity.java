/*
 * Lets the user log in, register, log out, redeem a voucher and reset the chosen shop category,
 * switching a ViewAnimator between a logged-out page (child 0) and a logged-in page (child 1).
 * Button clicks and Enter key presses both lead into performLogin, performRegister or direct
 * LoginHelper calls, each preceded by setting up and showing the application-wide UI blocker.
 * LoginHelper answers through the ILoginHelperCallback methods, which update the page, show toasts
 * and dismiss the blocker on failure. When started with INTENT_KEY_INSTANT_RESPONSE, a successful
 * login ends the activity with RESULT_OK instead of showing the logged-in page.
 */
package com.welderel.selrino.android.shop.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.welderel.selrino.android.BaseActivity;
import com.welderel.selrino.android.SelriNoApplication;
import com.welderel.selrino.android.R;
import com.welderel.selrino.android.reader.activity.BookmarksActivity;
import com.welderel.selrino.android.shop.view.CustomMenu;
import com.welderel.selrino.android.shop.view.CustomMenuItem;
import com.welderel.selrino.android.task.ILoginHelperCallback;
import com.welderel.selrino.android.util.BroadcastHelper;
import com.welderel.selrino.android.util.DownloadManager;
import com.welderel.selrino.android.util.LoginHelper;
import com.welderel.selrino.android.util.SharedPreferencesHelper;

import java.util.ArrayList;

/**
 * The same instance serves as click listener, key listener and LoginHelper callback, so every
 * handler tells its source apart by view id or by which callback fires.
 */
public class SettingsActivity extends BaseActivity implements View.OnClickListener, View.OnKeyListener,
        ILoginHelperCallback {
    /**
     * Boolean intent extra read in onCreate; when true, onPostLogin finishes with RESULT_OK after
     * a successful login, so a caller only sees that result if it started this activity for a
     * result.
     */
    public static final String INTENT_KEY_INSTANT_RESPONSE = "intent_key_instant_response";

    /**
     * Shared singleton from LoginHelper.getInstance(); onCreate and onPostLogin also read the
     * current login type and name from it.
     */
    private LoginHelper mLoginHelper;
    private ViewAnimator mAnimator;
    
    private EditText mTextLoginMail;
    private EditText mTextLoginPassword;
    
    private EditText mTextRegisterMail;
    private EditText mTextRegisterPassword;
    private EditText mTextRegisterPasswordConfirm;
    private EditText mTextRegisterVoucher;
    
    private EditText mTextVoucher;
    
    private TextView mTextViewLogedInName;
    
    /**
     * Set only by onPostRegister before the automatic login that follows a registration, so
     * onPostLogin skips its success toast once; onPostLogin resets it to false after every call.
     */
    boolean mHideLoginToast = false;
    private CustomMenu mCustomMenu;
    private SharedPreferencesHelper mPreferences;
    private boolean mInstantResponse;
    
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        mPreferences = new SharedPreferencesHelper(this, "com.welderel.selrino.android");
        mInstantResponse = getIntent().getBooleanExtra(INTENT_KEY_INSTANT_RESPONSE, false);
        mLoginHelper = LoginHelper.getInstance();
        mAnimator = (ViewAnimator) findViewById(R.id.activity_settings_animator);
        
        mTextViewLogedInName = (TextView) findViewById(R.id.activity_settings_logout_text_login);
        
        mTextLoginMail = (EditText) findViewById(R.id.activity_settings_login_edit_text_mail);
        mTextLoginPassword = (EditText) findViewById(R.id.activity_settings_login_edit_text_password);

        mTextRegisterMail = (EditText) findViewById(R.id.activity_settings_register_edit_text_mail);
        mTextRegisterPassword = (EditText) findViewById(R.id.activity_settings_register_edit_text_password);
        mTextRegisterPasswordConfirm = (EditText) findViewById(R.id.activity_settings_register_edit_text_password_confirm);
        mTextRegisterVoucher = (EditText) findViewById(R.id.activity_settings_register_edit_text_register_voucher);
        
        mTextVoucher = (EditText) findViewById(R.id.activity_settings_logout_voucher_edit_text);
        
        // Only the last field of each form gets a key listener, so Enter there submits that form;
        // see onKey.
        mTextLoginPassword.setOnKeyListener(this);
        mTextRegisterPasswordConfirm.setOnKeyListener(this);
        mTextRegisterVoucher.setOnKeyListener(this);
        mTextVoucher.setOnKeyListener(this);
        
        // The variable is reused for four buttons; all share this activity as click listener and
        // are told apart by id in onClick.
        Button loginButton = (Button) findViewById(R.id.activity_settings_logout_voucher_button_logout);
        loginButton.setOnClickListener(this);
        
        loginButton = (Button) findViewById(R.id.activity_settings_login_button_login);
        loginButton.setOnClickListener(this);
        
        loginButton = (Button) findViewById(R.id.activity_settings_register_button_register);
        loginButton.setOnClickListener(this);

        loginButton = (Button) findViewById(R.id.activity_settings_logout_button_logout);
        loginButton.setOnClickListener(this);
        
        // Category switching is offered only when the database holds more than one category; with
        // zero or one, or a null cursor, both frames are hidden. The cursor is used only for its
        // count and is closed right after.
        Cursor allCategories = SelriNoApplication.getDatabaseAdapter().getAllCategories();
        if(allCategories != null && allCategories.getCount()>1) {
           findViewById(R.id.activity_settings_change_category_logged_out).setOnClickListener(this); 
           findViewById(R.id.activity_settings_change_category_logged_in).setOnClickListener(this);
        } else {
            findViewById(R.id.activity_settings_change_category_frame_logged_out).setVisibility(View.GONE);
            findViewById(R.id.activity_settings_change_category_frame_logged_in).setVisibility(View.GONE);
        }
        if(allCategories != null)
            allCategories.close();
        
        //disable Voucher if set in parameters
        if(SelriNoApplication.getBooleanValue("settings_disable_voucher")){
            findViewById(R.id.activity_settings_logout_voucher_stuff).setVisibility(View.GONE);
            mTextRegisterVoucher.setVisibility(View.GONE);
        }
        

        
        //disable registration if set in parameters
        if(SelriNoApplication.getBooleanValue("settings_disable_register") || mLoginHelper.getLoginType().equalsIgnoreCase("normal")){
            if(SelriNoApplication.getBooleanValue("settings_disable_register"))
                findViewById(R.id.activity_settings_logout_frame).setVisibility(View.GONE);
            mTextViewLogedInName.setText(mLoginHelper.getLoginName());
            mAnimator.setDisplayedChild(1);
        } else {
            mAnimator.setDisplayedChild(0);
        }
        
        mCustomMenu = (CustomMenu) findViewById(R.id.settings_activity_custom_menu);
        // Must follow the findViewById above, because initCustomMenu writes its items into
        // mCustomMenu.
        initCustomMenu();
    }
 

    /**
     * Builds three entries, shop, bookmarks and search, each an anonymous CustomMenuItem whose
     * onClick does the navigation; the menu is opened and closed from onKeyDown.
     */
    private void initCustomMenu() {
        ArrayList<CustomMenuItem> items = new ArrayList<CustomMenuItem>();
        items.add(new CustomMenuItem(getString(R.string.button_text_shop), getResources(),
                R.drawable.title_activity_menu_item_kiosk_levellist) {

            @Override
            public void onClick() {
                Intent intent = new Intent(getBaseContext(), TitleActivity.class);
                startActivity(intent);
            }

        });
        items.add(new CustomMenuItem(getString(R.string.button_text_bookmarks), getResources(),
                R.drawable.title_activity_menu_item_bookmarks_levellist) {

            @Override
            public void onClick() {
                Intent intent = new Intent(getBaseContext(),
                        BookmarksActivity.class);
                startActivity(intent);
            }

        });
        items.add(new CustomMenuItem(getString(R.string.button_text_search), getResources(),
                R.drawable.title_activity_menu_item_search_levellist) {

            @Override
            public void onClick() {
                onSearchRequested();
            }

        });
        
        mCustomMenu.setLayoutItems(items);
    }
    
    /**
     * Focus is cleared from the custom menu first. Only the actions that consume typed text set
     * the flag that hides the soft keyboard afterwards; logout and category change leave the
     * keyboard as it is.
     */
    public void onClick(View v) {
        mCustomMenu.clearFocus();
        boolean hideKeayboard = false;

        if(v.getId() == R.id.activity_settings_login_button_login) {
            hideKeayboard = true;
            performLogin();
        } else if(v.getId() == R.id.activity_settings_register_button_register) {
            hideKeayboard = true;
            performRegister();
            
        } else if(v.getId()==R.id.activity_settings_logout_button_logout) {
            SelriNoApplication.setUpUiBlocker(this);
            SelriNoApplication.showUiBlocker();
            // LoginHelper reports back through onPostLogout, which switches the animator to child
            // 0.
            mLoginHelper.logOut(this);
            
        } else if(v.getId()==R.id.activity_settings_logout_voucher_button_logout) {
            // Empty voucher text does nothing; any other text is sent as typed without trimming,
            // so a voucher of only spaces still passes this check.
            if(!mTextVoucher.getText().toString().equalsIgnoreCase("")){
                SelriNoApplication.setUpUiBlocker(this);
                SelriNoApplication.showUiBlocker();
                hideKeayboard = true;
                mLoginHelper.redeemVoucher(mTextVoucher.getText().toString());
            }
            
        }else if (v.getId() == R.id.activity_settings_change_category_logged_in
                || v.getId() == R.id.activity_settings_change_category_logged_out) {
            // Removes the stored "selectedCategory" preference, asks BroadcastHelper to reload the
            // shop, and closes this screen.
            new SharedPreferencesHelper(this, "com.welderel.selrino.android").remove("selectedCategory");
            mPreferences.putLong("test", 1l);
            BroadcastHelper.reloadShop();
            finish();
        }
        
        // The clicked view's window token identifies the window whose soft keyboard is hidden.
        if(hideKeayboard){            
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }


    /**
     * Reacts only to Enter on key-up, so the key-down of the same press passes through untouched.
     * The return value is true only when a form was submitted, marking the event consumed; every
     * other key returns false and keeps its normal behaviour in the EditText.
     */
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean hideKeyboard = false;
        if(event.getAction()==KeyEvent.ACTION_UP){
            if(keyCode==KeyEvent.KEYCODE_ENTER){
                if(v.getId() == R.id.activity_settings_login_edit_text_password){
                    hideKeyboard = true;
                    performLogin();
                }else if(v.getId() == R.id.activity_settings_register_edit_text_password_confirm){
                    if(SelriNoApplication.getBooleanValue("settings_disable_voucher")){
                        hideKeyboard = true;
                        performRegister();
                    }
                }else if(v.getId() == R.id.activity_settings_register_edit_text_register_voucher){
                    if(!SelriNoApplication.getBooleanValue("settings_disable_voucher")){
                        hideKeyboard = true;
                        performRegister();
                    }
                }else if(v.getId() == R.id.activity_settings_logout_voucher_edit_text && !mTextVoucher.getText().toString().equalsIgnoreCase("")){
                        hideKeyboard = true;
                        SelriNoApplication.setUpUiBlocker(this);
                        SelriNoApplication.showUiBlocker();
                        mLoginHelper.redeemVoucher(mTextVoucher.getText().toString());
                }
                if(hideKeyboard){            
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }
        return hideKeyboard;
    }

    /**
     * The blocker is shown before the call; LoginHelper answers via onPostLogin with this activity
     * as callback.
     */
    private void performLogin() {
        SelriNoApplication.setUpUiBlocker(this);
        SelriNoApplication.showUiBlocker();
        mLoginHelper.loginUser(mTextLoginMail.getText().toString(), mTextLoginPassword.getText().toString(), this);
    }

    private void performRegister() {
        SelriNoApplication.setUpUiBlocker(this);
        SelriNoApplication.showUiBlocker();
        // An empty voucher field is passed as null rather than as an empty string; the answer
        // arrives in onPostRegister.
        mLoginHelper.registerUser(mTextRegisterMail.getText().toString(), mTextRegisterPassword.getText().toString(), 
                mTextRegisterPasswordConfirm.getText().toString(), 
                (mTextRegisterVoucher.getText().toString().equalsIgnoreCase("") ? null : mTextRegisterVoucher.getText().toString()) , this);
    }

    
    
    /**
     * The hardware menu key opens or closes the custom menu and is consumed; other keys keep the
     * default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean returnval;
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                mCustomMenu.toggleMenu();
                returnval = true;
                break;

            default:
                returnval = super.onKeyDown(keyCode, event);
                break;
        }
        return returnval;
    }
    
    @Override
    public void onPostLogin(boolean loginSuccessful) {
        if(loginSuccessful){
            if(!mHideLoginToast)
                Toast.makeText(this, getString(R.string.toast_login_success), Toast.LENGTH_SHORT).show();
            DownloadManager.getInstance().cancelAllLowPrioDownloads();
            SelriNoApplication.getParseProfileTask().startDownload();
            if(!mInstantResponse){
                mTextViewLogedInName.setText(mLoginHelper.getLoginName());
                mAnimator.setDisplayedChild(1);
            } else {
                SelriNoApplication.dismissUiBlocker();
                setResult(RESULT_OK);
                finish();
            }
        } else {
            Toast.makeText(this, getString(R.string.toast_login_failed), Toast.LENGTH_SHORT).show();
            SelriNoApplication.dismissUiBlocker();
        }
        // The reset runs on success and failure alike, so a suppressed toast never carries over to
        // a later manual login.
        mHideLoginToast = false;
    }
    
    @Override
    public void onPostRegister(boolean registerSuccessful) {
        if(registerSuccessful){
            mHideLoginToast = true;
            Toast.makeText(this, getString(R.string.toast_register_success), Toast.LENGTH_SHORT).show();
            mLoginHelper.loginUser(mTextRegisterMail.getText().toString(), mTextRegisterPassword.getText().toString(), this);
        } else {
            Toast.makeText(this, getString(R.string.toast_register_failed), Toast.LENGTH_SHORT).show();
            SelriNoApplication.dismissUiBlocker();
        }
    }
    @Override
    public void onPostLogout() {
        SelriNoApplication.getParseProfileTask().startDownload();
        mAnimator.setDisplayedChild(0);
    }
}
