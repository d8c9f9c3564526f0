package moo.locker.listener;

import moo.locker.enums.KeyboardButtonEnum;

/**
 * Receives each pressed key as a KeyboardButtonEnum, plus a separate call when the keyboard is
 * dismissed.
 */
public interface KeyboardListener {

    void onKeyPressed(KeyboardButtonEnum keyboardButtonEnum);
    void onDismiss();
}
