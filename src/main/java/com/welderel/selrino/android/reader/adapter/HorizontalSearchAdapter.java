/*
 * Lists full-text search results for a query in a horizontal list. The constructor starts
 * SearchTask in the background and saves the query as a recent search suggestion, so the list
 * stays empty until the task finishes. SearchTask goes through the cursor returned for mEmagId and
 * opens each row's emag.db under its emag_root. It turns each HTML resource into plain text and
 * makes one SearchResult, with an excerpt around the first hit, for each resource that contains
 * the query in any letter case. onPostExecute swaps the collected list into the adapter, or tells
 * the reader activity there are no results, then invalidates the data set. getView then draws each
 * result's thumbnail, its excerpt with the query marked in bold white, and its page number.
 */
package com.welderel.selrino.android.reader.adapter;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.provider.SearchRecentSuggestions;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welderel.selrino.android.SelriNoApplication;
import com.welderel.selrino.android.R;
import com.welderel.selrino.android.database.DatabaseAdapter;
import com.welderel.selrino.android.reader.view.HorizontalListView;
import com.welderel.selrino.android.util.BitmapLoader;
import com.welderel.selrino.android.util.Constants;
import com.welderel.selrino.android.util.io.EncryptionHelper;
import com.welderel.selrino.android.util.search.SearchResult;

import java.util.ArrayList;

public class HorizontalSearchAdapter extends HorizontalBaseAdapter {

	// *********************************************************************************************
	// constants
	// *********************************************************************************************	

    /**
     * Log Tag
     */
    private static final String LOG_TAG = HorizontalSearchAdapter.class.getSimpleName();

	// *********************************************************************************************
	// variables
	// *********************************************************************************************
	
	/**
	 * The list of search results.
	 */
	private ArrayList<SearchResult> mResultList;
	
	/**
     * Reference to a ViewHolder instance, to hold our UI elements
     */
    private ViewHolder mViewHolder;

    /**
     * Holds the emag id of the results to be fetched.
     */
    public long mEmagId;
    
    /**
     * The query string to search for.
     */
	public String mQuery;

	// *********************************************************************************************
	// constructors
	// *********************************************************************************************

	/**
	 * Default constructor.
	 *
	 * @param	emagId			The id of the emag to search in.
	 * @param	query			The query string to search for.
	 */
	public HorizontalSearchAdapter(long emagId, String query) {
		super();
		// mEmagId must be assigned before execute, because doInBackground reads it from the
		// adapter.
		mAdapterType = HorizontalListView.AdapterType.SEARCH;
		mQuery = query;
		mEmagId = emagId;
		// Starts empty so getCount returns 0 while the search is running.
		mResultList = new ArrayList<SearchResult>();
		new SearchTask().execute(query);
		// Save suggestion
		SearchRecentSuggestions suggestions = new SearchRecentSuggestions(SelriNoApplication.getApplicationInstance(), "com.welderel.selrino.android.contentprovider.searchsuggestion", 1);
		// The query is stored under the search suggestion provider's authority with no second
		// display line.
		suggestions.saveRecentQuery(query, null);
	}

	// *********************************************************************************************
	// getters/setters
	// *********************************************************************************************

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Check for returned convertView
		if (convertView == null){
			
			// Inflate the layout for the view
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			// New rows get a ViewHolder tag, and later calls rely on that tag when the view is
			// recycled.
			convertView = inflater.inflate(R.layout.view_horizontal_search_item, null);
			
			// Initialize a new ViewHolder
			mViewHolder = new ViewHolder();
			mViewHolder.mImageView = (ImageView) convertView.findViewById(R.id.view_horizontal_search_item_image);
			mViewHolder.mImageViewFrame = (ImageView) convertView.findViewById(R.id.view_horizontal_search_item_frame);
			mViewHolder.mTextViewText = (TextView) convertView.findViewById(R.id.view_horizontal_search_item_text);
			mViewHolder.mTextViewPage = (TextView) convertView.findViewById(R.id.view_horizontal_search_item_page);
			convertView.setTag(mViewHolder);
		} else {
			// View is returned: bind the required UI elements
			mViewHolder = (ViewHolder) convertView.getTag();
		}
		
