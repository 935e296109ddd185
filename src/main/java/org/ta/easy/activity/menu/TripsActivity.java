package org.ta.easy.activity.menu;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.maps.SupportMapFragment;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;

import org.ta.easy.R;
import org.ta.easy.activity.BaseActivity;
import org.ta.easy.activity.OrderActivity;
import org.ta.easy.instances.History;
import org.ta.easy.map.GoogleMapsHistory;
import org.ta.easy.utils.Animate;
import org.ta.easy.view.RideInfoInstanceView;

/**
 * One past trip: its ride summary, its route on a map and a button that orders the same route
 * again. Started by TripsListActivity2 with "history_item" (History) and "history_item_exception"
 * (true when the track was too long and was dropped).
 */
public class TripsActivity extends BaseActivity {

    private Animate mAnimate;
    private ImageView mExpanded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final History history = getIntent().getParcelableExtra("history_item");
        if (history == null) {
            finish();
            return;
        }
        if (getIntent().getBooleanExtra("history_item_exception", false))
            Toasty.info(getBaseContext(), R.string.track_too_long, Toast.LENGTH_SHORT).show();

        new RideInfoInstanceView(this).updateInfo(history);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        new GoogleMapsHistory(this, mapFragment, history.getTrack(), getCurrentSettings());

        // A tap on a photo zooms it out of its thumbnail; a tap on the zoomed photo or Back puts it
        // back.
        mAnimate = new Animate(this);
        mExpanded = findViewById(R.id.expanded_image);
        View.OnClickListener zoom = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mExpanded.setImageDrawable(((ImageView) v).getDrawable());
                mAnimate.zoomImage(findViewById(R.id.trip_container), v, mExpanded);
            }
        };
        findViewById(R.id.photo_driver).setOnClickListener(zoom);
        findViewById(R.id.photo_car).setOnClickListener(zoom);

        findViewById(R.id.btnAction).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent inOrderActivity = new Intent(getBaseContext(), OrderActivity.class);
                inOrderActivity.putParcelableArrayListExtra(TripsListActivity2.BUNDLE_TRIPS_LIST,
                        new ArrayList<>(history.getRoads()));
                inOrderActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(inOrderActivity);
            }
        });
    }

    @Override
    public void onBackPressed() {
        if (mExpanded != null && mExpanded.getVisibility() == View.VISIBLE) mAnimate.isAnimate(mExpanded);
        else super.onBackPressed();
    }

    @Override
    public boolean setDisplayHomeAsUpEnabled() {
        return true;
    }

    @Override
    public int setResourceLayout() {
        return R.layout.activity_trips;
    }
}
