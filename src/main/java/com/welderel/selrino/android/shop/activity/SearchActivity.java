/*
 * Runs text searches typed into its own box or delivered by a search intent and shows the hits
 * grouped per emag in an expandable list. Each query goes through doSearch, which starts a
 * SearchTask (limited to one emag when a non-zero emag id was passed in) and records the query as
 * a recent suggestion; updateResultList then loads result maps into the adapter. A static holder
 * keeps the last emag id, query and results, so reopening the screen for the same emag restores
 * them without searching again. Touching a result row copies that row's location into the shared
 * mBundle, and a confirmed single tap either returns the bundle to the caller or opens the reader
 * with it.
 */
package com.welderel.selrino.android.shop.activity;

import android.app.ExpandableListActivity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.welderel.selrino.android.SelriNoApplication;
import com.welderel.selrino.android.R;
import com.welderel.selrino.android.contentprovider.SearchSuggestionProvider;
import com.welderel.selrino.android.reader.activity.BookmarksActivity;
import com.welderel.selrino.android.reader.activity.ReaderActivity;
import com.welderel.selrino.android.shop.view.CustomMenu;
import com.welderel.selrino.android.shop.view.CustomMenuItem;
import com.welderel.selrino.android.task.SearchTask;
import com.welderel.selrino.android.util.BitmapLoader;
import com.welderel.selrino.android.util.search.SearchResult;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The class is responsible for instantiating/displaying the ui element's 
 * related to the search results. Handles retrieving and displaying 
 * the search results. 
 */


public class SearchActivity extends ExpandableListActivity {

    /**
     * Key passed when the analytics session is opened in onStart.
     */
    private static final String FLURRY_API_KEY = "FLURRY_API_KEY_PLACEHOLDER";

    public static final String LOG_TAG = ExpandableListActivity.class.getSimpleName();
    /**
     * Receives every touch event on a result row from getChildView; its listener only acts on a
     * confirmed single tap, reading whatever mBundle holds at that moment.
     */
    private final GestureDetector mGestureDetector = new GestureDetector(new CustomGestureListener());
    /**
     * One bundle reused for all rows: each touch overwrites its values, so it always describes the
     * most recently touched row.
     */
    private final Bundle mBundle = new Bundle();
    
    /**
     * 0 means no emag id was supplied: searches then cover all emags and a tap opens the reader,
     * while a non-zero id limits the search and makes a tap return the result to the caller.
     */
    public long mEmagId;
    private CustomMenu mCustomMenu;
    private EditText mSearchInput;
    private ExpandableListView mListView;
    private LayoutInflater mInflater;
    private long mStartTime;
    
