/*
 * Shows an image that is downloaded by URL, with a progress spinner on top while it loads, and can
 * size itself to a fixed width-to-height ratio. Loading starts in loadImageWithCallback, which
 * records the expected URL and date under lock and asks WebsiteConnector to fetch the file;
 * ImageLoadCallback then decodes the stored file downsampled to the view's width and shows it only
 * if the view still expects that URL. imageUrl, imageDate, localFilename and the shown image are
 * shared between the setters and that callback and are changed under lock. Methods taking
 * innerLockHandling true expect the caller to hold lock already.
 */
package net.melronex.appcore.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import app.resources.StringIds;
import net.melronex.ordernow_taurus.R;
import app.net.WebsiteConnector;
import app.net.WebsiteConnector.DownloadCallback;

public class LoadingImageView extends FrameLayout {

    static final String             TAG                  = LoadingImageView.class.getName();
    /**
     * Width-to-height ratio used by onMeasure; a value of zero or less turns ratio sizing off and
     * plain FrameLayout measuring is used.
     */
    private float                   ratio;
    /**
     * True: the width is derived from the height; false: the height is derived from the width.
     */
    private boolean                 ratioForceVertical;

    // Bitmap set by this view, kept separately so that it can be recycled when it gets replaced.
    private Bitmap                  currentBitmap;

    /**
     * Guards imageUrl, imageDate, localFilename and the shown image, which both the public setters
     * and ImageLoadCallback change.
     */
    final Object                    lock                 = new Object();

    // The context to access local resources
    Context                         context;
    /**
     * URL the view currently expects; ImageLoadCallback compares its own URL against it and drops
     * results that no longer match.
     */
    String                          imageUrl;
    /**
     * Absolute path of the stored file behind the shown image; set only after a successful load
     * and cleared whenever another image is set.
     */
    String                          localFilename;
    ImageView                       imageView;
    ProgressBar                     progressBar;
    /**
     * Kept so that ImageLoadCallback can apply it again after a loaded bitmap is set; stays null
     * if no scale type was resolved.
     */
    ImageView.ScaleType             scaleType;

    // Modification date of the current image, used when reloading it
    private Date                    imageDate;

    public LoadingImageView(Context context, AttributeSet attrs) {
        // Ratio 0 means no ratio sizing unless the ratio attribute is set; with both flags false a
        // RoundedImageView is used unless the useImageView attribute says otherwise.
        this(context, attrs, 0.0f, false, false, false);
    }

    /**
     * @param ratioInitial
     *        width to height ratio, used if not set by attribute
     * @param forceVerticalInitial
     *        true = the width is derived from the height
     * @param allowAdjustView
     *        true = a plain (or zoomable) ImageView is used, false = a RoundedImageView is used
     * @param zoomableInitial
     *        true = a zoomable ImageView is used (only together with allowAdjustView)
     */
    public LoadingImageView(Context context, AttributeSet attrs, float ratioInitial, boolean forceVerticalInitial, boolean allowAdjustView, boolean zoomableInitial) {
        super(context, attrs);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.LoadingImageView, 0, 0);

        float ratioAttrib = typedArray.getFloat(R.styleable.LoadingImageView_ratio, ratioInitial);
        boolean ratioForceVerticalAttrib = typedArray.getBoolean(R.styleable.LoadingImageView_ratioForceVertical, forceVerticalInitial);

        // Either the constructor argument or the XML attribute is enough to turn each option on.
        boolean enableAdjustView = allowAdjustView || typedArray.getBoolean(R.styleable.LoadingImageView_useImageView, false);
        boolean enableZoom = zoomableInitial || typedArray.getBoolean(R.styleable.LoadingImageView_zoomable, false);

        this.context = context;
        // Zoom only takes effect together with adjust view; otherwise a RoundedImageView is
        // created whatever the zoom flag says.
        this.imageView = enableAdjustView ? (enableZoom ? new ZoomableImageView(context) : new ImageView(context, null))
                                         : new RoundedImageView(context, null);
        imageView.setLayerType(LAYER_TYPE_SOFTWARE, null);

        ratio = ratioAttrib;
        ratioForceVertical = ratioForceVerticalAttrib;

        progressBar = new ProgressBar(context, null);

