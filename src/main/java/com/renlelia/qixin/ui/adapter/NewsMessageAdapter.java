/*
 * Binds the articles of one news message into stacked cards in a ListView. Row 0 uses the large
 * first layout with a wide picture and, when the sender id contains "jeapp", an application strip
 * with the sender name and icon. Every other row uses the compact second layout with a thumbnail.
 * Picture URLs are rewritten to the current server domain and given the download token before
 * Glide loads them. When the message holds a single article, row 0 switches to a
 * title-and-description layout, and the bottom row gets its own background.
 */
package com.renlelia.qixin.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.AppHelper;
import com.renlelia.qixin.service.Article;
import com.renlelia.qixin.service.NewsMessage;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.ui.WebViewActivity;
import com.renlelia.qixin.ui.widget.CircleImageView;
import com.renlelia.qixin.utils.GlideUrlWithToken;
import com.renlelia.qixin.utils.PrefUtils;
import com.renlelia.qixin.utils.Utils;

import java.util.HashMap;
import java.util.List;

public class NewsMessageAdapter extends BaseAdapter {
    private Context mContext;
    private List<Article> articles;
    private NewsMessage msg;

    public static final String TAG = NewsMessageAdapter.class.getSimpleName();

    /**
     * The list and message are kept by reference and read again on every bind, so msg decides the
     * app-strip style of row 0 and the list size decides the single-article layout.
     */
    public NewsMessageAdapter(Context context, List<Article> list, NewsMessage msg, ICoreService coreService) {
        this.mContext = context;
        this.articles = list;
        this.msg = msg;
    }

    @Override
    public int getCount() {
        return articles.size();
    }

