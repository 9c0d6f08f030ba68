// Stand-in for Unity LevelPlay's LevelPlayConfiguration: what init reports (nothing here).
package com.unity3d.mediation;

public class LevelPlayConfiguration {
}
