/*
 * The pages' side of the chrome.* emulation. Every page gets it first: its calls reach ChromeEmulation
 * through tmCEinvoke.invoke(method, {params}), and ChromeEmulation reaches back by loading javascript:
 * URLs that call the window.chrome.run... and call... functions below. It travels inside such a URL:
 * block comments only, and every statement ends with a semicolon.
 */
(function (w) {
	var c = w.chrome = w.chrome || {};
	var waiting = {};
	var ports = {};
	var id = function () { return Math.floor(Math.random() * 1e15); };
	var key = function () { return c.key || ''; };
	var str = function (o) { return JSON.stringify(o === undefined ? null : o); };
	var inv = function (m, a) {
		var p = {};
		for (var i = 0; i < a.length; i++) { p[i] = a[i]; }
		var r = JSON.parse(tmCEinvoke.invoke(m, JSON.stringify({ params: p })));
		return r.ret === undefined ? null : r.ret;
	};
	var wait = function (f) { var i = id(); if (f) { waiting[i] = f; } return i; };
	var ev = function () { var l = []; return { addListener: function (f) { l.push(f); }, listeners: l }; };
	var fire = function (e, a, then) {
		for (var i = 0; i < e.listeners.length; i++) {
			var r = e.listeners[i].apply(null, a);
			if (then) { then(r); }
		}
	};
	var port = function (pid, name, tabId) {
		return ports[pid] = { name: name, onMessage: ev(), postMessage: function (m) { inv('sendExtensionPortMessage', [key(), str(m), pid, tabId]); } };
	};

	c.extension = {
		onRequest: ev(),
		onConnect: ev(),
		sendRequest: function (req, f) { inv('sendExtensionRequest', [key(), str(req), wait(f)]); },
		connect: function (info) {
			var i = id();
			var p = port(i, (info || {}).name, 0);
			inv('sendExtensionConnect', [key(), str(info || {}), i]);
			return p;
		},
		getURL: function (path) { return inv('getUrl', [key(), path]); }
	};
	c.tabs = {
		onUpdated: ev(),
		sendRequest: function (t, req, f) { inv('sendTabsRequest', [key(), t, str(req), wait(f)]); },
		create: function (p, f) { var t = inv('createTab', [key(), str(p)]); if (f) { f({ id: t, url: p.url }); } },
		remove: function (t) { inv('closeTab', [key(), t]); },
		update: function (t, p) { inv('updateTab', [key(), t, str(p)]); },
		getSelected: function (win, f) { inv('getSelected', [key(), str(win), wait(f)]); }
	};
	c.webRequest = { onBeforeRequest: ev(), onBeforeSendHeaders: ev() };
	c.i18n = {
		getMessage: function (n, s) { return inv('getMessage', [key(), str({ msg: n, params: s === undefined ? [] : [].concat(s) })]); }
	};
	c.browserAction = {
		setIcon: function (d) { inv('setBadgeIcon', [key(), str(d)]); },
		setBadgeText: function (d) { inv('setBadgeText', [key(), str(d)]); }
	};
	c.xmlHttpRequest = function (d, f) { inv('xmlHttpRequest', [key(), str(d), wait(f)]); };
	c.localStorage = {
		key: function (i) { return inv('storageKey', [key(), String(i)]); },
		getItem: function (k) { return inv('storageGetItem', [key(), k]); },
		setItem: function (k, v) { inv('storageSetItem', [key(), k, String(v)]); },
		removeItem: function (k) { inv('storageRemoveItem', [key(), k]); }
	};
	Object.defineProperty(c.localStorage, 'length', { get: function () { return inv('storageLength', [key()]); } });

	c.runRequestHandlers = function (req, sender, rid, src) {
		fire(c.extension.onRequest, [req, sender, function (resp) { inv('onResponse', [key(), src, rid, str(resp)]); }]);
	};
	c.runResponse = function (rid, b) {
		var f = waiting[rid];
		delete waiting[rid];
		if (f) { f(JSON.parse(decodeURIComponent(escape(atob(b))))); }
	};
	c.runPortConnectHandlers = function (info, sender, pid, src) {
		var p = port(pid, info.name, src);
		p.sender = sender;
		fire(c.extension.onConnect, [p]);
	};
	c.runPortMessageHandlers = function (m, pid) {
		var p = ports[pid];
		if (p) { fire(p.onMessage, [m, p]); }
	};
	c.callOnUpdateListener = function (t, info, tab) { fire(c.tabs.onUpdated, [t, info, tab]); };
	c.callWebRequestOnBeforeRequest = function (d) {
		fire(c.webRequest.onBeforeRequest, [d], function (r) {
			if (r && r.redirectUrl) { inv('onWebRequestOnBeforeRequestResponse', [key(), d.tabId, str(r)]); }
		});
	};
	c.callWebRequestOnBeforeSendHeaders = function (d) { fire(c.webRequest.onBeforeSendHeaders, [d]); };

	var con = w.console = w.console || {};
	var log = function (m) { return function () { inv(m, [Array.prototype.join.call(arguments, ' ')]); }; };
	con.debug = log('verbose');
	con.log = log('log');
	con.warn = log('warn');
	con.error = log('error');
})(window);
