/*
 * Speed negotiation tests over the Manchester cable link. setUp attaches the device with an Events
 * subclass that forwards each processed reply or error to the SpeedNegotiation, which is how the
 * app feeds it; that subclass can also swap in an unreadable reply or abort after a given reply.
 * The Callback records each info and state pair, errors and aborts in mResults, and reported()
 * drops the info objects so tests can compare the sequence of states, errors and "aborted".
 */
package com.fenvevo.readerlib.pinplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.fenvevo.readerlib.CardReaderManager;
import com.fenvevo.readerlib.Devices.CardReaderDevice;
import com.fenvevo.readerlib.Devices.PinPlusReaderDevice;
import com.fenvevo.readerlib.Events;
import com.fenvevo.readerlib.Jack;
import com.fenvevo.readerlib.OutputSampleRateShadow;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.ReaderError;
import com.fenvevo.readerlib.model.ReaderParameters;
import com.fenvevo.readerlib.model.ReaderResponse;
import com.fenvevo.readerlib.model.ReaderType;
import com.fenvevo.readerlib.pinplus.manchester.negotiation.SpeedNegotiation;
import com.fenvevo.readerlib.pinplus.manchester.negotiation.SpeedNegotiation.State;
import com.fenvevo.readerlib.pinplus.manchester.negotiation.model.NegotiationParameters;
import com.fenvevo.readerlib.pinplus.manchester.negotiation.model.SpeedNegotiationInfo;
import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import standin.PinPlusReader;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = OutputSampleRateShadow.class)
public class SpeedNegotiationTest {

    /**
     * A state change adds the info right before its state, so the info for the last state sits one
     * place before it.
     */
    private final List<Object> mResults = new CopyOnWriteArrayList<>();
    private PinPlusReader mReader;
    private PinPlusReaderDevice mDevice;
    private SpeedNegotiation mNegotiation;
    private ReaderParameters mParameters;
    /**
     * Counts replies forwarded to the negotiation; the abort and unreadable-reply checks compare
     * against it.
     */
    private final AtomicInteger mReplies = new AtomicInteger();
    /** The app aborts right after forwarding this many replies. */
    private volatile int mAbortOnReply;
    /** This reply is forwarded as a device info that fails to parse. */
    private volatile int mUnreadableReply;

    private final SpeedNegotiation.Callback mCallback = new SpeedNegotiation.Callback() {
        @Override public void onAborted(PinPlusReaderDevice device, SpeedNegotiationInfo info) { mResults.add("aborted"); }
        @Override public void onProcessedMessage(PinPlusReaderDevice device, SpeedNegotiationInfo info, ReaderQualityIndicatorEvent event) { }
        // Info is added before state so each state can be paired with the info just before it.
        @Override public void onStateChange(PinPlusReaderDevice device, SpeedNegotiationInfo info, SpeedNegotiation.State state) {
            mResults.add(info);
            mResults.add(state);
        }
        @Override public void onError(PinPlusReaderDevice device, SpeedNegotiationInfo info, SpeedNegotiation.Error error) { mResults.add(error); }
    };

    @Before
    public void setUp() throws Exception {
        Bus bus = new Bus(ThreadEnforcer.ANY);
        CardReaderManager.Init(RuntimeEnvironment.getApplication(), bus);
        mReader = new PinPlusReader(PinPlusCableTest.FIRMWARE, 4 * 123456L).plugIn();
        Jack.plug(true, true);
        mNegotiation = new SpeedNegotiation(RuntimeEnvironment.getApplication(), bus);
        // The app forwards the device's answers to the negotiation.
        Events forwarding = new Events() {
            @Override
            public void onProcessedMessage(CardReaderDevice device, List<ReaderResponse> result) {
                // mReplies + 1 is the 1-based number of this reply; when it matches, a single
                // four-byte response goes in its place. With the default 0 neither check matches,
                // since the numbers start at 1.
                mNegotiation.onResponse(mReplies.get() + 1 == mUnreadableReply ? List.of(new ReaderResponse(new byte[4])) : result);
                if (mReplies.incrementAndGet() == mAbortOnReply) {
                    mNegotiation.abort();
                }
            }

            @Override
            public void onError(CardReaderDevice device, List<ReaderResponse> result, ReaderError error) {
                // Errors go to the negotiation too, so it can react to a failed command.
                mNegotiation.onError(result);
            }
        };
        mParameters = new ReaderParameters.Builder().setConnectionMode(ConnectionMode.CABLE)
                .setReaderType(ReaderType.PINPLUS_GMX).setUseManchester(true).create();
        // The forwarding events are the ones given to start, so every device answer passes through
        // them.
        mDevice = PinPlusCableTest.attach(mParameters, forwarding);
    }

