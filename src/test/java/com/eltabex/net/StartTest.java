package com.eltabex.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest extends EngineTestBase
{
    @Test
    public void factoryLoadsBaseFromAssets()
    {
        YwSyEngine engine = factory(2);
        assertNotNull(engine);
        assertEquals("com.eltabex.sdk.YwSyBase", engine.getClass().getName());
    }
}
