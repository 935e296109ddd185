/*
 * Turns drawable resources, vector drawables, bitmaps and image files into scaled map marker
 * descriptors or downsampled bitmaps, and writes bitmaps to a file in app storage. Resource and
 * vector renders go through the LRU memory cache inherited from BitmapUtilCache. On a miss, the
 * getBitmap helpers allocate and store a bitmap at the drawable's intrinsic size; on a hit, they
 * draw into the bitmap the cache already holds. The marker methods scale that bitmap into a new
 * one and wrap it with BitmapDescriptorFactory, so the cached bitmap keeps its original size. The
 * static methods use no cache: decodeFile samples a file down by powers of two, and saveImageFile
 * and zipFile write PNG output to one fixed file.
 */
package org.ta.easy.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.os.Build;
import android.util.Log;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * The cached paths key entries by String.valueOf of the drawable resource id, so the raw decode
 * and the vector renders for one id share a single cache slot. A tinted render has its own slot
 * per tint colour.
 */
@SuppressWarnings({"unused", "ResultOfMethodCallIgnored"})
public final class BitmapUtil extends BitmapUtilCache
{
    /**
     * Loads the drawable resource once into the memory cache
     * and returns it as a scaled marker.
     *
     * @param context to access resources
     * @param resourceId drawable for marker
     * @param markerScale scale factor for the marker
     */
    public BitmapDescriptor bitmapSizeByScale(Context context, @DrawableRes int resourceId, float markerScale)
    {
        String markerId = String.valueOf(resourceId);

        Bitmap image = getBitmapFromMemCache(markerId);
        if(image == null)
        {
            Bitmap imageOrg = BitmapFactory.decodeResource(context.getResources(), resourceId);
            // Only the mutable ARGB_8888 copy is cached, so later calls for this id skip decoding
            // until the LRU cache evicts the entry.
            image = imageOrg.copy(Bitmap.Config.ARGB_8888, true);
            addBitmapToMemoryCache(markerId, image);
        }

        // Filtering is off, so pixels are sampled nearest-neighbour. For example, a 48×64 image at
        // markerScale 1.5 becomes 72×96. A scale that rounds a side to 0 makes createScaledBitmap
        // throw.
        Bitmap resizedBitmap = Bitmap.createScaledBitmap(image, Math.round(image.getWidth() * markerScale),
                Math.round(image.getHeight() * markerScale), false);
        return BitmapDescriptorFactory.fromBitmap(resizedBitmap);
    }

    // Scales the caller's bitmap with filtering through getResizedBitmap, and caches nothing.
    public BitmapDescriptor bitmapSizeByScale(Bitmap bitmap, float markerScale)
    {
        return BitmapDescriptorFactory.fromBitmap(getResizedBitmap(
                bitmap, Math.round(bitmap.getWidth() * markerScale),
                Math.round(bitmap.getHeight() * markerScale)));
    }

    private Bitmap getResizedBitmap(Bitmap bitmap, int newWidth, int newHeight)
    {
        // The source is drawn through a scale matrix anchored at the top-left corner, with
        // bilinear filtering from FILTER_BITMAP_FLAG. Because the target sizes were rounded first,
        // the two factors can differ: a 33×20 bitmap at scale 0.5 gives 17×10, so scaleX is 17/33
        // ≈ 0.515 while scaleY is 0.5.
        Bitmap output = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);

        float scaleX = (float) newWidth / (float) bitmap.getWidth();
        float scaleY = (float) newHeight / (float) bitmap.getHeight();

        Matrix matrix = new Matrix();
        matrix.setScale(scaleX, scaleY, 0, 0);

