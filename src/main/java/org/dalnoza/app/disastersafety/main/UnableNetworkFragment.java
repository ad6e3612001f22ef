/*
 * Declares an empty fragment with no layout, fields or behaviour of its own.
 */
package org.dalnoza.app.disastersafety.main;

import androidx.fragment.app.Fragment;

public class UnableNetworkFragment extends Fragment {

}
