package com.solvalio.viewer.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.solvalio.android.pdf.PDFPermissions;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.viewer.QPDFViewerView;
import com.solvalio.viewer.toolbar.ViewerHost;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class ViewerUtils {
	
	/**
	 * Swatch size in dp: longSize is the width and shortSize the height.
	 */
	public static int shortSize = 45;
	public static int longSize = 50;
	
    private static long lastToastTime = 0;
    private static Throwable lastError = null;
    public static boolean knownDevice;
    
    /**
     * Read once when the class loads; setStorageDir replaces it for all later calls.
     */
    private static File storageDir = Environment.getExternalStorageDirectory();

    public static Integer one = new Integer(1);
    
    static {
    	String device = Build.DEVICE;
		// Device names are compared without regard to case.
		if ((!ViewerUtils.isBlank(device) && device.equalsIgnoreCase("GT-N7000")) || device.toLowerCase().equalsIgnoreCase("SGH-I717")) {
			knownDevice = true;
		} else {
			knownDevice = false;
		}
	}

	/**
     * Shows a long toast message.
     * 
     * @param activity is the activity to show the message on.
     * @param message is the message to show.
     */
    public static void showLongToast(final Activity activity, final String message) {
    	// Toasts are posted to the UI thread, so these methods can be called from worker threads.
    	activity.runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
			}
		});
    }
    
    /**
     * Shows a short toast message.
     * 
     * @param activity is the activity to show the message on.
     * @param message is the message to show.
     */
    public static void showShortToast(final Activity activity, final String message) {
    	activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
			}
    		
		});
    }
    
    /**
     * Warns the user that the document does not allow annotation modification.
     * 
     * @param activity is the activity to show the message on.
     */
    public static void warnNoAnnotationModification(Activity activity) {
    	String msg = com.solvalio.android.c.Messages.get("noannotationmodification");
		showShortToast(activity, msg);
    }
    
    /**
     * Warns the user that the document does not allow form field modification.
     * 
     * @param activity is the activity to show the message on.
     */
    public static void warnNoFieldModification(Activity activity) {
    	String msg = com.solvalio.android.c.Messages.get("nofieldmodification");
		showShortToast(activity, msg);
    }
    
    /**
     * Returns whether the current document can be modified by the user.
     * 
     * @param document is the current document being viewed.
     * @return true if the document allows annotation modification, false otherwise.
     */
    public static boolean canModifyAnnotations(PDFDocument document) {
    	if (document != null) {
    		PDFPermissions perms = document.getPermissions();
    		if (perms != null) {
    			//the user password was entered and that user is not
    			//allowed to modify annotations
    			if (!perms.ownerPasswordEntered() && !perms.isModifyAnnotsAllowed()) {
    				return false;
    			}
    		}
    	}
    	
    	return true;
    }
    
    /**
     * Returns whether the current document can be modified by the user.
     * 
     * @param document is the current document being viewed.
     * @return true if the document allows form field modification, false otherwise.
     */
    public static boolean canFillForms(PDFDocument document) {
    	if (document != null) {
    		PDFPermissions perms = document.getPermissions();
    		if (perms != null) {
    			//the user password was entered and that user is not
    			//allowed access to fill form fields
    			if (!perms.ownerPasswordEntered() && !perms.isFillFormFieldsAllowed()) {
    				return false;
    			}
    		}
    	}
    	
    	return true;
    }

    /**
     * Shows an error toast message.
     * 
     * @param activity is the activity to show the message on.
     * @param error is the error to show the message of.
     */
    public static void showErrorToast(final Activity activity, final Throwable error) {
    	// lastError and lastToastTime are only read and written inside this runnable, which always
    	// runs on the UI thread.
    	activity.runOnUiThread(new Runnable() {

			public void run() {
				Log.e("error", Log.getStackTraceString(error));
		    	long currTime = System.currentTimeMillis();
		    	
		    	//don't show the same error twice within the same second
		    	if (lastError == null || lastError.toString().equals(error.toString()) == false ||
		    			currTime - 1000 > lastToastTime) {
		    		Toast errToast;
		    		//fall back to toString() if the error has a blank message
		    		if (!ViewerUtils.isBlank(error.getMessage())) {
		    			errToast = Toast.makeText(activity, error.getMessage(), 
		        				Toast.LENGTH_SHORT);
		    		} else {
		    			errToast = Toast.makeText(activity, error.toString(), 
		        				Toast.LENGTH_SHORT);
		    		}
		    		
		    		errToast.setGravity(Gravity.CENTER, 0, 0);
		    		errToast.show();
		    	}
		    	
		    	lastError = error;
		    	lastToastTime = currTime;
			}
    		
    	});
    }
    
    /**
     * Returns whether the application is currently
     * being run on a tablet. This is calculated to
     * be true if the device has an xlarge layout or
     * the longer side of the screen is at least 700dp.
     * 
     * @param activity is the activity calling this method.
     * @return true if the app is running on a tablet, false otherwise.
     */
    public static boolean isTabletLayout(Activity activity) {

        boolean returnValue = hasXLargeLayout(activity.getResources());

        if (!returnValue) {
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

			int bigSize = Math.max(metrics.heightPixels, metrics.widthPixels);
			// The longer side in dp. For example, 1280 px at density 2.0 is 640 dp, which is not a
			// tablet.
			int bigSizeDp = (int) ((bigSize) / activity.getResources().getDisplayMetrics().density);

			returnValue = bigSizeDp >= 700;
        }

        return returnValue;
    }
    
    /**
     * Returns whether the resources passed have xlarge layout.
     * @param resources is the resources to check
     * @return true if the device has xlarge layout size
     */
    public static boolean hasXLargeLayout(Resources resources) {
        // isLayoutSizeAtLeast only exists from Honeycomb on, so older devices always report false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Configuration configuration = resources.getConfiguration();
            try {
                return configuration.isLayoutSizeAtLeast(Configuration.SCREENLAYOUT_SIZE_XLARGE);
            } catch (Exception e) {
                return false;
            }
        } else {
            return false;
        }
    }
    
    /**
     * Converts a dp (device independent pixel) to a pixel measurement,
     * because pixel measurements vary between devices, depending on screen
     * size and density. A dp will thus appear to be the same size regardless
     * of the screen being used.
     * 
     * @param dp is the device independent pixel measurement to convert
     * @param context is the context to use for resources
     * @return a pixel measurement corresponding to dp units
     */
    public static int dpToPx(int dp, Context context) {
    	// Rounded to the nearest pixel. For example, 3 dp at density 1.5 is 4.5, which becomes 5
    	// px.
    	return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
    			dp, context.getResources().getDisplayMetrics()));
    }
    
	/**
	 * Converts a size in millimeters to pixels.
	 */
	public static float dimensionPt(int size, Context context) {
		// The unit is millimeters, whatever the method name says.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, size, context.getResources().getDisplayMetrics());
	}
    
    /**
     * Returns the path to the sdcard on the device. You should call this
     * method instead of calling Environment.getExternalStorageDirectory()
     * directly so that the default storage path can be changed.
     * 
     * @return the path to the sdcard on the device
     */
    public static File getStorageDir() {
    	return storageDir;
    }
    
    /**
     * This method allows you to set your own storage directory
     * instead of using the default one. The default one uses
     * Environment.getExternalStorageDirectory().
     * 
     * @param cacheDir is the new storage directory to use
     */
    public static void setStorageDir(File cacheDir) {
    	storageDir = cacheDir;
    }
    
    /**
     * Returns whether the device is one of the specially handled devices
     * (GT-N7000 or SGH-I717).
     * 
     * @return true if the device is one of the known devices
     */
    public static boolean isKnownDevice() {
    	return knownDevice;
    }
    
    /**
     * Checks whether the object passed in is null or its string form
     * is blank (made up of only whitespace characters). This also trims
     * the string surrounding whitespace before checking if it's empty.
     * 
     * @param s is the object to check to see if it's blank
     * @return true if the string is blank
     */
	public static boolean isBlank(Object s) {
    	if (s == null) {
    		return true;
    	}
    	
    	// A string made only of spaces, such as "  ", counts as blank.
    	return s.toString().trim().length() == 0;
    }
    
    /**
     * Returns the entry of sizeList closest to two thirds of the
     * given dp size converted to pixels.
     */
    public static int closestSize(Context context, int size, int[] sizeList) {
    	// For example, 45 dp at density 2.0 is 90 px, which gives a target of 60. On a tie the
    	// earlier entry wins. sizeList must not be empty.
    	int desiredSize = (int) (dpToPx(size, context) * 0.6666667f);
    	
    	int bestFit = sizeList[0];
    	float bestDiff = desiredSize - sizeList[0];
    	for (int i = 1; i < sizeList.length; i++) {
    		float diff = desiredSize - sizeList[i];
    		if (Math.abs(diff) < Math.abs(bestDiff)) {
    			bestFit = sizeList[i];
    			bestDiff = desiredSize - sizeList[i];
    		}
    	}
    	
    	return bestFit;
    }
    
    /**
     * Converts Java's toString to a null safe one (eg.
     * returns null for a null object instead of the 
     * literal string 'null').
     * 
     * @param o is the object to call toString() on.
     * @return the results of o.toString() if o is not null, null otherwise.
     */
    public static String safeToString(Object o) {
    	if (o != null) {
    		return o.toString();
    	} else {
    		return null;
    	}
    }
    
    /**
     * Computes the next available ID to be passed to view.setID(int id).
     * This value does not conflict with any existing IDs found by
     * findViewById on the root view.
     * 
     * @param rootView is the highest level view in the hierarchy.
     * @param startID is the initial ID value to try before incrementing.
     * @return a value that can be set on a view without conflicting with any 
     * other IDs in the view hierarchy rooted at rootView.
     */
    public static int nextFreeViewId(View rootView, int startID) {
    	int id = startID;
    	// Counts upward from startID. findViewById searches the root itself and all of its
    	// descendants.
    	while (rootView.findViewById(id) != null) {
    		id++;
    	}
    	
    	return id;
    }
    
    /**
     * Returns the smaller of the width and height of the window's display.
     */
    public static int getSmallestScreenDimension(Window window) {
    	return Math.min(window.getWindowManager().getDefaultDisplay().getWidth(),
    			window.getWindowManager().getDefaultDisplay().getHeight());
    }
    
    /**
     * Cubic B-spline point built from control points point-2 through point+1, so point must be at
     * least 2 and point+1 a valid index.
     */
    static PointF splinePoint(int point, float t, Vector<PointF> points) {
    	float xPt = 0.0f;
    	float yPt = 0.0f;
    	for (int i = -2; i <= 1; i++) {
    		float weight = splineWeight(i, t);
    		xPt += weight * points.get(point + i).x;
    		yPt += splineWeight(i, t) * points.get(point + i).y;
    	}
    	
    	return new PointF(xPt, yPt);
    }
    
    // cubic B-spline basis weight for the control point at the given offset
    static float splineWeight(int position, float t) {
		// The four weights always sum to 1. At t=0 they are 1/6, 4/6, 1/6 and 0; at t=1 they are
		// 0, 1/6, 4/6 and 1/6, so the end of span i meets the start of span i+1.
		switch (position) {
		case -2: return (((-t + 3) * t -3) * t + 1) / 6;
		case -1: return ((3 * t - 6) * t * t + 4) / 6;
		case 0: return (((-3 * t + 3) * t + 3) * t + 1) / 6;
		case 1: return t * t * t / 6;
		default: return 0;
		}
	}

    
	/**
	 * Inside the rect this is the distance to the nearest edge; outside it is the distance to the
	 * nearest point on the rect. Both are non-negative, so the sign does not tell inside from
	 * outside.
	 */
	public static float distanceToRect(RectF r, PointF p) {
		if (r.contains(p.x, p.y)) {
			return Math.min(Math.min(Math.min(
					p.y - r.top, 
					p.x - r.left), 
					r.bottom - p.y), 
					r.right - p.x);
		}
		
		float x = p.x < r.left ? r.left: (p.x > r.right ? r.right : p.x);
		float y = p.y < r.top ? r.top: (p.y > r.bottom ? r.bottom : p.y);
		float dx = p.x - x;
		float dy = p.y - y;
		return (float) Math.sqrt(dx * dx + dy * dy);
	}
	
	public static float computeZoomFactor(QPDFViewerView viewer) {
		// 30 dp divided by 20 gives 1.5 at density 1.0 and 3.0 at density 2.0.
		float zoomFactor = ViewerUtils.dpToPx(30, viewer.getActivity()) / 20.0f; 

		if (viewer.getCurrentScale() > 1.0f) {
			// Above scale 1 the factor shrinks with the zoom, so 3.0 at scale 2 becomes 1.5.
			zoomFactor *= (1.0f / viewer.getCurrentScale());
		} else if (viewer.getCurrentScale() < 1.0f) {
			zoomFactor *= (viewer.getCurrentScale()) / 1.0f;
		}
		
		return zoomFactor;
	}
    
    public static PointF scaleUpPoint(PointF a, ViewerHost viewer) {
    	float scaling_factor = viewer.getScaleFactor();
    	return new PointF(a.x * scaling_factor, a.y * scaling_factor);
    }
    
    /**
     * Inverse of scaleUpPoint for the same scale factor.
     */
    public static PointF scaleDownPoint(PointF a, ViewerHost viewer) {
    	float scaling_factor = viewer.getScaleFactor();
    	return new PointF(a.x / scaling_factor, a.y / scaling_factor);
    }
    
    public static Bitmap loadImage(String imageName, int desiredDpi, Context context, Class contextObj) {
        //fall back to the 60dpi image if the requested size is missing
        InputStream imageStream = contextObj.getResourceAsStream("/images/" + imageName + desiredDpi + ".png");
        if (imageStream == null) {
        	imageStream = contextObj.getResourceAsStream("/images/" + imageName + "60.png");
        }
        
        if (imageStream == null) {
            return null;
        }
        
        return decodeAndClose(imageStream, null);
    }

    /**
     * Decodes the image and closes its stream; a null stream gives null.
     */
    public static Bitmap decodeAndClose(InputStream imageStream, BitmapFactory.Options opts) {
        try (InputStream stream = imageStream) {
            return BitmapFactory.decodeStream(stream, null, opts);
        } catch (IOException e) {
            return null;
        }
    }
    
    public static Bitmap loadDensityImage(String imageName, Context context, Class contextObj) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int displayDpi = metrics.densityDpi;
        
        
        String imageUrl = null;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inTargetDensity = displayDpi;
        
        int resizeDensity;
        // Low density uses the 30 image, anything below high uses the 40, and high or above uses
        // the 60. Because inDensity is the bucket's density and inTargetDensity the screen's, the
        // decoder rescales the bitmap; for example, the 60 image at 320 dpi is scaled by 320/240.
        if (displayDpi == DisplayMetrics.DENSITY_LOW) {
        	imageUrl = "/images/" + imageName + "30" + ".png";
        	resizeDensity = DisplayMetrics.DENSITY_LOW;
        } else if (displayDpi < DisplayMetrics.DENSITY_HIGH) {
        	imageUrl = "/images/" + imageName + "40" + ".png";
        	
        	resizeDensity = DisplayMetrics.DENSITY_MEDIUM;
        } else {
        	imageUrl = "/images/" + imageName + "60" + ".png";
        	resizeDensity = DisplayMetrics.DENSITY_HIGH;
        }

        opts.inDensity = resizeDensity;
        
        InputStream imageStream = contextObj.getResourceAsStream(imageUrl);
        
        return decodeAndClose(imageStream, opts);
    }
    
    public static Point getScreenSize(Context context) {
    	WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
    	Display display = windowManager.getDefaultDisplay();
    	
    	// Width and height in pixels.
    	return new Point(display.getWidth(), display.getHeight());
    }
    
    
    /**
     * The output is the first user point, the spline start at index 2, then 12 samples for each
     * span i = 2 to size-2, then the last user point. At least four points are needed; for
     * example, 5 points give 1+1+24+1 = 27 nodes.
     */
    public static Vector<PointF> smoothCurve(Vector<PointF> userPoints) {    	
    	Vector<PointF> nodePoints = new Vector<PointF>();
    	nodePoints.add(userPoints.get(0));
    	nodePoints.add(splinePoint(2, 0.0f, userPoints));
    	
    	for (int i = 2; i < userPoints.size() - 1; i++) {
    		int sc = 12;
    		for (int j = 1; j <= sc; j++) {
    			float t = (float)j / sc;
    			nodePoints.add(splinePoint(i, t, userPoints));
    		}
    	}
    	
    	nodePoints.add(userPoints.get(userPoints.size() - 1));
    	return nodePoints;
    }

	public static void scaleRect(RectF rect, float factor) {
		// Scales about the origin, not about the rect's center.
		rect.set(rect.left * factor, rect.top * factor, rect.right * factor, rect.bottom * factor);
	}

	/**
	 * Pre-operations make the matrix apply in reverse order: the inverse rotation over the rect's
	 * own size first, then the move to the rect's left and top, then removal of the page display
	 * offset, then the page rotation over the crop box, and the view scale last.
	 */
	public static void expandPageRect(RectF viewRect, PDFPage selectedPage, QPDFViewerView view, int numPixelsPad) {
		Matrix matrix = new android.graphics.Matrix();
		matrix.preScale(view.getCurrentScale(), view.getCurrentScale());
		matrix.preConcat(com.solvalio.android.pdf.e.PageRotation.of(selectedPage.getPageRotation(), selectedPage.getCropBox().width(), selectedPage.getCropBox().height()).matrix);
		
		matrix.preTranslate(-selectedPage.getDisplayX(), -selectedPage.getDisplayY());
		matrix.preTranslate(viewRect.left, viewRect.top);

		matrix.preConcat(com.solvalio.android.pdf.e.PageRotation.of(-selectedPage.getPageRotation(), viewRect.width(), viewRect.height()).matrix);
		// The rect is reset to the origin because its left and top are already part of the matrix.
		viewRect.set(0, 0, viewRect.width(), viewRect.height());
		matrix.mapRect(viewRect);

		float zoomScale = computeZoomFactor(view);
		float new_width = zoomScale * viewRect.width();
		float new_height = zoomScale * viewRect.height();
		// Left and top keep their mapped position; only the size is multiplied by the zoom factor,
		// then every side is padded by numPixelsPad.
		viewRect.set(viewRect.left - numPixelsPad, viewRect.top - numPixelsPad, viewRect.left + new_width + numPixelsPad,
				viewRect.top + new_height + numPixelsPad);
	}
	
	public static void pageToViewRect(RectF pageRect, PDFPage page, QPDFViewerView view) {
	
	
		// The display offset is removed before the page rotation, and the view scale is applied
		// after mapping.
		android.graphics.Matrix matrix = com.solvalio.android.pdf.e.PageRotation.of(page.getPageRotation(), page.getCropBox().width(), page.getCropBox().height()).matrix;
		matrix.preTranslate(-page.getDisplayX(),-page.getDisplayY());

		matrix.mapRect(pageRect);
		ViewerUtils.scaleRect(pageRect, view.getCurrentScale());

	}

	public static Rect toRect(RectF pageRect) {
		// The casts truncate toward zero. For example, 10.9 becomes 10 and -0.5 becomes 0.
		return new Rect((int)pageRect.left, (int)pageRect.top, (int)pageRect.right, (int)pageRect.bottom);
	}
}
