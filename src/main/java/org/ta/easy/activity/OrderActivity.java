package org.ta.easy.activity;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.ta.easy.R;
import org.ta.easy.activity.menu.PaymentCards;
import org.ta.easy.activity.menu.TripsListActivity2;
import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.Driver;
import org.ta.easy.instances.Order;
import org.ta.easy.instances.PaymentType;
import org.ta.easy.instances.PreOrderTime;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.instances.TaxiServiceSettings;
import org.ta.easy.instances.TaxiServiceTariffs;
import org.ta.easy.orderConfirm.FOrderConfirmView;
import org.ta.easy.orderConfirm.PresenterOrderConfirm;
import org.ta.easy.queries.api.SelectCars;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.queries.payment.wayforpay.CardAvailable;
import org.ta.easy.utils.base.BaseHelper;
import org.ta.easy.view.SwitchPriceView;
import org.ta.easy.view.recycler.OnRecyclerViewMenuListener;
import org.ta.easy.view.recycler.RecyclerAddressListAdapter;
import org.ta.easy.view.recycler.RecyclerCarsListAdapter;

/**
 * Order confirmation: the route of the shared order (as the map screens left it, or a past trip's
 * route for "order again"), tariff and extras, pre-order time, comment, payment type, bonuses and
 * the proposed price, priced by the presenter and placed with it. A placed order opens
 * MapPendingOrder.
 */
public class OrderActivity extends BaseActivity implements FOrderConfirmView {

    private PresenterOrderConfirm mPresenter;
    private Order mOrder;
    private TaxiServiceSettings mSettings;
    private TaxiServiceTariffs mTariffs;

    private RecyclerAddressListAdapter mAddressAdapter;
    private TextView mTariff, mCar, mPreOrder, mDistance, mDuration, mDiscount, mCost;
    private EditText mComment;
    private RadioGroup mPayment;
    private RadioButton mPayCash, mPayCashless, mPayCard;
    private CheckBox mUseBonus;
    private SwitchPriceView mProposePrice, mBonus;
    private View mProgress, mCreate;
    private boolean mProposeEnabled = false;

    @Override
    public int setResourceLayout() {
        return R.layout.activity_order;
    }

