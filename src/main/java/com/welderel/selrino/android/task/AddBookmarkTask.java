/*
 * Fills in a Bookmark from the current Document on a background thread, then inserts it through
 * the database adapter. The result is the new row id, or -1 when nothing was inserted. The
 * resource type decides how ref_html is built: an img wrapper for images and media thumbnails,
 * reworked decrypted HTML, raw text, or a file path for widgets. A null bookmark, or one of URL
 * type, is replaced by a bookmark of the current page image. Any exception is logged and leaves
 * the result at -1. onPostExecute tells the callback only when a row id other than -1 was
 * returned.
 */
package com.welderel.selrino.android.task;

import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.welderel.selrino.android.SelriNoApplication;
import com.welderel.selrino.android.database.entity.internal.Bookmark;
import com.welderel.selrino.android.dom.Document;
import com.welderel.selrino.android.util.Constants;
import com.welderel.selrino.android.util.io.EncryptionHelper;

public class AddBookmarkTask extends AsyncTask<Void, Void, Long> {

    private static final String LOG_TAG = AddBookmarkTask.class.getSimpleName();

    protected final Document mDocument;
    protected IAsyncTaskCallback mCallback;

    /**
     * May be replaced with a new Bookmark in the fallback branch of doInBackground.
     */
    protected Bookmark mBookmark;

    public AddBookmarkTask(final Document document, final Bookmark bookmark,
            final IAsyncTaskCallback callback) {
        this.mDocument = document;
        this.mBookmark = bookmark;
        this.mCallback = callback;
    }

