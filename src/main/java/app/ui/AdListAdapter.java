package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gappshot.ads.R;

import app.cache.AdCache;
import app.net.ImageRequest;
import app.storage.BitmapDiskCache;
import app.util.AdConfig;
import app.util.ColorCompat;
import objects.AdObject;

/**
 * Adapter that displays the ads.
 */
public class AdListAdapter extends ArrayAdapter<AdObject> {

    /**
     * Declare a view holder that holds the view of the ad to prevent
     * the findViewById() method from being called many times.
     */
    private static class AdViewHolder {
        ImageView icon;
        TextView nameView;
        TextView descriptionView;
        LinearLayout background;
    }

    private LayoutInflater inflater;
    private int layoutResource;

    /**
     * The layout id is passed to the superclass, but getView() inflates it itself through the
     * inflater taken from the context.
     */
    public AdListAdapter(Context context, int layoutResource) {
        super(context, layoutResource);
        this.layoutResource = layoutResource;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AdObject adObject = getItem(position);
        AdViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(layoutResource, parent, false);

            // Create view holders. Initiate
            holder = new AdViewHolder();
            holder.icon = convertView.findViewById(R.id.ivAdIcon);
            holder.nameView = convertView.findViewById(R.id.tvAdName);
            holder.descriptionView = convertView.findViewById(R.id.tvAdDescription);
            holder.background = convertView.findViewById(R.id.llBackgroundAdapter);

            // Attach the view holders to the tag.
            convertView.setTag(holder);
        } else {
            holder = (AdViewHolder) convertView.getTag();
        }

        // A null item leaves the recycled row's previous icon and texts in place.
        if (adObject != null) {
            // The memory cache is keyed by the relative icon path, the same key loadIcon() stores
            // under.
            Bitmap bitmap = AdCache.getBitmapHashMap().get(adObject.getIcon());
            // The icon view is tagged with the path it shows, so a late response for the row's
            // previous ad is not shown.
            holder.icon.setTag(adObject.getIcon());

            if (bitmap == null) {
                holder.icon.setImageDrawable(null);
                loadIcon(holder.icon, adObject.getIcon());
            } else {
                holder.icon.setImageBitmap(bitmap);
            }

            holder.nameView.setText(adObject.getName());
            holder.descriptionView.setText(adObject.getDescription());
        }

        // We apply the theme
        if (AdCache.theme != null && AdCache.theme.equals("0")) {
            // Only theme "0" changes the colors. For any other value, including null, the row
            // keeps the colors it already has.
            holder.nameView.setTextColor(ColorCompat.getColor(getContext(), R.color.gap_white_1001));
            holder.descriptionView.setTextColor(ColorCompat.getColor(getContext(), R.color.gap_white_1001));
            holder.background.setBackgroundColor(ColorCompat.getColor(getContext(), R.color.gap_black_1001));
        }

        return convertView;
    }

    /**
     * The request URL is the AdConfig base plus the icon path. A loaded bitmap is shown if the
     * view is still tagged with this path, then written to disk and to the memory map under the
     * icon path, so later binds of the same ad skip the request.
     */
    private void loadIcon(final ImageView imageView, final String iconUrl) {
        String imageUrl = AdConfig.getUrlAdQuality(getContext()) + iconUrl;

        new ImageRequest(getContext(), imageUrl,
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap bitmap) {
                        if (iconUrl.equals(imageView.getTag())) {
                            imageView.setImageBitmap(bitmap);
                        }
                        new BitmapDiskCache(getContext()).putBitmap(iconUrl, bitmap);
                        AdCache.getBitmapHashMap().put(iconUrl, bitmap);
                    }
                }, 0, 0, ImageView.ScaleType.CENTER_INSIDE, Bitmap.Config.RGB_565, new Response.ErrorListener() {
            // Failures are ignored. The view stays empty, and the next bind tries again because
            // the map still has no entry.
            @Override
            public void onErrorResponse(VolleyError error) {
                //do nothing
            }
        });
    }
}
