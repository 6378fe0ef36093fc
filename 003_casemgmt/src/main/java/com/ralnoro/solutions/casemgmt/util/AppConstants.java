package com.ralnoro.solutions.casemgmt.util;

/**
 * Constants shared by the application's classes, which implement this interface to use them
 * without qualification.
 */
public interface AppConstants {
}
