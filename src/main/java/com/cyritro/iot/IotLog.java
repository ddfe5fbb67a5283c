package com.cyritro.iot;

class IotLog
{
    public static void logError(String sender, String message)
    {
        if (IotCore.getSharedConfig().trace)
        {
            IotCore.getSharedConfig().logger.error(sender, message);
        }
    }

    public static void logWarning(String sender, String message)
    {
        if (IotCore.getSharedConfig().trace)
        {
            IotCore.getSharedConfig().logger.warn(sender, message);
        }
    }

    public static void logVerbose(String sender, String message)
    {
        if (IotCore.getSharedConfig().trace)
        {
            IotCore.getSharedConfig().logger.debug(sender, message);
        }
    }

    public static void logDebug(String sender, String message)
    {
        if (IotCore.getSharedConfig().trace)
        {
            IotCore.getSharedConfig().logger.info(sender, message);
        }
    }
}
