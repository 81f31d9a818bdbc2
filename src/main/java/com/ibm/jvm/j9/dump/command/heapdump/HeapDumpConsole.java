package com.ibm.jvm.j9.dump.command.heapdump;

import com.ibm.jvm.j9.dump.commandconsole.Console;

/**
 * The console as the heap dump commands name it: its properties are the console's.
 */
public class HeapDumpConsole extends Console {
}
