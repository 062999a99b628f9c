/*
 * Listener that receives seek events with positions or detailed progress, and also supplies
 * positions.
 */
package com.meltario.freeway.android.util;

public interface SeekListener {
    void onSeek(int leftPosition, int rightPostion, int centerPosition);

    void onSeekDetailed(int position, boolean fromUser, int progress, int secondProgress);
    int[] getPositions();
}
