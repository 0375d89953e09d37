/*
 * Lets the user pick a city from an expandable list. The first group holds the GPS-located city,
 * and the other groups come from a proxied city service. onCreate registers a refresh receiver and
 * starts loader; when cities arrive, from the loader or a broadcast, fillData rebuilds groupData
 * and childData and sets a new adapter. If the GPS city is unknown when its row is drawn,
 * CityLoader starts locating and polls on a background thread, and a main-thread handler updates
 * the row. Tapping a child stores its name as the app city and goes back.
 */
package com.norsato.tcm.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.norsato.tcm.R;
import com.norsato.tcm.domain.City;
import com.norsato.tcm.domain.ExpandableObject;
import com.norsato.tcm.exception.ServerExeption;
import com.norsato.tcm.service.ICityService;
import com.norsato.tcm.service.impl.CityServiceImplOffline;
import com.norsato.tcm.service.impl.CityServiceImplOnline;
import com.norsato.tcm.service.impl.ServiceProxy;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

/**
 * 城市选择
 */
public class CityActivity extends BaseActivity implements ExpandableListView.OnChildClickListener {
    /**
     * Grouped cities from the service or the refresh broadcast; fillData reads it and never
     * changes it.
     */
    private ExpandableObject<City> cities;
    private ExpandableListView expandableListView;
    private MyExpandableListAdapter mAdapter;
    /**
     * Rebuilt on each fillData and kept parallel to childData; index 0 is always the GPS group.
     */
    List<String> groupData;
    List<List<City>> childData; 
    /** 定位最大尝试次数 */
    private final int MAX_TRY = 10;
    /** 定位尝试间隔(秒) */
    private final int TIME_INTERVAL = 2;
    /** 刷新城市列表广播 */
    
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                // Replaces the whole city set and rebuilds the list at once.
                cities = (ExpandableObject<City>) intent.getSerializableExtra("cities");
                fillData();
            }
        }
    };

    private ProgressHandler handler = new ProgressHandler() {
        @Override
    	public boolean fetchSuc(){
    		boolean isSuc = false;
    		if(cities!=null){
    			isSuc = true;
    		}
    		return isSuc;
    	}
        public void afterLoading() {
            fillData();
        }
    };
    
    DataLoader loader = new DataLoader(handler) {

        @Override
        public void load() throws ClientProtocolException, InterruptedIOException, IOException, JSONException, ServerExeption {
            // A new proxy is built on each load, with handler as its progress handler.
            ICityService service = (ICityService) Proxy.newProxyInstance(CityActivity.this.getClassLoader(), new Class[] { ICityService.class }, new ServiceProxy(
                    new CityServiceImplOffline(myApp), new CityServiceImplOnline(myApp), handler));
            cities = service.getCities(CityActivity.this);
        }
        
    };

    @Override
    public void setParameters() {
        hasBtn1 = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.city);
        registerReceiver(refreshReceiver, new IntentFilter("action_norsato_refresh_city"));
        // The load starts here, and fillViews runs afterwards to find the list view.
        loadingData(loader);
        fillViews();
    }

    protected void fillViews() {
        // expandableListView中没有添加group
        initTopBar(R.string.more_city);
        expandableListView = (ExpandableListView) findViewById(R.id.expandablelistview);
        expandableListView.setOnChildClickListener(this);
    }

    /**
     *  初始化group和child的GPS数据
     */
    protected void fillGPS() {
        groupData = new ArrayList<String>();
        childData = new ArrayList<List<City>>();
        List<City> gpsList = new ArrayList<City>();
        // Holds myApp.getGpsCity(), which is null until locating succeeds; getChildView handles
        // that case.
        gpsList.add(new City(myApp.getGpsCity()));
        childData.add(gpsList);
        groupData.add("GPS定位");  
    }
    
    /**
     * 填充数据
     */
    protected void fillData() {
        fillGPS();
        // The GPS group comes first, so the first service group lands at index 1.
        groupData.addAll(cities.getGroupData());
        childData.addAll(cities.getChildData());
        // An empty first service group is dropped. For example, service groups [empty, A, B]
        // become GPS, A, B, so index 1 is then A.
        if(childData.get(1).size() == 0){
        	childData.remove(1);
        	groupData.remove(1);
        }
        mAdapter = new MyExpandableListAdapter(this);// 适配器
        expandableListView.setAdapter(mAdapter);
        // 默认情况下所有的组都为闭合状态
        expandableListView.expandGroup(0);
        expandableListView.expandGroup(1);
 
    }
     
    private class MyExpandableListAdapter extends BaseExpandableListAdapter {
    	private Context context;
        private LayoutInflater mInflater;
        /**
         * Controls whether the GPS row can be tapped; it is false while locating or after locating
         * failed.
         */
        private boolean isFirstSelectable = true; 
        
        public MyExpandableListAdapter(Context context) {
        	this.context = context;
            mInflater = LayoutInflater.from(context);
        }

        public boolean isChildSelectable(int groupPosition, int childPosition){
           	 // Only the GPS row at group 0, child 0 can be made unselectable.
           	 if (groupPosition == 0 && childPosition == 0) {
        		 return isFirstSelectable ;
        	 }
        	 return true;
        }
        
        public int getGroupCount() {
            return groupData.size();  
        }

        public int getChildrenCount(int groupPosition) {
            return childData.get(groupPosition).size();  
        }

        public String getGroup(int groupPosition) {
            return groupData.get(groupPosition);  
        }

        public City getChild(int groupPosition, int childPosition) {
            return childData.get(groupPosition).get(childPosition);  
        }

        public long getGroupId(int groupPosition) {
            return groupPosition;  
        }

        public long getChildId(int groupPosition, int childPosition) {
            // For example, group 1 child 5 gives id 105.
            return groupPosition * 100 + childPosition; 
        }

        public boolean hasStableIds() {
            return false;  
        }

        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {  
            TextView groupText;  
            if (convertView == null) {  
                groupText = (TextView) mInflater.inflate(R.layout.group_list_item, null);  
            } else {  
                groupText = (TextView) convertView;  
            }  
            groupText.setText(getGroup(groupPosition));  
            return groupText;  
        }
        
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            TextView childText;  
            if (convertView == null) {
                childText = (TextView) mInflater.inflate(R.layout.child_list_item, null);  
            } else {  
            	childText = (TextView) convertView;  
            }  
            City city = getChild(groupPosition, childPosition);
            // Locating starts only when the GPS row's name is empty or null; every other row just
            // shows the city name.
            if (groupPosition == 0 && childPosition == 0 && ("".equals(city.getName())||city.getName() == null)) {  
            	TextView tv = childText;
            		// The callback runs on the main thread. It shows the located city and
            		// re-enables the row, or shows the failure text and keeps the row disabled.
            		new CityLoader().getCity(new CityCallback() {
            			@Override
    					public void cityLoaded() {
    						if(tv!= null){
    							if(myApp.getGpsCity() != null){
    								tv.setText(myApp.getGpsCity());
    								locationSuccess();
    							}else{
    								tv.setText(R.string.locate_failed);
    								isFirstSelectable = false;
    							}
    						}
    					}
					});
            		// getCity's return value is ignored and the row is read again. Any non-null
            		// name, even an empty one, counts as located. A null name shows the locating
            		// text and disables the row until the callback runs.
            		City getcity = getChild(groupPosition, childPosition);
            		if(getcity.getName() != null){
            			childText.setText(getcity.getName());
            			locationSuccess();
            		}else{
            			childText.setText(context.getString(R.string.locating));
            			isFirstSelectable = false;
            		}
            }else if(groupPosition >= 0) {
                childText.setText(city.getName());
            }
            return childText;
        }
        
        /**
         * Re-enables the GPS row and replaces its City with the app's current GPS city, so
         * onChildClick later returns that name.
         */
        private void locationSuccess(){
    		isFirstSelectable = true;
       	   	childData.get(0).set(0,new City(myApp.getGpsCity()));
        }
    }  

	private interface CityCallback{
		public void cityLoaded();
	}
    
    private class CityLoader{
		/**
		 * 获取定位的City
		 * @param callback 定位成功后的回调
		 * @return 已定位的城市, 尚未定位时为null
		 */
    	public String getCity(final CityCallback callback){
    		// When the city is already known it is returned straight away and no thread starts;
    		// otherwise null is returned and the callback fires later.
    		String gpsCity = null;
    		if(myApp.getGpsCity() != null){
    			gpsCity = myApp.getGpsCity();
    		}else{
    			myApp.isFirst = false;
        		myApp.startLocate();
        		// Created on the calling thread, which is the UI thread when called from
        		// getChildView, so cityLoaded can update the TextView.
        		final Handler myHandler = new Handler(){  
	    			 public void handleMessage(Message msg) {  
	    		            switch (msg.what) {
	    		               case R.msg.data_finished:
	    		                   callback.cityLoaded();
	    		                   break;
	    		           }  
			     } };
			     new Thread(){
			            public void run() {
			                int i = 0;
			                // Polls at most MAX_TRY times, TIME_INTERVAL seconds apart: 10 × 2 s
			                // gives about 20 seconds, and polling stops early once a city is set.
			                while (i < MAX_TRY && myApp.getGpsCity() == null) {
			                    try {
			                        // An interrupt ends the current sleep early, but the loop
			                        // keeps going and the count still advances.
			                        Thread.sleep(TIME_INTERVAL * 1000L);
			                    } catch (InterruptedException ex) {
			                    }
			                    i++;
			                }
			                // Sent whether or not locating succeeded; cityLoaded decides by
			                // reading getGpsCity again.
			                Message msg = myHandler.obtainMessage(R.msg.data_finished, myApp.getGpsCity());
			                myHandler.sendMessage(msg);
			            }
			        }.start();
    		}
    		return gpsCity;
    		
    	}
    }
    
	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		String childCity = childData.get(groupPosition).get(childPosition).getName();
		// Stores the tapped row's name, then back() closes the screen.
		myApp.setCity(childCity);
		back();
		// Returning false leaves the click unconsumed, so the list view's default handling still
		// runs.
		return false;
	} 
	
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Paired with registerReceiver in onCreate.
        unregisterReceiver(refreshReceiver);
    }

}
