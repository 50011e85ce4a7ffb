// Stand-in for OnPreparedListener of ExoMedia 4, which the package registry does not serve.
package com.devbrackets.android.exomedia.listener;

public interface OnPreparedListener {

    void onPrepared();
}
