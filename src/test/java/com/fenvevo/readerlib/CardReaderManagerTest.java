/*
 * Checks the singleton manager's life cycle and how headset-plug state reaches listeners. Jack
 * sends the sticky plug broadcast and runs the main looper. The manager is static state shared
 * across tests, so tearDown destroys it after each test and every test begins with no instance.
 */
package com.fenvevo.readerlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CardReaderManagerTest {

    @After
    public void tearDown() {
        CardReaderManager.destroy();
    }

    @Test
    public void lifecycleKeepsTheFirstInitUntilDestroy() {
        assertNull(CardReaderManager.getInstance());
        Bus bus = new Bus(ThreadEnforcer.ANY);
        CardReaderManager.Init(RuntimeEnvironment.getApplication(), bus);
        CardReaderManager manager = CardReaderManager.getInstance();
        // While an instance exists, a second Init is ignored even with a different bus, so the
        // first manager and bus stay.
        CardReaderManager.Init(RuntimeEnvironment.getApplication(), new Bus());
        assertSame(manager, CardReaderManager.getInstance());
        assertSame(bus, manager.getEventBus());
        CardReaderManager.destroy();
        assertNull(CardReaderManager.getInstance());
    }

    @Test
    public void trrsListenerReportsOnlyAPlugWithMicrophone() {
        CardReaderManager.Init(RuntimeEnvironment.getApplication());
        List<Boolean> states = new ArrayList<>();
        CardReaderManager.getInstance().setOnTrrsStateChangeListener(states::add);
        Jack.plug(true, true);
        // A plug without a microphone reads as false.
        Jack.plug(true, false);
        // Unplugging reports false a second time, so the listener is called for each broadcast,
        // not only when the value changes.
        Jack.plug(false, false);
        // Once the listener is cleared, the later plug adds nothing.
        CardReaderManager.getInstance().setOnTrrsStateChangeListener(null);
        Jack.plug(true, true);
        assertEquals(List.of(true, false, false), states);
    }

    @Test
    public void plugStateSeedsFromStickyBroadcastAndFollowsChanges() {
        // This broadcast is sent before the tracker exists, so the sticky broadcast alone makes
        // isTrrsConnected true right after construction.
        Jack.plug(true, true);
        List<Boolean> changes = new ArrayList<>();
        AudioPlugStateManager plugState = new AudioPlugStateManager(RuntimeEnvironment.getApplication(), changes::add);
        assertTrue(plugState.isTrrsConnected());
        Jack.plug(true, false);
        assertFalse(plugState.isTrrsConnected());
        // After stop, the later plug changes neither the state nor the recorded list.
        plugState.stop();
        Jack.plug(true, true);
        assertFalse(plugState.isTrrsConnected());
        // The sticky broadcast is also delivered to the new receiver.
        assertEquals(List.of(true, false), changes);
    }
}
