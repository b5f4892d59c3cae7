package ch.garrilin.barcodedvddb.util;

import java.util.HashSet;
import java.util.Set;

// Cache only class to determine if we have searched once for this title
public class EanImageCache {

    /**
     * Process-wide and never cleared, so it grows by one entry per distinct EAN until the process
     * ends.
     */
    private static final Set<String> fileQueriedSet = new HashSet<String>();

    public static void fileQueried(String ean) {
        // Adding an EAN that is already present has no effect.
        fileQueriedSet.add(ean);
    }

    public static boolean fileQueriedOnce(String ean) {

        return fileQueriedSet.contains(ean);

    }

}
