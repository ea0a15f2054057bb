/*
 * PPException subtype that carries no message or cause.
 */
package com.brareno.base.exception;

public class PPCancelException extends PPException {
}