        if (enableAdjustView) {
            // The attribute's int is compared with each ScaleType ordinal; with no match the image
            // view keeps its default scale type and scaleType stays null.
            int scaleTypeInt = typedArray.getInt(R.styleable.LoadingImageView_android_scaleType, ImageView.ScaleType.CENTER.ordinal());

            for (ImageView.ScaleType scaleType : ImageView.ScaleType.values()) {
                if (scaleType.ordinal() == scaleTypeInt) {
                    imageView.setScaleType(scaleType);
                    this.scaleType = scaleType;
                    break;
                }
            }

            // With attributes present, adjustViewBounds defaults to true when it isn't written;
            // with null attributes it is false.
            if (attrs != null && attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res/android", "adjustViewBounds", true)) {
                imageView.setAdjustViewBounds(true);
            } else {
                imageView.setAdjustViewBounds(false);
            }
        } else {
            RoundedImageView roundedImageView = (RoundedImageView) imageView;

            roundedImageView.setCornerRadius(typedArray.getDimension(R.styleable.LoadingImageView_cornerRadius, 0.0f));
            // Each corner falls back to -1 when its attribute is missing, and that value is passed
            // on to RoundedImageView as is.
            roundedImageView.setCornerRadiusBottomLeft(typedArray.getDimension(R.styleable.LoadingImageView_cornerRadiusBottomLeft, -1.0f));
            roundedImageView.setCornerRadiusBottomRight(typedArray.getDimension(R.styleable.LoadingImageView_cornerRadiusBottomRight, -1.0f));
            roundedImageView.setCornerRadiusTopLeft(typedArray.getDimension(R.styleable.LoadingImageView_cornerRadiusTopLeft, -1.0f));
            roundedImageView.setCornerRadiusTopRight(typedArray.getDimension(R.styleable.LoadingImageView_cornerRadiusTopRight, -1.0f));

            if (attrs != null && attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res/android", "adjustViewBounds", true)) {
                roundedImageView.setAdjustViewBounds(true);
            } else {
                roundedImageView.setAdjustViewBounds(false);
            }
        }

        // Released only after every attribute above has been read.
        typedArray.recycle();

        FrameLayout.LayoutParams imageViewLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        imageViewLayoutParams.gravity = Gravity.CENTER;
        imageViewLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        imageViewLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        if (!(imageView instanceof RoundedImageView) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            imageView.setClipToOutline(false);
        }
        // The image view is added before the progress bar, so the bar is drawn on top of the
        // image.
        addView(imageView, imageViewLayoutParams);

