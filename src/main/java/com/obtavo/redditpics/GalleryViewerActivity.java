/*
 * Shows the images of an Imgur album in a swipeable photo viewer. The album comes from the saved
 * instance state after a restart, or otherwise from the application cache under the ID passed in
 * the intent extras. Each album image becomes one adapter item, and the items are handed to the
 * base viewer starting at page 0. Page changes refresh the title and position labels. Destroying
 * the activity removes the album's cache entry.
 */
package com.obtavo.redditpics;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obtavo.core.photo.IPhotoViewAdapterItem;
import com.obtavo.core.photo.PhotoViewAdapterItem;
import com.obtavo.core.photo.PhotoViewerAdapter;
import com.obtavo.redditpics.reddit.ImgurAlbum;
import com.obtavo.redditpics.reddit.ImgurImage;

import java.util.ArrayList;
import java.util.List;

/**
 * Displays a gallery in a View Pager Layout
 * 
 */
public class GalleryViewerActivity extends ViewerActivity<ImgurImage> {
	//This is the ImgurAlbum
	private ImgurAlbum _album = null;
	/**
	 * Cache key read from the "albumCacheID" extra on a fresh start only; after a restore from
	 * saved state it keeps -1.
	 */
	private int galleryCacheID = -1;

	private List<IPhotoViewAdapterItem<ImgurImage>> items = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {			    
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null)
		{
	        if (savedInstanceState.containsKey("imgurAlbum"))
	        {
	        	_album = savedInstanceState.getParcelable("imgurAlbum");
	        }
		}
		else
		{
	        Bundle extras = getIntent().getExtras();
	        galleryCacheID = extras.getInt("albumCacheID");
	        
	        // Look up the album in the cache
	        _album = (ImgurAlbum)Application.getApplication().cache.get(galleryCacheID);
		}
        
        ImageButton shareButton = (ImageButton) findViewById(R.id.imageShareButton);
        Button commentButton = (Button) findViewById(R.id.imageCommentButton);
        ImageButton downVoteButton = (ImageButton) findViewById(R.id.imageDownvoteButton);
        ImageButton upVoteButton = (ImageButton) findViewById(R.id.imageUpvoteButton);

        //Hide share, comment and votings buttons
        shareButton.setVisibility(View.GONE);
        commentButton.setVisibility(View.GONE);
        upVoteButton.setVisibility(View.GONE);
        downVoteButton.setVisibility(View.GONE);
        
        //Set up forward and download button functionality
        bindForwardButton();
        bindDownloadButton();
        
        //Set up the Adapter here
        items = new ArrayList<IPhotoViewAdapterItem<ImgurImage>>();        
        
        // The album is null when the cache has no entry or the saved state lacked "imgurAlbum";
        // the adapter then gets an empty list.
        if (_album != null && _album.images != null)
        {
	        for (int i = 0; i < _album.images.size(); i++)
	        {
	        	ImgurImage img = _album.getImage(i);
	        	// Each item uses the image hash, the original URL for the full image, and the
	        	// large thumbnail, and keeps the image object itself.
	        	items.add(new PhotoViewAdapterItem<ImgurImage>(img.hash, img.originalUrl, img.large_thumbnail, img));
	        }
        }

        setAdapter(new PhotoViewerAdapter<ImgurImage>(this, items, null), 0);
	}

	@Override
	public void bindButtons()
	{
		super.bindButtons();
		
		// Runs after the base bindings so the forward and download buttons get this viewer's
		// behavior again.
		bindForwardButton();
		bindDownloadButton();
	}
		    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the whole album lets a recreated activity rebuild its pages without the cache.
        outState.putParcelable("imgurAlbum", _album);
    }

    @Override
    public void onDestroy() {
    	//Remove the album from the cache
    	if (Application.getApplication().cache != null)
    	{
    		Application.getApplication().cache.remove(Integer.valueOf(galleryCacheID));
    	}
    	super.onDestroy();
    }

    /**
     * Update the labels that display the image title and its position in the gallery
     */
	private void updateItemInfo() {
		TextView descriptionText = (TextView) findViewById(R.id.imageDescriptionText);
		TextView dataText = (TextView) findViewById(R.id.imageInfoText);

		if (_album != null)
		{
			// index is the current page kept by the base viewer.
			ImgurImage img = getAdapter().getPhotoViewItemObject(index); 
			
			// Make sure there are still some valid images in the adapter
			if (img != null)
			{
			    descriptionText.setText(img.title);
			    // The label is one-based, so index 0 in a 5-image album reads "Gallery 1 of 5".
			    dataText.setText("Gallery " + (index + 1) + " of " + _album.images.size());
			}
		}
	}

	@Override
	public void onPageSelected(int position) {
		updateItemInfo();
	}
}
