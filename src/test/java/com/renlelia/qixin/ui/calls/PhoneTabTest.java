package com.renlelia.qixin.ui.calls;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import com.renlelia.qixin.R;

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
        mS.main.findViewById(id).performClick();
        CallScreens.idle();
    }

    @Test
    public void dialPadTypesLongPressesAndDeletes() throws Exception {
        mS.main.findViewById(R.id.include_layout).performClick();
        key(R.id.dialpad_key_eight);
        key(R.id.dialpad_key_zero);
        mS.main.findViewById(R.id.dialpad_key_zero).performLongClick();
        EditText input = (EditText) mS.main.findViewById(R.id.num_input);
        assertEquals("80+", input.getText().toString());
        mS.main.findViewById(R.id.dialpad_key_delete).performLongClick();
        assertEquals("", input.getText().toString());
    }
}
