/*
 * Presenter for the order confirmation screen: it takes the order held by OrderActivity, picks and
 * shows its tariff, asks the server for a price estimate and creates the order. doStart must run
 * first, since it stores the service settings that the tariff dialog later hands to its adapter,
 * and it ends by calling doCalculatePrice. Time picks and both tariff dialog buttons end in a new
 * price calculation, whose callbacks write distance and cost back into the view's order and keep
 * the route points. After a successful order creation those route points are saved as JSON in the
 * default shared preferences.
 */
package org.ta.easy.orderConfirm;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.ta.easy.R;
import org.ta.easy.activity.OrderActivity;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.Order;
import org.ta.easy.instances.OrderStatus;
import org.ta.easy.instances.PreOrderTime;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.instances.TaxiServiceSettings;
import org.ta.easy.instances.TaxiServiceTariffs;
import org.ta.easy.queries.api.CalculateRoad;
import org.ta.easy.queries.api.OrderQuery;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.view.recycler.OnRecyclerViewCheckListener;
import org.ta.easy.view.recycler.RecyclerAdditionalListAdapter;
import org.ta.easy.view.recycler.RecyclerCarTariffListAdapter;
import org.ta.easy.view.widget.tabview.RangeView;

/**
 * Extends ContextWrapper over the activity, so getString, getBaseContext and the dialog builders
 * all run against that activity's context.
 */
public class PresenterOrderConfirm extends ContextWrapper implements FPresenterOrderConfirm {

    private FOrderConfirmView view;
    /**
     * Date and time being assembled from the pickers; null until a date is picked, or until a time
     * pick fills in today's date.
     */
    private PreOrderTime mPreOrderTime;
    /**
     * Passed to OrderQuery when an order is created; false unless setRequestInvoice changes it.
     */
    private boolean mRequestInvoice = false;

    /**
     * When true, doStart may ask about a default tariff flagged in the tariff data; false skips
     * that prompt.
     */
    protected boolean mRequestRateSelection = true;
    /**
     * Route points from the latest price calculation, saved to preferences after an order is
     * created. It starts empty, so an order created before any route arrives saves an empty JSON
     * array.
     */
    private List<LatLng> mRouteList = new ArrayList<>();
    /**
     * Stored by doStart and handed to the tariff list adapter in showTariffsDialog.
     */
    TaxiServiceSettings settings;

    /**
     * The activity is both the base context and the view, which saveArrayList relies on when it
     * casts the view to Activity.
     */
    public PresenterOrderConfirm(OrderActivity view) {
        super(view);
        this.view = view;
    }

    public boolean isRequestInvoice() {
        return mRequestInvoice;
    }

    @Override
    public void setRequestInvoice(boolean requestInvoice) {
        mRequestInvoice = requestInvoice;
    }

    @Override
    public void setRequestRateSelection(boolean requestRateSelection) {
        mRequestRateSelection = requestRateSelection;
    }

