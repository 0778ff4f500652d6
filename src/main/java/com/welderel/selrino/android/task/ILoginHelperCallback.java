/*
 * Callbacks reporting login, logout and registration outcomes with status flags.
 */
package com.welderel.selrino.android.task;

public interface ILoginHelperCallback {
	void onPostLogin(boolean isOnline);
	void onPostLogout();
	void onPostRegister(boolean isAuthorized);
}
