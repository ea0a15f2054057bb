/*
 * PPException subtype that has only a no-argument constructor and so carries no message.
 */
package com.brareno.core.exception;

import com.brareno.base.exception.PPException;

public class PPTimeoutException extends PPException {
}
