package ch.garrilin.barcodedvddb.model;

import ch.garrilin.barcodedvddb.tmdb.model.Cast;

/**
 * Represents the internal TMDb Cast model
 */
public class TmdbCast extends Cast implements Model {

}
