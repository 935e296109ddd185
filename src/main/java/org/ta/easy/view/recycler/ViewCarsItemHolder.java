/*
 * Binds one free car to a row of the car list and passes taps on it to a listener by adapter
 * position. The constructor looks up the row's views once. setRecentView fills them from a Driver
 * each time the adapter binds the row, and loads the car photo through Glide. onClick reports the
 * row's current adapter position to the listener.
 */
package org.ta.easy.view.recycler;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import org.ta.easy.R;
import org.ta.easy.instances.Driver;
import org.ta.easy.instances.TaxiService;

/**
 * Row of a free car (select_car_item): car photo, driver, car with its colour, and plate. A tap on
 * the row goes to the click listener with the row's position.
 */
public class ViewCarsItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private OnRecyclerViewClickListener mListener;
    private ImageView mImageCar;
    private TextView mDriver, mCar, mNumber;

    ViewCarsItemHolder(View v, OnRecyclerViewClickListener listener) {
        super(v);

        mListener = listener;
        mImageCar = v.findViewById(R.id.img_car);
        mDriver = v.findViewById(R.id.driver);
        mCar = v.findViewById(R.id.car);
        mNumber = v.findViewById(R.id.number);

        v.setOnClickListener(this);
    }

    void setRecentView(final Driver driver) {
        // A null driver leaves every view as it was.
        if (driver == null) {
            return;
        }
        mDriver.setText(driver.getDriverName());
        // trim drops the space that the format puts between an empty part and the other one: model
        // "Skoda" with an empty colour gives "Skoda " and is shown as "Skoda".
        mCar.setText(String.format("%s %s", driver.getModelCar(), driver.getColor()).trim());
        mNumber.setText(driver.getNumber());

        // The default image is set before any load starts. A recycled row with no car photo
        // therefore shows the default picture rather than the previous driver's car.
        mImageCar.setImageResource(R.drawable.title_car_taxi_list);
        if (driver.getImageCar() != null && !driver.getImageCar().isEmpty()) {
            // The image path is turned into a full URL through the TaxiService singleton. Glide
            // uses the application context, so the load is not tied to the lifecycle of the screen
            // holding the list.
            Glide.with(mImageCar.getContext().getApplicationContext())
                    .load(TaxiService.getInstance().getUrlString(driver.getImageCar()))
                    .apply(new RequestOptions().placeholder(R.drawable.title_car_taxi_list))
                    .into(mImageCar);
        }
    }

    @Override
    public void onClick(View v) {
        // The position can be NO_POSITION while the row is being removed or the adapter is
        // changing, and such taps are dropped.
        int position = getAdapterPosition();
        if (mListener != null && position != RecyclerView.NO_POSITION) {
            mListener.onClick(v, position);
        }
    }
}
