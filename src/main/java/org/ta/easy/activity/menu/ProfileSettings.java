package org.ta.easy.activity.menu;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import java.io.File;

import org.ta.easy.R;
import org.ta.easy.activity.BaseActivity;
import org.ta.easy.activity.ProfileEdit;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.TaxiServiceInfo;
import org.ta.easy.utils.SpannableUrl;
import org.ta.easy.view.CustomViewHelper;

/**
 * The settings entry of the side menu (and of the drawer header): the customer's picture, name and
 * phone, the way to the profile form, the privacy policy the customer agreed to (its dialog lets
 * the consent be withdrawn) and the deletion of the customer's data.
 */
public class ProfileSettings extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final TaxiServiceInfo info = getCurrentInfo();

        findViewById(R.id.profile_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ProfileSettings.this, ProfileEdit.class));
            }
        });

        AppCompatTextView privacy = findViewById(R.id.privacy);
        if (info != null && info.isPrivacyAvailable()) {
            // The policy link opens the policy dialog, whose "denied" button withdraws the consent.
            new SpannableUrl(new SpannableUrl.OnLinkClickListener() {
                @Override
                public void onClick(URLSpan span) {
                    new CustomViewHelper(ProfileSettings.this)
                            .showOurPrivacy(ProfileSettings.this, span.getURL(), getPreferences().edit());
                }
            }).setTextUrlLink(privacy, getString(R.string.agree_with_privacy_policy, info.getPrivacyPolicy()));
        } else privacy.setVisibility(View.GONE);

        findViewById(R.id.delete_data).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new CustomViewHelper(ProfileSettings.this).showMessageBeforeDelete(ProfileSettings.this);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Read again on every show, so changes made in the profile form appear on return.
        Customer customer = Customer.getInstance();
        ((TextView) findViewById(R.id.header_name)).setText(customer.getName());
        ((TextView) findViewById(R.id.header_number_phone)).setText(customer.getPhone());
        ImageView image = findViewById(R.id.profile_image);
        File imgFile = new File(getFilesDir(), "taxiadmin");
        image.setImageURI(null);
        if (imgFile.exists()) image.setImageURI(Uri.parse(imgFile.toString()));
        else image.setImageResource(R.drawable.ic_user);
    }

    @Override
    public boolean setDisplayHomeAsUpEnabled() {
        return true;
    }

    @Override
    public int setResourceLayout() {
        return R.layout.activity_profile_settings;
    }
}
