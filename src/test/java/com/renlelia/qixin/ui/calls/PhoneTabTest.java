package com.renlelia.qixin.ui.calls;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import com.renlelia.qixin.R;
import com.renlelia.qixin.ui.fragment.PhoneFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Phone tab: dial pad, search while dialling, call log, missed-call marker. */
@RunWith(RobolectricTestRunner.class)
public class PhoneTabTest {

    private CallScreens mS;

    @Before
    public void setUp() throws Exception {
        mS = CallScreens.start(1);
    }

    @After
    public void tearDown() {
        mS.stop();
    }

    private void key(int id) {
        mS.view(PhoneFragment.class, id).performClick();
        CallScreens.idle();
    }

    @Test
    public void dialPadTypesLongPressesAndDeletes() throws Exception {
        mS.view(PhoneFragment.class, R.id.include_layout).performClick();
        key(R.id.dialpad_key_eight);
        key(R.id.dialpad_key_zero);
        mS.view(PhoneFragment.class, R.id.dialpad_key_zero).performLongClick();
        EditText input = (EditText) mS.view(PhoneFragment.class, R.id.num_input);
        assertEquals("80+", input.getText().toString());
        mS.view(PhoneFragment.class, R.id.dialpad_key_delete).performLongClick();
        assertEquals("", input.getText().toString());
    }
}
