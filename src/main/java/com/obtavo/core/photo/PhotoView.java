/*
 * Zoomable image view that shows either a still bitmap or an IGif animation. load picks the
 * source, and start runs AnimateGIF on its own thread. That thread pulls each next frame into
 * mBitmap, clears hasDrawn and posts an invalidate. onDraw then hands the frame to the parent view
 * and sets hasDrawn again, so each frame waits for a draw before the next is fetched.
 * CustomViewPager reads getScrollEdge to decide whether a swipe pages or pans.
 */
package com.obtavo.core.photo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

import uk.co.senab.photoview.PhotoViewAttacher;

public class PhotoView extends uk.co.senab.photoview.PhotoView {

	/**
	 * Held weakly, so the bitmap can be collected; readers must check get() for null.
	 */
	private WeakReference<Bitmap> mBitmap;
	public IGif 				mGif = null;
	private boolean hasUpdatedMatrix = false;
	/**
	 * Handshake flag shared with the animation thread: false means a frame is waiting to be drawn.
	 */
	private boolean hasDrawn;
	private AnimateGIF animate;
	private Thread animThread;
	
	public String loadedPhotoID;
	public String loadingPhotoID;

	public PhotoView(Context context) {
		super(context);
	}
	
	public PhotoView(Context ctx, AttributeSet attrs) {
		super(ctx,attrs);
	}

    protected void onDraw(Canvas canvas) {
    	// The bitmap is pushed to the parent only once per new frame, not on every redraw.
    	if (mBitmap != null && !hasDrawn) {
    		Bitmap b = mBitmap.get();
        	if (b != null && !b.isRecycled()) {
	    		try {
		        	super.setImageBitmap(b);
		        	// The first frame after load refits the zoom matrix. Changing the scale type
		        	// triggers that refit, and otherwise it is requested directly.
		        	if( !hasUpdatedMatrix ) {
		        		hasUpdatedMatrix = true;
			            if(getScaleType() != ImageView.ScaleType.FIT_CENTER) {
			            	setScaleType(ImageView.ScaleType.FIT_CENTER);
			            } else {
			            	updateAttacher();
			            }
		        	}
	    		} catch(Exception e) {
	    			
	    		}
        	}
        }

        super.onDraw(canvas);
        hasDrawn = true;
    }
    
    /**
     * Recomputes the zoom matrix for the drawable now set.
     */
    public void updateAttacher() {
    	((PhotoViewAttacher) getIPhotoViewImplementation()).update();
    }

    /**
     * Which sides of the photo touch the view's edges: 0 left, 1 right, 2 both, -1 none.
     */
    public int getScrollEdge() {
    	RectF rect = getDisplayRect();
    	// A photo with no display rect counts as touching both edges, so the pager may take the
    	// swipe. The half-pixel slack absorbs rounding; in a 1080-wide view, left −0.3 and right
    	// 1080.2 give 2, while left −200 and right 1080 give 1.
    	if (rect == null) return 2;
    	boolean left = rect.left >= -0.5f;
    	boolean right = rect.right <= getWidth() + 0.5f;
    	return left && right ? 2 : left ? 0 : right ? 1 : -1;
    }

    public boolean hasImageSet( String queuedPhotoID ) {
    	// IDs are compared ignoring case, and a null queued ID never matches.
    	return hasImageSet() && queuedPhotoID != null && queuedPhotoID.equalsIgnoreCase( loadedPhotoID );
    }
    
    public boolean hasImageSet() {
    	return mGif != null || (mBitmap != null && mBitmap.get() != null );
    }

	public void load(IPhoto image, String photoID) {
    	loadedPhotoID = photoID;
    	hasUpdatedMatrix = false;
    	hasDrawn = false;
    	// The IGif test comes first, so a class that is both IGif and IPhoto plays as an
    	// animation. Input that is neither IGif nor BitmapPhoto changes only the ID and flags.
    	if( image instanceof IGif ){
    		mGif  = (IGif) image;
    		mBitmap = null;
    	} else if( image != null && image instanceof BitmapPhoto ) {
    		stop(); // a running animation would draw its frame over the still
	    	mBitmap = new WeakReference<Bitmap>(image.getCurrentImage());
	    	mGif = null;
	    	postInvalidate();
    	}
    }

    public void stop() {
		if(animate != null ) {
			animate.stop();
			animate = null;
		}
		if(animThread != null ) {
			animThread.interrupt();
			animThread = null;
		} 
    }
    
    public void start() {
		// Starts only when an animation is loaded and no live thread is already running one.
		if( mGif != null && !hasStarted() ) {
			if(animate != null )
				animate.stop();
			animate = new AnimateGIF();
			animThread = new Thread(animate);
			animThread.start();
		}
    }
    
    public boolean hasStarted() {
    	return (animate != null && animate.isRunning() && animThread.isAlive());
    }
    
  	public class AnimateGIF implements Runnable {

        private volatile boolean running = true;
        private volatile boolean shouldReset = false;

        @Override
        public void run() {
        	//Don't skip the first image
        	hasDrawn = true;
        	
        	int errors = 0;
        	int hasDrawnWait = 0;
            while(running) {
                try {
                	// When no draw arrives, the loop moves on after six 20 ms polls, about 120 ms,
                	// so the animation does not stall while the view is not drawing.
                	if( hasDrawn || hasDrawnWait > 5 ) {
                		hasDrawnWait = 0;
                		
	                    if( mGif != null ) {
	
	                    	if(shouldReset){
	                    		mGif.reset();
	                    		shouldReset = false;
	                    	} else {
		                    	long startTime = System.nanoTime();
		                        WeakReference<Bitmap> image = new WeakReference<Bitmap>(mGif.getNextImage());
		                        if( running && image.get() != null && !image.get().isRecycled() ) {
		                        	mBitmap = image;
		                        	
		                        	//Time to load image so we can remove this delay time
		                        	long elapsedTimeMilliseconds = (System.nanoTime() - startTime) / 1000000;
		                            if( mBitmap != null ) {
		                                hasDrawn = false;
		                                postInvalidate();
		                            }
		                            // Decode time is taken off the frame delay. With a 100 ms
		                            // delay and 30 ms to decode, the thread sleeps 70 ms, and
		                            // never less than 1 ms.
		                            Thread.sleep( Math.max( 1, mGif.getDelay() - elapsedTimeMilliseconds ) );
		                        }
		                        errors = 0;
	                    	}
	                    } else {
	                    	break; //Nothing to animate
	                    }
                	} else {
                		hasDrawnWait++;
                		Thread.sleep(20);
                	}
                } catch (InterruptedException e) {
                	// An interrupt does not end the loop by itself. stop() clears running before
                	// interrupting, and that ends it.
                	e.printStackTrace();
                } catch(OutOfMemoryError e) {
                	// The loop tolerates four out-of-memory errors in a row, each followed by a
                	// gc, and exits on the fifth. A successful frame resets the count.
                	if(errors <= 3) {
	                	System.gc();
	                	errors++;
                	} else {
                		break; //Give up after repeated out-of-memory errors
                	}
                } catch(Throwable e) {
                	e.printStackTrace();
                }
            }
        }

        public boolean isRunning() {
            return running;
        }

        public void stop(){
            this.running = false;
        }

        public void resume(){
            // The next iteration rewinds the animation instead of fetching a frame.
            shouldReset = true;
            this.running = true;
        }
    }
}
