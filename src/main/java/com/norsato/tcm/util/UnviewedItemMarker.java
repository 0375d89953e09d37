package com.norsato.tcm.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.norsato.tcm.MyApplication;
import com.norsato.tcm.domain.Discount;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Tracks "new" item ids per category in SharedPreferences as DELIMITER-joined strings. Unviewed
 * ids are the "all" list minus the "clicked" list.
 */
public class UnviewedItemMarker {
    public final static String DELIMITER = ";";

    private static String city;

    private static long cardUpdateTimeLocal;
    private static long couponUpdateTimeLocal;
    private static long cardUpdateTimeServer;
    private static long couponUpdateTimeServer;
    /**
     * Taken once at class load. MyApplication.sp must already be set when this class is first
     * used, or initialization fails.
     */
    public static SharedPreferences sp = MyApplication.sp;

    static {
        // getLong throws if the value was stored as a String, so the fallback parses the string
        // form instead.
        try {
            cardUpdateTimeLocal = sp.getLong("card_update_time", 0);
            couponUpdateTimeLocal = sp.getLong("coupon_update_time", 0);
        } catch (Exception e) {
            cardUpdateTimeLocal = Long.parseLong(sp.getString(
                    "card_update_time", "0"));
            couponUpdateTimeLocal = Long.parseLong(sp.getString(
                    "coupon_update_time", "0"));
        }

        // The city is read once here. Later comparisons use this snapshot.
        city = sp.getString("last_city", "");
    }

    /**
     * Copies the server times into the stored local times and clears every id list, so everything
     * is treated as viewed.
     */
    public static void reset(MyApplication myApp) {
        sp.edit().putLong("card_update_time", cardUpdateTimeServer).commit();
        sp.edit().putLong("coupon_update_time", couponUpdateTimeServer)
                .commit();
        sp.edit().putString("coupon_new_items_all", "").commit();
        sp.edit().putString("coupon_new_items_clicked", "").commit();
        sp.edit().putString("card_new_items_all", "").commit();
        sp.edit().putString("card_new_items_clicked", "").commit();
        sp.edit().putString("coupon_merchant_new_items_all", "").commit();
        sp.edit().putString("coupon_merchant_new_items_clicked", "").commit();
        sp.edit().putString("last_city", myApp.getCity()).commit();
    }

    /**
     * Keeps the stored order. removeAll drops every occurrence of each clicked id.
     */
    public static List<String> getNewCardIds() {
        List<String> result = getNewIds("card_new_items_all");
        result.removeAll(getNewIds("card_new_items_clicked"));
        return result;
    }

    public static List<String> getNewCouponIds() {
        List<String> result = getNewIds("coupon_new_items_all");
        result.removeAll(getNewIds("coupon_new_items_clicked"));
        return result;
    }

    public static List<String> getNewCouponMerchantIds() {
        List<String> result = getNewIds("coupon_merchant_new_items_all");
        result.removeAll(getNewIds("coupon_merchant_new_items_clicked"));
        return result;
    }

    /**
     * Never returns null. The list returned is mutable and is a new copy on each call.
     */
    public static List<String> getNewIds(String spKey) {
        String newIdsString = sp.getString(spKey, "");
        if (!TextUtils.isEmpty(newIdsString)) {
            String[] itemsArray = newIdsString.split(DELIMITER);

            if (itemsArray != null && itemsArray.length > 0) {
                return new LinkedList<String>(Arrays.asList(itemsArray));
            }
        }
        return new LinkedList<String>();

    }

    public static void addCardIdAll(String id) {
        addId(id, "card_new_items_all");
    }

    public static void addCouponIdAll(String id) {
        addId(id, "coupon_new_items_all");
    }

    public static void addCouponMerchantIdAll(String id) {
        addId(id, "coupon_merchant_new_items_all");
    }

    /**
     * Once no new card is left, the local time catches up with the server time, so
     * isUpdatedOnServer("card_update_time") turns false.
     */
    public static void addCardIdClicked(String id, Context context) {
        addId(id, "card_new_items_clicked");

        if (!hasUnviewedCard()) {
            setCardUpdateTimeLocal(cardUpdateTimeServer);
        }

        if (getNewCardIds().size() == 0) {
            context.sendBroadcast(new Intent(
                    "action_norsato_card"));
        }
    }

