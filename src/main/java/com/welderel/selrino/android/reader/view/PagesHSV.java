/*
 * Shows a horizontal strip of page thumbnails, one inflated item per entry, with each item's
 * 0-based index as its tag. setLayoutItems builds the strip, decoding the first ten bitmaps at
 * once and giving the rest the first entry's bitmap, hidden. As the user scrolls, onScrollChanged
 * decodes images for items that come near the visible area and swaps back the shared bitmap for
 * items that leave it. jumpTo(int) highlights one item and scrolls to it; in a landscape shift
 * reader state, the overlay and the scroll target cover both pages of a sheet. Tapping an item
 * asks the activity to open the matching page.
 */
package com.welderel.selrino.android.reader.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.welderel.selrino.android.R;
import com.welderel.selrino.android.reader.activity.ReaderActivity;
import com.welderel.selrino.android.reader.state.shift.AbstractShiftStateLandscape;
import com.welderel.selrino.android.util.BitmapLoader;

import java.util.ArrayList;
import java.util.HashMap;

public class PagesHSV extends HorizontalScrollView implements View.OnClickListener {

    private final ReaderActivity mActivity;

    /**
     * Index of the last item; it stays -1 until setLayoutItems runs, so the scroll loop and the
     * clamp in jumpTo do nothing before then.
     */
    private int                  mLimit = -1;
    /**
     * Each map's key 0 holds the path that BitmapLoader decodes for that page.
     */
    private ArrayList<HashMap<Integer, Object>> mItems;

    private View                 mLastHighlighted;
    private LinearLayout         mLayout;
    /**
     * The first entry's bitmap, reused as the placeholder image for every hidden item.
     */
    private Bitmap               mDummyBitmap;

    private ImageView            mImageView;
    private RelativeLayout       mTempLayout;

    public PagesHSV(Context context, AttributeSet attrs) {
        super(context, attrs);
        mActivity = (ReaderActivity) context;
    }

    public void setLayoutItems(ArrayList<HashMap<Integer, Object>> items) {
        mItems = items;

        mLayout = new LinearLayout(this.getContext());
        mLayout.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        mLayout.setOrientation(LinearLayout.HORIZONTAL);

        // An empty list gives -1, so no bitmap is decoded and no items are added.
        mLimit = mItems.size() - 1;

        if (mLimit >= 0) {
            mDummyBitmap = BitmapLoader.getDecryptedBitmap((String) mItems.get(0).get(0));
        }

        for (int i = 0; i <= mLimit; i++) {
            RelativeLayout view = (RelativeLayout) View.inflate(this.getContext(), R.layout.activity_gallery_item, null);
            ImageView imageView = (ImageView) view.findViewById(R.id.activity_gallery_item_image);
            if (i == 0) {
                imageView.setImageBitmap(mDummyBitmap);
                imageView.setVisibility(VISIBLE);
            } else if (i < 10) {
                Bitmap bitmap = BitmapLoader.getDecryptedBitmap((String) mItems.get(i).get(0));

                imageView.setImageBitmap(bitmap);
                imageView.setVisibility(VISIBLE);
            } else {
                imageView.setImageBitmap(mDummyBitmap);
                imageView.setVisibility(INVISIBLE);
            }

            // Inner items are paired as sheets: odd indexes get 6 px on the left and even ones 6
            // px on the right, so 1|2 and 3|4 touch each other, with gaps between the pairs.
            if (i > 0 && i < (mItems.size() - 1)) {
                view.setPadding((i % 2 == 1) ? 6 : 0, 0, (i % 2 == 0) ? 6 : 0, 0);
            } else {
                // The ends get 7 px on their outer side. With five items, item 0 gets left 7 and
                // item 4 gets right 7; a single item gets both.
                view.setPadding(i == 0 ? 7 : 0, 0, i == (mItems.size() - 1) ? 7 : 0, 0);
            }
            view.setOnClickListener(this);
            view.setTag(Integer.valueOf(i));
            mLayout.addView(view);
        }
        addView(mLayout);
    }

