/*
 * Callback that copies every entry of an incoming map into the map it was built with, then saves
 * that map as JSON under "deeplinkAttribution" through the weakly held Context. The string
 * callback saves the map unchanged before forwarding the message, and does both only when
 * AppsFlyerLib.p is set.
 */
package com.appsflyer;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

final class AppsFlyerLib$1 implements v.a_2 {
	private AppsFlyerLib c;
	private Map a;
	private WeakReference b;

	AppsFlyerLib$1(AppsFlyerLib lib, Map map, WeakReference reference) {
		c = lib;
		a = map;
		b = reference;
	}

	public final void a(Map map) {
		Set keys = map.keySet();
		Iterator iterator = keys.iterator();
		while(true) {
			if(iterator.hasNext()) {
				Object key = iterator.next();
				// Incoming keys overwrite existing ones. The cast means a non-String key throws
				// ClassCastException.
				this.a.put(key, map.get(((String)key)));
			} else {
				break;
			}
		}

		this.b(this.a);
		AppsFlyerLib.access$5600(this.a);
	}

	public final void a(String s) {
		if(AppsFlyerLib.p != null) {
			this.b(this.a);
			AppsFlyerLib.p.onAttributionFailure(s);
		}
	}

	private void b(Map map) {
		if(this.b.get() != null) {
			String s = new JSONObject(map).toString();
			AppsFlyerLib.access$4200((Context) this.b.get(), "deeplinkAttribution", s);
		}
	}
}
