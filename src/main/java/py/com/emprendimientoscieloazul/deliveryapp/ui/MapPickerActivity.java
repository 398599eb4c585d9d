/*
 * Loads an inline HTML map page into a WebView with JavaScript enabled and registers the activity
 * as the page's "Android" bridge. Each tap on the map moves a single marker and passes its
 * coordinates back through the bridge. When the button is pressed, the last point is
 * reverse-geocoded on a worker thread. The result is returned to the caller, and the activity
 * finishes on the UI thread.
 */
package py.com.emprendimientoscieloazul.deliveryapp.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import py.com.emprendimientoscieloazul.deliveryapp.R;

/**
 * Shows a map page in a WebView; the page reports the tapped point through the "Android"
 * JavaScript interface, and btnUseLocation returns its address as "extra_address".
 */
public class MapPickerActivity extends AppCompatActivity {

    /**
     * The caller reads the chosen address from the result intent under this key.
     */
    public static final String EXTRA_ADDRESS = "extra_address";

    /**
     * String.format fills the single %s with the maps key, and %% becomes a literal percent sign
     * so the heights stay at 100%. Each click clears the previous marker, so only the latest point
     * is shown and reported.
     */
    private static final String MAP_PAGE = "<!DOCTYPE html><html><head>"
            + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
            + "<style>html,body,#map{height:100%%;margin:0}</style></head><body><div id=\"map\"></div><script>"
            + "var marker;function initMap(){var map=new google.maps.Map(document.getElementById('map'),"
            + "{center:{lat:-25.2637,lng:-57.5759},zoom:13});map.addListener('click',function(e){"
            + "if(marker)marker.setMap(null);marker=new google.maps.Marker({position:e.latLng,map:map});"
            + "Android.onPointPicked(e.latLng.lat(),e.latLng.lng());});}</script>"
            + "<script async src=\"https://maps.googleapis.com/maps/api/js?key=%s&callback=initMap\"></script>"
            + "</body></html>";

    /**
     * A single thread runs lookups one at a time, and onDestroy shuts it down.
     */
    private final ExecutorService geocodeExecutor = Executors.newSingleThreadExecutor();

    /**
     * These are volatile because the bridge method is called on a WebView background thread, while
     * useLocation reads them on the main thread. Both stay null until the first tap.
     */
    private volatile Double pickedLat;
    private volatile Double pickedLng;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_picker);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setSubtitle("Elegí la dirección");
        }

        WebView webMap = findViewById(R.id.webMap);
        webMap.getSettings().setJavaScriptEnabled(true);
        // Only methods marked @JavascriptInterface on this activity can be called from the page.
        webMap.addJavascriptInterface(this, "Android");
        // The page is loaded with that base URL as its origin instead of an opaque data URL.
        webMap.loadDataWithBaseURL("https://maps.googleapis.com/",
                String.format(MAP_PAGE, getString(R.string.google_maps_key)), "text/html", "UTF-8", null);

        Button btnUseLocation = findViewById(R.id.btnUseLocation);
        btnUseLocation.setOnClickListener(v -> useLocation());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A lookup still running finishes first; the thread then ends.
        geocodeExecutor.shutdown();
    }

    /**
     * Called by the map page with the tapped point.
     */
    @JavascriptInterface
    public void onPointPicked(double lat, double lng) {
        pickedLat = lat;
        pickedLng = lng;
    }

    private void useLocation() {
        // The fields are copied into locals, so the lookup uses fixed values even if the user taps
        // again.
        Double lat = pickedLat;
        Double lng = pickedLng;
        if (lat == null || lng == null) {
            Toast.makeText(this, "Tocá el mapa para elegir un punto", Toast.LENGTH_SHORT).show();
            return;
        }
        // The Geocoder may go to the network, so it runs off the main thread.
        geocodeExecutor.execute(() -> {
            // This text is the fallback. Locale.US keeps a dot as the decimal separator, so lat
            // 1.5 and lng 2.25 give "1.500000, 2.250000".
            String address = String.format(Locale.US, "%.6f, %.6f", lat, lng);
            try {
                // At most one match is asked for, and only its first address line is used.
                List<Address> found = new Geocoder(this, Locale.getDefault()).getFromLocation(lat, lng, 1);
                if (found != null && !found.isEmpty() && found.get(0).getAddressLine(0) != null) {
                    address = found.get(0).getAddressLine(0);
                }
            } catch (Exception ignored) {
                // Without a geocoder result the coordinates are returned.
            }
            String result = address;
            // The result is set and the activity finished back on the UI thread.
            runOnUiThread(() -> {
                setResult(RESULT_OK, new Intent().putExtra(EXTRA_ADDRESS, result));
                finish();
            });
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
