/*
 * Shows one item at a time from parallel lists of item and section ids passed in by the starting
 * intent, loading each item on a background task and sliding its view into a ViewFlipper. Volume
 * keys or a horizontal fling change the shared position, drop the shown view and start a new load,
 * while isLoading and isInDetailPanel block paging during a load or while comments are open. The
 * comment button flips the whole container with a two-stage 3D rotation to a lazily inflated
 * comment panel, whose list another task fills. Menu actions act on mCurrentItem, and pressing
 * back returns the positions of articles read.
 */
package com.peldevo.mobile.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.GestureDetector.OnDoubleTapListener;
import android.view.GestureDetector.OnGestureListener;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.peldevo.imageloader.ImageLoader;
import com.peldevo.mobile.Config;
import com.peldevo.mobile.R;
import com.peldevo.mobile.XGException;
import com.peldevo.mobile.adapter.CommentAdapter;
import com.peldevo.mobile.model.Comment;
import com.peldevo.mobile.model.Item;
import com.peldevo.mobile.model.ItemType;
import com.peldevo.mobile.model.Section;
import com.peldevo.mobile.service.CommentService;
import com.peldevo.mobile.service.ItemService;
import com.peldevo.mobile.ui.ArticleViewHolder;
import com.peldevo.mobile.ui.DetailViewHolder;
import com.peldevo.mobile.ui.Rotate3dAnimation;
import com.peldevo.mobile.ui.TweetArticleViewHolder;
import com.peldevo.mobile.ui.TweetViewHolder;
import com.peldevo.mobile.util.IntentUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DetailActivity extends BaseActivity implements
        OnGestureListener, OnDoubleTapListener {
    /**
     * Indexes into inAnimation and outAnimation, which GetArticleContentTask reads at the same
     * index, so RIGHT_IN (2) pairs right_in with left_out.
     */
    private static final int ALPHA_IN = 0;
    private static final int LEFT_IN = 1;
    private static final int RIGHT_IN = 2;

    /**
     * Paired with outAnimation entry by entry; reordering one array without the other mismatches
     * the enter and exit animations.
     */
    private static final int[] inAnimation = new int[] {
            R.anim.alpha_enter, R.anim.left_in, R.anim.right_in
    };
    private static final int[] outAnimation = new int[] {
            R.anim.alpha_exit, R.anim.right_out, R.anim.left_out
    };

    private Section mCurrentSection;
    private CommentAdapter mCommentAdapter;
    private ListView mCommentLV;
    private TextView emptyTextView;
    private ProgressBar emptyProgressBar;

    /**
     * Parallel to sectionIdList: the entries at position in both lists identify the item to load,
     * so both must have the same length, though only itemIdList's size is checked.
     */
    private ArrayList<String> itemIdList;
    private ArrayList<String> sectionIdList;
    /**
     * Index of the shown item in the id lists; -1 when the intent carries no "Position", in which
     * case the load returns nothing.
     */
    private int position;
    /**
     * Set to null as paging starts and set again when the load finishes, so it is null while a
     * load is in flight.
     */
    private Item mCurrentItem;
    // position, readStatus
    private HashMap<Integer, Boolean> itemReadMap = new HashMap<Integer, Boolean>();

    private TextView mSectionTitleTV;
    private ImageView mSectionTitleIV;
    private ImageView mItemFavFlagIV;
    private TextView mCommentTV;

    /**
     * Holds the empty placeholder view and, once loaded, the current item's view as a second
     * child.
     */
    private ViewFlipper mContentContainer;
    /**
     * Its tag is the DetailViewHolder that the font size dialog and the image loading use.
     */
    private View mContentView;
    /**
     * Starts true so paging and the menu stay blocked until the first item arrives.
     */
    private boolean isLoading = true;

    private boolean isStatBarHidden;
    /**
     * False while the comment panel is visible; paging is then ignored and onResume refetches
     * comments.
     */
    private boolean isInDetailPanel = true;

    private View mDetailPanel;
    private View mCommentPanel;
    private ViewGroup mContainer;
    private GestureDetector detector;

    /**
     * Saved font size index; currFontSize below is the one being previewed, and the two differ
     * only while the dialog holds an unsaved choice.
     */
    private int fontSize;
    private int currFontSize;

    /**
     * Finishes without setting a result, unlike onBackPressed.
     */
    private OnClickListener mBackListener = new OnClickListener() {
        public void onClick(View v) {
            finish();
        }
    };

    /**
     * The first click inflates the ViewStub and wires its views; later clicks reuse that panel.
     * Each click turns to the comment panel and fetches comments for the current item.
     */
    private OnClickListener mCommentListener = new OnClickListener() {
        public void onClick(View v) {
            if (mCommentPanel == null) {
                mCommentPanel = ((ViewStub) findViewById(R.id.stub_comment))
                        .inflate();
                TextView originalTV = (TextView) mCommentPanel
                        .findViewById(R.id.original);
                originalTV.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        // -1 sends SwapViews down its article branch; 0 to 90 degrees turns the
                        // container edge-on before the panels swap.
                        applyRotation(-1, 0, 90);
                        isInDetailPanel = true;
                    }
                });

                View addCommentLayout = findViewById(R.id.comment_add_layout);
                addCommentLayout.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        IntentUtils.startCommentActivity(
                                mCurrentItem, DetailActivity.this);
                    }
                });

                mCommentLV = (ListView) mCommentPanel.findViewById(R.id.comment_list);
				// Added to the list's parent so the ListView can show it, with its progress bar,
				// until comments arrive; GetCommentsTask swaps in a "none" text if the list stays
				// empty.
				final View emptyView = getLayoutInflater().inflate(R.layout.empty_view, null);
				((ViewGroup)mCommentLV.getParent()).addView(emptyView);
                emptyTextView = (TextView) emptyView.findViewById(R.id.empty_text);
                emptyProgressBar = (ProgressBar) emptyView.findViewById(R.id.empty_progress);
                mCommentLV.setEmptyView(emptyView);

                mCommentAdapter = new CommentAdapter(DetailActivity.this);
                mCommentLV.setAdapter(mCommentAdapter);

                mCommentLV
                        .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            public void onItemClick(AdapterView<?> parent,
                                    View view, int position, long id) {
                                // Besides the item, passes the name the adapter holds for the
                                // clicked row.
                                IntentUtils.startCommentActivity(
                                        mCurrentItem, 
                                        mCommentAdapter.getName(position),
                                        DetailActivity.this);
                            }
                        });
            }

            // Any non-negative value makes SwapViews show the comment panel.
            applyRotation(1, 0, 90);
            isInDetailPanel = false;
            // Comments are refetched on every open, not only on first inflation.
            new GetCommentsTask().execute(mCurrentItem);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detail);
        // The activity is passed as the gesture listener; because it also implements
        // OnDoubleTapListener, the detector reports double taps to it as well.
        detector = new GestureDetector(this);
        
        // Index into the font size list, 1 when nothing is saved.
        fontSize = Config.getIntPreference(Config.ARTICLE_FONTSIZE, 1,
                this);
        currFontSize = fontSize;

        final Intent intent = getIntent();
        // The intent must carry this section, since its title is read just below.
        mCurrentSection = (Section)intent.getSerializableExtra("CurrentSection");

        itemIdList = intent.getStringArrayListExtra("ItemIdList");
        sectionIdList = intent.getStringArrayListExtra("SectionIdList");
        // -1 if absent; GetArticleContentTask then loads nothing.
        position = intent.getIntExtra("Position", -1);

        mContainer = (ViewGroup) findViewById(R.id.container);
        mDetailPanel = findViewById(R.id.detai_container);

        mSectionTitleTV = (TextView) findViewById(R.id.title_name);
        mSectionTitleTV.setText(mCurrentSection.getTitle());
        mSectionTitleTV.setOnClickListener(mBackListener);

        mSectionTitleIV = (ImageView) findViewById(R.id.title_logo);
        mSectionTitleIV.setVisibility(View.VISIBLE);
        mSectionTitleIV.setOnClickListener(mBackListener);

        mCommentTV = (TextView) findViewById(R.id.comment);
        mCommentTV.setOnClickListener(mCommentListener);
        // Stays inactive until GetArticleContentTask finishes its first run.
        mCommentTV.setClickable(false);

        mItemFavFlagIV = (ImageView) findViewById(R.id.fav_icon);

        // The flipper starts with this placeholder shown; each loaded view is added after it and
        // flipped to.
        final View emptyView = getLayoutInflater().inflate(R.layout.empty_view, null);
        mContentContainer = (ViewFlipper) findViewById(R.id.detai_container);
        mContentContainer.addView(emptyView);

        // ALPHA_IN fades the first item in rather than sliding it.
        new GetArticleContentTask(ALPHA_IN).execute();

        // Keeps drawing caches of the children during the rotation animations.
        mContainer.setPersistentDrawingCache(ViewGroup.PERSISTENT_ANIMATION_CACHE);
    }

    /**
     * First half of the flip: turns the container from start to end degrees about its centre over
     * 500 ms. Here position is only a direction flag for SwapViews, not an item index; when the
     * animation ends, DisplayNextView posts the panel swap.
     */
    private void applyRotation(int position, float start, float end) {
        final float centerX = mContainer.getWidth() / 2.0f;
        final float centerY = mContainer.getHeight() / 2.0f;
        Rotate3dAnimation rotation;

        rotation = new Rotate3dAnimation(start, end, centerX, centerY, 0.0f, true);
    
        rotation.setDuration(500);
        rotation.setFillAfter(true);
        rotation.setInterpolator(new AccelerateInterpolator());
        rotation.setAnimationListener(new DisplayNextView(position));

        mContainer.startAnimation(rotation);
    }

    private final class DisplayNextView implements Animation.AnimationListener {
        private final int mPosition;

        private DisplayNextView(int position) {
            mPosition = position;
        }

        public void onAnimationStart(Animation animation) {
        }

        /**
         * Posting runs the swap and the second half of the rotation after this callback returns.
         */
        public void onAnimationEnd(Animation animation) {
            mContainer.post(new SwapViews(mPosition));
        }

        public void onAnimationRepeat(Animation animation) {
        }
    }

    private final class SwapViews implements Runnable {
        private final int mPosition;
        public SwapViews(int position) {
            mPosition = position;
        }

        /**
         * Hides one panel, shows the other and gives it focus, then turns the container from -90
         * back to 0 degrees so the new panel swings in from edge-on.
         */
        public void run() {
            final float centerX = mContainer.getWidth() / 2.0f;
            final float centerY = mContainer.getHeight() / 2.0f;
            Rotate3dAnimation rotation;

            // a non-negative position switches to the comment panel, otherwise back to the article
            if (mPosition > -1) {
                mDetailPanel.setVisibility(View.GONE);
                mCommentPanel.setVisibility(View.VISIBLE);
                mCommentPanel.requestFocus();

                rotation = new Rotate3dAnimation(-90, 0, centerX, centerY, 0.0f, false);
            } else {
                mCommentPanel.setVisibility(View.GONE);
                mDetailPanel.setVisibility(View.VISIBLE);
                mDetailPanel.requestFocus();

                rotation = new Rotate3dAnimation(-90, 0, centerX, centerY, 0.0f, false);
            }

            // Same 500 ms as the first half; fillAfter keeps the final flat state.
            rotation.setDuration(500);
            rotation.setFillAfter(true);
            rotation.setInterpolator(new DecelerateInterpolator());
            mContainer.startAnimation(rotation);
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // With the preference on, volume keys page and returning true consumes the press so the
        // volume doesn't change; otherwise keys get default handling.
        if (Config.getBoolPreference(Config.VOICE_KEY_PAGING, this)) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                showPrevious();
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                showNext();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Ignored while the flipper animates, a load runs or comments show. Example: with 5 ids and
     * position 3, 3 < 4 so position becomes 4 and the next item loads; at position 4 only the
     * last_article message shows.
     */
    public void showNext() {
        if (!mContentContainer.isFlipping() && !isLoading && isInDetailPanel) {
            if (position < itemIdList.size() - 1) {
                mCommentTV.setClickable(false);
                mCurrentItem = null;
                isLoading = true;
                // Animations are cleared so the flip back to the placeholder is instant.
                mContentContainer.setInAnimation(null);
                mContentContainer.setOutAnimation(null);
                // With the placeholder and the current view as the only children, showNext wraps
                // round to the placeholder, which then stays as the only child once the old view
                // is removed.
                mContentContainer.showNext();
                mContentContainer.removeView(mContentView);
                position++;

                // The new view slides in with right_in while the placeholder leaves with left_out.
                new GetArticleContentTask(RIGHT_IN).execute();
            } else {
                displayMsg(R.string.last_article);
            }
        }
    }

    /**
     * Mirror of showNext; at position 0 only the begin_article message shows.
     */
    public void showPrevious() {
        if (!mContentContainer.isFlipping() && !isLoading &&  isInDetailPanel) {
            if (position > 0) {
                mCommentTV.setClickable(false);
                mCurrentItem = null;
                isLoading = true;
                mContentContainer.setInAnimation(null);
                mContentContainer.setOutAnimation(null);
                // As in showNext, the flip lands on the placeholder before the old view is
                // removed.
                mContentContainer.showPrevious();
                mContentContainer.removeView(mContentView);
                position--;

                new GetArticleContentTask(LEFT_IN).execute();
            } else {
                displayMsg(R.string.begin_article);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_article_content, menu);
        return true;
    }

    /**
     * Runs each time the menu opens; every item is disabled while loading or before an item
     * exists.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (mCurrentItem != null && !isLoading) {
            settingMenu(menu, true);

            // The title set here is what favoriteArticle later compares to pick the favorite or
            // unfavorite task.
            MenuItem menuItem = menu.findItem(R.id.menu_article_favorite);
            if (mCurrentItem.isFav()) {
                menuItem.setTitle(R.string.cancel_favorite);
                menuItem.setIcon(R.drawable.menu_favorite_cancel);
            } else {
                menuItem.setTitle(R.string.favorite);
                menuItem.setIcon(R.drawable.menu_favorite);
            }

            // Tweets have no original page and no font size option. The menu outlives paging, so
            // items are hidden for this item rather than removed for good.
            boolean isTweet = mCurrentItem.getItemType() == ItemType.TWEET;
            menu.findItem(R.id.menu_article_original).setVisible(!isTweet && mCurrentItem.getArticleLink() != null);
            menu.findItem(R.id.menu_article_fontsize).setVisible(!isTweet);

            // The load-images action is offered only when detail images aren't loaded
            // automatically.
            menu.findItem(R.id.menu_article_loadimg).setVisible(!Config.loadDetailImage(this));

        } else {
            settingMenu(menu, false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Enables or disables every item of the menu.
     */
    private void settingMenu(Menu menu, boolean isEnable) {
        final int size = menu.size();
        for (int i = 0; i < size; i++) {
            menu.getItem(i).setEnabled(isEnable);
        }
    }

    /**
     * Each pick previews on the current view at once; OK saves the preview if it changed, Cancel
     * restores the saved size. Example: saved 1, pick 2, Cancel: the view goes back to size 1 and
     * currFontSize to 1.
     */
    private void showFontSizeChoose() {
        Dialog dialog = new AlertDialog.Builder(DetailActivity.this)
            .setTitle(R.string.fontsize)
            .setSingleChoiceItems(R.array.fontsize_list, fontSize,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        DetailViewHolder viewHolder = (DetailViewHolder)mContentView.getTag();
                        viewHolder.setFontSize(whichButton);

                        currFontSize = whichButton;
                    }
            }).setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (currFontSize != fontSize) {
                            Config.saveIntPreference(
                                Config.ARTICLE_FONTSIZE,
                                currFontSize,
                                DetailActivity.this);
                            fontSize = currFontSize;
                        }
                    }
            }).setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (currFontSize != fontSize) {
                            DetailViewHolder viewHolder = (DetailViewHolder)mContentView.getTag();
                            viewHolder.setFontSize(fontSize);
                            currFontSize = fontSize;
                        }
                    }
            }).create();
        dialog.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Cases use mCurrentItem, which is non-null whenever onPrepareOptionsMenu enabled the
        // menu.
        switch (item.getItemId()) {
            case R.id.menu_article_forward:
                IntentUtils.startForwardActivity(mCurrentItem, this);
                break;
            case R.id.menu_article_comment:
                IntentUtils.startCommentActivity(mCurrentItem, this);
                break;
            case R.id.menu_article_favorite:
                favoriteArticle(item.getTitle());
                break;
            case R.id.menu_article_share:
                IntentUtils.callSystemShare(mCurrentItem.getShareTitle(),
                        mCurrentItem.getShareContent(), this);
                break;
            case R.id.menu_article_fontsize:
                showFontSizeChoose();
                break;
            case R.id.menu_article_loadimg:
                loadBlockedImg();
                break;
            case R.id.menu_article_original:
                IntentUtils.callBrowser(mCurrentItem.getArticleLink(), this);
                break;
            case R.id.menu_article_setting:
                startPreferenceActivity();
                break;
            default:
                displayMsg(R.string.error);
                break;
        }

        // Every id, including an unknown one that shows the error message, is reported as handled.
        return true;
    }

    /**
     * Asks the current view's holder to load the images of the current item.
     */
    private void loadBlockedImg() {
        DetailViewHolder viewHolder = (DetailViewHolder)mContentView.getTag();
        viewHolder.loadImg(mCurrentItem);
    }

    private void startPreferenceActivity() {
        Intent i = new Intent(this, PreferencesActivity.class);
        startActivity(i);
    }

    /**
     * Keeps the item it was started for, so a result arriving after paging still lands on that
     * item.
     */
    class FavArticleTask extends AsyncTask<String, Integer, Boolean> {
        XGException e = null;
        Item mFavItem;

        public FavArticleTask(Item favItem) {
            mFavItem = favItem;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // The service call runs off the UI thread; onPostExecute applies its result.
            return ItemService.favItem(mFavItem.getSectionId(),
                                    mFavItem.getItemId(),
                                    DetailActivity.this);
        }

        @Override
        protected void onPostExecute(Boolean result) {
        	// The fav flag goes to the item the task started with. The icon changes only when that
        	// item is still the one on screen: the user may have paged away in the meantime.
        	mFavItem.setFav(result);
            if (result) {
                displayMsg(R.string.fav_success);
                if (mCurrentItem != null && mFavItem.getItemId().equals(mCurrentItem.getItemId())) {
                    mItemFavFlagIV.setImageResource(R.drawable.fav);
                    mItemFavFlagIV.setVisibility(View.VISIBLE);
                }
            } else {
                displayMsg(R.string.fav_fail);
            }
        }
    }

    /**
     * Counterpart of FavArticleTask, also bound to the item it was started for.
     */
    class UnFavArticleTask extends AsyncTask<String, Integer, Boolean> {
        XGException e = null;
        Item mUnFavItem;

        public UnFavArticleTask(Item unFavItem) {
            mUnFavItem = unFavItem;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            return ItemService.unFavItem(mUnFavItem.getSectionId(),
                                    mUnFavItem.getItemId(),
                                    DetailActivity.this);
        }

        @Override
        protected void onPostExecute(Boolean result) {
        	// A successful unfavorite leaves the item the task started with not favorited.
        	mUnFavItem.setFav(!result);
            if (result) {
                displayMsg(R.string.unfav_success);
                if (mCurrentItem != null && mUnFavItem.getItemId().equals(mCurrentItem.getItemId())) {
                    mItemFavFlagIV.setVisibility(View.GONE);
                }
            } else {
                displayMsg(R.string.unfav_fail);
            }
        }
    }

    /**
     * Any title other than the favorite string, which onPrepareOptionsMenu replaces with the
     * cancel text for favorited items, starts an unfavorite.
     */
    private void favoriteArticle(CharSequence title) {
        // 提交收藏
        final String itemTitle = title.toString();
        if (itemTitle.equals(this.getResources().getString(
                R.string.favorite))) {
            new FavArticleTask(mCurrentItem).execute();
        } else {
            new UnFavArticleTask(mCurrentItem).execute();
        }
    }

    /**
     * Sets the favorite flag icon, replaces the header's section title and logo with the author's
     * name and avatar, then builds and fills a new view for the item's type. The caller adds that
     * view to the flipper.
     */
    private void updateContentView(final Item item) {
        if (item.isFav()) {
            mItemFavFlagIV.setImageResource(R.drawable.fav);
            mItemFavFlagIV.setVisibility(View.VISIBLE);
        } else {
            mItemFavFlagIV.setVisibility(View.GONE);
        }

        mSectionTitleTV.setText(item.getAuthorName());
        ImageLoader.start(item.getAuthorAvatar(), mSectionTitleIV);

        mContentView = createContentView(item.getItemType());
        DetailViewHolder viewHolder = (DetailViewHolder) mContentView.getTag();
        viewHolder.fillViewHolder(item);
    }

    /**
     * Picks the holder for the three item types handled; callers rely on the returned view's tag
     * being this holder.
     */
    private View createContentView(ItemType itemType) {
        DetailViewHolder viewHolder = null;
        if (itemType == ItemType.ARTICLE) {
            viewHolder = new ArticleViewHolder(this);
        } else if (itemType == ItemType.TWEET_LINK) {
            viewHolder = new TweetArticleViewHolder(this);
        } else if (itemType == ItemType.TWEET) {
            viewHolder = new TweetViewHolder(this);
        }

        return viewHolder.getParentView();
    }

    /**
     * Views always receive the event first, then the gesture detector, whose return value replaces
     * theirs, so flings register even over scrolling content.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        super.dispatchTouchEvent(ev);
        return detector.onTouchEvent(ev);
    }

    public boolean onDown(MotionEvent e) {
        return false;
    }

    /**
     * A fling pages only when horizontal travel exceeds 100 px and vertical drift stays under 100
     * px. Example: x from 400 to 250 gives 150, so showNext; x from 100 to 300 gives -200, so
     * showPrevious. With the preference on, true is returned even when neither case matches.
     */
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {

        if (Config.getBoolPreference(Config.FLIP_PAGING, this)) {
            if (e1.getX() - e2.getX() > 100 && Math.abs(e1.getY() - e2.getY()) < 100) {
                showNext();
            } else if (e1.getX() - e2.getX() < -100
                    && Math.abs(e1.getY() - e2.getY()) < 100) {
                showPrevious();
            }

            return true;
        }

        return false;
    }

    public void onLongPress(MotionEvent e) {
    }

    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
            float distanceY) {
        return false;
    }

    public void onShowPress(MotionEvent e) {
    }

    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    /**
     * Shows a short toast with the given string resource.
     */
    private void displayMsg(int resourceId) {
        Toast.makeText(this, this.getResources().getString(resourceId),
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Reads the shared position when doInBackground runs, so showNext and showPrevious change it
     * before starting the task. A failure shows its message and closes the activity; a null item
     * leaves the placeholder shown and isLoading true, though the comment button is still enabled.
     */
    class GetArticleContentTask extends AsyncTask<Integer, Integer, Item> {
        XGException exception = null;
        private int mAnimMode;

        public GetArticleContentTask(int animationMode) {
            mAnimMode = animationMode;
        }

        @Override
        protected Item doInBackground(Integer... params) {
            Item item = null;
            // Also covers position -1 from a missing intent extra.
            if (position >= 0 && position < itemIdList.size()) {
                final String itemId = itemIdList.get(position);
                final String sectionId = sectionIdList.get(position);
                try {
                    item = ItemService.getItem(sectionId, itemId, DetailActivity.this);
                } catch (XGException e) {
                    exception = e;
                }
            }

            return item;
        }

        @Override
        protected void onPostExecute(Item result) {
            if (exception != null) {
                Toast.makeText(DetailActivity.this, exception.getMessage(),
                        Toast.LENGTH_SHORT).show();
                DetailActivity.this.finish();
            } else {
                if (result != null) {
                    mCurrentItem = result;
                    updateContentView(result);

                    // The new view joins the placeholder; showNext then moves from the placeholder
                    // to it with the animation pair chosen by mAnimMode.
                    mContentContainer.addView(mContentView);
                    mContentContainer.setInAnimation(DetailActivity.this, inAnimation[mAnimMode]);
                    mContentContainer.setOutAnimation(DetailActivity.this, outAnimation[mAnimMode]);
                    mContentContainer.showNext();

                    // Only articles are marked read, both through the service on a separate thread
                    // and in itemReadMap, which onBackPressed returns.
                    if (result.getItemType() == ItemType.ARTICLE) {
                        ItemService.setItemReadWithThread(
                                    result.getSectionId(),
                                    result.getItemId(),
                                    true,
                                    DetailActivity.this);
                        itemReadMap.put(position, true);
                    }

                    // Set only on success; paging and the menu unlock here.
                    isLoading = false;
                }

                mCommentTV.setClickable(true);
            }
        }
    }

    /**
     * Reapplies fullscreen and keep-screen-on from preferences on every resume, so changes made in
     * PreferencesActivity take effect on return.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isStatBarHidden = Config.getBoolPreference(Config.IS_STATE_HIDDEN, this);
        if (isStatBarHidden) {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // Read under a literal key rather than a Config constant.
        if (Config.getBoolPreference("screen_light", this)) {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // 如果当前是评论模式，则刷新评论内容
        if (!isInDetailPanel) {
            new GetCommentsTask().execute(mCurrentItem);
        }
    }

    /**
     * Returns positions of articles read this session; only this exit path sets the result.
     */
    @Override
    public void onBackPressed() {
        Intent i = new Intent();
        i.putExtra("ItemReadMap", itemReadMap);
        setResult(RESULT_OK, i);
        finish();
    }

    /**
     * Works only when HIDDEN_STATE_BAR is on: toggles fullscreen and saves the new state to
     * IS_STATE_HIDDEN, which onResume reads. The message shows only when hiding.
     */
    public boolean onDoubleTap(MotionEvent e) {
        if (Config.getBoolPreference(Config.HIDDEN_STATE_BAR, this)) {
            if (isStatBarHidden) {
                getWindow().clearFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
                isStatBarHidden = false;
            } else {
                getWindow().addFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
                isStatBarHidden = true;
                displayMsg(R.string.hidden_state_bar);
            }

            Config.saveBoolPreference(Config.IS_STATE_HIDDEN, isStatBarHidden, this);
        }

        // Returning false leaves the double tap unconsumed.
        return false;
    }

    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    public boolean onSingleTapConfirmed(MotionEvent e) {
        return false;
    }

    /**
     * Fetches comments for the passed item off the UI thread and fills the comment list.
     */
    private class GetCommentsTask extends AsyncTask<Item, Void, List<Comment>> {
        XGException exception = null;

        @Override
        protected List<Comment> doInBackground(Item... params) {
            // Stays null when the fetch fails; that null is still passed to the adapter.
            List<Comment> result = null;
            try {
                result = CommentService.getCommentList(
                        params[0], DetailActivity.this);
            } catch (XGException e) {
                exception = e;
            }

            return result;
        }

        @Override
        protected void onPostExecute(List<Comment> result) {
            if (exception != null) {
                Toast.makeText(DetailActivity.this, exception.getMessage(),
                        Toast.LENGTH_SHORT).show();
            }
            mCommentAdapter.updateData(result);
            // An empty list replaces the spinner with the "none" text; otherwise the ListView
            // hides the empty view itself.
            if (mCommentAdapter.getCount() == 0) {
                emptyTextView.setText(R.string.none_content);
                emptyProgressBar.setVisibility(View.GONE);
            }
        }
    }
}
