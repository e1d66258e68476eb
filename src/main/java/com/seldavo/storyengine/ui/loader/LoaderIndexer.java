package com.seldavo.storyengine.ui.loader;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * IDs start at 0 and are unique within the process. Each loader class takes one when its static
 * LOADER_ID is initialized.
 */
public class LoaderIndexer {
	/// An incrementing integer value, which handles incrementing in a thread safe manner.
	private static final AtomicInteger nextID = new AtomicInteger(0);

	/**
	 * Get the current value of the {@link AtomicInteger} and increment it by 1, in a thread safe manner.
	 *
	 * @return The next available ID.
	 */
	public static int getNextID(){
		// getAndIncrement returns the value before the increment: the first call gives 0, the
		// second gives 1.
		return(nextID.getAndIncrement());
	}
}
