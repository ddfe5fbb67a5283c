package com.cyritro.core.signal;

import java.util.ArrayList;

/**
 * Callback that is invoked when a list of strings is available.
 */
public interface StringListCallback
{

	/**
	 * Receives the whole list of names in a single call.
	 */
	void onNames(ArrayList<String> list);

}
