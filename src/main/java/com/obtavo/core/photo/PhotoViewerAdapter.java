/*
 * Supplies a ViewPager with photo pages built from IPhotoViewAdapterItem entries, and waits for
 * the pager to settle on a primary page before loading any image. instantiateItem inflates a page
 * and tags it with an ItemInfo that holds its position, its base image URL as the load id, and the
 * URL list to fetch. setPrimaryItem only records the new position. finishUpdate then walks the
 * attached pages: it loads the primary page and the one after it, cancels loads on all others, and
 * stops animation on every non-primary page. ensureImage drives the shared IPhotoLoader, toggles
 * each page's spinner and progress views, forwards load events to an optional outside listener,
 * and tracks the active PhotoView for startActiveView, stopActiveView and reloadActiveViewImage.
 */
package com.obtavo.core.photo;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obtavo.core.ArraySet;
import com.obtavo.core.R;
import com.obtavo.core.photo.imageloader.IPhotoLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.utils.L;

import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.PhotoViewAttacher;

public class PhotoViewerAdapter<T> extends PagerAdapter {
    /**
     * Sentinel meaning no pending or current primary page; it lies outside the range of pager
     * positions.
     */
    private final static int ITEM_NONE = -1;

    /**
     * Backing set keyed by each item's getID. It is created on the first addItems call, which the
     * constructor makes, so it is non-null once construction finishes.
     */
    private PhotoViewerAdapaterArraySet _images;

    /**
     * Optional outside listener; each load event is forwarded to it with the page's PhotoView as
     * the view.
     */
    private ImageLoadingListener mImageLoadingListener = null;

    /**
     * Loader used to fetch, query and cancel page images; the constructor assigns it from
     * IPhotoLoader.getInstance() after the first items are added.
     */
    public IPhotoLoader imageLoader;

    /**
     * The page view and PhotoView of the last page that ensureImage loaded as primary; both stay
     * null until some page has become primary.
     */
    private View mActivePhotoItem;
    private PhotoView mActiveView;

    private Context mContext;

    /**
     * Handed to each PhotoView only when its image is ensured, so setting a listener affects only
     * pages ensured afterwards.
     */
    private PhotoViewAttacher.OnPhotoTapListener onPhotoTapListener;
    private PhotoViewAttacher.OnViewTapListener onViewTapListener;

    /**
     * Lazily creates the set, adds the items, then notifies both the pager and the observers
     * registered here.
     */
    public void addItems(List<IPhotoViewAdapterItem<T>> images) {
        if (_images == null) {
            _images = new PhotoViewerAdapaterArraySet();
        }
        _images.addItems(images);

        notifyDataSetChanged();
    }

    /**
     * Relies on _images already existing, which the constructor's addItems call guarantees.
     */
    public void clear() {
        _images.clear();
    }

    /**
     * Observers of the photo list; the pager keeps its own.
     */
    private final DataSetObservable mObservable = new DataSetObservable();

    public void registerDataSetObserver(DataSetObserver observer) {
        mObservable.registerObserver(observer);
    }

    public void unregisterDataSetObserver(DataSetObserver observer) {
        mObservable.unregisterObserver(observer);
    }

    /**
     * Notifies the pager first and then the observers held in mObservable.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        mObservable.notifyChanged();
    }

    /**
     * Returns null when no set exists or idx is at or past the end; for example, idx 5 with 5
     * items gives null.
     */
    public IPhotoViewAdapterItem<T> getItem(int idx) {

        return _images != null && idx < _images.size() ? _images.get(idx) : null;
    }

    public T getPhotoViewItemObject(int idx) {
        IPhotoViewAdapterItem<T> info = getItem(idx);
        return info != null ? info.getItem() : null;
    }

    @Override
    public int getCount() {
        return _images != null ? _images.size() : 0;
    }

    /**
     * The items are added before the loader is assigned; addItems only notifies observers and
     * touches no image, so it does not need imageLoader yet.
     */
    public PhotoViewerAdapter(Context context, List<IPhotoViewAdapterItem<T>> images, ImageLoadingListener listener) {
        mImageLoadingListener = listener;
        mContext = context;

        addItems(images);
        imageLoader = IPhotoLoader.getInstance();
    }