    @Override
    protected Long doInBackground(Void... params) {
        // Stays -1 when an exception is thrown or when the resource type matches no case.
        long id = -1;
        try {
            if (mBookmark != null && mBookmark.resource_type != Constants.RESOURCE_TYPE_URL) {

                mBookmark.emag_id = mDocument.mId;

                switch (mBookmark.resource_type) {
                    case Constants.RESOURCE_TYPE_JPEG:
                        // A page number of 0 means none was supplied, so only JPEG bookmarks keep
                        // a page they were given; the other types always take the current page.
                        if (mBookmark.page_number == 0) {
                            mBookmark.page_number = mDocument.getCurrentPageNumber();
                        }
                        String contentPath = "";
                        switch (mBookmark.source_type) {
                            case Constants.SOURCE_TYPE_LOCAL:
                                // Local and clipping paths are relative to the document root and
                                // are served through the local-file content URI; remote paths are
                                // used as they are.
                                contentPath =
                                        mDocument.mRootFolder + mBookmark.content_path;
                                mBookmark.ref_html =
                                        "<html><body><img src=\"content://com.welderel.selrino.android.localfile" + contentPath + "\"/>"
                                                + "</body></html>";
                                break;
                            case Constants.SOURCE_TYPE_REMOTE:
                                contentPath = mBookmark.content_path;
                                mBookmark.ref_html =
                                        "<html><body><img src=\"" + contentPath + "\" "
                                                + "</body></html>";
                                break;
                            case Constants.SOURCE_TYPE_CLIPPING:
                                contentPath =
                                        mDocument.mRootFolder + mBookmark.content_path;
                                mBookmark.ref_html =
                                        "<html><body><img src=\"content://com.welderel.selrino.android.localfile" + contentPath + "\"/>"
                                                + "</body></html>";
                                break;
                            case Constants.SOURCE_TYPE_INLINE:
                                break;
                        }

                        // For source type 4 the content path becomes the empty string, since contentPath
                        // keeps its initial value.
                        mBookmark.content_path = contentPath;
                        id = SelriNoApplication.getDatabaseAdapter().insertBookmark(mBookmark);
                        break;
                    case Constants.RESOURCE_TYPE_HTML:
                        mBookmark.page_number = mDocument.getCurrentPageNumber();
                        String htmlcontent = "";
                        // Source types other than local and inline leave htmlcontent empty, so
                        // ref_html is stored as an empty string.
                        if (mBookmark.source_type == Constants.SOURCE_TYPE_LOCAL) {

                            String localFile = mDocument.mRootFolder
                                    + mBookmark.content_path;
                            htmlcontent = EncryptionHelper.getDecryptedFileContent(localFile);
                        } else if (mBookmark.source_type == Constants.SOURCE_TYPE_INLINE) {
                            htmlcontent = mBookmark.content_path;
                        }
                        String ref_html = htmlcontent;
                        // Content without a body tag is stored unchanged as ref_html.
                        if (ref_html.indexOf("<body") > -1) {
                            String header = "";

                            // Only the first bracketed token is resolved, for example "[42]" gives
                            // resource_id "42". A non-numeric token makes Long.valueOf throw, and
                            // the outer catch then leaves id at -1.
                            if (htmlcontent.contains("[")) {

                                String resource_id = htmlcontent.substring(
                                        htmlcontent.indexOf("[") + 1,
                                        htmlcontent.indexOf("]"));
                                Cursor c = SelriNoApplication.getDatabaseAdapter().getImageDetails(
                                        Long.valueOf(resource_id));
                                try {
                                    // Source ids other than 1 to 3 leave the placeholder and an empty header.
                                    c.moveToFirst();
                                    switch (c.getInt(c
                                            .getColumnIndex("source_id"))) {
                                        case Constants.SOURCE_TYPE_LOCAL:
                                            htmlcontent = htmlcontent.replace(
                                                    "[" + resource_id + "]",
                                                    "content://com.welderel.selrino.android.localfile" + mDocument.mRootFolder
                                                            + c.getString(c
                                                                    .getColumnIndex("content")));
                                            // header takes the first complete img tag after
                                            // substitution; the +2 keeps the closing "/>".
                                            header = htmlcontent
                                                    .substring(
                                                            htmlcontent.indexOf("<img"),
                                                            htmlcontent.indexOf(
                                                                    "/>",
                                                                    htmlcontent.indexOf("<img") + 1) + 2);

                                            break;
                                        case Constants.SOURCE_TYPE_REMOTE:
                                            htmlcontent = htmlcontent.replace("[" + resource_id + "]",
                                                    c.getString(c.getColumnIndex("content")));
                                            header = htmlcontent
                                                    .substring(
                                                            htmlcontent.indexOf("<img"),
                                                            htmlcontent.indexOf(
                                                                    "/>",
                                                                    htmlcontent.indexOf("<img") + 1) + 2);
                                            break;
                                        case Constants.SOURCE_TYPE_CLIPPING:
                                            // Clipping images are read from the generated PNG
                                            // named after the resource id, not from the cursor's
                                            // content column.
                                            String content_path = mDocument.mRootFolder + "/" + "generated/"
                                                    + resource_id + ".png";
                                            htmlcontent = htmlcontent.replace("[" + resource_id + "]",
                                                    "content://com.welderel.selrino.android.localfile"
                                                            + content_path);
                                            header =
                                                    htmlcontent
                                                            .substring(
                                                                    htmlcontent.indexOf("<img"),
                                                                    htmlcontent.indexOf(
                                                                            "/>",
                                                                            htmlcontent.indexOf("<img") + 1) + 2);
                                            break;
                                    }
                                } finally {
                                    if (c != null) {
                                        c.close();
                                    }
                                }

                            }
                            // Extracts from "<body" up to and including "</body>", where 7 is the
                            // length of that closing tag.
                            String body =
                                    htmlcontent.indexOf("<body") < 0 ? "" : htmlcontent
                                            .substring(
                                                    htmlcontent
                                                            .indexOf("<body"),
                                                    htmlcontent
                                                            .indexOf("</body>") + 7);
                            // Strips the self-closing img tags from the body, since the first
                            // image is put back as the header. Each pass removes the first
                            // remaining tag and goes on while another "<img" appears after the
                            // previous position.
                            int currentPos = body.indexOf("<img");
                            while (currentPos > -1) {
                                String img =
                                        body.substring(
                                                body.indexOf("<img"),
                                                body.indexOf("/>",
                                                        body.indexOf("<img") + 1) + 2);
                                body = body.replace(img, " ");
                                currentPos = body.indexOf("<img", currentPos + 1);

                            }
                            // Puts the header image, centered, at the top of the body. This
                            // matches only a bare "<body>" tag, and the centering is closed after
                            // the first h1.
                            body = body.replace("<body>", "<body><center>" + header + "<br>");
                            body = body.replace("</h1>", "</h1></center>");

                            // Wraps the reworked body in a full page that declares UTF-8.
                            ref_html =
                                    "<html><head> <meta http-equiv=\"Content-Type\" content=\"text/html;charset=utf-8\" /><title></title></head>"
                                            + body
                                            + "</html>";

                        }
                        mBookmark.ref_html = ref_html;
                        id = SelriNoApplication.getDatabaseAdapter().insertBookmark(mBookmark);
                        break;
                    case Constants.RESOURCE_TYPE_TEXT:
                        mBookmark.page_number = mDocument.getCurrentPageNumber();
                        String content = "";
                        if (mBookmark.source_type == Constants.SOURCE_TYPE_LOCAL) {
                            String localFile = mDocument.mRootFolder
                                    + mBookmark.content_path;
                            // Local text is decrypted from its file; for every other source type,
                            // content_path itself is the text.
                            content = EncryptionHelper.getDecryptedFileContent(localFile);
                        } else {
                            content = mBookmark.content_path;
                        }
                        mBookmark.ref_html = content;
                        id = SelriNoApplication.getDatabaseAdapter().insertBookmark(mBookmark);
                        break;
                    case Constants.RESOURCE_TYPE_VIDEO:
                    case Constants.RESOURCE_TYPE_AUDIO:
                        mBookmark.page_number = mDocument.getCurrentPageNumber();

                        // Audio and video bookmarks show a thumbnail expected under the root's
                        // generated folder, named by resource_id.
                        String Content_path_tmb = mDocument.mRootFolder + "generated/"
                                + mBookmark.resource_id + ".png";
                        mBookmark.ref_html =
                                "<html><body><img src=\"content://com.welderel.selrino.android.localfile" + Content_path_tmb + "\"/>"
                                        + "</body></html>";
                        id = SelriNoApplication.getDatabaseAdapter().insertBookmark(mBookmark);
                        break;
                    case Constants.RESOURCE_TYPE_WIDGET:
                        mBookmark.page_number = mDocument.getCurrentPageNumber();
                        // For widgets, ref_html holds the widget's file path rather than HTML.
                        mBookmark.ref_html = mDocument.mRootFolder + mBookmark.content_path;
                        id = SelriNoApplication.getDatabaseAdapter().insertBookmark(mBookmark);
                }
            } else {
                mBookmark = new Bookmark();
                mBookmark.emag_id = mDocument.mId;
                mBookmark.page_number = mDocument.getCurrentPageNumber();
                // page_number is 1-based while mPages is 0-based; a current page of 0 would throw,
                // and the catch then leaves id at -1.
                mBookmark.content_path = mDocument.mPages[mBookmark.page_number - 1];
                mBookmark.ref_html =
                        "<html><body><img src=\"content://com.welderel.selrino.android.localfile" + mDocument.mPages[mBookmark.page_number - 1] + "\"/>" +
                                "</body></html>";
                id = SelriNoApplication.getDatabaseAdapter().insertBookmark(mBookmark);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception in [" + LOG_TAG + "][doInBackground]", e);
        }

        return id;
    }

    @Override
    protected void onPostExecute(Long id) {
        // The callback receives no notice when the insert fails.
        if (id != -1 && mCallback != null) {
            mCallback.postTaskFinished(0, false);
        }
    }

}
