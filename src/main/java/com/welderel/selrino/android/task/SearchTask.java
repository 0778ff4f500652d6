/*
 * Runs a case-insensitive text search for a phrase over the HTML resources of all purchased emags,
 * or of one emag when an id is given. For each emag it opens that emag's own database and takes
 * each HTML resource from either a decrypted file or decrypted inline text. It then reduces the
 * HTML to plain text and looks for the phrase. Each matching resource becomes a SearchResult with
 * a short snippet, and results are grouped per emag into maps under RESOURCES and TITLE. The
 * constructor shows the activity's progress dialog, and onPostExecute hides it after passing back
 * either the results or an empty-result flag.
 */
package com.welderel.selrino.android.task;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;

import com.welderel.selrino.android.SelriNoApplication;
import com.welderel.selrino.android.database.DatabaseAdapter;
import com.welderel.selrino.android.shop.activity.SearchActivity;
import com.welderel.selrino.android.util.Constants;
import com.welderel.selrino.android.util.io.EncryptionHelper;
import com.welderel.selrino.android.util.search.SearchResult;

import java.util.ArrayList;
import java.util.HashMap;

public class SearchTask extends AsyncTask<String, Void, Integer> {
    private static final String LOG_TAG = "SearchTask";
    private final int FAIL = 0;
    private final int SUCCESS = 1;

    /**
     * 0, the default left by the one-argument constructor, means all purchased emags are searched.
     */
    private long mEmagId;
    /**
     * Holds one entry per emag with at least one match; it is filled in doInBackground and read in
     * onPostExecute.
     */
    private ArrayList<HashMap<String, Object>> mResultList;
    private SearchActivity mSearchActivity;

    public SearchTask(SearchActivity searchActivity) {
        super();
        init(searchActivity);
    }

    public SearchTask(SearchActivity searchActivity, long emagId) {
        this.mEmagId = emagId;
        init(searchActivity);
    }

    private void init(SearchActivity searchActivity) {
        this.mSearchActivity = searchActivity;
        searchActivity.displayProgressDialog(true);
        mResultList = new ArrayList<HashMap<String, Object>>();
    }

