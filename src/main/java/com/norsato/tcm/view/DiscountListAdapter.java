/*
 * List adapter for discount rows: name, price, optional validity and extra text, a thumbnail
 * loaded by AsyncImageLoader, and a "new" badge for coupons that UnviewedItemMarker lists. Unlike
 * the advertisement adapter, it does not attach itself, so the caller must set it on the ListView.
 * Rows are recycled through a ViewHolder. Each thumbnail view is tagged with its URL so the load
 * callback only updates a row still showing that image.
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
import com.norsato.tcm.domain.Discount;
import com.norsato.tcm.util.AsyncImageLoader;
import com.norsato.tcm.util.UnviewedItemMarker;

import java.util.List;

public class DiscountListAdapter extends MyBaseAdapter {
    private List<Discount> discounts;
    private LayoutInflater mInflater;
    private AsyncImageLoader loader;
    /**
     * 绑定的listview的引用，<br>
     * 为了使异步加载图片响应后能够修改对应位置的图片
     */
    private ListView listView;

    public DiscountListAdapter(Context context,List<Discount> discounts, ListView listView) {
        this.discounts= discounts;
        this.mInflater = LayoutInflater.from(context);
        this.listView = listView;
        loader = new AsyncImageLoader(context);
    }

    @Override
    public int getCount() {
        return discounts==null ? 0 : discounts.size();
    }

    @Override
    public Object getItem(int position) {
        return discounts==null ? null:discounts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_discount, null);
            holder = new ViewHolder();
            // Setting the tag before the lookups is fine, because the same holder object is filled
            // in right after.
            convertView.setTag(holder);
            holder.desText = (TextView) convertView.findViewById(R.item.discount_des);
            holder.primePriceText = (TextView) convertView.findViewById(R.item.discount_price_here);
            holder.validityText = (TextView) convertView.findViewById(R.item.discount_validity);
            holder.otherText = (TextView) convertView.findViewById(R.item.discount_other);
            holder.iv = (ImageView) convertView.findViewById(R.item.discount_img);
            holder.newView = (TextView) convertView.findViewById(R.item.discount_new);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        //绑数据
        final Discount discount = discounts.get(position);
        String thumUrl = discount.getThumbnailUrl();
        // Tagging before the load means a late callback for a previous discount cannot find this
        // reused row, since findViewWithTag matches only the current URL.
        holder.iv.setTag(thumUrl);
        // 异步加载图片
        Drawable cache = loader.loadDrawable(thumUrl, new AsyncImageLoader.ImageCallback() {
            public void imageLoaded(Drawable imageDrawable, String imageUrl) {
                ImageView iv = (ImageView)listView.findViewWithTag(imageUrl);
                if(iv != null) {
                    iv.setImageDrawable(imageDrawable);
                }
            }
        });
        // Falls back to a placeholder until the image arrives, so a reused row never keeps another
        // discount's picture.
        if(cache!=null){
        	holder.iv.setImageDrawable(cache);
        }else{
            holder.iv.setImageResource(R.drawable.discount_list_default_img);
        }
        // Each optional field sets both states, because a recycled row may still carry the
        // previous item's visibility or text. Validity and other are hidden when null; price is
        // blanked instead, so it keeps its space.
        if(discount.getValidity()!=null){
        	holder.validityText.setVisibility(View.VISIBLE);
        	holder.validityText.setText(discount.getValidity());
        }else{
        	holder.validityText.setVisibility(View.GONE);
        }
        if(discount.getPrimePrice()!=null){
        	holder.primePriceText.setText(discount.getPrimePrice());
        }else{
        	holder.primePriceText.setText("");
        }
        if(discount.getOther()!=null){
        	holder.otherText.setVisibility(View.VISIBLE);
        	holder.otherText.setText(discount.getOther());
        }else{
        	holder.otherText.setVisibility(View.GONE);
        }
        holder.desText.setText(discount.getName());
        
        // The badge depends on whether the discount's id is in the unviewed-coupon set at bind
        // time.
        if(UnviewedItemMarker.getNewCouponIds().contains(discount.getId())){
            holder.newView.setVisibility(View.VISIBLE);
        }else{
            holder.newView.setVisibility(View.GONE);
        }
        return convertView;
    }

    private class ViewHolder {
        TextView desText;	    //描述，特惠信息
        TextView primePriceText;
        TextView validityText;
        TextView otherText;	    //其他
        TextView newView;       //最新标记
        ImageView iv;	        //商户图片
    }
}
