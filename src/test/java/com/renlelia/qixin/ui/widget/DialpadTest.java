package com.renlelia.qixin.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.media.ToneGenerator;
import android.view.KeyEvent;

import com.renlelia.qixin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The phone tab's dial pad reports key codes and tones as PhoneFragment.onTrigger/onLongPressed read them. */
@RunWith(RobolectricTestRunner.class)
public class DialpadTest {

    private final List<Integer> mKeys = new ArrayList<>();
    private final List<Integer> mTones = new ArrayList<>();
    private final List<Integer> mLongPressed = new ArrayList<>();

    @Test
    public void reportsEveryKeyAndTheLongPressesPhoneFragmentHandles() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Dialpad dialpad = new Dialpad(activity);
        dialpad.setOnDialKeyListener(new Dialpad.OnDialKeyListener() {
            @Override
            public void onTrigger(int keyCode, int dialTone) {
                mKeys.add(keyCode);
                mTones.add(dialTone);
            }

            @Override
            public void onLongPressed(int keyCode) {
                mLongPressed.add(keyCode);
            }
        });

        int[] ids = {R.id.dialpad_key_one, R.id.dialpad_key_zero, R.id.dialpad_key_nine, R.id.dialpad_key_star,
                R.id.dialpad_key_pound, R.id.dialpad_key_delete, R.id.dialpad_key_call};
        for (int id : ids) {
            assertTrue(dialpad.findViewById(id).performClick());
        }
        assertEquals(Arrays.asList(KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_STAR,
                KeyEvent.KEYCODE_POUND, KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_CALL), mKeys);
        // digits sound their DTMF tone; delete and call are silent (501)
        assertEquals(Arrays.asList(ToneGenerator.TONE_DTMF_1, ToneGenerator.TONE_DTMF_0, ToneGenerator.TONE_DTMF_9,
                ToneGenerator.TONE_DTMF_S, ToneGenerator.TONE_DTMF_P, 501, 501), mTones);

        // 0 -> "+", * -> ",", delete -> clear; a long press on another digit is an ordinary key
        assertTrue(dialpad.findViewById(R.id.dialpad_key_zero).performLongClick());
        assertTrue(dialpad.findViewById(R.id.dialpad_key_star).performLongClick());
        assertTrue(dialpad.findViewById(R.id.dialpad_key_delete).performLongClick());
        assertFalse(dialpad.findViewById(R.id.dialpad_key_five).performLongClick());
        assertEquals(Arrays.asList(KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_STAR, KeyEvent.KEYCODE_DEL), mLongPressed);
    }
}
