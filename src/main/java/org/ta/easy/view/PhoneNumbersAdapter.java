/*
 * List adapter for phone numbers. Each number is wrapped in a Phones item that knows whether it
 * belongs to a dispatcher or a driver, and so which label and icon to show. Callers replace the
 * whole list through setDataChanged, which rebuilds it and notifies the list view. getView reuses
 * row views through a ViewHolder stored as each row's tag.
 */
package org.ta.easy.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import java.util.ArrayList;
import java.util.List;

import org.ta.easy.R;

public class PhoneNumbersAdapter extends BaseAdapter {
    /**
     * Starts empty, so getCount is 0 until data is set.
     */
    private List<Phones> mPhones;
    private LayoutInflater mInflater;

    public PhoneNumbersAdapter(Context context) {
        mPhones = new ArrayList<>();
        mInflater = LayoutInflater.from(context);
    }

    /**
     * phones must not be null. Duplicates are kept, one row each, and every entry is marked as a
     * dispatcher number.
     */
    public void setDataChanged(final List<String> phones) {
        mPhones = new ArrayList<>();
        for (final String phone : phones) {
            mPhones.add(new Phones(phone));
        }
        notifyDataSetChanged();
    }

    /**
     * A non-empty driver number becomes row 0, marked as the driver. For example, (["A", "B"],
     * "C") gives rows C (driver), A, B. A null or empty driver gives the same rows as the
     * one-argument form.
     */
    public void setDataChanged(final List<String> phones, final String forDriverFirst) {
        mPhones = new ArrayList<>();
        if (forDriverFirst != null && !forDriverFirst.isEmpty()) {
            mPhones.add(new Phones(forDriverFirst).itDriver());
        }
        for (final String phone : phones) {
            mPhones.add(new Phones(phone));
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mPhones.size();
    }

    @Override
    public Phones getItem(int position) {
        // Returns null only when the list is empty; on a non-empty list, an out-of-range position
        // still throws from List.get.
        return !mPhones.isEmpty() ? mPhones.get(position) : null;
    }

    @Override
    public long getItemId(int id) {
        return id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // A recycled row already carries its holder as the tag, so only new rows are inflated and
        // looked up.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.feedback_phone_item2, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Phones item = getItem(position);
        if (item != null) {
            holder.onBind(item);
        }
        return convertView;
    }

    public class Phones {
        /**
         * Every item counts as a dispatcher number unless itDriver clears this flag.
         */
        private boolean isDispatcher = true;
        private String phone;

        Phones(String phone) {
            this.phone = phone;
        }

        /**
         * Returns this so the call can be chained onto the constructor.
         */
        Phones itDriver() {
            isDispatcher = false;
            return this;
        }

        public String getPhone() {
            return phone;
        }

        public int getPhoneTypeName() {
            return (isDispatcher ? R.string.phone_dispatcher : R.string.phone_driver);
        }

        public int getPhoneLogo() {
            return (isDispatcher ? R.drawable.ic_headset : R.drawable.ic_taxi);
        }
    }

    private static class ViewHolder {
        private AppCompatImageView mPhoneLogo;
        private AppCompatTextView mPhone;
        private AppCompatTextView mPhoneType;

        ViewHolder(final View convertView) {
            // Enables AppCompat's loading of vector drawables from resources before onBind sets
            // the icon with setImageResource; it runs once for each newly inflated row.
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
            mPhoneLogo = convertView.findViewById(R.id.phone_logo);
            mPhone = convertView.findViewById(R.id.phone);
            mPhoneType = convertView.findViewById(R.id.type);
        }

        void onBind(final Phones phone) {
            mPhone.setText(phone.getPhone());
            mPhoneLogo.setImageResource(phone.getPhoneLogo());
            mPhoneType.setHint(phone.getPhoneTypeName());
        }
    }
}
