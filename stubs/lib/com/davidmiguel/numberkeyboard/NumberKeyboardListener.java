// Stand-in for com.davidmiguel.numberkeyboard.NumberKeyboardListener (not served): the keypad's key presses.
package com.davidmiguel.numberkeyboard;

public interface NumberKeyboardListener {
    void onNumberClicked(int number);

    void onLeftAuxButtonClicked();

    void onRightAuxButtonClicked();
}
