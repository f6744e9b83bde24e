/*
 * Accepts a directory entry only when its name ends in ".log", matched case-sensitively.
 */
package com.norbenix.layout;

import java.io.File;
import java.io.FilenameFilter;

final class LogFileFilter implements FilenameFilter {
    final LogMailClickListener owner;

    LogFileFilter(LogMailClickListener l) {
    	owner = l;
    }

    @Override
    public final boolean accept(File dir, String name) {
    	return name.endsWith(".log");
    }
}
