/*
 * Decodes images from a content URI or an app-private file into bitmaps downsampled toward a
 * target width, and keeps a pair of decoded raw resources for an ImageView. Both load methods read
 * their source twice: a bounds-only pass to learn the dimensions, then a reopened stream decoded
 * with a power-of-two sample size. A shared instance, created on the first getInstance call, holds
 * the bitmap fields that showResources rotates, so each call recycles bitmaps left from earlier
 * calls. Read failures are logged and give a null result.
 */
package app.media.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ImageView;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import app.resources.StringIds;

public class BitmapLoader
{
	/**
	 * Bitmap currently shown in imageView after the latest showResources call.
	 */
	private Bitmap firstBitmap;
	/**
	 * The second bitmap from the call before the latest one; it stays alive until the next call
	 * recycles it.
	 */
	private Bitmap oldBitmap;
	/**
	 * The second bitmap decoded by the latest showResources call; it is not shown until the next
	 * call switches the old view to it.
	 */
	private Bitmap secondBitmap;
	private ImageView imageView;
	private static BitmapLoader instance;

	/**
	 * Protected, so callers normally go through getInstance, while subclasses can still construct.
	 */
	protected BitmapLoader()
	{
	}

	public static BitmapLoader getInstance()
	{
		// Creates the shared instance on the first call and returns that same object afterwards.
		return BitmapLoader.instance == null ? (BitmapLoader.instance = new BitmapLoader()) : BitmapLoader.instance;
	}

	public Bitmap loadFromUri(Context context, Uri uri, int targetWidth)
	{
		Bitmap result = null;

		if(uri != null)
		{
			try
			{
				InputStream iStr;
				BitmapFactory.Options bmOptions;

				bmOptions = new BitmapFactory.Options();
				// The bounds-only pass fills outWidth and outHeight without allocating pixels.
				bmOptions.inJustDecodeBounds = true;

				iStr = context.getContentResolver().openInputStream(uri);

				if(iStr != null)
				{
					BitmapFactory.decodeStream(iStr, null, bmOptions);
					// The first pass consumes the stream, so the decode below opens the URI again.
					iStr.close();

					// The dimensions stay non-positive when the decoder cannot read an image
					// header, so nothing is decoded then.
					if(bmOptions.outHeight > 0 && bmOptions.outWidth > 0)
					{
						int wImg = bmOptions.outWidth, hImg = bmOptions.outHeight;
						int wDest, scale = 1;

						// Set width of recreated image.
						if(targetWidth == 0)
						{
							// A target width of 0 means the default display's width in pixels.
							WindowManager wMgr = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
							Point size = new Point();
							
							wMgr.getDefaultDisplay().getSize(size);

							wDest = size.x;
						}
						else
							wDest = targetWidth;

						// Portrait images: shrink the target width by the aspect ratio.
						if(wImg <= hImg)
							wDest = (int)((float)wImg / hImg * wDest);

						// Halve the sample size until the width fits.
						while((wImg / 2) > wDest)
						{
							wImg /= 2;
							hImg /= 2;
							scale *= 2;
						}

						bmOptions.inDither = false;
						bmOptions.inJustDecodeBounds = false;
						// Four bytes per pixel, so the sample size is what keeps memory down.
						bmOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
						bmOptions.inSampleSize = scale;
						// Without density scaling, the sample size is the only size change
						// applied.
						bmOptions.inScaled = false;

						iStr = context.getContentResolver().openInputStream(uri);
						result = BitmapFactory.decodeStream(iStr, null, bmOptions);
						if(iStr != null)
							iStr.close();
					}
					else
						Log.w(BitmapLoader.class.getName(), context.getString(StringIds.connector_fileDownloadError, "No bitmap dimensions"));
				}
				else
					Log.w(BitmapLoader.class.getName(), context.getString(StringIds.connector_fileDownloadError, "No input stream"));
			}
			catch(IOException ioe)
			{
				// A missing URI target surfaces here as an IOException, and the method returns
				// null.
				Log.w(BitmapLoader.class.getName(), "Unable to load icon: " + ioe);
			}
		}

		return(result);
	}

	/**
	 * Same two-pass downsampling as loadFromUri, reading a file from the app's private files
	 * directory through openFileInput.
	 */
	public Bitmap loadFromFile(Context context, String fileName, int targetWidth)
	{
		Bitmap result = null;

		if(fileName != null)
		{
			try
			{
				FileInputStream iStr;
				BitmapFactory.Options bmOptions;

				bmOptions = new BitmapFactory.Options();
				bmOptions.inJustDecodeBounds = true;

				iStr = context.openFileInput(fileName);

				if(iStr != null)
				{
					BitmapFactory.decodeStream(iStr, null, bmOptions);
					iStr.close();

					if(bmOptions.outHeight > 0 && bmOptions.outWidth > 0)
					{
						int wImg = bmOptions.outWidth, hImg = bmOptions.outHeight;
						int wDest, scale = 1;

						// Set width of recreated image.
						if(targetWidth == 0)
						{
							WindowManager wMgr = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
							Point size = new Point();
							
							wMgr.getDefaultDisplay().getSize(size);

							wDest = size.x;
						}
						else
							wDest = targetWidth;

						// Portrait images: shrink the target width by the aspect ratio.
						if(wImg <= hImg)
							wDest = (int)((float)wImg / hImg * wDest);

						// Halve the sample size until the width fits.
						while((wImg / 2) > wDest)
						{
							wImg /= 2;
							hImg /= 2;
							scale *= 2;
						}

						bmOptions.inDither = false;
						bmOptions.inJustDecodeBounds = false;
						bmOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
						bmOptions.inSampleSize = scale;
						bmOptions.inScaled = false;

						iStr = context.openFileInput(fileName);
						result = BitmapFactory.decodeStream(iStr, null, bmOptions);
						iStr.close();
					}
					else
						Log.w(BitmapLoader.class.getName(), context.getString(StringIds.connector_fileDownloadError, "No bitmap dimensions"));
				}
				else
					Log.w(BitmapLoader.class.getName(), context.getString(StringIds.connector_fileDownloadError, "No input stream"));
			}
			catch(IOException ioe)
			{
				// A missing file throws FileNotFoundException, an IOException, and is logged here
				// with a null result.
				Log.w(BitmapLoader.class.getName(), "Unable to load icon: " + ioe);
			}
		}

		return(result);
	}

	/**
	 * Decode two raw resource images and show the first one. Bitmaps from
	 * earlier calls that are no longer shown get recycled.
	 * 
	 * @param context        Context for the resources.
	 * @param resIdFirst     Resource ID of the first bitmap.
	 * @param resIdSecond    Resource ID of the other bitmap.
	 * @param imgView        ImageView instance for display.
	 */
	public void showResources(Context context, int resIdFirst, int resIdSecond, ImageView imgView)
	{
		// Moves the previous view off firstBitmap before that bitmap is recycled below.
		if(this.imageView != null)
		{
			this.imageView.setImageBitmap(this.secondBitmap);
		}

		if(this.firstBitmap != null)
			this.firstBitmap.recycle();

		// Recycles the second bitmap from two calls ago; the view no longer shows it after the
		// previous call's switch.
		if(this.oldBitmap != null)
			this.oldBitmap.recycle();

		this.firstBitmap = BitmapFactory.decodeStream(
				context.getResources().openRawResource(resIdFirst));

		this.oldBitmap = this.secondBitmap;

		this.secondBitmap = BitmapFactory.decodeStream(
				context.getResources().openRawResource(resIdSecond));

		this.imageView = imgView;
		this.imageView.setImageBitmap(this.firstBitmap);
	}
}
