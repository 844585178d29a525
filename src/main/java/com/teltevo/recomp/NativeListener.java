package com.teltevo.recomp;

/** Callbacks from the game runtime; they arrive off the UI thread. */
public interface NativeListener {
    void onKeyboard(String title, String description, String initial, int maxLength);

    void onRumble(int player, int left, int right);

    void onStatus(String text);
}
