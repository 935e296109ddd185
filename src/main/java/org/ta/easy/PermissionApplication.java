/*
 * Checks and requests Android runtime permissions for the array given to the constructor.
 * getCheckPermission reports a cached grant at once; otherwise it checks each permission and, only
 * if one is missing, asks the system with request code 100. The activity must pass its permission
 * result to getRequestPermissionsResult, which tells the listener from the last getCheckPermission
 * call either that all were granted or which names were denied.
 */
package org.ta.easy;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.Arrays;

public final class PermissionApplication {

    private static final int MIN_API                = Build.VERSION_CODES.M;
    private static final int PERMISSION_REQUEST_CODE = 100;

    private Activity mActivity;
    private String[] mPermission;
    private OnPermissionListener mListener;
    private boolean mIsPermissionGranted = false;

    public PermissionApplication(String[] permission){
        mPermission = permission;
    }

    public boolean IsPermissionGranted(){
        return mIsPermissionGranted;
    }

    public void getCheckPermission(Activity activity, OnPermissionListener listener){
        mListener  = listener;
        mActivity = activity;
        if(mIsPermissionGranted){
            if(mListener != null){
                mListener.onPermissionGranted();
            }
            return;
        }
        // The grant is cached only when a listener is present. With a null listener this branch is
        // skipped, so a request is sent even when every permission is already granted.
        if(isPermissionsEnabled(mActivity, mPermission) && mListener != null){
            mIsPermissionGranted = true;
            mListener.onPermissionGranted();
            return;
        }
        getRequestPermission(mActivity, mPermission);
    }


    /**
     * Counts granted permissions against the array length, so 2 of 3 gives false and an empty
     * array gives true. Below API 23 permissions are granted at install, so it returns true and
     * also caches the grant.
     */
    public boolean isPermissionsEnabled(Context context, String[] permission) {

        boolean isGranted = false;
        if (Build.VERSION.SDK_INT < MIN_API) {
            mIsPermissionGranted = isGranted = true;
        } else {
            int index = 0;
            for(String per : permission){
                if (ContextCompat.checkSelfPermission(context, per) == PackageManager.PERMISSION_GRANTED) {
                    index ++;
                }
            }
            isGranted = index == permission.length;
        }
        return isGranted;
    }

	private void getApplicationRequestPermission(Activity activity, String[] permission) {
		ActivityCompat.requestPermissions(activity,
				permission,
				PERMISSION_REQUEST_CODE);
	}

    /**
     * Uses the activity stored by the last getCheckPermission call, so that call must come first.
     */
    public void getApplicationRequestPermission(String[] permission){
        if(mIsPermissionGranted ){
            return;
        }
        getApplicationRequestPermission(mActivity, permission);
    }

    private void getRequestPermission(Activity activity, String[] permission) {
    	getApplicationRequestPermission(activity, permission);
    }

    public void getRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode){
            case PERMISSION_REQUEST_CODE:
                // An empty result array, as delivered when the request is interrupted, reports
                // nothing to the listener.
                if(grantResults.length > 0 && mListener != null){
                    String[] deniedPermission = new String[0];
                    // Loops over the names and reads the matching result by index. For example,
                    // {CAMERA, LOCATION} with {GRANTED, DENIED} collects {LOCATION} and leads to
                    // onPermissionDenied.
                    for(int i = 0; i < permissions.length; i++){
                        switch (grantResults[i]){
                            case PackageManager.PERMISSION_GRANTED:
                                break;
                            case PackageManager.PERMISSION_DENIED:
                                deniedPermission = addElement(deniedPermission, permissions[i]);
                                break;
                        }
                    }
                    if(deniedPermission.length == 0){
                        mIsPermissionGranted = true;
                        mListener.onPermissionGranted();
                    }else {
                        mListener.onPermissionDenied(deniedPermission);
                    }
                }
                break;
        }
    }

    private String[] addElement(String[] a, String e) {
        a  = Arrays.copyOf(a, a.length + 1);
        a[a.length - 1] = e;
        return a;
    }

    public interface OnPermissionListener {
        void onPermissionGranted();

        void onPermissionDenied(String[] deniedPermission);
    }

}
