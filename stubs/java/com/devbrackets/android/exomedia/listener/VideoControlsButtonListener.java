// Stand-in for VideoControlsButtonListener of ExoMedia 4, which the package registry does not
// serve. Returning true means the listener handled the click; false lets the controls act.
package com.devbrackets.android.exomedia.listener;

public interface VideoControlsButtonListener {

    boolean onPlayPauseClicked();

    boolean onPreviousClicked();

    boolean onNextClicked();

    boolean onRewindClicked();

    boolean onFastForwardClicked();
}
