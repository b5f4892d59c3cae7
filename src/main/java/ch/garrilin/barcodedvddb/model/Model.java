package ch.garrilin.barcodedvddb.model;

/**
 * All Models implement this Interface.
 */
public interface Model {


}