    @Override
    public boolean setDisplayHomeAsUpEnabled() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mOrder = Order.getInstance();
        ArrayList<AddressPush> roads = getIntent().getParcelableArrayListExtra(TripsListActivity2.BUNDLE_TRIPS_LIST);
        if (roads != null && savedInstanceState == null) {
            mOrder.cleanAll();
            mOrder.setRoad(roads);
        }
        mSettings = getCurrentSettings();
        mTariffs = new BaseHelper(getApplicationContext()).getTariffs();
        mPresenter = new PresenterOrderConfirm(this);
        initView();
        mPresenter.doStart(mSettings, mTariffs, mOrder, savedInstanceState == null, -1);
    }

    private void initView() {
        final String currency = TaxiService.getInstance().getCurrency();

        RecyclerView route = findViewById(R.id.order_route);
        mAddressAdapter = new RecyclerAddressListAdapter(this);
        mAddressAdapter.setOnRecyclerViewClickListener((view, position) -> editRoutePoint(position));
        mAddressAdapter.setOnRecyclerViewMenuListener(new OnRecyclerViewMenuListener() {
            @Override
            public void onMenuItemClick(View menuItemView, int position, MenuItem menuItem) {
                if (menuItem.getItemId() == R.id.menu_edit) {
                    editRoutePoint(position);
                } else if (menuItem.getItemId() == R.id.menu_delete) {
                    int size = mAddressAdapter.getItemCount();
                    mAddressAdapter.onItemDismiss(position, mSettings.isRequireEndAddress() ? 2 : 1);
                    if (mAddressAdapter.getItemCount() < size) {
                        mOrder.setRoad(new ArrayList<>(mAddressAdapter.getData()));
                        mPresenter.doCalculatePrice();
                    }
                }
            }
        });
        route.setLayoutManager(mAddressAdapter.getLayoutManager());
        route.setNestedScrollingEnabled(false);
        route.setAdapter(mAddressAdapter);

        mTariff = findViewById(R.id.order_tariff);
        mTariff.setOnClickListener(v -> mPresenter.doOpenTariffsSelection(mTariffs));

        mCar = findViewById(R.id.order_car);
        mCar.setVisibility(mSettings.isCarSelectAvailable() ? View.VISIBLE : View.GONE);
        mCar.setOnClickListener(v -> selectCar());

        mPreOrder = findViewById(R.id.order_pre_order);
        mPreOrder.setOnClickListener(v -> mPresenter.doOpenDatePicker(mOrder.getPreOrderTime()));
        findViewById(R.id.order_now).setOnClickListener(v -> mPresenter.doSetNowData());

        mComment = findViewById(R.id.order_comment);

        mPayment = findViewById(R.id.order_payment);
        mPayCash = findViewById(R.id.order_pay_cash);
        mPayCashless = findViewById(R.id.order_pay_cashless);
        mPayCard = findViewById(R.id.order_pay_card);
        mPayCashless.setVisibility(TaxiService.getInstance().getCashless() ? View.VISIBLE : View.GONE);
        mPayment.check(mOrder.getPaymentType() == PaymentType.PAY_CARD ? R.id.order_pay_card
                : mOrder.getPaymentType() == PaymentType.CASHLESS ? R.id.order_pay_cashless : R.id.order_pay_cash);
        mPayment.setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId == R.id.order_pay_card) {
                mOrder.setPaymentType(PaymentType.PAY_CARD);
                // a service that binds cards (WayForPay) needs the customer's default card
                if (mSettings.getIdPaymentSys() == 5) checkDefaultCard();
            } else {
                mOrder.setPaymentType(checkedId == R.id.order_pay_cashless ? PaymentType.CASHLESS : PaymentType.CASH);
            }
            mPresenter.doCalculatePrice();
        });

        CheckBox invoice = findViewById(R.id.order_invoice);
        invoice.setVisibility(mSettings.isShowRequestInvoice() ? View.VISIBLE : View.GONE);
        invoice.setOnCheckedChangeListener((v, checked) -> mPresenter.setRequestInvoice(checked));

        findViewById(R.id.order_bonus_panel).setVisibility(View.GONE);
        mUseBonus = findViewById(R.id.order_use_bonus);
        mUseBonus.setChecked(mOrder.isUseBonus());
        mUseBonus.setOnCheckedChangeListener((v, checked) -> {
            mOrder.setUseBonus(checked);
            mPresenter.doCalculatePrice();
        });
        mBonus = findViewById(R.id.order_bonus);
        mBonus.setTextFormatter(value -> String.format(Locale.getDefault(), "%.0f", value));

        findViewById(R.id.order_propose_panel).setVisibility(View.GONE);
        mProposePrice = findViewById(R.id.order_propose_price);
        mProposePrice.setTextFormatter(value -> String.format(Locale.getDefault(), "%.2f %s", value, currency));

        mDistance = findViewById(R.id.order_distance);
        mDuration = findViewById(R.id.order_duration);
        mDiscount = findViewById(R.id.order_discount);
        mCost = findViewById(R.id.order_cost);
        mProgress = findViewById(R.id.order_progress);

        mCreate = findViewById(R.id.order_create);
        mCreate.setOnClickListener(v -> {
            mCreate.setEnabled(false);
            String comment = mComment.getText().toString();
            mOrder.setComment(comment);
            mPresenter.doActionCreateOrder(mProposeEnabled ? mProposePrice.getCurrentValue() : 0, comment);
        });
    }

    private void editRoutePoint(int position) {
        startActivityForResult(new Intent(this, MapAddressEdit.class)
                .putExtra(BaseMapActivity.BUNDLE_EDIT_INDEX, position), MapAddressEdit.REQUEST_CODE_OK);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // the edit screen has put the point into the shared order's route
        if (requestCode == MapAddressEdit.REQUEST_CODE_OK && resultCode == RESULT_OK) {
            doUpdateAddressList(mOrder.getRoad());
            mPresenter.doCalculatePrice();
        }
    }

    private void selectCar() {
        new SelectCars(new Options(TaxiService.getInstance(), Customer.getInstance(), mOrder),
                mOrder.getRoad(0).getLatitudeLongitude(), new SelectCars.OnFreeCarListener() {
            @Override
            public void onShowNearestCars(List<Driver> drivers) {
                if (!drivers.isEmpty()) showCars(drivers);
            }

            @Override
            public void onEmptyNearestCars() {
                Toasty.info(OrderActivity.this, R.string.order_no_free_cars, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(ServerFails failsApi) {
                failsApi.getWhichOne(OrderActivity.this);
            }
        });
    }

    private void showCars(List<Driver> drivers) {
        final RecyclerCarsListAdapter adapter = new RecyclerCarsListAdapter(this);
        RecyclerView list = (RecyclerView) getLayoutInflater().inflate(R.layout.dialog_order_cars, null);
        list.setLayoutManager(adapter.getLayoutManager());
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.order_choose_car)
                .setView(list)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        adapter.setOnRecyclerViewClickListener((view, position) -> {
            Driver driver = adapter.getData().get(position);
            mOrder.setIdCar(driver.getId());
            mCar.setText(String.format("%s, %s %s", driver.getDriverName(), driver.getModelCar(), driver.getNumber()));
            dialog.dismiss();
        });
        adapter.setDataChanged(drivers);
        list.setAdapter(adapter);
        dialog.show();
    }

    private void checkDefaultCard() {
        new CardAvailable(new CardAvailable.OnCardAvailableListener() {
            @Override
            public void onCheck() {
            }

            @Override
            public void onSuccess() {
                doCardDefaultSelected();
            }

            @Override
            public void onCardEmpty() {
                doCallAddNewCard();
            }

            @Override
            public void onError(ServerFails reason) {
                reason.getWhichOne(OrderActivity.this);
                mPayment.check(R.id.order_pay_cash);
            }
        });
    }

    @Override
    public Order getOrder() {
        return mOrder;
    }

    @Override
    public void setOrder(Order iOrder) {
        mOrder = iOrder;
    }

    @Override
    public void doSwitchVisibilityProgressBar(int progressBarStatus) {
        mProgress.setVisibility(progressBarStatus);
    }

    @Override
    public void doOrderAction(OrderAction iAction) {
        switch (iAction) {
            case OPEN_ORDER:
                startActivity(new Intent(this, MapPendingOrder.class)
                        .putExtra(MapPendingOrder.BUNDLE_KEY_ORDER, mOrder)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                finish();
                break;
            case FAIL_ORDER:
                mCreate.setEnabled(true);
                break;
        }
    }

    @Override
    public void doPreOrderFieldVisible(int panelStatus) {
        findViewById(R.id.order_pre_order_panel).setVisibility(panelStatus);
    }

    @Override
    public void doUpdateAddressList(List<AddressPush> addressList) {
        mAddressAdapter.setDataChanged(addressList);
    }

    /**
     * The presenter passes: discount is a percent, no discount, cost, distance text, discount
     * value, duration text (empty when the server gave no duration).
     */
    @Override
    public void doInsertCalculateInformation(boolean isDiscountPercent, boolean noDiscount, double cost, String distance, double discount, String duration) {
        String currency = TaxiService.getInstance().getCurrency();
        mCost.setText(getString(R.string.order_cost, String.format(Locale.getDefault(), "%.2f", cost), currency));
        if (distance != null && !distance.isEmpty()) {
            mDistance.setText(getString(R.string.order_distance, distance, TaxiService.getInstance().getMeasure(this)));
        }
        mDuration.setVisibility(duration.isEmpty() ? View.GONE : View.VISIBLE);
        mDuration.setText(getString(R.string.order_duration, duration));
        mDiscount.setVisibility(noDiscount ? View.GONE : View.VISIBLE);
        mDiscount.setText(getString(R.string.order_discount, isDiscountPercent
                ? String.format(Locale.getDefault(), "%.0f %%", discount)
                : String.format(Locale.getDefault(), "%.2f %s", discount, currency)));
    }

    @Override
    public void doCalculationDistanceError() {
        mDistance.setText(R.string.order_distance_unknown);
    }

    /**
     * The presenter never puts the time on the order itself: this keeps the order's time and the
     * field together, so the price and the order go with the time shown.
     */
    @Override
    public void doInsertPreOrderToField(PreOrderTime iPreorder) {
        mOrder.setPreOrderTime(iPreorder);
        mPreOrder.setText(iPreorder.isPreOrder()
                ? getString(R.string.order_time_at, iPreorder.toString().substring(0, 16))
                : getString(R.string.order_time_now));
    }

    /**
     * The presenter passes the date to open on: year, month 1-12, day.
     */
    @Override
    public void doDatePickerShow(final PresenterOrderConfirm presenter, final int year, final int month, final int day) {
        new DatePickerDialog(this, (view, y, m, d) -> {
            presenter.doSaveSelectedDate(y, m + 1, d);
            Calendar later = Calendar.getInstance();
            later.add(Calendar.MINUTE, 20);
            new TimePickerDialog(this, (timeView, hour, minute) -> presenter.doSaveSelectedTime(hour, minute),
                    later.get(Calendar.HOUR_OF_DAY), later.get(Calendar.MINUTE), true).show();
        }, year, month - 1, day).show();
    }

    /**
     * The presenter passes: enabled, lowest price, highest price, the calculated price, step.
     */
    @Override
    public void doProposePriceLimit(boolean enabled, double minPrice, double maxPrice, double price, double step) {
        mProposeEnabled = enabled;
        findViewById(R.id.order_propose_panel).setVisibility(enabled ? View.VISIBLE : View.GONE);
        mProposePrice.setMin((float) minPrice);
        mProposePrice.setMax((float) maxPrice);
        mProposePrice.setIncrease((float) step);
        mProposePrice.setCurrentValue((float) price);
    }

    @Override
    public void doInsertCommentToField(String comment) {
        mComment.setText(comment);
    }

    @Override
    public void doFillTariffName(TaxiServiceTariffs.Tariff tariff) {
        if (tariff == null) mTariff.setText(R.string.no_tariffs);
        else mTariff.setText(getString(R.string.tariff) + ": " + tariff.getName());
    }

    /**
     * The presenter passes: the lowest bonus sum, the customer's balance, the highest bonus sum,
     * the bonuses this order uses.
     */
    @Override
    public void doInsertBonusToField(double minSum, double balance, double maxSum, double bonusUse) {
        findViewById(R.id.order_bonus_panel).setVisibility(mSettings.isUseBonusSystem() && balance > 0 ? View.VISIBLE : View.GONE);
        mUseBonus.setText(getString(R.string.order_use_bonus, String.format(Locale.getDefault(), "%.0f", balance)));
        mBonus.setMin((float) minSum);
        mBonus.setMax((float) maxSum);
        mBonus.setCurrentValue((float) bonusUse);
    }

    @Override
    public void doHideUsesVisa(Boolean visa) {
        mPayCard.setVisibility(!Boolean.TRUE.equals(visa) && mSettings.isCardPayEnable() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void doCallAddNewCard() {
        mPayment.check(R.id.order_pay_cash);
        startActivity(new Intent(this, PaymentCards.class));
    }

    /**
     * The tariff's order_type_in_app: "1" cash only, "2" card only, anything else both.
     */
    @Override
    public void doPayCheckEnabled(String paymentType) {
        mPayCash.setEnabled(!"2".equals(paymentType));
        mPayCashless.setEnabled(!"2".equals(paymentType));
        mPayCard.setEnabled(!"1".equals(paymentType));
        if ("2".equals(paymentType)) {
            doCardPaymentNeed(true);
        } else if ("1".equals(paymentType) && mPayCard.isChecked()) {
            mPayment.check(R.id.order_pay_cash);
        }
    }

    @Override
    public void doCardDefaultSelected() {
        mPayCard.setText(R.string.order_pay_default_card);
    }

    @Override
    public void doCardPaymentNeed(boolean needPaymentCard) {
        if (needPaymentCard) mPayment.check(R.id.order_pay_card);
    }
}