    @Override
    public void doStart(TaxiServiceSettings settings, final TaxiServiceTariffs tariffs, final Order order, boolean isDbCalculation, int carType) {
        view.doHideUsesVisa(false);
        view.doUpdateAddressList(order.getRoad());
        view.doPreOrderFieldVisible(settings.isUseAdvancedOrder() ? View.VISIBLE : View.GONE);
        view.doInsertPreOrderToField(order.getPreOrderTime());
        view.doInsertCommentToField(order.getComment());
        this.settings = settings;

        // carType is a car type code from the caller; a negative value means none was chosen.
        int selectedCarType = carType;
        int defaultCarType = settings.getTariffDefault();

        // проверяем наличие тарифов
        if (tariffs.getTariffList().size() > 0) {
            if (order.getTariffCar() == null || order.getTariffCar().isEmpty()) {
                // у заказа не определен тариф, применяем стандартный
                if (selectedCarType >= 0)
                    defaultCarType = selectedCarType;
                // The first tariff is used only when both the caller's car type and the settings
                // default are negative. Otherwise the code is stored as a string even if no listed
                // tariff has it, and then no tariff name is filled in.
                TaxiServiceTariffs.Tariff tariff = tariffs.getTariff(0);
                if (defaultCarType < 0 && tariff != null) {
                    order.setTariffCar(tariff.getCarType());
                    view.doFillTariffName(tariff);
                } else {
                    order.setTariffCar(String.valueOf(defaultCarType));
                    for (TaxiServiceTariffs.Tariff t : tariffs.getTariffList()) {
                        if (t != null && t.getCarType().equalsIgnoreCase(String.valueOf(defaultCarType))) {
                            view.doFillTariffName(t);
                            break;
                        }
                    }
                }
            } else {
                // тариф у заказа уже определен, используем его
                for (TaxiServiceTariffs.Tariff t : tariffs.getTariffList()) {
                    if (t != null && t.getCarType().equalsIgnoreCase(order.getTariffCar())) {
                        view.doFillTariffName(t);
                        break;
                    }
                }
            }
        } else
            view.doFillTariffName(null);


        // Turns defaultCarType from a car type code into its position in the tariff list, e.g.
        // codes "1","3","5" with default 3 give index 1. When the order already had a tariff, the
        // code compared here is still the settings default, not the order's tariff. If no code
        // matches, the value stays unchanged and is then used as an index.
        for (int i = 0; i < tariffs.getTariffList().size(); i++) {
            if (Integer.parseInt(tariffs.getTariff(i).getCarType()) == defaultCarType) {
                defaultCarType = i;
                break;
            }
        }

        // проверяем выбранный тариф
        // если у тарифа есть параметр, отображающий обязательную опату картой,
        // то сразу предлагаем выбрать этот тариф
        TaxiServiceTariffs.Tariff tariff = tariffs.getTariff(defaultCarType);
        // The prompt appears only while mRequestRateSelection is set: "yes" tells the view card
        // payment is needed, "no" opens the tariff dialog. Without the prompt, the dialog opens by
        // itself only when the settings ask for it and isDbCalculation is true.
        if (tariff != null && tariff.getOrder_type_in_app().equals("2") && mRequestRateSelection) {
            new AlertDialog.Builder(getBaseContext())
                    .setTitle(R.string.tariff)
                    .setMessage(getString(R.string.default_requires_payment_by_card, tariff.getName()))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            view.doCardPaymentNeed(true);
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            doOpenTariffsSelection(tariffs);
                        }
                    })
                    .create()
                    .show();
        } else if (settings.isTariffsDialogNeedOpen() && isDbCalculation) {
            doOpenTariffsSelection(tariffs);
        }
        // The price request starts at once, without waiting for either dialog; a later dialog
        // choice triggers another calculation.
        doCalculatePrice();
    }

    @Override
    public void doCalculatePrice() {
        // The progress bar is hidden again in onSuccess, onError and onRouteError.
        view.doSwitchVisibilityProgressBar(View.VISIBLE);
        // Options is built from the view's current order, so the tariff, services and pre-order
        // time chosen so far go into the calculation.
        Options options = new Options(TaxiService.getInstance(), Customer.getInstance(), view.getOrder());
        new CalculateRoad(options, new CalculateRoad.OnCalculateCostListener() {

            @Override
            public void onSuccess(Order order, double discount, boolean isDiscountPercent, boolean hasDuration, int day, long hours, long minutes) {
                // More than a day shows ">" with the 24-hour text, then minutes; under a day adds
                // hours only when above zero. E.g. day 0, hours 2, minutes 5 gives the hours text
                // for 2 followed by the minutes text for 5.
                StringBuilder duration = new StringBuilder();
                if (hasDuration) {
                    if (day > 0) {
                        duration.append(">").append(getString(R.string.hours, 24));
                    } else {
                        if (day == 0 && hours > 0) {
                            duration.append(getString(R.string.hours, hours));
                        }
                    }
                    duration.append(getString(R.string.minute, minutes));
                }
                // Distance and cost are copied into the view's order, so a later
                // doActionCreateOrder sends them with the order.
                view.getOrder().setDistance(order.getDistance());
                view.getOrder().setCost(order.getCost());
                // The second argument is true when the discount is negative.
                view.doInsertCalculateInformation(isDiscountPercent, discount < 0,
                        order.getCost(), order.getDistance(), discount, duration.toString());
                view.doSwitchVisibilityProgressBar(View.GONE);
            }

            @Override
            public void onBonus(double minSum, double balance, double maxSum, double bonusUse) {
                view.doInsertBonusToField(minSum, balance, maxSum, bonusUse);
            }

            @Override
            public void onProposePrice(boolean enabled, double minPrice, double maxPrice, double price, double step) {
                view.doProposePriceLimit(enabled, minPrice, maxPrice, price, step);
            }

            @Override
            public void onRouteListUpdate(ArrayList<LatLng> routeList) {
                // Copied into a new list, so later changes to the callback's list do not reach
                // mRouteList.
                mRouteList = new ArrayList<>(routeList);
            }

            @Override
            public void onError(ServerFails serverFails) {
                serverFails.getWhichOne(getBaseContext());
                view.doSwitchVisibilityProgressBar(View.GONE);
            }

            @Override
            public void onDistanceError() {
                view.doCalculationDistanceError();
            }

            @Override
            public void onCostError() {
            }

            @Override
            public void onRouteError() {
                view.doSwitchVisibilityProgressBar(View.GONE);
            }
        });
    }

    @Override
    public void doActionCreateOrder(double cost, String comments) {
        // The order sent is the view's current one; cost, comments and the invoice flag are passed
        // alongside it.
        Options options = new Options(TaxiService.getInstance(), Customer.getInstance(), view.getOrder());
        new OrderQuery(getBaseContext(), options, cost, comments, isRequestInvoice(), new OrderQuery.OnCreateOrderListener() {
            @Override
            public void onSuccess(int orderId) {
                // On success the order gets its server id and car-search status before the view
                // opens the order screen; the route from the latest calculation is then saved.
                view.getOrder().setIdOrder(orderId);
                view.getOrder().setStatus(OrderStatus.CAR_SEARCH);
                view.doOrderAction(FOrderConfirmView.OrderAction.OPEN_ORDER);
                saveArrayList(mRouteList);
            }

            @Override
            public void onError(ServerFails serverFails) {
                view.doOrderAction(FOrderConfirmView.OrderAction.FAIL_ORDER);
                serverFails.getWhichOne(getBaseContext());
            }
        });
    }

    /**
     * Serialises the points with Gson and stores the JSON under "route" in the default shared
     * preferences, replacing any earlier route; apply() writes it in the background.
     */
    public void saveArrayList(List<LatLng> list) {

        //saving the list as json and cache its string
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences((Activity) view);
        SharedPreferences.Editor editor = prefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(list);
        Log.i("fixCurrentCoordinates", "SharedPreferences insert order: " + (json != null ? json : "null"));
        editor.putString("route", json);
        editor.apply();
    }

    @Override
    public void doSaveSelectedTime(int hourOfDay, int minute) {
        // With no date picked yet, today's date is filled in first, so mPreOrderTime is not null
        // below; getMonth gives a month counted from 1.
        if (mPreOrderTime == null) {
            doSaveSelectedDate(getYear(), getMonth(), getDay());
        }

        final int year = mPreOrderTime.getYear();
        final int month = mPreOrderTime.getMonth();
        final int dayOfMonth = mPreOrderTime.getDay();
        mPreOrderTime.setHour(hourOfDay);
        mPreOrderTime.setMinute(minute);

        // validate
        if (!validateDate(mPreOrderTime)) {
            // restore
            mPreOrderTime = null;
            // A rejected time drops the whole picked date and time and shows the current time
            // instead, which also recalculates the price.
            doSetNowData();
            return;
        }
        // Only a time that passed validation is written into the pre-order, shown in the field and
        // priced.
        mPreOrderTime.setPreOrderTime(hourOfDay, minute, dayOfMonth, month, year);
        view.doInsertPreOrderToField(mPreOrderTime);
        doCalculatePrice();
    }

    @Override
    public void doSaveSelectedDate(int year, int monthOfYear, int dayOfMonth) {
        // Each date pick starts a fresh PreOrderTime, so an earlier hour and minute are discarded
        // until the time picker is used again.
        mPreOrderTime = new PreOrderTime();

        mPreOrderTime.setDay(dayOfMonth);
        mPreOrderTime.setMonth(monthOfYear);
        mPreOrderTime.setYear(year);

    }

    @Override
    public void doSetNowData() {
        // "Now" is shown as a new PreOrderTime set to the current moment; mPreOrderTime is not
        // touched here.
        view.doInsertPreOrderToField(new PreOrderTime().atNow());
        doCalculatePrice();
    }

    /**
     * Accepts a pre-order time only if it is at least 15 minutes (900000 ms) after now and earlier
     * than the same moment seven days later. E.g. at 10:00, 10:14 is rejected and 10:15 passes;
     * null is rejected. Only the upper bound shows a toast.
     */
    private boolean validateDate(PreOrderTime info) {
        if (info != null) {
            // если выбранное время меньше текущего (с зазором в 15 минут)
            if (info.getInMilliseconds() < (System.currentTimeMillis() + 15 * 60 * 1000)) {
                Log.e("order", "preOrder date < current time");
                return false;
            }
            // если выбранное время больше чем текущее на 7 дней
            if (info.getInMilliseconds() >= getDaysPlus(7)) {
                Log.e("order", "preOrder date > current time + 7 day");
                Toasty.info(getBaseContext(), R.string.travel_not_support, Toast.LENGTH_SHORT).show();
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    @Override
    public void doOpenDatePicker(PreOrderTime orderTime) {
        // A year of 0 marks a PreOrderTime without a date, so the picker opens on today.
        if (orderTime.getYear() == 0) {
            view.doDatePickerShow(this, getYear(), getMonth(), getDay());
        } else {
            view.doDatePickerShow(this, orderTime.getYear(), orderTime.getMonth(), orderTime.getDay());
        }
    }

    /**
     * Epoch milliseconds of the current moment moved forward by i calendar days.
     */
    private long getDaysPlus(int i) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, i);
        Date maxDate = c.getTime();
        return maxDate.getTime();
    }

    private long getNow() {
        return Calendar.getInstance(Locale.getDefault()).getTime().getTime();
    }

    private int getHour() {
        return Calendar.getInstance(Locale.getDefault()).get(Calendar.HOUR_OF_DAY);
    }

    private int getMinute() {
        return Calendar.getInstance().get(Calendar.MINUTE);
    }

    private int getDay() {
        return Calendar.getInstance(Locale.getDefault()).get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Calendar months count from 0, so 1 is added: January gives 1.
     */
    private int getMonth() {
        return Calendar.getInstance(Locale.getDefault()).get(Calendar.MONTH) + 1;
    }

    private int getYear() {
        return Calendar.getInstance(Locale.getDefault()).get(Calendar.YEAR);
    }

    @Override
    public void doOpenTariffsSelection(final TaxiServiceTariffs tariffs) {
        View view = LayoutInflater.from(this.getBaseContext()).inflate(R.layout.dialog_tariffs, null);
        showTariffsDialog(view, tariffs);
    }

    private void showTariffsDialog(View view, final TaxiServiceTariffs tariffs) {
        // One-element array so the anonymous listener can change the selected index that the
        // positive button later reads.
        final int[] tariffSelectedInd = new int[1];
        final Order order = this.view.getOrder();
        final RangeView rangeView = view.findViewById(R.id.custom_view);
        rangeView.setTabContent(new int[]{R.string.tariff, R.string.services});

        final RecyclerCarTariffListAdapter carTariffListAdapter = new RecyclerCarTariffListAdapter(view.getContext(), settings);
        final RecyclerAdditionalListAdapter additionalListAdapter = new RecyclerAdditionalListAdapter(view.getContext());

        rangeView.setPageUpdate(0, carTariffListAdapter, carTariffListAdapter.getLayoutManager(), R.string.no_tariffs);
        rangeView.setPageUpdate(1, additionalListAdapter, additionalListAdapter.getLayoutManager(), R.string.no_additional);
        additionalListAdapter.setCurrencyName(TaxiService.getInstance().getCurrency());

        // Starts on the tariff whose car type matches the order's, else on position 0.
        int selectPosition = 0;
        for (int i = 0; i < tariffs.getTariffList().size(); i++) {
            if (order.getTariffCar() != null)
                if (tariffs.getTariffList().get(i).getCarType().equalsIgnoreCase(order.getTariffCar())) {
                    selectPosition = i;
                    break;
                }
        }
        carTariffListAdapter.setDataChanged(tariffs.getTariffList(), selectPosition);
        tariffSelectedInd[0] = selectPosition;
        carTariffListAdapter.setOnRecyclerViewCheckListener(new OnRecyclerViewCheckListener() {
            @Override
            public void onCheck(View view, int position, boolean isChecked) {
                if (isChecked) {
                    tariffSelectedInd[0] = position;
                }
            }
        });

        // LinkedHashMap keeps the service list order; each service maps to true when its id is
        // already in the order's list.
        LinkedHashMap<TaxiServiceTariffs.Additional, Boolean> map = new LinkedHashMap<>();
        for (TaxiServiceTariffs.Additional additional : tariffs.getAdditionalList()) {
            boolean isContains = false;
            for (int id : order.getTariffAdditional()) {
                if (id == additional.getId()) {
                    isContains = true;
                    break;
                }
            }
            map.put(additional, isContains);
        }
        additionalListAdapter.setDataChanged(map);

        // This list is changed by the check listener and set on the order by either button when
        // not empty.
        final List<Integer> additions = order.getTariffAdditional();
        additionalListAdapter.setOnRecyclerViewCheckListener(new OnRecyclerViewCheckListener() {
            @Override
            public void onCheck(View view, int position, boolean isChecked) {
                if (isChecked && tariffs.getAdditional(position) != null) {
                    final int id = tariffs.getAdditional(position).getId();
                    additions.add(id);
                } else {
                    // Unchecking removes the first matching id and stops; breaking right after
                    // remove keeps the for-each loop from going on over the changed list, which
                    // would throw ConcurrentModificationException. A check whose service at that
                    // position is null also lands here and removes nothing.
                    for (int id : additions) {
                        if (tariffs.getAdditional(position) != null) {
                            if (id == tariffs.getAdditional(position).getId()) {
                                additions.remove((Integer) id);
                                break;
                            }
                        }
                    }
                }
            }
        });

        // Not cancelable, so the dialog closes only through one of its two buttons.
        new AlertDialog.Builder(getBaseContext())
                .setView(rangeView)
                .setCancelable(false)
                .setPositiveButton(R.string.complete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!additions.isEmpty()) {
                            order.setTariffAdditional(additions);
                        }
                        // The tariff at the last checked index becomes the order's tariff, its
                        // name is shown and its order type is passed to doPayCheckEnabled.
                        if (tariffs.getTariff(tariffSelectedInd[0]) != null) {
                            order.setTariffCar(tariffs.getTariff(tariffSelectedInd[0]).getCarType());
                            PresenterOrderConfirm.this.view.doFillTariffName(tariffs.getTariff(tariffSelectedInd[0]));
                            PresenterOrderConfirm.this.view.doPayCheckEnabled(tariffs.getTariff(tariffSelectedInd[0]).getOrder_type_in_app());
                        }
                        doCalculatePrice();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!additions.isEmpty()) {
                            order.setTariffAdditional(additions);
                        }
                        // Cancel keeps the service changes but resets the tariff to the first in
                        // the list, whatever was checked; the price is recalculated either way.
                        if (tariffs.getTariff(0) != null) {
                            order.setTariffCar(tariffs.getTariff(0).getCarType());
                            PresenterOrderConfirm.this.view.doFillTariffName(tariffs.getTariff(0));
                            PresenterOrderConfirm.this.view.doPayCheckEnabled(tariffs.getTariff(0).getOrder_type_in_app());
                        }
                        doCalculatePrice();
                    }
                }).create().show();
    }
}
