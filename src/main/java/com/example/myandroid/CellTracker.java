package com.example.myandroid;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Pair;
import android.widget.TextView;

import java.io.File;

public class CellTracker extends Activity {
    // The station file, copied by the user into the app directory
    static final String STATION_FILE = "basestations.csv";

    // Directory the station file is read from; BaseStation fills it on first use
    static File outputDir = null;
    private static File appDir = null;

    private BaseStation.BaseStationLoader loader = null;
    private TextView text = null;

    // The app's own external files directory
    static File getAppDir() { return appDir; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the loader is built: while outputDir is still null, the station file is read
        // from this directory.
        appDir = getExternalFilesDir(null);
        loader = new BaseStation.BaseStationLoader(STATION_FILE);
        loader.setup(STATION_FILE);
        text = new TextView(this);
        setContentView(text);
    }

    // Look up the current cell; without the permission ask for it, the activity resumes after
    @Override
    protected void onResume() {
        super.onResume();
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
            return;
        }
        TelephonyManager telephony = getSystemService(TelephonyManager.class);
        // A missing or non-GSM cell stays unknown: all zeros
        int lac = 0;
        int cid = 0;
        int networkCode = 0;
        int cellOffset = 0;
        CellLocation location = telephony.getCellLocation();
        if (location instanceof GsmCellLocation) {
            GsmCellLocation gsm = (GsmCellLocation) location;
            lac = gsm.getLac();
            cid = gsm.getCid();
            // The scrambling code is the offset that picks among stations sharing lac, cid and
            // network code.
            cellOffset = gsm.getPsc();
        }
        // The network code (MNC) follows the three-digit MCC
        String operator = telephony.getNetworkOperator();
        // Operator "20403" gives network code 3; an operator of three characters or fewer leaves
        // it 0.
        if (operator != null && operator.length() > 3) {
            networkCode = Integer.parseInt(operator.substring(3));
        }
        // A zero in any key field finds no station, so an unknown cell shows latitude and
        // longitude 0.0.
        Pair<Double, Double> where = loader.findCoordinates(lac, cid, networkCode, cellOffset);
        text.setText("Cell " + lac + ":" + cid + " " + networkCode + ":" + cellOffset + "\n"
                + loader.getCount() + " known base stations\n"
                + "Latitude " + where.first + "\nLongitude " + where.second);
    }
}
