package com.renlelia.qixin.ui.contacts;

import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.UserDataMeta;
import com.renlelia.qixin.testing.Ui;
import com.renlelia.qixin.ui.MainActivity;
import com.renlelia.qixin.ui.messages.Screens;
import com.renlelia.qixin.ui.pickmember.PickMemberActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** New group from MainActivity's "+" menu: lisi picks zhangsan. */
@RunWith(RobolectricTestRunner.class)
public class PickMemberTest {

    private Screens mS;

    @Before
    public void setUp() throws Exception {
        mS = Screens.start();
    }

    @After
    public void tearDown() {
        mS.stop();
    }

    @Test
    public void pickedMembersMakeANewGroup() throws Exception {
        MainActivity main = mS.main(0);
        mS.plus(main, main.getString(R.string.new_room));
        final PickMemberActivity pick = Ui.follow(PickMemberActivity.class, 5);
        final ListView list = (ListView) pick.findViewById(R.id.pick_member_list);
        Ui.until("colleagues", 10, () -> Screens.row(list, "张三") != null);
        int position = list.getPositionForView(Screens.row(list, "张三"));
        list.performItemClick(Screens.row(list, "张三"), position, position);
        pick.findViewById(R.id.pick_member_done).performClick();
        Ui.until("group made", 15, pick::isFinishing);
        String name = mS.value(UserDataMeta.ChatRoomTable.CONTENT_URI, "subject", "account=?", Screens.LISI);
        assertTrue(name, name.contains("李四") && name.contains("张三"));
    }
}
