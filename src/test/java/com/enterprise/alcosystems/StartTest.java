package com.enterprise.alcosystems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startsMainScreen() {
        android.location.LocationManager lm = (android.location.LocationManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
        for (String p : lm.getAllProviders()) System.out.println("PROVIDER " + p + " " + lm.isProviderEnabled(p));
        com.enterprise.alcosystems.alco_enterprise.BackendHTTPService svc = Robolectric.buildService(com.enterprise.alcosystems.alco_enterprise.BackendHTTPService.class).create().get();
        shadowOf(ALApp.getInstance()).setComponentNameAndServiceForBindService(new android.content.ComponentName(ALApp.getInstance(), com.enterprise.alcosystems.alco_enterprise.BackendHTTPService.class), svc.onBind(null));
        ConnectActivity activity = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        assertTrue(ALApp.getInstance() != null);
        assertEquals("v 1.9.3", ((TextView) activity.findViewById(R.id.version_textview)).getText().toString());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.button_bt_connect).getVisibility());
        System.out.println("SERVICE " + shadowOf(ALApp.getInstance()).getNextStartedService());
    }
}
