/*
 * Fetches one page of push messages from the remote API with a blocking GET and parses the reply
 * into a MsgQueryResult. Each call creates its own HttpUtils from the application object it is
 * given, so no connection state is kept between calls.
 */
package com.norsato.tcm.service.impl;

import com.norsato.tcm.MyApplication;
import com.norsato.tcm.domain.MsgQueryResult;
import com.norsato.tcm.exception.ServerExeption;
import com.norsato.tcm.service.IPushService;
import com.norsato.tcm.util.HttpUtils;
import com.norsato.tcm.util.JsonUtils;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

/**
 * <b>function:</b>获取消息
 */
public class MessageServiceImpl implements IPushService {

	/**
	 * <b>function:</b> 获取消息
	 * <li><p>ac		get_message	</p>
	 * <li><p>mod		message	</p>
	 * <li><p>page_size	每页条数	</p>
	 * <li><p>page		页码	</p>
	 */
	@Override
	public MsgQueryResult getMsgs(int page, int maxSize,MyApplication myApp)
			throws ClientProtocolException, InterruptedIOException, IOException,
			JSONException, ServerExeption {
		HttpUtils httpUtils=new HttpUtils( myApp, true);
		 Map<String, String> params = new HashMap<String, String>();
		 params.put("ac","get_message");
		 params.put("mod","message");
		 // Page and size are sent as decimal strings without any checks. For example, page 2 with
		 // maxSize 20 sends "2" and "20".
		 params.put("page",""+page);
		 params.put("page_size", ""+maxSize);
		 // The account id is added only when a user object with a non-null id exists. Otherwise
		 // the request goes out without it.
		 if(MyApplication.user!=null&&MyApplication.user.getId()!=null)
        params.put("account_id",MyApplication.user.getId());		 
		String jsonStr= httpUtils.syncConnect("http://api.mobile.example:80/api.php",
				params, HttpUtils.HttpMethod.GET);
		MsgQueryResult mr=JsonUtils.getMsgs(jsonStr);
		return mr;
	}

}