    public void setOnPhotoTapListener(PhotoViewAttacher.OnPhotoTapListener listener) {
        onPhotoTapListener = listener;
    }

    public void setOnViewTapListener(PhotoViewAttacher.OnViewTapListener listener) {
        onViewTapListener = listener;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflate a new layout from our resources
        View view = inflater.inflate(R.layout.photo_item,
                container, false);

        // No image is requested here; finishUpdate loads it once this position is primary or
        // directly after the primary.
        IPhotoViewAdapterItem<T> item = _images.get(position);

        final String imgUrl = item.getImageUrl();
        String fullImgUrl = item.getLargeImageUrl();

        // Load order is the base URL first, then the large URL only when it is non-empty and
        // differs; equal URLs yield a one-element list.
        List<String> imageUrls = new ArrayList<String>();

        imageUrls.add(imgUrl);
        if (fullImgUrl != null && fullImgUrl.length() > 0 && !fullImgUrl.equals(imgUrl))
            imageUrls.add(fullImgUrl);

        ItemInfo info = new ItemInfo();
        info.position = position;
        // id, the base URL, is the key ensureImage and the load callbacks use to match, skip and
        // start loads.
        info.id = imgUrl;
        info.imageUrls = imageUrls;
        view.setTag(info);

        // Stops the PhotoView of the new page's view.
        stopAnimation(view);

        container.addView(view);

        // The inflated view itself is the page object, which isViewFromObject and getItemPosition
        // rely on.
        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(View collection, int position, Object view) {
        ((ViewPager) collection).removeView((View) view);

        // Stops the PhotoView's animation once the page has left the pager.
        stopAnimation((View) view);
    }

    private int mPrimaryItem = ITEM_NONE;
    private int mNewPrimaryItem = ITEM_NONE;

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // Only records the position, so the work happens once per pager update in finishUpdate.
        mNewPrimaryItem = position;
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        super.finishUpdate(container);
        if (mNewPrimaryItem != ITEM_NONE) {
            // Acts only when the primary page changed; settling on the same position again leaves
            // pages and loads untouched.
            if (mNewPrimaryItem != mPrimaryItem) {
                int count = container.getChildCount();
                // getChildAt returns null for the index equal to count, and the null check skips
                // it.
                for (int ii = 0; ii <= count; ii++) {
                    View view = container.getChildAt(ii);
                    if (view != null) {
                        ItemInfo info = (ItemInfo) view.getTag();
                        if (info != null) {
                            int position = info.position;
                            if (mNewPrimaryItem != position) {
                                stopAnimation(view);
                            }

                            // Load the primary page and the one after it, cancel all others
                            if (position == mNewPrimaryItem
                                    || position == mNewPrimaryItem + 1) {
                                // Example: primary moves from 2 to 3 with pages 2, 3 and 4
                                // attached. Page 2 is stopped and cancelled, page 3 is loaded as
                                // active, and page 4 is preloaded without becoming active.
                                ensureImage(view, position == mNewPrimaryItem);
                            }
                            else {
                                cancelImageLoad(view);
                            }
                        }
                    }
                }
                // Recorded only after the walk, so the next update compares against the page just
                // handled.
                mPrimaryItem = mNewPrimaryItem;
            }
            // Cleared so that a later finishUpdate without a new setPrimaryItem does nothing.
            mNewPrimaryItem = ITEM_NONE;
        }
    }

    /**
     * Pages whose layout has no image_viewer PhotoView are skipped.
     */
    private void stopAnimation(View view) {
        PhotoView photoView = (PhotoView) view.findViewById(R.id.image_viewer);
        if (photoView != null) {
            photoView.stop();
        }
    }

    @Override
    public int getItemPosition(Object object) {
        // Reports the position stored when the page was created, so a page keeps its index across
        // notifyDataSetChanged; a null object reports POSITION_NONE.
        return object == null ? POSITION_NONE : ((ItemInfo) ((View) object).getTag()).position;
    }

