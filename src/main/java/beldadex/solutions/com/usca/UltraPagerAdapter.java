/*
 * Supplies a ViewPager with one page per bitmap in Configurations.photosArray. The page count is
 * that list's size. Each page inflates the photo cell layout, puts the bitmap for its position
 * into the cell's image view and is added to the container. The page view itself serves as the key
 * object, so adding, removing and matching a page all deal with the same LinearLayout.
 */
package beldadex.solutions.com.usca;

import android.annotation.SuppressLint;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

// ULTRA-PAGER ADAPTER CLASS.
class UltraPagerAdapter extends PagerAdapter {

    UltraPagerAdapter(boolean circle) {
    }

    @Override
    public int getCount() {
        return Configurations.photosArray.size();
    }

    @SuppressLint("SetTextI18n")
    @NonNull
    @Override
    public Object instantiateItem(@NonNull final ViewGroup container, final int position) {
        final LinearLayout photoLayout = (LinearLayout) LayoutInflater.from(container.getContext()).inflate(R.layout.cell_photo, null);
        ImageView imageView = photoLayout.findViewById(R.id.cphImage);

        // Only positions 0 to 4 set a bitmap, each taken from its own index; any later position
        // still adds the cell, with its image left as inflated.
        switch (position) {
            case 0:
                imageView.setImageBitmap(Configurations.photosArray.get(position));
                break;
            case 1:
                imageView.setImageBitmap(Configurations.photosArray.get(position));
                break;
            case 2:
                imageView.setImageBitmap(Configurations.photosArray.get(position));
                break;
            case 3:
                imageView.setImageBitmap(Configurations.photosArray.get(position));
                break;
            case 4:
                imageView.setImageBitmap(Configurations.photosArray.get(position));
                break;
        }
        container.addView(photoLayout);
        return photoLayout;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object view) {
        container.removeView((LinearLayout) view);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // Identity comparison works because instantiateItem returns the added layout itself as the
        // key object.
        return view == object;
    }

}
