/*
 * Builds the rows of a person's name card into a vertical layout and wires each row's actions.
 * showVcardItems adds the mobile and e-mail rows, then buildPositionInfo adds one block per
 * company: header, department, position, telephone, job number, extension, extra attributes and
 * work e-mail, each through showExtAttribute or showEmailItem. Those two skip empty values and
 * rows whose Meta is marked "hide". Number rows get a dial icon, routed to the SIP call menu, the
 * work pager or the phone's dialler by the voice gateway preference, and a popup (showQuickAction)
 * with call, text, copy and zoom. Subclasses must set mVcard, mVCardItemList, mJID and
 * mCoreService before showVcardItems runs.
 */
package com.renlelia.qixin.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renlelia.qixin.DefaultResourceFactorys;
import com.renlelia.qixin.JeActivity;
import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.TenementHelper;
import com.renlelia.qixin.service.ExtAttr;
import com.renlelia.qixin.service.Meta;
import com.renlelia.qixin.service.PhoneNum;
import com.renlelia.qixin.service.TenementInfo;
import com.renlelia.qixin.service.Vcard;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.ui.widget.ActionItem;
import com.renlelia.qixin.ui.widget.CircleImageView;
import com.renlelia.qixin.ui.widget.QuickAction;
import com.renlelia.qixin.ui.widget.Toast;
import com.renlelia.qixin.utils.ActivityUtils;
import com.renlelia.qixin.utils.CallMenuUtils;
import com.renlelia.qixin.utils.GlideImageLoader;
import com.renlelia.qixin.utils.JeLinkify;
import com.renlelia.qixin.utils.PhoneUtils;
import com.renlelia.qixin.utils.PrefUtils;
import com.renlelia.qixin.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.util.StringUtils;

/**
 * The rows of a name card (mobile, e-mail, each company's department, position, telephone,
 * extension and extra attributes), built into mVCardItemList from mVcard under its display rules
 * (Meta), with their call, mail, copy and zoom actions. Own card and a colleague's card share them.
 */
public abstract class VcardItemsActivity extends JeActivity {
    /**
     * Action ids of the popup items; the switch in showQuickAction picks the action by these, so
     * each must stay distinct.
     */
    private static final int ID_COPY = 0;
    private static final int ID_ZOOM = 1;
    private static final int ID_GSM_MSG = 2;
    private static final int ID_GSM_CALL = 3;
    private static final int ID_EMAIL = 4;

    /**
     * Popup items built once at the end of showVcardItems and shared by every row's popup; they
     * are null until that method has finished.
     */
    protected ActionItem mCopyItem;
    protected ActionItem mZoomItem;
    private ActionItem mGsmCall;
    private ActionItem mGsmMsg;
    private ActionItem mEmailItem;

    /**
     * Used to ask whether a SIP call is in progress before dialling, and handed to the call menu;
     * it must be bound before a number row is tapped.
     */
    protected ICoreService mCoreService;
    /**
     * JID of the card's owner; its bare form goes to the call menu, and the JID as it is goes to
     * the department screen.
     */
    protected String mJID;
    protected LinearLayout mVCardItemList; // 名片条目
    /**
     * Must be set, with its tenement list and Meta maps, before showVcardItems runs.
     */
    protected Vcard mVcard;// vCard信息

    /**
     * Adds the mobile and e-mail rows, then each company's rows (buildPositionInfo), to
     * mVCardItemList, each left out when its Meta hides it.
     */
    protected void showVcardItems() {
        // The mobile row is a number row of type 1, so its icon and popup dial it; the "mobile"
        // Meta can hide it or rename its label.
        showExtAttribute(
                getResources().getString(R.string.mycard_cell),
                mVcard.getWorkCell().getPhoneNum(), "callNum", 1, mVcard.getMetaMap().get("mobile"));

        /*E-mail地址*/
        showEmailItem(mVcard.getCompanyEmail(), mVcard.getMetaMap().get("email"));

        // The company blocks follow the mobile and e-mail rows, so personal contact data comes
        // first, then one block per company.
        buildPositionInfo();

        // Closing divider below the last row; inflating with mVCardItemList as root attaches it at
        // once.
        getLayoutInflater().inflate(R.layout.divider_black_layout, mVCardItemList);
        // The items are built after the rows, but the row listeners read these fields only when
        // touched, so they always see the built items.
        mCopyItem = new ActionItem(ID_COPY, getResources().getString(R.string.copy),
                getResources().getDrawable(R.drawable.list_not_select));
        mZoomItem = new ActionItem(ID_ZOOM, getResources().getString(R.string.checkview),
                getResources().getDrawable(R.drawable.list_not_select));
        mGsmMsg = new ActionItem(ID_GSM_MSG, getResources().getString(R.string.menu_msg),
                getResources().getDrawable(R.drawable.list_not_select));
        mGsmCall = new ActionItem(ID_GSM_CALL, getResources().getString(R.string.menu_call),
                getResources().getDrawable(R.drawable.list_not_select));
        mEmailItem = new ActionItem(ID_EMAIL, getResources().getString(R.string.send_email),
                getResources().getDrawable(R.drawable.list_not_select));
    }

