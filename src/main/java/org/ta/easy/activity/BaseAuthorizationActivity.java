package org.ta.easy.activity;

import android.content.Intent;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import org.ta.easy.R;
import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.Order;
import org.ta.easy.instances.Requirements;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.instances.TaxiServiceInfo;
import org.ta.easy.instances.TaxiServiceSettings;
import org.ta.easy.instances.TaxiServiceTariffs;
import org.ta.easy.queries.api.Authorization;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.utils.auth.FaceBookAuth;
import org.ta.easy.utils.auth.GoogleAuth;
import org.ta.easy.utils.auth.InstagramAuth;
import org.ta.easy.utils.auth.OnSocialAuthListener;
import org.ta.easy.utils.auth.Social;
import org.ta.easy.utils.base.BaseHelper;

/**
 * Base of the sign-in screens: logs the customer in to the current service and opens the screen
 * the login reply asks for, and starts the social sign-ins.
 */
public abstract class BaseAuthorizationActivity extends BaseActivity {

    private Social mSocial;

    /** Called after a successful login, before the next screen opens. */
    public abstract void baseAuthorized();

    /** Called when there is no customer to log in with. */
    public abstract void baseRegistrationLoad();

    public void Authorization() {
        String instanceId = getPreferences().getString("messages", null);
        new Authorization(instanceId, new Authorization.OnAuthorizeTaskListener() {
            @Override
            public void onSuccess(Order orderPending, boolean hasActiveOrder) {
                saveTaxiServicesConfigToPreferences(TaxiService.getInstance());
                baseAuthorized();
                if (!hasActiveOrder) {
                    openActivity(new Intent(getBaseContext(), MapAddressPickUp.class));
                } else {
                    openActivity(new Intent(getBaseContext(), MapPendingOrder.class)
                            .putExtra("THIS_IS_WHOLE_ORDER", orderPending));
                }
            }

            @Override
            public void onProfileEmpty(Requirements requirements, Customer customer) {
                saveTaxiServicesConfigToPreferences(TaxiService.getInstance());
                openActivity(new Intent(getBaseContext(), ProfileEdit.class)
                        .putExtra("USER_PROFILE_FIELDS", requirements)
                        .putExtra("USER_PROFILE_DATA", customer));
            }

            @Override
            public void onServiceTariffs(TaxiServiceTariffs serviceTariffs) {
                TaxiService.getInstance().setTariffsList(serviceTariffs);
                new BaseHelper(getApplicationContext()).addSettings(serviceTariffs.getContentValues());
            }

            @Override
            public void onTopOrders(List<AddressPush> fromPlaces, List<AddressPush> toPlaces) {
                TaxiService.getInstance().setTopOrders(fromPlaces);
                TaxiService.getInstance().setTopOrdersTo(toPlaces);
            }

            @Override
            public void onServiceSettings(LatLng position, TaxiServiceSettings serviceSettings, double distanceUnit, String currency, boolean useCashlessPayment) {
                if (position != null) TaxiService.getInstance().setLatLng(position);
                TaxiService.getInstance().setCurrency(currency);
                TaxiService.getInstance().setCashless(useCashlessPayment);
                TaxiService.getInstance().setMeasure((distanceUnit > 0.5 && distanceUnit < 1.01) ? R.string.measure_km : R.string.measure_mile);
                TaxiService.getInstance().setSettings(serviceSettings, BaseAuthorizationActivity.this);
            }

            @Override
            public void onServiceInfo(TaxiServiceInfo serviceInfo) {
                new BaseHelper(getApplicationContext()).addSettings(serviceInfo.getContentValues());
            }

            @Override
            public void onUnPaid(Order order) {
                openActivity(new Intent(getBaseContext(), PaymentActivity.class)
                        .putExtra(PaymentActivity.BUNDLE_KEY_ORDER, order));
            }

            @Override
            public void onUnRated(int id) {
                openActivity(new Intent(getBaseContext(), EvaluateActivity.class)
                        .putExtra(EvaluateActivity.BUNDLE_KEY_EVALUATE, id));
            }

            @Override
            public void onError(ServerFails serverFails) {
                serverFails.getWhichOne(getBaseContext());
            }

            @Override
            public void onNotAuthorized(String phone, String code) {
                baseRegistrationLoad();
            }

            @Override
            public void onComplete() {
            }
        });
    }

    private void openActivity(Intent intent) {
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    private void saveTaxiServicesConfigToPreferences(TaxiService service) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putBoolean("infoShow", false);
        editor.putInt("id", service.getId());
        editor.putString("protocol", service.getProtocol());
        editor.putString("ip", service.getIp());
        editor.putString("phoneFormat", service.getPhoneFormat());
        editor.putString("info_user", service.getForm().getStr());
        editor.apply();
    }

    public void getGoogleSignIn() {
        GoogleAuth googleAuth = new GoogleAuth(this, getSocialListener());
        mSocial = googleAuth;
        googleAuth.getSignIn(this);
    }

    public void getFaceBookSignIn() {
        FaceBookAuth faceBookAuth = new FaceBookAuth(this, getSocialListener());
        mSocial = faceBookAuth;
        faceBookAuth.getSignIn(this);
    }

    public void getInstagramSignIn() {
        InstagramAuth instagramAuth = new InstagramAuth(this, getSocialListener());
        mSocial = instagramAuth;
        instagramAuth.getSignIn(this);
    }

    private OnSocialAuthListener getSocialListener() {
        return this instanceof OnSocialAuthListener ? (OnSocialAuthListener) this : null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mSocial != null) {
            mSocial.onActivityResult(requestCode, resultCode, data);
        }
    }
}
