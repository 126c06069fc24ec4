/*
 * Builds fixed receiver command lists once at construction: four message-rate commands for startup
 * and one aiding poll that the worker resends on its timer. Both getters return those same list
 * instances.
 */
package com.renveren.ublox;

import java.util.ArrayList;
import java.util.List;

class BasicConfig extends Config
{
    private List<byte[]> mCommands;
    private List<byte[]> mPeriodic;

    BasicConfig()
    {
        super();

        mCommands = new ArrayList<>();
        mPeriodic = new ArrayList<>();

        mCommands.add(Message.setMessageRate((byte)2, (byte)21, (byte)1));
        mCommands.add(Message.setMessageRate((byte)2, (byte)19, (byte)1));

        mCommands.add(Message.setMessageRate((byte)1, (byte)7, (byte)1));
        mCommands.add(Message.setMessageRate((byte)1, (byte)34, (byte)1));

        // Kept in its own list so that only this poll repeats.
        mPeriodic.add(Message.pollAidHui());
    }

    @Override
    List<byte[]> getCommands()
    {
        return mCommands;
    }

    @Override
    List<byte[]> getPeriodicCommands()
    {
        return mPeriodic;
    }
}
