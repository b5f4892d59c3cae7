package ch.garrilin.barcodedvddb.model;

/**
 * Category of a product. Only Product holds it; it carries no data and is not stored.
 */
public class Category {

}