        Canvas canvas = new Canvas(output);
        canvas.setMatrix(matrix);
        canvas.drawBitmap(bitmap, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));

        return output;
    }

    private Bitmap adjustOpacity(Bitmap bitmap, int opacity)
    {
        // A mutable bitmap is changed in place, so the caller's own bitmap loses opacity too.
        Bitmap mutableBitmap = bitmap.isMutable()
                ? bitmap
                : bitmap.copy(Bitmap.Config.ARGB_8888, true);

        Canvas canvas = new Canvas(mutableBitmap);
        // The colour takes its alpha from the low 8 bits of opacity and has zero RGB. DST_IN
        // multiplies each pixel's alpha by that alpha/255. For example, 128 roughly halves alpha,
        // and 300 wraps to 44.
        int colour = (opacity & 0xFF) << 24;
        canvas.drawColor(colour, PorterDuff.Mode.DST_IN);
        return mutableBitmap;
    }

    public BitmapDescriptor bitmapSizeByScale(Context context, @DrawableRes int resourceId,
                                              @ColorRes int tintColorId, float markerScale)
    {
        Drawable marker = context.getResources().getDrawable(resourceId);
        // SRC_IN swaps every drawn colour for the tint but keeps the drawable's alpha, so the
        // marker becomes a one-colour silhouette of its shape.
        marker.setColorFilter(context.getResources().getColor(tintColorId), PorterDuff.Mode.SRC_IN);
        // The rendered bitmap is keyed by resource id and tint colour and is redrawn in place on
        // each call, so it never paints over the untinted image of that id.
        Bitmap image = getBitmap(marker, resourceId + "/" + tintColorId);

        // Zoom marker image
        Bitmap resizedBitmap = Bitmap.createScaledBitmap(
                image, Math.round(image.getWidth() * markerScale),
                Math.round(image.getHeight() * markerScale), false);

        return BitmapDescriptorFactory.fromBitmap(resizedBitmap);
    }

    @TargetApi(21)
    private Bitmap getBitmap(VectorDrawable vectorDrawable, String cacheKey)
    {
        Bitmap image = getBitmapFromMemCache(cacheKey);
        if(image == null)
        {
            // Each caller of one key gets the same bitmap instance. A drawable without an
            // intrinsic size reports -1, which makes createBitmap throw.
            image = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(),
                    vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            addBitmapToMemoryCache(cacheKey, image);
        }

        Canvas canvas = new Canvas(image);
        // Bounds must cover the whole bitmap before draw, otherwise the drawable renders at its
        // previous bounds, which are empty by default.
        vectorDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        vectorDrawable.draw(canvas);
        return image;
    }

    @TargetApi(21)
    private Bitmap getBitmap(VectorDrawableCompat vectorDrawable, String cacheKey)
    {
        // Same lookup, allocate and draw sequence as the VectorDrawable overload, for the
        // support-library vector class.
        Bitmap image = getBitmapFromMemCache(cacheKey);
        if(image == null)
        {
            image = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(),
                    vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            addBitmapToMemoryCache(cacheKey, image);
        }

        Canvas canvas = new Canvas(image);
        vectorDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        vectorDrawable.draw(canvas);
        return image;
    }

    // The tinted marker method uses this overload, with the tint already set as the drawable's
    // colour filter.
    private Bitmap getBitmap(Drawable vectorDrawable, String cacheKey)
    {
        Bitmap image = getBitmapFromMemCache(cacheKey);
        if(image == null)
        {
            image = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(),
                    vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            addBitmapToMemoryCache(cacheKey, image);
        }

        Canvas canvas = new Canvas(image);
        vectorDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        vectorDrawable.draw(canvas);
        return image;
    }

    public Bitmap getBitmap(Context context, @DrawableRes int resource)
    {
        Drawable drawable = ContextCompat.getDrawable(context, resource);

        // Before API 21 the drawable is wrapped and mutated, so its state is not shared with other
        // users of the same resource.
        if (Build.VERSION.SDK_INT < 21 && drawable != null)
            drawable = DrawableCompat.wrap(drawable).mutate();

        // A bitmap drawable hands back its own bitmap, uncached. Vector types are rendered into
        // the cache under the id. A null drawable, or any other type, reaches the exception.
        if (drawable instanceof BitmapDrawable)
            return ((BitmapDrawable) drawable).getBitmap();
        else if (drawable instanceof VectorDrawableCompat)
            return getBitmap(((VectorDrawableCompat) drawable), String.valueOf(resource));
        else if (drawable instanceof VectorDrawable)
            return getBitmap((VectorDrawable) drawable, String.valueOf(resource));
        else
            throw new IllegalArgumentException("Unsupported drawable type");
    }

    // Renders a fresh bitmap on every call, with no cache and no scaling. It takes a colour value,
    // not a colour resource.
    public static BitmapDescriptor vectorToBitmap(Context context, @DrawableRes int id, @ColorInt int color)
    {
        Drawable vectorDrawable = ResourcesCompat.getDrawable(context.getResources(), id, null);
        Bitmap bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(),
                vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        vectorDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        DrawableCompat.setTint(vectorDrawable, color);
        vectorDrawable.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    public static Bitmap decodeFile(File f)
    {
        return decodeFile(f, 70);
    }

    public static Bitmap decodeFile(File f, int LIMIT)
    {
        try
        {
            BitmapFactory.Options o = new BitmapFactory.Options();
            // The first pass fills only outWidth and outHeight and allocates no pixels.
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(new FileInputStream(f), null, o);
            int scale = 1;
            // For 1000×800 with LIMIT 70, the halved sizes 500×400, 250×200 and 125×100 pass and
            // 62×50 fails, so scale is 8 and the result is about 125×100. A non-image leaves
            // outWidth at -1, so scale stays 1.
            while((o.outWidth / scale / 2) >= LIMIT && (o.outHeight / scale / 2) >= LIMIT)
                scale *= 2;
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            // Reopens the file and decodes it with that power-of-two sample size.
            o2.inSampleSize = scale;
            return BitmapFactory.decodeStream(new FileInputStream(f), null, o2);
        }
        catch(FileNotFoundException ignored){}
        // A missing file returns null instead of throwing.
        return null;
    }

    public static String saveImageFile(Context context, Bitmap out)
    {
        // Every call writes the same file, which zipFile also writes, so each write replaces the
        // previous image.
        File file = new File(context.getFilesDir(), "taxiadmin");
        try
        {
            //delete previous image file
            file.delete();
            //create or update
            file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file);
            // PNG is lossless, so the quality value does not change the output.
            out.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        // The path is returned even when writing failed.
        return file.getAbsolutePath();
    }

    @Deprecated
    @SuppressWarnings("SameParameterValue")
    public static String zipFile(Context context, String sourcePath)
    {
        // Downsamples by powers of two while both sides stay at least 200 pixels.
        Bitmap bitmap = decodeFile(new File(sourcePath), 200);
        File destinationFile = new File(context.getFilesDir(), "taxiadmin");
        try
        {
            FileOutputStream out = new FileOutputStream(destinationFile);
            // The size shrinks only through the downsampled decode, since PNG ignores quality. The
            // bitmap is recycled afterwards and cannot be reused.
            bitmap.compress(Bitmap.CompressFormat.PNG, 50, out);
            out.flush();
            out.close(); bitmap.recycle();
        }
        catch (Exception e)
        {
            // A null decode fails at compress and is logged here along with write errors. The path
            // is still returned.
            Log.e("AvatarFile", "Failed to save/resize image due to: " + e.toString());
        }
        return destinationFile.getAbsolutePath();
    }

}
