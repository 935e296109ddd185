/*
 * Prompts the user to turn on location before the map is used. Ignore opens the pick-up map
 * directly. Accept opens the system location settings for a result, and onActivityResult moves on
 * only if GPS is enabled by then.
 */
package org.ta.easy.activity;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import androidx.annotation.Nullable;

import org.ta.easy.R;

public class GPSControl extends BaseActivity {

    /**
     * Request code that ties the settings launch to its check in onActivityResult.
     */
    public static final int REQUEST_CODE_OK = 333;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(R.id.ignore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainWindow();
            }
        });
        findViewById(R.id.accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(intent, REQUEST_CODE_OK);
            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The settings screen always returns RESULT_CANCELED, so only the GPS provider decides:
        // enabled now moves on to the map, otherwise this screen stays.
        if (requestCode == REQUEST_CODE_OK) {

            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                mainWindow();
                finish();
            }
        }
    }

    private void mainWindow() {
        Intent i = new Intent(this, MapAddressPickUp.class);
        // Clearing the task makes the map the only screen, so Back cannot return to this prompt.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
    }

    @Override
    public boolean setDisplayHomeAsUpEnabled() {
        return false;
    }

    @Override
    public int setResourceLayout() {
        return R.layout.activity_gpscontroll;
    }
}
