/*
 * Shows Reddit image posts one page at a time, taking a FetchPostsConfig from the application
 * cache by post type, or from saved state after a restart. The activity observes that config as a
 * java.util.Observer, so each batch of newly fetched posts is turned into adapter items and
 * appended to the PhotoViewerAdapter. A DataSetObserver on the adapter, page changes and
 * image-load callbacks all call updatePageInfo, which redraws the caption, vote icons, comment
 * count and page counter for the current index. Buttons start voting, login, comments, sharing,
 * album viewing and downloads; the vote and login tasks show progress dialogs 111 and 110 while
 * they run. Image loads that fail are recorded by URL so the caption can show an error in place of
 * the description.
 */
package com.obtavo.redditpics;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;
import com.obtavo.core.FPHelper;
import com.obtavo.core.FileUtils;
import com.obtavo.core.photo.GifBytePhoto;
import com.obtavo.core.photo.IPhotoViewAdapterItem;
import com.obtavo.core.photo.PhotoViewAdapterItem;
import com.obtavo.core.photo.PhotoViewerAdapter;
import com.obtavo.core.photo.imageloader.IPhotoLoader;
import com.obtavo.redditpics.reddit.FetchPostsTask;
import com.obtavo.redditpics.reddit.ImgurAlbum;
import com.obtavo.redditpics.reddit.LoginTask;
import com.obtavo.redditpics.reddit.VoteTask;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class ImageViewerActivity extends ViewerActivity<RedditInfo> implements Observer {

    /**
     * The shared post list and fetch state, and the Observable this activity watches; when it is
     * null after onCreate the activity finishes without binding anything.
     */
    private FetchPostsConfig _config = null;
    /**
     * Key of the config in the application cache; stays -1 until onCreate reads it from the saved
     * state or the intent extras.
     */
    private int postType = -1;
    /**
     * Holds the most recent fetch started from onPageSelected; each new fetch replaces it.
     */
    private FetchPostsTask _executingTask = null;
    /**
     * Non-null exactly while this activity's observer is registered with the adapter, so repeated
     * calls from onCreate, onStart and onResume register it only once.
     */
    private DataSetObserver _observer = null;
    /**
     * URLs whose last load attempt failed; only the presence of a key is checked, and every value
     * put here is true.
     */
    private HashMap<String, Boolean> mFailedLoadMap = new HashMap<String, Boolean>();

    public void onCreate(Bundle savedInstanceState) {


        // The base class runs first, and the image loader is initialised before any adapter built
        // below can request images.
        super.onCreate(savedInstanceState);
        Application.InitializeImageLoader();
        if (savedInstanceState != null) {
            this.postType = savedInstanceState.getInt("postType");
            this._config = (FetchPostsConfig) savedInstanceState.getParcelable("data");
            // After a restart the parceled config is put back into the cache under its post type,
            // so later cache lookups with that key find it again.
            Application.getApplication().cache.put(this.postType, this._config);
        } else {
            this.postType = this.getIntent().getExtras().getInt("postType");
            // On a fresh start the caller passes only the key; the config itself must already be
            // in the shared cache, or the lookup returns null and the activity finishes below.
            _config = (FetchPostsConfig) Application.getApplication().cache.get(this.postType);
        }

        if (_config == null) {
            finish();
        } else {

            final ImageLoadingListener listener = this.CreateImageLoadingListener();

            // The adapter starts with the posts fetched so far, and the listener passed in is how
            // load failures reach mFailedLoadMap.
            setAdapter(new PhotoViewerAdapter<RedditInfo>(this, toIPhotoViewAdapterItem(_config.getPosts()), listener), index);
            // Registering here means later fetches append pages; java.util.Observable ignores an
            // observer that is already present, so the repeat calls in onStart and onResume do not
            // cause duplicate updates.
            _config.addObserver(this);
            registerDataSetObserver();
            bindButtons();
        }
    }

    /**
     * Each callback keeps mFailedLoadMap current and then redraws the caption through
     * runOnUiThread, so updatePageInfo touches views on the UI thread whichever thread reports.
     */
    private ImageLoadingListener CreateImageLoadingListener() {
        return new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                // A new attempt clears any earlier failure, so a retried URL does not keep showing
                // the error text.
                mFailedLoadMap.remove(imageUri);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                // The failure is recorded before the refresh is posted, so updatePageInfo sees it
                // and shows the error for the current page.
                mFailedLoadMap.put(imageUri, true);
                ImageViewerActivity.this.runOnUiThread(
                    new Runnable()
                    {
                        @Override
                        public void run() {
                            ImageViewerActivity.this.updatePageInfo();
                        }
                    }
                );
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                mFailedLoadMap.remove(imageUri);
                ImageViewerActivity.this.runOnUiThread(
                        new Runnable()
                        {
                            @Override
                            public void run() {
                                ImageViewerActivity.this.updatePageInfo();
                            }
                        }
                );
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                // A cancelled load leaves the failure map unchanged and triggers no redraw.
                Log.d("Cancel ImageViewer", imageUri);
            }

        };
    }


    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Going home puts the config, with any posts added here, back into the cache and
                // returns the current index in the result intent so the caller can restore its
                // position; super still handles the item afterwards, as it does for every other
                // item.
                Application.getApplication().cache.put(postType, _config);
                Intent intent = getIntent();
                intent.putExtra("index", index);
                setResult(RESULT_OK, intent);

                break;
        }
        return super.onMenuItemSelected(featureId, item);
    }


    /**
     * Does nothing when there is no adapter or when an observer is already registered; on any
     * adapter change the caption is redrawn.
     */
    private void registerDataSetObserver()
    {
        if(getAdapter() != null && _observer == null)
        {
            _observer = new DataSetObserver()
            {
                @Override
                public void onChanged() {
                    updatePageInfo();
                }

                @Override
                public void onInvalidated() {
                    updatePageInfo();
                }
            };
            getAdapter().registerDataSetObserver(_observer);
        }
    }

    /**
     * Clears _observer after removing it, so a later registerDataSetObserver adds a fresh one;
     * anything thrown is printed and not rethrown.
     */
    private void unregisterDataSetObserver()
    {
        try
        {
            if(getAdapter() != null && _observer != null)
            {
                getAdapter().unregisterDataSetObserver(_observer);
            }
            _observer = null;
        }
        catch(Throwable t)
        {
            System.out.println(t.getMessage());
        }

    }




    @Override
    public void bindButtons() {
        // The base class binds its own buttons first, then the Reddit-specific handlers are added.
        super.bindButtons();
        this.bindGalleryButton();
        this.bindVoteButtons();
        this.bindForwardButton();
        this.bindCommentButton();
        this.bindShareButton();
        this.bindDownloadButton();

    }


    @Override
    public void onDownloadImage()
    {
        // mGif is set when the active page holds an animated image; such pages get the special
        // save paths only with the pro upgrade, and all other cases use the base class download.
        if(getAdapter().getActiveView().mGif != null && RedditConstants.hasProUpgrade())
        {
            // A GIF held as raw bytes is written from memory. Otherwise, when a separate cache URL
            // exists, the user picks between saving the cache URL file as video or the imgUrl file
            // as a GIF.
            if(getAdapter().getActiveView().mGif instanceof GifBytePhoto)
            {
                Log.d("GIF","Saving gif from data:");
                // The save progress dialog is shown before the save task starts.
                this.showDialog(DIALOG_SAVE_IMAGE);
                new DoSaveImage((GifBytePhoto)getAdapter().getActiveView().mGif).execute();
            }
            else
            {
                final RedditInfo item = this.getSelectedItem();
                final String cacheUrl = item.getImageCacheUrl();
                final String url = item.getImgUrl();
                // An empty cache URL counts as absent, so only imgUrl is saved and no choice is
                // offered.
                if(cacheUrl != null && !cacheUrl.isEmpty())
                {

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    // The later setCancelable(true) overrides the earlier false, so back dismisses
                    // the dialog and nothing is saved.
                    builder.setCancelable(false)
                            .setTitle("Save as video or Gif?")
                            .setCancelable(true)
                            .setMessage(String.format("Would you like to save this as a mp4 video or as a gif? Note: The android gallery browser does not support playing gifs. The gif will appear as a still image in the gallery."))
                            .setPositiveButton("Save as Video", new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    dialog.dismiss();
                                    showDialog(DIALOG_SAVE_IMAGE);
                                    (new DoSaveImage(cacheUrl)).execute();
                                }
                            })
                            .setNeutralButton("Save as GIF", new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    dialog.dismiss();
                                    showDialog(DIALOG_SAVE_IMAGE);
                                    (new DoSaveImage(url)).execute();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                else {
                    Log.d("GIF","Saving gif:" + url);
                    this.showDialog(DIALOG_SAVE_IMAGE);
                    new DoSaveImage(url).execute();
                }
            }
        }
        else {
            super.onDownloadImage();
        }
    }


    /**
     * The gallery button is optional in the layout, so a missing view is skipped; the album itself
     * goes through the application cache under the fixed ALBUM_CACHEID, and the intent carries
     * only that key and a title, which falls back to "Viewing Album" when the album title is null
     * or empty.
     */
    private void bindGalleryButton() {
        Button viewGalleryButton = (Button)findViewById(R.id.viewGalleryButton);
        if(viewGalleryButton != null)
        {
            viewGalleryButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    final RedditInfo item = ImageViewerActivity.this.getSelectedItem();
                    if (item != null && item.getAlbum() != null) {
                        Intent myIntent = new Intent(ImageViewerActivity.this, GalleryViewerActivity.class);
                        String title = "Viewing Album";
                        ImgurAlbum album = item.getAlbum();
                        if (album.title != null && album.title.length() > 0) {
                            title = album.title;
                        }
                        myIntent.putExtra("albumCacheID", RedditConstants.ALBUM_CACHEID);
                        myIntent.putExtra("title", title);
                        Application.getApplication().cache.put(RedditConstants.ALBUM_CACHEID, item.getAlbum());
                        ImageViewerActivity.this.startActivityForResult(myIntent, 0);
                    }
                }
            });
        }
    }

    private void bindVoteButtons() {
        // Both vote buttons need a login; without one, dialog 1 asks for credentials, and after a
        // successful login the user has to tap again because the login task does not repeat the
        // vote.
        ImageButton downVote = (ImageButton)findViewById(R.id.imageDownvoteButton);
        ImageButton upVote = (ImageButton)findViewById(R.id.imageUpvoteButton);

        upVote.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if(!RedditConstants.isLoggedIn())
                {
                    showDialog(1);
                }
                else
                {
                    RedditInfo info = ImageViewerActivity.this.getSelectedItem();

                    if(info != null)
                    {
                        // toggles the upvote off when it is already set
                        new DoVoteTask(info.getThingId(), info.getLikeState() == RedditInfo.UPVOTE ? RedditInfo.NOVOTE : RedditInfo.UPVOTE, info.subreddit).execute();
                    }
                }
            }
        });

        downVote.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if(!RedditConstants.isLoggedIn())
                {
                    showDialog(1);
                }
                else
                {
                    RedditInfo info = ImageViewerActivity.this.getSelectedItem();
                    if(info != null)
                    {
                        // toggles the downvote off when it is already set
                        new DoVoteTask(info.getThingId(), info.getLikeState() == RedditInfo.DOWNVOTE ? RedditInfo.NOVOTE : RedditInfo.DOWNVOTE, info.subreddit).execute();
                    }
                }
            }
        });
    }

    /**
     * Reads the post at the inherited current index from the adapter; callers here check for null
     * before using it.
     */
    private RedditInfo getSelectedItem() {
        return getAdapter().getPhotoViewItemObject(index);
    }

    /**
     * Comments open straight away for a commentable subreddit, with the pro upgrade, or when the
     * config enables them; otherwise free views are counted per day, and once the count reaches
     * the limit the upgrade dialog is shown.
     */
    private void bindCommentButton() {

        Button commentButton = (Button)findViewById(R.id.imageCommentButton);
        commentButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {

                // Read before the checks so the dialog can show today's count; with a limit of N
                // and a count of N-1 one more view is offered, after which the count reaches N.
                int commentViews =  RedditConstants.getTodaysCommentViews();
                if( RedditConstants.isCommentableSubreddit(_config.subreddit) || RedditConstants.hasProUpgrade() || RedditConstants.getConfig().enableComments())
                {
                    FlurryAgent.logEvent("Comment Viewed");
                    ImageViewerActivity.this.showItemCommentView();
                }
                else if(commentViews < RedditConstants.MAX_FREE_COMMENTS_VIEW_PER_DAY)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ImageViewerActivity.this);
                    builder.setCancelable(false)
                            .setTitle("View Comments")
                            .setMessage(String.format("Without upgrading, you can view comments %d times per day for free. You have accessed comments %d times today.", RedditConstants.MAX_FREE_COMMENTS_VIEW_PER_DAY, commentViews))
                            .setPositiveButton("Continue", new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    dialog.dismiss();
                                    FlurryAgent.logEvent("Comment Viewed Free");
                                    // The counter goes up only when Continue is tapped, not when
                                    // the dialog merely appears.
                                    RedditConstants.incrementTodayCommentViews();
                                    ImageViewerActivity.this.showItemCommentView();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                else
                {
                    FlurryAgent.logEvent("NonProcomment Attempted");
                    RedditConstants.showUpgradeDialog(ImageViewerActivity.this, ImageViewerActivity.this.bp, RedditConstants.PRO_VIEW_COMMENTS_DESCRIPTION);

                }
            }
        });

    }

    private void showItemCommentView() {
        RedditInfo item = getSelectedItem();
        if(item != null)
        {
            Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
            // Comments open in the in-app web view at the post's comment URL.
            intent.putExtra("url", item.getCommentUrl());
            ImageViewerActivity.this.startActivity(intent);
        }
    }

    /**
     * Sets both vote icons to match one like state; any state other than the three checked leaves
     * the icons as they were.
     */
    private void setVoteState(int state)
    {

        ImageButton downVoteButton = (ImageButton)findViewById(R.id.imageDownvoteButton);
        ImageButton upVoteButton = (ImageButton)findViewById(R.id.imageUpvoteButton);
        if(state == RedditInfo.NOVOTE)
        {
            upVoteButton.setImageResource(R.drawable.menu_upvote);
            downVoteButton.setImageResource(R.drawable.menu_downvote);
        }
        else if(state == RedditInfo.DOWNVOTE)
        {
            upVoteButton.setImageResource(R.drawable.menu_upvote);
            downVoteButton.setImageResource(R.drawable.menu_downvote_on);
        }
        else if(state == RedditInfo.UPVOTE)
        {
            upVoteButton.setImageResource(R.drawable.menu_upvote_on);
            downVoteButton.setImageResource(R.drawable.menu_downvote);

        }
    }

    /**
     * Builds the shared web link from the thing id and the image URL, URL-encoded so its own query
     * characters do not break the outer query string; a null item yields null.
     */
    private String getShareUrl(RedditInfo item)
    {
        if(item == null) {
            return null;
        }
        return "http://redditpics.example/" + "?thingid=" + item.getThingId() + "&url=" + URLEncoder.encode(item.getImgUrl());
    }

    private void bindShareButton()
    {
        ImageButton shareButton = (ImageButton)findViewById(R.id.imageShareButton);
        shareButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
                public void onClick(View v)
            {
                // Without the upgrade only the link can be shared; with it, chooseShare lets the
                // user choose link or image.
                if(!RedditConstants.hasProUpgrade())
                {
                    shareLink(false);
                }
                else
                {
                    chooseShare();
                }
            }
        });
    }

    private void chooseShare()
    {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setTitle("Choose an option");
        alertBuilder.setMessage("You can choose to share a link to the image or the actualy image. Different " +
                                "applications may support sharing links, images, or both.");

        // The positive button shares the link as plain text and the negative one attaches the
        // cached file.
        alertBuilder.setPositiveButton("Share Link", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {
                dialog.dismiss();
                shareLink(false);
            }
        });
        alertBuilder.setNegativeButton("Share Image", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {
                dialog.dismiss();
                shareLink(true);
            }
        });
        AlertDialog theDialog = alertBuilder.create();
        theDialog.show();
    }

    /**
     * For an image share the file comes from the loader's disc cache, looked up by imgUrl first
     * and then by the cache URL; its MIME type comes from FileUtils checks on the file, gif then
     * mp4, with png otherwise.
     */
    private void shareLink(boolean sharePic) {
        try
        {
            FlurryAgent.logEvent("Shared");
            final RedditInfo currentItem = getSelectedItem();
            final Intent picMessageIntent = new Intent(android.content.Intent.ACTION_SEND);

            if(sharePic) {
                File cachedFile = IPhotoLoader.getInstance().getDiscCache().get(currentItem.getImgUrl());
                if(!cachedFile.exists()){
                    cachedFile = IPhotoLoader.getInstance().getDiscCache().get(currentItem.getImageCacheUrl());
                }
                // When neither cached file exists no stream or type is set, and the chooser still
                // receives the subject and link text.
                if(cachedFile.exists()) {
                    String fileType = "image/png";
                    if(FileUtils.isGif(cachedFile.getAbsolutePath())) {
                        fileType = "image/gif";
                    }
                    else if(FileUtils.isMp4(cachedFile)){
                        fileType = "video/mp4";
                    }
                    picMessageIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(cachedFile));

                    picMessageIntent.setType(fileType);
                }

            }
            else {
                picMessageIntent.setType("text/plain");
            }

            picMessageIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "From Reddit Pics: \"" + currentItem.getDesc() + "\"");
            picMessageIntent.putExtra(android.content.Intent.EXTRA_TEXT, getShareUrl(currentItem));
            // Read permission lets the receiving app open the attached file URI.
            picMessageIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(picMessageIntent, "Share this image using : "));
        }
        catch(Exception e)
        {
            // Any exception, including one from a null selected item, is only logged, and no
            // chooser is shown.
            Log.e("ImageViewerActivity", e.toString());
        }
    }





    /**
     * Starts one more fetch near the end of the list: with 20 pages, indexes 16 to 19 satisfy
     * index > 15. The isLoading flag is checked so no second fetch starts while it is set; fetched
     * posts arrive later through update.
     */
    public void onPageSelected(int index) {
        //see if we need to load more images/posts.
        if (_config != null && index > getAdapter().getCount() - 5 && !_config.isLoading) {
            _executingTask = new FetchPostsTask(_config, mClient, this.getApplicationContext());
            _executingTask.execute();
        }
        updatePageInfo();

    }

    protected void onSaveInstanceState(Bundle bundle) {
        bundle.putInt("postType", this.postType);
        // The config is parceled together with its posts, so onCreate can rebuild the same list
        // without the cache.
        bundle.putParcelable("data", _config);
        super.onSaveInstanceState(bundle);
    }

    /**
     * Redraws everything tied to the current page; it is called on page change, on adapter
     * changes, after image loads and after votes.
     */
    private void updatePageInfo()
    {
        final RedditInfo item = getSelectedItem();
        if(item != null)
        {
            TextView descriptionText = (TextView)findViewById(R.id.imageDescriptionText);
            TextView dataText = (TextView)findViewById(R.id.imageInfoText);
            setVoteState(item.getLikeState());

            // All three URLs are checked because the page may have been loaded from the large,
            // plain or cache URL, and a failure on any of them replaces the description with the
            // error text.
            if(mFailedLoadMap.containsKey(item.getLargeImgUrl()) || mFailedLoadMap.containsKey(item.getImgUrl())
                    || mFailedLoadMap.containsKey(item.getImageCacheUrl()))
            {
                showDescription();
                descriptionText.setText("Error loading image.\nUnable to load image from:" + item.getImgUrl());
            }
            else
            {
                String description = item.description;
                // In the debug build the image URL is appended to the description.
                if(RedditConstants.D)
                {
                    description = description + ":" + item.imgUrl;
                }
                descriptionText.setText(description);
            }

            dataText.setVisibility(View.VISIBLE);
            // Position is one-based: index 2 with 20 posts shows "3 of 20".
            dataText.setText(item.getSubreddit() + " " + "\u00b7" + item.getPointsString() + " " +  "\u00b7" + " " + item.getFormatedCreateTime() + " " +  "\u00b7" + " " + (index + 1) + " of " + getAdapter().getCount());

            Button button = (Button)findViewById(R.id.viewGalleryButton);
            Button commentButton = (Button)findViewById(R.id.imageCommentButton);

            if(item.getNumComments() == 0)
            {
                commentButton.setText("0");
            }
            else
            {
                commentButton.setText("" + item.getNumComments());
            }

            // The gallery button shows only for posts that carry an album and is hidden otherwise.
            if(button != null && item.getAlbum() != null)
            {
                button.setVisibility(View.VISIBLE);
            }
            else if(button != null)
            {
                button.setVisibility(View.GONE);
            }
        }
    }


    protected Dialog onCreateDialog(int id) {
        // The base class is asked first; only ids it does not create reach the switch, and an
        // unknown id throws.
        Dialog dialog = super.onCreateDialog(id);
        if(dialog == null)
        {
            switch (id) {
                case 1:
                    dialog = new LoginDialog(this) {
                        @Override
                        public void onLoginChosen(String username, String password) {
                            // The login dialog is removed rather than dismissed, so the next
                            // showDialog(1) builds a new one before the login task starts.
                            removeDialog(1);
                            (new DoLoginTask(username, password)).execute();
                        }
                    };
                    break;
                case 110:
                    // Progress dialog for login, shown and removed by DoLoginTask; dialog 111
                    // below does the same for voting.
                    ProgressDialog pdialog = new ProgressDialog(this);
                    pdialog.setMessage("Logging in...");
                    pdialog.setIndeterminate(true);
                    pdialog.setCancelable(true);
                    dialog = pdialog;

                    break;
                case 111:
                    ProgressDialog pdialog2 = new ProgressDialog(this);
                    pdialog2.setMessage("Processing...");
                    pdialog2.setIndeterminate(true);
                    pdialog2.setCancelable(true);
                    dialog = pdialog2;

                    break;
                default:
                    throw new IllegalArgumentException("Unexpected dialog id " + id);
            }
        }
        return dialog;
    }


    /**
     * Runs each time the login dialog is shown: the last username is filled in when known, and the
     * password is always cleared.
     */
    protected void onPrepareDialog(int id,Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch(id)
        {
            case 1:
                if(RedditConstants.LOGGED_IN_USERNAME != null)
                {
                    TextView usernameInput = (TextView)dialog.findViewById(R.id.login_username_input);
                    usernameInput.setText(RedditConstants.LOGGED_IN_USERNAME);
                }
                TextView passwordInput = (TextView)dialog.findViewById(R.id.login_password_input);
                passwordInput.setText("");
                break;
        }
    }



    /**
     * Runs a vote with progress dialog 111 on screen; on success it toasts the new vote unless the
     * vote was cleared, sets the like state on every loaded post with the voted id, and redraws
     * the page; on failure it shows the task's error message.
     */
    private class DoVoteTask extends VoteTask
    {
        public DoVoteTask(String thingFullName, int direction, String subreddit)
        {
            super(thingFullName, direction, subreddit, mClient, getApplicationContext());
        }

        protected void onPreExecute()
        {
            ImageViewerActivity.this.showDialog(111);
        }

        protected void onPostExecute(Boolean success)
        {
            ImageViewerActivity.this.removeDialog(111);
            if(success)
            {
                if(_mDirection != RedditInfo.NOVOTE)
                {
                    String s = _mDirection == RedditInfo.DOWNVOTE ? "Downvoted" : "Upvoted";
                    Toast.makeText(ImageViewerActivity.this, s, Toast.LENGTH_SHORT).show();
                }

                // the voted post, which after a swipe is no longer the one shown
                for(RedditInfo item : _config.getPosts())
                {
                    if(item.getThingId().equals(_mThingFullName))
                        item.changeLikeState(_mDirection);
                }
                ImageViewerActivity.this.updatePageInfo();


            }
            else
            {
                FPHelper.showErrorToast(_mUserError, Toast.LENGTH_LONG, ImageViewerActivity.this);
            }
        }
    }

    /**
     * Runs a login with progress dialog 110 on screen and reports the outcome in a toast; nothing
     * else in the activity changes.
     */
    private class DoLoginTask extends LoginTask
    {
        public DoLoginTask(String username, String password)
        {
            super(username, password, mClient, ImageViewerActivity.this.getApplicationContext());
        }

        protected void onPreExecute()
        {
            ImageViewerActivity.this.showDialog(110);
        }

        protected void onPostExecute(Boolean loginSucceeded)
        {
            ImageViewerActivity.this.removeDialog(110);
            if(loginSucceeded)
            {
                Toast.makeText(ImageViewerActivity.this, "Logged in as " + _username, Toast.LENGTH_SHORT).show();
            }
            else
            {
                FPHelper.showErrorToast(_userError, Toast.LENGTH_LONG, ImageViewerActivity.this);
            }
        }
    }


    public void onResume() {
        super.onResume();

        // Re-adds both observers; each add is skipped when it is already in place.
        if(_config != null) {
            _config.addObserver(this);
        }
        this.registerDataSetObserver();

    }

    public void onStart() {
        super.onStart();
        if(_config != null){
            _config.addObserver(this);
            // posts fetched while the screen was stopped are added now
            List<RedditInfo> posts = _config.getPosts();
            // Example: if the config holds 30 posts and the adapter 25, subList(25, 30) appends
            // the five missing pages; the sublist is copied because it is only a view of the
            // config's list.
            if(getAdapter() != null && posts.size() > getAdapter().getCount())
                addItemsToAdapter(new ArrayList<RedditInfo>(posts.subList(getAdapter().getCount(), posts.size())));
        }
        this.registerDataSetObserver();
    }
    public void onPause() {
        super.onPause();
        // The adapter observer is removed while paused and registered again in onResume.
        this.unregisterDataSetObserver();
    }
    /**
     * Stops feed updates while the screen is not visible. Posts fetched in the meantime are
     * appended when the screen starts again.
     */
    protected void onStop() {
        super.onStop();
        this.unregisterDataSetObserver();
        if(_config != null)
            _config.deleteObserver(this);

    }

    public void onDestroy() {
        super.onDestroy();
        // Repeats the removals done in onStop; deleting an observer that is no longer present does
        // nothing, and unregisterDataSetObserver checks for null.
        if(_config != null)
            _config.deleteObserver(this);
        this.unregisterDataSetObserver();
    }

    @Override
    public void update(Observable observable, Object data) {
        // Only updates from a FetchPostsConfig are used, and only when an adapter exists; the data
        // is cast to the batch of newly fetched posts and appended.
        if(observable instanceof FetchPostsConfig && getAdapter() != null)
        {
            ArrayList<RedditInfo> items = (ArrayList<RedditInfo>)data;
            addItemsToAdapter(items);
        }

    }

    private void addItemsToAdapter(List<RedditInfo> list) {
        ArrayList<IPhotoViewAdapterItem<RedditInfo>> it = toIPhotoViewAdapterItem(list);
        getAdapter().addItems(it);
    }

    /**
     * Turns each post into an adapter item keyed by its thing id, loading from the cache URL when
     * it is non-null and from imgUrl otherwise, with the large URL and the post itself attached; a
     * null list gives an empty list.
     */
    private ArrayList<IPhotoViewAdapterItem<RedditInfo>> toIPhotoViewAdapterItem(List<RedditInfo> list) {
        ArrayList<IPhotoViewAdapterItem<RedditInfo>> it = new ArrayList<IPhotoViewAdapterItem<RedditInfo>>();
        if(list != null) {
            for (RedditInfo item : list) {
                it.add(new PhotoViewAdapterItem<RedditInfo>(item.thingID,
                        item.getImageCacheUrl() != null ? item.getImageCacheUrl() : item.imgUrl,
                        item.largeImageUrl, item));
            }
        }
        return it;
    }

}
