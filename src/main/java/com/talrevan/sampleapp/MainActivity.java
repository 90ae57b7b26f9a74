/*
 * Initializes TalreVanSDK with the app key and secret, then reports an open on each start, and
 * each button handler sends one fixed sample event to the SDK. Android runs onCreate before
 * onStart and before any click, so initialize comes before every other SDK call here.
 * showDeviceData writes the SDK's device info into the shared editText field.
 */
package com.talrevan.sampleapp;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.talrevan.TalreVanSDK;

public class MainActivity extends Activity
{
	static String talreVanAppKey = "REPLACE_WITH_GROW_MOBILE_APP_KEY";
	static String talreVanAppSecret = "REPLACE_WITH_GROW_MOBILE_APP_SECRET";

	TextView editText = null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        
        // This lookup fills the field that showDeviceData writes to; the field stays null until
        // onCreate runs.
        editText = findViewById(R.id.editText);
        
        TalreVanSDK.enableLogging(true); //logging can be disabled in production
        TalreVanSDK.initialize(getApplicationContext(), talreVanAppKey, talreVanAppSecret);
    }
    
    @Override protected void onStart()
    {
        super.onStart();
        
        // This runs on every onStart, so coming back to the activity from the background reports
        // another open.
        TalreVanSDK.reportOpen();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_main, menu);
        return true;
    }
    
    /**
     * The View parameter matches the public void name(View) form that a layout onClick attribute
     * needs.
     */
    public void reportIap(View view)
    {
    	TalreVanSDK.reportInAppPurchase("USD", 1.99f);
    }
    
    public void reportAction(View view)
    {
    	TalreVanSDK.reportAction("Level Up", "3");
    }

    public void reportAdView(View view)
    {
    	TalreVanSDK.reportAdView("Admob");
    }

    public void reportOfferWall(View view)
    {
    	TalreVanSDK.reportOfferWall(0.3f, "Tapjoy");
    }

    public void showDeviceData(View view)
    {
    	String deviceData = TalreVanSDK.getDeviceInfo();
    	
    	editText.setText(deviceData);
    }
}
