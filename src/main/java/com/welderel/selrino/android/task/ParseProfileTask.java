/*
 * Fetches the title profile as gzip-compressed JSON on a background thread, turns it into a
 * TitleMeta, and on the UI thread writes its categories, editions and settings to the local
 * database and preferences. doInBackground first waits for the migration thread, then sends a
 * conditional GET with the stored version hash; on a 200 it stores the new hash and parses.
 * Point-of-interest and special-interest data are written during parsing itself. After either
 * outcome, onPostExecute queues requested downloads and reports completion to the DownloadManager.
 * startDownload makes sure a user is logged in and, since an AsyncTask executes once, hands repeat
 * runs to a fresh instance.
 */
package com.welderel.selrino.android.task;

import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.welderel.selrino.android.SelriNoApplication;
import com.welderel.selrino.android.database.DatabaseAdapter;
import com.welderel.selrino.android.database.entity.internal.Emag;
import com.welderel.selrino.android.database.entity.internal.Poi;
import com.welderel.selrino.android.database.entity.internal.SpecialInterests;
import com.welderel.selrino.android.jsonentity.Category;
import com.welderel.selrino.android.jsonentity.Edition;
import com.welderel.selrino.android.jsonentity.Price;
import com.welderel.selrino.android.jsonentity.Settings;
import com.welderel.selrino.android.jsonentity.TitleMeta;
import com.welderel.selrino.android.util.BroadcastHelper;
import com.welderel.selrino.android.util.DownloadManager;
import com.welderel.selrino.android.util.JsonHelper;
import com.welderel.selrino.android.util.LoginHelper;
import com.welderel.selrino.android.util.SharedPreferencesHelper;
import com.welderel.selrino.android.util.StringHelper;
import com.welderel.selrino.android.util.io.FileHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads the gzipped title profile JSON document from the server. Parsed data
 * get written to the local SQLite database.
 */
