/*
 * Shows a vertical list of drivers, each row holding name, car model, colour, number, rating, two
 * photos and a status icon. The owner hands over a list with setDataChanged, which copies it and
 * redraws every row. RecyclerView then makes rows through onCreateViewHolder and fills them
 * through onBindViewHolder, which passes the item at that position to the holder's onBind. Row
 * taps go from the holder to the click listener it received when it was created, together with the
 * tapped row's adapter position. The layout manager is built here for the owner to attach to its
 * RecyclerView.
 */
package org.ta.easy.view.recycler;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import org.ta.easy.R;
import org.ta.easy.instances.Driver;
import org.ta.easy.instances.TaxiService;

public class RecyclerDriversListAdapter extends RecyclerView.Adapter<RecyclerDriversListAdapter.ViewListItemHolder> {

    /**
     * The adapter's own copy of the data; it is null until the first setDataChanged, and
     * getItemCount counts that as zero rows.
     */
    private List<Driver> mItems;
    private LayoutInflater mInflater;
    /**
     * Handed to each holder when the holder is created, so a listener set after rows exist reaches
     * only holders made later.
     */
    private OnRecyclerViewClickListener mListener;
    private LinearLayoutManager mLinearLayoutManager;
    /**
     * Status tint colours: index 0 for a blocked driver, index 1 for any other.
     */
    private int[] mColors;

    public void setOnRecyclerViewClickListener(OnRecyclerViewClickListener listener) {
        mListener = listener;
    }

    public RecyclerDriversListAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
        mLinearLayoutManager = new LinearLayoutManager(context);
        mLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        mColors = new int[]{
                ContextCompat.getColor(context, R.color.md_red_500),
                ContextCompat.getColor(context, R.color.md_orange_A400)
        };
    }

    public LinearLayoutManager getLayoutManager() {
        return mLinearLayoutManager;
    }

    /**
     * Copies the list, so later changes to the caller's list do not reach the rows without another
     * call, then redraws all rows. The copy constructor needs a non-null list.
     */
    public void setDataChanged(List<Driver> items) {
        mItems = new ArrayList<>(items);
        notifyDataSetChanged();
    }

    /**
     * Returns the adapter's copy, not the list that was passed in; edits made through it show only
     * after a notify call.
     */
    public List<Driver> getData() {
        return mItems;
    }

    @Override
    public int getItemCount() {
        return mItems != null ? mItems.size() : 0;
    }

    /**
     * Returns null only when the list is empty or unset; onBind then leaves the row as it is.
     */
    private Driver getItem(int position) {
        return getItemCount() > 0 ? mItems.get(position) : null;
    }

    @Override
    public ViewListItemHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new ViewListItemHolder(mInflater.inflate(R.layout.item_driver, viewGroup, false), mListener);
    }

    @Override
    public void onBindViewHolder(ViewListItemHolder holder, int position) {
        holder.onBind(getItem(position));
    }

    @Override
    public void onViewRecycled(ViewListItemHolder holder) {
        super.onViewRecycled(holder);
    }

    class ViewListItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private OnRecyclerViewClickListener mListener;
        private TextView mOrderDate, mDriver, mCar, mColor, mNumber, mRate;
        private ImageView mStatus;
        private CircleImageView mImageDriver, mImageCar;

        ViewListItemHolder(View v, OnRecyclerViewClickListener listener){
            super(v);

            mListener = listener;
            mImageDriver = v.findViewById(R.id.img_driver);
            mImageCar = v.findViewById(R.id.img_car);
            mStatus = v.findViewById(R.id.status);
            mDriver = v.findViewById(R.id.driver);
            mCar = v.findViewById(R.id.car);
            mColor = v.findViewById(R.id.color);
            mNumber = v.findViewById(R.id.number);
            mRate = v.findViewById(R.id.rate);

            v.setOnClickListener(this);
        }

        void onBind(final Driver driver){
            if (driver == null){
                return;
            }
            mDriver.setText(driver.getDriverName());
            mCar.setText(driver.getModelCar());
            mColor.setText(driver.getColor());

            mNumber.setText(driver.getNumber());
            // %.3s keeps the first three characters of the rate's text form, so 4.567 shows as 4.5
            // and 5 stays 5.
            mRate.setText(String.format("%.3s", driver.getRate()));

            // Images load only for a non-empty path. The application context keeps the request
            // from being tied to the activity lifecycle, and the placeholder shows while loading.
            // Without a path, a reused row drops the image or load of its earlier driver.
            if (driver.getImageDriver() != null && !driver.getImageDriver().equals("")) {
                Glide.with(mImageDriver.getContext().getApplicationContext())
                        .load(TaxiService.getInstance().getUrlString(driver.getImageDriver()))
                        .apply(new RequestOptions().placeholder(R.drawable.title_car_taxi_list))
                        .into(mImageDriver);
            } else {
                Glide.with(mImageDriver.getContext().getApplicationContext()).clear(mImageDriver);
            }

            if (driver.getImageCar() != null && !driver.getImageCar().equals("")) {
                Glide.with(mImageDriver.getContext().getApplicationContext())
                        .load(TaxiService.getInstance().getUrlString(driver.getImageCar()))
                        .apply(new RequestOptions().placeholder(R.drawable.title_car_taxi_list))
                        .into(mImageCar);
            } else {
                Glide.with(mImageDriver.getContext().getApplicationContext()).clear(mImageCar);
            }

            // Blocked drivers get the lock icon tinted with mColors[0] and all others the star
            // tinted with mColors[1]. Both icon and tint are set on every bind, so a reused row
            // never keeps the previous driver's status.
            if (driver.isBlocked()){
                mStatus.setImageResource(R.drawable.ic_lock_alert);
                mStatus.setColorFilter(mColors[0], PorterDuff.Mode.SRC_IN);
            } else {
                mStatus.setImageResource(R.drawable.ic_star);
                mStatus.setColorFilter(mColors[1], PorterDuff.Mode.SRC_IN);
            }
        }

        @Override
        public void onClick(View v) {
            // NO_POSITION comes back while a row is being removed or the data has just been
            // replaced and not yet laid out, so such taps are dropped.
            int position = getAdapterPosition();
            if (mListener != null && position != RecyclerView.NO_POSITION) {
                mListener.onClick(v, position);
            }
        }

    }

}
