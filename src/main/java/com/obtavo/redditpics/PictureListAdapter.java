/*
 * Binds a growing set of posts to list rows, showing each post's thumbnail, NSFW tag, title and a
 * stats line. Posts accumulate across addItems calls in a RedditInfoCollection. clearItems swaps
 * in an empty collection. Thumbnails load through Universal Image Loader with memory and disk
 * caching.
 */
package com.obtavo.redditpics;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;

public class PictureListAdapter extends BaseAdapter {
	ImageLoader imageLoader = ImageLoader.getInstance();
	private RedditInfoCollection posts;
	private Context context;

	public PictureListAdapter(Context c, List<RedditInfo> infos) {
		context = c;
		// posts is still null at this point, so addItems creates the collection before adding.
		addItems(infos);
	}
	
	public void clearItems() {
		// A new, empty collection replaces the old one rather than emptying it, so any list
		// returned earlier by getItems is not affected by this call.
		posts = new RedditInfoCollection();
	}
	
	public void addItems(List<RedditInfo> infos) {
		if (posts == null) {
			posts = new RedditInfoCollection();
		}
		posts.addItems(infos);
	}
	
	public List<RedditInfo> getItems() {
		// A null collection yields a new empty list rather than null.
		if (posts == null) {
			return new ArrayList<RedditInfo>();
		}
		return posts.getItems();
	}

	public int getCount() {
		return posts.size();
	}

	public Object getItem(int pos) {
		return posts.get(pos);
	}

	public long getItemId(int position) {
		// Every row reports id 0, so callers must identify posts by position.
		return 0;
	}

	public View getView(int pos, View view, ViewGroup parent) {
		View v = view;
		RedditInfo item = (RedditInfo)getItem(pos);

		if (v == null) {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(R.layout.pic_item, null);
		}

		ImageView image = (ImageView)v.findViewById(R.id.picListImage);
		TextView desc = (TextView)v.findViewById(R.id.picListDescription);
		TextView points = (TextView)v.findViewById(R.id.picListPointText);
		TextView nswf = (TextView)v.findViewById(R.id.picListNSFWText);

		if (item != null) {
			// An empty or missing thumbnail URL skips the load and empties the image, so a recycled
			// row does not keep the previous post's picture.
			if (item.getThumbnailUrl() != null && item.getThumbnailUrl().length() > 0) {
				// Power-of-two sampling shrinks large thumbnails while decoding.
				// resetViewBeforeLoading clears the reused view while the new image loads.
				DisplayImageOptions options = new DisplayImageOptions.Builder()
											.cacheInMemory()
											.cacheOnDisc()
											.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
											.bitmapConfig(Bitmap.Config.ARGB_8888)
											.resetViewBeforeLoading(true)
											.build();
				imageLoader.displayImage(item.getThumbnailUrl(), image, options);
				} else {
					imageLoader.cancelDisplayTask(image);
					image.setImageDrawable(null);
				}
			
			nswf.setVisibility(item.getIsOver18() ? View.VISIBLE : View.GONE);
			desc.setText(item.getDesc());
			// Joins the stats with middle dots, for example "12 points · 3 comments · name · 5
			// hours ago".
			points.setText(item.getPointsString() + " " + '\u00B7' + " " + item.getNumCommentsString() + " " + '\u00B7' + " " + item.getUsername() + " " + '\u00B7' + " " + item.getFormatedCreateTime());
		}
		return v;
	}
}