public class ParseProfileTask extends AsyncTask<Void, Long, TitleMeta>
		implements IDownloadTask, ILoginHelperCallback {

	/**
	 * HTTP status of the last response. It stays 0 when the request never completed, which
	 * onPostExecute handles like any status outside 400-499.
	 */
	private int mStatusCode;
	private final String LOG_TAG = "ParseTitleMetaTask";
	/**
	 * Preference key for the ETag, or the computed hash, of the last accepted profile. It is sent
	 * back so the server can answer 304 when nothing changed.
	 */
	private final String SERVER_VERSION_HASH = "server_version_hash";
	private final int mErrorCode = -1;
	/**
	 * Assigned in onPreExecute, so this and mPreferences are null until execute() has been called.
	 */
	private DatabaseAdapter mDatabase;
	private SharedPreferencesHelper mPreferences;
	/**
	 * Set before the first execute(); startDownload uses it to move any later run to a new
	 * instance.
	 */
	private boolean mExecutedOnce = false;

	@Override
	protected void onPreExecute() {
		// onPreExecute runs on the UI thread before doInBackground starts, so both fields are
		// ready for the background work.
		super.onPreExecute();
		mPreferences = new SharedPreferencesHelper(SelriNoApplication
				.getApplicationInstance(), "com.welderel.selrino.android");
		mDatabase = SelriNoApplication.getDatabaseAdapter();
	}

	@Override
	protected TitleMeta doInBackground(Void... params) {
		Log.i(LOG_TAG, "Starting in background");
		TitleMeta titleMeta = null;
		// Blocks until the migration thread has terminated, so migrated data exists before new
		// profile data is written.
		checkMigration();
		try {
			HttpGet getRequest = new HttpGet(new URI(getProfileUrl()));
			// ETag
			if (mPreferences.contains(SERVER_VERSION_HASH)) {
				// Only sent once a hash has been stored, so the first request is unconditional and
				// returns the full document.
				getRequest.addHeader("IF_NONE_MATCH", mPreferences
						.getString(SERVER_VERSION_HASH));
			}
			// Build version
			String buildVersion = SelriNoApplication
					.getApplicationInstance().getPackageManager()
					.getPackageInfo(
							SelriNoApplication.getApplicationInstance()
									.getPackageName(), 0).versionName;
			getRequest.addHeader("build-version", buildVersion);
			// Gzip
			getRequest.addHeader("Accept-Encoding", "gzip");
			DefaultHttpClient httpClient = new DefaultHttpClient();
			// Each response entity is wrapped so its content is read through a GZIPInputStream,
			// and EntityUtils.toString below gets decompressed text.
			httpClient
					.addResponseInterceptor(new HttpResponseInterceptor() {
						@Override
						public void process(final HttpResponse response,
								final HttpContext context)
								throws HttpException, IOException {
							HttpEntity entity = response.getEntity();
							if (entity != null) {
								response
										.setEntity(new HttpEntityWrapper(entity) {
											@Override
											public InputStream getContent()
													throws IOException,
													IllegalStateException {
												return new GZIPInputStream(
														wrappedEntity
																.getContent());
											}
										});
							}
						}
					});
			// End Gzip handling
			HttpResponse response = httpClient.execute(getRequest);
			// Evaluate HTTP status code
			mStatusCode = response.getStatusLine().getStatusCode();
			// Only 200 yields a TitleMeta. Every other status returns null and leaves the choice
			// of follow-up to onPostExecute through mStatusCode.
			switch (mStatusCode) {
			case 200:
				String blob = EntityUtils.toString(response.getEntity());
				// The server's ETag is preferred. Without one, a quoted MD5 of the body is stored
				// instead, so the next request can still be conditional.
				if (response.containsHeader("ETag")) {
					mPreferences.putString(SERVER_VERSION_HASH, response
							.getFirstHeader("ETag").getValue());
				} else {
					mPreferences.putString(SERVER_VERSION_HASH,
							getMD5Hash(blob.getBytes()));
				}
				// create profile data from JSON
				JSONObject jData = new JSONObject(blob);
				// continue with parsing
				titleMeta = getTitleMetaFromJSON(JsonHelper.opt(jData,
						"TitleMeta", JSONObject.class));
				break;
			// The stored data is current, so the UI is refreshed. Returning null sends
			// onPostExecute into its non-4xx failure branch.
			case 304:
				BroadcastHelper.updateUI();
				titleMeta = null;
				break;
			default:
				titleMeta = null;
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, e.getMessage(), e);
			// The hash was stored before parsing began, so a 200 that failed later must not keep
			// it.
			if (mStatusCode == 200) {
				// the profile was not taken in, so it is not answered with 304 next time
				mPreferences.remove(SERVER_VERSION_HASH);
			}
		}
		// Also null when any exception was caught above.
		return titleMeta;
	}

	/**
	 * Joins application string and integer values, the stored "hash" preference and ".json", then
	 * adds the default locale's currency code as a query parameter (Locale.GERMANY gives "EUR").
	 * Currency.getInstance throws IllegalArgumentException for a locale without a country;
	 * doInBackground catches this and returns null.
	 */
	private String getProfileUrl() {
		StringBuilder urlBuilder = new StringBuilder();
		urlBuilder
				.append(
						SelriNoApplication
								.getStringValue("server_title_meta_xml_pre_hash"))
				.append(
						SelriNoApplication
								.getStringValue("server_title_meta_xml_server_version"))
				.append("/")
				.append(mPreferences.getString("hash"))
				.append(
						SelriNoApplication
								.getStringValue("server_title_meta_xml_post_hash"))
				.append(
						SelriNoApplication
								.getIntegerValue("server_title_meta_xml_profile_id"))
				.append(".json").append("?currency=")
				.append(Currency.getInstance(Locale.getDefault()).getCurrencyCode());
		return urlBuilder.toString();
	}

	@Override
	protected void onProgressUpdate(Long... values) {
		super.onProgressUpdate(values);
		// values[0] is the only value published: the special-interest timestamp. Storing it means
		// later runs reprocess special interests only when the server's timestamp is newer.
		mPreferences.putLong("special_interests_timestamp", values[0]);
	}

	@Override
	protected void onPostExecute(TitleMeta fullTitleMeta) {
		// Null covers 304, every other non-200 status, and any exception in doInBackground.
		if (fullTitleMeta == null) {
			if (mStatusCode >= 400 && mStatusCode < 500) {
				// Any 4xx status logs the user out with this task as callback; onPostLogout does
				// nothing.
				LoginHelper.getInstance().logOut(this);
			} else {
				// Status 0 (no response), 304 and 5xx land here. The UI is refreshed when emags
				// are stored; otherwise the no-connection state is shown.
				Cursor c = mDatabase.getAllEmags();
				if (c != null) {
					if (c.getCount() > 0) {
						BroadcastHelper.updateUI();
					} else {
						BroadcastHelper.showNoConnection();
					}
					c.close();
				}
				// A point of interest in ERROR or NOT_DOWNLOADED state with a non-empty URI is
				// queued again at low priority under id -1, the same id upsertPoi uses.
				Poi existingPoi = mDatabase.getPoi();
				if (existingPoi != null) {
					int status = existingPoi.mStatus;
					if (status == Poi.ERROR || status == Poi.NOT_DOWNLOADED) {
						if (status != Poi.QUEUED && !StringHelper.isEmpty(existingPoi.mUri)) {
							DownloadManager.getInstance().addLowPrioDownload(-1L,
									new PreparePoiTask(existingPoi.mUri, 0));
						}
					}
				}
			}
		} else {
			BroadcastHelper.hideNoConnection();
			// Update the categories
			for (Category category : fullTitleMeta.mCategories) {
				com.welderel.selrino.android.database.entity.internal.Category newCat = null;
				try {
					// A category id that cannot be parsed as an int skips that category entirely.
					// It is neither inserted nor updated.
					newCat = mDatabase.getCategory(Integer.valueOf(category.mId));
				} catch (Exception e) {
					Log.e(LOG_TAG, "category id not parsable to int...", e);
					continue;
				}
				// An existing row is updated in place, or a new one is created; upsertCategory
				// writes either.
				if (newCat == null) {
					newCat = new com.welderel.selrino.android.database.entity.internal.Category();
				}
				newCat.id = Long.valueOf(category.mId);
				newCat.name = category.mName;
				newCat.cover_url = category.mCover;
				newCat.weight = category.mWeight;

				// The cover is fetched only when downloads/categories/<id>.png does not exist
				// (exists returns something other than 1) and the URL starts with "http".
				if (FileHelper.exists(FileHelper
						.getFullPath("downloads/categories/" + newCat.id + ".png")) != 1 && newCat.cover_url.startsWith("http")) {
					DownloadManager.getInstance().addHighPrioDownload(
							new DownloadEditionCoverTask(newCat.cover_url, String
									.valueOf(newCat.id), "downloads/categories/"));
				}
				mDatabase.upsertCategory(newCat);
			}
			// Remove stored categories that are no longer in the profile
			Cursor storedCategories = mDatabase.getAllCategories();
			if (storedCategories != null) {
				int categoryId = storedCategories.getColumnIndex("id");
				while (storedCategories.moveToNext()) {
					if (!fullTitleMeta.hasCategoryWithId(storedCategories
							.getInt(categoryId))) {
						mDatabase.deleteCategoryById(storedCategories.getInt(categoryId));
						FileHelper.deleteFile(
								FileHelper.getFullPath("downloads/categories/" + storedCategories.getInt(categoryId) + ".png"));
					}
				}
				storedCategories.close();
			}
			// Delete old emags (if necessary)
			findAndDeleteOldEmags(fullTitleMeta.mEditions);
			// Update the editions
			for (Edition currentEdition : fullTitleMeta.mEditions) {
				Emag newEmag = null;
				try {
					// A non-numeric edition id is skipped. findAndDeleteOldEmags never matches
					// such an id either, so it is never stored.
					newEmag = mDatabase.getEmag(Integer.valueOf(currentEdition.mId));
				} catch (NumberFormatException e) {
					Log.e(LOG_TAG, "emag id not parsable to int...", e);
					continue;
				}
				if (newEmag == null) {
					newEmag = new Emag();
				}
				newEmag.uri = currentEdition.mUri;
				newEmag.previewUri = currentEdition.mPreviewUri;
				newEmag.titleName = currentEdition.mTitle == null ? "" : currentEdition.mTitle;
				newEmag.original_id = Long.parseLong(currentEdition.mId.trim());
				newEmag.issueName = currentEdition.mTitle;
				newEmag.publisherName = "publisher";
				newEmag.releaseDate = currentEdition.mPublishedDate;
				newEmag.coverUrl = currentEdition.mCover;
				newEmag.price_value = Integer
						.valueOf(currentEdition.mPrice.mValue);
				newEmag.price_currency = currentEdition.mPrice.mCurrency;
				// A stored "Yes" (any case) is kept only when the edition is free. With a stored
				// "Yes" and price 0, the server's "No" is ignored; with price 199, the server
				// value wins.
				if (newEmag.purchased == null || newEmag.price_value > 0
						|| !newEmag.purchased.equalsIgnoreCase("Yes")) {
					newEmag.purchased = currentEdition.mPurchased;
				}
				newEmag.purchase_url = currentEdition.mPurchaseUrl;
				// 0 marks an unset page, so a new emag opens at page 1. A stored page number above
				// 0 is kept.
				if (newEmag.lastOpenedPageNumber == 0) {
					newEmag.lastOpenedPageNumber = 1;
				}
				newEmag.contentHtml = currentEdition.mPreviewText;
				newEmag.previewHtml = currentEdition.mPreviewHtml;
				newEmag.emagRoot = FileHelper
						.getFullPath("content/" + currentEdition.mId);
				// An empty category id maps to 0, the id given to the category built from the
				// categories "meta" object.
				newEmag.category_id = currentEdition.mCategoryId
						.equalsIgnoreCase("") ? 0 : Integer
						.valueOf(currentEdition.mCategoryId);
				// A change counts only when both versions are non-null and differ ignoring case. A
				// missing version on either side counts as unchanged.
				boolean versionChanged = false;
				if (currentEdition.mVersion != null
						&& newEmag.version != null) {
					if (!newEmag.version
							.equalsIgnoreCase(currentEdition.mVersion)) {
						versionChanged = true;
					} else {
						versionChanged = false;
					}
				}
				// The cover is fetched again when the version changed or downloads/<id>.png is
				// missing. The new version is stored afterwards, so the next run compares against
				// it.
				if (versionChanged
						|| FileHelper.exists(FileHelper
								.getFullPath("downloads/"
										+ currentEdition.mId + ".png")) != 1) {
					DownloadManager.getInstance().addHighPrioDownload(
							new DownloadEditionCoverTask(currentEdition.mCover,
									currentEdition.mId,
							"downloads/"));
				}
				newEmag.version = currentEdition.mVersion;
				mDatabase.upsertEmag(newEmag);
			}
			mPreferences.putString("animation_type",
					fullTitleMeta.mSettings.mPageTurn);
			mPreferences.putString("button_overlays_display_mode",
					fullTitleMeta.mSettings.mHotzonesIcon);
			mPreferences.putString("offlineDialog", "notImportant");
			mPreferences.putString("title_meta_title_text",
					fullTitleMeta.mTitleText);
			BroadcastHelper.updateCategoryUI();
			BroadcastHelper.reloadShop();
		}
		// Runs after both branches. Queued downloads are refreshed, any UI blocker is dismissed,
		// and downloadFinished lets the DownloadManager continue with other work.
		updateQueuedDownloads();
		if (SelriNoApplication.isUiBlockerVisible()) {
			SelriNoApplication.dismissUiBlocker();
		}
		DownloadManager.getInstance().downloadFinished(this);
		Log.i(LOG_TAG, "finished in background");
	}

	/**
	 * Helper method to delete stored emags not contained by the JSON document
	 * 
	 * @param editions
	 *            to compare stored emags with
	 */
	private void findAndDeleteOldEmags(List<Edition> editions) {
		// Compares every stored emag with every parsed edition. For example, with original_ids 5
		// and 9 stored and editions "5" and " 12 ", emag 9 is deleted completely; edition ids are
		// trimmed before parsing.
		Cursor storedEmags = mDatabase.getAllEmags();
		while (storedEmags.moveToNext()) {
			// original_id is read as an int and widened to long for the comparison.
			long currentId = storedEmags.getInt(storedEmags
					.getColumnIndex("original_id"));
			boolean delete = true;
			for (Edition s : editions) {
				try {
					if (currentId == Long.parseLong(s.mId.trim())) {
						delete = false;
						break;
					}
				} catch (NumberFormatException e) {
					// not stored either: onPostExecute skips an edition whose id is not a number
				}
			}
			if (delete) {
				mDatabase.deleteCompleteEmag(currentId);
			}
		}
		storedEmags.close();
	}

	/**
	 * Starts queued downloads. For every stored emag that has been requested
	 * and is not yet in the low priority queue, a download is added.
	 */
	private void updateQueuedDownloads() {
		// Emags requested earlier are marked by a "requested_id_<id>" preference. The queue check
		// keeps repeated runs from adding the same id twice.
		Cursor c = mDatabase.getAllEmags();
		if (c != null) {
			DownloadManager manager = DownloadManager.getInstance();
			while (c.moveToNext()) {
				long id = c.getLong(c
						.getColumnIndex("original_id"));
				if (mPreferences.contains("requested_id_" + id)
						&& !manager.isLowPrioDownloadInQueue(id)) {
					manager.addLowPrioDownload(id, new PrepareMagTask(false, c
							.getString(c
									.getColumnIndex("uri")), String
							.valueOf(id)));
				}
			}
			c.close();
		}
	}

	public ParseProfileTask() {
		// A new instance always starts unexecuted; startDownload relies on this when it replaces
		// itself.
		mExecutedOnce = false;
	}

	@Override
	public void startDownload() {
		// Without a login, a temporary user is registered and logged in first; onPostLogin(true)
		// calls back into startDownload. A call while this task is RUNNING does nothing.
		if (!LoginHelper.getInstance().isLoggedIn()) {
			LoginHelper.getInstance().registerAndLogInTempUser(this);
		} else if (!this.getStatus().equals(Status.RUNNING)) {
			if (mExecutedOnce) {
				// An AsyncTask cannot execute twice, so later runs register a fresh task with the
				// application and start that one instead.
				SelriNoApplication
						.setParseProfileTask(new ParseProfileTask());
				SelriNoApplication.getParseProfileTask().startDownload();
			} else {
				mExecutedOnce = true;
				this.execute();
			}
		}
	}

	@Override
	public boolean stopDownload() {
		// This task cannot be stopped through the download interface; the result is always false.
		return false;
	}

	@Override
	public long getDownloadId() {
		// Always -1; this task has no emag id of its own.
		return -1;
	}

	/**
	 * Runs the migration thread and waits until it has finished.
	 */
	private void checkMigration() {
		// Polls the thread's state until it reports TERMINATED, then broadcasts an image reload so
		// views pick up migrated files.
		MigrationThread thread = new MigrationThread();
		thread.start();
		while (thread.getState() != Thread.State.TERMINATED) {
			// wait for thread to terminate first...
		}
		BroadcastHelper.forceReloadImages();
	}

	/**
	 * Hex-encodes the digest with two lowercase digits per byte and wraps the result in double
	 * quotes in ETag style; the byte 0xA3 becomes "a3". Returns null if no MD5 implementation is
	 * available.
	 */
	private String getMD5Hash(byte[] bytes) {
		String md5 = null;
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("MD5");
			digest.reset();
			digest.update(bytes);
			byte[] hash = digest.digest();
			final int messageDigestLength = hash.length;
			StringBuilder hex = new StringBuilder(messageDigestLength << 1)
					.append("\"");
			for (int i = 0; i < messageDigestLength; i++) {
				hex.append(Character.forDigit((hash[i] & 0xf0) >> 4, 16))
						.append(Character.forDigit((hash[i] & 0x0f), 16));
			}
			hex.append("\"");
			md5 = hex.toString();
		} catch (NoSuchAlgorithmException e) {
			Log.e(LOG_TAG, e.getMessage(), e);
		}
		return md5;
	}

	/**
	 * Determines values taken from the JSON document
	 * 
	 * @param jTitleMeta
	 *            to read the values from
	 * @return a filled instance of a object that contains all values.
	 */
	private TitleMeta getTitleMetaFromJSON(JSONObject jTitleMeta) {
		// Order matters for side effects. The point of interest and special interests are written
		// and queued right here on the background thread, while categories and editions are only
		// collected for onPostExecute.
		TitleMeta meta = new TitleMeta();
		meta.mTitleText = JsonHelper.opt(jTitleMeta, "TitleText",
				String.class);
		meta.mIcon = JsonHelper.opt(jTitleMeta, "icon", String.class);
		meta.mSettings = new Settings();
		meta.mSettings.mPageTurn = JsonHelper.opt(JsonHelper.opt(jTitleMeta,
				"settings", JSONObject.class), "page_turn", String.class);
		meta.mSettings.mHotzonesIcon = JsonHelper.opt(JsonHelper.opt(jTitleMeta,
				"settings", JSONObject.class), "hotzones_icon", String.class);
		meta.mEditions = new ArrayList<Edition>();
		meta.mCategories = new ArrayList<Category>();
		getPoiFromJson(jTitleMeta, meta);
		getCategoriesFromJson(jTitleMeta, meta);
		getEditionsFromJson(jTitleMeta, meta);
		handleSpecialInterestsFromJSON(jTitleMeta);
		return meta;
	}

	/**
	 * Without a "poi" object, an empty Poi is passed on. An empty timestamp string becomes 0.
	 */
	private void getPoiFromJson(JSONObject jTitleMeta, TitleMeta fullTitleMeta) {
		JSONObject jPoi = JsonHelper.opt(jTitleMeta, "poi",
				JSONObject.class);
		Poi poi = new Poi();
		if (jPoi != null) {
			String timestampString = JsonHelper.opt(jPoi, "timestamp", String.class);
			poi.mTimestamp = timestampString.equalsIgnoreCase("") ? 0L : Integer.valueOf(timestampString);
			poi.mUri = JsonHelper.opt(jPoi, "url", String.class);
		}
		fullTitleMeta.mPoi = poi;
		upsertPoi(poi);
	}

	/**
	 * Checks if existing poi state allows to update the stored point of
	 * interest. If update is allowed the point of interest is downloaded.
	 * 
	 * @param poi
	 *            to insert into local SQLite database
	 */
	private void upsertPoi(Poi poi) {
		// Replaces the stored point of interest when none exists, the new timestamp is larger, or
		// the stored one is in ERROR. For example, stored 100 and new 120 replaces it; stored 100
		// and new 100 does nothing unless the stored one failed. The old content/poi/ directory is
		// deleted first.
		Poi old = mDatabase.getPoi();
		DownloadManager manager = DownloadManager.getInstance();
		if (old == null || poi.mTimestamp > old.mTimestamp
				|| old.mStatus == Poi.ERROR) {
			StringBuilder poiDir = new StringBuilder(
					"content/")
					.append("poi/");
			FileHelper
					.deleteDirectory(new File(FileHelper.getFullPath(poiDir
							.toString())));
			mDatabase.upsertPoi(poi);
			if (!StringHelper.isEmpty(poi.mUri)) {
				manager.addLowPrioDownload(-1L, new PreparePoiTask(poi.mUri, 0));
			}
		}
	}

	/**
	 * Each array element wraps its data under an "Edition" key. All fields are read as strings,
	 * including Price, which onPostExecute converts. onPostExecute reads mPurchased, not
	 * mIsPurchased.
	 */
	private void getEditionsFromJson(JSONObject jTitleMeta, TitleMeta fullTitleMeta) {
		JSONArray jEditions = JsonHelper.opt(jTitleMeta, "Editions",
				JSONArray.class);
		if (jEditions != null) {
			Edition currentEdition;
			JSONObject edition;
			int len = jEditions.length();
			for (int i = 0; i < len; i++) {
				edition = JsonHelper.opt(jEditions.optJSONObject(i),
						"Edition", JSONObject.class);
				currentEdition = new Edition();
				currentEdition.mId = JsonHelper.opt(edition, "id", String.class);
				currentEdition.mUri = JsonHelper.opt(edition, "uri", String.class);
				currentEdition.mPreviewUri = JsonHelper.opt(edition, "previewUri", String.class);
				currentEdition.mIsPurchased = JsonHelper.opt(edition, "isPurchased", String.class);
				currentEdition.mPurchaseUrl = JsonHelper.opt(edition, "purchase_url", String.class);
				currentEdition.mPurchased = JsonHelper.opt(edition, "purchased", String.class);
				currentEdition.mTitle = JsonHelper.opt(edition, "title", String.class);
				currentEdition.mPublishedDate = JsonHelper.opt(edition, "PublishedDate", String.class);
				currentEdition.mCover = JsonHelper.opt(edition, "Cover", String.class);
				currentEdition.mPreviewHtml = JsonHelper.opt(edition, "PreviewHtml", String.class);
				currentEdition.mPreviewText = JsonHelper.opt(edition, "PreviewText", String.class);
				currentEdition.mCategoryId = JsonHelper.opt(edition, "category_id", String.class);
				currentEdition.mVersion = JsonHelper.opt(edition, "version", String.class);
				currentEdition.mPrice = new Price();
				currentEdition.mPrice.mValue = JsonHelper.opt(edition, "Price", String.class);
				currentEdition.mPrice.mCurrency = JsonHelper.opt(edition, "currency", String.class);
				fullTitleMeta.mEditions.add(currentEdition);
			}
		}
	}

	/**
	 * The first category comes from the "meta" object with the fixed id "0"; one more follows for
	 * each "data" element, wrapped under "category". A meta object plus two data entries gives
	 * three categories.
	 */
	private void getCategoriesFromJson(JSONObject jTitleMeta, TitleMeta fullTitleMeta) {
		JSONObject jCategories = JsonHelper.opt(jTitleMeta, "categories",
				JSONObject.class);
		if (jCategories != null) {
			JSONObject item = JsonHelper.opt(jCategories, "meta", JSONObject.class);
			Category currentCategory = new Category();
			currentCategory.mId = "0";
			currentCategory.mName = JsonHelper.opt(item, "name", String.class);
			currentCategory.mCover = JsonHelper.opt(item, "cover", String.class);
			currentCategory.mWeight = JsonHelper.opt(item, "weight", Integer.class);
			fullTitleMeta.mCategories.add(currentCategory);
			JSONArray jCategoryData = JsonHelper.opt(jCategories, "data", JSONArray.class);
			if (jCategoryData != null) {
				JSONObject jCategory;
				int len = jCategoryData.length();
				for (int i = 0; i < len; i++) {
					jCategory = JsonHelper.opt(
							jCategoryData.optJSONObject(i), "category",
							JSONObject.class);
					currentCategory = new Category();
					currentCategory.mId = JsonHelper.opt(jCategory, "id", String.class);
					currentCategory.mName = JsonHelper.opt(jCategory, "name", String.class);
					currentCategory.mCover = JsonHelper.opt(jCategory, "cover", String.class);
					currentCategory.mWeight = JsonHelper.opt(jCategory, "weight", Integer.class);
					fullTitleMeta.mCategories.add(currentCategory);
				}
			}
		}
	}

	/**
	 * Fetches the list from its own URL with a plain client: no gzip wrapper and no hash header. A
	 * failed fetch is logged and leaves specialInterests null, so nothing is written.
	 */
	private void handleSpecialInterestsFromJSON(JSONObject jTitleMeta) {
		JSONObject specInterestsMeta = JsonHelper.opt(jTitleMeta,
				"special_interests", JSONObject.class);

		if (specInterestsMeta != null) {

			JSONObject specialInterests = null;
			try {
				HttpGet getRequest = new HttpGet(new URI(JsonHelper.opt(
						specInterestsMeta, "url", String.class)));
				DefaultHttpClient httpClient = new DefaultHttpClient();
				specialInterests = new JSONObject(EntityUtils
						.toString(httpClient.execute(getRequest).getEntity()));
			} catch (Exception e) {
				Log.e(LOG_TAG, e.getMessage(), e);
			}

			long storedTimestamp = mPreferences.getLong(
					"special_interests_timestamp", 0);
			long timestamp = JsonHelper.opt(specInterestsMeta, "timestamp", Long.class);

			JSONArray jItems;
			JSONObject jItem;
			// Items are processed only when the server timestamp is newer. For example, stored
			// 1000 and meta 1200 processes the items and publishes 1200; meta 1000 skips them.
			if (specialInterests != null && timestamp > storedTimestamp) {
				publishProgress(timestamp);
				SpecialInterests currentSpecialInterest;
				jItems = JsonHelper.opt(
						JsonHelper.opt(specialInterests,
								"specialInterests", JSONObject.class), "items",
						JSONArray.class);
				if (jItems != null) {
					for (int i = 0; i < jItems.length(); i++) {
						jItem = JsonHelper.opt(
								jItems.optJSONObject(i), "item",
								JSONObject.class);
						currentSpecialInterest = new SpecialInterests();
						currentSpecialInterest.mId = JsonHelper.opt(jItem, "id", Long.class);
						currentSpecialInterest.mName = JsonHelper.opt(jItem, "name", String.class);
						currentSpecialInterest.mIconUri = JsonHelper.opt(jItem, "iconUri", String.class);
						currentSpecialInterest.mAction = JsonHelper.opt(jItem, "actionType", Integer.class);
						currentSpecialInterest.mUri = JsonHelper.opt(jItem, "uri", String.class);
						mDatabase.upsertSpecialInterests(currentSpecialInterest);
						// Each missing special/<id>.png icon is queued at high priority; items are
						// upserted whether or not the icon exists.
						if (FileHelper.exists(FileHelper
								.getFullPath("special/" + currentSpecialInterest.mId + ".png")) != 1) {
							DownloadManager.getInstance().addHighPrioDownload(
									new DownloadEditionCoverTask(
											currentSpecialInterest.mIconUri,
											String.valueOf(currentSpecialInterest.mId), "special/"));
						}
					}
				}
			}
		}
	}

	@Override
	public void onPostLogin(boolean loginSuccessful) {
		if (loginSuccessful) {
			startDownload();
		} else {
			BroadcastHelper.showNoConnection();
		}
	}

	@Override
	public void onPostRegister(boolean registerSuccessful) {
	}

	@Override
	public void onPostLogout() {
	}
}
