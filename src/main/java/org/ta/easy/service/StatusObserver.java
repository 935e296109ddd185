/*
 * Tracks one taxi order while it is live. A bound client calls start with an order, and a timer
 * then issues CheckStatusOrder requests. The request callbacks store the order, route and status
 * in fields and post messages to a main-looper handler, which forwards them to the bound listener.
 * On a status change, lookupStatus updates the notification, plays a sound through Scoring, and on
 * final statuses stops tracking and the service. The "inorder" preference flag shared with
 * GcmInstanceMessageService is set while tracking and cleared on stop, task removal and destroy.
 */
package org.ta.easy.service;

import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;

import com.google.android.gms.maps.model.LatLng;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.ta.easy.R;
import org.ta.easy.activity.MapPendingOrder;
import org.ta.easy.activity.PaymentActivity;
import org.ta.easy.instances.Order;
import org.ta.easy.instances.OrderStatus;
import org.ta.easy.queries.api.CheckStatusOrder;
import org.ta.easy.utils.ManageTimer;
import org.ta.easy.utils.Notify;
import org.ta.easy.utils.Scoring;

public class StatusObserver extends ExtendService {

    /**
     * Current order from server
     */
    private Order mOrder;
    /**
     * Replaced by the list reference from each route callback and cleared on destroy.
     */
    private List<LatLng> mRoute = new ArrayList<>();
    /**
     * Stays UNKNOWN until the first status callback; onStartCommand uses it to choose between the
     * searching text and replaying the last status.
     */
    private OrderStatus mStatus = OrderStatus.UNKNOWN;
    private boolean mEvaluate = true;
    /**
     * Set through setScoring; when false, lookupStatus plays no sounds.
     */
    private boolean mScoring = true;
    /**
     * Set by the bound client; while true, lookupStatus leaves the notification untouched.
     */
    private boolean isBind = false;

    private Scoring mAudioScoring;
    /**
     * Interface for communication with Parent component
     */
    private OnStatusObserverListener mListener;
    /**
     * Impl is for process request response and analyze status from server
     */
    private ManageTimerHandler mHandler;
    private ManageTimerWrapper mManageTimer;

    /**
     * Last status handled by lookupStatus
     */
    private OrderStatus mTempStatus;

    /**
     * Impl is for notify with priority foreground
     */
    private Notify mNotify;
    /**
     * Tap target for the notification; each status change puts the latest order into it as an
     * extra.
     */
    private Intent mOpenHidden;

    public void removeListener() {
        mListener = null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Clearing the flag when the task is removed lets GcmInstanceMessageService show type 1
        // notifications again.
        setGlobalStateOfOrder(false);
    }

    @Override
    public void onDestroy() {
        setGlobalStateOfOrder(false);
        mManageTimer.onStop();
        mListener = null;
        mOrder = null;
        mRoute.clear();
        mStatus = OrderStatus.UNKNOWN;
        super.onDestroy();
    }