    @Override
    public void onClick(View view) {
        // Tags are 0-based and pages are 1-based, so tapping item 0 opens page 1.
        mActivity.navigateToPage((Integer) view.getTag() + 1);
    }

    private void jumpTo(View view) {

        if (view != null) {
            highlight(view);
            if (view.getWidth() > 0) {

                // In landscape shift mode the sheet is centred, not the item. An odd item puts its
                // right edge at mid-screen. On a 1280 px display, an item at left 900 and width
                // 200 gives 900+200-640 = 460. An even item puts its left edge there.
                if (mActivity.mReaderView.mReaderState instanceof AbstractShiftStateLandscape) {
                    if ((Integer) view.getTag() % 2 == 1) {
                        smoothScrollTo(view.getLeft() + view.getWidth() - mActivity.getWindowManager().getDefaultDisplay().getWidth() / 2, 0);
                    } else {
                        smoothScrollTo(view.getLeft() - mActivity.getWindowManager().getDefaultDisplay().getWidth() / 2, 0);
                    }
                } else {
                    // Otherwise the item's own centre goes to the middle of the display.
                    smoothScrollTo(view.getLeft() + view.getWidth() / 2 - mActivity.getWindowManager().getDefaultDisplay().getWidth() / 2, 0);
                }

            } else {
                // not laid out yet: scroll once the layout pass has given the view a size
                this.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    // Reads mLastHighlighted, not the view passed in, so it targets whichever item
                    // was highlighted most recently. It stays registered until that item has a
                    // width, then scrolls at once (no animation), removes itself, and redraws the
                    // overlay now that the image has a laid-out size.
                    @SuppressWarnings("deprecation")
                    @Override
                    public void onGlobalLayout() {

                        if (mLastHighlighted.getWidth() > 0) {
                            PagesHSV.this.scrollTo(mLastHighlighted.getLeft() + mLastHighlighted.getWidth() / 2 - mActivity.getWindowManager().getDefaultDisplay().getWidth() / 2, 0);

                            PagesHSV.this.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            displayHighlight(mLastHighlighted, true);
                        }
                    }
                });
            }
        }
    }

    public void cleanUp() {
        if (mLayout != null) {
            mLayout.removeAllViews();
        }
    }

    public void jumpTo(int page) {
        // Clamps the page into 0..mLimit, so values out of range reach the first or last item.
        page = Math.max(0, Math.min(mLimit, page));
        if (mLayout != null) {
            jumpTo(mLayout.findViewWithTag(page));
        }
    }

    /**
     * Hides the previous item's overlay and that of its sheet partner (odd pairs with index+1,
     * even with index-1), then shows the overlay for the new view.
     */
    private void highlight(View view) {

        if (mLastHighlighted != null) {
            View highlight = mLastHighlighted.findViewById(R.id.activity_gallery_item_overlay);
            if (null != highlight) {
                highlight.setVisibility(GONE);
            }
            if (mLayout != null) {
                if (mLastHighlighted.getTag() != null && (Integer) mLastHighlighted.getTag() % 2 == 1) {
                    View pageOnSameSheet = mLayout.findViewWithTag((Integer) mLastHighlighted.getTag() + 1);
                    if (pageOnSameSheet != null) {
                        View overlay = pageOnSameSheet.findViewById(R.id.activity_gallery_item_overlay);
                        if (null != overlay) {
                            overlay.setVisibility(GONE);
                        }
                    }
                } else if (mLastHighlighted.getTag() != null && (Integer) mLastHighlighted.getTag() % 2 == 0) {
                    View pageOnSameSheet = mLayout.findViewWithTag((Integer) mLastHighlighted.getTag() - 1);
                    if (pageOnSameSheet != null) {
                        View overlay = pageOnSameSheet.findViewById(R.id.activity_gallery_item_overlay);
                        if (null != overlay) {
                            overlay.setVisibility(GONE);
                        }
                    }
                }
            }
        }
        mLastHighlighted = view;
        displayHighlight(mLastHighlighted, true);
    }

    /**
     * Sizes the overlay to the page image, so it only fits once the item has been laid out.
     * callNeighbour lets the call recurse exactly once, to the other page of the sheet, which is
     * passed false.
     */
    private void displayHighlight(View view, boolean callNeighbour) {
        ImageView pageView = (ImageView) view.findViewById(R.id.activity_gallery_item_image);
        ImageView overlay = (ImageView) view.findViewById(R.id.activity_gallery_item_overlay);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) overlay.getLayoutParams();
        params.width = pageView.getWidth();
        params.height = pageView.getHeight();
        overlay.setLayoutParams(params);

        if (mActivity.mReaderView.mReaderState instanceof AbstractShiftStateLandscape) {
            // Item 0 has no partner on its sheet, so it gets the full-page overlay.
            if ((Integer) view.getTag() == 0) {
                overlay.setImageDrawable(getResources().getDrawable(R.drawable.reader_navigation_selectedpage));
            } else if ((Integer) view.getTag() % 2 == 1) {

                // The last item, when odd, also stands alone and gets the full overlay in place of
                // the left half.
                if ((Integer) view.getTag() == mLimit) {
                    overlay.setImageResource(R.drawable.reader_navigation_selectedpage);
                } else {
                    overlay.setImageResource(R.drawable.reader_navigation_selectedpage_left);
                }

                View pageOnSameSheet = mLayout.findViewWithTag((Integer) view.getTag() + 1);
                if (pageOnSameSheet != null && callNeighbour) {
                    displayHighlight(pageOnSameSheet, !callNeighbour);
                }

            } else if ((Integer) view.getTag() % 2 == 0) {

                overlay.setImageResource(R.drawable.reader_navigation_selectedpage_right);

                View pageOnSameSheet = mLayout.findViewWithTag((Integer) view.getTag() - 1);
                if (pageOnSameSheet != null && callNeighbour) {
                    displayHighlight(pageOnSameSheet, !callNeighbour);
                }
            }
        } else {
            overlay.setImageDrawable(getResources().getDrawable(R.drawable.reader_navigation_selectedpage));
        }

        overlay.setVisibility(VISIBLE);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {

        // Resting exactly at either end of the strip is nudged one pixel back inward.
        if (computeHorizontalScrollOffset() == 0) {
            smoothScrollBy(1, 0);
        } else if (computeHorizontalScrollOffset() + computeHorizontalScrollExtent() == computeHorizontalScrollRange()) {
            smoothScrollBy(-1, 0);
        }

        for (int n = 0; n <= mLimit; n++) {
            mImageView = (ImageView) mLayout.getChildAt(n).findViewById(R.id.activity_gallery_item_image);
            mTempLayout = (RelativeLayout) mLayout.getChildAt(n);
            if (mImageView.getVisibility() == INVISIBLE) {
                // A hidden item is loaded only when it lies wholly within 200 px beyond the
                // visible area on either side.
                if (mTempLayout.getLeft() > l - 200 && mTempLayout.getRight() < getWidth() + l + 200) {
                    mImageView.setImageBitmap(BitmapLoader.getDecryptedBitmap((String) mItems.get(n).get(0)));
                    mImageView.setVisibility(VISIBLE);
                }
            } else if (mImageView.getVisibility() == VISIBLE) {
                // A shown item falls back to the placeholder as soon as any part of it extends
                // past that 200 px margin, which frees its decoded bitmap for collection.
                if (mTempLayout.getLeft() < l - 200 || mTempLayout.getRight() > getWidth() + l + 200) {
                    mImageView.setImageBitmap(mDummyBitmap);
                    mImageView.setVisibility(INVISIBLE);
                }
            }
        }
        super.onScrollChanged(l, t, oldl, oldt);
    }
}
