/*
 * Checks that an ad row from AdListAdapter shows the ad's name, description and dark theme colors,
 * and that it gets its icon from a local HTTP server bound to the ad server's configured host and
 * port. The @Before method serves one fixed PNG for every path and records each requested path.
 * The test polls the shared AdCache map and the main looper until the icon arrives, then checks
 * the memory cache, the disk file, the request count, and that a rebound row is not given another
 * ad's icon late.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.gappshot.ads.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.cache.AdCache;
import objects.AdObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * The README's ad example against an ad server stand-in at the URL that the library ships.
 */
@RunWith(RobolectricTestRunner.class)
public class AdListAdapterTest {
    /**
     * The server's handler thread writes this list and the test thread reads it, so each access
     * holds its lock.
     */
    private final List<String> requests = new ArrayList<>();
    private HttpServer server;

    @Before
    public void startAdServer() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The 6 by 4 image is what the cached bitmap's width of 6 is checked against.
        ImageIO.write(new BufferedImage(6, 4, BufferedImage.TYPE_INT_RGB), "png", png);

        URI url = URI.create(RuntimeEnvironment.getApplication().getString(R.string.gap_url_ad_quality));
        // Binding to the host and port from the library's own resource lets the adapter's request
        // URL reach this server unchanged.
        server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
        server.createContext("/", exchange -> {
            synchronized (requests) {
                requests.add(exchange.getRequestURI().getPath());
            }
            exchange.sendResponseHeaders(200, png.size());
            try (OutputStream body = exchange.getResponseBody()) {
                png.writeTo(body);
            }
        });
        server.start();
    }

    @After
    public void stopAdServer() {
        // A delay of 0 closes the socket at once, so the next run can bind the same port.
        server.stop(0);
    }

    @Test
    public void rowShowsTheAdWithItsFetchedIconInTheDarkTheme() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // AdCache.theme is static and is set before the adapter builds any row.
        AdCache.theme = "0";
        AdListAdapter adapter = new AdListAdapter(context, R.layout.gap_ad_list_item);
        adapter.add(new AdObject("icons/notes.png", "Notes", "Write things down"));
        ListView listView = new ListView(context);
        listView.setAdapter(adapter);

        View row = adapter.getView(0, null, listView);
        assertEquals("Notes", ((TextView) row.findViewById(R.id.tvAdName)).getText().toString());
        assertEquals("Write things down", ((TextView) row.findViewById(R.id.tvAdDescription)).getText().toString());
        // In theme "0" the name is opaque white and the row background opaque black.
        assertEquals(0xFFFFFFFF, ((TextView) row.findViewById(R.id.tvAdName)).getCurrentTextColor());
        assertEquals(0xFF000000, ((ColorDrawable) row.findViewById(R.id.llBackgroundAdapter).getBackground()).getColor());

        // Up to 500 rounds of 10 ms; idling the main looper delivers the response there, after
        // which the bitmap is kept under its relative path.
        for (int i = 0; i < 500 && !AdCache.getBitmapHashMap().containsKey("icons/notes.png"); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Bitmap icon = AdCache.getBitmapHashMap().get("icons/notes.png");
        assertEquals(6, icon.getWidth());
        assertSame(icon, ((BitmapDrawable) ((ImageView) row.findViewById(R.id.ivAdIcon)).getDrawable()).getBitmap());
        // The file name is the key with each '/' turned into '_', as BitmapDiskCache.putBitmap
        // builds it.
        assertTrue(new File(context.getCacheDir(), "icons_notes.png").isFile());

        // The second bind finds the icon in memory
        adapter.getView(0, null, listView);
        // Gives a second request time to reach the server; a single recorded path means the rebind
        // was served from memory.
        Thread.sleep(100);
        synchronized (requests) {
            assertEquals(1, requests.size());
            assertEquals("/icons/notes.png", requests.get(0));
        }

        // The row turns to another ad while that icon loads, and back: no icon is left or set late
        adapter.add(new AdObject("icons/maps.png", "Maps", "Find the way"));
        adapter.getView(1, row, listView);
        assertNull(((ImageView) row.findViewById(R.id.ivAdIcon)).getDrawable());
        adapter.getView(0, row, listView);
        for (int i = 0; i < 500 && !AdCache.getBitmapHashMap().containsKey("icons/maps.png"); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The Maps response came after the row went back to Notes, and the row still holds the
        // Notes bitmap.
        assertSame(icon, ((BitmapDrawable) ((ImageView) row.findViewById(R.id.ivAdIcon)).getDrawable()).getBitmap());
    }
}
