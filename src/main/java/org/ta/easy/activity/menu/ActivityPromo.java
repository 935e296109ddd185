/*
 * Sends the trimmed promo code, with the current service and customer, and reports the outcome
 * under the field. Empty input is rejected locally with a warning and no request. A taken code
 * clears the field and shows the server message in green. A refused code stays in the field and
 * its message shows in red. A request error goes to ServerFails and leaves the result view
 * untouched.
 */
package org.ta.easy.activity.menu;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import es.dmoral.toasty.Toasty;

import org.ta.easy.R;
import org.ta.easy.activity.BaseActivity;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.queries.api.BonusesByPromo;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.queries.api.utils.ServerFails;

/**
 * Registers a promo code (register_promo) and shows the server's answer under the field: green
 * when the code was taken, red when it was refused.
 */
public class ActivityPromo extends BaseActivity {

    private EditText mPromo;
    private TextView mResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPromo = findViewById(R.id.promo_code);
        mResult = findViewById(R.id.promo_result);

        findViewById(R.id.btnAction).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String promo = mPromo.getText().toString().trim();
                // Checked after trimming, so a code made only of spaces counts as empty.
                if (promo.isEmpty()) {
                    Toasty.warning(getBaseContext(), R.string.promo_empty).show();
                    return;
                }
                new BonusesByPromo(new Options(TaxiService.getInstance(), Customer.getInstance()), promo,
                        new BonusesByPromo.OnPromoTaskListener() {
                            @Override
                            public void onSuccess(String message) {
                                // Cleared only on success, so a refused code stays in the field to
                                // be corrected.
                                mPromo.setText("");
                                showResult(message, R.color.md_green_500);
                            }

                            @Override
                            public void onFailed(String message) {
                                showResult(message, R.color.md_red_500);
                            }

                            @Override
                            public void onError(ServerFails error) {
                                // An error leaves mResult as it was, so any earlier result stays
                                // on screen.
                                error.getWhichOne(getBaseContext());
                            }
                        });
            }
        });
    }

    /**
     * color is a color resource id resolved through ContextCompat; the first answer makes the view
     * visible, and later answers overwrite its text and color.
     */
    private void showResult(String message, int color) {
        mResult.setTextColor(ContextCompat.getColor(this, color));
        mResult.setText(message);
        mResult.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean setDisplayHomeAsUpEnabled() {
        return true;
    }

    @Override
    public int setResourceLayout() {
        return R.layout.activity_promo;
    }
}
