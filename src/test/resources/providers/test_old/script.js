// The test site is the account's region; it answers /old?login=.. with "balance|bonus" or "error:<text>".
var answer = String(JSAPI.performGet(JSAPI.GetRegion() + '/old?login=' + JSAPI.GetLogin(true)));
JSAPI.Log('Got ' + answer);
if (answer.indexOf('error:') == 0) {
	JSAPI.SetError(answer.substring(6));
} else {
	var parts = answer.split('|');
	JSAPI.SetBalance('Баланс', parts[0]);
	JSAPI.SetBalance('Бонусы', parts[1]);
}
