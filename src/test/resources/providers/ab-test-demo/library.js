function getJson(url) {
	var text = AnyBalance.requestGet(url);
	AnyBalance.trace('Got ' + text, 'getJson');
	return JSON.parse(text);
}
