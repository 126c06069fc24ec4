/*
 * Loads a text configuration file of device commands, one per line, into two parallel lists: the
 * parsed byte messages and the raw lines they came from. The constructor reads until end of file
 * or a blank line and hands each line to addCommand. getCommands returns the parsed list, and
 * getPeriodicCommands returns null.
 */
package com.renveren.ublox;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

class UCenterConfig extends Config {
    private final String TAG = "UCenterConfig";
    private List<String> mCmdsView;
    private List<byte[]> mCommands;

    UCenterConfig(String configPath) {
        mCmdsView = new ArrayList<>();
        mCommands = new ArrayList<>();
        try {
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(new FileInputStream(configPath)));
            try {
                String line;
                // Reading stops at end of file or at the first empty line
                while ((line = reader.readLine()) != null && !line.isEmpty()) {
                    addCommand(line);
                }
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            // An unreadable file leaves the command list empty
        }
    }

    private void addCommand(String line) {
        String[] ucCmd;
        byte[] cmd;

        try {
            // The first two space-separated tokens are skipped and the rest are parsed as hex
            // bytes. For example, "A B 06 01" yields the bytes 0x06, 0x01. A single-token line
            // gives a size of -1, which is caught below.
            ucCmd = line.split(" ");
            cmd = new byte[ucCmd.length - 2];

            for (int i = 2; i < ucCmd.length; i++)
                cmd[i - 2] = (byte) Integer.parseInt(ucCmd[i], 16);

            mCommands.add(Message.createMessage(cmd));
            // The line text is recorded only after its message was added, so both lists stay in
            // step.
            mCmdsView.add(line);
        } catch (NumberFormatException | NegativeArraySizeException e) {
            Log.d(TAG, e.toString());
        }
    }

    @Override
    List<byte[]> getCommands() {
        // Returns the stored list itself. It is empty if the file could not be read.
        return mCommands;
    }

    @Override
    List<byte[]> getPeriodicCommands() {
        return null; // No standard periodics apply to this configuration file.
    }
}
