/*
 * LogManager compares these by declaration order, so their order decides which lines get written.
 */
package com.norbenix.util;

/**
 * Log levels in rising order; the DebugLevel setting holds one of these names.
 */
public enum LogLevel {
    DEBUG, INFO, WARN, ERROR
}
