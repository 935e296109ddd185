package org.ta.easy.view.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;

import org.ta.easy.R;

/**
 * Builder around a Material Snackbar: set options with the setters, call build(), then show().
 * Setters only store values, so changes made after build() take effect on the next build().
 */
public class SnackBarMod extends ContextWrapper
{
    private View mView;

    private int mDuration;
    private int mGravity;
    private int mBackgroundColor;


    private String mTitleText; // Title text
    private String mActionText; // Action button text
    private View.OnClickListener mOnActionClickListener;
    private boolean mDismissOnClick;
    private Typeface mTfTitle;
    private Typeface mTfAction;
    private int mActionTextColor; // Action button text color
    private int mTitleTextColor; // Title text color

    private Drawable mTitleIconDrawable; // Title icon
    private Drawable mActionIconDrawable; // Action button icon
    private IconPosition mIconPositionTitle;
    private IconPosition mIconPositionAction;
    private int mIconTitlePadding; // Padding of the title icon
    private int mIconActionPadding; // Padding of the action icon

    private Snackbar snackbar;

    enum IconPosition {
        LEFT, RIGHT, TOP, BOTTOM
    }

    public enum Duration
    {
        SHORT(Snackbar.LENGTH_SHORT),
        LONG(Snackbar.LENGTH_LONG),
        INDEFINITE(Snackbar.LENGTH_INDEFINITE);

        private int id;

        Duration(int id)
        {
            this.id = id;
        }

        public int getId()
        {
            return id;
        }
    }

    public enum Gravity
    {
        TOP(android.view.Gravity.TOP),
        BOTTOM(android.view.Gravity.BOTTOM);

        private int id;

        Gravity(int id)
        {
            this.id = id;
        }

        public int getId()
        {
            return id;
        }
    }


    public class SnackbarModException extends RuntimeException
    {
        SnackbarModException(String message)
        {
            super(message);
        }
    }

    private static int getAttribute(Context context, int attr)
    {
        // If the attribute does not resolve, data keeps its initial 0, which as a colour is fully
        // transparent.
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(attr, typedValue, true);
        return typedValue.data;
    }
    public SnackBarMod(Activity activity)
    {

        super(activity);

        // Anchors to the first child of the activity's content frame, so the layout must already
        // be set when this runs. An empty content frame leaves mView null, and build() then
        // throws.
        mView = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Resolved against the application theme, not the activity theme, so an accent colour set
        // only on the activity is not picked up.
        mBackgroundColor = getAttribute(activity.getApplication(), R.attr.colorAccent);

        mIconPositionTitle = IconPosition.LEFT; // By default, the position of icon to left
        mIconPositionAction = IconPosition.RIGHT; // By default, the position of icon to right
        mDismissOnClick = false; // By default, dismiss on click not allowed
        mTitleTextColor = Color.WHITE; // By default, the title text color white
        mActionTextColor = Color.YELLOW; // By default, the action button text color yellow
        mTfTitle = Typeface.DEFAULT;; // By default, the title default style
        mTfAction = Typeface.DEFAULT;; // By default, the action button default style

        mTitleIconDrawable = null; // By default, the title icon not set
        mActionIconDrawable = null; // By default, the action button icon not set

        mIconTitlePadding = 0; // Padding of title icon set to 0
        mIconActionPadding = 0; // Padding of action icon set to 0

        mDuration = Duration.SHORT.getId();
        mGravity = Gravity.BOTTOM.getId();
    }

    public SnackBarMod(View view)
    {
        super(view.getContext());

        mView = view;
        mBackgroundColor = getAttribute(mView.getContext(), R.attr.colorAccent);

        mIconPositionTitle = IconPosition.LEFT; // By default, the position of icon to left
        mIconPositionAction = IconPosition.RIGHT; // By default, the position of icon to right
        mDismissOnClick = false; // By default, dismiss on click not allowed
        mTitleTextColor = Color.WHITE; // By default, the title text color white
        mActionTextColor = Color.YELLOW; // By default, the action button text color yellow
        mTfTitle = Typeface.DEFAULT;; // By default, the title default style
        mTfAction = Typeface.DEFAULT;; // By default, the action button default style

        mTitleIconDrawable = null; // By default, the title icon not set
        mActionIconDrawable = null; // By default, the action button icon not set

        mIconTitlePadding = 0; // Padding of title icon set to 0
        mIconActionPadding = 0; // Padding of action icon set to 0

        mDuration = Duration.SHORT.getId();
        mGravity = Gravity.BOTTOM.getId();
    }

    public SnackBarMod setMessage(String title, int color)
    {
        mTitleText = title;
        mTitleTextColor = color;
        return this;
    }

    public SnackBarMod setMessage(String title)
    {
        // Overloads without a colour reset the title colour to white, replacing any colour set
        // earlier.
        setMessage(title, Color.WHITE);
        return this;
    }

    public SnackBarMod setMessage(int id)
    {
        // Resolved through this wrapper's own context.
        setMessage(getString(id),Color.WHITE);
        return this;
    }

    public SnackBarMod setDismissible()
    {
        mDismissOnClick=true;
        return this;
    }
    public SnackBarMod setAction(String actionText, int actionTextColor,
                                 View.OnClickListener onActionClickListener)
    {
        mOnActionClickListener = onActionClickListener;
        mActionText = actionText;
        mActionTextColor = actionTextColor;
        return this;
    }

    public SnackBarMod setAction(String actionText)
    {
        // The action colour becomes white here, so the yellow default remains only when no
        // setAction overload is called.
        setAction(actionText, Color.WHITE, null);
        return this;
    }

    public SnackBarMod setAction(int id)
    {
        setAction(mView.getContext().getString(id), Color.WHITE, null);
        return this;
    }


