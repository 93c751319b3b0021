/*
 * Checks opening an image message in lisi's chat with zhangsan. The server's message module pushes
 * a rich image message, and chatWithZhangsan shows the chat through the Screens harness and waits
 * for its row. The row is then tapped and followed into ImagePagerBrowserActivity. There the test
 * checks the 1/1 index and that each tap on the PhotoView toggles the info bar between GONE and
 * VISIBLE.
 */
package com.renlelia.qixin.ui.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.renlelia.qixin.R;
import com.renlelia.qixin.service.Contact;
import com.renlelia.qixin.testing.Ui;
import com.renlelia.qixin.ui.ImagePagerBrowserActivity;
import com.renlelia.qixin.ui.chat.ChatActivity;
import com.renlelia.qixin.ui.widget.PhotoView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashMap;
import java.util.Map;

import stubserver.msg.MsgModule;

/** lisi's conversation with zhangsan (ChatActivity): opening an image. */
@RunWith(RobolectricTestRunner.class)
public class ChatScreenTest {

    private Screens mS;

    @Before
    public void setUp() throws Exception {
        mS = Screens.start();
    }

    @After
    public void tearDown() {
        mS.stop();
    }

    private ListView chatWithZhangsan(final String shown) throws Exception {
        Intent intent = new Intent(mS.host.app, ChatActivity.class).setData(Contact.makeXmppUri(Screens.ZHANGSAN));
        // The chat is opened from an xmpp URI of zhangsan's jid. The method then waits up to 15
        // for a row containing the given text and returns the list for later lookups.
        ChatActivity chat = mS.show(Robolectric.buildActivity(ChatActivity.class, intent).setup());
        final ListView messages = (ListView) chat.findViewById(R.id.chat_message_list);
        Ui.until("row " + shown, 15, () -> Screens.row(messages, shown) != null);
        return messages;
    }

    @Test
    public void imageOpensInBrowserAndTapTogglesInfoBar() throws Exception {
        // A LinkedHashMap keeps the fields in the order they are put. downloadURL points at the
        // server's /eimfs/ path with the same id as the message.
        Map<String, String> image = new LinkedHashMap<String, String>();
        image.put("id", "img-1");
        image.put("name", "现场.jpg");
        image.put("size", "34567");
        image.put("downloadURL", mS.host.server.httpUrl() + "/eimfs/img-1");
        MsgModule.of(mS.host.server).pushRich("zhangsan", "lisi", "image", image);
        ListView messages = chatWithZhangsan("现场.jpg");

        View row = Screens.row(messages, "现场.jpg");
        int position = messages.getPositionForView(row);
        // Passing the row's position and id, as a real tap would, opens the image browser.
        messages.performItemClick(row, position, messages.getItemIdAtPosition(position));
        ImagePagerBrowserActivity browser = Ui.follow(ImagePagerBrowserActivity.class, 5);
        // Idling lets the browser finish its pending work before its index view is read.
        Screens.idle();
        View info = browser.findViewById(R.id.image_browser_index);
        assertTrue(Screens.find(browser.getWindow().getDecorView(), "1/1") != null);

        PhotoView photo = Ui.find(browser.getWindow().getDecorView(), PhotoView.class);
        // The tap listener is called directly. The info bar starts visible, so the first tap must
        // hide it and the second must show it again.
        photo.getOnViewTapListener().onViewTap(photo, 10, 10);
        assertEquals(View.GONE, info.getVisibility());
        photo.getOnViewTapListener().onViewTap(photo, 10, 10);
        assertEquals(View.VISIBLE, info.getVisibility());
    }
}
