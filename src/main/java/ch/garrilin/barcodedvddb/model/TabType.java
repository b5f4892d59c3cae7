/*
 * An enum with no constants, so values() returns an empty array.
 */
package ch.garrilin.barcodedvddb.model;

public enum TabType {
	;
}