		// set the background color according to the position
		if (position % 2 == 0) {
			// Even rows get the search_result_background color and odd rows get the _none color,
			// which gives the list alternating stripes.
			mViewHolder.mImageView.setBackgroundColor(convertView.getResources().getColor(R.color.search_result_background));
			mViewHolder.mTextViewPage.setBackgroundColor(convertView.getResources().getColor(R.color.search_result_background));
			mViewHolder.mTextViewText.setBackgroundColor(convertView.getResources().getColor(R.color.search_result_background));
		} else {
			mViewHolder.mImageView.setBackgroundColor(convertView.getResources().getColor(R.color.search_result_background_none));
			mViewHolder.mTextViewPage.setBackgroundColor(convertView.getResources().getColor(R.color.search_result_background_none));
			mViewHolder.mTextViewText.setBackgroundColor(convertView.getResources().getColor(R.color.search_result_background_none));
		}

				
		SearchResult result = mResultList.get(position);
		String path = (String)result.getArticles().get(SearchResult.COVER_PATH);
		String emagRoot = (String)result.getArticles().get(SearchResult.EMAG_ROOT);
		// COVER_PATH holds folder + resource path, but only the file name is kept and looked up
		// under "generated/". For example, "/x/img/p3.png" with root "/x/" becomes
		// "/x/generated/p3.png".
		String fullPath = emagRoot + "generated/" + path.substring(path.lastIndexOf("/") + 1);
		mViewHolder.mImageView.setImageBitmap(BitmapLoader.getDecryptedBitmap(fullPath));
		// Keeps the frame drawn above the thumbnail.
		mViewHolder.mImageViewFrame.bringToFront();
		
