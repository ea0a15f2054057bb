/*
 * Adds nothing to PPTaskCallback; it gives that type a name in the core package.
 */
package com.brareno.core;

import com.brareno.core.task.PPTaskCallback;

public class PPCallbackAdapter<T> extends PPTaskCallback<T> {
}
