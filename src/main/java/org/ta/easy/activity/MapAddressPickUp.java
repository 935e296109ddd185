package org.ta.easy.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputEditText;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.util.List;

import org.ta.easy.PermissionApplication;
import org.ta.easy.R;
import org.ta.easy.activity.menu.ActivityPromo;
import org.ta.easy.activity.menu.ActivityTaxiServiceList;
import org.ta.easy.activity.menu.BonusActivity;
import org.ta.easy.activity.menu.Messages;
import org.ta.easy.activity.menu.PaymentCards;
import org.ta.easy.activity.menu.ProfileSettings;
import org.ta.easy.activity.menu.SwitchTripsLists;
import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.Message;
import org.ta.easy.instances.Order;
import org.ta.easy.instances.TaxiServiceInfo;
import org.ta.easy.instances.TaxiServiceSettings;
import org.ta.easy.map.iMap;
import org.ta.easy.utils.base.BaseHelper;
import org.ta.easy.view.CustomViewHelper;

public class MapAddressPickUp extends BaseMapActivity {
    /**
     * Fetched in onCreate and read only inside the GPS click listener, so it makes no difference
     * whether view setup ran before this field was assigned.
     */
    private iMap.Presenter presenterMaps;
    private ImageView gpsButton;
    /**
     * The point name is kept as text and the address as a hint; getConfirmation copies both, in
     * the same form, into its dialog.
     */
    private TextView placeMapTitlePoint, mapTitleAddress;
    private Button mAction;

    /**
     * Stays null when the layout has no drawer, which is why every toggle use below is guarded.
     */
    private ActionBarDrawerToggle mToggle;
    private DrawerLayout mDrawerLayout; //используется для боковой панели
    private NavigationView mNavigationView; //боковая панель навигации
    /**
     * Set to true by the first back press and reset 2000 ms later by a posted Runnable.
     */
    boolean doubleBackToExitPressedOnce = false;

    @Override
    protected int getActivityIndex() {
        return 0;
    }

    @Override
    public int setResourceLayout() {
        return R.layout.activity_main_map_pick;
    }

    @Override
    public boolean setDisplayHomeAsUpEnabled() {
        return true;
    }

    @Override
    protected int getActivityToolbarMenu() {
        // Picks menu_search when the bonus system is off and menu_bonus when it is on.
        return (!getCurrentSettings().isUseBonusSystem()) ? R.menu.menu_search : R.menu.menu_bonus;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenterMaps = getPresenterMaps();
    }

