/*
 * Shows a bottom-sheet call menu for a number and carries out the chosen kind of call.
 * showCallMenuListener wraps showCallMenu in a click listener. showCallMenu builds five rows, of
 * which positions 0, 2 and 4 are actions and 1 and 3 are separators, and hands an item listener to
 * the dialog's adapter. Position 0 starts InCallActivity with the cleaned number, position 2 dials
 * through PhoneUtils after a one-time tip, and position 4 only closes the dialog. Both call paths
 * check the core service for an active call first, and a RemoteException there is only logged.
 */
package com.renlelia.qixin.utils;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.renlelia.qixin.R;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.ui.InCallActivity;
import com.renlelia.qixin.ui.widget.JeRecyclerBottomSheetDialog;
import com.renlelia.qixin.ui.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class CallMenuUtils {

    private static final String TAG = CallMenuUtils.class.getSimpleName();

    /**
     * The returned listener passes a null input field, so nothing is cleared after a call started
     * from it.
     */
    public static View.OnClickListener showCallMenuListener(final Context mContext, final ICoreService mCoreService,
                                                       final String phoneNum, final String participant, final String name) {

        View.OnClickListener showCallMenuClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                showCallMenu(mContext, mCoreService, phoneNum, participant, name, null);
            }

        };

        return showCallMenuClickListener;

    }

    public static void showCallMenu(final Context mContext, final ICoreService mCoreService, final String phoneNum,
                                    final String participant, final String name, final TextView numInputText) {

        final JeRecyclerBottomSheetDialog mCallDialog = new JeRecyclerBottomSheetDialog(mContext);

        //在通话中屏蔽呼出按钮
        try {
            // The menu is not shown at all while the core service reports a call in progress.
            if (mCoreService.getSipPhoneManager().isCalling()) {
                return;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        // Row order fixes the positions tested in onItemClick, and separators take positions too,
        // so inserting a row shifts every later case.
        final List<JeRecyclerBottomSheetDialog.BaseMenuItem> menuList = new ArrayList<>(1);

        menuList.add(JeRecyclerBottomSheetDialog.MenuFactory.createTextMenuItem(R.string.qixin_call, R.color.signature_color));

        menuList.add(JeRecyclerBottomSheetDialog.MenuFactory.createSeparateMenuItem());

        menuList.add(JeRecyclerBottomSheetDialog.MenuFactory.createTextMenuItem(R.string.sub_gsm_call, R.color.signature_color));
        menuList.add(JeRecyclerBottomSheetDialog.MenuFactory.createWideSeparateMenuItem());

        menuList.add(JeRecyclerBottomSheetDialog.MenuFactory.createTextMenuItem(R.string.cancel, R.color.tips_red));

        JeRecyclerBottomSheetDialog.BaseViewHolder.OnItemClickListener onItemClickListener = new JeRecyclerBottomSheetDialog.BaseViewHolder.OnItemClickListener() {

            @Override
            public void onItemClick(int position) {
                switch (position) {
                    case 0:
                        //在通话中屏蔽呼出按钮
                        try {
                            // Checked again because the call state can change while the menu is
                            // open.
                            if (mCoreService.getSipPhoneManager().isCalling()) {
                                return;
                            }
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }

                        if (mCallDialog != null && mCallDialog.isShowing()) {
                            mCallDialog.dismiss();
                        }
                        if (!TextUtils.isEmpty(phoneNum)) {
                            // When the app may not place the call itself, a warning dialog is
                            // shown and the break skips clearing the input field.
                            if (!PhoneUtils.isAllowUseSoftphone(mContext)) {
                                DialogUtils.showWarningDialog(mContext, mContext.getResources().getString(R.string.change_gsm_call), phoneNum);
                                break;
                            } else {
                                // Spaces are stripped before the length check, so "138 0013 8000"
                                // counts as 11 characters. Anything over 24 shows an error and
                                // leaves the input unchanged.
                                String num = phoneNum.replaceAll(" ", "");
                                if (num.length() > 24) {
                                    Toast.makeText(mContext,R.string.number_exceed_length,0).show();
                                    break;
                                } else {
                                    if (!PhoneUtils.isMobileNumber(num)) {
                                        // Numbers that PhoneUtils does not treat as mobile are
                                        // passed through getSwitchBoard before dialing.
                                        num = PhoneUtils.getSwitchBoard(num);
                                    }

                                    Intent intent = new Intent(mContext, InCallActivity.class);
                                    // InCallActivity reads the action and these extras, so their
                                    // keys and types must stay in step with it.
                                    intent.setAction("make_call_action");
                                    intent.putExtra("makecall", num);
                                    intent.putExtra("always_add_callprefix", true);
                                    intent.putExtra("participant", participant);
                                    intent.putExtra("name", name);
                                    mContext.startActivity(intent);
                                }
                            }
                        } else {
                            Toast.makeText(mContext,mContext.getResources().getString(R.string.no_phone_number),0).show();
                        }

                        // Reached after a started call and after the missing-number toast, so the
                        // field is also cleared when there was no number.
                        if (numInputText != null) {
                            numInputText.setText("");
                        }
                        break;
                    case 2:
                        if (mCallDialog != null && mCallDialog.isShowing()) {
                            mCallDialog.dismiss();
                        }
                        // The first use of this row only shows the tip and stores false, so the
                        // user has to pick the row again to actually call.
                        boolean isNeed = PrefUtils.getNeedToShowPhoneTipFromPreferece(mContext);
                        if (isNeed) {
                            DialogUtils.showPhoneTips(mContext, phoneNum);
                            PrefUtils.saveNeedToShowPhoneTipToPreferece(mContext, false);
                            break;
                        } else {
                            if (!TextUtils.isEmpty(phoneNum)) {
                                if (PhoneUtils.isMobileNumber(phoneNum)) {
                                    // Mobile numbers longer than 11 characters after trimming go
                                    // through intercepPhoneNumWithPrefix first; shorter ones and
                                    // other numbers are dialed unchanged.
                                    if (phoneNum.trim().length() > 11) {
                                        String intercepString = PhoneUtils.intercepPhoneNumWithPrefix(phoneNum);
                                        PhoneUtils.callPhone(mContext, intercepString);
                                    } else {
                                        PhoneUtils.callPhone(mContext, phoneNum);
                                    }
                                } else {
                                    PhoneUtils.callPhone(mContext, phoneNum);
                                }
                            } else {
                                Toast.makeText(mContext,mContext.getResources().getString(R.string.no_phone_number),0).show();
                            }
                        }

                        if (numInputText != null) {
                            numInputText.setText("");
                        }
                        break;
                    case 4:
                        //取消
                        if (mCallDialog != null && mCallDialog.isShowing()) {
                            mCallDialog.dismiss();
                        }
                        break;
                    default:
                        break;
                }

            }
        };


        JeRecyclerBottomSheetDialog.BottomSheetAdapter adapter = new JeRecyclerBottomSheetDialog
                .BottomSheetAdapter<>(mContext, menuList, onItemClickListener);

        mCallDialog.setAdapter(adapter);
        mCallDialog.show();
    }
}
