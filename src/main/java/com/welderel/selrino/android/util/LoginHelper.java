package com.welderel.selrino.android.util;

import android.content.Context;
import android.os.AsyncTask;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.welderel.selrino.android.SelriNoApplication;
import com.welderel.selrino.android.R;
import com.welderel.selrino.android.task.ILoginHelperCallback;
import com.welderel.selrino.android.util.io.FileHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/**
 * Class for handling user login and registration at the portal.
 */
public final class LoginHelper implements ILoginHelperCallback {

	/* * * * * * * * *
	 * Constants     *
	 * * * * * * * * */
	private static final String LOG_TAG = LoginHelper.class.getSimpleName();
    
    /* * * * * * * * *
	 * Shared        *
	 * * * * * * * * */
    private static LoginHelper mInstance = new LoginHelper();
    
    public static LoginHelper getInstance() {
    	return mInstance;
    }
    
    /* * * * * * * * *
	 * Members       *
	 * * * * * * * * */
    private ILoginHelperCallback mReturnCallback;
    /**
     * The application instance is read when the static singleton is built, so the application
     * object must exist before getInstance is first called.
     */
    private final Context mContext = SelriNoApplication.getApplicationInstance();
    private final SharedPreferencesHelper mPreferences = 
    		new SharedPreferencesHelper(mContext,SharedPreferencesHelper.SHARED_PREFERENCES);
    private final String mDefaultEmailConstruction;
    
    /* * * * * * * * *
	 * Constructor   *
	 * * * * * * * * */  
    private LoginHelper() {
    	final TelephonyManager telephoneManager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
        // getDeviceId can return null on devices without telephony, so the fallback below keeps
        // the default email from starting with "null".
        String uniqueDeviceIdentifier = telephoneManager.getDeviceId();
        if (uniqueDeviceIdentifier == null) {
        	uniqueDeviceIdentifier = Settings.Secure.getString(mContext.getContentResolver(),Settings.Secure.ANDROID_ID); 
        }
        // The temp account's email is derived from the device, so the same device always registers
        // and logs in with the same address.
        mDefaultEmailConstruction = uniqueDeviceIdentifier + ".android_default@publisher.example";
    }

    /* * * * * * * * *
	 * Public        *
	 * * * * * * * * */  
    /**
	 * Tries to login a user with given email / password combination
	 * 
	 * @param email The Users email address
	 * @param password The Users password
	 * @param callback Callback with on-Result
	 */
    public void loginUser(final String email, final String password, final ILoginHelperCallback callback) {
    	new AsyncTask<Void,Void,Boolean>(){
    		protected Boolean doInBackground(Void... params) {
    			boolean returnValue = false;
    			BufferedReader reader = null;
    			try {
    				final HttpPost login = new HttpPost(
    						SelriNoApplication.getStringValue("server_title_meta_xml_pre_hash")+"mobile/auth/login");
    				
    				// A temp user sends its stored token as original_user_token so the server can
    				// link the new login to the temporary account.
    				if(getLoginType().equalsIgnoreCase("temp")) {
    					login.setEntity(new StringEntity(String.format("{\"mobile_user\":{\"profile_id\":\"%d\",\"email\":\"%s\",\"password\":\"%s\",\"original_user_token\":\"%s\"}}",
            						SelriNoApplication.getIntegerValue("server_title_meta_xml_profile_id"),
            						escapeJson(email),escapeJson(password),escapeJson(mPreferences.getString(SharedPreferencesHelper.HASH)))));
    				} else {
	    				login.setEntity(new StringEntity(String.format("{\"mobile_user\":{\"profile_id\":\"%d\",\"email\":\"%s\",\"password\":\"%s\"}}",
	    						SelriNoApplication.getIntegerValue("server_title_meta_xml_profile_id"),escapeJson(email),escapeJson(password))));
    				}
    				login.addHeader("Content-Type","application/json");
    				login.addHeader("Accept","application/json");
    				final HttpResponse response = new DefaultHttpClient().execute(login);
    				reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
    	            // Only the first line of the body is parsed, so the server must return the
    	            // JSON object on a single line; a non-JSON body throws and the login counts as
    	            // failed.
    	            final JSONObject jObject = new JSONObject(reader.readLine());
    	            switch(response.getStatusLine().getStatusCode()) {
    	            case 200:
    	            	// The token, name and type are stored only on status 200; any other code
    	            	// leaves the stored login untouched and reports false.
    	            	mPreferences.putString(SharedPreferencesHelper.HASH, jObject.getString("auth_token"));
    	            	mPreferences.putString("loginName", email);
    	            	// This writes "normal", but when called through registerAndLogInTempUser,
    	            	// onPostLogin then overwrites it with "temp".
    	            	setLoginType("normal");
    	            	returnValue = true;
    	                break;
    	            default:
    	                break;
    	            }
    			} catch(Exception e) {
    				// Any failure, including network errors and bad JSON, ends up here and yields
    				// false rather than propagating.
    				Log.e(LOG_TAG,e.getMessage(),e);
    			} finally {
    				if(reader != null) {
    					try {
    						reader.close();
    					} catch (IOException e) {
    						Log.e(LOG_TAG,e.toString(),e);
    					}
    				}
    			}
    			return returnValue;
    		};
    		
    		protected void onPostExecute(Boolean result) {
    			// Runs on the UI thread, so callbacks may touch views; callback must not be null.
    			callback.onPostLogin(result);
    			super.onPostExecute(result);
    		};
    	}.execute();
    }
    
