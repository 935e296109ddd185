/*
 * Shows and saves the customer's profile form. onCreate wires the photo picker and the save
 * button, applies field requirements from the extras or from an empty default, then either fills
 * the form from a passed Customer (sign-in mode) or asks the server for the profile. doSave checks
 * the visible required fields through getField and sends all four values. On success it copies
 * them into the Customer singleton, stores them locally, uploads a newly picked photo, and then
 * either logs in or closes. Only onActivityResult sets mPhotoChanged, so a photo is uploaded only
 * after a pick loaded without error.
 */
package org.ta.easy.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;
import org.ta.easy.R;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.Requirements;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.queries.api.PersonalInfo;
import org.ta.easy.queries.api.PhotoUpload;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.utils.AvatarLoader;
import org.ta.easy.utils.base.BaseHelper;

/**
 * The customer's profile form: the name fields and e-mail the service's requirements show, and the
 * photo. Opened by the sign-in ("USER_PROFILE_DATA" Customer, "USER_PROFILE_FIELDS"
 * Requirements) it logs in after saving; opened without them it loads the profile (get_user_info)
 * and closes after saving (set_user_info).
 */
public class ProfileEdit extends BaseAuthorizationActivity {

    public static final String BUNDLE_PROFILE_DATA = "USER_PROFILE_DATA";
    public static final String BUNDLE_PROFILE_FIELDS = "USER_PROFILE_FIELDS";
    /**
     * Request code that onActivityResult matches to recognise the result of the image picker
     * started from the photo view.
     */
    private static final int REQUEST_PHOTO = 461;