    /**
     * Dial icon action when the voice gateway is on and the number is not an extension: opens the
     * call menu for the number tagged on the icon.
     */
    private View.OnClickListener showCallMenuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MobclickAgent.onEvent(VcardItemsActivity.this, "ShowCallMenu");
            showCallMenu(v);
        }
    };

    /**
     * Dial icon action when the voice gateway is off: dials through the phone's own dialler, first
     * rewriting the tagged number according to its type.
     */
    private View.OnClickListener listenGsmCall = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String phoneNumStr = "";
            MobclickAgent.onEvent(VcardItemsActivity.this, "GSMCall");
            // Nothing is dialled while a SIP call is going on; if the service cannot be asked, the
            // error is printed and dialling goes ahead.
            try {
                if (mCoreService.getSipPhoneManager().isCalling()) {
                    return;
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            // The tag is the PhoneNum set by showExtAttribute; with no tag the number stays empty
            // and the toast below is shown.
            PhoneNum phone = (PhoneNum) v.getTag();
            if (phone != null) {

                phoneNumStr = phone.getPhoneNum();

                // Types 1 (mobile) and 15 go through Utils.parsePhoneNum and type 7 through
                // PhoneUtils.getSwitchBoard; any other type, such as 8 for the company telephone,
                // is dialled as stored.
                switch (phone.getType()) {
                    case 1: {
                        phoneNumStr = Utils.parsePhoneNum(phoneNumStr);
                    }
                    break;
                    case 7: {
                        phoneNumStr = PhoneUtils.getSwitchBoard(phoneNumStr);
                    }
                    break;
                    case 15: {
                        phoneNumStr = Utils.parsePhoneNum(phoneNumStr);
                    }
                    break;
                    default:
                        break;
                }
            }

            // An empty result shows a "no phone number" toast instead of dialling.
            if (!TextUtils.isEmpty(phoneNumStr)) {
                if (PhoneUtils.isMobileNumber(phoneNumStr)) {
                    // A mobile number longer than 11 characters after trimming, say 14 with a
                    // country code in front, goes through PhoneUtils.intercepPhoneNumWithPrefix
                    // first; an 11-character mobile number and any non-mobile number are dialled
                    // unchanged.
                    if (phoneNumStr.trim().length() > 11) {
                        String intercepString = PhoneUtils.intercepPhoneNumWithPrefix(phoneNumStr);
                        PhoneUtils.callPhone(VcardItemsActivity.this, intercepString);
                    } else {
                        PhoneUtils.callPhone(VcardItemsActivity.this, phoneNumStr);
                    }
                } else {
                    PhoneUtils.callPhone(VcardItemsActivity.this, phoneNumStr);
                }
            } else {
                Toast.makeText(VcardItemsActivity.this,
                        getResources().getString(R.string.no_phone_number),
                        android.widget.Toast.LENGTH_SHORT).show();
            }
        }
    };

    /* E-mail地址*/
    protected void showEmailItem(final String email, Meta meta) {
        // A null Meta shows the row and only showMode "hide" removes it; the text "null" counts as
        // no address, as an empty one does.
        if (meta == null || !meta.getShowMode().equals("hide")) {
            if (!TextUtils.isEmpty(email) && !email.equals("null")) {
                getLayoutInflater().inflate(R.layout.divider_black_layout, mVCardItemList);
                View contentView = getLayoutInflater().inflate(R.layout.vcard_item, null);

                // The Meta's display name, when set, replaces the default e-mail label.
                if(meta!= null && !TextUtils.isEmpty(meta.getDn())) {
                    ((TextView) contentView.findViewById(R.id.phone_tip)).setText(meta.getDn());
                }else{
                    ((TextView) contentView.findViewById(R.id.phone_tip)).setText(R.string.myvcard_email);
                }

                ((ImageView) contentView.findViewById(R.id.oper_icon)).setImageResource(R.drawable.vcard_email_selector);
                // The mail icon opens a mail app addressed to the captured email; when no app
                // handles mailto, a toast says mail cannot be sent.
                contentView.findViewById(R.id.oper_icon).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        MobclickAgent.onEvent(VcardItemsActivity.this, "SendEMail");
                        try {
                            Intent intent = new Intent(Intent.ACTION_SENDTO);
                            intent.setData(Uri.parse("mailto:" + email));
                            startActivity(intent);
                        } catch (android.content.ActivityNotFoundException e) {
                            e.printStackTrace();
                            Toast.makeText(VcardItemsActivity.this,
                                    getResources().getString(R.string.cannot_sendmail),
                                    android.widget.Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                ((TextView) contentView.findViewById(R.id.phone_number_text)).setText(email);
                ((TextView) contentView.findViewById(R.id.phone_number_text))
                        .setOnLongClickListener(new OnLongClickListener() {
                            // Long press offers send-mail, copy and zoom; returning false has no
                            // side effect here because the address text has no click listener.
                            @Override
                            public boolean onLongClick(View v) {
                                if (!TextUtils.isEmpty(((TextView) v).getText())) {
                                    List<ActionItem> items = new ArrayList<ActionItem>();
                                    items.add(mEmailItem);
                                    items.add(mCopyItem);
                                    items.add(mZoomItem);
                                    showQuickAction(v, items);
                                }
                                return false;
                            }
                        });
                mVCardItemList.addView(contentView);
            }
        }
    }

    /**
     * Adds one labelled row for value, skipped when value is empty or "null" or its Meta hides it.
     * category picks the kind: "callNum" makes a number row with a dial icon and call popup, "url"
     * a linked row, anything else a plain row. phoneType is stored with the number and steers
     * dialling; 9, used for the extension, goes to the work pager.
     */
    protected void showExtAttribute(String dn, String value, String category, int phoneType, Meta meta) {

        if (meta == null || !meta.getShowMode().equals("hide")) {
            if (!TextUtils.isEmpty(value) && !value.equals("null")) {

                getLayoutInflater().inflate(R.layout.divider_black_layout, mVCardItemList);
                // The row is inflated without a parent and added at the end, right after its
                // divider.
                View contentView = getLayoutInflater().inflate(R.layout.vcard_item, null);

                TextView phoneText = (TextView) contentView.findViewById(R.id.phone_number_text);
                // Label precedence: the Meta's display name when set, else dn.
                if(meta!= null && !TextUtils.isEmpty(meta.getDn())) {
                    ((TextView) contentView.findViewById(R.id.phone_tip)).setText(meta.getDn());
                }else{
                    ((TextView) contentView.findViewById(R.id.phone_tip)).setText(dn);
                }
                phoneText.setText(value);

                //手机号码和工作号码做特殊处理
                if (!TextUtils.isEmpty(category) && category.equals("callNum")) {
                    ImageView operView = (ImageView) contentView.findViewById(R.id.oper_icon);
                    operView.setVisibility(View.VISIBLE);

                    // The icon and the text both carry this PhoneNum as their tag; the listeners
                    // read number and type from the tag, not from the displayed text.
                    PhoneNum phone = new PhoneNum(value, phoneType);
                    operView.setTag(phone);

                    // With the voice gateway enabled, extensions (type 9) call the work pager
                    // directly and other numbers open the call menu; without it every number goes
                    // to listenGsmCall and the phone's dialler.
                    boolean isVoiceGatawayEnabled = PrefUtils.getIsVoiceGatawayEnabledFromPreferece(this);
                    if (isVoiceGatawayEnabled) {

                        if (phoneType == 9) {
                            operView.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    String phoneNum = ((PhoneNum) v.getTag()).getPhoneNum();
                                    try {
                                        // Same guard as the other dial paths: no new call while
                                        // one is in progress, and dialling goes ahead if the
                                        // service cannot be asked.
                                        if (mCoreService.getSipPhoneManager().isCalling()) {
                                            return;
                                        }
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                    }
                                    PhoneUtils.callWorkPager(VcardItemsActivity.this, phoneNum,
                                            mVcard.getJid(), mVcard.getNickName());
                                }
                            });
                        } else {
                            operView.setOnClickListener(showCallMenuClickListener);
                        }

                    } else {
                        operView.setOnClickListener(listenGsmCall);
                    }

                    phoneText.setTag(phone);
                    // A tap on the number opens the call popup; the empty-text check keeps it from
                    // opening over a blank row.
                    phoneText.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!TextUtils.isEmpty(((TextView) v).getText())) {
                                List<ActionItem> items = new ArrayList<ActionItem>();
                                items.add(mGsmCall);
                                items.add(mGsmMsg);
                                items.add(mCopyItem);
                                items.add(mZoomItem);
                                showQuickAction(v, items);
                            }

                        }
                    });

                    // Long press opens the same popup and returns true, which consumes the gesture
                    // so the tap listener does not open a second popup on release.
                    phoneText.setOnLongClickListener(new OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            List<ActionItem> items = new ArrayList<ActionItem>();
                            items.add(mGsmCall);
                            items.add(mGsmMsg);
                            items.add(mCopyItem);
                            items.add(mZoomItem);
                            showQuickAction(v, items);
                            return true;
                        }
                    });
                } else {
                    // URL rows have no action icon; INVISIBLE rather than GONE keeps the icon's
                    // space, so the text stays aligned with the other rows.
                    if (!TextUtils.isEmpty(category) && category.equals("url")) {
                        contentView.findViewById(R.id.oper_icon).setVisibility(View.INVISIBLE);

                        phoneText.setOnLongClickListener(new OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                List<ActionItem> items = new ArrayList<ActionItem>();
                                items.add(mCopyItem);
                                items.add(mZoomItem);
                                showQuickAction(v, items);
                                return false;
                            }
                        });

                        // Makes links in the text clickable; the listener is set on JeLinkify
                        // itself and opens a tapped link in WebViewActivity.
                        JeLinkify.addLinks(phoneText, 1);
                        JeLinkify.setListener(new JeLinkify.OnLinkClickListener() {
                            @Override
                            public void onUrlClick(String url, String msgBody) {
                                Intent urlIntent = new Intent(VcardItemsActivity.this, WebViewActivity.class);
                                urlIntent.putExtra("url", url);
                                ActivityUtils.showActivity(VcardItemsActivity.this, urlIntent);
                            }

                        });
                    } else {
                        // Plain rows, such as the job number with category "normal", offer only
                        // copy and zoom.
                        contentView.findViewById(R.id.oper_icon).setVisibility(View.INVISIBLE);

                        phoneText.setOnLongClickListener(new OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                List<ActionItem> items = new ArrayList<ActionItem>();
                                items.add(mCopyItem);
                                items.add(mZoomItem);
                                showQuickAction(v, items);
                                return false;
                            }
                        });
                    }
                }
                // Every kind of row reaches this line, so the row is added once, whatever its
                // category.
                mVCardItemList.addView(contentView);
            }
        }
    }


    /**
     * Opens the call menu for the number tagged on view, with the owner's bare JID and nickname.
     * It shows no menu during a SIP call and passes an empty number when the view has no tag.
     */
    private void showCallMenu(View view) {
        try {
            if (mCoreService.getSipPhoneManager().isCalling()) {
                return;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        String phoneNum = "";
        PhoneNum pn = (PhoneNum) view.getTag();
        if (pn != null) {
            phoneNum = pn.getPhoneNum();
        }

        CallMenuUtils.showCallMenu(this, mCoreService, phoneNum, StringUtils.parseBareAddress(mJID), mVcard.getNickName(), null);
    }

    /**
     * Shows a popup anchored on view with the given items; view is also set as the popup's parent,
     * so the handler can read its text. Copy, message and mail act on that text, and call acts on
     * the view's PhoneNum tag.
     */
    protected void showQuickAction(final View view, List<ActionItem> items) {
        QuickAction quickAction = new QuickAction(this, 0);
        quickAction.setAnimStyle(4);
        for (ActionItem item : items) {
            quickAction.addActionItem(item);
        }

        quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            @Override
            public void onItemClick(QuickAction quickAction, int pos, int actionId) {
                String phoneNumStr = ((TextView) quickAction.getParentView())
                        .getText().toString();
                switch (actionId) {
                    case ID_COPY:
                        try {
                            // getSystemService may hand back null; the NullPointerException catch
                            // then skips the copy without a toast.
                            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                            clipboard.setPrimaryClip(ClipData.newPlainText(null, phoneNumStr));
                            Toast.makeText(VcardItemsActivity.this,
                                    getResources().getString(R.string.copied_to_clipboard),
                                    android.widget.Toast.LENGTH_SHORT).show();
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                        break;

                    // Zoom shows the row's text full size in ShowTextActivity.
                    case ID_ZOOM:
                        Intent zoomIntent = new Intent(VcardItemsActivity.this,
                                ShowTextActivity.class);
                        zoomIntent.putExtra("show_text",
                                ((TextView) view).getText().toString());
                        startActivity(zoomIntent);
                        overridePendingTransition(R.anim.zoom_enter, 0);
                        break;

                    case ID_GSM_CALL:
                        // Among the rows built here, only number rows offer this item, and each of
                        // them carries a PhoneNum tag.
                        PhoneNum phone = (PhoneNum) view.getTag();
                        try {
                            if (mCoreService.getSipPhoneManager().isCalling()) {
                                return;
                            }
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        // Extensions go to the work pager whatever the gateway setting; other
                        // numbers go through showCallMenu, which checks again for a call in
                        // progress.
                        if (phone.getType() == 9) {
                            PhoneUtils.callWorkPager(VcardItemsActivity.this,
                                    phone.getPhoneNum(), mVcard.getJid(),
                                    mVcard.getNickName());
                        } else
                            showCallMenu(view);
                        break;

                    case ID_GSM_MSG:
                        MobclickAgent.onEvent(VcardItemsActivity.this, "msgBtn");
                        Intent msgIntent = new Intent();
                        msgIntent.setAction(Intent.ACTION_SENDTO);
                        // The same length rule as for dialling: text over 11 characters goes
                        // through intercepPhoneNumWithPrefix before the smsto address is built.
                        if (phoneNumStr.trim().length() > 11) {
                            String intercepString = PhoneUtils.intercepPhoneNumWithPrefix(phoneNumStr);
                            msgIntent.setData(Uri.parse("smsto:" + intercepString));
                        } else {
                            msgIntent.setData(Uri.parse("smsto:" + phoneNumStr));
                        }
                        startActivity(msgIntent);
                        break;

                    // The address is read from the popup's parent, which is the view the popup was
                    // shown for.
                    case ID_EMAIL:
                        try {
                            Intent intent = new Intent(
                                    Intent.ACTION_SENDTO);
                            intent.setData(Uri.parse("mailto:"
                                    + ((TextView) quickAction.getParentView())
                                    .getText().toString()));
                            startActivity(intent);
                        } catch (android.content.ActivityNotFoundException e) {
                            e.printStackTrace();

                            Toast.makeText(VcardItemsActivity.this,
                                    getResources().getString(R.string.cannot_sendmail),
                                    android.widget.Toast.LENGTH_SHORT).show();
                        }
                        break;

                    default:
                        break;
                }
            }
        });

        quickAction.setParentView(view);
        quickAction.show(view);
    }

    /**
     * Adds one block per entry of the card's tenement list, in list order; an empty list adds
     * nothing. Each block holds the company header, the department and position rows when they are
     * non-empty, then telephone (type 8), job number, extension (type 9), the extra attributes and
     * the work e-mail.
     */
    private void buildPositionInfo() {
        // Makes the list visible if it is still GONE before the company rows are added.
        if (mVCardItemList.getVisibility() == View.GONE) {
            mVCardItemList.setVisibility(View.VISIBLE);
        }

        List<TenementInfo> titles = mVcard.getTenementList();

        for (final TenementInfo title : titles) {
            getLayoutInflater().inflate(R.layout.divider_black_layout, mVCardItemList);
            ViewGroup companyView = (ViewGroup) getLayoutInflater().inflate(R.layout.company_listitem, null);

            CircleImageView tenementIconView = (CircleImageView) companyView.findViewById(R.id.tenementIconView);
            tenementIconView.setVisibility(View.VISIBLE);

            // The company icon is loaded from the URL stored for the tid, with a default avatar
            // built from the tid as the placeholder image.
            String avatarUrl = TenementHelper.getHelperInstance(this).getIconByTid(title.getTid());
            Drawable defAvaterDrawable = DefaultResourceFactorys.getDefaultAvaterDrawable(
                    this, true, title.getTid(), "");
            GlideImageLoader.loadAvaterImage(this, tenementIconView, defAvaterDrawable, avatarUrl);

            TextView company = (TextView) companyView.findViewById(R.id.companyText);
            company.setVisibility(View.VISIBLE);

            company.setText(title.getCompanyName());
            company.setOnLongClickListener(new OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    if (!TextUtils.isEmpty(((TextView) v).getText())) {
                        List<ActionItem> items = new ArrayList<ActionItem>();
                        items.add(mCopyItem);
                        items.add(mZoomItem);
                        showQuickAction(v, items);
                    }
                    return false;
                }
            });
            // The header is added before the company's other rows, so each block starts with the
            // company name.
            mVCardItemList.addView(companyView);

            String departName = title.getDepartment();
            if (!TextUtils.isEmpty(departName)) {
                getLayoutInflater().inflate(R.layout.divider_black_layout, mVCardItemList);
                ViewGroup departmentView = (ViewGroup) getLayoutInflater().inflate(R.layout.position_listitem, null);

                TextView departmentTips = (TextView) departmentView
                        .findViewById(R.id.departmentTips);
                Button arrowView = (Button) departmentView
                        .findViewById(R.id.detail);

                departmentTips.setVisibility(View.VISIBLE);
                departmentTips.setText(R.string.department);

                TextView department = (TextView) departmentView
                        .findViewById(R.id.departmentText);
                department.setVisibility(View.VISIBLE);
                department.setText(departName);

                arrowView.setVisibility(View.VISIBLE);

                // The arrow, the department text and the whole row each open
                // DepartmentInfoActivity for this tid and the owner's JID.
                arrowView
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startActivity(DepartmentInfoActivity
                                        .newIntent(VcardItemsActivity.this,
                                                title.getTid(), mJID));
                            }
                        });
                department.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(DepartmentInfoActivity
                                .newIntent(VcardItemsActivity.this,
                                        title.getTid(), mJID));
                    }
                });

                departmentView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(DepartmentInfoActivity
                                .newIntent(VcardItemsActivity.this,
                                        title.getTid(), mJID));
                    }
                });
                // Returns true, so a long press does not also fire the department text's click and
                // open the department screen.
                department.setOnLongClickListener(new OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (!TextUtils.isEmpty(((TextView) v).getText())) {
                            List<ActionItem> items = new ArrayList<ActionItem>();
                            items.add(mCopyItem);
                            items.add(mZoomItem);
                            showQuickAction(v, items);
                        }
                        return true;
                    }
                });
                mVCardItemList.addView(departmentView);
            }

            String job = title.getPosition();
            if (!TextUtils.isEmpty(job)) {
                getLayoutInflater().inflate(R.layout.divider_black_layout, mVCardItemList);
                ViewGroup positionView = (ViewGroup) getLayoutInflater().inflate(R.layout.position_listitem, null);
                TextView positionTips = (TextView) positionView.findViewById(R.id.departmentTips);
                positionTips.setVisibility(View.VISIBLE);
                positionTips.setText(R.string.position);

                TextView position = (TextView) positionView.findViewById(R.id.departmentText);
                position.setVisibility(View.VISIBLE);
                position.setText(job);
                // The position text has no click listener, so returning false here has no further
                // effect.
                position.setOnLongClickListener(new OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (!TextUtils.isEmpty(((TextView) v).getText())) {
                            List<ActionItem> items = new ArrayList<ActionItem>();
                            items.add(mCopyItem);
                            items.add(mZoomItem);
                            showQuickAction(v, items);
                        }
                        return false;
                    }
                });
                mVCardItemList.addView(positionView);
            }

            // The labels and visibility of the company rows come from this tenement's own Meta
            // map, not from the card's.
            showExtAttribute(
                    getResources().getString(R.string.mycard_voice),
                    title.getTelePhone(), "callNum", 8, title.getMetaMap().get("telephone"));

            showExtAttribute(
                    getResources().getString(R.string.mycard_jobnumber),
                    title.getJobNumber(), "normal", 15, title.getMetaMap().get("jobNumber"));

            showExtAttribute(
                    getResources().getString(R.string.mycard_work_pager),
                    title.getExtPhone(), "callNum", 9, title.getMetaMap().get("extTelephone"));

            // Extra attributes whose category is "email" become e-mail rows, and the rest are
            // shown by their category with phone type 15; each one looks up its Meta by the
            // attribute's id.
            for (ExtAttr ext : title.getExtAttrs()) {
                if (ext.getCategory().equals("email")) {
                    showEmailItem(ext.getValue(), title.getMetaMap().get(ext.getId()));
                } else {
                    showExtAttribute(ext.getDn(), ext.getValue(),
                            ext.getCategory(), 15, title.getMetaMap().get(ext.getId()));
                }
            }

			/*E-mail地址*/
            showEmailItem(title.getWorkEmail(), title.getMetaMap().get("workEmail"));
        }

    }
}
