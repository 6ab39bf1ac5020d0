package com.zenbemex.zenbemex.myhood3;

import android.app.Activity;

/**
 * The recipes screen opened by the recipes button. Nothing in the app says what it lists, so it
 * is an empty screen under its title.
 */
public class MainRicette extends Activity {
}