    @Override
    public Binder getBinder() {
        return new LocalBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Because the handler is on the main looper, listener calls run on the main thread,
        // whatever thread the request callbacks arrive on.
        mHandler = new ManageTimerHandler(getApplicationContext().getMainLooper(), this);
        mManageTimer = new ManageTimerWrapper(mHandler);
        if (mNotify == null) mNotify = new Notify(getApplicationContext(), this);
        mAudioScoring = new Scoring(this);
        // The order is marked in progress from creation, before start is called.
        setGlobalStateOfOrder(true);
        mOpenHidden = new Intent(getBaseContext(), MapPendingOrder.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // On a repeated start once a status is known, the last status is replayed with isOnStatus
        // false, so the notification is refreshed without a sound.
        if (mStatus.isUnknown()) {
            mNotify.addContent(R.string.app_name, R.string.searching_car).show();
        } else {
            lookupStatus(mStatus, mNotify, mAudioScoring, isBind, false);
        }
        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    public void setScoring(boolean scoring) {
        mScoring = scoring;
    }

    public void setBindValue(boolean isBind) {
        this.isBind = isBind;
    }

    public void start(Order order) {
        // A null order, or a timer that is already active, is ignored, so a second start does not
        // switch polling to a new order.
        if (order != null && !mManageTimer.isActive()) {
            setGlobalStateOfOrder(true);
            mManageTimer.setOrder(order).onStart();
        }
    }

    private void stop() {
        setGlobalStateOfOrder(false);
        mManageTimer.onStop();
        // Clears every key in the default preferences; the "settingService" file is separate and
        // keeps its values.
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().clear().apply();
        stopForeground(true);
        stopSelf();
    }

    private void getPayment() {
        // Opens payment in a new, cleared task and passes the last order received.
        startActivity(new Intent(getApplicationContext(), PaymentActivity.class)
                .putExtra("ORDER_UNPAID", mOrder)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    private void setGlobalStateOfOrder(boolean state) {
        getSharedPreferences("settingService", MODE_PRIVATE).edit()
                .putBoolean("inorder", state).apply();
    }

    /**
     * A fresh listener is built per request, and all of them write the same service fields.
     */
    private CheckStatusOrder.OnStatusOrderListener getListener() {
        return new CheckStatusOrder.OnStatusOrderListener() {
            @Override
            public void onSuccess(Order order) {
                mOrder = order;
                mHandler.obtainMessage(ManageTimerHandler.SUCCESS_REQUEST_MESSAGE).sendToTarget();
            }

            @Override
            public void onRoute(List<LatLng> latLngs) {
                mRoute = latLngs;
                mHandler.obtainMessage(ManageTimerHandler.ROUTE_REQUEST_MESSAGE).sendToTarget();
            }

            @Override
            public void onStatusChange(OrderStatus status, boolean evaluate) {
                // The status is stored and the listener message posted on every callback, whether
                // or not the status changed; only a change from the last handled status reaches
                // lookupStatus.
                mStatus = status;
                mEvaluate = evaluate;
                if (mTempStatus != mStatus) {
                    mOpenHidden.putExtra("THIS_IS_WHOLE_ORDER", mOrder);
                    lookupStatus(status, mNotify, mAudioScoring, isBind, true);
                }
                mHandler.obtainMessage(ManageTimerHandler.STATUS_REQUEST_MESSAGE).sendToTarget();
            }
        };
    }

    /**
     * isOnStatus is true only for a fresh server status, and sounds play only then; isBind
     * suppresses notification changes while a client is bound.
     */
    private void lookupStatus(OrderStatus status, Notify notify, Scoring scoring, boolean isBind, boolean isOnStatus) {
        // Recorded first so the status callback can tell a repeated status from a new one.
        mTempStatus = status;
        switch (status) {
            case CAR_SEARCH:
                if (scoring != null && mScoring && isOnStatus)
                    scoring.orderOk();
                if (!isBind)
                    notify.addContent(R.string.app_name, R.string.searching_car).update(mOpenHidden);
                break;
            case CAR_ASSIGNED_NOT_CONFIRMED:
                if (!isBind)
                    notify.addContent(R.string.app_name, R.string.order_in_process).update(mOpenHidden);
                break;
            case CAR_CONFIRMED:
                if (scoring != null && mScoring && isOnStatus)
                    scoring.carOk();
                if (!isBind)
                    notify.addContent(R.string.app_name, R.string.car_on_theway).update(mOpenHidden);
                break;
            case CAR_ON_PLACE:
                if (scoring != null && mScoring && isOnStatus)
                    scoring.carOnPos();
                if (!isBind)
                    notify.addContent(R.string.app_name, R.string.car_has_arrived).update(mOpenHidden);
                break;
            case PASSENGER_IN_CAR:
                if (!isBind)
                    notify.addContent(R.string.app_name, R.string.nice_trip).update(mOpenHidden);
                break;
            // Final statuses end tracking. ORDER_COMPLETE just stops, the payment statuses open
            // PaymentActivity first, and ORDER_CANCELED may play the cancel sound first.
            case ORDER_COMPLETE:
                if (!isBind)
                    notify.cancel();
                stop();
                break;
            case ORDER_PAY_FAILED:
            case ORDER_UNPAID:
                if (!isBind)
                    notify.cancel();
                getPayment();
                stop();
                break;
            case ORDER_CANCELED:
                if (scoring != null && mScoring && isOnStatus)
                    scoring.orderCancel();
                if (!isBind)
                    notify.cancel();
                stop();
                break;
            default:
                break;
        }
    }

    public class LocalBinder extends Binder {
        /**
         * Binding and setting the listener happen in one call, so the client gets callbacks until
         * removeListener or destroy.
         */
        public StatusObserver getService(OnStatusObserverListener listener) {
            mListener = listener;
            return StatusObserver.this;
        }
    }

    /**
     * Holds the service weakly and drops messages once it is gone. Messages carry no data, so the
     * current field values at delivery time are what the listener receives.
     */
    private static class ManageTimerHandler extends Handler {
        private static final int SUCCESS_REQUEST_MESSAGE = 2001;
        private static final int ROUTE_REQUEST_MESSAGE = 2002;
        private static final int STATUS_REQUEST_MESSAGE = 2003;
        private final WeakReference<StatusObserver> observerRef;

        ManageTimerHandler(Looper looper, StatusObserver statusObserver) {
            super(looper);
            observerRef = new WeakReference<>(statusObserver);
        }

        @Override
        public void handleMessage(Message msg) {
            StatusObserver internal = observerRef.get();
            if (internal != null) {
                switch (msg.what) {
                    case SUCCESS_REQUEST_MESSAGE:
                        if (internal.mListener != null)
                            internal.mListener.onSuccess(internal.mOrder);
                        break;

                    case ROUTE_REQUEST_MESSAGE:
                        if (internal.mListener != null)
                            internal.mListener.onRoute(internal.mRoute);
                        break;

                    case STATUS_REQUEST_MESSAGE:
                        if (internal.mListener != null)
                            internal.mListener.onStatusChange(internal.mStatus, internal.mEvaluate);
                        break;
                }
            }
        }
    }

    private class ManageTimerWrapper extends ManageTimer {
        /**
         * Poll interval in milliseconds handed to ManageTimer.
         */
        private final static long DELAY = 3000L;
        private Order order;

        ManageTimerWrapper(ManageTimerHandler manageTimerHandler) {
            super(manageTimerHandler, DELAY);
        }

        public ManageTimerWrapper setOrder(Order order) {
            this.order = order;
            return this;
        }

        @Override
        public void doThis(Handler handler) {
            // Each tick starts a new CheckStatusOrder for the stored order.
            new CheckStatusOrder(order, StatusObserver.this.getListener());
        }

        @Override
        public boolean checkThis() {
            return true;
        }
    }
}
