/*
 * Declares the startup and periodically repeated receiver command byte lists.
 */
package com.renveren.ublox;

import java.util.List;

abstract class Config
{
    
    abstract  List<byte[]> getCommands();
    abstract  List<byte[]> getPeriodicCommands();
    
}
