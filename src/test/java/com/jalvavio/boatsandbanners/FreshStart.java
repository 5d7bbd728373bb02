package com.jalvavio.boatsandbanners;

import com.badlogic.gdx.math.MathUtils;
import com.jalvavio.EngineFixture;

import org.junit.rules.ExternalResource;

/** Each test starts with no settings or saved game and libGDX's random numbers seeded, and leaves none behind. */
public class FreshStart extends ExternalResource {
    private final long seed;

    public FreshStart(long seed) {
        this.seed = seed;
    }

    @Override
    protected void before() {
        EngineFixture.forgetSaves();
        MathUtils.random.setSeed(seed);
    }

    @Override
    protected void after() {
        EngineFixture.forgetSaves();
    }
}
