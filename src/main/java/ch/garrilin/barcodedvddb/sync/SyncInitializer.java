/*
 * Declares an empty public class with no fields or methods.
 */
package ch.garrilin.barcodedvddb.sync;

public class SyncInitializer {
}
