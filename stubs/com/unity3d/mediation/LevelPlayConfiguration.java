// Stand-in for Unity LevelPlay's LevelPlayConfiguration: what init reports (the user id it was given).
package com.unity3d.mediation;

public class LevelPlayConfiguration {
    private final String userId;

    public LevelPlayConfiguration(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