    private SearchResultDataHolder mSearchResultDataHolder;
    

    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_list);
        // The holder lives in a static field, so every instance of this activity in the process
        // sees the same query and results.
        mSearchResultDataHolder = SearchResultDataHolder.getInstance();
        mListView = getExpandableListView();
        getExpandableListView().setGroupIndicator(getResources().getDrawable(R.drawable.expander_group));
                
        mSearchInput = (EditText) this.findViewById(R.id.search_activity_edit_text_search);
        mSearchInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = true;
                // Only ENTER on key release is consumed; ENTER key-down and every other key return
                // false and fall through to normal handling, and an empty box is consumed without
                // searching.
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                    String searchInput = mSearchInput.getText().toString();
                    if (searchInput.length() > 0) {
                        doSearch(searchInput);                      
                    } 
                } else {
                    handled = false;
                }
                return handled;
            }
        });

        // Sets up the application-wide UI blocker for this activity.
        SelriNoApplication.setUpUiBlocker(this);

        Intent intent = getIntent();
        
        // Restore only when the same non-zero emag id is reopened and results were stored; e.g.
        // opening twice for id 42 shows the first visit's query and list, while a new id or 0
        // retargets the holder and leaves the list empty.
        mEmagId = intent.getLongExtra(SearchActivity.INTENT_KEY_EMAG_ID, 0);
        if (mEmagId == 0 || mSearchResultDataHolder.mEmagID != mEmagId || mSearchResultDataHolder.mEmagsResults == null) { 
            mSearchResultDataHolder.mEmagID = mEmagId;
        } else {
            mSearchInput.setText(mSearchResultDataHolder.mQuery);
            updateResultList(mSearchResultDataHolder.mEmagsResults);
        }
        
        // Runs after the restore step, so a search intent always starts a fresh search and puts
        // its text into the box.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            doSearch(query);
            mSearchInput.setText(query);
        } 


        mCustomMenu = (CustomMenu) findViewById(R.id.search_activity_custom_menu);

        initCustomMenu();
        // The label is shown only for a non-empty configured string; otherwise it keeps the
        // visibility set in the layout.
        String labelText = SelriNoApplication.getStringValue("text_search_label");
            if (labelText != null && !labelText.equalsIgnoreCase("")) {
            TextView textViewLabel = (TextView)findViewById(R.id.search_activity_text_view_label);
            textViewLabel.setText(labelText);
            textViewLabel.setVisibility(View.VISIBLE);
        }   

    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, FLURRY_API_KEY);
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
    
    /**
     * Only emag-scoped searches store the query in the holder, so an all-emag search is never
     * restored; every query, scoped or not, is saved as a recent suggestion.
     */
    private void doSearch(String query){
        if (mEmagId != 0){
            mSearchResultDataHolder.mQuery = query;
            new SearchTask(this, mEmagId).execute(query);
        } else {
            new SearchTask(this).execute(query);
        }
        
        SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
                SearchSuggestionProvider.AUTHORITY, SearchSuggestionProvider.MODE);
        suggestions.saveRecentQuery(query, null);
    }

    /**
     * Adds items to the {@link CustomMenu} for this context and call the 
     * {@link CustomMenu#setLayoutItems(ArrayList)} method to render it
     * on the screen.
     */
    private void initCustomMenu(){
        // Items are added in display order: shop, bookmarks, then settings when enabled.
        ArrayList<CustomMenuItem> items = new ArrayList<CustomMenuItem>();
        
        items.add(new CustomMenuItem(getString(R.string.button_text_shop), getResources(), 
                R.drawable.title_activity_menu_item_kiosk_levellist) {
            @Override
            public void onClick() {
                Intent intent = new Intent(SearchActivity.this.getBaseContext(), TitleActivity.class);
                startActivity(intent);
            }
        });         

        items.add(new CustomMenuItem(getString(R.string.button_text_bookmarks), getResources(), 
                R.drawable.title_activity_menu_item_bookmarks_levellist) {
            @Override
            public void onClick() {
                Intent intent = new Intent(SearchActivity.this.getBaseContext(), BookmarksActivity.class);
                startActivity(intent);
            }
        });

        // The settings entry depends on an application configuration flag.
        if (SelriNoApplication.getBooleanValue("settings_show_settings")) {
            items.add(new CustomMenuItem(getString(R.string.button_text_settings), getResources(), 
                    R.drawable.title_activity_menu_item_settings_levellist) {
                @Override
                public void onClick() {
                    Intent settingsIntent = new Intent(SearchActivity.this, 
                            SettingsActivity.class);
                    startActivity(settingsIntent);
                }
            });
        }

        mCustomMenu.setLayoutItems(items);
    }
    
    /**
     * Show or hide the progress dialog based on flag.
     * 
     * @param flag
     *            When it is true, show the dialog, or hide it otherwise.
     */
    public void displayProgressDialog(boolean flag) {
        // Uses the application-wide blocker set up in onCreate rather than a dialog owned by this
        // activity.
        if (flag) {
            SelriNoApplication.showUiBlocker();
        } else {
            SelriNoApplication.dismissUiBlocker();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        // The menu key opens the custom menu instead of the system options menu; back finishes
        // without setResult, so a caller that started this for a result receives RESULT_CANCELED.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            mCustomMenu.toggleMenu();
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.finish();
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        
        return handled;
    }
    
    
    /**
     * Each map needs a "TITLE" value, used as the group header in input order, and a "RESOURCES"
     * ArrayList of SearchResult as its children; the list is also kept in the holder for later
     * restores. The inflater is fetched here because the adapter's views need it, so rows can only
     * be built after the first call.
     */
    public void updateResultList(ArrayList<HashMap<String, Object>> allEmagsResults) {
        mSearchResultDataHolder.mEmagsResults = allEmagsResults;
        mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Both collections are cleared before refilling so group positions match only the new
        // results.
        mSearchResultExpandableListAdapter.mEmagResults.clear();
        mSearchResultExpandableListAdapter.mEmags.clear();
        for (HashMap<String, Object> emagResult : allEmagsResults) {
            mSearchResultExpandableListAdapter.mEmagResults.put(
                    emagResult.get(SearchActivity.TITLE).toString(),
                    (ArrayList<SearchResult>) emagResult.get("RESOURCES"));
            mSearchResultExpandableListAdapter.mEmags.add(emagResult.get(SearchActivity.TITLE).toString());
        }

        setListAdapter(mSearchResultExpandableListAdapter);
        // With exactly one emag in the results, its group is expanded so the hits show at once.
        if (allEmagsResults.size() == 1) {
            getExpandableListView().expandGroup(0);
        }
    }
    
    /**
     * Shows either the "no results" label or the list, never both.
     */
    public void setEmptyResult(boolean empty) {
        LinearLayout searchContainer = (LinearLayout) findViewById(R.id.search_container);        
        TextView title = (TextView) searchContainer.findViewById(R.id.no_search_result_label);
        title.setVisibility(empty ? View.VISIBLE : View.GONE);
        
        mListView.setVisibility(!empty ? View.VISIBLE : View.GONE);
    }
    
    
    /**
     * Lazily created singleton that keeps the last search for the lifetime of the process;
     * getInstance has no synchronization.
     */
    private static class SearchResultDataHolder {
        private static SearchResultDataHolder mInstance = null;

        public String mQuery;
        public long mEmagID;
        public ArrayList<HashMap<String, Object>> mEmagsResults;

        public static SearchResultDataHolder getInstance() {
            if (mInstance == null) {
                mInstance = new SearchResultDataHolder();
            }
            return mInstance;
        }
    }

    private class CustomGestureListener extends GestureDetector.SimpleOnGestureListener {      

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            
            super.onSingleTapConfirmed(e);
            // The bundle already holds the touched row's values because the row's touch listener
            // fills it before passing the event to the detector.
            if (mEmagId != 0) {
                Intent intent = new Intent();
                intent.putExtras(mBundle);
                setResult(RESULT_OK, intent);
                finish();
            } else {
                Intent intent = new Intent(SearchActivity.this.getBaseContext(), ReaderActivity.class);
                // CLEAR_TOP makes an existing reader in the task come forward with the activities
                // above it closed, instead of stacking a new reader on top.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtras(mBundle);
                SearchActivity.this.startActivity(intent);
            }
            return false;
        }
    }

    /**
     * Groups are emag titles kept in order in mEmags; each title's hits are looked up in
     * mEmagResults, so both collections must be filled together.
     */
    public class SearchResultExpandableListAdapter extends BaseExpandableListAdapter {

        private final ArrayList<String> mEmags = new ArrayList<String>();
        private final HashMap<String, ArrayList<SearchResult>> mEmagResults = new HashMap<String, ArrayList<SearchResult>>();

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Resolves the group position to a title, then that title's hit list, then the hit.
            return mEmagResults.get(mEmags.get(groupPosition)).get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Ids are plain positions; hasStableIds reports true for them.
            return childPosition;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return mEmagResults.get(mEmags.get(groupPosition)).size();
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                ViewGroup parent) {
            // Recycled row views are rebound here, and the touch listener below is replaced on
            // each bind so it refers to the current row's result.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.activity_search_article_item, null);
            }
            final SearchResult searchResult = (SearchResult) getChild(groupPosition, childPosition);

            ImageView imageView = (ImageView) convertView
                    .findViewById(R.id.activity_search_article_item_image_view);
            // The thumbnail path is the root at index 4 plus "generated/" plus the file name of
            // the path at index 2; e.g. root "/data/e/" and path "img/p/cover.jpg" give
            // "/data/e/generated/cover.jpg".
            final String fullPath = (String) searchResult.getArticles().get(2);
            String generatedPath = (String) searchResult.getArticles().get(4) + "generated/"
                    + fullPath.substring(fullPath.lastIndexOf("/") + 1);

            imageView.setImageBitmap(BitmapLoader.getDecryptedBitmap(generatedPath));

            TextView textView = (TextView) convertView.findViewById(R.id.activity_search_article_item_text_view);
            String partialArticleText = (String) searchResult.getArticles().get(6);
            // SPANNABLE buffer type lets the text be read back and cast to Spannable for
            // highlighting.
            textView.setText(partialArticleText, TextView.BufferType.SPANNABLE);
            Spannable spannable = (Spannable) textView.getText();
            String searchPhrase = (String) searchResult.getArticles().get(7);   // searched word
            // Matches are searched in the lowercased excerpt while the phrase is used as given;
            // e.g. excerpt "Cat cat" with phrase "cat" finds positions 0 and 4 and highlights
            // both.
            int currentPos = partialArticleText.toLowerCase().indexOf(
                    searchPhrase, 0);
            while (currentPos >= 0) {
                spannable.setSpan(new BackgroundColorSpan(Color.BLUE), 
                        currentPos, currentPos +searchPhrase.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Searching again from one past the last match also highlights overlapping
                // matches: "aaa" with phrase "aa" matches at 0 and 1.
                currentPos = partialArticleText.toLowerCase().indexOf(searchPhrase, currentPos + 1);
            }
            textView.measure(0, 0); 
            
            // set the touch listener
            convertView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Runs for every touch event on the row (down, move, up), rewriting the bundle
                    // with page number, document root, resource id, source type, emag id, HTML
                    // content and phrase before the gesture detector decides whether this was a
                    // single tap.
                    mCustomMenu.clearFocus();
                    mBundle.putInt(SearchActivity.INTENT_KEY_PAGE_NUMBER,
                            (Integer) searchResult.getArticles().get(3));
                    mBundle.putString("com.welderel.android.selrino.DOCUMENT_URI",
                            (String) searchResult.getArticles().get(4)); 
                    mBundle.putLong(SearchActivity.INTENT_KEY_RESOURCE_ID, 
                            (Long) searchResult.getArticles().get(0));  // id
                    mBundle.putInt(SearchActivity.INTENT_KEY_SOURCE_TYPE,
                            (Integer) searchResult.getArticles().get(1));
                    mBundle.putString("com.welderel.android.selrino.DOCUMENT_ID",
                            String.valueOf(searchResult.getEmagId()));
                    mBundle.putString(SearchActivity.INTENT_KEY_HTML_CONTENT
                            , (String) searchResult.getArticles().get(8)); 
                    
                    mBundle.putString(SearchActivity.INTENT_KEY_SEARCH_PHRASE
                            , (String) searchResult.getArticles().get(7)); 

                    mGestureDetector.onTouchEvent(event);
                    // Returning true makes the row consume the whole touch sequence so the
                    // detector receives each event.
                    return true;
                }
            });
            return convertView;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return mEmagResults.get(mEmags.get(groupPosition));
        }

        @Override
        public int getGroupCount() {
            // Group count comes from the map of titles to hit lists.
            return mEmagResults.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // A new group view is inflated on every call; the count line is the number of hits
            // followed by the "results" string, e.g. "3 results".
            View view = mInflater.inflate(R.layout.activity_search_list_item, null);
            TextView title = ((TextView) view.findViewById(R.id.activity_search_result_emag_title));
            title.setText(mEmags.get(groupPosition));
            TextView count = ((TextView) view.findViewById(R.id.activity_search_result_count));
            count.setText(getChildrenCount(groupPosition) + " " + getString(R.string.results));
            mCustomMenu.clearFocus();
            return view;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }
    }

    /**
     * One adapter instance is reused by every updateResultList call, which refills its collections
     * and sets it on the list again.
     */
    private final SearchResultExpandableListAdapter mSearchResultExpandableListAdapter = new SearchResultExpandableListAdapter();

    private static final String TITLE = "TITLE";
    private static final String RESULT_TEXT = "RESULT_TEXT";
    private static final String SEARCH_PHRASE = "SEARCH_PHRASE";
    private static final String EMAG_ROOT = "EMAG_ROOT";
    private static final String IMAGE_PATH = "IMAGE_PATH";
    /**
     * These keys name the extras for the emag id passed in and for the values put into mBundle for
     * the reader or the caller.
     */
    public static final String INTENT_KEY_EMAG_ID = "com.welderel.selrino.android.reader.activity.SearchActivity.eMagId";
    public static final String INTENT_KEY_PAGE_NUMBER = "com.welderel.selrino.android.reader.activity.SearchActivity.pageNumber";
    public static final String INTENT_KEY_HTML_CONTENT = "com.welderel.selrino.android.reader.activity.SearchActivity.htmlContent";
    public static final String INTENT_KEY_RESOURCE_ID = "com.welderel.selrino.android.reader.activity.SearchActivity.resourceId";
    public static final String INTENT_KEY_SOURCE_TYPE = "com.welderel.selrino.android.reader.activity.SearchActivity.sourceType";
    public static final String INTENT_KEY_SEARCH_PHRASE = "com.welderel.selrino.android.reader.activity.SearchActivity.searchPhrase";
    public static final String INTENT_KEY_HTML_FILE_PATH = "com.welderel.selrino.android.reader.activity.SearchActivity.htmlFilePath";
}
