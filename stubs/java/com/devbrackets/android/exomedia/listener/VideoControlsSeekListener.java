// Stand-in for VideoControlsSeekListener of ExoMedia 4, which the package registry does not serve.
// Returning true means the listener handled the seek; false lets the controls seek the player.
package com.devbrackets.android.exomedia.listener;

public interface VideoControlsSeekListener {

    boolean onSeekStarted();

    boolean onSeekEnded(long seekTime);
}
