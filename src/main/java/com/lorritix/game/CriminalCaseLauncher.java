package com.lorritix.game;

import com.lorritix.core.CriminalCase;

/**
 * The launcher activity: the game activity as the home screen and the notifications open it.
 */
public class CriminalCaseLauncher extends CriminalCase
{
}
