// Stand-in for Unity LevelPlay's LevelPlayReward: a reward's amount.
package com.unity3d.mediation.rewarded;

public class LevelPlayReward {
    private final int amount;

    public LevelPlayReward(int amount) {
        this.amount = amount;
    }

    public int getAmount() {
        return amount;
    }
}
