/*
 * Enumerates the model kinds: shelves, persons, products, media types, versions, tags and tag
 * relations.
 */
package ch.garrilin.barcodedvddb.model;

public enum ModelType {
	SHELF,
	PERSON,
	PRODUCT,
	MEDIATYPE,
	VERSION,
	TAG,
	TAG_RELATION;
}
