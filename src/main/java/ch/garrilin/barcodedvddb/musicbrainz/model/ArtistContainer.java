/*
 * Wraps one Artist so that each artist-credit entry, which nests the artist under an artist key,
 * maps onto a list element; Release unwraps and rewraps these.
 */
package ch.garrilin.barcodedvddb.musicbrainz.model;

public class ArtistContainer{
	 	private Artist artist;

		public Artist getArtist() {
			return artist;
		}

		public ArtistContainer() {
		}

		public ArtistContainer(Artist artist) {
			this();
			this.artist = artist;
		}

		@Override
		public String toString() {
			return "ArtistContainer [artist=" + artist + "]";
		}
	 	
}
