/*
 * Holds one fixed table of 64 short values, whose size ScriptConstants.length exposes.
 */
package com.solsatra.android.GAND.GloftIRO3.S800x480;

interface ScriptTable
{
    public static final short[] sceneTable = { 0, -1, -1, -1, 2, 99, 4, -1, 13, -1, -1, 9, -1, 17, -1, -1, -1, 23, -1, 3, -1, 35, 42, 33, -1, 34, 4, 36, 4, 38, 4, 40, 37, 45, 50, 49, 47, -1, 86, 51, 54, -1, 55, 82, 51, 56, 58, 64, 67, 66, 102, 9, 34, 73, 69, 73, 93, 80, 92, 101, -1, 65, 71, 0 };
}
