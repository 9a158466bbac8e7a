/*
 * Loads a table of known cell base stations from a comma-separated text file in the app's output
 * directory and answers lookups from a cell identity (lac, cid, network code, cell offset) to a
 * latitude/longitude pair. BaseStationLoader.setup reads the file twice: a first pass counts the
 * entries so the array can be sized, and a second pass fills it. The filled array is handed to
 * StationIndex, which sorts it in place on the four identity fields and binary-searches it for
 * each findCoordinates call. A (0, 0) pair means "unknown" throughout, and lookups return it until
 * setup has read at least one station.
 */
package com.example.myandroid;

import android.util.Log;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

class BaseStation {
    /**
     * Both flags are false and only gate logging, so they never change results.
     */
    private static boolean debug = false;
    private static boolean verbose = false;

    private int lac = 0;
    private int cid = 0;
    private int networkCode = 0;
    /**
     * Lines in the file can expand into several records that differ only in this field, one per
     * step.
     */
    private int cellOffset = 0;
    private double latitude = 0;
    private double longitude = 0;

    private BaseStation(int lac, int cid, int networkCode, int cellOffset,
                double latitude, double longitude) {
        this.lac = lac;
        this.cid = cid;
        this.networkCode = networkCode;
        this.cellOffset = cellOffset;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    static class BaseStationLoader {

        /**
         * Sized by the counting pass, then filled by the storing pass; StationIndex later reorders
         * this same array.
         */
        private BaseStation[] stations = null;
        private StationIndex index = null;
        /**
         * Overwritten by setup before any read, so the constructor's name only shows in log
         * messages.
         */
        private String baseFileName = null;
        private int count = 0;

        // Constructor
        BaseStationLoader(String baseFileName) {
            this.baseFileName = baseFileName;
            // -1 means setup has not run yet; setup replaces it with -2, 0 or the number of
            // stations read.
            this.count = -1;
        }

        // Get count of number of base stations
        int getCount() { return count; }

        // Find the coordinates for a known base station, if possible.
        // Returns (0, 0) when the base station is not known.
        Pair<Double, Double> findCoordinates(
                int gsmLac, int gsmCid,
                int gsmNetworkCode, int gsmCellOffset) {
            // Error out if base stations not read
            if (count <= 0) return Pair.create((double) 0, (double) 0);
            // With a zero lac the message leaves lac out and joins the fields with colons.
            if (debug) {
                if (gsmLac == 0) Log.i("findCoordinates",
                        gsmCid + ":" + gsmNetworkCode + ":" + gsmCellOffset);
                else Log.i("findCoordinates",
                        gsmLac + ":" + gsmCid + " " + gsmNetworkCode + ":" + gsmCellOffset);
            }
            if (debug) Log.i("findCoordinates", " nBaseStations " + count
                    + " baseFileName " + baseFileName);
            // A zero in any of the four fields returns (0, 0) without searching.
            if ((gsmLac == 0) || (gsmCid == 0)
                    || (gsmNetworkCode == 0) || (gsmCellOffset == 0)) return Pair.create((double) 0,
                    (double) 0);
            // search
            BaseStation search = new BaseStation(gsmLac, gsmCid, gsmNetworkCode, gsmCellOffset,
                    0, 0);
            int where = index.find(search);
            if (debug) Log.i("findCoordinates", "Search returns index " + where);
            // find returns -1 when no entry matches; otherwise the index is into the sorted array.
            if (where < 0) return Pair.create((double) 0, (double) 0);
            return index.getCoordinates(where);
        }

        // Read base station descriptions and build the sorted index.
        // Afterwards count is the number of base stations read, 0 if none,
        // or -2 if no file name was given
        void setup(String fileName) {
            // only one setup
            if (count != -1) {
                // A second call does nothing, even when the first found no file or no stations, so
                // there is no retry.
                return;
            }
            // -2 marks that setup has been attempted
            count = -2;
            if (fileName == null) {
                return;
            }
            // the given name is the file read
            baseFileName = fileName;
            // The counting and storing passes both read the file named by baseFileName, which was
            // just set above.
            int nRead = readBaseStations(fileName);
            if (nRead == 0) {
                count = 0;
                return;
            }
            if (debug) Log.i("setupBaseStations", "Read " + nRead + " known base stations");
            if (nRead > 0) {
                // initialize is given nRead rather than the array length, so only the slots the
                // storing pass filled are sorted and searched.
                index = new StationIndex(stations);
                index.initialize(nRead);
                if (debug) Log.i("setupBaseStations", "Sorted " + index.getSize() + " known base stations");
            }
            count = nRead;
        }

        // Call to read base stations known positions
        private int readBaseStations(String stationFileName) {
            if (verbose) Log.v("readBaseStations",
                    "Trying to read base stations in file " + stationFileName);
            // Counting pass: parses every line but writes nothing, so the array can be sized
            // exactly.
            int baseStationCount = readBaseStationFile(false);
            // If no base stations just return
            if (baseStationCount == 0) return 0;
            // Else, allocate array
            if (verbose) Log.v("readBaseStations", "Allocation for "
                    + baseStationCount + " base stations");
            stations = new BaseStation[baseStationCount];
            int nRead = readBaseStationFile(true);
            // The two passes can disagree if the file's contents differ between them; the mismatch
            // is only logged and nRead is still used.
            if (nRead != baseStationCount) {
                Log.e("readBaseStations", "Bad file read of " + stationFileName + " "
                        + baseStationCount + " " + nRead);
            }
            if (verbose) Log.v("readBaseStations",
                    "Managed to read " + nRead + " base station entries");
            return nRead;
        }

        /**
         * processMode false counts entries; true also stores them into stations starting at slot
         * 0.
         */
        private int readBaseStationFile(boolean processMode) {
            // Open, read and parse base station list file, but do nothing if file open fails
            if (processMode && stations == null) return 0;
            if (CellTracker.outputDir == null) {
                // The output directory is filled in on first use and then shared through
                // CellTracker.
                CellTracker.outputDir = CellTracker.getAppDir();
            }
            if (verbose) Log.v("readBaseStationFile",
                    "fAppDir " + CellTracker.outputDir + " baseFileName " + baseFileName);
            File file = new File(CellTracker.outputDir, baseFileName);
            try (InputStream inStream = new FileInputStream(file)) {
                int stationCount = 0;
                try (
                        InputStreamReader streamReader = new InputStreamReader(inStream);
                        BufferedReader reader = new BufferedReader(streamReader);
                ) {
                    int lineCount = 0;
                    // the first line is a header and is skipped
                    String line = reader.readLine();
                    while (true) {
                        if (line == null) break;
                        line = reader.readLine();
                        if (line == null) break;
                        // Blank lines are skipped before lineCount is incremented, so lineCount
                        // counts only non-blank data lines, from 0, for error messages.
                        if (line.length() < 1)  continue;
                        int lineNStations = scanBaseStationLine(line, stationCount,
                                lineCount, processMode);
                        // The running total is also the first slot for the next line's records,
                        // which keeps the array filled contiguously from 0.
                        stationCount += lineNStations;
                        lineCount++;
                    }
                } catch (IOException e) {
                    // a read error keeps the stations counted so far
                    Log.e("readBaseStationFile",
                            "File " + baseFileName + " I/O exception " + e);
                }
                // Reached both after normal end of file and after a read error inside the inner
                // try.
                return stationCount;
            } catch (FileNotFoundException e) {
                if (verbose) Log.v("readBaseStationFile",
                        "File " + baseFileName + " not found ");
                // A missing file gives 0, which setup turns into count 0.
                return 0;
            } catch (IOException e) {
                if (verbose) Log.w("readBaseStationFile",
                        "File " + baseFileName + " I/O exception " + e);
                return 0;
            }
        }

        private int scanBaseStationLine(String line, int lineStationBase,
                int lineCount, boolean processMode) {
            if (line.length() < 1) return 0;
            char c0 = line.charAt(0);
            // Lines starting with ';', '#', '%' or '/' are comments and add no stations.
            if (c0 == ';' || c0 == '#' || c0 == '%' || c0 == '/') return 0;
            // Fields are split on commas with any surrounding whitespace, so "100 ,
            // 200,3,4,51.5,-0.1" gives six fields.
            String[] stationDescription = line.split("\\s*,\\s*");
            if (stationDescription.length < 5) {
                Log.e("scanBaseStationLine", "ERROR: fewer than 5 parameters ("
                    + stationDescription.length + ") in line " + lineCount + ": " + line);
                return 0;
            }
            int stationLAC = 0;
            int stationCID = 0;
            int stationNetworkCode = 0;
            int stationCellOffset = 0;
            double stationLatitude = 0;
            double stationLongitude = 0;
            int stationStep = 0;
            int stationCount = 1;
            int jn = 0;
            try {
                stationLAC = Integer.parseInt(stationDescription[0]);
                stationCID = Integer.parseInt(stationDescription[1]);
                stationNetworkCode = Integer.parseInt(stationDescription[2]);
                stationCellOffset = Integer.parseInt(stationDescription[3]);
                stationLatitude = Double.parseDouble(stationDescription[4]);
                stationLongitude = Double.parseDouble(stationDescription[5]);
                // Optional seventh field: the step added to the cell offset for each extra record;
                // a bad value falls back to 0.
                if (stationDescription.length > 6) {
                    try {
                        stationStep = Integer.parseInt(stationDescription[6]);
                    } catch (NumberFormatException e) {
                        Log.e("scanBaseStationLine", "bad argument "
                                + stationDescription[6] + " line " + lineCount + " " + e);
                        stationStep = 0;
                    }
                }
                // Optional eighth field: how many records the line expands into; a bad value falls
                // back to 1.
                if (stationDescription.length > 7) {
                    try {
                        stationCount = Integer.parseInt(stationDescription[7]);
                    } catch (NumberFormatException e) {
                        Log.e("scanBaseStationLine", "bad argument "
                                + stationDescription[7] + " line " + lineCount + " " + e);
                        stationCount = 1;
                    }
                }
                // With a zero step, records would be identical, so only one is made. Example:
                // offset 10, step 2, count 3 gives offsets 10, 12 and 14, all with the same
                // coordinates.
                if (stationStep == 0) stationCount = 1;
                // In the counting pass the line reports how many slots it needs without touching
                // the array.
                if (!processMode) return stationCount;
                for (jn = 0; jn < stationCount; jn++) {
                    stations[lineStationBase + jn] = new BaseStation(
                            stationLAC, stationCID, stationNetworkCode,
                            stationCellOffset + jn*stationStep, stationLatitude, stationLongitude);
                }
            } catch (NumberFormatException e) {
                Log.e("scanBaseStationLine", "Unable to parse " + line + " " + lineCount + " " + e);
                return 0;
            } catch (ArrayIndexOutOfBoundsException e) {
                Log.e("scanBaseStationLine", "ArrayIndexOutOfBounds " + line + " "
                        + lineCount + " " + e);
                return 0;
            }
            return stationCount;
        }

    }

    /**
     * Shares the loader's array and sorts it in place, so the loader's order changes too.
     */
    private static class StationIndex {
        private BaseStation[] stations = null;
        private int size = 0;

        // Constructor
        StationIndex(BaseStation[] stations) {
            this.stations = stations;
            this.size = 0;
        }

        // Get size of index
        int getSize() { return size; }

        // Initialize
        void initialize(int nitems) {
            // size is set before the null check, so getSize reports nitems even when there is
            // nothing to sort.
            this.size = nitems;
            if (stations == null) return;
            if (size == 0) return;
            quickSort(0, size - 1);
        }

        // Search the index for a particular base station
        int find(BaseStation gotOne) {
            // Binary search over the first size entries; it is valid only after initialize has
            // sorted them with the same compare. Example: with size 5 it probes 2, then 3 or 0,
            // and so on, until a match or until top passes bottom.
            if (stations == null) return -1;
            if (size == 0) return -1;
            int bottomElement = 0;
            int topElement = size - 1;
            while (true) {
                if (topElement < bottomElement) return -1;
                int middleElement = (topElement + bottomElement)/2;
                if (compare(gotOne, stations[middleElement]) > 0) {
                    // travel up the index for larger elements
                    bottomElement = middleElement + 1;
                }
                else if (compare(gotOne, stations[middleElement]) < 0) {
                    // travel down the index for smaller elements
                    topElement = middleElement - 1;
                }
                else {
                    // If several entries share an identity, whichever one the search reaches first
                    // is returned, so its coordinates depend on the sort order.
                    return middleElement;
                }
            }
        }

        // Get the coordinates for a particular base station in the index, by index value
        Pair<Double, Double> getCoordinates(int where) {
            // The index is not range-checked; findCoordinates passes only values of 0 or more from
            // find.
            return Pair.create(stations[where].latitude, stations[where].longitude);
        }

        // Function to compare two base station records
        private int compare(BaseStation a, BaseStation b) {
            // Orders by lac, then cid, then network code, then cell offset; coordinates are
            // ignored, so records with the same identity compare equal.
            if (a.lac < b.lac) return -1;
            if (a.lac > b.lac) return 1;
            if (a.cid < b.cid) return -1;
            if (a.cid > b.cid) return 1;
            if (a.networkCode < b.networkCode) return -1;
            if (a.networkCode > b.networkCode) return 1;
            return Integer.compare(a.cellOffset, b.cellOffset);
        }

        // Function to swap two array members
        private void swap(int indexA, int indexB) {
            BaseStation temp = stations[indexA];
            stations[indexA] = stations[indexB];
            stations[indexB] = temp;
        }

        // Recursive quick sort
        void quickSort(int lowerIndex, int higherIndex) {
            int i = lowerIndex;
            int j = higherIndex;
            BaseStation pivot = stations[lowerIndex + (higherIndex-lowerIndex)/2];
            while (i < j) {
                while (compare(stations[i], pivot) < 0) i++;
                while (compare(stations[j], pivot) > 0) j--;
                // After the inner scans, i stops on an element not below the pivot and j on one
                // not above it; swapping them and stepping both inward keeps smaller elements left
                // of i and larger ones right of j.
                if (i <= j) {
                    swap(i, j);
                    i++;
                    j--;
                }
            }
            // Recurses on each side only when it still has at least two elements.
            if (lowerIndex < j) quickSort(lowerIndex, j);
            if (i < higherIndex) quickSort(i, higherIndex);
        }

    }

}