    /**
     * When the last new coupon is viewed, the merchant of that discount is marked clicked and
     * listeners are notified. getMerchant() must be non-null in that case.
     */
    public static void addCouponIdClicked(Discount discount, Context context) {
        addId(discount.getId(), "coupon_new_items_clicked");

        if (getNewCouponIds().size() == 0) {
            addCouponMerchantIdClicked(discount.getMerchant()
                    .getCouponMerchantId());
            context.sendBroadcast(new Intent(
                    "action_refresh_coupon_merchant_adapter"));
            context.sendBroadcast(new Intent(
                    "action_norsato_receiver_coupon"));

        }

    }

    public static void addCouponMerchantIdClicked(String id) {
        addId(id, "coupon_merchant_new_items_clicked");

        if (!hasUnviewedCouponMerchant()) {
            setCouponUpdateTimeLocal(couponUpdateTimeServer);
        }
    }

    /**
     * Duplicates are ignored. Ids must not contain DELIMITER, or they are split into several ids
     * on read.
     */
    public static void addId(String id, String spKey) {
        List<String> ids = getNewIds(spKey);
        if (!ids.contains(id)) {
            ids.add(id);
            updateNewIds(ids, spKey);
        }

    }

    public static void updateNewIds(List<String> newIds, String spKey) {
        String result = null;
        if (newIds != null && newIds.size() > 0) {
            StringBuilder idsBuilder = new StringBuilder();
            for (String cardIds : newIds) {
                idsBuilder.append(cardIds);
                idsBuilder.append(DELIMITER);
            }
            // Removes the trailing delimiter, for example ["a", "b"] becomes "a;b". A null or
            // empty list is stored as "".
            idsBuilder.deleteCharAt(idsBuilder.length() - 1);
            result = idsBuilder.toString();
        }
        sp.edit().putString(spKey, (result == null) ? "" : result).commit();
    }

    public static long getCouponUpdateTimeLocal() {
        return couponUpdateTimeLocal;
    }

    public static long getCardUpdateTimeLocal() {
        return cardUpdateTimeLocal;
    }

    public static long getCardUpdateTimeServer() {
        return cardUpdateTimeServer;
    }

    public static void setCardUpdateTimeServer(long cardUpdateTimeServer) {
        UnviewedItemMarker.cardUpdateTimeServer = cardUpdateTimeServer;
    }

    public static long getCouponUpdateTimeServer() {
        return couponUpdateTimeServer;
    }

    public static void setCouponUpdateTimeServer(long couponUpdateTimeServer) {
        UnviewedItemMarker.couponUpdateTimeServer = couponUpdateTimeServer;
    }

    /**
     * True only if the city matches the snapshot taken at load and the local time is nonzero and
     * older than the server time.
     */
    public static boolean isCardUpdateOnServer(MyApplication myApp) {
        return city != null && city.equals(myApp.getCity())
                && isUpdatedOnServer("card_update_time");
    }

    public static boolean isCouponUpdateOnServer(MyApplication myApp) {
        return city != null && city.equals(myApp.getCity())
                && isUpdatedOnServer("coupon_update_time");
    }

    public static boolean isCouponMerchantUpdateOnServer(long lastAddTime) {
        // A local time of 0 means nothing was recorded yet, so it is never reported as updated.
        return couponUpdateTimeLocal != 0
                && couponUpdateTimeLocal < lastAddTime;
    }

    public static boolean isUpdatedOnServer(String spKey) {
        boolean result = false;
        if ("card_update_time".equals(spKey)) {
            if (cardUpdateTimeLocal != 0
                    && cardUpdateTimeLocal < cardUpdateTimeServer) {
                result = true;
            } else {
                result = false;
            }
        } else if ("coupon_update_time".equals(spKey)) {
            if (couponUpdateTimeLocal != 0
                    && couponUpdateTimeLocal < couponUpdateTimeServer) {
                result = true;
            } else {
                result = false;
            }
        } else {
            // Only "card_update_time" and "coupon_update_time" are accepted.
            throw new IllegalArgumentException();
        }

        return result;
    }

    public static boolean hasUnviewedCard() {
        return getNewCardIds().size() > 0;
    }

    public static boolean hasUnviewedCouponMerchant() {
        return getNewCouponMerchantIds().size() > 0;
    }

    private static void setCardUpdateTimeLocal(long cardUpdateTimeLocal) {
        UnviewedItemMarker.cardUpdateTimeLocal = cardUpdateTimeLocal;
    }

    private static void setCouponUpdateTimeLocal(long couponUpdateTimeLocal) {
        UnviewedItemMarker.couponUpdateTimeLocal = couponUpdateTimeLocal;
    }
}
