/*
 * Marks the series container as an app Model without adding members of its own.
 */
package ch.garrilin.barcodedvddb.model;

import ch.garrilin.barcodedvddb.thetvdb.model.SeriesDataContainer;

public class TheTvDbSeries extends SeriesDataContainer implements Model {

}
