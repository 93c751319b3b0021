package com.renlelia.qixin.ui.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.renlelia.qixin.R;
import com.renlelia.qixin.model.entity.SessionBaseInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The messages tab's rows: the shown name's fallbacks, and a tap hands the row's session (as tag) to the tab. */
@RunWith(RobolectricTestRunner.class)
public class SessionNormalRecylerAdapterTest {

    @Test
    public void namesFallBackAndTapsCarryTheSession() {
        Application app = RuntimeEnvironment.getApplication();
        SessionNormalRecylerAdapter adapter = new SessionNormalRecylerAdapter(app);
        SessionBaseInfo company = new SessionBaseInfo();
        company.mParticipant = "t1";
        company.mTenementName = "某公司";
        company.mParticipantName = "stored";
        SessionBaseInfo nameless = new SessionBaseInfo();
        nameless.mParticipant = "x@host";
        List<SessionBaseInfo> sessions = new ArrayList<SessionBaseInfo>();
        sessions.add(company);
        sessions.add(nameless);
        adapter.changeDataSet(sessions);

        assertEquals("某公司", adapter.getSessionName(company));
        assertEquals(app.getString(R.string.unknown_name), adapter.getSessionName(nameless));

        final Object[] tapped = new Object[1];
        adapter.setOnItemClickListener(new RecyclerViewCursorAdapter.OnRecyclerViewItemClickListener() {
            @Override
            public void onItemClick(View view, Object data) {
                tapped[0] = view.getTag();
            }
        });
        SessionNormalRecylerAdapter.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(app), 0);
        adapter.onBindViewHolder(holder, 0);
        assertEquals("某公司", ((TextView) holder.itemView.findViewById(R.id.session_item_title)).getText().toString());
        holder.itemView.performClick();
        assertSame(company, tapped[0]);
    }
}
