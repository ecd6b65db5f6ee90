package app.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.Volley;

/**
 * An image request that is sent as soon as it is created, on one queue kept for the application.
 */
public class ImageRequest extends com.android.volley.toolbox.ImageRequest {
    private static RequestQueue requestQueue;

    /**
     * Creates the request and sends it. The arguments after the context are Volley's.
     */
    public ImageRequest(Context context, String url, Response.Listener<Bitmap> listener,
                        int maxWidth, int maxHeight, ImageView.ScaleType scaleType,
                        Bitmap.Config decodeConfig, Response.ErrorListener errorListener) {
        super(url, listener, maxWidth, maxHeight, scaleType, decodeConfig, errorListener);
        getRequestQueue(context).add(this);
    }

    private static synchronized RequestQueue getRequestQueue(Context context) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }

        return requestQueue;
    }
}