    /**
     * Cancels through a CustomImageViewAware whose id comes from the PhotoView's loadingPhotoID,
     * so it targets the task started for that photo; loadedPhotoID is then cleared.
     */
    private void cancelImageLoad(View view) {
        ItemInfo info = (ItemInfo) view.getTag();
        if (info != null) {
            PhotoView photoView = ((PhotoView) view.findViewById(R.id.image_viewer));
            L.d("cancelImage:" + photoView.loadedPhotoID);
            if (imageLoader != null) {
                imageLoader.cancelDisplayTask(new CustomImageViewAware(photoView));
                photoView.loadedPhotoID = null;
            }
        }
    }

    /**
     * Binds the tap listeners and records the page as active when isActive. It then either starts
     * an image already set for info.id, or starts a load unless the loader is already fetching
     * info.id for this view.
     */
    private void ensureImage(View view, final boolean isActive) {
        ItemInfo info = (ItemInfo) view.getTag();
        if (info != null) {
            final PhotoView photoView = ((PhotoView) view.findViewById(R.id.image_viewer));

            final ProgressBar spinner = (ProgressBar) view.findViewById(R.id.loading);
            final TextView progressText = (TextView) view.findViewById(R.id.progressText);
            final ProgressBar loading_determinate = (ProgressBar) view.findViewById(R.id.loading_determinate);
            if (onPhotoTapListener != null) {
                photoView.setOnPhotoTapListener(onPhotoTapListener);
            }
            if (onViewTapListener != null) {
                photoView.setOnViewTapListener(onViewTapListener);
            }
            if (isActive) {
                mActiveView = photoView;
                mActivePhotoItem = view;
            }
            // The image for this id is already set, so it is only started if needed and all
            // loading indicators are hidden.
            if (photoView.hasImageSet(info.id)) {
                if (!photoView.hasStarted()) {
                    photoView.start();
                }
                spinner.setVisibility(View.GONE);
                loading_determinate.setVisibility(View.GONE);
                progressText.setVisibility(View.GONE);
            }
            else {

                // Must be set before the CustomImageViewAware is built, because that object
                // derives its task id from this value.
                photoView.loadingPhotoID = info.id;

                String loadingUrl = imageLoader != null ? imageLoader
                        .getLoadingUriForView(photoView) : null;
                // A case-insensitive match against the URI the loader is already fetching for this
                // view avoids a duplicate request; a null loadingUrl never matches, so a load
                // starts.
                if (!info.id.equalsIgnoreCase(loadingUrl)) {
                    imageLoader
                            .displayImage(
                                    info.id,
                                    info.imageUrls,
                                    new CustomImageViewAware(photoView),
                                    null,
                                    new ImageLoadingListener() {

                                        @Override
                                        public void onLoadingStarted(String imageUri, View view) {
                                            spinner.setVisibility(View.VISIBLE);
                                            loading_determinate.setVisibility(View.VISIBLE);
                                            progressText.setVisibility(View.VISIBLE);

                                            if (mImageLoadingListener != null) {
                                                mImageLoadingListener.onLoadingStarted(imageUri,
                                                        photoView);
                                            }
                                        }

                                        @Override
                                        public void onLoadingFailed(String imageUri, View view,
                                                FailReason failReason) {
                                            spinner.setVisibility(View.GONE);
                                            loading_determinate.setVisibility(View.GONE);
                                            progressText.setVisibility(View.GONE);
                                            if (mImageLoadingListener != null) {
                                                mImageLoadingListener.onLoadingFailed(imageUri,
                                                        photoView,
                                                        failReason);
                                            }
                                        }

                                        @Override
                                        public void onLoadingComplete(String imageUri, View view,
                                                Bitmap loadedImage) {
                                            spinner.setVisibility(View.GONE);
                                            loading_determinate.setVisibility(View.GONE);
                                            progressText.setVisibility(View.GONE);
                                            if (mImageLoadingListener != null) {
                                                mImageLoadingListener.onLoadingComplete(imageUri,
                                                        photoView, loadedImage);
                                            }
                                            // Starts the active PhotoView only when the finished
                                            // URI is the one it is waiting for, so a preloaded
                                            // next page never starts the active view.
                                            if (mActiveView != null
                                                    && mActiveView.loadingPhotoID
                                                            .equalsIgnoreCase(imageUri)) {
                                                startActiveView();
                                            }
                                        }

                                        @Override
                                        public void onLoadingCancelled(String imageUri, View view) {
                                            loading_determinate.setVisibility(View.GONE);
                                            spinner.setVisibility(View.GONE);
                                            progressText.setVisibility(View.GONE);
                                            if (mImageLoadingListener != null) {
                                                mImageLoadingListener
                                                        .onLoadingCancelled(imageUri, photoView);
                                            }
                                        }
                                    },
                                    new ImageLoadingProgressListener() {

                                        @Override
                                        public void onProgressUpdate(String imageUri, View view,
                                                int current, int total) {

                                            loading_determinate.setVisibility(View.VISIBLE);
                                            // The bar becomes determinate on the first progress
                                            // event.
                                            loading_determinate.setIndeterminate(false);
                                            loading_determinate.setProgress(current);
                                            // With a known total, the max is total and the text
                                            // reads, for example, 40/200. Without a total, the max
                                            // is the larger of 500000 and twice current, so
                                            // current 400000 shows the bar at half of 800000.
                                            if (total > 0) {
                                                progressText.setText(current + "/" + total);
                                                loading_determinate.setMax(total);
                                            }
                                            else {
                                                progressText.setText(current + "");
                                                loading_determinate.setMax(Math
                                                        .max(500000, current * 2));
                                            }

                                        }
                                    });
                }
                else {
                    L.d("ensureImage already loading:" + info.id + " loadingUrl:" + loadingUrl);
                }
            }

        }
    }

