package org.ta.easy.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import es.dmoral.toasty.Toasty;

import org.ta.easy.R;
import org.ta.easy.utils.CheckNetwork;

/**
 * Shown by Loader while the device has no network. Answers RESULT_OK with
 * "InternetControlActivityCancel": false to go on once the network is back, true to close the app.
 */
public class NetControl extends BaseActivity {

    public static final String BUNDLE_CANCEL = "InternetControlActivityCancel";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(R.id.retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (new CheckNetwork(NetControl.this).isOnline()) {
                    close(false);
                } else {
                    Toasty.warning(getBaseContext(), R.string.no_internet_connection).show();
                }
            }
        });
        findViewById(R.id.exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close(true);
            }
        });
    }

    @Override
    public void onBackPressed() {
        close(true);
    }

    private void close(boolean cancel) {
        setResult(RESULT_OK, new Intent().putExtra(BUNDLE_CANCEL, cancel));
        finish();
    }

    @Override
    public int setResourceLayout() {
        return R.layout.activity_net_control;
    }

    @Override
    public boolean setDisplayHomeAsUpEnabled() {
        return false;
    }
}
