// Stand-in for Unity LevelPlay's LevelPlayAdSize: the banner and MRec sizes the project names.
package com.unity3d.mediation;

public class LevelPlayAdSize {
    public static final LevelPlayAdSize BANNER = new LevelPlayAdSize();
    public static final LevelPlayAdSize MEDIUM_RECTANGLE = new LevelPlayAdSize();
}
