/*
 * Drives zhangsan's call screen under Robolectric, with lisi's SIP stack acting as the remote
 * party. Each test takes the intent the app started, builds InCallActivity from it by hand, and
 * then acts on either the screen's views or lisi's sip object. It moves on only once mS.until sees
 * the expected view state or server state. setUp builds a new CallScreens fixture with argument 1
 * and tearDown stops it, so no test inherits call state from another.
 */
package com.renlelia.qixin.ui.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.renlelia.qixin.R;
import com.renlelia.qixin.ui.InCallActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import stubserver.pbx.PbxModule;

/** The call screen: placing, answering, acting on and leaving a call (zhangsan's screens, lisi as a party). */
@RunWith(RobolectricTestRunner.class)
public class InCallTest {

    /**
     * Shared fixture; every helper and test below reads it, and setUp replaces it before each
     * test.
     */
    private CallScreens mS;

    @Before
    public void setUp() throws Exception {
        mS = CallScreens.start(1);
    }

    @After
    public void tearDown() {
        mS.stop();
    }

    @Test
    public void dialledColleagueRingsConnectsMutesSendsDtmfAndIsLogged() throws Exception {
        mS.dial("8002");
        Intent intent = mS.started(InCallActivity.class);
        // Robolectric only records started activities, so the screen is built and set up from the
        // recorded intent here.
        final InCallActivity call = Robolectric.buildActivity(InCallActivity.class, intent).setup().get();
        // Lets queued main-thread work run before the first label is read.
        CallScreens.idle();
        assertEquals("正在呼叫…", ((TextView) call.findViewById(R.id.calling)).getText().toString());
        // lisi has to receive the incoming event before answering, because answerCall uses the cid
        // he holds.
        mS.lisi.expect("incoming");
        assertTrue(mS.lisi.sip.answerCall(mS.lisi.cid));
        // Both conditions are required: the timer only counts as connected once the calling label
        // has also gone.
        mS.until(new Callable<Boolean>() {
            public Boolean call() {
                return call.findViewById(R.id.call_time_text).getVisibility() == View.VISIBLE
                        && call.findViewById(R.id.calling).getVisibility() != View.VISIBLE;
            }
        });

        // The mute and speaker buttons are checked through the app's AudioManager rather than
        // through the button views.
        AudioManager audio = (AudioManager) mS.host.app.getSystemService(Context.AUDIO_SERVICE);
        call.findViewById(R.id.call_bar_mute).performClick();
        call.findViewById(R.id.call_bar_speaker).performClick();
        assertTrue(audio.isMicrophoneMute() && audio.isSpeakerphoneOn());
        call.findViewById(R.id.show_dialpad).performClick();
        // The key is searched for inside the dial pad view, which show_dialpad has just opened, so
        // the order of these two clicks matters.
        call.findViewById(R.id.dialPad).findViewById(R.id.dialpad_key_five).performClick();
        mS.until(new Callable<Boolean>() {
            public Boolean call() {
                // The tone is confirmed in the stub server's DTMF log; String.valueOf turns a null
                // log into "null", so the check simply stays false until the log exists.
                return String.valueOf(PbxModule.pbx(mS.host.server).dtmfLog()).contains(":5");
            }
        });

        call.findViewById(R.id.dialpad_btn).performClick();
        mS.until(new Callable<Boolean>() {
            public Boolean call() {
                // Closing the screen and writing the log row can finish at different times, so the
                // wait covers both.
                return call.isFinishing() && mS.logRows().size() > 0;
            }
        });
        // The rows are passed as the failure message, so a wrong name or direction is shown in
        // full.
        assertTrue(mS.logRows().toString(), mS.logRows().toString().contains("李四/呼出/"));
    }

    /**
     * Builds the screen from a started intent and runs pending work, so its views are filled
     * before any assertion.
     */
    private InCallActivity screen(Intent intent) {
        InCallActivity call = Robolectric.buildActivity(InCallActivity.class, intent).setup().get();
        CallScreens.idle();
        return call;
    }

    /**
     * Treats the call timer becoming visible as the sign that the call is connected.
     */
    private void untilConnected(final InCallActivity call) throws Exception {
        mS.until(new Callable<Boolean>() {
            public Boolean call() {
                return call.findViewById(R.id.call_time_text).getVisibility() == View.VISIBLE;
            }
        });
    }

    /**
     * Waits until the screen has called finish.
     */
    private void untilClosed(final InCallActivity call) throws Exception {
        mS.until(new Callable<Boolean>() {
            public Boolean call() {
                return call.isFinishing();
            }
        });
    }

    @Test
    public void incomingCallShowsTheCallerAndConnectsAndARefusedCallCloses() throws Exception {
        // Here lisi places the call to zhangsan's number 8001, so zhangsan's screen opens as the
        // incoming side.
        assertTrue(mS.lisi.sip.makeCall("8001", "张三", null, "zhangsan@127.0.0.1", "8001"));
        InCallActivity call = screen(mS.started(InCallActivity.class));
        assertEquals("李四", ((TextView) call.findViewById(R.id.callee_name)).getText().toString());
        // lisi's side must report out, ringing and connected in that order before zhangsan's timer
        // is checked.
        mS.lisi.expect("out", "ringing", "connected");
        untilConnected(call);
        assertTrue(mS.lisi.sip.hangupCall(mS.lisi.cid));
        untilClosed(call);

        // Second half of the test: zhangsan dials lisi, and lisi hangs up without answering.
        mS.dial("8002");
        call = screen(mS.started(InCallActivity.class));
        // The first call's end and finish events arrive first, followed by the new incoming event.
        mS.lisi.expect("end", "finish", "incoming");
        assertTrue(mS.lisi.sip.hangupCall(mS.lisi.cid));
        untilClosed(call);
        // The refusal toast is checked only after the screen has closed.
        assertEquals("对方拒接", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingTheCallShowsTheBannerWhichReturnsToIt() throws Exception {
        ((ViewPager) mS.main.findViewById(R.id.viewpager)).setCurrentItem(0, false);
        // The main pager is first moved to page 0, where the test later expects the in-call
        // banner.
        assertTrue(mS.lisi.sip.makeCall("8001", "张三", null, "zhangsan@127.0.0.1", "8001"));
        InCallActivity call = screen(mS.started(InCallActivity.class));
        untilConnected(call);
        // back_to_main finishes the screen immediately while the call keeps running, which is why
        // the next line asserts without waiting.
        call.findViewById(R.id.back_to_main).performClick();
        assertTrue(call.isFinishing());
        final View banner = mS.main.findViewById(R.id.incall_tip_layout);
        mS.until(new Callable<Boolean>() {
            public Boolean call() {
                // The null check sits inside the condition, so a missing banner ends the wait as a
                // failed condition rather than a NullPointerException.
                return banner != null && banner.isShown();
            }
        });
        assertEquals("正在通话中，点击返回通话", ((TextView) mS.main.findViewById(R.id.call_text)).getText().toString());
        // Tapping the banner starts the call screen again; the new instance must show the same
        // connected party.
        banner.performClick();
        call = screen(mS.started(InCallActivity.class));
        untilConnected(call);
        assertEquals("李四", ((TextView) call.findViewById(R.id.callee_name)).getText().toString());
        call.findViewById(R.id.dialpad_btn).performClick();
        untilClosed(call);
        // Checked at the end, so lisi must have seen the whole call, ending with the hang-up.
        mS.lisi.expect("out", "ringing", "connected", "end");
    }
}