    /**
	 * Register a new user
	 * 
	 * @param email New Users email address
	 * @param password New Users password
	 * @param passwordConfim New Users repeated password 
	 * @param voucher New Users voucher (may be null)
	 * @param callback Callback with on-Result
	 */
    public void registerUser(final String email, final String password, final String passwordConfim, final String voucher, final ILoginHelperCallback callback) {
    	new AsyncTask<Void,Void,Boolean>(){
    		protected Boolean doInBackground(Void... params) {
    			boolean returnValue = false;
    			BufferedReader reader = null;
    			try {
    				final HttpPost login = new HttpPost(
    						SelriNoApplication.getStringValue("server_title_meta_xml_pre_hash")+"mobile/auth");

    				if(getLoginType().equalsIgnoreCase("temp")) {
    					// The voucher field is spliced into the format string only when present;
    					// it is escaped for JSON and its "%" doubled so the format writes it as typed.
    					login.setEntity(new StringEntity(String.format("{\"mobile_user\":{\"profile_id\":\"%d\",\"email\":\"%s\",\"password\":\"%s\",\"password_confirmation\":\"%s"+
            					(voucher == null ? "" : "\",\"voucher\":\""+escapeJson(voucher).replace("%", "%%")) +"\",\"original_user_token\":\"%s\"}}",
            						SelriNoApplication.getIntegerValue("server_title_meta_xml_profile_id"),
            						escapeJson(email),escapeJson(password),escapeJson(passwordConfim),escapeJson(mPreferences.getString(SharedPreferencesHelper.HASH)))));
    				} else {
    					login.setEntity(new StringEntity(String.format("{\"mobile_user\":{\"profile_id\":\"%d\",\"email\":\"%s\",\"password\":\"%s\",\"password_confirmation\":\"%s"+
    							(voucher == null ? "" : "\",\"voucher\":\""+escapeJson(voucher).replace("%", "%%")) +"\"}}",
    								SelriNoApplication.getIntegerValue("server_title_meta_xml_profile_id"),escapeJson(email),escapeJson(password),escapeJson(passwordConfim))));
    				}
    				login.addHeader("Content-Type","application/json");
    				login.addHeader("Accept","application/json");
    				final HttpResponse response = new DefaultHttpClient().execute(login);
    				reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
    				// the answer has to be valid JSON, otherwise registration counts as failed
    	            new JSONObject(reader.readLine());
    	            // Registration stores nothing locally; the caller must log in afterwards to
    	            // obtain a token.
    	            switch(response.getStatusLine().getStatusCode()) {
    	            case 200:
    	            	returnValue = true;
    	                break;
    	            default:
    	                break;
    	            }
    			} catch(Exception e) {
    				Log.e(LOG_TAG,e.getMessage(),e);
    			} finally {
    				if(reader != null) {
    					try {
    						reader.close();
    					} catch (IOException e) {
    						Log.e(LOG_TAG,e.toString(),e);
    					}
    				}
    			}
    			return returnValue;
    		};
    		
    		protected void onPostExecute(Boolean result) {
    			callback.onPostRegister(result);
    			super.onPostExecute(result);
    		};
    	}.execute();
    }
    
    /**
	 * Logout the current user
	 * 
	 * @param callback Callback with on-Result
	 */
    public void logOut(final ILoginHelperCallback callback) {
    	new AsyncTask<Void,Void,Void>(){

			@Override
			protected Void doInBackground(Void... params) {
				// Clearing login_type makes isLoggedIn false and getLoginType return "none".
				mPreferences.remove("login_type");
				mPreferences.remove("loginName");
				mPreferences.remove(SharedPreferencesHelper.HASH);
				DownloadManager.getInstance().cancelAllLowPrioDownloads();
				SelriNoApplication.getDatabaseAdapter().resetAllEmags();
				// Every content entry except the one whose last path segment is "1" is deleted, so
				// that entry survives logout.
				for(final String path : FileHelper.getAllFiles(FileHelper.getFullPath("content/"), true)){
					if(!(path.substring(path.lastIndexOf("/")+1)).equalsIgnoreCase("1")){
						FileHelper.deleteDirectory(new File(path));
					}
				}
				return null;
			}
			
			protected void onPostExecute(Void result) {
    			callback.onPostLogout();
    			super.onPostExecute(result);
    		};
    		
    	}.execute();
    }

    /**
	 * Whether a user is logged in currently.
	 * 
	 * @return True if logged in, false otherwise.
	 */
    public boolean isLoggedIn() {
    	// This compares references, not contents; it works for the default because the same "none"
    	// literal is returned, but a stored "none" read back from preferences may compare unequal.
    	return(mPreferences.getString("login_type", "none") != "none");
    }
    
