/*
 * Checked exception that carries no message or cause.
 */
package com.brareno.core.exception;

public class TaskCanceledException extends Exception {
}