    private EditText mFirstName, mLastName, mMiddleName, mEmail;
    /**
     * Built from an empty JSON object so mRequirements is never null before the extras or the
     * server supply real requirements.
     */
    private Requirements mRequirements = new Requirements(new JSONObject());
    private AvatarLoader mAvatarLoader;
    /**
     * Becomes true only after a picked image has loaded into the avatar; doSave uploads the photo
     * only when this is set.
     */
    private boolean mPhotoChanged = false;
    /**
     * True when a Customer came in the extras; after a successful save it chooses Authorization()
     * over finish().
     */
    private boolean mSignIn = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFirstName = findViewById(R.id.first_name);
        mLastName = findViewById(R.id.last_name);
        mMiddleName = findViewById(R.id.middle_name);
        mEmail = findViewById(R.id.email);
        ImageView photo = findViewById(R.id.profile_image);
        mAvatarLoader = new AvatarLoader(this, photo);
        photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_PHOTO);
            }
        });
        findViewById(R.id.btnAction).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSave();
            }
        });

        Bundle extras = getIntent().getExtras();
        // Requirements are applied before the form is filled, so field visibility is set even if
        // the profile load later fails.
        if (extras != null && extras.containsKey(BUNDLE_PROFILE_FIELDS)) {
            setRequirements(extras.getParcelable(BUNDLE_PROFILE_FIELDS));
        } else {
            // The default object is passed through setRequirements anyway, so the four fields
            // still get their visibility from it.
            setRequirements(mRequirements);
        }
        if (extras != null && extras.containsKey(BUNDLE_PROFILE_DATA)) {
            mSignIn = true;
            fillProfile(extras.getParcelable(BUNDLE_PROFILE_DATA));
        } else {
            // No customer was passed, so the profile is fetched using the singleton's phone and
            // code; mSignIn stays false and a save closes the screen.
            loadProfile();
        }
    }

    private void loadProfile() {
        new PersonalInfo(new PersonalInfo.Profile(TaxiService.getInstance(), Customer.getInstance().getPhone(),
                Customer.getInstance().getCode()), new PersonalInfo.OnRequestPersonalInfoListener() {
            @Override
            public void onSuccess(Customer customer) {
                fillProfile(customer);
            }

            @Override
            public void onError(ServerFails failsApi) {
                // The failure is handed to ServerFails with a context; the form keeps whatever it
                // already shows.
                failsApi.getWhichOne(getBaseContext());
            }

            @Override
            public void onOldApi() {
                // Older server API: the form falls back to the values already held in the Customer
                // singleton.
                fillProfile(Customer.getInstance());
            }

            @Override
            public void onRequired(Requirements requirements) {
                // Replacing mRequirements here also changes which fields doSave treats as
                // required.
                setRequirements(requirements);
            }
        });
    }

    /**
     * The visibility values from Requirements are applied as they are; getField ignores the
     * required flag of a field that is not VISIBLE.
     */
    private void setRequirements(Requirements requirements) {
        mRequirements = requirements;
        mFirstName.setVisibility(requirements.isFirstNameVisible());
        mLastName.setVisibility(requirements.isLastNameVisible());
        mMiddleName.setVisibility(requirements.isMiddleNameVisible());
        mEmail.setVisibility(requirements.isEmailVisible());
    }

    private void fillProfile(Customer customer) {
        // Each field is set to "" when the customer reports it empty, so text typed earlier is
        // always overwritten.
        mFirstName.setText(customer.isNameEmpty() ? "" : customer.getName());
        mLastName.setText(customer.isLastNameEmpty() ? "" : customer.getLastName());
        mMiddleName.setText(customer.isMiddleNameEmpty() ? "" : customer.getMiddleName());
        mEmail.setText(customer.isEmailEmpty() ? "" : customer.getEmail());
        if (!customer.isAvatarEmpty()) {
            // The stored avatar path is turned into a full URL by the current TaxiService before
            // it is loaded.
            mAvatarLoader.getAvatar(Uri.parse(TaxiService.getInstance().getUrlString(customer.getAvatar())));
        }
    }

    /** The text of the field, or null when it is shown, required and empty (its error is then set). */
    private String getField(EditText field, boolean required) {
        String text = field.getText().toString().trim();
        // A hidden required field never blocks saving; its trimmed text, possibly empty, is still
        // returned and sent.
        if (required && field.getVisibility() == View.VISIBLE && text.isEmpty()) {
            field.setError(getString(R.string.profile_field_required));
            return null;
        }
        return text;
    }

    private void doSave() {
        // All four fields are read before the null check, so every missing required field gets its
        // error at once rather than only the first.
        final String name = getField(mFirstName, mRequirements.isFirstNameRequired());
        final String lastName = getField(mLastName, mRequirements.isLastNameRequired());
        final String middleName = getField(mMiddleName, mRequirements.isMiddleNameRequired());
        final String email = getField(mEmail, mRequirements.isEmailRequired());
        if (name == null || lastName == null || middleName == null || email == null) {
            return;
        }
        // Disabled so the form cannot be sent twice; only onError enables it again, and after a
        // success it stays disabled while the screen changes.
        findViewById(R.id.btnAction).setEnabled(false);
        new PersonalInfo(new PersonalInfo.Profile(TaxiService.getInstance(), Customer.getInstance().getPhone(),
                Customer.getInstance().getCode(), name, middleName, lastName, email), new PersonalInfo.OnUpdatePersonalInfoListener() {
            @Override
            public void onSuccess() {
                // The singleton is updated only after the server has confirmed the change.
                Customer.getInstance().setName(name);
                Customer.getInstance().setLastName(lastName);
                Customer.getInstance().setMiddleName(middleName);
                Customer.getInstance().setEmail(email);
                // The updated customer is also saved locally under the current service's id.
                new BaseHelper(getApplicationContext()).updateUserProfile(TaxiService.getInstance().getId(), Customer.getInstance());
                // A photo is uploaded only if a new one was picked and the loader has a file path
                // for it.
                if (mPhotoChanged && mAvatarLoader.getPath() != null) {
                    new PhotoUpload(new Options(TaxiService.getInstance(), Customer.getInstance()), new File(mAvatarLoader.getPath()));
                }
                if (mSignIn) {
                    Authorization();
                } else {
                    finish();
                }
            }

            @Override
            public void onError(ServerFails failsApi) {
                findViewById(R.id.btnAction).setEnabled(true);
                failsApi.getWhichOne(getBaseContext());
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a result without a URI is ignored, and mPhotoChanged keeps its
        // previous value.
        if (requestCode == REQUEST_PHOTO && resultCode == RESULT_OK && data != null && data.getData() != null) {
            try {
                mAvatarLoader.setAvatar(data);
                mPhotoChanged = true;
            } catch (IOException e) {
                // On a read failure mPhotoChanged is left as it was, so an earlier successful pick
                // can still be uploaded.
                Toasty.error(getBaseContext(), R.string.profile_photo_error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public int setResourceLayout() {
        return R.layout.activity_profile_edit;
    }

    @Override
    public boolean setDisplayHomeAsUpEnabled() {
        return true;
    }

    @Override
    public void baseAuthorized() {
    }

    @Override
    public void baseRegistrationLoad() {
    }
}
