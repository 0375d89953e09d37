// Stand-in for com.baidu.location.LocServiceMode (Baidu location SDK): the service modes.
package com.baidu.location;

public enum LocServiceMode {
	Background
}