    @Override
    public Object getItem(int position) {
        return articles.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Article article = articles.get(position);
        ViewHolder holder;
        // Views are inflated only for new rows and cached in a ViewHolder stored as the tag. Rows
        // are reused, so each visibility below has to be set on every bind or a row keeps the
        // state of the article it showed before.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.news_message_item, null);
            holder.fristLayout = (RelativeLayout) convertView.findViewById(R.id.frist_layout);
            holder.fristTitleLayout = (RelativeLayout) convertView.findViewById(R.id.frist_title_layout);
            holder.fristTitle = (TextView) convertView.findViewById(R.id.frist_title);
            holder.fristImage = (ImageView) convertView.findViewById(R.id.frist_image);

            holder.secondLayout = (RelativeLayout) convertView.findViewById(R.id.second_layout);
            holder.secondTitle = (TextView) convertView.findViewById(R.id.second_title);
            holder.secondImage = (ImageView) convertView.findViewById(R.id.second_image);

            holder.thridLayout = (LinearLayout) convertView.findViewById(R.id.thrid_layout);
            holder.singleTitle = (TextView) convertView.findViewById(R.id.single_title);
            holder.description = (TextView) convertView.findViewById(R.id.description_text);
            holder.readDetails = (TextView) convertView.findViewById(R.id.read_details_text);

            holder.applicationLayout = (RelativeLayout) convertView.findViewById(R.id.application_layout);
            holder.applicationImage = (CircleImageView) convertView.findViewById(R.id.application_image);
            holder.applicationTitle = (TextView) convertView.findViewById(R.id.application_title);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // An empty picture URL hides the thumbnail here and leaves url empty. That empty url later
        // sends row 0 to the default picture and the single-article layout to its no-image form.
        String url = article.getPicUrl();
        if (TextUtils.isEmpty(url)) {
            holder.secondImage.setVisibility(View.GONE);
        } else {
            // A non-empty URL gets its domain replaced by the configured server address and the
            // download token added under "token". The same token is also handed to
            // GlideUrlWithToken at load time.
            url = JeApplication.mServerAddr.replaceUrlDomain(url);
            HashMap<String, String> params = new HashMap<>();
            params.put("token", PrefUtils.getDownloadToken(mContext));
            url = Utils.getUrlWithParams(url, params);
        }

        // Row 0 is the headline card: it shows the first layout and hides the second, the reverse
        // of every other row.
        if (position == 0) {
            holder.fristLayout.setVisibility(View.VISIBLE);
            holder.secondLayout.setVisibility(View.GONE);
            //应用消息样式

            if (!TextUtils.isEmpty(msg.getSenderId()) && msg.getSenderId().contains("jeapp")) {
                // The bundled attendance icon is set first and stays when no icon is found for
                // this app id or the sender name is empty.
                String appTitle = msg.getSenderName();
                String appIcon = AppHelper.getHelperInstance(mContext).getAppIconByAppID(msg.getSenderId());
                holder.fristLayout.setBackgroundResource(R.drawable.news_selector_2);
                holder.applicationLayout.setVisibility(View.VISIBLE);
                holder.applicationTitle.setText(appTitle);
                holder.applicationImage.setImageResource(R.drawable.icon_add_attandance_selector);
                if (!TextUtils.isEmpty(appIcon) && !TextUtils.isEmpty(appTitle)) {
                    GlideUrl glideUrl = new GlideUrlWithToken(appIcon, PrefUtils.getDownloadToken(mContext));
                    // Placeholder, error and fallback all use that same icon, so a failed or null
                    // load looks the same as the default state.
                    Glide.with(mContext)
                            .load(glideUrl)
                            .asBitmap()
                            .centerCrop()
                            .placeholder(mContext.getResources().getDrawable(R.drawable.icon_add_attandance_selector))
                            .error(mContext.getResources().getDrawable(R.drawable.icon_add_attandance_selector))
                            .fallback(mContext.getResources().getDrawable(R.drawable.icon_add_attandance_selector))
                            .into(holder.applicationImage);
                }
            }
            // The headline picture shows a gray block while loading or on error. With no URL, the
            // default news picture is set as the background instead.
            if (!TextUtils.isEmpty(url)) {
                GlideUrl glideUrl = new GlideUrlWithToken(url, PrefUtils.getDownloadToken(mContext));
                Glide.with(mContext)
                        .load(glideUrl)
                        .asBitmap()
                        .centerCrop()
                        .error(new ColorDrawable(mContext.getResources().getColor(R
                                .color.news_gray)))
                        .placeholder(new ColorDrawable(mContext.getResources().getColor(R.color.news_gray)))
                        .into(holder.fristImage);
            } else {
                holder.fristImage.setBackgroundResource(R.drawable.news_default);
            }
        } else {
            // Rows after the first hide both the headline card and the app strip. Their thumbnail
            // is shown only when there is a URL.
            holder.fristLayout.setVisibility(View.GONE);
            holder.secondLayout.setVisibility(View.VISIBLE);
            holder.applicationLayout.setVisibility(View.GONE);
            if (!TextUtils.isEmpty(url)) {
                holder.secondImage.setVisibility(View.VISIBLE);
                GlideUrl glideUrl = new GlideUrlWithToken(url, PrefUtils.getDownloadToken(mContext));
                Glide.with(mContext)
                        .load(glideUrl)
                        .asBitmap()
                        .centerCrop()
                        .error(new ColorDrawable(mContext.getResources()
                                .getColor(R.color.news_gray)))
                        .placeholder(new ColorDrawable(mContext.getResources().getColor(R.color.news_gray)))
                        .into(holder.secondImage);
            } else {
                holder.secondImage.setVisibility(View.GONE);
            }
        }
        // Both titles are filled on every row even though only one layout is visible, so a
        // recycled row that switches layouts already carries the right text.
        holder.fristTitle.setText(article.getTitle());
        holder.secondTitle.setText(article.getTitle());
        // A new listener is attached on each bind so it captures this row's article. The web page
        // opens only when the article has a link, and it receives the link and showTitle set to
        // "yes".
        holder.readDetails.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(article.getUrl())) {
                    Intent intent = new Intent(mContext, WebViewActivity.class);
                    intent.putExtra("url", article.getUrl());
                    intent.putExtra("showTitle", "yes");
                    mContext.startActivity(intent);
                }
            }
        });

        //当服务器只传第一条数据的时候
        if (articles.size() == 1) {
            // Row 0 hides its overlay title and shows the single title plus description block
            // instead. If there is also no picture, the image is removed, the content is centered
            // vertically, and the background is picked by the same "jeapp" test used above.
            holder.singleTitle.setVisibility(View.VISIBLE);
            holder.fristTitleLayout.setVisibility(View.GONE);
            holder.secondLayout.setVisibility(View.GONE);
            holder.thridLayout.setVisibility(View.VISIBLE);
            holder.singleTitle.setText(article.getTitle());
            holder.description.setText(article.getDesc());
            if (TextUtils.isEmpty(url)) {
                holder.fristLayout.setBackgroundResource(msg.getSenderId() != null && msg.getSenderId().contains("jeapp") ?
                        R.drawable.news_selector_5 : R.drawable.news_selector_4);
                holder.fristImage.setVisibility(View.GONE);
                holder.fristLayout.setGravity(Gravity.CENTER_VERTICAL);
            }
        }
        // Only the last row gets news_selector_3; with 4 articles that is row 3, while rows 1 and
        // 2 get news_selector_2. On row 0 this styles the hidden second layout.
        holder.secondLayout.setBackgroundResource(position == articles.size() - 1 ? R.drawable.news_selector_3 : R.drawable.news_selector_2);
        return convertView;
    }

    /**
     * Holds the view lookups of one inflated row so that recycled rows skip findViewById.
     */
    class ViewHolder {
        private RelativeLayout fristLayout;
        private RelativeLayout fristTitleLayout;
        private RelativeLayout secondLayout;
        private ImageView fristImage;
        private ImageView secondImage;
        private TextView fristTitle;
        private TextView secondTitle;
        private TextView readDetails;
        private TextView description;
        private TextView singleTitle;
        private LinearLayout thridLayout;
        private RelativeLayout applicationLayout;
        private TextView applicationTitle;
        private CircleImageView applicationImage;
    }

}
