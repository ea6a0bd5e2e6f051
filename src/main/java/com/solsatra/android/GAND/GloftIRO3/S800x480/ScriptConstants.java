/*
 * Exposes the entry count of ScriptTable.sceneTable, which is 64, as length.
 */
package com.solsatra.android.GAND.GloftIRO3.S800x480;

interface ScriptConstants
{
    public static final int length = ScriptTable.sceneTable.length;
}