    @Override
    public void getInitializeView(Order order) {
        mapTitleAddress = findViewById(R.id.mapTitleAddress);
        placeMapTitlePoint = findViewById(R.id.PlaceMapTitlePoint);
        mAction = findViewById(R.id.btnAction);
        mAction.setText(R.string.pick_up);
        mAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both paths pass page 0 and isEdit false. When the extra options are visible, the
                // confirmation dialog collects the address details before getButtonAction is
                // reached.
                if (isExtraOptionsVisible()) getConfirmation(order, 0, false);
                else getButtonAction(order, 0, false);
            }
        });
        // The customer for the current taxi id supplies the name and phone shown in the drawer
        // header.
        int currentId = getCurrentIdTaxi();
        BaseHelper helper = new BaseHelper(getApplicationContext());
        Customer customer = helper.getCustomer(currentId);
        initNavigationView(customer);
        final TextView copyRight = findViewById(R.id.copyright);
        copyRight.setVisibility(getResources().getBoolean(R.bool.copyright_visible) ? View.VISIBLE : View.INVISIBLE);
        copyRight.setMovementMethod(LinkMovementMethod.getInstance());

        if (!getResources().getBoolean(R.bool.copyright_text_visible)) {
            copyRight.setText(Html.fromHtml(getString(R.string.copyright_title_company)));
        } else {
            final String copyright = String.format("%s: %s", getString(R.string.copyright_title), getString(R.string.copyright_title_company));
            copyRight.setText(Html.fromHtml(copyright));
        }

        gpsButton = findViewById(R.id.gpsButton);
        gpsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenterMaps.doDetectPosition();
            }
        });

        TaxiServiceInfo info = getCurrentInfo();
        // With no service name the whole helpful block is hidden, and the about and operator
        // entries are never set up.
        if (info.isNameEmpty()) {
            findViewById(R.id.helpful).setVisibility(View.INVISIBLE);
        } else {
            TextView company_name = findViewById(R.id.company_name);
            company_name.setText(info.getName());
            if (info.isAboutEmpty()) {
                findViewById(R.id.about).setVisibility(View.INVISIBLE);
            } else {
                findViewById(R.id.about).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mDrawerLayout.closeDrawers();

                        // The positive button has a null listener, so pressing it only dismisses
                        // the dialog.
                        AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext())
                                .setTitle(R.string.about)
                                .setView(info.getAboutView(v.getContext()))
                                .setCancelable(true)
                                .setPositiveButton(R.string.do_continue, null);
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                });
            }
            View operator = findViewById(R.id.operator);
            // The operator entry is hidden when there are no phones, but its click listener is
            // still attached.
            operator.setVisibility(info.isPhonesEmpty() ? View.INVISIBLE : View.VISIBLE);
            operator.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDrawerLayout.closeDrawers();
                    // The call starts only after the phone-call permission is granted; a denial
                    // does nothing.
                    getQueryPermission(PERMISSION_PHONE_CALL).getCheckPermission(MapAddressPickUp.this, new PermissionApplication.OnPermissionListener() {
                        @Override
                        public void onPermissionGranted() {
                            CustomViewHelper viewHelper = new CustomViewHelper(MapAddressPickUp.this);
                            viewHelper.getCallTo(info.getPhones());
                        }
                        @Override
                        public void onPermissionDenied(String[] permissions) {/*unused*/ }
                    });
                }
            });
        }
    }

    /**
     * Shows the privacy dialog while the policy exists and is not yet agreed. It shows the welcome
     * message unless "infoShow" is already true. Example: first start, key absent, so welcome is
     * shown and infoShow becomes true, and later starts skip it.
     */
    private void showCustomInformation() {
        SharedPreferences prefs = getPreferences();
        TaxiServiceSettings settings = getCurrentSettings();
        final TaxiServiceInfo serviceInfo = getCurrentInfo();
        if (serviceInfo != null) {
            if (serviceInfo.isPrivacyAvailable() && !settings.getPrivacyPolicyAgree()) {
                CustomViewHelper viewHelper = new CustomViewHelper(this);
                viewHelper.showOurPrivacy(this, serviceInfo.getPrivacyPolicy(), prefs.edit());
            }

            if (prefs.contains("infoShow")) {
                boolean infoShow = prefs.getBoolean("infoShow", false);
                if (!infoShow && serviceInfo.isWelcomeAvailable()) {
                    CustomViewHelper viewHelper = new CustomViewHelper(this);
                    viewHelper.showWelcomeMessage(serviceInfo);
                }
            } else {
                if (serviceInfo.isWelcomeAvailable()) {
                    CustomViewHelper viewHelper = new CustomViewHelper(this);
                    viewHelper.showWelcomeMessage(serviceInfo);
                }
            }
            // Written on every start, whether or not a welcome message was shown.
            prefs.edit().putBoolean("infoShow", true).apply();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs each time the screen becomes visible, so the privacy check repeats until
        // the policy is agreed.
        showCustomInformation();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the drawer and item listeners that initNavigationView attached.
        if (mDrawerLayout != null && mNavigationView != null) {
            mDrawerLayout.removeDrawerListener(mToggle);
            mNavigationView.setNavigationItemSelectedListener(null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle handles the home/drawer button first; any other item falls through to the
        // base class.
        if (mToggle != null) return mToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
        else return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the drawer indicator after state restore so the icon matches whether the drawer is
        // open.
        if (mToggle != null) mToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The toggle must see configuration changes to keep its indicator drawn correctly.
        if (mToggle != null) mToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Sets item visibility and the item listener first, then fills the header with name, phone and
     * a profile image that opens ProfileSettings. The toggle is created only when the drawer
     * layout exists.
     */
    private void initNavigationView(Customer customer) {
        mDrawerLayout = findViewById(R.id.drawerLayout);
        mNavigationView = findViewById(R.id.navigation);
        if (mNavigationView != null) {
            initMenu(mNavigationView);
            mNavigationView.setNavigationItemSelectedListener(getNavigationViewListener());
            View navHeader = mNavigationView.getHeaderView(0);
            File imgFile;
            final ImageView profileImage;
            if (navHeader != null) {
                TextView tvName = navHeader.findViewById(R.id.header_name);
                TextView tvNumberPhone = navHeader.findViewById(R.id.header_number_phone);
                tvName.setText(customer.getName());
                tvNumberPhone.setText(customer.getPhone());
                profileImage = navHeader.findViewById(R.id.profile_image);
                profileImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mDrawerLayout != null) mDrawerLayout.closeDrawer(GravityCompat.START);
                        openMenuActivityItem(ProfileSettings.class);
                    }
                });
            } else profileImage = null;

            if (mDrawerLayout != null) {
                // Profile picture file in the app's files directory, checked on each drawer open
                // so a newly saved picture shows without restarting the screen.
                imgFile = new File(getFilesDir(), "taxiadmin");
                mToggle = new ActionBarDrawerToggle(this, mDrawerLayout, getToolbar(), R.string.drawer_open, R.string.drawer_close) {
                    @Override
                    public void onDrawerStateChanged(int newState) {
                        super.onDrawerStateChanged(newState);
                    }

                    @Override
                    public void onDrawerClosed(View drawerView) {
                        // Asks for the options menu to be rebuilt once the drawer closes.
                        invalidateOptionsMenu();
                    }

                    @Override
                    public void onDrawerOpened(View drawerView) {
                        if (profileImage != null) {
                            if (imgFile.exists()) {
                                Log.i("PersonalInfo", "file exists =" + imgFile.getAbsolutePath());
                                // Falls back to the ic_user drawable below when the file is
                                // missing.
                                profileImage.setImageURI(Uri.parse(imgFile.toString()));
                            } else {
                                profileImage.setImageResource(R.drawable.ic_user);
                            }
                        }
                    }
                };
                mToggle.setDrawerIndicatorEnabled(true);
                mDrawerLayout.addDrawerListener(mToggle);
            }
        }
    }

    /**
     * Every item returns true, so the tapped item is shown as selected even for unknown ids, which
     * do nothing.
     */
    private NavigationView.OnNavigationItemSelectedListener getNavigationViewListener() {
        return new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.item_taxilist:
                        // The taxi list receives the current map position as an extra under
                        // "GoogleMapLatLngCoordinates".
                        openMenuActivityItem(
                                new Intent(getBaseContext(), ActivityTaxiServiceList.class)
                                        .putExtra("GoogleMapLatLngCoordinates", getMyPosition())
                        );
                        break;
                    case R.id.item_settings:
                        openMenuActivityItem(ProfileSettings.class);
                        break;
                    case R.id.item_trips:
                        openMenuActivityItem(SwitchTripsLists.class);
                        break;
                    case R.id.item_bonus:
                        openMenuActivityItem(BonusActivity.class);
                        break;
                    case R.id.item_promo:
                        openMenuActivityItem(ActivityPromo.class);
                        break;
                    case R.id.item_messages:
                        openMenuActivityItem(Messages.class);
                        break;
                    case R.id.item_payment:
                        openMenuActivityItem(PaymentCards.class);
                        break;
                    default:
                        break;
                }
                return true;
            }
        };
    }

    private void initMenu(NavigationView navigationView) {
        Menu menu = navigationView.getMenu();
        // Visible only when the "services" preference is true; the default is false.
        menu.findItem(R.id.item_taxilist).setVisible(getPreferences().getBoolean("services", false));
        BaseHelper helper = new BaseHelper(getApplicationContext());
        List<Message> messages = helper.getMessages(-1);
        // Shown only when at least one stored message exists; a null list hides it.
        menu.findItem(R.id.item_messages).setVisible(messages != null && !messages.isEmpty());
        TaxiServiceSettings settings = getCurrentSettings();
        boolean isUseBonusSystem = settings.isUseBonusSystem();
        menu.findItem(R.id.item_promo).setVisible(isUseBonusSystem);
        menu.findItem(R.id.item_bonus).setVisible(isUseBonusSystem);
        // The payment item is visible only when the payment system id equals 5.
        boolean isPaymentSystem = settings.getIdPaymentSys() == 5;
        menu.findItem(R.id.item_payment).setVisible(isPaymentSystem);
    }

    /**
     * Both overloads assume mDrawerLayout is not null. setFlags replaces any flags already on the
     * intent with NEW_TASK.
     */
    private void openMenuActivityItem(Class clazz) {
        mDrawerLayout.closeDrawers();
        Intent intent = new Intent(this, clazz);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void openMenuActivityItem(Intent intent) {
        mDrawerLayout.closeDrawers();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public void setPlaceMapTitlePoint(String point) {
        placeMapTitlePoint.setText(point);
    }

    @Override
    public void setMapTitleAddress(String addr) {
        // Set as a hint, not text; getConfirmation reads it back with getHint.
        mapTitleAddress.setHint(addr);
    }

    @Override
    public void useConfirmButton(boolean enabled) {
        mAction.setEnabled(enabled);
    }

    @Override
    public void showGpsButton(boolean show) {
        gpsButton.setVisibility((show) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onBackPressed() {
        // Checks run in order: an open drawer is closed; a second press inside the two-second
        // window clears the order and leaves; otherwise the flag is armed. Example: presses at 0 s
        // and 1.5 s exit, while a second press at 2.5 s only re-arms the flag.
        if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(GravityCompat.START)) mDrawerLayout.closeDrawer(GravityCompat.START);
        else if (doubleBackToExitPressedOnce) {
            // Clears the shared order before the activity finishes, so the next map session starts
            // with no addresses.
            Order.getInstance().cleanAll();
            super.onBackPressed();
        } else {
            doubleBackToExitPressedOnce = true;
            Toasty.info(this, R.string.back_button_press_for_exit, Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        }
    }

    /**
     * Needs an order with a temporary address and otherwise only shows a toast. The dialog repeats
     * the point title and address, focuses the entrance field and pre-fills the existing comment.
     */
    private void getConfirmation(final Order order, final int pageId, final boolean isEdit) {
        if (order == null || order.getTemp() == null) {
            Toasty.info(getBaseContext(), R.string.please_add_address, Toast.LENGTH_LONG).show();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        final View view = inflater.inflate(R.layout.dialog_address_confirm, null);
        builder.setView(view);

        TextView txTitle = view.findViewById(R.id.title_point);
        txTitle.setText(placeMapTitlePoint.getText());
        TextView txAddr = view.findViewById(R.id.address_point);
        txAddr.setHint(mapTitleAddress.getHint());

        final TextInputEditText mHousing = view.findViewById(R.id.housing);
        final TextInputEditText mEntrance = view.findViewById(R.id.entrance);
        mEntrance.requestFocus();
        final TextInputEditText mRoom = view.findViewById(R.id.room);
        final TextInputEditText mComments = view.findViewById(R.id.comments);
        mComments.setText(order.getComment());

        final AlertDialog dialog = builder.create();
        dialog.show();

        view.findViewById(R.id.btnContinue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String housing = mHousing.getText().toString();
                String entrance = mEntrance.getText().toString();
                String room = mRoom.getText().toString();
                String comments = mComments.getText().toString();
                // Argument order matters: housing, entrance, room and comments become args[0] to
                // args[3] in setConfirmedOrder.
                setConfirmedOrder(order, pageId, isEdit, housing, entrance, room, comments);
                // Dismissed after the order is handed on, so the dialog closes once
                // getButtonAction has been called.
                if (dialog != null && dialog.isShowing()) dialog.dismiss();
            }
        });
    }

    /**
     * Varargs are read by position, so any non-empty args must hold at least four values. If the
     * order has no temporary address, nothing happens and getButtonAction is not called.
     */
    private void setConfirmedOrder(final Order order, final int pageId, final boolean isEdit, final String... args) {
        final AddressPush temp = order.getTemp();
        if (temp != null) {
            if (args != null && args.length > 0) {
                temp.setHousing(args[0]);
                temp.setEntrance(args[1]);
                temp.setRoom(args[2]);
                order.setComment(args[3]);
            }
            // The edited temporary address is stored back on the order before getButtonAction
            // reads it.
            order.setTemp(temp);
            getButtonAction(order, pageId, isEdit);
        }
    }
}
