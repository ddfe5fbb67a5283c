// Stand-in for the BLE library's (SweetBlue's) utils.Event: the marker every listener event implements.
package com.cyritro.sweetblue.utils;

public interface Event
{
}