		// Show the search results
		String text = (String)result.getArticles().get(SearchResult.PARTIAL_ARTICLE_TEXT);
		// SPANNABLE makes getText return a Spannable, so the style spans below can be added in
		// place.
		mViewHolder.mTextViewText.setText(text, TextView.BufferType.SPANNABLE);
		Spannable searchResult = (Spannable)mViewHolder.mTextViewText.getText();
		String query = (String)result.getArticles().get(SearchResult.SEARCH_PHRASE);
		// SEARCH_PHRASE is stored in lowercase, so matching against the lowercased text ignores
		// letter case. The next search starts at startPos + 1, so overlapping hits are marked too:
		// "aa" in "aaa" spans 0-2 and 1-3.
		int startPos = text.toLowerCase().indexOf(query,0);
		while (startPos >= 0) {
			int endPos = startPos + query.length();
			searchResult.setSpan(new StyleSpan(Typeface.BOLD), startPos , endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			searchResult.setSpan(new ForegroundColorSpan(Color.WHITE), startPos , endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			startPos = text.toLowerCase().indexOf(query,startPos +1);
		}
		// Show the page number
		String pageText = SelriNoApplication.getApplicationInstance().getString(R.string.page, result.getArticles().get(SearchResult.PAGE_NUMBER));
		mViewHolder.mTextViewPage.setText(pageText);
		
		return convertView;
	}
	
	@Override
	public void setItemHighlighted(int position) {
		//not needed here
	}

	@Override
	public long getItemId(int position) {
		return mResultList.indexOf(mResultList.get(position));
	}

	@Override
	public SearchResult getItem(int position) {
		return mResultList.get(position);
	}

	@Override
	public int getCount() {
		return mResultList.size();
	}

	@Override
	public boolean isEmpty() {
		return mResultList.isEmpty();
	}
	
	// *********************************************************************************************
	// inner classes
	// *********************************************************************************************
	
	/**
	 * Holder of the different elements of a row.
	 */
    private class ViewHolder {
        ImageView mImageView;
        ImageView mImageViewFrame;
        TextView mTextViewText;
        TextView mTextViewPage;
    }
	
    /**
     * Starts a background thread to search for the content.
     */
	private class SearchTask extends AsyncTask<String, Void, Boolean> {
		
		/**
		 * Results are collected here on the background thread and handed to the adapter only in
		 * onPostExecute, so mResultList is replaced on the UI thread.
		 */
		private final ArrayList<SearchResult> mResourcesList;
		
		public SearchTask() {
			super();
			mResourcesList = new ArrayList<SearchResult>();
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			// Stays false unless at least one resource matches, and onPostExecute branches on it.
			boolean result = false;
			String query = params[0];
			Cursor emagCursor = null;
			Cursor scursor = null;
			SQLiteDatabase db = null;
			try {
				// Get the cursor of the titles
				emagCursor = SelriNoApplication.getDatabaseAdapter().getEmagCursor(mEmagId);
				// Each row gives an emag id, its root folder and title. That emag's own emag.db is
				// opened as the DATABASE_TMP database.
				while (emagCursor.moveToNext()) {
					long emagId = emagCursor.getLong(emagCursor.getColumnIndex("original_id"));
					String folder = emagCursor.getString(emagCursor.getColumnIndex("emag_root"));
					db = SelriNoApplication.getDatabaseAdapter().open(DatabaseAdapter.DATABASE_TMP, folder + "emag.db");
					// Get the cursor of the html sources
					scursor = SelriNoApplication.getDatabaseAdapter().getAllHtmlResources(db);
					while (scursor.moveToNext()) {
						// Source types other than the two handled cases leave content empty, so
						// nothing from them is found for a non-empty query.
						String content = "";
						int sourceId = scursor.getInt(scursor.getColumnIndex("source_id"));
						switch (sourceId) {
							// Content stored encrypted in the database
							case Constants.SOURCE_TYPE_INLINE: {
								String article = scursor.getString(scursor.getColumnIndex("content"));
								content = EncryptionHelper.getDecryptedString(article);
								break;
							}
							// Content stored in an encrypted file below the emag root
							case Constants.SOURCE_TYPE_LOCAL: { 
								String imprint = scursor.getString(scursor.getColumnIndex("content"));
								content = EncryptionHelper.getDecryptedFileContent(folder + imprint);
								break;
							}
						}
						String textContent = "";
						// When the HTML has a "<body" tag, everything before it is dropped before
						// parsing. Tabs are removed and newlines become spaces, so the excerpt
						// reads as one line.
						if(content.indexOf("<body") > -1) {
							Spanned spannedText = Html.fromHtml(content.substring(content.indexOf("<body")));
							textContent = spannedText.toString().replaceAll("\t", "").replaceAll("\n", " ");
						} else {
							Spanned spannedText = Html.fromHtml(content);
							textContent = spannedText.toString().replaceAll("\t", "").replaceAll("\n", " ");
						}
						// Check if search string is in
						int position = textContent.toLowerCase().indexOf(query.toLowerCase());
						
						// position is the index of the first hit in the flattened text, and only
						// that hit is used for the excerpt.
						if (position > -1) {
							long pageResourceId = scursor.getLong(scursor.getColumnIndex("page_resource_id"));
							String fullPath = SelriNoApplication.getDatabaseAdapter().getResourceContentPath(db, pageResourceId);
							// wrap it into a search result
							SearchResult r = new SearchResult();
							// Edition
							r.setEditionTitle(emagCursor.getString(emagCursor.getColumnIndex("title_name")));
							r.setEmagId(emagId);
							// ID
							r.getArticles().put(SearchResult.RESOURCE_ID, scursor.getLong(scursor.getColumnIndex("resource_id")));
							// Path
							r.getArticles().put(SearchResult.COVER_PATH, folder + fullPath);
							// Emag root
							r.getArticles().put(SearchResult.EMAG_ROOT, folder);
							// Page
							r.getArticles().put(SearchResult.PAGE_NUMBER, scursor.getInt(scursor.getColumnIndex("page_index")));
							// Source ID
							r.getArticles().put(SearchResult.SOURCE_TYPE_ID, scursor.getInt(scursor.getColumnIndex("source_id")));
							// Html content
							r.getArticles().put(SearchResult.HTML_CONTENT, scursor.getString(scursor.getColumnIndex("content")));
							// Partial text
							textContent = preparePartialTextResult(textContent, position, 100);
							// The excerpt covers up to 100 characters on each side of the hit.
							r.getArticles().put(SearchResult.PARTIAL_ARTICLE_TEXT, textContent);
							// Search string
							r.getArticles().put(SearchResult.SEARCH_PHRASE, query.toLowerCase());
							// Add the new result to the list
							mResourcesList.add(r);
							result = true;
						}
					}
					// The cursor and database for this emag are closed before the loop opens the
					// next one.
					if (scursor != null) 
						scursor.close();
					db.close();
				}
				if (emagCursor != null) 
					emagCursor.close();
			} catch (Exception ex) {
				// After an error, the results gathered so far and the current flag are still
				// returned, so earlier matches are shown.
				Log.e(LOG_TAG, "[doInBackground]", ex);
				if (scursor != null)
					scursor.close();
				if (db != null)
					db.close();
				if (emagCursor != null)
					emagCursor.close();
			}
			return result;
		}
		
			/**
			 * Takes text from position - offset to position + offset, clamped to the text, and
			 * wraps it in "...". For a 500-character text with position 30 and offset 100, it
			 * returns "..." + characters 0-129 + "...". If substring throws, the whole text is
			 * returned unchanged.
			 */
			private String preparePartialTextResult(String text, int position, int offset) {
				String result = text;
				// Shrinks the result
				try {
					int startAt = Math.max(0, position - offset);
					int endAt = Math.min(position + offset, text.length());
					result = "..." + result.substring(startAt, endAt) + "...";
				} catch (Exception ex) {
					Log.e(LOG_TAG, "[preparePartialTextResult]", ex);
				}
				return result;
				
			}

		@Override
		protected void onPostExecute(Boolean result) {
			// Runs on the UI thread. On no match, mResultList stays the empty list from the
			// constructor.
			if (result) {
				// set result List
				mResultList = mResourcesList;
			} else {
				SelriNoApplication.getReaderActivity().setNoSearchResults();
			}
			// The invalidation is sent in both branches, so the list redraws either way.
			notifyDataSetInvalidated();
			super.onPostExecute(result);
		}
		
	}
}