    public PhotoView getActiveView() {
        return mActiveView;
    }

    /**
     * Per-page tag set in instantiateItem: position is the pager index at creation, id is the base
     * image URL and imageUrls are the URLs handed to the loader.
     */
    private class ItemInfo {
        String id;
        int position;
        List<String> imageUrls;
    }

    @Override
    public Parcelable saveState() {
        // Returning null means the pager saves no adapter state.
        return null;
    }

    public void stopActiveView() {
        if (mActiveView != null) {
            mActiveView.stop();
        }
    }

    public void reloadActiveViewImage() {
        // Runs ensureImage on the last active page; mActivePhotoItem stays null until a page has
        // been made primary.
        ensureImage(mActivePhotoItem, true);
    }

    public void startActiveView() {
        if (mActiveView != null) {
            mActiveView.start();
        }
    }

    /**
     * Keys the loader's tasks by the hash of the photo id being loaded instead of by view, so a
     * later aware built for the same id, as in cancelImageLoad, matches the earlier task.
     */
    private class CustomImageViewAware extends ImageViewAware {
        // Id derived from the photo being loaded, so tasks are keyed per photo rather than per view
        private int photoViewId = 0;

        public CustomImageViewAware(ImageView imageView) {
            super(imageView);
            if (imageView instanceof PhotoView && ((PhotoView) imageView).loadingPhotoID != null) {
                photoViewId = ((PhotoView) imageView).loadingPhotoID.hashCode();
            }
        }

        @Override
        public int getId() {
            // A positive hash is used directly. A zero or negative hash, or no loadingPhotoID,
            // falls back to the view's hash, or to this object's hash once the view has been
            // collected.
            if (photoViewId > 0) {
                return photoViewId;
            }
            ImageView imageView = (ImageView) viewRef.get();
            return imageView == null ? super.hashCode() : imageView.hashCode();
        }
    }

    /**
     * Supplies each item's getID as its key in the set; a null item yields a null key.
     */
    private class PhotoViewerAdapaterArraySet extends ArraySet<IPhotoViewAdapterItem<T>> {
        @Override
        public String getObjectID(IPhotoViewAdapterItem<T> o) {
            return o != null ? o.getID() : null;
        }
    }
}
