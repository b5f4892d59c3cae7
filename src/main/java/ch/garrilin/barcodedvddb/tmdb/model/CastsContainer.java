package ch.garrilin.barcodedvddb.tmdb.model;

import java.util.List;

/**
 * Gson target of the appended casts response: {"cast":[...]}.
 */
public class CastsContainer {

	private List<Cast> cast;

	public CastsContainer() {
	}

	public List<Cast> getCast() {
		return cast;
	}

	public void setCast(List<Cast> cast) {
		this.cast = cast;
	}

	@Override
	public String toString() {
		return "CastsContainer [cast=" + cast + "]";
	}
}