    public SnackBarMod setAction(String actionText,
                                 View.OnClickListener onActionClickListener)
    {
        setAction(actionText, Color.WHITE, onActionClickListener);
        return this;
    }

    public SnackBarMod setAction(int id,
                                 View.OnClickListener onActionClickListener)
    {
        setAction(mView.getContext().getString(id), Color.WHITE, onActionClickListener);
        return this;
    }

    public SnackBarMod setAction(
                                 View.OnClickListener onActionClickListener)
    {
        // With only a listener, the action text is the platform "cancel" string.
        setAction(mView.getContext().getString(android.R.string.cancel), Color.WHITE, onActionClickListener);
        return this;
    }
    public SnackBarMod setBackground(int color)
    {
        mBackgroundColor = color;
        return this;
    }

    public SnackBarMod setDuration(Duration durationMillis)
    {
        mDuration = durationMillis.getId();
        return this;
    }

    /**
     * Passed unchanged to Snackbar.make, which takes a LENGTH_ constant or a duration in
     * milliseconds.
     */
    public SnackBarMod setDuration(int durationMillis)
    {
        mDuration = durationMillis;
        return this;
    }

    /* Set the position of the snackbar: TOP or BOTTOM */
    public SnackBarMod setGravity(Gravity gravity)
    {
        // build() only tests for TOP, so any other value keeps the default bottom placement.
        mGravity = gravity.getId();
        return this;
    }

    public SnackBarMod setTitleFont(Typeface title)
    {
        mTfTitle = title;
        return this;
    }

    public SnackBarMod setActionFont(Typeface action)
    {
        mTfAction = action;
        return this;
    }

    public SnackBarMod setTitleIcon(Drawable icon, IconPosition position, int padding)
    {
        mTitleIconDrawable = icon;
        mIconPositionTitle = position;
        mIconTitlePadding = padding;
        return this;
    }

    public SnackBarMod setActionIcon(Drawable icon, IconPosition position, int padding)
    {
        mActionIconDrawable = icon;
        mIconPositionAction = position;
        mIconActionPadding = padding;
        return this;
    }

    public SnackBarMod build()
    {
        if (mView == null)
        {
            throw new SnackbarModException("view mast be set");
        }

        // Each build() makes a new Snackbar, and show() and dismiss() then act only on the newest
        // one.
        snackbar =Snackbar.make(mView, mTitleText, mDuration);
        // The action is attached only with a listener. setAction(String) and setAction(int) pass
        // null, so their text never appears, though the action view is still coloured and styled
        // below.
        if (mOnActionClickListener != null)
        {
            snackbar.setAction(mActionText, mOnActionClickListener);
        }
        // Top placement works by editing the snackbar view's own layout params. Any parent other
        // than a CoordinatorLayout must supply FrameLayout params for the cast below.
        if(mGravity== Gravity.TOP.getId()){
            ViewGroup.LayoutParams params=snackbar.getView().getLayoutParams();
            if( params instanceof CoordinatorLayout.LayoutParams){
                ((CoordinatorLayout.LayoutParams)params).gravity=android.view.Gravity.TOP;
            }else {
                ((FrameLayout.LayoutParams)params).gravity=android.view.Gravity.TOP;
            }
            // Setting the params back is what makes the new gravity apply at the next layout.
            snackbar.getView().setLayoutParams(params);
        }

        // Get snackbar layout view
        View layout = snackbar.getView();
        if (mDismissOnClick)
        {
            // Reads the snackbar field when tapped, so it dismisses whichever snackbar the field
            // holds at that moment.
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    snackbar.dismiss();
                }
            });
        }
        // Get the TextView of the title
        TextView textView = layout.findViewById(R.id.snackbar_text);
        // Get the TextView of the action
        TextView actionView = layout.findViewById(R.id.snackbar_action);

        textView.setTextColor(mTitleTextColor);
        actionView.setTextColor(mActionTextColor);
        layout.setBackgroundColor(mBackgroundColor);

        textView.setTypeface(mTfTitle);
        actionView.setTypeface(mTfAction);


        // The title icon is centred vertically beside the text, and the action icon is centred
        // both ways.
        setIcon(textView, mTitleIconDrawable, mIconPositionTitle, android.view.Gravity.CENTER_VERTICAL, mIconTitlePadding);
        setIcon(actionView, mActionIconDrawable, mIconPositionAction, android.view.Gravity.CENTER, mIconActionPadding);
        return this;
    }


    /**
     * setCompoundDrawablesWithIntrinsicBounds replaces all four slots, so a null drawable clears
     * any icon. Gravity and padding are applied even without an icon.
     */
    private void setIcon(TextView view, Drawable drawable, IconPosition position, int gravity, int padding){
        view.setGravity(gravity);
        view.setCompoundDrawablePadding(padding);
        // position must not be null: a switch on a null enum throws NullPointerException.
        switch (position)
        {
            case LEFT:
                view.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                break;
            case RIGHT:
                view.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
                break;
            case TOP:
                view.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
                break;
            case BOTTOM:
                view.setCompoundDrawablesWithIntrinsicBounds(null, null, null, drawable);
                break;

        }

    }

    public void show()
    {
        if (snackbar != null)
        {
            snackbar.show();
        }
    }

    /**
     * The null check runs when the delay ends, so build() may be called after this post as long as
     * it runs before the delay elapses.
     */
    public void show(long delayMillis)
    {
        mView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (snackbar != null)
                {
                    snackbar.show();
                }
            }
        }, delayMillis);
    }

    /**
     * False before build().
     */
    public boolean isShowing(){
        return snackbar!=null && snackbar.isShown();
    }
    public void dismiss()
    {
        if (snackbar != null)
        {
            snackbar.dismiss();
        }
    }

}
