package org.ta.easy.activity;

import android.Manifest;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import org.ta.easy.PermissionApplication;
import org.ta.easy.R;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.instances.TaxiServiceInfo;
import org.ta.easy.instances.TaxiServiceSettings;
import org.ta.easy.utils.base.BaseHelper;

/**
 * Base of every screen: sets the layout the subclass names, makes its toolbar the action bar,
 * keeps the runtime-permission request of the screen and gives the "settingService" preferences.
 */
public abstract class BaseActivity extends AppCompatActivity {

    public static final String[] PERMISSION_PHONE_CALL = new String[]{Manifest.permission.CALL_PHONE};

    protected String TAG = getClass().getSimpleName();

    private Toolbar mToolbar;
    private PermissionApplication mPermission;

    public abstract int setResourceLayout();

    public abstract boolean setDisplayHomeAsUpEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(setResourceLayout());
        mToolbar = findViewById(R.id.toolbar);
        if (mToolbar != null) {
            setSupportActionBar(mToolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(setDisplayHomeAsUpEnabled());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // the screen a notification opens (instances.Message reads it)
        getPreferences().edit().putString("activity", getClass().getName()).apply();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public Toolbar getToolbar() {
        return mToolbar;
    }

    public SharedPreferences getPreferences() {
        return getSharedPreferences("settingService", MODE_PRIVATE);
    }

    public int getCurrentIdTaxi() {
        return TaxiService.getInstance().getId();
    }

    /** Settings of the current service, as the last login gave them. */
    public TaxiServiceSettings getCurrentSettings() {
        return TaxiService.getInstance().getSettings();
    }

    /** Info of the current service, as the last login stored it (null before the first). */
    public TaxiServiceInfo getCurrentInfo() {
        return new BaseHelper(getApplicationContext()).getInfo();
    }

    public PermissionApplication getQueryPermission(String[] permissions) {
        mPermission = new PermissionApplication(permissions);
        return mPermission;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (mPermission != null) {
            mPermission.getRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
