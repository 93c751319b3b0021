/*
 * Builds the navigation drawer's content: a header with the signed-in user's name, signature and
 * avatar, and a RecyclerView menu whose rows are BaseMenuItem subclasses that MenuFactory turns
 * into matching view holders. Every tap, on the header or on a row, is reported to the hosting
 * activity through OnFragmentInteractionListener as a resource id, and
 * onNavigationItemSelected(int) maps such ids to the screen or chat to open. Header data and the
 * avatar are re-read on each onResume, and also on a new-version notice while the fragment is
 * visible. The menu is re-bound at those same times, so the new-version badge follows the stored
 * flag. The core service travels as a binder in the fragment arguments on API 18 and later, and
 * through setCoreService below that.
 */
package com.renlelia.qixin.ui.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.annotation.DrawableRes;
import android.support.annotation.IdRes;
import android.support.annotation.StringRes;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.util.Util;
import com.renlelia.qixin.BuildConfig;
import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.PublicAccountHelper;
import com.renlelia.qixin.providers.VcardHelper;
import com.renlelia.qixin.service.Version;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.threadsupport.ThreadGlide;
import com.renlelia.qixin.threadsupport.core.Task;
import com.renlelia.qixin.ui.AvailableMinuteActivity;
import com.renlelia.qixin.ui.CooperationPlatformActivity;
import com.renlelia.qixin.ui.IOnFragmentInteractionBaseListener;
import com.renlelia.qixin.ui.IOnHasNewAppVersionListener;
import com.renlelia.qixin.ui.MyNameCardActivity;
import com.renlelia.qixin.ui.RecommendActivity;
import com.renlelia.qixin.ui.SettingActivity;
import com.renlelia.qixin.ui.WebViewActivity;
import com.renlelia.qixin.ui.chat.ChatActivity;
import com.renlelia.qixin.ui.widget.CircleImageView;
import com.renlelia.qixin.utils.DensityUtils;
import com.renlelia.qixin.utils.GlideUrlNoToken;
import com.renlelia.qixin.utils.PrefUtils;
import com.renlelia.qixin.utils.SharePrefUtils;
import com.renlelia.qixin.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The hosting activity must implement OnFragmentInteractionListener, otherwise onAttach throws;
 * the activity also receives new-version notices through IOnHasNewAppVersionListener.
 */
public class NavigationFragment extends Fragment implements IOnHasNewAppVersionListener {

    /**
     * Argument keys; ARG_JID is also reused as the extra key when the name card screen is opened.
     */
    private static final String ARG_JID = "jid";
    private static final String ARG_CORE_SERVICE = "core_service";

    public static final String TAG = NavigationFragment.class.getSimpleName();

    /**
     * Set in onAttach and cleared in onDetach, so it is null outside that window; every use except
     * the one in onDetach checks for null first.
     */
    private OnFragmentInteractionListener mCallBack;

    /**
     * Remote service, called off the main thread to fetch the help page URL and the server name
     * used for the feedback account.
     */
    private ICoreService mCoreService;

    private String mJid;
    /**
     * Cached by updateUserInfoUI and read later by the avatar fallback, the initials drawable and
     * the my-devices chat, so it is only filled after the first resume.
     */
    private String mNickName;

    private TextView mAccountNameText;
    private TextView mSignatureText;

