/*
 * Starts CellTracker under Robolectric with a three-row station file, granted location permission
 * and a faked GSM cell and network operator. It then checks the coordinates and station count that
 * the activity shows.
 */
package com.example.myandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CellTrackerTest {
    // Android starts CellTracker, which loads the station file and shows the current cell's place
    @Test
    public void showsCoordinatesOfCurrentCell() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CellTracker.outputDir = null;
        Files.writeString(new File(app.getExternalFilesDir(null), CellTracker.STATION_FILE).toPath(),
                "lac,cid,net,offset,lat,lon\n"
                + "300,400,5,9,10.5,20.5\n"
                + "100,200,3,7,52.25,4.75\n"
                + "100,200,3,8,1.5,2.5\n");
        // Without the fine-location grant, onResume requests permissions and returns before any
        // lookup.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        GsmCellLocation cell = new GsmCellLocation();
        cell.setLacAndCid(100, 200);
        // Offset 7 selects the 52.25 row. The offset-8 row shares lac, cid and network code.
        cell.setPsc(7);
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setCellLocation(cell);
        // onResume drops the first three digits, so "20403" gives network code 3.
        shadowOf(telephony).setNetworkOperator("20403");

        // setup() runs onCreate, which loads the file, then onResume, which does the lookup.
        CellTracker activity = Robolectric.buildActivity(CellTracker.class).setup().get();

        assertEquals("com.example.myandroid", activity.getPackageName());
        ViewGroup content = activity.findViewById(android.R.id.content);
        String shown = ((TextView) content.getChildAt(0)).getText().toString();
        assertTrue(shown, shown.contains("Latitude 52.25\nLongitude 4.75"));
        assertTrue(shown, shown.contains("3 known base stations"));
    }
}
