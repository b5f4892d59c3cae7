/*
 * Declares setPosition plus one static Long-to-Integer map shared across implementers.
 */
package ch.garrilin.barcodedvddb.fragment;

import java.util.HashMap;
import java.util.Map;

public interface PositionAwareFragment {
	void setPosition();
	public static final Map<Long, Integer> POSITION_MAP = new HashMap<Long, Integer>(50);
}