    @Override
    protected Integer doInBackground(String... params) {
        int returnValue = FAIL;
        // Only the first parameter is used, as the search phrase.
        String searchPhrase = params[0];
        String emagRootFolder;
        Cursor emagsCursor = null;
        Cursor resurcesCursor = null;
        try {  
            if(mEmagId == 0) {
            	emagsCursor = SelriNoApplication.getDatabaseAdapter().getPurchasedEmags();
            } else {
            	emagsCursor = SelriNoApplication.getDatabaseAdapter().getEmagCursor(mEmagId);
            }
            //Go through the purchased emags (or the single given emag)
            while (emagsCursor.moveToNext()) {

                ArrayList<SearchResult> resourcesList = new ArrayList<SearchResult>();

                long emagId = emagsCursor.getLong(emagsCursor.getColumnIndex("original_id"));

                emagRootFolder = emagsCursor.getString(emagsCursor.getColumnIndex("emag_root"));

                //Get all html resources
                SQLiteDatabase db = SelriNoApplication.getDatabaseAdapter().open(DatabaseAdapter.DATABASE_TMP, emagRootFolder + "emag.db");
                // Each emag keeps its resources in its own emag.db under emag_root, which is
                // opened per iteration and closed at the end of it.
                resurcesCursor = SelriNoApplication.getDatabaseAdapter().getAllHtmlResources(db);
                boolean isResultFound = false;
                //Go through found html resources
                while (resurcesCursor.moveToNext()) {

                    // Starts empty, so resources of any other source type are searched as empty
                    // text. An empty phrase therefore matches every resource, because indexOf of
                    // an empty string returns 0.
                    String htmlSource = "";
                    int htmlResourceSourceType = resurcesCursor.getInt(resurcesCursor.getColumnIndex("source_id"));

                    //Get file content
                    switch (htmlResourceSourceType) {
                        case Constants.SOURCE_TYPE_LOCAL:
                            //Use content path
                            final String htmlResourcePath = emagRootFolder + resurcesCursor.getString(resurcesCursor.getColumnIndex("content"));
                            htmlSource = EncryptionHelper.getDecryptedFileContent(htmlResourcePath);
                            break;
                        case Constants.SOURCE_TYPE_INLINE:
                            //Use content from db
                            htmlSource = EncryptionHelper.getDecryptedString(resurcesCursor.getString(resurcesCursor.getColumnIndex("content")));
                            break;
                        default:
                            break;
                    }

                    //Get the text from html
                    Spanned html = null;
                    // Text before the first lowercase <body tag is dropped, so head content is not
                    // searched.
                    if(htmlSource.indexOf("<body") > -1) {
                        html = Html.fromHtml(htmlSource.substring(htmlSource.indexOf("<body")));
                    } else  {
                        html = Html.fromHtml(htmlSource);
                    }

                    // Tabs are removed and line breaks become spaces, so a phrase broken across
                    // lines matches with a single space in between.
                    htmlSource = html.toString();
                    htmlSource = htmlSource.replaceAll("\t", "");
                    htmlSource = htmlSource.replaceAll("\n", " ");

                    //Search
                    int searchResult = htmlSource.toLowerCase().indexOf(searchPhrase.toLowerCase());
                    // Only the first occurrence is used, so each resource yields at most one
                    // result.
                    if (searchResult > -1) {
                        long resourceId = resurcesCursor.getLong(resurcesCursor.getColumnIndex("page_resource_id"));

                        // The page resource's content path serves as the thumbnail and is prefixed
                        // with the emag root below.
                        String thumbnailPath = SelriNoApplication.getDatabaseAdapter().getResourceContentPath(db, resourceId);

                        SearchResult result = new SearchResult();
                        result.setEditionTitle(emagsCursor.getString(emagsCursor.getColumnIndex("title_name")));
                        result.setEmagId(emagId);

                        // 0, articleId
                        result.getArticles().put(SearchResult.RESOURCE_ID, resurcesCursor.getLong(resurcesCursor.getColumnIndex("resource_id")));
                        // 2, themeLogoPath
                        result.getArticles().put(SearchResult.COVER_PATH, emagRootFolder + thumbnailPath);
                        // 4, emagRootFolder
                        result.getArticles().put(SearchResult.EMAG_ROOT, emagRootFolder);
                        // 3, pageNavOrder
                        result.getArticles().put(SearchResult.PAGE_NUMBER, resurcesCursor.getInt(resurcesCursor.getColumnIndex("page_index")));
                        // 1, sourceId
                        result.getArticles().put(SearchResult.SOURCE_TYPE_ID, resurcesCursor.getInt(resurcesCursor.getColumnIndex("source_id")));
                        // 8, contentPath
                        result.getArticles().put(SearchResult.HTML_CONTENT, resurcesCursor.getString(resurcesCursor.getColumnIndex("content")));

                        // The snippet reaches up to 100 characters on each side of the match start
                        // and is wrapped in ellipses.
                        htmlSource = preparePartialTextResult(htmlSource, searchResult, 100);
                        // 6, searchText
                        result.getArticles().put(SearchResult.PARTIAL_ARTICLE_TEXT, htmlSource);
                        // 7, searchPhrase
                        result.getArticles().put(SearchResult.SEARCH_PHRASE, searchPhrase.toLowerCase());

                        resourcesList.add(result);

                        isResultFound = true;
                        // One match in any emag makes the whole search report SUCCESS.
                        returnValue = SUCCESS;
                    }
                }

                // Emags without matches are left out of the list rather than listed empty.
                if (isResultFound) {
                    HashMap<String, Object> searchResults = new HashMap<String, Object>();

                    searchResults.put("RESOURCES", resourcesList);
                    searchResults.put("TITLE", emagsCursor.getString(emagsCursor.getColumnIndex("issue_name")));

                    mResultList.add(searchResults);
                }
                if (resurcesCursor != null) {
                    resurcesCursor.close();
                }
                db.close();
            }
            if (emagsCursor != null) {
                emagsCursor.close();
            }
        } catch (Exception ex) {
            // An exception ends the search but returnValue keeps its value, so if an earlier
            // resource matched, onPostExecute shows the emags that were fully processed before the
            // failure.
            Log.e(LOG_TAG, "[doInBackground]", ex);
            if (resurcesCursor != null) {
                resurcesCursor.close();
            }
            if (emagsCursor != null) {
                emagsCursor.close();
            }
        }

        return returnValue;
    }

    @Override
    protected void onPostExecute(Integer result) {
        // FAIL covers both a search with no match and an error that occurred before any match.
        if (result == SUCCESS) {
            mSearchActivity.updateResultList(mResultList);
            mSearchActivity.setEmptyResult(false);
        } else {
            mSearchActivity.setEmptyResult(true);
        }
        mSearchActivity.displayProgressDialog(false);
    }

    /**
     * Example with textLength 100: a match at 250 in 300 characters gives the substring from 150
     * to 300, and a match at 30 gives 0 to 130. The ellipses are added on both sides even when the
     * snippet reaches the start or end of the text, and any exception returns the full text
     * unchanged.
     */
    private String preparePartialTextResult(String text, int searchResult, int textLength) {
        String openSuspensionPoints = "...";
        String closeSuspensionPoints = "...";
        String partialText = text;

        try {
            int offsetStart = Math.max(0, searchResult - textLength);
            int offsetEnd = Math.min(searchResult + textLength, text.length());
            partialText = text.substring(offsetStart, offsetEnd);
            partialText = openSuspensionPoints + partialText + closeSuspensionPoints;
        } catch (Exception ex) {
            Log.e(LOG_TAG, "[preparePartialTextResult]", ex);
        }

        return partialText;
    }
}
