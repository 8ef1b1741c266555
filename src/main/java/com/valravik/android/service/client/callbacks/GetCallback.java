package com.valravik.android.service.client.callbacks;

import com.valravik.android.service.PyzeException;
import com.valravik.android.service.PyzeRestAPIObject;

/**
 * Callback for a single-object get; subclasses receive either the found object or the exception
 * that ended the get.
 */
public abstract class GetCallback {
	/**
	 * Override this function with the code you want to run after the get is
	 * complete.
	 * 
	 * @param foundObject
	 *            Found object from download.
	 * @param e
	 *            The exception raised by the get, or null if it succeeded.
	 */
	public abstract void done(PyzeRestAPIObject foundObject, PyzeException e);
}