    private CircleImageView mAvatarView;
    private RecyclerView mCustomMenuListView;

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static NavigationFragment newInstance(String jid, ICoreService coreService) {
        NavigationFragment fragment = new NavigationFragment();
        Bundle args = new Bundle();
        args.putString(ARG_JID, jid);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            args.putBinder(ARG_CORE_SERVICE, coreService.asBinder());
        } else {
            fragment.setCoreService(coreService);
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Only takes effect below API 18; on newer systems onCreate always obtains the service from
     * the arguments' binder instead.
     */
    public void setCoreService(ICoreService coreService) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mCoreService = coreService;
        }
    }

    public NavigationFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the jid and, on API 18 and later, wraps the stored binder back into an
        // ICoreService proxy with Stub.asInterface.
        if (getArguments() != null) {
            mJid = getArguments().getString(ARG_JID);
            if (BuildConfig.DEBUG) {
                Log.d(TAG, "onCreate() -  mJid = " + mJid);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                mCoreService = ICoreService.Stub.asInterface(getArguments()
                        .getBinder(ARG_CORE_SERVICE));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View naviView = inflater.inflate(R.layout.fragment_navigation, container, false);

        // The header and the custom menu are both looked up inside the inflated layout, so that
        // layout must contain their view ids.
        setupNavigationView(naviView);

        return naviView;
    }

    private void setupNavigationView(View naviView) {
        setupNavigationHeader(naviView);
        setupNavigationCustomMenu(naviView);
    }

    /**
     * Fills the RecyclerView with the menu rows; the first two rows and the separator are always
     * present, and the rows after them depend on the string comparison below.
     */
    private void setupNavigationCustomMenu(View naviView) {
        RecyclerView customMenuListView = (RecyclerView) naviView.findViewById(R.id.custom_menu_view);
        mCustomMenuListView = customMenuListView;

        List<BaseMenuItem> menuItems = new ArrayList<BaseMenuItem>(10);
        //我的pc
        menuItems.add(MenuFactory.createRemarkableMenuItem(R.id.my_devices, R.string.my_devices, R.string.my_devices_sub_title, R.drawable.icon_mypc));
        menuItems.add(MenuFactory.createRemarkableNewVerMenuItem(R.id.system_setting,  R.string.sub_system_setting,R.drawable.icon_set));
        menuItems.add(MenuFactory.createSeparateMenuItem());
        //功能菜单按平台区分
        if ("woqi".equalsIgnoreCase("gzb")) {
            menuItems.add(MenuFactory.createSimpleMenuItem(R.id.app_help, R.string.use_help, R.drawable.icon_set_new));//使用帮助', '/id.app_help', '使用帮助', 'icon_set_new
            menuItems.add(MenuFactory.createSimpleMenuItem(R.id.feedback_layout, R.string.advice_feedback, R.drawable.icon_set_sugestion));//意见反馈', '/id.feedback_layout', '意见反馈', 'icon_set_sugestion
            menuItems.add(MenuFactory.createSimpleMenuItem(R.id.share_app, R.string.recommend_qixin, R.drawable.icon_set_share));//推荐企信', '/id.share_app', '推荐企信', 'icon_set_share
            menuItems.add(MenuFactory.createSimpleMenuItem(R.id.new_feature, R.string.new_feature, R.drawable.icon_set_new));//新功能介绍', '/id.new_feature', '新功能介绍', 'icon_set_new
            menuItems.add(MenuFactory.createSimpleMenuItem(R.id.promotion_platform, R.string.promotion, R.drawable.icon_set_platform));//企信推广平台', '/id.promotion_platform', '推广平台', 'icon_set_platform
        } else if ("woqi".equalsIgnoreCase("woqi")) {
            menuItems.add(MenuFactory.createSimpleMenuItem(R.id.available_minute, R.string.available_minute, R.drawable.icon_set_call));//我的通话剩余时间入口', '/id.available_minute', '我的通话剩余时间入口', 'icon_set_call
            menuItems.add(MenuFactory.createSimpleMenuItem(R.id.share_app, R.string.recommend_qixin, R.drawable.icon_set_share));//推荐企信', '/id.share_app', '推荐企信', 'icon_set_share
            menuItems.add(MenuFactory.createSimpleMenuItem(R.id.feedback_layout, R.string.advice_feedback, R.drawable.icon_set_sugestion));//意见反馈', '/id.feedback_layout', '意见反馈', 'icon_set_sugestion
        }

        customMenuListView.setHasFixedSize(false);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);

        customMenuListView.setLayoutManager(layoutManager);

        // mCallBack is handed to the adapter once, here; onAttach runs before onCreateView, so the
        // holders receive the listener that is current at creation.
        CustomMenuAdapter<BaseMenuItem> adapter =
                new CustomMenuAdapter<BaseMenuItem>(getActivity(), menuItems, mCallBack);

        // Removing the item animator lets the full rebinds from updateMenuList redraw rows, such
        // as the badge row, without change animations.
        customMenuListView.setItemAnimator(null);
        customMenuListView.setAdapter(adapter);
    }

    private void setupNavigationMenu(View naviView) {
        ((NavigationView) naviView).setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        if (mCallBack != null) {
                            mCallBack.onNavigationItemSelected(menuItem.getItemId());
                        }
                        return true;
                    }
                });
    }

    /**
     * Keeps references to the header widgets so that updateUserInfoUI can refill them on each
     * resume.
     */
    private void setupNavigationHeader(View naviView) {
        mAccountNameText = (TextView) naviView.findViewById(R.id.name_text);
        mSignatureText = (TextView) naviView.findViewById(R.id.signature_text);

        mAvatarView = (CircleImageView)naviView.findViewById(R.id.avatarView);
        // A tap anywhere on the header is reported as R.id.avatarView, and
        // onNavigationItemSelected(int) maps that id to the name card screen.
        naviView.findViewById(R.id.nav_header_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallBack != null) {
                    mCallBack.onNavigationItemSelected(R.id.avatarView);
                }
            }
        });
    }

    /**
     * Rebinds every row without changing the list, which makes RemarkableNewVerViewHolder read the
     * new-version flag again.
     */
    private void updateMenuList() {
        if (mCustomMenuListView != null) {
            RecyclerView.Adapter menuAdapter = mCustomMenuListView.getAdapter();
            if (menuAdapter != null) {
                menuAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Reads nickname, English name, signature and avatar URL from VcardHelper for mJid, then shows
     * either the downloaded avatar or an initials avatar. The same image is also passed to the
     * activity as a 40dp drawable.
     */
    private void updateUserInfoUI() {
        final String jid = mJid;
        final Context context = getActivity();
        mNickName = VcardHelper.getHelperInstance(context).getNickNameByJid(jid);
        String engName = VcardHelper.getHelperInstance(context).getEngNameByJid(jid);
        String signature = VcardHelper.getHelperInstance(context).getSignatrueByJid(jid);

        // With nickname "Nick" and English name "Eng" the header reads "Nick(Eng)"; with no
        // English name it reads "Nick".
        mAccountNameText.setText(TextUtils.isEmpty(engName) ? mNickName : mNickName + "(" + engName + ")");
        mSignatureText.setText(signature);

        String url = VcardHelper.getHelperInstance(context).getAvatarUrlByJid(jid);

        // An empty avatar URL skips the network and goes straight to the initials avatar, the same
        // fallback that a failed download uses.
        if (!TextUtils.isEmpty(url)) {
            // Rewrites the URL's domain to the configured server, then appends a medium thumbnail
            // size and the download token as query parameters.
            url = JeApplication.mServerAddr.replaceUrlDomain(url);
            //加载中等尺寸头像
            HashMap<String, String> params = new HashMap<>();
            params.put("thumbnail", "middle");
            params.put("token", PrefUtils.getDownloadToken(getActivity()));
            String urlString = Utils.getUrlWithParams(url, params);

            Glide.with(context).load(new GlideUrlNoToken(urlString))
                    .asBitmap()
                    .into(new SimpleTarget<Bitmap>(150, 150) {
                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation glideAnimation) {
                            mAvatarView.setCharacterview(false);
                            mAvatarView.setImageBitmap(resource);
                            if (mCallBack != null) {
                                Drawable avaterBmpDrawable = createCircleAvatarDrawable(resource);
                                mCallBack.onAvatarResourceReady(avaterBmpDrawable);
                            }
                        }

                        @Override
                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                            mAvatarView.setBackgroundColor(jid);
                            mAvatarView.setCharacterview(true);
                            mAvatarView.setTitleText(mNickName);
                            if (mCallBack != null) {
                                Drawable drawable = createDefaultCircleAvatarDrawable(getDrawName(mNickName));
                                mCallBack.onAvatarLoadDefault(drawable);
                            }
                        }
                    });

        } else {
            // Same fallback as onLoadFailed, run at once because there is no URL to load.
            if (mCallBack != null) {
                mCallBack.onAvatarLoadDefault(createDefaultCircleAvatarDrawable(getDrawName(mNickName)));
            }
            mAvatarView.setBackgroundColor(jid);
            mAvatarView.setCharacterview(true);
            mAvatarView.setTitleText(mNickName);
        }

    }

    /**
     * Produces the 40dp circular drawable for the activity: it crops the bitmap to a circle at its
     * own size, then scales that circle to the density-dependent diameter.
     */
    private Drawable createCircleAvatarDrawable(Bitmap resource) {
        int diameter = DensityUtils.dip2px(getActivity(), 40);

        Bitmap cirAvaterBmp = createCircleBitmap(resource);
        Bitmap avaterBmpInToolbar = Bitmap.createScaledBitmap(
                cirAvaterBmp, diameter, diameter, true);

        return new BitmapDrawable(getResources(), avaterBmpInToolbar);
    }

    /**
     * Crops to the largest circle that fits the shorter side, taken from the top-left corner. For
     * a 150x100 source, diameter is 100 and radius 50, so the circle covers the left 100x100
     * square.
     */
    private static Bitmap createCircleBitmap(Bitmap source) {
        final int diameter = Math.min(source.getWidth(), source.getHeight());
        final int radius = diameter / 2;

        final Bitmap target =
                Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);

        final Canvas canvas = new Canvas(target);

        final Paint paint = new Paint();
        paint.setAntiAlias(true);

        canvas.drawCircle(radius, radius, radius, paint);

        // SRC_IN keeps source pixels only where the circle was drawn, so everything outside the
        // circle stays transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(source, 0, 0, paint);

        return target;
    }

    /**
     * Builds the 40dp initials drawable in white text on the circle background color; the name
     * passed in is normally the result of getDrawName.
     */
    private Drawable createDefaultCircleAvatarDrawable(String nickName) {
        int diameter = DensityUtils.dip2px(getActivity(), 40);
        int radius = diameter / 2;

        int textColor = getResources().getColor(R.color.white);
        int backgroundColor = getResources().getColor(R.color.circle_bg_color);

        return new BitmapDrawable(getResources(),
                createDefaultCircleAvatarBitmap(nickName, textColor, backgroundColor, radius));
    }

    /**
     * Fills a circle with the background color and draws the name centered in it; the font size
     * shrinks as the name gets longer.
     */
    private static Bitmap createDefaultCircleAvatarBitmap(
            String name, int textColor, int backgroundColor, int radius) {

        final int diameter = radius * 2;

        final Bitmap target =
                Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);

        final Canvas canvas = new Canvas(target);

        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(backgroundColor);

        canvas.drawCircle(radius, radius, radius, paint);

        paint.setColor(textColor);

        final int textLength = name.length();

        // The text width is bounded by 80% of the diameter split across the characters: for a 80px
        // diameter and a two-character name the size is 0.8*80/2 = 32px.
        final float textSize = 0.80f * diameter / textLength;

        final Rect textBound = new Rect();

        paint.setTextSize(textSize);
        paint.getTextBounds(name, 0, textLength, textBound);

        paint.setTextAlign(Paint.Align.CENTER);

        int textX = radius;
        // Places the baseline so the measured text box sits vertically centered: with a 80px
        // diameter and a 24px high text bound, the baseline is at (24+80)/2 = 52.
        int textY = (textBound.height() + diameter) / 2;

        canvas.drawText(name, textX, textY, paint);

        return target;
    }

    /**
     * Refreshes the header and rebinds the menu every time the fragment becomes active, so profile
     * edits and the new-version flag appear after returning from other screens.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateUserInfoUI();
        updateMenuList();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onAttach(Activity activity) {
        // The cast is rethrown with a message naming the required interface, so a host that lacks
        // it fails when the fragment is attached rather than on the first tap.
        super.onAttach(activity);
        try {
            mCallBack = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement " + "NavigationFragment.OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Tells the activity that this fragment is leaving while the listener is still set; it is
        // cleared right after, so later callbacks see null.
        mCallBack.onDetachFragment(this);

        mCallBack = null;
    }

    /**
     * Maps a menu or header id to its action; ids not listed here, including the separator's, do
     * nothing. Ids arrive through the activity from the header and the menu rows.
     */
    public void onNavigationItemSelected(int naviItemId) {
        switch (naviItemId) {
            case R.id.app_help:
                onNaviItemAppHelp();
                break;
            case R.id.available_minute:
                onNaviItemAvailableMinute();
                break;
            case R.id.feedback_layout:
                onNaviItemFeedback();
                break;
            case R.id.my_devices:
                onNaviItemMyDevices();
                break;
            case R.id.my_files:
                onNaviItemMyFiles();
                break;
            case R.id.new_feature:
                onNaviItemNewFeature();
                break;
            case R.id.promotion_platform:
                onNaviItemPromotionPlatform();
                break;
            case R.id.share_app:
                onNaviItemShareApp();
                break;
            case R.id.system_setting:
                onNaviItemSystemSetting();
                break;
            case R.id.avatarView:
                onNaviItemAccount();
                break;
        }
    }

    private void onNaviItemMyDevices() {
        // Opens a chat whose peer is the user's own jid and nickname.
        Utils.startChat(getActivity(), ChatActivity.class, mJid, mNickName, 1);
    }

    private void onNaviItemMyFiles() {
        Toast.makeText(getActivity(), "我的文件", Toast.LENGTH_LONG).show();
    }

    /**
     * Opens the name card screen, passing the user's jid under the "jid" extra.
     */
    private void onNaviItemAccount() {
        Intent editMyAcc = new Intent(getActivity(), MyNameCardActivity.class);

        try {
            editMyAcc.putExtra(ARG_JID, mJid);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        startActivity(editMyAcc);
    }


    private void onNaviItemShareApp() {
        Intent promotionIntent = new Intent(getActivity(), RecommendActivity.class);
        // Reads the nickname again from VcardHelper here instead of using mNickName, so this works
        // even before updateUserInfoUI has run.
        String name = VcardHelper.getHelperInstance(getActivity()).getNickNameByJid(mJid);
        promotionIntent.putExtra("name", name);
        startActivity(promotionIntent);
    }

    /**
     * Fetches the help page URL from the core service on a background task, then opens it in
     * WebViewActivity from the target callback with a title shown and sharing disabled.
     */
    private void onNaviItemAppHelp() {
        ThreadGlide.with(getActivity()).doInBackground("async_app_help", new Task<String>() {
            @Override
            public String doInBackground() {
                String url = "";
                try {
                    // A RemoteException leaves the URL empty, which makes onFinished fall back to
                    // the built-in help address.
                    url = mCoreService.getSystemPropertyManager().getExternalUrl("ext.help.page",
                            "systemHelpPage");
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                return url;
            }
        }).forTarget(new com.renlelia.qixin.threadsupport.target.SimpleTarget<String>(){
            @Override
            public void onFinished(String url) {
                super.onFinished(url);
                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                intent.putExtra("url", TextUtils.isEmpty(url) ? "http://help-center.example" : url);
                intent.putExtra("showTitle", "yes");
                intent.putExtra("with_share", false);
                NavigationFragment.this.startActivity(intent);
            }
        });
    }

    private void onNaviItemNewFeature() {
        Intent newFeatureIntent = new Intent(getActivity(), WebViewActivity.class);
        // Opens a fixed guide page in WebViewActivity without the title and share extras used by
        // the help page.
        newFeatureIntent.putExtra("url", "http://www.product-guide.example/m/guide.html ");
        startActivity(newFeatureIntent);
    }

    private void onNaviItemAvailableMinute() {
        Intent newFeatureIntent = new Intent(getActivity(), AvailableMinuteActivity.class);
        startActivity(newFeatureIntent);
    }

    /**
     * Builds the customer service jid on a worker thread, because it needs a remote call, then
     * opens the chat on the thread that called this method through a Handler.
     */
    private void onNaviItemFeedback() {
        // The Handler is created on the calling thread, which is the main thread for click
        // handling, so handleMessage can look up the public account name and start the chat
        // activity there.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                PublicAccountHelper helper = PublicAccountHelper.getHelperInstance(getActivity());
                String name = helper.getPublicNameByJid((String) msg.obj);
                Utils.startChat(getActivity(), ChatActivity.class, (String) msg.obj, name, 4);
            }
        };
        new Thread(new Runnable() {
            @Override
            public void run() {
                String jid  = null;
                try {
                    // The jid combines a fixed local part and subdomain with the XMPP service name
                    // from the core service; if the remote call throws, jid stays null and no
                    // message is sent.
                    jid = "customerservice@jepublic." + mCoreService.getXmppConnection().getServiceName();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                if (!TextUtils.isEmpty(jid)) {
                    Message msg = Message.obtain(handler, 0, jid);
                    msg.sendToTarget();
                }
            }
        }, "thread_" + TAG + "_onNaviItemFeedback").start();


    }

    private void onNaviItemPromotionPlatform() {
        Intent intent = new Intent(getActivity(), CooperationPlatformActivity.class);
        startActivity(intent);
    }

    private void onNaviItemSystemSetting() {
        // Records an analytics event before opening the settings screen.
        MobclickAgent.onEvent(getActivity(), "system_setting");
        Intent setting = new Intent(getActivity(), SettingActivity.class);
        startActivity(setting);
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener
            extends IOnFragmentInteractionBaseListener {
        /**
         * Receives either a menu row's id, which row holders copy into their item view id, or
         * R.id.avatarView for a header tap.
         */
        void onNavigationItemSelected(int radioButtonId);

        /**
         * Receives the 40dp initials drawable, used when there is no avatar URL or the download
         * failed.
         */
        void onAvatarLoadDefault(Drawable defaultDrawable);

        /**
         * Receives the downloaded avatar as a 40dp circular drawable.
         */
        void onAvatarResourceReady(Drawable drawable);
    }

    /**
     * Adapter whose view type is each item's type constant, so MenuFactory picks the layout and
     * holder that match that item's class.
     */
    public static class CustomMenuAdapter<MENUITEM extends BaseMenuItem>
            extends RecyclerView.Adapter<BaseViewHolder<MENUITEM>> {

        private Context mContext;
        private List<MENUITEM> mCustomMenuItems;
        private OnFragmentInteractionListener mCallBack;

        /**
         * Keeps the given list by reference, so changes to that list show up only after a notify
         * call.
         */
        public CustomMenuAdapter(Context context, List<MENUITEM> list, OnFragmentInteractionListener callBack) {
            this.mContext = context;
            this.mCustomMenuItems = list;
            this.mCallBack = callBack;
            // Stable ids are turned on, and getItemId then returns the position; this holds
            // because the list is fixed after setup.
            setHasStableIds(true);
        }

        @Override
        public long getItemId(int position) {
            return hasStableIds() ? position : RecyclerView.NO_ID;
        }

        @Override
        public int getItemViewType(int position) {
            // The type constants double as RecyclerView view types, so each type gets its own pool
            // of recycled holders.
            BaseMenuItem baseMenuItem = mCustomMenuItems.get(position);
            return baseMenuItem.getItemType();
        }

        @Override
        public int getItemCount() {
            // A null list is treated as empty.
            return mCustomMenuItems != null ? mCustomMenuItems.size() : 0;
        }

        @Override
        public BaseViewHolder<MENUITEM> onCreateViewHolder(ViewGroup parent, int viewType) {
            // The listener passed to the adapter is given to each new holder so that row clicks
            // can reach the activity.
            return MenuFactory.<MENUITEM>createViewHolder(parent, viewType, mCallBack);
        }

        @Override
        public void onBindViewHolder(BaseViewHolder<MENUITEM> holder, int position) {
            MENUITEM customMenuItem = mCustomMenuItems.get(position);
            holder.onBindViewHolder(customMenuItem, position);
        }
    }

    /**
     * Creates menu items of each type and, for a view type, the layout and holder that display it.
     */
    public static class MenuFactory {
        public static BaseMenuItem createSeparateMenuItem() {
            return new SeparateMenuItem();
        }

        public static BaseMenuItem createSimpleMenuItem(@IdRes int menuItemId,
                                                        @StringRes int menuItemTitleResId,
                                                        @DrawableRes int menuItemIconRes) {
            return new SimpleMenuItem(menuItemId, menuItemTitleResId, menuItemIconRes);
        }

        public static BaseMenuItem createRemarkableMenuItem(@IdRes int menuItemId,
                                                            @StringRes int menuItemTitleResId,
                                                            @StringRes int menuItemSubTitleResId,
                                                            @DrawableRes int menuItemIconRes) {
            return new RemarkableMenuItem(menuItemId, menuItemTitleResId,
                    menuItemSubTitleResId, menuItemIconRes);
        }

        public static BaseMenuItem createRemarkableNewVerMenuItem(@IdRes int menuItemId,
                                                                 @StringRes int menuItemTitleResId,
                                                                 @DrawableRes int menuItemIconRes) {
            return new RemarkableNewVerMenuItem(menuItemId, menuItemTitleResId, menuItemIconRes);
        }
        /**
         * Inflates the row layout for a view type and wraps it in the matching holder;
         * SimpleViewHolder and its subclasses get the listener, while separator rows get none and
         * so report no clicks.
         */
        public static <MENUITEM extends BaseMenuItem>
        BaseViewHolder<MENUITEM> createViewHolder(ViewGroup parent, int viewType, OnFragmentInteractionListener callBack) {
            View itemView;
            BaseViewHolder vh;
            switch (viewType) {
                case BaseMenuItem.MENU_ITEM_TYPE_SEPARATE:
                    itemView = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.list_item_navigation_separate, parent, false);
                    vh = new SeparateViewHolder(itemView);
                    break;
                case BaseMenuItem.MENU_ITEM_TYPE_SIMPLE:
                    itemView = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.list_item_navigation, parent, false);
                    vh = new SimpleViewHolder(itemView, callBack);
                    break;
                case BaseMenuItem.MENU_ITEM_TYPE_REMARKABLE:
                    itemView = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.list_item_navigation_remarkable, parent, false);
                    vh = new RemarkableViewHolder(itemView, callBack);
                    break;
                case BaseMenuItem.MENU_ITEM_TYPE_REMARKABLE_NEW_VERSION:
                    itemView = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.list_item_navigation_remarkable_new_version, parent, false);
                    vh = new RemarkableNewVerViewHolder(itemView, callBack);
                    break;
                // Any view type not produced by a BaseMenuItem constant fails fast here.
                default:
                    throw new IllegalArgumentException("no such menu type!");
            }
            // The holder is built from the view type, not from MENUITEM, so this cast is
            // unchecked; it is correct only when each item's type constant matches its class.
            return (BaseViewHolder<MENUITEM>) vh;
        }
    }

    /**
     * A row with nothing to bind; its layout only draws a divider, and it never sets a click
     * listener.
     */
    public static class SeparateViewHolder extends BaseViewHolder<SeparateMenuItem> {

        public SeparateViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void onBindViewHolder(SeparateMenuItem customMenuItem, int position) {

        }
    }

    /**
     * Binds an id, icon and title; on a tap it reports the item view's id, which onBindViewHolder
     * sets to the item's menu id.
     */
    public static class SimpleViewHolder<MENUITEM extends SimpleMenuItem> extends BaseViewHolder<MENUITEM> {
        public ImageView mIconImageView;
        public TextView mTitleTextView;

        private OnFragmentInteractionListener mCallBack;

        public SimpleViewHolder(View itemView, OnFragmentInteractionListener callBack) {
            super(itemView);
            mIconImageView = (ImageView) itemView.findViewById(R.id.icon);
            mTitleTextView = (TextView) itemView.findViewById(R.id.title);
            this.mCallBack = callBack;
            // The click forwards v.getId() rather than the adapter position, so the activity
            // receives the menu id that was bound last.
            setOnItemClickListener(new BaseViewHolder.OnItemClickListener() {
                @Override
                public void onItemClick(ViewGroup parent, View v, int position, long itemId) {
                    if (mCallBack != null) {
                        mCallBack.onNavigationItemSelected(v.getId());
                    }
                }
            });
        }

        @Override
        public void onBindViewHolder(MENUITEM customMenuItem, int position) {
            // The view id carries the menu id to the click handler; because holders are recycled,
            // it must be set again on every bind.
            itemView.setId(customMenuItem.getId());
            mIconImageView.setImageResource(customMenuItem.getIconResId());
            mTitleTextView.setText(customMenuItem.getTitleResId());
        }
    }

    /**
     * Adds a subtitle below the title for RemarkableMenuItem rows.
     */
    public static class RemarkableViewHolder extends SimpleViewHolder<RemarkableMenuItem> {
        private TextView mSubTitleTextView;

        public RemarkableViewHolder(View itemView, OnFragmentInteractionListener callBack) {
            super(itemView, callBack);
            mSubTitleTextView = (TextView) itemView.findViewById(R.id.sub_title);
        }

        @Override
        public void onBindViewHolder(RemarkableMenuItem customMenuItem, int position) {
            super.onBindViewHolder(customMenuItem, position);
            mSubTitleTextView.setText(customMenuItem.getSubTitleResId());
        }
    }

    /**
     * Adds an indicator that shows whether a newer app version exists.
     */
    public static class RemarkableNewVerViewHolder extends SimpleViewHolder<SimpleMenuItem> {
        private ImageView mHasNewVersionImageView;
        public RemarkableNewVerViewHolder(View itemView, OnFragmentInteractionListener callBack) {
            super(itemView, callBack);
            mHasNewVersionImageView = (ImageView) itemView.findViewById(R.id.has_new_version);
        }

        @Override
        public void onBindViewHolder(SimpleMenuItem customMenuItem, int position) {
            super.onBindViewHolder(customMenuItem, position);
            Context context = itemView.getContext();
            // The flag is read from preferences at bind time, so the indicator changes only when
            // the row is bound again, for example by updateMenuList.
            if (SharePrefUtils.hasNewVersion(context)) {
                mHasNewVersionImageView.setVisibility(View.VISIBLE);
            } else {
                mHasNewVersionImageView.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Base holder that makes the whole row clickable and passes clicks to an optional
     * OnItemClickListener.
     */
    public static abstract class BaseViewHolder<MENUITEM extends BaseMenuItem>
            extends RecyclerView.ViewHolder
            implements View.OnClickListener{

        private OnItemClickListener mOnItemClickListener;

        public BaseViewHolder(View itemView) {
            super(itemView);
            // The holder itself is the item view's click listener, so a click does nothing until
            // setOnItemClickListener has been called.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (mOnItemClickListener != null) {
                // The adapter position is passed as both position and id, which matches getItemId
                // while stable ids are on.
                mOnItemClickListener.onItemClick((ViewGroup) v.getParent(), v, getAdapterPosition(), getAdapterPosition());
            }
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            this.mOnItemClickListener = listener;
        }

        public abstract void onBindViewHolder(MENUITEM customMenuItem, int position);

        public static interface OnItemClickListener {
            public void onItemClick(ViewGroup parent, View view, int position, long id);
        }
    }

    /**
     * Marker item whose only data is its type, which selects the separator layout.
     */
    public static class SeparateMenuItem extends BaseMenuItem {
        public SeparateMenuItem() {
            super(BaseMenuItem.MENU_ITEM_TYPE_SEPARATE);
        }
    }

    /**
     * Holds the resource ids for a row's menu id, title and icon; the public constructor fixes the
     * type as simple.
     */
    public static class SimpleMenuItem extends BaseMenuItem {
        @IdRes
        private int mId;
        @StringRes
        private int mTitleResId;
        @DrawableRes
        private int mIconResId;

        public SimpleMenuItem(@IdRes int menuItemId,
                              @StringRes int menuItemTitleResId,
                              @DrawableRes int menuItemIconRes) {
            this(BaseMenuItem.MENU_ITEM_TYPE_SIMPLE, menuItemId, menuItemTitleResId, menuItemIconRes);
        }

        /**
         * Lets subclasses choose another type constant while reusing the same three resource ids.
         */
        protected SimpleMenuItem(int menuItemType, @IdRes int menuItemId,
                              @StringRes int menuItemTitleResId,
                              @DrawableRes int menuItemIconRes) {
            super(menuItemType);
            this.mId = menuItemId;
            this.mTitleResId = menuItemTitleResId;
            this.mIconResId = menuItemIconRes;
        }

        @IdRes
        public int getId() {
            return mId;
        }

        @StringRes
        public int getTitleResId() {
            return mTitleResId;
        }

        @DrawableRes
        public int getIconResId() {
            return mIconResId;
        }
    }

    /**
     * Simple item with an extra subtitle string resource, shown by RemarkableViewHolder.
     */
    public static class RemarkableMenuItem extends SimpleMenuItem {
        @StringRes
        private int mSubTitleResId;

        public RemarkableMenuItem(@IdRes int menuItemId,
                                  @StringRes int menuItemTitleResId,
                                  @StringRes int menuItemSubTitleResId,
                                  @DrawableRes int menuItemIconRes) {
            super(BaseMenuItem.MENU_ITEM_TYPE_REMARKABLE, menuItemId, menuItemTitleResId, menuItemIconRes);
            mSubTitleResId = menuItemSubTitleResId;
        }

        @StringRes
        public int getSubTitleResId() {
            return mSubTitleResId;
        }
    }

    /**
     * Same data as a simple item; only its type differs, which selects the layout with the
     * new-version indicator.
     */
    public static class RemarkableNewVerMenuItem extends SimpleMenuItem {

        public RemarkableNewVerMenuItem(@IdRes int menuItemId,
                                        @StringRes int menuItemTitleResId,
                                        @DrawableRes int menuItemIconRes) {
            super(BaseMenuItem.MENU_ITEM_TYPE_REMARKABLE_NEW_VERSION, menuItemId, menuItemTitleResId, menuItemIconRes);
        }
    }

    public static class BaseMenuItem {
        /**
         * Each type is a distinct bit value and serves directly as the RecyclerView view type.
         */
        public static final int MENU_ITEM_TYPE_SEPARATE = 0x0001;
        public static final int MENU_ITEM_TYPE_SIMPLE = 0x0002;
        public static final int MENU_ITEM_TYPE_REMARKABLE = 0x0004;
        public static final int MENU_ITEM_TYPE_REMARKABLE_NEW_VERSION = 0x0008;

        /**
         * The initializer is always overwritten, because the only constructor assigns the type.
         */
        private int mItemType = MENU_ITEM_TYPE_SIMPLE;

        protected BaseMenuItem(int menuItemType) {
            this.mItemType = menuItemType;
        }

        public int getItemType() {
            return mItemType;
        }
    }

    /**
     * Called when a newer app version is announced; it refreshes the header and the menu at once
     * if the fragment is visible. Otherwise the next onResume does the same refresh.
     */
    @Override
    public void onHasNewAppVersion(Version version) {
        // Glide's assertMainThread throws unless this runs on the main thread, because the refresh
        // below touches views.
        Util.assertMainThread();
        // The log line reads the context from mCustomMenuListView, so this method needs the view
        // to have been created.
        Log.i(TAG, "onHasNewAppVersion() hasNewVersion = " + SharePrefUtils.hasNewVersion(mCustomMenuListView.getContext()) +
            " ,isVisible() = " + isVisible());
        if (isVisible()) {
            updateUserInfoUI();
            updateMenuList();
        }
    }

    /**
     * Produces the initials shown in default avatars: spaces are removed and only the last two
     * characters are kept. For example, "A B C" becomes "ABC" and then "BC", while null or empty
     * input gives "".
     */
    public String getDrawName(String param) {
        String label;
        if (TextUtils.isEmpty(param)) {
            label = "";
        } else {
            label = param.replaceAll(" ", "");
            if (label.length() > 2) {
                label = label.substring(label.length() - 2, label.length());
            }
        }
        return label;
    }
}
