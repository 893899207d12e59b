// The AnyBalance object provider scripts call. AccountRefreshTask puts an AnyBalanceAPI in the global
// _AnyBalanceAPI (AnyBalanceAPI.API_VARIABLE); every call goes through its invokeRPC(SIGNATURE + JSON
// {method, params}), and a call that fails throws an AnyBalance.Error carrying the API's last error.
var AnyBalance = (function(api) {
	var SIGNATURE = '!@#$CallJavascriptInterface$#@!'; // AnyBalanceAPI.SIGNATURE

	function AnyBalanceError(message) {
		this.message = message;
	}
	AnyBalanceError.prototype = new Error();
	AnyBalanceError.prototype.name = 'AnyBalance.Error';

	// optional: the method may return nothing or false without having failed
	function call(method, params, optional) {
		var r = api.invokeRPC(SIGNATURE + JSON.stringify({method: method, params: params}));
		var result = r == null ? null : JSON.parse(String(r)).result;
		if (r == null || !optional && (result == null || result === false))
			throw new AnyBalanceError(String(api.getLastError() || method + ' failed'));
		return result;
	}

	function json(value) {
		return value == null || typeof value == 'string' ? value : JSON.stringify(value);
	}

	function last() {
		return JSON.parse(call('getLastResponseParameters', []));
	}

	return {
		Error: AnyBalanceError,
		requestGet: function(url, headers, options) {
			return call('requestGet', [url, json(headers), json(options)]);
		},
		// data: an object is sent url-encoded, a string as it is
		requestPost: function(url, data, headers, options) {
			return call('requestPost', [url, json(data), data != null && typeof data != 'string', json(headers), json(options)]);
		},
		getLastUrl: function() {
			return last().url;
		},
		getLastStatusString: function() {
			return last().status;
		},
		getLastStatusCode: function() {
			return parseInt(last().status.split(' ')[1], 10);
		},
		// [[name, value], ...]
		getLastResponseHeaders: function() {
			return last().headers;
		},
		getLastResponseHeader: function(name) {
			var headers = last().headers;
			for (var i = 0; i < headers.length; ++i)
				if (headers[i][0].toLowerCase() == name.toLowerCase())
					return headers[i][1];
		},
		getCookies: function() {
			return JSON.parse(call('getCookies', []));
		},
		setCookie: function(domain, name, value, params) {
			call('setCookie', [domain, name, value, json(params)]);
		},
		setAuthentication: function(user, password, scope) {
			call('setAuthentication', [user, password, json(scope)]);
		},
		clearAuthentication: function() {
			call('clearAuthentication', []);
		},
		setOptions: function(options) {
			call('setOptions', [json(options)]);
		},
		sleep: function(ms) {
			call('sleep', [ms]);
		},
		// image: Base64, as requestGet returns images
		retrieveCode: function(comment, image, options) {
			return call('retrieveCode', [comment, image, json(options)]);
		},
		// the account is the one the task is refreshing
		setResult: function(data) {
			call('setResult', [0, JSON.stringify(data)]);
		},
		trace: function(message, where) {
			call('trace', [String(message), where || ''], true);
		},
		getLevel: function() {
			return call('getLevel', []);
		},
		getPreferences: function() {
			return JSON.parse(call('getPreferences', []));
		},
		// isAvailable('a', ['b', 'c']): is one of the counters shown
		isAvailable: function() {
			var counters = [];
			for (var i = 0; i < arguments.length; ++i)
				counters = counters.concat(arguments[i]);
			return call('isAvailable', [counters], true);
		}
	};
})(_AnyBalanceAPI);
