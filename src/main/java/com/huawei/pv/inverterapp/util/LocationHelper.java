package com.huawei.pv.inverterapp.util;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.ui.dialog.ConfirmDialog;

/**
 * 检查GPS开关并获取位置
 */
public class LocationHelper {

    private Context context;

    /**
     * Set the current Context. activity can be transferred, which is a subclass of Context.
     *
     * @param context context
     */
    public LocationHelper(Context context) {
        this.context = context;
    }


    /**
     * 方法描述：判断是否开启GPS
     *
     * @return boolean Judge whether GPS is enabled. If it is enabled, return true. Otherwise, return false.
     */
    public boolean ensureGpsEnabled() {
        // 获取位置管理服务
        LocationManager locationManager;
        String serviceName = Context.LOCATION_SERVICE;
        // Assumes the location service is available, because the result is used without a null
        // check.
        locationManager = (LocationManager) context.getSystemService(serviceName);
        // Check whether GPS information is present.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            // Returns false as soon as the dialog is shown, without waiting for the user. The
            // caller has to check again after returning from settings.
            return true;
        }

        ConfirmDialog confirmDialog = new ConfirmDialog(context, context.getResources().getString(
                R.string.gps_setting_message),
                context.getString(R.string.gps_setting_ok_button), context.getString(R.string.cancle), true) {
            /**
             * Method function: clicking OK
             */
            @Override
            public void onYesClick() {
                super.onYesClick();
                // Opens the system location source settings, where the user can turn GPS on.
                Intent intent = new Intent();
                // Set the intent parameters.
                intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                // Go to the GPS setting page.
                LocationHelper.this.context.startActivity(intent);

            }
        };
        confirmDialog.show();
        return false;
    }

    /**
     * Method function: get the last known location.
     *
     * @return the location
     */
    public Location getLastKnownLocation() {
        // Obtaining the Location Management Service
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        String provider;
        Criteria criteria = new Criteria();
        // Select the positioning precision. High precision is preferred.
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        // No altitude information is required.
        criteria.setAltitudeRequired(false);
        // No orientation information is required.
        criteria.setBearingRequired(false);
        // Whether to allow paid.
        criteria.setCostAllowed(true);
        // Set the power consumption to low.
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        // Pick the best enabled provider.
        provider = locationManager.getBestProvider(criteria, true);
        if (provider == null) {
            return null;
        }

        // Either the fine or the coarse permission is enough. With neither granted, the method
        // returns null before any lookup.
        if (ActivityCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(context,
                        Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        // Retry up to three times while no location is known.
        Location location = locationManager.getLastKnownLocation(provider);
        for (int i = 0; i < 3 && location == null; i++) {
            location = locationManager.getLastKnownLocation(provider);
        }

        return location;
    }

}
