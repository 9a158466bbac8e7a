/*
 * Each test points CellTracker.outputDir at a fresh temporary folder, writes the station file
 * there and sets up a loader the way CellTracker.onCreate does. It then checks which lines become
 * stations, the getCount values that mark setup state, and lookups by all four key fields.
 */
package com.example.myandroid;

import static org.junit.Assert.assertEquals;

import android.util.Pair;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The station file rules and the lookup, through the loader as CellTracker uses it
@RunWith(RobolectricTestRunner.class)
public class BaseStationTest {
    /**
     * The pair findCoordinates is expected to return when nothing matches.
     */
    private static final Pair<Double, Double> NONE = Pair.create(0.0, 0.0);

    @Rule
    public TemporaryFolder appDir = new TemporaryFolder();

    @Before
    public void pointAtAppDir() {
        // Runs before each test, so a test that writes nothing sees a missing station file.
        CellTracker.outputDir = appDir.getRoot();
    }

    private File stationFile() {
        return new File(CellTracker.outputDir, CellTracker.STATION_FILE);
    }

    private BaseStation.BaseStationLoader load(String text) throws IOException {
        Files.writeString(stationFile().toPath(), text);
        BaseStation.BaseStationLoader loader =
                new BaseStation.BaseStationLoader(CellTracker.STATION_FILE);
        loader.setup(CellTracker.STATION_FILE);
        return loader;
    }

    @Test
    public void countsOnlyReadableStationsOnce() throws IOException {
        BaseStation.BaseStationLoader loader = load(
                "9,9,9,9,9.5,9.5\n"            // header, skipped though it would parse
                + "1,1,1,1,1.5,1.5\n"
                + "; comment\n# comment\n% comment\n/ comment\n"
                + "\n"
                + "2,2,two,2,2.5,2.5\n"
                + "3,3,3,3,3.5\n"
                + "4 , 4 ,4, 4 , 4.5 , 4.5\n"
                + "5,5,5,10,5.5,5.5,2,3\n");   // offsets 10, 12 and 14
        // Five stations: the rows keyed 1 and 4, plus three from the last row. The header,
        // comments, blank line, non-numeric row and five-field row add none.
        assertEquals(5, loader.getCount());
        Files.writeString(stationFile().toPath(), "6,6,6,6,6.5,6.5\n", StandardOpenOption.APPEND);
        // The appended row stays uncounted, so a second setup does not reread the file.
        loader.setup(CellTracker.STATION_FILE);
        assertEquals(5, loader.getCount());
    }

    @Test
    public void countMarksSetupState() {
        BaseStation.BaseStationLoader loader =
                new BaseStation.BaseStationLoader(CellTracker.STATION_FILE);
        // Expected counts: -1 before setup, -2 after setup(null), 0 for an absent file.
        assertEquals(-1, loader.getCount());
        loader.setup(null);
        assertEquals(-2, loader.getCount());
        BaseStation.BaseStationLoader missing =
                new BaseStation.BaseStationLoader(CellTracker.STATION_FILE);
        missing.setup(CellTracker.STATION_FILE);
        assertEquals(0, missing.getCount());
    }

    // 24 stations that differ pairwise in one key field only, written out of order
    private static int[] gridKey(int i) {
        // Splits i over 2×2×2×3 values, so i = 7 gives 1, 2, 1, 2. No field reaches 3, so the
        // ranged row keyed 3,3,3 stays distinct.
        return new int[] {1 + i / 12, 1 + (i / 6) % 2, 1 + (i / 3) % 2, 1 + i % 3};
    }

    @Test
    public void findsEveryStationWrittenOutOfOrder() throws IOException {
        StringBuilder text = new StringBuilder("lac,cid,net,offset,lat,lon\n");
        for (int k = 0; k < 24; k++) {
            // Because 7 and 24 share no factor, this visits each i exactly once: 0, 7, 14, 21, 4
            // and so on.
            int i = (k * 7) % 24;
            int[] key = gridKey(i);
            text.append(key[0] + "," + key[1] + "," + key[2] + "," + key[3] + ","
                    + (10 + i) + "," + (20 + i) + "\n");
            if (k == 12) text.append("3,3,3,10,7.5,8.5,2,3\n");
        }
        BaseStation.BaseStationLoader loader = load(text.toString());
        for (int i = 0; i < 24; i++) {
            int[] key = gridKey(i);
            assertEquals(Pair.create(10.0 + i, 20.0 + i),
                    loader.findCoordinates(key[0], key[1], key[2], key[3]));
        }
        for (int offset = 10; offset <= 14; offset += 2) {
            assertEquals(Pair.create(7.5, 8.5), loader.findCoordinates(3, 3, 3, offset));
        }
    }

    @Test
    public void unknownOrZeroKeyGivesNoCoordinates() throws IOException {
        BaseStation.BaseStationLoader loader = load("lac,cid,net,offset,lat,lon\n"
                + "0,1,1,1,1.5,1.5\n1,0,1,1,1.5,1.5\n1,1,0,1,1.5,1.5\n1,1,1,0,1.5,1.5\n"
                + "3,3,3,10,7.5,8.5,2,3\n");
        // Offset 11 falls between the expanded offsets 10 and 12.
        assertEquals(NONE, loader.findCoordinates(3, 3, 3, 11));
        // Each of these keys has a row in the file, yet a zero field still gives NONE.
        assertEquals(NONE, loader.findCoordinates(0, 1, 1, 1));
        assertEquals(NONE, loader.findCoordinates(1, 0, 1, 1));
        assertEquals(NONE, loader.findCoordinates(1, 1, 0, 1));
        assertEquals(NONE, loader.findCoordinates(1, 1, 1, 0));
        assertEquals(NONE, new BaseStation.BaseStationLoader(CellTracker.STATION_FILE)
                .findCoordinates(3, 3, 3, 10));
    }
}
