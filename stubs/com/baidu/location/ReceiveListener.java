// Stand-in for com.baidu.location.ReceiveListener (Baidu location SDK): receives each fix as JSON.
package com.baidu.location;

public interface ReceiveListener {
	void onReceive(String json);
}
