package com.valravik.android.service.client.callbacks;

import com.valravik.android.service.PyzeException;
import com.valravik.android.service.PyzeRestAPIObject;

import java.util.List;

/**
 * Callback for a find request; subclasses receive either the found objects or the exception that
 * ended the find.
 */
public abstract class FindCallback {
	/**
	 * Override this function with the code you want to run after the find is
	 * complete.
	 * 
	 * @param foundObjects
	 *            Found objects list from download.
	 * @param e
	 *            The exception raised by the find, or null if it succeeded.
	 */
	public abstract void done(List<PyzeRestAPIObject> foundObjects, PyzeException e);
}