    /**
	 * Change the type of the current login
	 * 
	 * @param newType this will be written as new login type ("temp" or "normal").
	 */
    private void setLoginType(final String newType){
    	mPreferences.putString("login_type", newType);
    }
    
    /**
	 * Get the login type of the current User.
	 *
	 * @return One of the following login-types: "none", "temp", "normal".
	 */
    public String getLoginType(){
    	return mPreferences.getString("login_type", "none");
    }
    
	/**
	 * Get the email-address registered with the current User.
	 * @return Current users email address.
	 */
	public String getLoginName(){
		return mPreferences.getString("loginName", null);
	}
    
	/**
	 * Redeem a voucher code and download all 
	 * newly available Titles afterwards.
	 * @param voucher textual voucher-name.
	 */
	public void redeemVoucher(final String voucher) {
		new AsyncTask<Void,Void,Boolean>(){
			protected Boolean doInBackground(Void... Void) {
				boolean returnValue = false;
				BufferedReader reader = null;
				try {
					// The voucher URL embeds the current auth token, so a user must be logged in
					// before redeeming.
					final HttpPost login = new HttpPost(
							SelriNoApplication.getStringValue("server_title_meta_xml_pre_hash")+
							mPreferences.getString(SharedPreferencesHelper.HASH)+SelriNoApplication.getStringValue("server_voucher_post_hash"));
					
					login.setEntity(new StringEntity(String.format("{\"voucher\":\"%s\"}",
							escapeJson(voucher))));
					login.addHeader("Content-Type","application/json");
					login.addHeader("Accept","application/json");
					final HttpResponse response = new DefaultHttpClient().execute(login);
					switch(response.getStatusLine().getStatusCode()) {
					case 200:
						returnValue = true;
						break;
					default:
						break;
					}
				} catch(Exception e) {
					Log.e(LOG_TAG,e.toString(),e);
				} finally {
					// reader is never assigned here, so this block never closes anything.
					if(reader != null) {
						try {
							reader.close();
						} catch (IOException e) {
							Log.e(LOG_TAG,e.toString(),e);
						}
					}
				}
				return returnValue;
			}
			
			protected void onPostExecute(Boolean result) {
				if (result) {
					Toast.makeText(mContext,
							String.format(mContext.getString(R.string.toast_voucher_success_postfix),
									mContext.getString(R.string.voucher_name)),
							Toast.LENGTH_SHORT)
							.show();
					// On success the profile is re-downloaded to pick up newly unlocked titles; on
					// failure only the UI blocker is dismissed, so the download task is presumably
					// responsible for dismissing it otherwise.
					SelriNoApplication.getParseProfileTask().startDownload();
				} else {
					Toast.makeText(mContext,
							String.format(mContext.getString(R.string.toast_voucher_error_postfix),
									mContext.getString(R.string.voucher_name)), 
									Toast.LENGTH_SHORT)
									.show();
					SelriNoApplication.dismissUiBlocker();
				}
			};
		}.execute();
	}
	
	/**
	 * Register a temporary user (silent) and logs in automatically.
	 * 
	 * @param returnCallback Callback with on-Result.
	 */
    public void registerAndLogInTempUser(final ILoginHelperCallback returnCallback){
    	// Only one temp flow is tracked at a time; a second call replaces the pending callback.
    	mReturnCallback = returnCallback;
    	registerUser(mDefaultEmailConstruction, "<temp-user-password>", "<temp-user-password>", null, this);
    }

    /* * * * * * * * *
	 * Private       *
	 * * * * * * * * */
    /**
	 * Escapes a value for use inside a quoted JSON string; null stays "null" as String.format writes it.
	 */
    private static String escapeJson(final String value) {
    	// Returning the literal "null" keeps the output the same as String.format printing a null
    	// argument.
    	if (value == null) {
    		return "null";
    	}
    	// quote wraps the value in double quotes; the outer quotes are stripped because the
    	// templates supply their own.
    	final String quoted = JSONObject.quote(value);
    	return quoted.substring(1, quoted.length() - 1);
    }

    /* * * * * * * * *
	 * ILoginHelper  *
	 * * * * * * * * */  
	@Override
	public void onPostRegister(final boolean registerSuccessful) {
		// Login is attempted even when registration failed, so a device whose temp account already
		// exists still logs in.
		loginUser(mDefaultEmailConstruction, "<temp-user-password>", this);
	}

	@Override
	public void onPostLogin(final boolean loginSuccessful) {
		// Marks the account as temp after a successful login, overriding the "normal" set inside
		// loginUser.
		if(loginSuccessful){
			setLoginType("temp");
		}
		if(mReturnCallback != null){
			mReturnCallback.onPostLogin(loginSuccessful);
			// Cleared after use so a later login through this instance does not notify a stale
			// caller.
			mReturnCallback = null;
		}
	}

	@Override
	public void onPostLogout() {
		// do nothing.
	}
}
