/*
 * Lists the customer's saved cards and manages them through the payment queries, with updateCards
 * as the one refresh path. updateCards runs two independent queries. CardAvailable sets
 * mCardAvailable and rebuilds the options menu, and QueryCards fills the adapter and the empty
 * view. A refresh follows creation, a successful default or delete action, the return of window
 * focus after the removal dialog, and a successful bind result. Query errors become toasts, and
 * CardAvailable errors go to ServerFails.
 */
package org.ta.easy.activity.menu;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import es.dmoral.toasty.Toasty;

import java.util.List;

import org.ta.easy.R;
import org.ta.easy.activity.BaseActivity;
import org.ta.easy.instances.Cards;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.queries.payment.wayforpay.CardAvailable;
import org.ta.easy.queries.payment.wayforpay.QueryCardMenage;
import org.ta.easy.queries.payment.wayforpay.QueryCards;
import org.ta.easy.queries.payment.wayforpay.WfpSdkWrapper;
import org.ta.easy.view.CustomViewHelper;
import org.ta.easy.view.recycler.OnRecyclerViewMenuListener;
import org.ta.easy.view.recycler.RecyclerCardsListAdapter;

/**
 * The customer's saved cards: the list, the default card, deleting a card, binding a new one on
 * the web form and removing the saved card.
 */
public class PaymentCards extends BaseActivity implements OnRecyclerViewMenuListener {

    private RecyclerCardsListAdapter mAdapter;
    private View mEmpty;
    /**
     * Read only by onCreateOptionsMenu. It stays false until CardAvailable reports success, so the
     * remove item is hidden before the first check answers.
     */
    private boolean mCardAvailable = false;
    /**
     * Set when the removal dialog opens and cleared on the next focus gain. Without it, any focus
     * gain, such as coming back from another window, would also refresh the cards.
     */
    private boolean mRemoveAsked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAdapter = new RecyclerCardsListAdapter(this);
        mAdapter.setOnRecyclerViewMenuListener(this);
        RecyclerView list = findViewById(R.id.list);
        list.setLayoutManager(mAdapter.getLayoutManager());
        list.setAdapter(mAdapter);
        mEmpty = findViewById(R.id.empty_view);

        // The outcome of this binding comes back in onActivityResult under
        // WfpSdkWrapper.REQUEST_CODE_OK.
        findViewById(R.id.btnAction).setOnClickListener(v -> new WfpSdkWrapper(this, getOptions()));

        updateCards();
    }

    /**
     * Built anew on each call from the current TaxiService and Customer instances, so every query
     * gets their present values.
     */
    private Options getOptions() {
        return new Options(TaxiService.getInstance(), Customer.getInstance());
    }

    private void updateCards() {
        new CardAvailable(new CardAvailable.OnCardAvailableListener() {
            @Override
            public void onCheck() {
            }

            @Override
            public void onSuccess() {
                mCardAvailable = true;
                // Makes the system call onCreateOptionsMenu again, which applies the new flag to
                // the remove item.
                invalidateOptionsMenu();
            }

            @Override
            public void onCardEmpty() {
                mCardAvailable = false;
                invalidateOptionsMenu();
            }

            @Override
            public void onError(ServerFails reason) {
                // An error leaves mCardAvailable unchanged, so the menu keeps its last state.
                reason.getWhichOne(getBaseContext());
            }
        });

        new QueryCards(getOptions(), new QueryCards.OnWfpCardsListener() {
            @Override
            public void onSuccess(List<Cards> cards) {
                mAdapter.setDataChanged(cards);
                // This is a plain RecyclerView, so the empty view has to be switched here after
                // every load.
                mEmpty.setVisibility(mAdapter.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onError(Exception e) {
                // A failed load leaves the old rows and the empty view as they were.
                Toasty.error(getBaseContext(), e.getMessage()).show();
            }
        });
    }

    @Override
    public void onMenuItemClick(View view, int position, MenuItem item) {
        Cards card = mAdapter.getItem(position);
        // Every item other than menu_default maps to DELETE, so any item added to the row menu
        // would delete the card.
        QueryCardMenage.Action action = item.getItemId() == R.id.menu_default
                ? QueryCardMenage.Action.DEFAULT : QueryCardMenage.Action.DELETE;
        new QueryCardMenage(getOptions(), card.getId(), action, new QueryCardMenage.OnWfpSetDefaultListener() {
            @Override
            public void onSuccess() {
                // Both the list and the remove-item state are reloaded after the change.
                updateCards();
            }

            @Override
            public void onError(Exception e) {
                Toasty.error(getBaseContext(), e.getMessage()).show();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_payment_cards, menu);
        // On the first inflate the flag is still false, so the item stays hidden until
        // CardAvailable succeeds and invalidates the menu.
        menu.findItem(R.id.remove_card).setVisible(mCardAvailable);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.remove_card) {
            // The dialog does the removal itself and reports nothing back. The flag lets
            // onWindowFocusChanged refresh the cards once the dialog has closed.
            mRemoveAsked = true;
            new CustomViewHelper(this).showMessageBeforeRemoveCard(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // the removal dialog has closed
        if (hasFocus && mRemoveAsked) {
            mRemoveAsked = false;
            // The refresh runs whether or not the card was removed, because the outcome of the
            // dialog is not known here.
            updateCards();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null result, for example when the form is left without an answer, does nothing and
        // shows no toast.
        if (requestCode == WfpSdkWrapper.REQUEST_CODE_OK && data != null) {
            // Only the exact WAY_FOR_PAY_SUCCESS value counts as bound. Any other or missing
            // result shows card_not_bound.
            if (WebPayCard.WAY_FOR_PAY_SUCCESS.equals(data.getStringExtra(WebPayCard.BUNDLE_RESULT))) {
                updateCards();
            } else {
                Toasty.error(getBaseContext(), R.string.card_not_bound).show();
            }
        }
    }

    @Override
    public boolean setDisplayHomeAsUpEnabled() {
        return true;
    }

    @Override
    public int setResourceLayout() {
        return R.layout.activity_payment_cards;
    }
}
