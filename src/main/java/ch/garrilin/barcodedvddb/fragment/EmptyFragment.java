/*
 * A support-library fragment that adds nothing to the Fragment it extends.
 */
package ch.garrilin.barcodedvddb.fragment;

import android.support.v4.app.Fragment;

public class EmptyFragment extends Fragment
{
}
