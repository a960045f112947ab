package com.mathworks.mwswing.desk;

/**
 * Thrown by a client component or group provider that declines to open. The desktop does not
 * report it as an error.
 */
public class DTUnableToOpenException extends Exception {
}
