/*
 * List adapter for advertisement rows, each showing a description, title, category label and an
 * image fetched through AsyncImageLoader. The constructor attaches the adapter to the given
 * ListView, so creating it is enough to fill the list. Rows reuse views through a ViewHolder
 * stored as the view's tag. Each image view is tagged with its ad's URL so the asynchronous
 * callback can find the right row later.
 */
package com.norsato.tcm.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norsato.tcm.R;
import com.norsato.tcm.domain.Advertisment;
import com.norsato.tcm.util.AsyncImageLoader;

import java.util.List;

public class AdvertismentListAdapter extends MyBaseAdapter {
    private List<Advertisment> ads;
    private LayoutInflater mInflater;
    private AsyncImageLoader loader;
    /**
     * 绑定的listview的引用，<br>
     * 为了使异步加载图片响应后能够修改对应位置的图片
     */
    private ListView listView;

    /**
     *
     * @param ads
     * @param listView - 绑定的listview的引用，<br>
     * 为了使异步加载图片响应后能够修改对应位置的图片
     */
    public AdvertismentListAdapter(Context context,List<Advertisment> ads, ListView listView) {
        this.ads = ads;
        this.mInflater = LayoutInflater.from(context);
        this.listView = listView;
        loader = new AsyncImageLoader(context);
        // Runs after every field is set, because the ListView may query getCount and getView once
        // the adapter is attached.
        listView.setAdapter(this);
    }

    public int getCount() {
        // A null list shows zero rows, which also keeps getView from calling ads.get on null.
        return ads==null ? 0 : ads.size();
    }

    public Advertisment getItem(int position) {
        return ads==null ? null : ads.get(position);
    }

    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell items apart.
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_home_list, null);
            holder = new ViewHolder();
            holder.treatmentFirText = (TextView) convertView.findViewById(R.item.home_member_treatment_fir);
            holder.logo = (ImageView)convertView.findViewById(R.item.merchant_member_im);
            holder.categoryText = (TextView) convertView.findViewById(R.item.home_category);
            holder.titleView = (TextView) convertView.findViewById(R.item.home_title);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        //绑数据
        Advertisment ad = ads.get(position);
        holder.treatmentFirText.setText(ad.getDescription());
        holder.titleView.setText(ad.getTitle());
        // Retagging a recycled row with the new URL means a late callback for the old URL no
        // longer finds this view.
        holder.logo.setTag(ad.getUrl());
        holder.categoryText.setText(ad.getCategoryLabel());

        // 异步加载图片
        Drawable cache = loader.loadDrawable(ad.getUrl(), new AsyncImageLoader.ImageCallback() {
            public void imageLoaded(Drawable imageDrawable, String imageUrl) {
                // Looks the view up by URL when the callback fires instead of capturing
                // holder.logo. The image therefore lands only on a row still showing that ad. A
                // null result means the row was reused or scrolled away, and the image is dropped.
                ImageView iv = (ImageView)listView.findViewWithTag(imageUrl);
                if(iv != null) {
                    iv.setImageDrawable(imageDrawable);
                }
            }
        });
        // If cache is null, this clears any image left from the row's previous use.
        holder.logo.setImageDrawable(cache);

        return convertView;
    }

    private class ViewHolder {
        TextView treatmentFirText;//特征
        TextView categoryText;//分类文本
        ImageView logo;//商户图片
        TextView titleView;//标题
    }
}
