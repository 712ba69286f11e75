/*
 * Decodes images from a content Uri or a file path into Bitmaps, optionally downsampled toward a
 * target size. The sampled path opens a FlushedInputStream and reads it once with
 * inJustDecodeBounds to learn the dimensions. It then resets the stream, picks a factor with
 * calculateInSampleSize and decodes again; FlushedInputStream makes that reset possible by
 * reopening its source. The decode helpers catch failures and return null rather than throw.
 */
package com.belvivik.ui.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.support.annotation.NonNull;

import com.belvivik.util.ResourceUtil;
import com.belvivik.util.Utils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageUtils {
    private static Logger logger = LoggerFactory.getLogger(ImageUtils.class);
    /**
     * Full-size decode: any exception while opening or decoding is logged and yields null, and the
     * stream is handed to tryClose on every path.
     */
    public static Bitmap decodeBitmap(@NonNull Context context, @NonNull Uri uri){
        Bitmap bitmap = null;
        InputStream stream = null;
        try{
            stream = openInputStream(context, uri);
            bitmap = BitmapFactory.decodeStream(stream);
        }catch(Exception e){
            //skip
            logger.warn("Failed to decode.", e);
        }finally{
            ResourceUtil.tryClose(stream);
        }
        return bitmap;
    }

    /**
     * The stream must support reset after being read through, as FlushedInputStream does; if reset
     * throws, the stream is closed here and null is returned.
     */
    public static Bitmap decodeSampledBitmap(InputStream stream, int reqWidth, int reqHeight){
        Bitmap bitmap = null;
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Only fills outWidth and outHeight, but it consumes the stream, which is why the reset
        // below must happen before the real decode.
        BitmapFactory.decodeStream(stream, null, options);
        try{
            stream.reset();
        }catch (Exception e){
            logger.warn("Stream cannot be reset. Skip.", e);
            ResourceUtil.tryClose(stream);
            return bitmap;
        }
        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // If we're running on Honeycomb or newer, make the bitmap mutable
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            addInBitmapOptions(options);
        }
        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        // A stream that cannot be decoded gives null; the stream stays open for the caller to
        // close.
        bitmap = BitmapFactory.decodeStream(stream, null, options);
        return bitmap;
    }

    /**
     * A FileNotFoundException from the resolver triggers a second attempt: below API 19 the Uri is
     * resolved to a path and opened as a file, otherwise a read-only descriptor is wrapped so that
     * closing the stream closes it. If that also throws, the first exception is rethrown.
     */
    public static InputStream openInputStream(@NonNull Context context, @NonNull Uri uri) throws FileNotFoundException{
        InputStream stream;
        try {
            stream = context.getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException e) {
            try {
                if (Build.VERSION.SDK_INT < 19) {
                    //Older than KitKat.
                    String path = Utils.getRealPathFromURI(context, uri);
                    stream = new FileInputStream(path);
                } else {
                    ParcelFileDescriptor fd = context.getContentResolver().openFileDescriptor(uri, "r");
                    stream = new ParcelFileDescriptor.AutoCloseInputStream(fd);
                }
            } catch (Exception e1) {
                //still failed, throw the first exception.
                throw e;
            }
        }
        return stream;
    }

    /**
     * Exceptions are swallowed without logging, so a null result gives no cause;
     * decodeSampledBitmapFromFile behaves the same.
     */
    public static Bitmap decodeSampledBitmapFromUri(@NonNull Context context, @NonNull Uri uri, int reqWidth, int reqHeight){
        Bitmap bitmap = null;
        InputStream stream = null;
        try{
            stream = new FlushedInputStream(context, uri);
            bitmap =  decodeSampledBitmap(stream, reqWidth, reqHeight);
        }catch(Exception e){
        }finally{
            ResourceUtil.tryClose(stream);
        }
        return bitmap;
    }
    public static Bitmap decodeSampledBitmapFromFile(@NonNull String filename, int reqWidth, int reqHeight){
        Bitmap bitmap = null;
        InputStream stream = null;
        try{
            stream = new FlushedInputStream(filename);
            bitmap =  decodeSampledBitmap(stream, reqWidth, reqHeight);
        }catch(Exception e){
        }finally{
            ResourceUtil.tryClose(stream);
        }
        return bitmap;
    }
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void addInBitmapOptions(BitmapFactory.Options options) {
        options.inMutable = true;
    }

    /**
     * Example: a 3000x3000 image requested at 1000x400 gives round(7.5)=8 and round(3.0)=3, so it
     * starts at 3. The cap is 800000, and 9000000/9=1000000 exceeds it while 9000000/16=562500
     * does not, so 4 is returned. Images within the request on both sides keep 1, and the result
     * need not be a power of two.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        int inSampleSize = 1;
        final int height = options.outHeight;
        final int width = options.outWidth;
        if (height > reqHeight || width > reqWidth) {
            // Start from the smaller of the rounded height and width ratios, then increase
            // until the pixel count is at most twice the requested pixel count.
            final int halfHeight = Math.round(((float)height)/reqHeight);
            final int halfWidth = Math.round(((float)width)/reqWidth);

            inSampleSize = halfHeight < halfWidth ? halfHeight : halfWidth;
            final float totalPixels = width * height;
            final float totalReqPixelsCap = reqWidth * reqHeight * 2;

            while ((totalPixels / (inSampleSize * inSampleSize)) > totalReqPixelsCap) {
                inSampleSize++;
            }
        }
        return inSampleSize;
    }


    /**
     * Input stream that reopens its source when the underlying stream does not support reset.
     */
    static class FlushedInputStream extends FilterInputStream {
        private Context context;
        private Uri uri;
        private String path;
        public FlushedInputStream(@NonNull String path) throws FileNotFoundException {
            super(new FileInputStream(path));
            this.path = path;
        }

        public FlushedInputStream(@NonNull Context context, @NonNull Uri uri) throws FileNotFoundException{
            super(openInputStream(context, uri));
            this.context = context;
            this.uri = uri;
        }

        @Override
        public synchronized void reset() throws IOException {
            try{
                in.reset();
            }catch (IOException e){
                //try again.
                com.belvivik.util.ResourceUtil.tryClose(in);
                if(path != null)
                    in =  new FileInputStream(path);
                else if(context != null && uri!= null){
                    in = openInputStream(context, uri);
                }else
                    throw e;
            }
        }

        @Override
        public long skip(long n) throws IOException{
            long totalBytesSkipped = 0L;
            while (totalBytesSkipped < n) {
                long bytesSkipped = in.skip(n - totalBytesSkipped);
                if (bytesSkipped == 0L) {
                    int bite = read();
                    if (bite < 0) {
                        break;  // we reached EOF
                    } else {
                        bytesSkipped = 1; // we read one byte
                    }
                }
                totalBytesSkipped += bytesSkipped;
            }
            return totalBytesSkipped;
        }

    }

}