        FrameLayout.LayoutParams progressBarLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        progressBarLayoutParams.gravity = Gravity.CENTER;
        addView(progressBar, progressBarLayoutParams);
    }

    /**
     * imageView.getDrawable
     */
    public Drawable getDrawable() {
        return imageView.getDrawable();
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public ImageView getImageView() {
        return imageView;
    }

    public String getLocalFilename() {
        return localFilename;
    }

    /**
     * Only bitmaps set through setBitmapInternal are tracked here; drawables set by other means
     * are never recycled. The field is nulled even if the bitmap was already recycled, so a second
     * call does nothing.
     */
    public void recycleBitmap() {
        if (null != currentBitmap) {
            if (!currentBitmap.isRecycled()) {
                currentBitmap.recycle();
            }

            currentBitmap = null;
            System.gc();
        }
    }

    /**
     * innerLockHandling true means the caller already holds lock; both branches do the same work.
     * The progress bar's visibility is left as it is.
     */
    protected void clearImage(boolean innerLockHandling) {
        if (!innerLockHandling) {
            synchronized (lock) {
                imageView.setImageDrawable(null);
                imageUrl = null;
                imageDate = null;
                localFilename = null;

                recycleBitmap();
            }
        } else {
            imageView.setImageDrawable(null);
            imageUrl = null;
            imageDate = null;
            localFilename = null;

            recycleBitmap();
        }

    }

    /**
     * Unlike setDrawableInternal, imageUrl and imageDate are kept, so onSizeChanged can still
     * reload the same URL and a running download for it is still accepted.
     */
    protected void setBitmapInternal(Bitmap bitmap, boolean innerLockHandling) {
        if (innerLockHandling) {
            localFilename = null;
            imageView.setImageBitmap(bitmap);
            // The new bitmap is handed to the image view before the old one is recycled, so the
            // view never keeps a reference to a recycled bitmap; a null bitmap shows the spinner.
            recycleBitmap();
            currentBitmap = bitmap;

            progressBar.setVisibility(null == bitmap ? VISIBLE : GONE);
        } else {
            synchronized (lock) {
                localFilename = null;
                imageView.setImageBitmap(bitmap);
                recycleBitmap();
                currentBitmap = bitmap;

                progressBar.setVisibility(null == bitmap ? VISIBLE : GONE);
            }
        }

    }

    protected void setDrawableInternal(Drawable drawable, boolean innerLockHandling) {
        if (innerLockHandling) {
            localFilename = null;
            imageView.setImageDrawable(drawable);
            // Clearing the URL makes a pending ImageLoadCallback for the old URL discard its
            // bitmap.
            imageUrl = null;
            recycleBitmap(); // Recycle - which then sets currentBitmap to null
            imageDate = null;

            progressBar.setVisibility(null == drawable ? VISIBLE : GONE);
        } else {
            synchronized (lock) {
                localFilename = null;
                imageView.setImageDrawable(drawable);
                imageUrl = null;
                recycleBitmap(); // Recycle - which then sets currentBitmap to null
                imageDate = null;

                progressBar.setVisibility(null == drawable ? VISIBLE : GONE);
            }
        }
    }

    /**
     * Loads the image of the given URL without a download callback.
     */
    public void loadImage(String imageUrl, Date lastModifiedDate) {
        loadImageWithCallback(imageUrl, lastModifiedDate, null, false);
    }

    /**
     * Starts loading the image unless the same URL is already set (and, without inner lock handling, an image is
     * shown).
     */
    public void loadImageWithCallback(String imageUrl, Date lastModifiedDate, DownloadCallback downloadCallback, boolean innerLockHandling) {
        // With inner lock handling, a matching URL alone skips loading; without it an image must
        // also be shown. Example: the same URL is set again while its download is still running
        // and nothing is drawn yet, so the outer branch starts another fetch.
        boolean startLoading;

        if (innerLockHandling) {
            boolean urlExists = this.imageUrl != null && imageUrl != null && this.imageUrl.compareTo(imageUrl) == 0;

            if (urlExists) {

                startLoading = false;

            } else {

                startLoading = true;

                // setImageDrawable(null) also clears imageUrl and imageDate and shows the spinner,
                // so the new URL and date must be assigned after it.
                setImageDrawable(null);
                localFilename = null;

                this.imageUrl = imageUrl;
                this.imageDate = lastModifiedDate;

            }
        } else {
            synchronized (lock) {
                boolean urlExists = this.imageUrl != null && imageUrl != null && this.imageUrl.compareTo(imageUrl) == 0;

                if (urlExists && getDrawable() != null) {

                    // URL is set and image is shown => no loading.
                    startLoading = false;

                } else {

                    startLoading = true;

                    setImageDrawable(null);
                    localFilename = null;

                    this.imageUrl = imageUrl;
                    this.imageDate = lastModifiedDate;

                }
            }
        }

        // The fetch is started after lock is released; a null URL only clears the view.
        if (startLoading && imageUrl != null) {
            // The callback captures the URL requested here, so a result arriving after the URL has
            // changed can be told apart.
            WebsiteConnector.getInstance().fetchFileInBackground(context, imageUrl, lastModifiedDate, new ImageLoadCallback(this, imageUrl, downloadCallback, lastModifiedDate));
        }
    }

    protected void reloadImage(String imageUrl, Date lastModifiedDate, boolean innerLockHandling) {
        loadImageWithCallback(imageUrl, lastModifiedDate, null, innerLockHandling);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // The drawable is removed from the image view before the bitmap is recycled so it isn't
        // drawn again; imageUrl is kept.
        if (null != currentBitmap) {
            if (!currentBitmap.isRecycled()) {
                // Detach the image from the view before recycling it.
                imageView.setImageDrawable(null);

                recycleBitmap();
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        boolean isRatioValid = ratio > 0;

        if (isRatioValid) {
            int viewWidthOut;
            int viewHeightOut;

            int viewWidthIn = MeasureSpec.getSize(widthMeasureSpec);
            int viewHeightIn = MeasureSpec.getSize(heightMeasureSpec);

            if (ratioForceVertical) {
                // Example: height 400 and ratio 1.5 give width 600; if only 500 is offered, the
                // width spec is kept and the height becomes 400 * 500 / 600 = 333, exactly.
                int calculatedWidth = (int) (viewHeightIn * ratio);

                // These checks compare the pixel sizes of the measure specs.
                if (viewWidthIn > 0 && calculatedWidth > viewWidthIn) {
                    viewWidthOut = widthMeasureSpec;
                    viewHeightOut = MeasureSpec.makeMeasureSpec(viewHeightIn * viewWidthIn / calculatedWidth, MeasureSpec.EXACTLY);
                } else {
                    viewWidthOut = MeasureSpec.makeMeasureSpec(calculatedWidth, MeasureSpec.EXACTLY);
                    viewHeightOut = heightMeasureSpec;
                }
            } else {
                viewWidthOut = widthMeasureSpec;

                // From here on the calculated height, also used for the progress bar below
                viewHeightIn = (int) (viewWidthIn / ratio);

                // A height size of 0 counts as no limit. Example: width 600 and ratio 1.5 give
                // height 400; if only 300 is offered, the width becomes 600 * 300 / 400 = 450 and
                // the height spec is kept.
                if (MeasureSpec.getSize(heightMeasureSpec) <= 0 || viewHeightIn <= MeasureSpec.getSize(heightMeasureSpec)) {
                    viewHeightOut = MeasureSpec.makeMeasureSpec(viewHeightIn, MeasureSpec.EXACTLY);
                } else {
                    viewWidthOut = MeasureSpec.makeMeasureSpec(viewWidthIn * MeasureSpec.getSize(heightMeasureSpec) / viewHeightIn, MeasureSpec.EXACTLY);
                    viewHeightOut = heightMeasureSpec;
                }
            }

            // Only the sizes of the specs are used, whatever their modes.
            setMeasuredDimension(MeasureSpec.getSize(viewWidthOut), MeasureSpec.getSize(viewHeightOut));

            // Change the child view's dimensions to fill the space within this view.
            final int childCount = getChildCount();

            for (int childViewIndex = 0; childViewIndex < childCount; childViewIndex++) {
                View childView = getChildAt(childViewIndex);
                if (childView != progressBar) {
                    childView.measure(viewWidthOut, viewHeightOut);
                } else {
                    // The spinner may be at most viewHeightIn tall: the incoming height in the
                    // vertical case, the calculated height otherwise.
                    childView.measure(viewWidthOut, MeasureSpec.makeMeasureSpec(viewHeightIn, MeasureSpec.AT_MOST));
                }
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

    }

    @Override
    public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // When the view becomes wider or taller than the shown drawable's intrinsic size, the
        // image is cleared and fetched again, so the callback picks a sample size for the new
        // measured width. Example: a drawable 540 wide in a view grown to 1080.
        if (null != imageView) {
            imageView.requestLayout();

            synchronized (lock) {
                Drawable drawable = imageView.getDrawable();

                if (null != this.imageUrl && null != drawable) {

                    if (drawable.getIntrinsicWidth() < width || drawable.getIntrinsicHeight() < height) {
                        // Reload the image in the new size
                        String tmpUrl = this.imageUrl;
                        Date tmpDate = this.imageDate;

                        // clearImage nulls imageUrl first, so the reload never sees a matching URL
                        // and always starts; both calls pass true because lock is held here.
                        clearImage(true);
                        reloadImage(tmpUrl, tmpDate, true);
                    }

                }
            }
        }

    }

    public void setCornerRadius(float radius) {
        // Does nothing when the image view isn't a RoundedImageView.
        if (imageView instanceof RoundedImageView) {
            ((RoundedImageView) imageView).setCornerRadius(radius);
        }
    }

    /**
     * Intentionally allow 'null' because of recycling functionality.
     */
    public void setImageBitmap(Bitmap bitmap) {
        // The current URL stays set, so a download still running for it may replace this bitmap
        // when it finishes.
        this.setBitmapInternal(bitmap, false);
    }

    public void setImageDrawable(Drawable drawable) {
        // Clears the URL, so any download in progress is discarded when it finishes.
        this.setDrawableInternal(drawable, false);
    }

    /**
     * @param imageUrl
     */
    public void setImageUrl(String imageUrl) {
        // Loads without a modification date and without a download callback.
        loadImageWithCallback(imageUrl, null, null, false);
    }

    public void setRatio(float ratio) {
        this.ratio = ratio;
        // A new ratio changes the measured size, so a layout pass is asked for.
        invalidate();
        requestLayout();
    }

    public void setRatioForceVertical(boolean ratioForceVertical) {
        this.ratioForceVertical = ratioForceVertical;
        // The measured size depends on this flag, so a new layout pass is asked for.
        invalidate();
        requestLayout();
    }

    public void setResourceDrawable(int resourceId) {
        synchronized (lock) {
            Drawable drawable;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The themed overload is used where the platform offers it.
                drawable = getResources().getDrawable(resourceId, context.getTheme());
            } else {
                drawable = getResources().getDrawable(resourceId);
            }

            localFilename = null;
            // lock is already held here, so the inner variant is called.
            setDrawableInternal(drawable, true);
            recycleBitmap();

        }
    }

    public void setScaleType(ImageView.ScaleType scaleType) {
        this.scaleType = scaleType;
        imageView.setScaleType(scaleType);
    }

    /**
     * Receives the download result for one URL and decodes the stored file in two passes, first
     * its bounds, then a bitmap sampled down to the view's width, and forwards the outcome to the
     * optional parent callback.
     */
    class ImageLoadCallback implements DownloadCallback {

        final DownloadCallback parent;

        final String imageUrl;

        final LoadingImageView loadingImageView;

        final Date lastModifiedDate;
        /**
         * Run on the main looper when a download starts: clears the image and shows the spinner
         * only when WebsiteConnector's cache for this URL and date is not fresh.
         */
        class FallbackLoadRunnable implements Runnable {

            final ImageLoadCallback parent;

            FallbackLoadRunnable(ImageLoadCallback parent) {
                this.parent = parent;
            }

            @Override
            public void run() {
                // Goes to the image view directly, not through setImageDrawable, so imageUrl and
                // the tracked bitmap stay as they are.
                parent.loadingImageView.imageView.setImageDrawable(null);

                if (!WebsiteConnector.getInstance().isCacheFresh(parent.loadingImageView.context, parent.imageUrl, parent.lastModifiedDate)) {
                    parent.loadingImageView.progressBar.setVisibility(VISIBLE);
                }
            }
        }

        ImageLoadCallback(LoadingImageView loadingImageView, String imageUrl, DownloadCallback parent, Date lastModifiedDate) {
            this.loadingImageView = loadingImageView;
            this.imageUrl = imageUrl;
            this.parent = parent;
            this.lastModifiedDate = lastModifiedDate;
        }

        @Override
        public void onResult(String errorDescription, String localFilename) {
            Context context = loadingImageView.context;

            if (null == errorDescription) {
                try {
                    Bitmap curBitmap = null;

                    BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                    // Bounds-only pass: the stream is read just for outWidth and outHeight.
                    bitmapOptions.inJustDecodeBounds = true;
                    InputStream stream = context.openFileInput(localFilename);
                    curBitmap = BitmapFactory.decodeStream(stream, null, bitmapOptions);
                    stream.close();

                    // Non-positive dimensions mean the file could not be read as an image, and
                    // this is reported as an error.
                    if (0 < bitmapOptions.outHeight && 0 < bitmapOptions.outWidth) {

                        int imagePictureHeight = bitmapOptions.outHeight;
                        int imagePictureWidth = bitmapOptions.outWidth;
                        // Target width for sampling is the view's measured width, or the display
                        // width when the view hasn't been measured yet.
                        int imagePictureWidthInPortraitMode = loadingImageView.getMeasuredWidth();

                        // Without a measured width, take the display width
                        if (0 == imagePictureWidthInPortraitMode) {
                            Log.d(TAG, "Image view width is zero - using screen dimensions as image size indicator");

                            WindowManager windowManager = (WindowManager) loadingImageView.context.getSystemService(Context.WINDOW_SERVICE);
                            Display display = windowManager.getDefaultDisplay();
                            Point screenSize = new Point();
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                                windowManager.getDefaultDisplay().getSize(screenSize);
                            } else {
                                screenSize.set(display.getWidth(), display.getHeight());
                            }
                            imagePictureWidthInPortraitMode = screenSize.x;
                        }

                        // For portrait images, reduce the target width by the aspect ratio
                        if (imagePictureWidth <= imagePictureHeight) {
                            // Portrait or square images get a narrower target. Example: a 1000 x
                            // 2000 image in a view 1080 wide gives a target of 540.
                            imagePictureWidthInPortraitMode = (int) ((float) imagePictureWidth / imagePictureHeight * imagePictureWidthInPortraitMode);
                        }

                        // Power of two sample size, so that the decoded width does not exceed the target width by much
                        int imagePictureSizeFactor = 1;
                        int imagePictureSizeFactorExponent = 1;

                        if (imagePictureWidth > imagePictureWidthInPortraitMode) {
                            // log(target / width) / log(0.5) equals log2(width / target), rounded
                            // up so the decoded width is at most the target. Example: width 3000,
                            // target 1080: log2 2.78 = 1.47, exponent 2, sample size 4, decoded
                            // width 750.
                            imagePictureSizeFactorExponent = (int) Math.ceil(Math.log((double) imagePictureWidthInPortraitMode / imagePictureWidth) / Math.log(0.5));
                            imagePictureSizeFactor = (int) Math.pow(2, imagePictureSizeFactorExponent);
                        }

                        bitmapOptions.inBitmap = curBitmap;
                        bitmapOptions.inDither = false;
                        bitmapOptions.inJustDecodeBounds = false;
                        bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
                        bitmapOptions.inPurgeable = true;
                        bitmapOptions.inSampleSize = imagePictureSizeFactor;
                        bitmapOptions.inScaled = false;

                        // The first stream was consumed by the bounds pass, so the file is opened
                        // again.
                        stream = context.openFileInput(localFilename);
                        curBitmap = BitmapFactory.decodeStream(stream, null, bitmapOptions);
                        stream.close();

                        synchronized (loadingImageView.lock) {
                            // Only show the bitmap if the view still expects this URL
                            if (null != loadingImageView.imageUrl && loadingImageView.imageUrl.compareTo(imageUrl) == 0) {
                                loadingImageView.progressBar.setVisibility(GONE);
                                loadingImageView.setBitmapInternal(curBitmap, true);
                                // Set after setBitmapInternal, since that clears localFilename.
                                loadingImageView.localFilename = context.getFileStreamPath(localFilename).getAbsolutePath();

                                if (null != loadingImageView.scaleType) {
                                    loadingImageView.imageView.setScaleType(loadingImageView.scaleType);
                                }

                                loadingImageView.requestLayout();
                                loadingImageView.imageView.requestLayout();

                                if (null != parent) {
                                    // The parent gets the file name as passed in, not the absolute
                                    // path stored above.
                                    parent.onResult(null, localFilename);
                                }
                            } else if (null != curBitmap) {
                                // The view waits for another URL: its spinner is left as it is,
                                // and this bitmap goes.
                                curBitmap.recycle();
                            }
                        }

                    } else {
                        // Each failure path hides the spinner, logs the formatted error and passes
                        // it with a null file name to the parent callback.
                        loadingImageView.progressBar.setVisibility(GONE); // Loading finished
                        Log.w(TAG, context.getString(StringIds.connector_fileDownloadError, "No bitmap dimensions"));

                        if (null != parent) {
                            parent.onResult(context.getString(StringIds.connector_fileDownloadError, "No bitmap dimensions"), null);
                        }
                    }
                } catch (IOException e) {
                    loadingImageView.progressBar.setVisibility(GONE); // Loading finished
                    Log.w(TAG, context.getString(StringIds.connector_fileDownloadError, e.toString()));

                    if (null != parent) {
                        parent.onResult(context.getString(StringIds.connector_fileDownloadError, e.toString()), null);
                    }
                }
            } else {
                loadingImageView.progressBar.setVisibility(GONE); // Loading finished
                Log.w(TAG, context.getString(StringIds.connector_fileDownloadError, errorDescription));

                if (null != parent) {
                    parent.onResult(context.getString(StringIds.connector_fileDownloadError, errorDescription), null);
                }
            }
        }

        @Override
        public void onStart() {
            // Posted to the main looper, so the view changes in FallbackLoadRunnable happen on the
            // UI thread.
            new Handler(Looper.getMainLooper()).post(new FallbackLoadRunnable(this));
        }

    }

}
