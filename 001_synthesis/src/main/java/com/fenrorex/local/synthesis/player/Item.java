/*
 * Holds mutable progress counters: how many audio chunks were produced, how many were played, and
 * flags for synthesis end and validity. isFinished combines the counters and the end flag.
 */
package com.fenrorex.local.synthesis.player;

public class Item {

    private int audioCount = 0;
    private boolean isSynthesisEnd = false;
    private int playCount = 0;
    /**
     * Starts true and is not consulted by isFinished.
     */
    private boolean isValid = true;


    public int getAudioCount() {
        return audioCount;
    }

    public void setAudioCount(int audioCount) {
        this.audioCount = audioCount;
    }

    public boolean isSynthesisEnd() {
        return isSynthesisEnd;
    }

    public void setSynthesisEnd(boolean synthesisEnd) {
        isSynthesisEnd = synthesisEnd;
    }

    public int getPlayCount() {
        return playCount;
    }

    public void setPlayCount(int playCount) {
        this.playCount = playCount;
    }

    public boolean isValid() {
        return isValid;
    }

    public void setValid(boolean valid) {
        isValid = valid;
    }

    /**
     * Finished once synthesis has ended and every synthesized audio chunk has been played.
     */
    public boolean isFinished() {
        // Requires exact equality, so with audioCount 3 a playCount of 3 finishes but a playCount
        // of 4 does not.
        return isSynthesisEnd && (audioCount == playCount);
    }

}
