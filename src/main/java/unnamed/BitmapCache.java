/*
 * Declares a URL-keyed bitmap cache that reports its size and capacity.
 */
package unnamed;

import android.graphics.Bitmap;

public interface BitmapCache{
    public Bitmap getBitmap(String url);
    public void putBitmap(String url,Bitmap bitmap); 
    public int size();
    
    public int getCapacity();
}