    @After
    public void tearDown() {
        mDevice.stop();
        mReader.pullOut();
        CardReaderManager.destroy();
    }

    private Object last() {
        // Returns null while nothing has been recorded, so waits on last() simply keep polling.
        return mResults.isEmpty() ? null : mResults.get(mResults.size() - 1);
    }

    private List<Object> reported() {
        List<Object> reported = new ArrayList<>();
        for (Object result : mResults) {
            if (!(result instanceof SpeedNegotiationInfo)) {
                reported.add(result);
            }
        }
        return reported;
    }

    @Test
    public void negotiationFindsTheReadersLimits() throws Exception {
        // With the reader's lowest values 16 and 17 and these parameters, the run must end with RX
        // divider 18 and TX divider 16.
        mReader.setLowestDividers(16, 17);
        mNegotiation.newNegotiatedPinPlusReaderDevice(mDevice, mParameters, new NegotiationParameters(20, 20, 4, 4), mCallback);
        // The full run through every state can take long, hence the 120 s limit.
        assertTrue(Jack.await(() -> last() == State.IDLE, 120000));
        assertEquals(List.of(State.RESET_COMM_PARAMS, State.FETCH_DEVICE_INFO_INITIAL, State.RX, State.RX_TEST,
                State.TX, State.TX_TEST, State.FETCH_DEVICE_INFO_FINAL, State.IDLE), reported());
        // The info paired with the final IDLE state.
        SpeedNegotiationInfo info = (SpeedNegotiationInfo) mResults.get(mResults.size() - 2);
        assertEquals(18, info.getRxDivider());
        assertEquals(16, info.getTxDivider());
        assertNotNull(info.getPinPlusDeviceInfo().getSvppSoftwareVersion());
    }

    @Test
    public void outOfRangeDividersAndAbortAreReported() throws Exception {
        mReader.setLowestDividers(4, 30);
        // The reader's lowest values 4 and 30 with these parameters must end the run with
        // RX_TOO_LARGE.
        mNegotiation.newNegotiatedPinPlusReaderDevice(mDevice, mParameters, new NegotiationParameters(20, 41, 4, 4), mCallback);
        assertTrue(Jack.await(() -> last() == SpeedNegotiation.Error.RX_TOO_LARGE, 60000));
        mNegotiation.newNegotiatedPinPlusReaderDevice(mDevice, mParameters, new NegotiationParameters(20, 20, 4, 4), mCallback);
        // abort is called right after a new run starts, must return true, and leaves
        // RESET_COMM_PARAMS as the last state before "aborted".
        assertTrue(mNegotiation.abort());
        assertTrue(Jack.await(() -> "aborted".equals(last()), 5000));
        assertEquals(List.of(State.RESET_COMM_PARAMS, "aborted"), reported().subList(reported().size() - 2, reported().size()));
    }

    @Test
    public void anUnreadableInitialDeviceInfoIsPassedOver() throws Exception {
        // The second reply, the initial device info, is made unreadable and the third triggers the
        // abort; RX must still be reported, so the run goes on past the bad info.
        mUnreadableReply = 2;
        mAbortOnReply = 3;
        mNegotiation.newNegotiatedPinPlusReaderDevice(mDevice, mParameters, new NegotiationParameters(20, 20, 4, 4), mCallback);
        assertTrue(Jack.await(() -> "aborted".equals(last()), 20000));
        assertTrue(reported().contains(State.RX));
    }

    @Test
    public void eachStateIsReportedAsEnteredWhenTheMainThreadRunsLate() throws Exception {
        // The initial device info, the second reply, moves the run into RX; the app then aborts.
        mAbortOnReply = 2;
        mNegotiation.newNegotiatedPinPlusReaderDevice(mDevice, mParameters, new NegotiationParameters(20, 20, 4, 4), mCallback);
        // The main looper stays paused until then, so every post runs after the abort.
        for (int waited = 0; mReplies.get() < 2 && waited < 20000; waited += 10) {
            Thread.sleep(10);
        }
        assertTrue(Jack.await(() -> "aborted".equals(last()), 5000));
        // Every state entered before the abort is reported, in order, even though the posts ran
        // late.
        assertEquals(List.of(State.RESET_COMM_PARAMS, State.FETCH_DEVICE_INFO_INITIAL, State.RX, "aborted"), reported());
    }
}
