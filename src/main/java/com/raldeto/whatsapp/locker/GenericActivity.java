/*
 * Base activity holding font asset names and typeface fields that subclasses load and apply, plus
 * helpers for closing a screen from a layout click and checking network access.
 */
package com.raldeto.whatsapp.locker;

import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

public class GenericActivity extends AppCompatActivity {
    public static final String ROBOTO_LIGHT = "Roboto-Light.ttf";
    public static final String ROBOTO_MEDIUM = "Roboto-Medium.ttf";
    public static String PREFERENCE_NAME = "GermanClub";
    Typeface typefaceRobotoLight, typefaceRobotoMedium;


    @Override
    protected void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
    }

    /**
     * Takes a View so a layout can bind it as an onClick handler; it only finishes the activity.
     */
    public void back_to_activity(View view) {
        this.finish();
    }

    /**
     * True only when an active network exists and reports connected; no active network yields
     * false.
     */
    public boolean checkInternetConnectivity() {
        boolean is_internet_connected = false;
        ConnectivityManager conn_manager = (ConnectivityManager) getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo active_network = conn_manager.getActiveNetworkInfo();

        if (active_network != null && active_network.isConnected()) {
            is_internet_connected = true;
        }
        return is_internet_connected;
    }

}
