package org.ta.easy.activity.menu;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The trips entry of the side menu. It shows no screen of its own: it opens the trips list with
 * its orders and drivers tabs (TripsListActivity2) and closes.
 */
public class SwitchTripsLists extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, TripsListActivity2.class));
        finish();
    }
}
